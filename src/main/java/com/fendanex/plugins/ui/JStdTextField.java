/*
 * Builds a JTextField that carries its own right-click menu of the edit actions Cut, Copy, Paste
 * and Select All, each taken from the field's action map. Mouse press and mouse release both go to
 * one handler, because the popup trigger comes with the press on some platforms and with the
 * release on others. Before the menu shows, each item is enabled or disabled from the current
 * selection, editability and text.
 */
package com.fendanex.plugins.ui;

import com.fendanex.Resource;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.text.DefaultEditorKit;

/**
 * A text field with the standard edit popup: Cut, Copy, Paste and Select All.
 */
public class JStdTextField extends JTextField {
	private static final long serialVersionUID = 1L;

	public JStdTextField() {
		super();
		final JPopupMenu popup = new JPopupMenu();
		// The items are held in final locals so that the anonymous listener below can re-enable
		// them each time the menu opens.
		final JMenuItem cut = addItem(popup, DefaultEditorKit.cutAction, "POPUP_CUT", IconLoader.ICON_CUT);
		final JMenuItem copy = addItem(popup, DefaultEditorKit.copyAction, "POPUP_COPY", IconLoader.ICON_COPY);
		final JMenuItem paste = addItem(popup, DefaultEditorKit.pasteAction, "POPUP_PASTE", IconLoader.ICON_PASTE);
		popup.addSeparator();
		final JMenuItem selectAll = addItem(popup, DefaultEditorKit.selectAllAction, "POPUP_SELECT_ALL", null);

		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}

			private void showPopup(MouseEvent e) {
				// A disabled field shows no menu, and clicks that are not popup triggers pass on
				// untouched.
				if (!e.isPopupTrigger() || !isEnabled()) {
					return;
				}
				// Invoked from a menu item, the editor-kit text actions fall back to the focused
				// text component, so focus comes first to make them act on this field.
				requestFocusInWindow();
				// Equal start and end means only a caret and nothing selected, so Cut and Copy
				// stay off.
				boolean hasSelection = getSelectionStart() != getSelectionEnd();
				cut.setEnabled(isEditable() && hasSelection);
				copy.setEnabled(hasSelection);
				paste.setEnabled(isEditable());
				selectAll.setEnabled(!getText().isEmpty());
				popup.show(JStdTextField.this, e.getX(), e.getY());
			}
		});
	}

	private JMenuItem addItem(JPopupMenu popup, String actionName, String key, String icon) {
		Action action = getActionMap().get(actionName);
		JMenuItem item = new JMenuItem(action);
		// The action sets the item's text, which is then replaced by the localized menu text for
		// the key.
		item.setText(Resource.getMenu(key));
		if (icon != null) {
			IconLoader.setButtonIcon(item, icon);
		}
		popup.add(item);
		return item;
	}
}
