package com.fendanex.plugins.ui;

import com.fendanex.StThemeChangeEventDispatcher;
import com.fendanex.StThemeChangeListener;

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
import javax.swing.SwingUtilities;

/**
 * Extension of JDialog that binds the 'Esc' key to cancel and the 'Enter' key to OK,
 * sets default platform specific attributes and reapplies the look and feel when the
 * {@linkplain StThemeChangeEventDispatcher} reports a theme change.
 */
public class StDialog extends JDialog implements StThemeChangeListener
{

	private JButton defaultBtn = null;
	/**
	 * Null when built with the no-argument constructor.
	 */
	private Window owner = null;

	/**
	 * A dismissable JDialog that sets all the standard platform defaults used by stata
	 */
	public StDialog()
	{
		// The cast picks the Frame chain; a bare null would be ambiguous between the Frame and
		// Dialog overloads.
		this((Frame) null, false);
	}

	public StDialog(Frame owner)
	{
		this(owner, false);
		this.owner = owner;
	}

	public StDialog(Frame owner, boolean modal)
	{
		this(owner, null, modal);
		this.owner = owner;
	}

	public StDialog(Frame owner, String title)
	{
		this(owner, title, false);
		this.owner = owner;
	}

	public StDialog(Frame owner, String title, boolean modal)
	{
		super(owner, title, modal);
		this.owner = owner;
		Utils.setPlatformDefaults(this);
		StThemeChangeEventDispatcher.addListener(this);
	}

	public StDialog(Dialog owner)
	{
		this(owner, false);
		this.owner = owner;
	}

	public StDialog(Dialog owner, boolean modal)
	{
		this(owner, null, modal);
		this.owner = owner;
	}

	public StDialog(Dialog owner, String title)
	{
		this(owner, title, false);
		this.owner = owner;
	}

	public StDialog(Dialog owner, String title, boolean modal)
	{
		super(owner, title, modal);
		this.owner = owner;
		Utils.setPlatformDefaults(this);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		StThemeChangeEventDispatcher.addListener(this);
	}

	/**
	 * Returns the owner, either Dialog or Frame, as passed to the constructor.
	 */
	public Window getOwner()
	{
		return owner;
	}

	/**
	 * Sets the default button of the root pane.
	 */
	public void setDefaultButton(JButton button)
	{
		defaultBtn = button;
		getRootPane().setDefaultButton(defaultBtn);
	}

	/**
	 * Overridable on method for Esc key being pressed
	 */
	protected void onCancel()
	{
		dispose();
	}

	protected void onOK()
	{
		dispose();
	}

	@Override
	public void setVisible(boolean b)
	{
		if (defaultBtn != null)
		{
			// Reapplied on every show, so the chosen button is the root pane's default again even
			// if it was changed in between.
			rootPane.setDefaultButton(defaultBtn);
		}
		super.setVisible(b);
	}

	/**
	 * Creates default rootpane and sets Esc key to call onCancel() and Enter key to call onOK()
	 */
	protected JRootPane createRootPane()
	{
		// JDialog calls this from its constructor, before this class's fields are set, so the
		// listeners reach onCancel and onOK only when a key is pressed.
		ActionListener actionListenerCancel = new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				onCancel();
			}
		};
		ActionListener actionListenerOK = new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				onOK();
			}
		};
		JRootPane rootPane = new JRootPane();
		KeyStroke cancel = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// WHEN_IN_FOCUSED_WINDOW makes Esc and Enter work whichever child holds focus.
		rootPane.registerKeyboardAction(actionListenerCancel, cancel, JComponent.WHEN_IN_FOCUSED_WINDOW);
		KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		rootPane.registerKeyboardAction(actionListenerOK, enter, JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		return rootPane;
	}
	
	@Override
	public void onThemeChange()
	{
		// Swing components must be changed on the event thread, so the look and feel update is
		// queued there.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				Utils.setStataLookAndFeel(StDialog.this);
			}
		});
	}
}
