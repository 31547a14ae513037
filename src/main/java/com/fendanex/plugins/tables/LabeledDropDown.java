package com.fendanex.plugins.tables;

import com.fendanex.collect.Term;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A panel showing a layout term (cut short to maxWidth), with a drop-down button that opens its popup
 * menu (also on a right-click). A click selects it alone; Ctrl/Shift-click adds it to the selection
 * or takes it out.
 */
public class LabeledDropDown extends JPanel {

	private static final long serialVersionUID = 1L;

	private Term term;
	private JLabel label;
	private JButton button;
	private int maxWidth;
	private TablesGui.DroppablePanel parent;
	private boolean selected = false;

	/**
	 * @param buttonType 1 puts the drop-down arrow button at the right; any other value shows no button
	 */
	public LabeledDropDown(JPopupMenu popup, Term term, Icon icon, int buttonType, int maxWidth, TablesGui.DroppablePanel parent) {
		super(new BorderLayout(2, 0));
		setComponentPopupMenu(popup);
		this.maxWidth = maxWidth;
		this.parent = parent;

		label = new JLabel("", icon, SwingConstants.LEADING);
		label.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 2));
		add(label, BorderLayout.CENTER);

		if (buttonType == 1) {
			// Arrow points down. It is not focusable, so clicking it leaves keyboard focus where
			// it was.
			button = new BasicArrowButton(SwingConstants.SOUTH);
			button.setFocusable(false);
			button.addActionListener(e -> showPopup());
			add(button, BorderLayout.EAST);
		}

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (!SwingUtilities.isLeftMouseButton(e)) return;
				// Read before the other panels are cleared, so the toggle uses the state this
				// panel had when it was clicked.
				boolean wasSelected = selected;
				// A plain click clears every other selection first. With Ctrl, Shift or Meta held,
				// the others stay selected.
				if ((e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK | InputEvent.META_DOWN_MASK)) == 0
						&& LabeledDropDown.this.parent != null) {
					LabeledDropDown.this.parent.unselectAll();
				}
				setSelected(!wasSelected);
			}
		});

		setTerm(term);
		setSelected(false);
	}

	private void showPopup() {
		if (getComponentPopupMenu() != null) {
			// Opens the menu just below the panel's lower-left corner.
			getComponentPopupMenu().show(this, 0, getHeight());
		}
	}

	public Term getTerm() {
		return term;
	}

	/**
	 * Show the given term: its spec, cut short with an ellipsis when wider than maxWidth
	 */
	public void setTerm(Term term) {
		this.term = term;
		String text = term == null ? "" : term.getSpec();
		FontMetrics fm = label.getFontMetrics(label.getFont());
		String shown = text;
		if (fm.stringWidth(text) > maxWidth) {
			// Drops one character at a time until text plus ellipsis fits. It stops at one
			// character, so a very narrow maxWidth can still be exceeded.
			while (shown.length() > 1 && fm.stringWidth(shown + "\u2026") > maxWidth) {
				shown = shown.substring(0, shown.length() - 1);
			}
			shown += "\u2026";
		}
		label.setText(shown);
		// The full spec shows as a tooltip only when the text was cut short.
		setToolTipText(shown.equals(text) ? null : text);
		revalidate();
		repaint();
	}

	public void setPopupMenu(JPopupMenu popup) {
		setComponentPopupMenu(popup);
	}

	public boolean isSelected() {
		return selected;
	}

	public void clearSelection() {
		setSelected(false);
	}

	private void setSelected(boolean selected) {
		this.selected = selected;
		/* the look and feel's list selection colors, as plain colors: Nimbus does not paint its own (UIResource) ones as set */
		JList<Object> list = new JList<Object>();
		Color bg = new Color((selected ? list.getSelectionBackground() : new JPanel().getBackground()).getRGB());
		Color fg = new Color((selected ? list.getSelectionForeground() : new JLabel().getForeground()).getRGB());
		setBackground(bg);
		label.setForeground(fg);
		// A selected panel gets a border a shade darker than its background, otherwise a gray one.
		setBorder(BorderFactory.createLineBorder(selected ? bg.darker() : Color.GRAY));
		repaint();
	}
}
