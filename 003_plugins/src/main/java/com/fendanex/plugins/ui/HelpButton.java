/*
 * Icon button that, once given a view command, opens it through UITools.view with a "|_new" suffix
 * on each click.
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
		IconLoader.setButtonIcon(this,IconLoader.ICON_DIALOGHELP);
		setMargin(new Insets(2, 2, 2, 2));
	}
	public void setViewCmd(final String viewcmd) {
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String cmd = viewcmd;				
				// For example, "help" becomes "help##|_new", while "help##intro" becomes
				// "help##intro|_new".
				if (cmd.contains("##")) {
					cmd += "|_new";
				}
				else {
					cmd += "##|_new";
				}
				UITools.view(cmd);
			}
		});
	}
}
