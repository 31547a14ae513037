/*
 * Static helpers for the plugin windows: a platform check that rejects Mac console sessions, a
 * Unix background tint taken from the system window colour, and mapping of JOptionPane message
 * types to plain messages on scaled displays.
 */
package com.fendanex.plugins.ui;

import com.fendanex.plugins.PlatformNotSupportedException;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.util.Platform;
import com.fendanex.ui.UITools;

import java.awt.Color;

import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.UIManager;

public class Utils {
	/**
	 * Throws only on a Mac when the global macro console reads console; every other platform or
	 * value passes silently.
	 */
	public static void checkPlatformSupport() throws PlatformNotSupportedException {
		if (Platform.isMac()) {
			if (Macro.getGlobal("console", 5).equals("console")) {
				throw new PlatformNotSupportedException();
			}
		}
	}

	public static void setSysWindowBg(JRootPane pane) {
		if (Platform.isUnix() || Platform.isSolaris()) {
			// c holds packed RGB; for example 0xD6D2CE gives r=214, g=210, b=206, whose sum 630
			// passes the check below.
			int c = UITools._getSysWindowBg();
			int r = (c >> 16) & 0xFF;
			int g = (c >> 8) & 0xFF;
			int b = (c >> 0) & 0xFF;
			// Dark backgrounds with a channel sum under 200 are ignored, leaving the look and
			// feel's own colours in place.
			if ((r + g + b) >= 200) {
				Color color = new Color(r, g, b);
				// Sets the control key, the look and feel background defaults and this content
				// pane, so both later panels and this pane use the colour.
				UIManager.put("control", color);
				UIManager.getLookAndFeelDefaults().put("background", color);
				UIManager.getLookAndFeelDefaults().put("Panel.background", color);
				pane.getContentPane().setBackground(color);
			}
		}
	}

	// Use plain (icon-less) messages when the display is scaled
	private static int getJOptionType(int type) {
		// At scale 1.0 or below types pass through; at 1.5, WARNING_MESSAGE becomes PLAIN_MESSAGE,
		// and values outside the four message types are returned unchanged.
		if (UITools.getScaleFactor() <= 1.0)
			return type;
		else {
			switch(type) {
			case JOptionPane.ERROR_MESSAGE:
			case JOptionPane.INFORMATION_MESSAGE:
			case JOptionPane.WARNING_MESSAGE:
			case JOptionPane.QUESTION_MESSAGE:
				return JOptionPane.PLAIN_MESSAGE;
			default:
				return type;
			}
		}
	}
	
	/**
	 * Each of these four getters returns its JOptionPane constant after the scale check above.
	 */
	public static int JOptionWarningType() {
		return getJOptionType(JOptionPane.WARNING_MESSAGE);
	}
	
	public static int JOptionErrorType() {
		return getJOptionType(JOptionPane.ERROR_MESSAGE);
	}

	public static int JOptionInfoType() {
		return getJOptionType(JOptionPane.INFORMATION_MESSAGE);
	}
	
	public static int JOptionQuestionType() {
		return getJOptionType(JOptionPane.QUESTION_MESSAGE);
	}	
}
