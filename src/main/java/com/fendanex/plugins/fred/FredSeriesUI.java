/*
 * Shows a modal dialog describing one data series and lets the user look up its real-time versions
 * over a chosen period. The constructor fills a label grid from the given Series and from two
 * lookups: getSeriesExtra for release and source text, and getSeriesVintageDates for the vintage
 * list. The search button runs getRealtimeSeries, which refills the shared vSeries list and the
 * table in the same row order. Describe and double-click then index vSeries by the selected table
 * row and redraw the panel through updatePanel. Reset goes back to the original series and the
 * cached vintage text.
 */
package com.fendanex.plugins.fred;

import com.fendanex.Resource;
import com.fendanex.plugins.ui.ActionPanel;
import com.fendanex.plugins.ui.IconLoader;
import com.fendanex.plugins.ui.NullButtonException;
import com.fendanex.plugins.ui.StDialog;
import com.fendanex.plugins.ui.Utils;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.ui.UITools;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class FredSeriesUI extends StDialog {

	private final JPanel contentPanel = new JPanel();
	private JTextField tfRealStart;
	private JTextField tfRealEnd;
	/**
	 * Two slots filled by getSeriesExtra: index 0 holds release text and index 1 holds source
	 * text; a slot stays null when its lookup returns nothing.
	 */
	private String[] seriesExtra;
	/**
	 * Vintage text fetched once in the constructor with no real-time bounds, so onReset can
	 * restore it without another lookup.
	 */
	private String seriesVintage;
	private FredTableUI tblRealSeries;
	private boolean cancelFlag = true;
	/**
	 * Real-time versions found by the last search, in the same order as the table rows, so a
	 * selected row index is also an index into this list.
	 */
	private Vector<Series> vSeries;
	private JLabel lblId2, lblTitle2, lblSource2, lblRelease2, lblSeasonaladjustment2, lblDaterange2, lblFrequencies2,
			lblUnits2, lblLastupdated2;
	private JTextPane taNotes, taVintage;
	private JButton btnSearch, btnDescribe;
	private JTable rTable;
	private double scalingFactor = UITools.getScaleFactor();

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			FredSeriesUI dialog = new FredSeriesUI(null, null);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the dialog.
	 */
	public FredSeriesUI(Frame owner, Series series) {
		// The series argument must be non-null, since its getters fill every value label below.
		super(owner, true);
		setResizable(true);
		setTitle(Resource.getUIEX("FRED_TITLE"));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(0, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Two columns: captions aligned right and values that grow. There are thirteen row slots:
		// nine label rows, notes and vintage (80 high, each taking half the extra height), the
		// real-time panel, a 5 gap, then the action row.
		contentPanel.setLayout(new MigLayout("", "[165][416,grow]",
				"[][][][][][][][][][80,grow 50][80,grow 50][grow]5[]"));

		{
			JLabel lblId = new JLabel(Resource.getUIEX("FRED_SERIES_LBL_ID"));
			contentPanel.add(lblId, "cell 0 0, alignx right");
		}
		{
			lblId2 = new JLabel();
			contentPanel.add(lblId2, "cell 1 0");
			lblId2.setText(series.getId());
		}
		{
			JLabel lblTitle = new JLabel(Resource.getUIEX("FRED_SERIES_LBL_TITLE"));
			contentPanel.add(lblTitle, "cell 0 1, alignx right");
		}
		{
			lblTitle2 = new JLabel();
			contentPanel.add(lblTitle2, "cell 1 1");
			lblTitle2.setText(series.getTitle());
		}

		seriesExtra = new String[2];
		// Must run before the source and release labels below, which read seriesExtra[1] and
		// seriesExtra[0].
		getSeriesExtra(series.getId(), seriesExtra);

		{
			JLabel lblSource = new JLabel(Resource.getUIEX("FRED_SERIES_LBL_SOURCE"));
			contentPanel.add(lblSource, "cell 0 2, alignx right");
		}
		{
			lblSource2 = new JLabel();
			contentPanel.add(lblSource2, "cell 1 2");
			lblSource2.setText(seriesExtra[1]);
		}

		{
			JLabel lblRelease = new JLabel(Resource.getUIEX("FRED_SERIES_LBL_RELEASE"));
			contentPanel.add(lblRelease, "cell 0 3, alignx right");
		}
		{
			lblRelease2 = new JLabel();
			contentPanel.add(lblRelease2, "cell 1 3");
			lblRelease2.setText(seriesExtra[0]);
		}
		{
			JLabel lblSeasonaladjustment = new JLabel(Resource.getUIEX("FRED_SERIES_LBL_SEASONAL_ADJ"));
			contentPanel.add(lblSeasonaladjustment, "cell 0 4, alignx right");
		}
		{
			lblSeasonaladjustment2 = new JLabel();
			contentPanel.add(lblSeasonaladjustment2, "cell 1 4");
			lblSeasonaladjustment2.setText(series.getSeasonal_adjustment());
		}
		{
			JLabel lblDaterange = new JLabel(Resource.getUIEX("FRED_SERIES_LBL_DATERANGE"));
			contentPanel.add(lblDaterange, "cell 0 5, alignx right");
		}
		{
			lblDaterange2 = new JLabel();
			contentPanel.add(lblDaterange2, "cell 1 5");
			lblDaterange2.setText(series.getObservation_start() + ", " + series.getObservation_end());
		}
		{
			JLabel lblFrequencies = new JLabel(Resource.getUIEX("FRED_LBL_FREQ"));
			contentPanel.add(lblFrequencies, "cell 0 6, alignx right");
		}
		{
			lblFrequencies2 = new JLabel();
			contentPanel.add(lblFrequencies2, "cell 1 6");
			lblFrequencies2.setText(series.getFrequency());
		}
		{
			JLabel lblUnits = new JLabel(Resource.getUIEX("FRED_SERIES_LBL_UNITS"));
			contentPanel.add(lblUnits, "cell 0 7, alignx right");
		}
		{
			lblUnits2 = new JLabel();
			contentPanel.add(lblUnits2, "cell 1 7");
			lblUnits2.setText(series.getUnits());
		}
		{
			JLabel lblLastupdated = new JLabel(Resource.getUIEX("FRED_SERIES_LBL_LAST_UPDATED"));
			contentPanel.add(lblLastupdated, "cell 0 8, alignx right");
		}
		{
			lblLastupdated2 = new JLabel();
			contentPanel.add(lblLastupdated2, "cell 1 8");
			lblLastupdated2.setText(series.getLast_updated());
		}
		{
			JLabel lblNotes = new JLabel(Resource.getUIEX("FRED_SERIES_LBL_NOTES"));
			contentPanel.add(lblNotes, "cell 0 9, alignx right, aligny top");
		}
		{
			taNotes = new JTextPane();
			taNotes.setEditable(false);
			taNotes.setText(series.getNotes());
			// Moves the caret to the start so long notes open scrolled to the top and not at the
			// end of the inserted text.
			taNotes.setCaretPosition(0);
			JScrollPane spNotes = new JScrollPane(taNotes, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			contentPanel.add(spNotes, "cell 1 9, grow");
		}
		{
			JLabel lblVintage = new JLabel(Resource.getUIEX("FRED_SERIES_LBL_VINTAGE"));
			contentPanel.add(lblVintage, "cell 0 10, alignx right, aligny top");
		}
		{
			// Null start and end mean the lookup is unbounded; the result is cached in
			// seriesVintage for onReset.
			seriesVintage = getSeriesVintageDates(series.getId(), null, null);
			taVintage = new JTextPane();
			taVintage.setEditable(false);
			taVintage.setText(seriesVintage);
			taVintage.setCaretPosition(0);
			JScrollPane spVintage = new JScrollPane(taVintage, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			contentPanel.add(spVintage, "cell 1 10, grow");
		}

		{
			// Ten columns for start label, start field, calendar button, spacer, end label, end
			// field, calendar button, search, describe, and a growing tail; row 1 holds the
			// results table across all columns.
			JPanel realPanel = new JPanel(new MigLayout("insets 5 0 5 0",
					"[90,grow 50][]1[][][90][]1[]5[]5[][grow 50]3", "[][grow]"));
			realPanel.setBorder(new TitledBorder(null, Resource.getUIEX("FRED_SERIES_LBL_REALTIME_PERIOD"),
					TitledBorder.LEADING, TitledBorder.TOP, null, null));
			contentPanel.add(realPanel, "cell 0 11 2 1, alignx left, grow");

			JLabel lblRealStart = new JLabel(Resource.getUIEX("FRED_LBL_START_DATE"));
			realPanel.add(lblRealStart, "cell 0 0, alignx right");

			tfRealStart = new JTextField();
			realPanel.add(tfRealStart, "cell 1 0, alignx left, width 100!");
			tfRealStart.setColumns(10);
			tfRealStart.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void changedUpdate(DocumentEvent arg0) {
					contentChange();
				}

				@Override
				public void insertUpdate(DocumentEvent arg0) {
					contentChange();
				}

				@Override
				public void removeUpdate(DocumentEvent arg0) {
					contentChange();
				}

				// Search is enabled when either field holds non-blank text. This same check is
				// repeated in the end field's listener, so either field alone is enough to search.
				public void contentChange() {
					if (tfRealStart.getText().trim().length() > 0 || tfRealEnd.getText().trim().length() > 0) {
						btnSearch.setEnabled(true);
					} else
						btnSearch.setEnabled(false);
				}
			});
			JButton btnRealStart = new JButton("");
			IconLoader.makeIconicButton(btnRealStart, "/com/fendanex/plugins/ui/icons/calendar.ico");
			realPanel.add(btnRealStart, "cell 2 0, alignx left");
			btnRealStart.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					showCalendarPopup(tfRealStart);
				}
			});

			JLabel lblRealEnd = new JLabel(Resource.getUIEX("FRED_LBL_END_DATE"));
			realPanel.add(lblRealEnd, "cell 4 0, alignx right");

			tfRealEnd = new JTextField();
			tfRealEnd.setColumns(10);
			realPanel.add(tfRealEnd, "cell 5 0, width 100!");
			tfRealEnd.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void changedUpdate(DocumentEvent arg0) {
					contentChange();
				}

				@Override
				public void insertUpdate(DocumentEvent arg0) {
					contentChange();
				}

				@Override
				public void removeUpdate(DocumentEvent arg0) {
					contentChange();
				}

				public void contentChange() {
					if (tfRealStart.getText().trim().length() > 0 || tfRealEnd.getText().trim().length() > 0) {
						btnSearch.setEnabled(true);
					} else
						btnSearch.setEnabled(false);
				}
			});
			JButton btnRealEnd = new JButton("");
			IconLoader.makeIconicButton(btnRealEnd, "/com/fendanex/plugins/ui/icons/calendar.ico");
			realPanel.add(btnRealEnd, "cell 6 0, alignx left");
			btnRealEnd.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					showCalendarPopup(tfRealEnd);
				}
			});

			btnSearch = new JButton(Resource.getUIEX("FRED_BTN_SEARCH"));
			btnSearch.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					getRealtimeSeries(series.getId());
					// A new search replaces the table rows, so any earlier selection no longer
					// names a valid vSeries entry until the user clicks again.
					btnDescribe.setEnabled(false);
				}
			});
			realPanel.add(btnSearch, "cell 7 0");
			btnSearch.setEnabled(false);
			btnDescribe = new JButton(Resource.getUIEX("FRED_SERIES_BTN_DESCRIBE"));
			btnDescribe.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					// Relies on a selected row: describe is enabled only by a mouse press in the
					// table, and getRealtimeSeries fills vSeries and the table rows in the same
					// order.
					updatePanel(vSeries.get(rTable.getSelectedRow()));
				}
			});

			realPanel.add(btnDescribe, "cell 8 0");
			btnDescribe.setEnabled(false);
			JScrollPane spRealSeries = new JScrollPane();
			realPanel.add(spRealSeries, "cell 0 1 10 1, grow");

			tblRealSeries = new FredTableUI(scalingFactor);
			tblRealSeries.register(spRealSeries);
			String[] colNamesRealSeries = { Resource.getUIEX("FRED_SERIES_COL_LBL_REALSTART"),
					Resource.getUIEX("FRED_SERIES_COL_LBL_REALEND"), "Units" };
			// Relative widths: units gets 3.5 shares against one share for each date column, so it
			// takes 3.5 / 5.5 of the width.
			float[] colWidthsRealSeries = { 1f, 1f, 3.5f };
			tblRealSeries.setupTable(colNamesRealSeries, colWidthsRealSeries, 5, 3);
			rTable = tblRealSeries.getMainTable();
			rTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);

			rTable.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent me) {
					rTable.setCursor(new Cursor(Cursor.HAND_CURSOR));
				}

				@Override
				public void mouseExited(MouseEvent me) {
					rTable.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}

				@Override
				public void mousePressed(MouseEvent me) {
					// Any press enables describe. A double press also redraws the panel at once
					// from the selected row's series.
					btnDescribe.setEnabled(true);
					if (me.getClickCount() == 2) {
						updatePanel(vSeries.get(rTable.getSelectedRow()));
					}
				}
			});

		}
		{
			ActionPanel actionPanel = new ActionPanel(this, ActionPanel.BTN_RESET, ActionPanel.BTN_CANCEL);
			contentPanel.add(actionPanel, "cell 0 12 2 1, growx");
			try {
				actionPanel.getResetButton().addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent arg0) {
						onReset(series);
					}
				});
			} catch (NullButtonException e) {
				// When errorDebug returns false, only the exception message is printed through
				// errorln.
				if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)))
					SFIToolkit.errorln(e.getMessage());
			}
		}
		// Assigned after the listeners are built; they read it only when an event fires.
		vSeries = new Vector<>(20);
		cancelFlag = true;
		pack();
		// The packed size becomes the minimum, so the resizable dialog cannot shrink below its
		// laid-out preferred size.
		setMinimumSize(this.getSize());
	}

	private void showCalendarPopup(JComponent parent) {
		JPopupMenu menu = new JPopupMenu();

		DatePanel dp = new DatePanel(menu, parent);
		menu.add(dp);

		// Opens the popup just under the component, at y equal to the component's height, then
		// gives the date panel focus so keys go to it.
		menu.show(parent, 0, parent.getHeight());
		dp.grabFocus();
	}

	/**
	 * Fills extra[0] from the release results and extra[1] from the source results. Nothing is
	 * fetched when the id is null or empty, and then both slots are left untouched.
	 */
	private void getSeriesExtra(String series_id, String[] extra) {
		Vector<String> relret = new Vector<String>();
		Vector<String> sourret = new Vector<String>();
		String rellbl = "", srclbl = "", tmp = "";

		if (series_id != null && series_id.length() != 0) {
			FredXmlParser.ParseSeriesExtra(series_id, 0, relret, sourret);
		}

		if (relret.size() != 0) {
			// Release results come in groups of four, and the third entry of each group is kept.
			// With 8 entries, i runs 0 and 1 and reads indices 2 and 6. The parts are joined with
			// no separator, and any leftover entries past a whole group are ignored.
			for (int i = 0; i < relret.size() / 4; i++) {
				tmp = "";
				tmp += relret.get(4 * i + 2);

				if (i == 0)
					rellbl = tmp;
				else
					rellbl += tmp;
			}

			extra[0] = rellbl;
		}

		if (sourret.size() != 0) {
			// Source results come in pairs. From each pair's second entry, only the text before
			// the first ';' is kept, and pieces are joined with no separator.
			for (int i = 0; i < sourret.size() / 2; i++) {
				tmp = "";

				String[] pieces = sourret.get(2 * i + 1).split(";");
				tmp += pieces[0];

				if (i == 0)
					srclbl = tmp;
				else
					srclbl += tmp;
			}

			extra[1] = srclbl;
		}
	}

	/**
	 * Joins the vintage dates, each followed by a tab, so two dates give "d1\td2\t" and no dates
	 * give an empty string. Null bounds are passed straight to the lookup.
	 */
	public String getSeriesVintageDates(String series, String realtime_start, String realtime_end) {
		Vector<String> vDate = new Vector<String>();
		Fred2Stata._getSeriesVintageDates2(series, realtime_start, realtime_end, vDate);
		String tmp = "";
		for (int i = 0; i < vDate.size(); i++) {
			tmp += vDate.get(i) + "\t";
		}
		vDate.clear();
		return tmp;
	}

	/**
	 * Shows a real-time version in the panel and fetches its vintage dates limited to that
	 * version's real-time start and end. The source and release labels are not changed and keep
	 * the original series' text.
	 */
	private void updatePanel(Series series) {
		lblId2.setText(series.getId());
		lblTitle2.setText(series.getTitle());
		lblSeasonaladjustment2.setText(series.getSeasonal_adjustment());
		lblDaterange2.setText(series.getObservation_start() + ", " + series.getObservation_end());
		lblFrequencies2.setText(series.getFrequency());
		lblUnits2.setText(series.getUnits());
		lblLastupdated2.setText(series.getLast_updated());
		taNotes.setText(series.getNotes());
		taNotes.setCaretPosition(0);
		taVintage.setText(getSeriesVintageDates(series.getId(), series.getRealtime_start(), series.getRealtime_end()));
		taVintage.setCaretPosition(0);
	}

	private void getRealtimeSeries(String series_id) {
		String realtime_start = tfRealStart.getText().trim();
		String realtime_end = tfRealEnd.getText().trim();
		int totalRecords = 0;

		// A blank field becomes a null bound. Otherwise processDate normalises it, with false for
		// the start and true for the end, and a null result means the text was rejected.
		if (!realtime_start.equals("")) {
			realtime_start = StrUtil.processDate(realtime_start, false);
			if (realtime_start == null) {
				String msg = Resource.getMsgFormat(Resource.getUIEX("FRED_MSGBOX_INVALID_SPECIFIED_FMT"),
						new String[] { Resource.fixLabel(Resource.getUIEX("FRED_SERIES_LBL_REALTIME_PERIOD")) });
				JOptionPane.showMessageDialog(this, msg, "Stata", Utils.JOptionErrorType());
				// Returns before vSeries is cleared, so an invalid date leaves the previous
				// results and table as they were.
				return;
			}
		} else
			realtime_start = null;

		if (!realtime_end.equals("")) {
			realtime_end = StrUtil.processDate(realtime_end, true);
			if (realtime_end == null) {
				String msg = Resource.getMsgFormat(Resource.getUIEX("FRED_MSGBOX_INVALID_SPECIFIED_FMT"),
						new String[] { Resource.fixLabel(Resource.getUIEX("FRED_SERIES_LBL_REALTIME_PERIOD")) });
				JOptionPane.showMessageDialog(this, msg, "Stata", Utils.JOptionErrorType());
				return;
			}
		} else
			realtime_end = null;

		// Cleared first because _getSeries2 adds its results into the list it is given.
		vSeries.clear();
		Fred2Stata._getSeries2(series_id, realtime_start, realtime_end, false, vSeries);
		totalRecords = vSeries.size();
		if (totalRecords == 0) {
			// No versions found: the table is emptied so no rows from an earlier search remain.
			tblRealSeries.setTableData((String[][]) null, 0);
			return;
		}

		// One row per version, with real-time start, real-time end and units, matching the three
		// column headers.
		String[][] data = new String[totalRecords][3];

		for (int i = 0; i < totalRecords; i++) {
			data[i][0] = vSeries.get(i).getRealtime_start();
			data[i][1] = vSeries.get(i).getRealtime_end();
			data[i][2] = vSeries.get(i).getUnits();
		}

		tblRealSeries.setTableData(data, 0);
	}

	/**
	 * Restores the dialog to its opened state: original series values, the cached unbounded
	 * vintage text, empty date fields, both buttons disabled and an empty table. Clearing the
	 * fields also runs their document listeners.
	 */
	public void onReset(Series series) {
		lblId2.setText(series.getId());
		lblTitle2.setText(series.getTitle());
		lblSeasonaladjustment2.setText(series.getSeasonal_adjustment());
		lblDaterange2.setText(series.getObservation_start() + ", " + series.getObservation_end());
		lblFrequencies2.setText(series.getFrequency());
		lblUnits2.setText(series.getUnits());
		lblLastupdated2.setText(series.getLast_updated());
		taNotes.setText(series.getNotes());
		taNotes.setCaretPosition(0);
		taVintage.setText(seriesVintage);
		taVintage.setCaretPosition(0);
		tfRealStart.setText("");
		tfRealEnd.setText("");
		btnSearch.setEnabled(false);
		btnDescribe.setEnabled(false);
		tblRealSeries.setTableData((String[][]) null, 0);
	}

	@Override
	public void onCancel() {
		// Recorded before the parent's cancel handling runs. The found versions are then dropped.
		cancelFlag = true;
		super.onCancel();
		if (vSeries.size() > 0)
			vSeries.clear();
	}

	/**
	 * Reports the flag, which starts true and is set true again by onCancel.
	 */
	public boolean isCanceled() {
		return cancelFlag;
	}

}
