/*
 * A modal dialog for choosing vintage dates for one or more series and returning them as one
 * space-separated string. The combo box lists the series passed in, plus an entry for adding a
 * date by hand. Picking a series loads its vintage dates from Fred2Stata into the left list.
 * Picking the add-new entry swaps that list for a text field with a calendar popup. ">>" and "<<"
 * move dates into and out of the right-hand list. After the dialog closes, the caller reads
 * isCanceled and then getRetStr, which joins the right-hand list.
 */
package com.fendanex.plugins.fred;

import com.fendanex.Resource;
import com.fendanex.plugins.ui.ActionPanel;
import com.fendanex.plugins.ui.IconLoader;
import com.fendanex.plugins.ui.NullButtonException;
import com.fendanex.plugins.ui.StDialog;
import com.fendanex.plugins.ui.Utils;
import com.fendanex.sfi.SFIToolkit;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class FredImportVintageUI extends StDialog {

	private final JPanel contentPanel = new JPanel();
	private JLabel lblSelector;
	private JLabel lblSelected;

	private JButton btnAdd;
	private JButton btnDel;

	private JComboBox<String> cbSelector;
	private JScrollPane spVintage;
	private JList<String> listVintage;
	private DefaultListModel<String> listVintageModel;
	private JScrollPane spSelected;
	private JList<String> listSelected;
	private DefaultListModel<String> listSelectedModel;

	private JLabel lblTotal;
	private JLabel lblSelectedTotal;

	private JPanel pVintage;
	private JTextField tfVintage;
	private JButton btnVintage;

	/**
	 * Starts true and is set false only in onOK, so any way of closing other than OK reads as
	 * cancelled.
	 */
	private boolean cancelFlag = true;
	private String retStr = "";

	/**
	 * Assigned only in main; onAdd uses it as the parent of its invalid-date message box.
	 */
	private static FredImportVintageUI dialog = null;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			dialog = new FredImportVintageUI(null, null);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the dialog.
	 */
	public FredImportVintageUI(StDialog owner, String series) {// modal by default
		super(owner, true);
		setResizable(false);
		setTitle(Resource.getUIEX("FRED_IMPORT_VINTAGE_TITLE"));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 10, 5, 10));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Three columns: the left list grows, the middle holds the arrow buttons, and the right
		// list is fixed at 170. With hidemode 1, a hidden component shrinks to zero size but keeps
		// its gaps.
		contentPanel.setLayout(new MigLayout("insets 0 0 0 0, hidemode 1",
				"[170,grow,fill][][170!,fill]", "[]2[]2[]5[][][][]"));
		{
			lblSelector = new JLabel(Resource.getUIEX("FRED_IMPORT_VINTAGE_CHOOSE_DATES"));
			contentPanel.add(lblSelector, "cell 0 0 3 1, growx");
		}
		{
			cbSelector = new JComboBox<String>();
			contentPanel.add(cbSelector, "cell 0 1, growx, width 170");
			cbSelector.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {				
					// Passes the current item as the series, so updateSelector sees the same value
					// in its parameter and in its own lookup.
					updateSelector(cbSelector.getSelectedItem().toString());
				}
			});
		}
		{
			spVintage = new JScrollPane();
			// Shares cell 0 2 with pVintage; updateSelector makes only one of the two visible at a
			// time.
			contentPanel.add(spVintage, "cell 0 2 1 2, growx, pad 0 0 0 7, height 170!");
			listVintage = new JList<String>();
			listVintageModel  = new DefaultListModel<String>();
			spVintage.setViewportView(listVintage);
			listVintage.setModel(listVintageModel);			
		}
		{
			pVintage = new JPanel(new MigLayout("insets 0 0 0 0", "[grow,fill][fill]", "[grow]"));
			tfVintage = new JTextField();
			tfVintage.setColumns(10);
			pVintage.add(tfVintage, "cell 0 0, width 145, growx, pad 0 0 0 5");
			btnVintage = new JButton("");
			IconLoader.makeIconicButton(btnVintage, "/com/fendanex/plugins/ui/icons/calendar.ico");
			pVintage.add(btnVintage, "cell 1 0");
			btnVintage.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {					
					showCalendarPopup(tfVintage);
				}
			});
			// The negative pad pulls the date-entry row toward the list column, since it stands in
			// place of the vintage list.
			contentPanel.add(pVintage, "cell 0 2, aligny top, growx, pad 0 -6 0 0");
		}
		{
			lblTotal = new JLabel(Resource.getUIEX("FRED_IMPORT_LBL_TOTAL") + " 0");
			contentPanel.add(lblTotal, "cell 0 4");
		}
		{
			btnAdd = new JButton(">>");
			btnAdd.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onAdd();
				}
			});
			contentPanel.add(btnAdd, "cell 1 2, aligny top");
		}
		{
			btnDel = new JButton("<<");
			btnDel.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {	
					onDel();
				}
			});
			contentPanel.add(btnDel, "cell 1 3, aligny top");
		}
		{
			lblSelected = new JLabel(Resource.getUIEX("FRED_IMPORT_VINTAGE_SELECTED_DATES"));
			contentPanel.add(lblSelected, "cell 2 1, aligny 100%");
		}
		{
			spSelected = new JScrollPane();
			contentPanel.add(spSelected, "cell 2 2 1 2, height 170!");
			listSelected = new JList<String>();
			listSelectedModel = new DefaultListModel<String>();
			spSelected.setViewportView(listSelected);
			listSelected.setModel(listSelectedModel);
		}
		{
			lblSelectedTotal = new JLabel(Resource.getUIEX("FRED_IMPORT_LBL_TOTAL") + " 0");
			contentPanel.add(lblSelectedTotal, "cell 2 4");
		}
		{
			ActionPanel actionPanel = new ActionPanel(this, ActionPanel.BTN_OK, ActionPanel.BTN_CANCEL, ActionPanel.BTN_RESET);
			contentPanel.add(actionPanel, "cell 0 5 3 1, growx");
			try {
				actionPanel.getResetButton().addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onReset();
					}
				});
				ActionListener okAction = new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onOK();	
					}
				};
				actionPanel.getOkButton().addActionListener(okAction);
				// Enter anywhere in the dialog fires the same listener as the OK button.
				actionPanel.setDefaultEnterAction(getRootPane(), okAction);
				actionPanel.getCancelButton().addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onCancel();
					}
				});
			} catch (NullButtonException e) {
				if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e))) {
					SFIToolkit.errorln(e.getMessage());
				}
			}
		}
		
		// Must run after the lists and labels above exist, because loading dates fills
		// listVintageModel and lblTotal.
		initSelector(series);
		
		pack();
		// Fixes the packed size as the minimum so the layout cannot be squeezed below its
		// fixed-width columns.
		setMinimumSize(getSize());
	}
	
	public void initSelector(String series) {
		// Splits on single spaces, so "A B" gives two combo entries, "A" and "B". The add-new
		// entry always comes after them, and dates for "A" are loaded first.
		String[] ser = series.split(" ");
		for (int i = 0; i < ser.length; i++) {
			cbSelector.addItem(ser[i]);
		}
		cbSelector.addItem(Resource.getUIEX("FRED_IMPORT_VINTAGE_SELECT_ADD_NEW_DATE"));
		getSelectorDates(ser[0]);
	}
	
	public void getSelectorDates(String series) {
		Vector<String> vDate = new Vector<String>();
		// Fills vDate with the series' vintage date strings; the two null arguments are passed
		// as-is.
		Fred2Stata._getSeriesVintageDates2(series, null, null, vDate);
		// Clears before refilling so dates from the previously chosen series do not pile up.
		listVintageModel.clear();
		for (int i = 0; i < vDate.size(); i++) {
			listVintageModel.addElement(vDate.get(i));
		}
		lblTotal.setText(Resource.getUIEX("FRED_IMPORT_LBL_TOTAL") + vDate.size());
	}
	
	public void updateSelector(String series) {
		String selection = cbSelector.getSelectedItem().toString();
		// Compared against the same localized string that initSelector appended, so the add-new
		// entry is recognised in any UI language.
		if (selection.equals(Resource.getUIEX("FRED_IMPORT_VINTAGE_SELECT_ADD_NEW_DATE"))) {
			pVintage.setVisible(true);
			spVintage.setVisible(false);
			lblTotal.setVisible(false);
		} else {
			pVintage.setVisible(false);
			spVintage.setVisible(true);
			lblTotal.setVisible(true);
			// Only a real series triggers a reload; choosing the add-new entry leaves the list
			// model as it was.
			getSelectorDates(series);
		}
	}
	
	public String getRetStr() {
		// Rebuilds from the right-hand list on each call, with no leading or trailing space. For
		// example, ["a", "b", "c"] gives "a b c", and an empty list gives "".
		int sel = listSelectedModel.getSize();
		retStr = "";
		for (int i = 0; i < sel; i++) {
			if (i == 0) {
				retStr += listSelectedModel.getElementAt(i);
			} else {
				retStr += " " + listSelectedModel.getElementAt(i);
			}
		}
		return retStr;
	}
	
	private void showCalendarPopup(JComponent parent) {
		JPopupMenu menu = new JPopupMenu();
		// DatePanel receives both the popup and the target field so it can write the chosen date
		// into the field and close the menu.
		DatePanel datePanel = new DatePanel(menu, parent);
		menu.add(datePanel);
		// Opens the popup directly below the field, at its left edge.
		menu.show(parent, 0, parent.getHeight());
		datePanel.grabFocus();
	}
	
	public void onAdd() {
		// Manual-entry mode: blank input is silently ignored, and input rejected by
		// StrUtil.isValidDate shows an error and adds nothing.
		if (cbSelector.getSelectedItem().toString().equals(Resource.getUIEX("FRED_IMPORT_VINTAGE_SELECT_ADD_NEW_DATE"))) {
			String newDate = tfVintage.getText().trim();
			if (newDate.equals("")) {
				return;
			}
			if (!StrUtil.isValidDate(newDate)) {
				JOptionPane.showMessageDialog(dialog, Resource.getUIEX("FRED_MSGBOX_INVALID_DATE"),
						"Stata", Utils.JOptionErrorType());
				return;
			}
			listSelectedModel.addElement(newDate);
		} else {
			List<String> sel = listVintage.getSelectedValuesList();
			for (int i = 0; i < sel.size(); i++) {
				// Skips values already in the selected list, so adding the same date twice from
				// the vintage list keeps one copy.
				if (!listSelectedModel.contains(sel.get(i))) {
					listSelectedModel.addElement(sel.get(i));
				}
			}
		}
		lblSelectedTotal.setText(Resource.getUIEX("FRED_IMPORT_LBL_TOTAL") + listSelectedModel.getSize());
	}
	
	public void onDel() {
		List<String> sel = listSelected.getSelectedValuesList();
		for (int i = 0; i < sel.size(); i++) {
			// Removes by value, one model entry per selected value.
			listSelectedModel.removeElement(sel.get(i));
		}
		lblSelectedTotal.setText(Resource.getUIEX("FRED_IMPORT_LBL_TOTAL") + listSelectedModel.getSize());
	}
	
	public void onReset() {
		// The text field is cleared only in manual-entry mode; the selected list is always
		// emptied.
		if (cbSelector.getSelectedItem().toString().equals(Resource.getUIEX("FRED_IMPORT_VINTAGE_SELECT_ADD_NEW_DATE"))) {
			tfVintage.setText("");
		}
		listSelectedModel.clear();
		retStr = "";
	}

	@Override
	public void onOK() {
		cancelFlag = false;
		// The flag is set first, so isCanceled already reports false when the base class handles
		// OK.
		super.onOK();
	}
	
	@Override
	public void onCancel() {
		// Resets to true so a cancel after an earlier OK is still reported as cancelled.
		cancelFlag = true;
		super.onCancel();
	}
	
	public boolean isCanceled() {
		return cancelFlag;
	}
}
