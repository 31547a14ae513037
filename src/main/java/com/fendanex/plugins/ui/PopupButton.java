/*
 * A JButton that opens a JPopupMenu directly below itself. Its text and icon are drawn by an inner
 * JLabel in the center, and a separate arrow button sits at the east edge, both placed with
 * BorderLayout. In popup mode a click anywhere opens the menu; in split mode only the arrow opens
 * it, while clicks on the body fire the button's own action listeners. Text, icon, enabled and
 * focus settings are passed on to the inner components.
 */
package com.fendanex.plugins.ui;

import com.fendanex.sfi.util.Platform;
import com.fendanex.ui.UITools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class PopupButton extends JButton {
	private JLabel label;
	private JButton arrowButton;
	private JPopupMenu popup;
	private Insets buttonInsets = null;
	public static final int TYPE_POPUP_BUTTON = 1;
	public static final int TYPE_POPUP_SPLIT_BUTTON = 2;

	public PopupButton(JPopupMenu popup) {
		this(popup, "", (Icon) null, TYPE_POPUP_BUTTON);
	}

	public PopupButton(JPopupMenu popup, int buttonType) {
		this(popup, "", (Icon) null, buttonType);
	}

	public PopupButton(JPopupMenu popup, Icon icon) {
		this(popup, "", icon, TYPE_POPUP_BUTTON);
	}

	public PopupButton(JPopupMenu popup, Icon icon, int buttonType) {
		this(popup, "", icon, buttonType);
	}

	public PopupButton(JPopupMenu popup, String text) {
		this(popup, text, (Icon) null, TYPE_POPUP_BUTTON);
	}

	public PopupButton(JPopupMenu popup, String text, int buttonType) {
		this(popup, text, (Icon) null, buttonType);
	}

	public PopupButton(JPopupMenu popup, String text, Icon icon, int buttonType) {
		// The look-and-feel's default margin is read before it is zeroed below, so it can be
		// reused as padding around the label.
		buttonInsets = this.getMargin();
		setPopupMenu(popup);
		setLayout(new BorderLayout());
		setMargin(new Insets(0, 0, 0, 0));
		
		UIDefaults defaults = UIManager.getDefaults();

		label = new JLabel();
		// Only popup mode makes the whole button open the menu; split mode leaves the body's
		// action to the caller.
		if (buttonType == TYPE_POPUP_BUTTON)
			addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setPopupAction();
				}
			});
		// This must run after the label exists, because it sets the label's border.
		setInnerButtonMargin(buttonInsets);
		add(label, BorderLayout.CENTER);
		arrowButton = new JButton();
		IconLoader.setButtonIcon(arrowButton, "/com/fendanex/plugins/ui/icons/dropdown-arrow.ico");
		arrowButton.setContentAreaFilled(false);
		arrowButton.setMargin(new Insets(0, 0, 0, 0));
		arrowButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setPopupAction();
			}
		});
		if (buttonType == TYPE_POPUP_BUTTON) {
			arrowButton.setBorder(BorderFactory.createEmptyBorder());
			arrowButton.setBorder(new EmptyBorder(0,0,0, UITools.scaleX(4)));
			arrowButton.setFocusPainted(false);
			arrowButton.setFocusable(false);
		} else {
			// Split mode draws a one-pixel divider on the arrow's left in the Button.shadow color,
			// followed by scaled padding.
			Border border = BorderFactory.createMatteBorder(0, 1, 0, 0, defaults.getColor("Button.shadow"));
			Border margin = new EmptyBorder(0, UITools.scaleX(3), 0, UITools.scaleX(4));
			arrowButton.setBorder(new CompoundBorder(border, margin));
		}
		add(arrowButton, BorderLayout.EAST);
		setText(text);
		setIcon(icon);
	}

	/**
	 * The menu is made at least as wide as the button. For example, a menu preferring 80 pixels
	 * under a 120-pixel button is set to 120. It is then shown at y equal to the button's height,
	 * which is just below the button.
	 */
	private void setPopupAction() {
		Dimension d = popup.getPreferredSize();
		d.width = (int) Math.max(d.getWidth(), getWidth());
		popup.setPreferredSize(d);
		popup.show(this, 0, getBounds().height);
	}

	/**
	 * Returns the margin captured in the constructor; setInnerButtonMargin does not update it.
	 */
	public Insets getInnerButtonMargin() {
		return this.buttonInsets;
	}

	/**
	 * A null value counts as zero. The values are copied before scaling, so the caller's Insets
	 * object is left unchanged. On Mac the left and right padding are raised to at least 6 pixels.
	 */
	public void setInnerButtonMargin(Insets insets) {
		label.setBorder(BorderFactory.createEmptyBorder());
		label.setHorizontalAlignment(SwingConstants.CENTER);
		Border border = label.getBorder();
		if (insets == null)
			insets = new Insets(0,0,0,0);
		Insets borderInsets = new Insets(insets.top, insets.left, insets.bottom, insets.right);
		borderInsets.top = UITools.scaleY(borderInsets.top);
		borderInsets.left = UITools.scaleX(borderInsets.left);
		borderInsets.bottom = UITools.scaleY(borderInsets.bottom);
		borderInsets.right = UITools.scaleX(borderInsets.right);
		if (Platform.isMac()) {
			borderInsets.left = Math.max(borderInsets.left, 6);
			borderInsets.right = Math.max(borderInsets.right, 6);
		}
		Border margin = new EmptyBorder(borderInsets);
		label.setBorder(new CompoundBorder(border, margin));
	}

	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		arrowButton.setEnabled(b);
		label.setEnabled(b);
	}

	@Override
	public void setFocusPainted(boolean b) {
		super.setFocusPainted(b);
		arrowButton.setFocusPainted(b);
	}

	@Override
	public void setFocusable(boolean b) {
		super.setFocusable(b);
		arrowButton.setFocusable(b);
	}

	public void setPopupMenu(JPopupMenu popup) {
		this.popup = popup;
	}

	/**
	 * Text and icon go to the label, so the outer button paints neither itself.
	 */
	@Override
	public void setIcon(Icon icon) {
		label.setIcon(icon);
	}

	@Override
	public void setText(String text) {
		label.setText(text);
	}

	@Override
	public void setHorizontalTextPosition(int textPosition) {
		label.setHorizontalTextPosition(textPosition);
	}
}
