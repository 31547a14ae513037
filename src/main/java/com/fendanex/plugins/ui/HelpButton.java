/*
 * A button with a help icon whose click runs a view command through UITools.view.
 */
package com.fendanex.plugins.ui;

import com.fendanex.ui.UITools;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class HelpButton extends JButton {

	private static final long serialVersionUID = 1L;

	public HelpButton() {
		super();
		
		resetIcon();
		setMargin(new Insets(2, 2, 2, 2));
	}
	
	public void resetIcon() {
		IconLoader.setButtonIcon(this, "/com/fendanex/plugins/ui/icons/help.ico");	
	}
	
	public void setViewCmd(String viewcmd) {
		// Each call adds another listener rather than replacing the previous one.
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The command always gets the suffix |_new, plus ## if it has none. For example,
				// "x" becomes "x##|_new" and "x##y" becomes "x##y|_new".
				String cmd = viewcmd;
				if (cmd.contains("##")) {
					cmd = cmd + "|_new";
				} else {
					cmd = cmd + "##|_new";
				}
				
				UITools.view(cmd);
			}
		});
	}
}
