/*
 * A button showing the reload icon at its default size, with a 2-pixel margin on each side.
 */
package com.fendanex.plugins.ui;

import java.awt.Insets;

import javax.swing.JButton;

public class ResetButton extends JButton {
	
	private static final long serialVersionUID = 1L;

	public ResetButton() {
		resetIcon();
		setMargin(new Insets(2, 2, 2, 2));
	}
	
	public void resetIcon() {
		IconLoader.setButtonIcon(this, IconLoader.ICON_RELOAD);
	}
	
}
