/*
 * Builds the button row at the bottom of a dialog and sends its actions to one CommandListener.
 * OK, Submit and Copy each reset the shared commandEvent and let the listener fill in a command or
 * set bAbort. OK then queues the command and closes the window, Submit queues it and leaves the
 * window open, and Copy puts it on the system clipboard. Escape and Enter on the window's root
 * pane trigger cancel and OK.
 */
package com.fendanex.plugins.ui;

import com.fendanex.Resource;
import com.fendanex.sfi.util.Platform;
import com.fendanex.ui.UITools;

import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class ActionPanel extends JPanel implements CommandListener {
	private MigLayout pLayout;
	
	private ResetButton btnReset = null;
	private HelpButton btnHelp = null;
	private JButton btnCopy = null;
	private JButton btnOk = null;
	private JButton btnSubmit = null;
	private JButton btnCancel = null;
	
	private CommandListener listener  = null;
	
	/**
	 * Every button press reuses this object. initCommandEvent resets it first, so a command or
	 * abort flag from an earlier press does not carry over.
	 */
	private CommandEvent commandEvent = new CommandEvent();
	
	private JRootPane rootPane;
	
	/**
	 * Button identifiers for addButton, addButtons and setDefaultButton; addButton and
	 * setDefaultButton ignore any other value.
	 */
	public static final int BTN_OK = 1;
	public static final int BTN_SUBMIT = 2;
	public static final int BTN_CANCEL = 3;
	public static final int BTN_HELP = 4;
	public static final int BTN_RESET = 5;
	public static final int BTN_COPY = 6;
	
	public ActionPanel(Window parent) {
		rootPane = SwingUtilities.getRootPane(parent);
		setupLayout();	
		setupDefaultActions(rootPane);
	}
	
	public ActionPanel(Window parent, int... buttons) {
		rootPane = SwingUtilities.getRootPane(parent);
		setupLayout();	
		// This must run before addButtons, because addOk and addCancel attach actionListenerOk and
		// actionListenerCancel and those must already exist.
		setupDefaultActions(rootPane);
		
		addButtons(buttons);
	}
	
	private void setupLayout() {
		// There are seven cells. Help, reset and copy sit in cells 0 to 2 with no gap, and cell 3
		// grows to push the other buttons to the right edge. Cells 4 to 6 hold OK, Cancel and
		// Submit in an order that depends on the platform, and the row is 23 pixels high.
		pLayout = new MigLayout("insets 5 0", "[]0[]0[][grow][][][]", "[23]");
		setLayout(pLayout);
	}
	
	ActionListener actionListenerCancel;
	ActionListener actionListenerOk;
	
	private void setupDefaultActions(JRootPane root) {
		actionListenerCancel = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				onCancel();
			}
		};
		
		
		
		actionListenerOk = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
    			
    			onOk();
            }
        };
        
        //Esc key
        
        if (root != null) {
        	// Both keys are bound on the root pane with WHEN_IN_FOCUSED_WINDOW, so they fire
        	// whichever component in the window has focus. With no root pane, neither key is
        	// bound.
        	setDefaultEscapeAction(root, actionListenerCancel);
	        
        	//Enter key
	        setDefaultEnterAction(root, actionListenerOk);
        }
	}
	
	public void setDefaultEscapeAction(JRootPane pane, ActionListener action) {
		if (pane == null) {
			return;
		}
		
		KeyStroke cancel = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

        pane.registerKeyboardAction(action,
                                             cancel,
                                             JComponent.WHEN_IN_FOCUSED_WINDOW);
	}
	
	/**
	 * Only the Escape binding is removed; Enter still triggers OK.
	 */
	public void removeEscapeAction() {
		KeyStroke cancel = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		rootPane.unregisterKeyboardAction(cancel);
	}
	
	public void setDefaultEnterAction(JRootPane pane, ActionListener action) {
		if (pane == null) {
			return;
		}
		
		KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		
		pane.registerKeyboardAction(action,
                enter,
                JComponent.WHEN_IN_FOCUSED_WINDOW);
	}
	
	@Override
	public void onCommand(CommandEvent e) {
		// Replaces the shared event object, so later presses re-initialise and pass this object
		// instead.
		commandEvent = e;
	}

	public void addCommandListener(CommandListener listener) {
		// Only one listener is held, and a second call replaces the first. With no listener set,
		// OK, Submit and Copy do nothing.
		this.listener = listener;
	}
	
	public void addButtons(int... buttons) {
		for (int button : buttons) {
			addButton(button);
		}
		
	}
		
	public void addButton(int button) {
		switch (button) {
		case BTN_OK:
			addOk();
			break;
		case BTN_SUBMIT:
			addSubmit();
			break;
		case BTN_CANCEL:
			addCancel();
			break;
		case BTN_HELP:
			addHelp();
			break;
		case BTN_RESET:
			addReset();
			break;
		case BTN_COPY:
			addCopy();
			break;
		default:
			break;
		}		
	}
	
	private void setDefaultButton(JButton b) {
		if (b != null && rootPane != null) {
			rootPane.setDefaultButton(b);
		}
	}
	
	public void setDefaultButton(int button) {
		switch (button) {
		case BTN_OK:
			setDefaultButton(btnOk);
			break;
		case BTN_SUBMIT:
			setDefaultButton(btnSubmit);
			break;
		case BTN_CANCEL:
			setDefaultButton(btnCancel);
			break;
		case BTN_HELP:
			setDefaultButton(btnHelp);
			break;
		case BTN_RESET:
			setDefaultButton(btnReset);
			break;
		case BTN_COPY:
			setDefaultButton(btnCopy);
			break;
		default:
			break;
		}
	}
	
	private void disposeParent() {
		// Assumes the panel sits inside a Window; the cast fails otherwise.
		Window w = (Window)getTopLevelAncestor();
		w.dispose();
	}
	
	private void addHelp() {
		if (btnHelp != null) {
			return;
		}
		
		btnHelp = new HelpButton();
		
		add(btnHelp, "cell 0 0, gapx 0 5");
				
		btnHelp.setToolTipText(Resource.getUIEX("PDIALOG_BTN_HELP_TIP"));
	}
	
	private void addReset() {
		if (btnReset != null) {
			return;
		}
		
		btnReset = new ResetButton();
		
		add(btnReset, "cell 1 0, gapx 0 5");
				
		btnReset.setToolTipText(Resource.getUIEX("PDIALOG_BTN_RESET_TIP"));
	}
	
	private void initCommandEvent(CommandEvent e) {
		e.bAbort = false;
		e.bExecute = true;
		e.command = "";
	}
	
	public void resetIcons() {
		if (btnCopy != null) {
			IconLoader.setButtonIcon(btnCopy, "/com/fendanex/plugins/ui/icons/copy.ico");
		}
		
		if (btnHelp != null) {
			btnHelp.resetIcon();
		}
		
		if (btnReset != null) {
			btnReset.resetIcon();
		}
	}
	
	private void addOk() {
		if (btnOk != null) {
			return;
		}
		
		btnOk = new JButton(Resource.getUIEX("BTN_OK"));
		
		// On Windows, OK takes cell 4 left of Cancel and Submit takes cell 6. On other platforms
		// the two swap, so OK ends up at the far right.
		if (Platform.isWindows()) {
			add(btnOk, "cell 4 0, width 75");
		} else {
			add(btnOk, "cell 6 0, width 75");
		}
		btnOk.addActionListener(actionListenerOk);
		if (rootPane != null) {
			// OK becomes the root pane's default button as soon as it is added; setDefaultButton
			// can move that role later.
			rootPane.setDefaultButton(btnOk);
		}
	}
	
	public void onOk() {		
		// With no listener, OK neither queues a command nor closes the window.
		if (listener == null) {
			return;
		}
		
		initCommandEvent(commandEvent);
		listener.onCommand(commandEvent);
		// When the listener sets bAbort, the window stays open and nothing is queued.
		if (commandEvent.bAbort) {
			return;
		}
		
		// An empty command still closes the window; only a non-empty command is passed to
		// UITools.queue.
		if (!commandEvent.command.isEmpty()) {
			UITools.queue(commandEvent.command, true);
		}
		disposeParent();
	}
	
	private void addCopy() {
		if (btnCopy != null) {
			return;
		}
		
		btnCopy = new JButton();
		IconLoader.setButtonIcon(btnCopy, "/com/fendanex/plugins/ui/icons/copy.ico");
		btnCopy.setMargin(new Insets(2, 2, 2, 2));
				
		add(btnCopy, "cell 2 0, gapx 0 5");
		btnCopy.setToolTipText(Resource.getUIEX("PDIALOG_BTN_COPY_TIP"));
		
		btnCopy.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (listener == null) {
					return;
				}
				
				initCommandEvent(commandEvent);
				// Unlike OK and Submit, Copy hands the listener bExecute set to false. It also
				// ignores bAbort and copies any non-empty command.
				commandEvent.bExecute = false;
				
				listener.onCommand(commandEvent);
				if (!commandEvent.command.isEmpty()) {
			        StringSelection stringSelection = new StringSelection (commandEvent.command);
			        Clipboard clpbrd = Toolkit.getDefaultToolkit ().getSystemClipboard ();
			        clpbrd.setContents (stringSelection, null);
				}
			}
		});
		
	}
	
	private void addSubmit() {
		if (btnSubmit != null) {
			return;
		}
		
		btnSubmit = new JButton(Resource.getUIEX("BTN_SUBMIT"));
		if (Platform.isWindows()) {
			add(btnSubmit, "cell 6 0, width 75");
		} else {
			add(btnSubmit, "cell 4 0, width 75");
		}
		
		btnSubmit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (listener == null) {
					return;
				}
				
				initCommandEvent(commandEvent);	
				listener.onCommand(commandEvent);
				
				if (commandEvent.bAbort) {
					return;
				}
				
				// Submit follows the same sequence as onOk but does not dispose the window, so the
				// dialog can submit more than once.
				if (!commandEvent.command.isEmpty()) {
					UITools.queue(commandEvent.command, true);
				}
				
			}
		});
		
	}
		
	private void addCancel() {
		if (btnCancel != null) {
			return;
		}
		
		btnCancel = new JButton(Resource.getUIEX("BTN_CANCEL"));
		// Cancel takes cell 5 on every platform.
		add(btnCancel, "cell 5 0, width 75");
		btnCancel.addActionListener(actionListenerCancel);
	}
	
	public void onCancel() {
		disposeParent();
	}
	
	/**
	 * Each getter throws NullButtonException if its button was never added, instead of returning
	 * null.
	 */
	public HelpButton getHelpButton() throws NullButtonException {
		if (btnHelp == null) {
			throw new NullButtonException("ActionPanel NullButtonException; help button does not exist.");
		}
		
		return btnHelp;
	}	
	
	public ResetButton getResetButton() throws NullButtonException {
		if (btnReset == null) {
			throw new NullButtonException("ActionPanel NullButtonException; reset button does not exist.");
		}
		
		return btnReset;
	}
	
	public JButton getCopyButton() throws NullButtonException {
		if (btnCopy == null) {
			throw new NullButtonException("ActionPanel NullButtonException; copy button does not exist.");
		}
		
		return btnCopy;
	}
	
	public JButton getOkButton() throws NullButtonException {
		if (btnOk == null) {
			throw new NullButtonException("ActionPanel NullButtonException; OK button does not exist.");
		}
		
		return btnOk;
	}
	
	public JButton getCancelButton() throws NullButtonException {
		if (btnCancel == null) {
			throw new NullButtonException("ActionPanel NullButtonException; cancel button does not exist.");
		}
		
		return btnCancel;
	}
	
	public JButton getSubmitButton() throws NullButtonException {
		if (btnSubmit == null) {
			throw new NullButtonException("ActionPanel NullButtonException; submit button does not exist.");
		}
		
		return btnSubmit;
	}
}
