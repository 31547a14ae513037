/*
 * Base dialog that sets a shared look and feel and title icon on construction. Its custom root
 * pane binds Escape to onCancel and Enter to onOK. Subclasses can override both methods, which by
 * default only dispose the dialog. Every constructor funnels into one of the two full
 * constructors, which call the JDialog constructor, record the owner and then style the dialog;
 * the shorter constructors reassign the same owner afterward. A button passed to setDefaultButton
 * is remembered and reapplied whenever visibility changes.
 */
package com.fendanex.plugins.ui;

import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.util.Platform;
import com.fendanex.ui.UITools;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.UnsupportedLookAndFeelException;

import net.miginfocom.layout.PlatformDefaults;

public class StDialog extends JDialog {

	/**
	 * Remembered so setVisible can reapply it to the root pane.
	 */
	private JButton defaultBtn = null;
	private Window owner = null;

	public StDialog() {
		this((Frame) null, false);
	}

	public StDialog(Frame owner) {
		this(owner, false);
		this.owner = owner;
	}

	public StDialog(Frame owner, boolean modal) {
		this(owner, (String) null, modal);
		this.owner = owner;
	}

	public StDialog(Frame owner, String title) {
		this(owner, title, false);
		this.owner = owner;
	}

	public StDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		this.owner = owner;
		this.setStataLookAndFeel(this);
		this.setTitleIcon();
	}

	public StDialog(Dialog owner) {
		this(owner, false);
		this.owner = owner;
	}

	public StDialog(Dialog owner, boolean modal) {
		this(owner, (String) null, modal);
		this.owner = owner;
	}

	public StDialog(Dialog owner, String title) {
		this(owner, title, false);
		this.owner = owner;
	}

	/**
	 * Unlike the Frame-owned variant, this one also sets dispose-on-close, so closing the window
	 * disposes the dialog.
	 */
	public StDialog(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
		this.owner = owner;
		this.setStataLookAndFeel(this);
		this.setTitleIcon();
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}

	/**
	 * Returns the owner recorded by the constructors rather than asking the superclass, so a
	 * dialog built with the no-argument constructor reports null.
	 */
	@Override
	public Window getOwner () {
		return owner;
	}	
	
	private void setTitleIcon() {
		this.setIconImage(IconLoader.getBestImage("/com/fendanex/plugins/ui/icons/dialog.ico"));
	}

	public void setDefaultButton(JButton button) {
		defaultBtn = button;
		this.getRootPane().setDefaultButton(defaultBtn);
	}

	/**
	 * Changes the application-wide UIManager look and feel, not just this dialog, so it affects
	 * Swing components created afterward; the dialog argument is only used to tint its root pane
	 * on Unix.
	 */
	public void setStataLookAndFeel(JDialog dialog) {
		// On Java 9 and later, use real pixels as the MigLayout logical pixel base
		if (UITools.getJavaMajorVersion() >= 9) {
			PlatformDefaults.setLogicalPixelBase(102);
		}

		String msg = "failed to set look and feel";

		try {
			// Platforms that are neither Windows nor Unix keep the current look and feel but still
			// get the global fonts.
			if (Platform.isWindows()) {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} else if (Platform.isUnix()) {
				boolean lafFound = false;
				// Try to use Nimbus look and feel on Unix
				try {
					// Any exception while trying Nimbus is swallowed here; if setting it throws
					// before lafFound becomes true, the code falls back to the cross-platform look
					// and feel below.
					for (LookAndFeelInfo laf : UIManager.getInstalledLookAndFeels()) {
						if ("Nimbus".equals(laf.getName())) {
							UIManager.setLookAndFeel(laf.getClassName());
							lafFound = true;
							Utils.setSysWindowBg(dialog.getRootPane());
						}
					}
				} catch (Exception e) {
				}
				if (lafFound == false) {
					UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
				}
			}
			// Skipped when setting the look and feel throws one of the exceptions below, since it
			// sits in the same try block.
			UITools.setupGlobalFonts();
		} catch (UnsupportedLookAndFeelException e) {
			// Each failure only logs a debug message, and the dialog is still built with whatever
			// look and feel was already in effect.
			SFIToolkit.errorDebug(msg);
		} catch (IllegalAccessException e) {
			SFIToolkit.errorDebug(msg);
		} catch (InstantiationException e) {
			SFIToolkit.errorDebug(msg);
		} catch (ClassNotFoundException e) {
			SFIToolkit.errorDebug(msg);
		}
	}

	protected void onCancel() {
		this.dispose();
	}

	protected void onOK() {
		this.dispose();
	}

	/**
	 * Reapplies the remembered default button on every show or hide, so the root pane's default
	 * matches the last setDefaultButton call.
	 */
	@Override
	public void setVisible(boolean b) {
		if (defaultBtn != null) {
			rootPane.setDefaultButton(defaultBtn);
		}
		super.setVisible(b);
	}

	/**
	 * JDialog's constructor calls this to build the root pane, so the key bindings exist before
	 * any subclass constructor runs. WHEN_IN_FOCUSED_WINDOW makes Escape and Enter fire whichever
	 * component in the dialog has focus.
	 */
	@Override
	protected JRootPane createRootPane() {
		ActionListener actionListenerCancel = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				onCancel();
			}
		};
		ActionListener actionListenerOK = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				onOK();
			}
		};
		JRootPane rootPane = new JRootPane();
		KeyStroke cancel = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		rootPane.registerKeyboardAction(actionListenerCancel, cancel, JComponent.WHEN_IN_FOCUSED_WINDOW);
		KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		rootPane.registerKeyboardAction(actionListenerOK, enter, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}
}
