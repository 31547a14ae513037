/*
 * Styles Swing windows for the host application: a FlatLaf theme on Windows and macOS chosen by
 * UITools' dark-theme check, and Nimbus on Unix with a background taken from the system window
 * colour. Both setPlatformDefaults overloads apply the look and feel before the global fonts and
 * then set the window icon. Colour brightness tests and JOptionPane type helpers support dialog
 * code.
 */
package com.fendanex.plugins.ui;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.themes.FlatMacDarkLaf;
import com.formdev.flatlaf.themes.FlatMacLightLaf;
import com.fendanex.plugins.PlatformNotSupportedException;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.util.Platform;
import com.fendanex.ui.UITools;

import java.awt.Color;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.miginfocom.layout.PlatformDefaults;

public class Utils {
	/**
	 * Throws only on a Mac when the global macro "console" reads "console"; every other case
	 * returns normally.
	 */
	public static void checkPlatformSupport() throws PlatformNotSupportedException {
		if (Platform.isMac() && Macro.getGlobal("console", 5).equals("console")) {
			throw new PlatformNotSupportedException();
		}
	}	

	static void setPlatformDefaults(JDialog dialog) 
	{	
		setStataLookAndFeel(dialog);
		UITools.setupGlobalFonts();
		dialog.setIconImage(IconLoader.getBestImage("/com/fendanex/plugins/ui/icons/dialog.ico" ));
	}
	
	static void setPlatformDefaults(JFrame frame) {
		setStataLookAndFeel(frame);
		UITools.setupGlobalFonts();
		
		// Raises the shared tooltip dismiss delay to at least 10 seconds without shortening a
		// longer one; only the JFrame overload does this.
		if ( javax.swing.ToolTipManager.sharedInstance().getDismissDelay() < 10000 ) {
			javax.swing.ToolTipManager.sharedInstance().setDismissDelay(10000);
		}
		frame.setIconImage(IconLoader.getBestImage("/com/fendanex/plugins/ui/icons/dialog.ico" ));
	}
	
	/**
	 * Changes the global UIManager look and feel, then restyles the given window with
	 * updateComponentTreeUI. Platforms other than Windows, Mac and Unix keep their look and feel,
	 * and failures go to SFIToolkit.errorDebug instead of the caller.
	 */
	public static void setStataLookAndFeel(java.awt.Window window) {
		if (UITools.getJavaMajorVersion() >= 9) {
			try {
				PlatformDefaults.setLogicalPixelBase(102);					
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
				
		String msg = "failed to set look and feel";
		try {
			if (Platform.isWindows()) {
				try {
					// An UnsatisfiedLinkError from the theme check or the switch is swallowed, and
					// the window tree is still refreshed afterwards.
					if (UITools._isDarkThemeAcive()) {
						UIManager.setLookAndFeel(FlatDarkLaf.class.getName());
					} else {
						UIManager.setLookAndFeel(FlatLightLaf.class.getName());
					}
				}
				catch(UnsatisfiedLinkError e) {
					// ignore
				}
				SwingUtilities.updateComponentTreeUI(window);
			} else if (Platform.isMac()) {
				try {
					if (UITools._isDarkThemeAcive()) {
						UIManager.setLookAndFeel(FlatMacDarkLaf.class.getName());
					} else {
						UIManager.setLookAndFeel(FlatMacLightLaf.class.getName());
					}
				}
				catch(UnsatisfiedLinkError e) {
					// ignore
				}
				SwingUtilities.updateComponentTreeUI(window);
			}
			else if (Platform.isUnix()) {
				boolean lafFound = false;
					try {
						// lafFound is set only after setLookAndFeel succeeds, so an exception
						// swallowed here leaves it false and triggers the cross-platform fallback
						// below. A Nimbus match also recolours the root pane of a JDialog or
						// JFrame.
						for (UIManager.LookAndFeelInfo laf : UIManager.getInstalledLookAndFeels()) {
							if ("Nimbus".equals(laf.getName())) {
								UIManager.setLookAndFeel(laf.getClassName());
								lafFound = true;
								// Set System Window Background as background for dialogs and frames
								if (window instanceof JDialog) {
									JDialog jDialog = (JDialog) window;
									setSysWindowBg(jDialog.getRootPane());
								} else if (window instanceof JFrame) {
									JFrame jFrame = (JFrame) window;
									setSysWindowBg(jFrame.getRootPane());
								}
							}
						}
					} catch (Exception ignore) {}				
					if (!lafFound) {
						UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
					}
				SwingUtilities.updateComponentTreeUI(window);
			}
		} catch (UnsupportedLookAndFeelException e) {
			SFIToolkit.errorDebug(msg);
		} catch (IllegalAccessException e) {
			SFIToolkit.errorDebug(msg);
		} catch (InstantiationException e) {
			SFIToolkit.errorDebug(msg);
		} catch (ClassNotFoundException e) {
			SFIToolkit.errorDebug(msg);
		}
	}	
	
	
	/**
	 * Acts on Unix or Solaris only. The system colour is packed as 0xRRGGBB: 0xEFEFEF gives 239
	 * per channel, sum 717, and is applied, while 0x3C3C3C gives 60 each, sum 180, and is ignored.
	 */
	public static void setSysWindowBg(JRootPane pane) {
		if (Platform.isUnix() || Platform.isSolaris()) {		
			int c =UITools._getSysWindowBg();
			int r = (c >> 16) & 0xFF;  // Extract red
			int g = (c >> 8) & 0xFF;   // Extract green
			int b = (c >> 0) & 0xFF;   // Extract blue
			
			// only apply when the summed components reach 200
			if(r+g+b >= 200) { 
				// Later panels read the colour from the look-and-feel defaults, while this pane's
				// content pane is recoloured at once.
				Color color = new Color(r, g, b);
				UIManager.put("control", color);
				UIManager.getLookAndFeelDefaults().put("background", color);
				UIManager.getLookAndFeelDefaults().put("Panel.background", color);
				pane.getContentPane().setBackground(color);
			}
		}
	}	
	public static boolean isLightColor(Color c) {
		return !isDarkColor(c);
	}

	/**
	 * The brightness weights sum to 1, so hsp runs from 0 to 255 with 127.5 as the midpoint. Gray
	 * 127 gives 127 and is dark, gray 128 gives 128 and is light, and pure red gives about 139.4
	 * and is light.
	 */
	public static boolean isDarkColor(Color c) {	
		boolean res = false;
		
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();
		
		// Calculate the Perceived brightness.
		double hsp = Math.sqrt(0.299 * (r * r) + 0.587 * (g * g) + 0.114 * (b * b));

		if (hsp <= 127.5) {
			res =  true;
		}
		
		return res;
	}
	
	/**
	 * Above a scale factor of 1.0 the four standard message types become -1, the value of
	 * JOptionPane.PLAIN_MESSAGE, so no message icon is shown; other values pass through unchanged.
	 */
	private static int getJOptionType(int type) {
		if (UITools.getScaleFactor() <= 1.0d) return type; 
		
		switch (type) {
			case JOptionPane.ERROR_MESSAGE:
			case JOptionPane.INFORMATION_MESSAGE:
			case JOptionPane.WARNING_MESSAGE:
			case JOptionPane.QUESTION_MESSAGE:
				return -1;
		} 
		
		return type;		
	}
		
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
