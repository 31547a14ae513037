/*
 * A JFrame that applies platform defaults, disposes itself on close, and reapplies the look and
 * feel whenever the theme-change dispatcher notifies it. Size and visibility are left to the
 * caller, who shows it through showFrame.
 */
package com.fendanex.plugins.ui;

import com.fendanex.StThemeChangeEventDispatcher;
import com.fendanex.StThemeChangeListener;
import com.fendanex.ui.UITools;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class StFrame extends JFrame implements StThemeChangeListener {
	private static final long serialVersionUID = 5727733645082655616L;

	private JButton defaultButton = null;
	
	/**
	 * Helper class that applies platform defaults, disposes on close and assumes size and visibility set later
	 */
	public StFrame()
	{
		super();
		Utils.setPlatformDefaults(this);
		StThemeChangeEventDispatcher.addListener(this);
		addWindowListener( new WindowAdapter(){
		    @Override 
		    public void windowClosing(WindowEvent e) {
			        dispose();
		    }
		});
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

	}
	
    public void showFrame()
    {
    	setVisible(true);
        // Restores the frame if it was iconified, after making it visible.
        setState( Frame.NORMAL );
        if (defaultButton != null) {
        	// The remembered default button is set on the root pane again each time the frame is
        	// shown.
        	getRootPane().setDefaultButton(defaultButton);
        }
        try {
        	// Any exception from window registration is ignored, so showing never fails on it.
        	UITools.registerWindows();
        } catch (Exception e) {}
    	
    }
    
    public void setDefaultButton(JButton button) {
    	defaultButton = button;
        getRootPane().setDefaultButton(button);
    }
    
	@Override
	public void dispose() {
		super.dispose();
	}
	
	@Override
	public void onThemeChange() {
		// The look and feel is reapplied on the Swing event thread, whatever thread sends the
		// notice.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Utils.setStataLookAndFeel(StFrame.this);
			}
		});
	}
}
