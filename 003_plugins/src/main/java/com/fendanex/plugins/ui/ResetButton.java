/*
 * Swing button showing the reload icon with a tight two-pixel margin on every side.
 */
package com.fendanex.plugins.ui;

import java.awt.Insets;

import javax.swing.JButton;

public class ResetButton extends JButton {
	private static final long serialVersionUID = 1L;

	public ResetButton() {
		IconLoader.setButtonIcon(this, "/com/fendanex/plugins/ui/icons/reload.ico");
		setMargin(new Insets(2, 2, 2, 2));
	}
}
