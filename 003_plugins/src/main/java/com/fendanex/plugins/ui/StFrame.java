/*
 * Base frame that on construction sets the application-wide look and feel (the system one on
 * Windows, Nimbus or cross-platform on Unix), global fonts, the window icon and dispose-on-close
 * behaviour, like StDialog but without Enter and Escape bindings. A default button given to
 * setDefaultButton is remembered and reapplied by showFrame, which also brings a minimized frame
 * back to normal.
 */
package com.fendanex.plugins.ui;

import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.util.Platform;
import com.fendanex.ui.UITools;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.UnsupportedLookAndFeelException;

import net.miginfocom.layout.PlatformDefaults;

public class StFrame extends JFrame {

	private static final long serialVersionUID = 5727733645082655616L;
	private JButton defaultButton = null;

	/**
	 * The icon, close listener and close operation sit inside the same try block as the look and
	 * feel choice, so they are skipped if setting the look and feel throws.
	 */
	public StFrame() {

		// On Java 9 and later, use real pixels as the MigLayout logical pixel base
		if (UITools.getJavaMajorVersion() >= 9) {
			PlatformDefaults.setLogicalPixelBase(102);
		}

		String msg = "failed to set look and feel";

		try {
			if (Platform.isWindows()) {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} else if (Platform.isUnix()) {
				boolean lafFound = false;
				// Try to use Nimbus look and feel on Unix
				try {
					// An exception while trying Nimbus is swallowed, leaving lafFound false if
					// setting it failed, so the cross-platform look and feel is used instead.
					for (LookAndFeelInfo laf : UIManager.getInstalledLookAndFeels()) {
						if ("Nimbus".equals(laf.getName())) {
							UIManager.setLookAndFeel(laf.getClassName());
							lafFound = true;
							Utils.setSysWindowBg(getRootPane());
						}
					}
				} catch (Exception e) {
				}
				if (lafFound == false) {
					UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
				}
			}
			UITools.setupGlobalFonts();
			this.setIconImage(IconLoader.getBestImage("/com/fendanex/plugins/ui/icons/dialog.ico"));
			// Both this listener and DISPOSE_ON_CLOSE dispose the frame when its close box is
			// used.
			this.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					StFrame.this.dispose();
				}
			});
			this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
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
	 * Use this rather than setVisible(true) when the remembered default button must be restored on
	 * the root pane.
	 */
	public void showFrame() {
		this.setVisible(true);
		this.setState(Frame.NORMAL); // restore the frame if it is minimized
		if (defaultButton != null) {
			JRootPane rootPane = this.getRootPane();
			rootPane.setDefaultButton(defaultButton);
		}
	}

	/**
	 * Stores the button so showFrame can reapply it later.
	 */
	public void setDefaultButton(JButton button) {
		defaultButton = button;
		this.getRootPane().setDefaultButton(button);
	}	

	@Override
    public void dispose() {
		super.dispose();
	}	
}
