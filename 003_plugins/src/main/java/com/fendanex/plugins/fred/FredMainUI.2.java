package com.fendanex.plugins.fred;

import com.fendanex.Resource;
import com.fendanex.plugins.ScrollableFlowLayout;
import com.fendanex.plugins.ui.IconLoader;
import com.fendanex.plugins.ui.StFrame;
import com.fendanex.sfi.util.Platform;
import com.fendanex.ui.UITools;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class FredMainUI
{
	private StFrame stFrame = null;
	private JPanel searchPanel;
	private JPanel categoryPanel;
	private JPanel releasePanel;
	private JPanel releaseSubPanel1;
	private JPanel releaseSubPanel2;
	private JPanel sourcePanel;
	private JPanel sourceSubPanel1;
	private JPanel sourceSubPanel2;
	private JPanel sourceSubPanel3;
	private JPanel rlsCalendarPanel;
	private JPanel rlsCalendarSubPanel1;
	private JPanel rlsCalendarSubPanel2;
	private JLabel lblSeriesKeywords;
	private JTextField tfSeriesKeywords;
	private JButton btnSearchSeries;
	private JRadioButton rdbtnFullText;
	private JRadioButton rdbtnSeriesId;
	private ButtonGroup bgSeries;
	private TagPanel searchTagPanel;
	private SortPanel searchSortPanel;
	private PagePanel searchPagePanel;
	private JPanel plSearchSeries;
	private JScrollPane spSearchSeries;
	private FredTableUI tblSearchSeries;

	private JPanel navCategory;
	private JButton btnCategoryGo;
	private NavigationLabel lblCategory;
	private JPanel plCategory;
	private JScrollPane spCategory;
	private FredTableUI tblCategory;
	private TagPanel categoryTagPanel;
	private SortPanel categorySortPanel;
	private PagePanel categoryPagePanel;
	private JPanel plCategorySeries;
	private JScrollPane spCategorySeries;
	private FredTableUI tblCategorySeries;

	private JPanel navRelease;
	private JButton btnReleaseGo;
	private NavigationLabel lblRelease;
	private TagPanel releaseTagPanel;
	private SortPanel releaseSortPanel;
	private PagePanel releasePagePanel;
	private JPanel plRelease;
	private JScrollPane spRelease;
	private FredTableUI tblRelease;
	private JLabel lblReleaseTotal;
	private JPanel plReleaseSeries;
	private JScrollPane spReleaseSeries;
	private FredTableUI tblReleaseSeries;

	private JPanel navSource;
	private JButton btnSourceGo;
	private NavigationLabel lblSource;
	private TagPanel sourceTagPanel;
	private SortPanel sourceSortPanel;
	private PagePanel sourcePagePanel;
	private JPanel plSource;
	private JScrollPane spSource;
	private FredTableUI tblSource;
	private JLabel lblSourceTotal;
	private JPanel plSourceRelease;
	private JScrollPane spSourceRelease;
	private FredTableUI tblSourceRelease;
	private JLabel lblSourceReleaseTotal;
	private JPanel plSourceSeries;
	private JScrollPane spSourceSeries;
	private FredTableUI tblSourceSeries;

	private JPanel navRlsCalendar;
	private JButton btnRlsCalendarGo;
	private NavigationLabel lblRlsCalendar;
	private JLabel lblRlsCalendarRange;
	private JTextField tfRlsCalendarFrom;
	private JButton btnRlsCalendarFrom;
	private JTextField tfRlsCalendarTo;
	private JButton btnRlsCalendarTo;
	private JLabel lblRlsCalendarTo;
	private JButton btnSearchRlsCalendar;
	private TagPanel rlsCalendarTagPanel;
	private SortPanel rlsCalendarSortPanel;
	private PagePanel rlsCalendarPagePanel;
	private PagePanel rlsCalendarSeriesPagePanel;
	private JPanel plRlsCalendar;
	private JScrollPane spRlsCalendar;
	private FredTableUI tblRlsCalendar;
	private JLabel lblRlsCalendarTotal;
	private JPanel plRlsCalendarSeries;
	private JScrollPane spRlsCalendarSeries;
	private FredTableUI tblRlsCalendarSeries;

	private JPanel plImport;
	private JScrollPane spImport;
	private FredTableUI tblImport;
	private JLabel lblImport;
	private JButton btnDelete;
	private JButton btnImport;
	private JButton btnCancel;

	private JPanel stPanel;
	private JLabel lblStatus;
	private TabAction tabAction;

	private Vector<Series> vSearchSeries;
	private Vector<Category> vCategory;
	private Vector<Series> vCategorySeries;
	private Vector vRelease;
	private Vector vSource;
	private Vector vRlsCalendar;
	private Vector<Series> vImport;

	private long searchSeriesTotal = 0;
	private long categorySeriesTotal = 0;
	private long releaseSeriesTotal = 0;
	private long sourceSeriesTotal = 0;
	private long rlsCalendarSeriesTotal = 0;
	private long rlsCalendarTotal = 0;
	private int searchPage = 1;
	private int categoryPage = 1;
	private int releasePage = 1;
	private int sourcePage = 1;
	private int rlsCalendarPage = 1;

	private int curRlsCalendarOffset = 0;

	private long curCategoryId = 0;
	private boolean endCategory = false;
	private long lastCategoryId = -1;

	private long curReleaseId = -1;
	private long curSourceId = -1;
	private int curSourcePane = 1;

	private void createCtrl() {
		/* tab */
		tabAction = new TabAction();

		/* first panel */
		lblSeriesKeywords = new JLabel(Resource.getUIEX("FRED_MAIN_LBL_KEYWORDS")); //$NON-NLS-1$
		lblFont = lblSeriesKeywords.getFont();
		tfSeriesKeywords = new JTextField();
		tfSeriesKeywords.setColumns(10);
		tfSeriesKeywords.getDocument().addDocumentListener(new DocumentListener() {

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
				if (tfSeriesKeywords.getText().trim().length() > 0) {
					btnSearchSeries.setEnabled(true);
				} else {
					btnSearchSeries.setEnabled(false);
				}
			}
		});
		btnSearchSeries = new JButton(Resource.getUIEX("FRED_BTN_SEARCH")); //$NON-NLS-1$
		btnSearchSeries.setEnabled(false);
		btnSearchSeries.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				searchPage = 1;
				tabAction.setTab(1);
				tabAction.setTrigger(4);
				tabAction.doTask();
				searchPagePanel.setCurrentPage(1);
			}
		});
		rdbtnFullText = new JRadioButton(Resource.getUIEX("FRED_MAIN_RAD_SEARCH_FULL_TEXT")); //$NON-NLS-1$
		rdbtnSeriesId = new JRadioButton(Resource.getUIEX("FRED_MAIN_RAD_SEARCH_SERIESID")); //$NON-NLS-1$
		bgSeries = new ButtonGroup();
		bgSeries.add(rdbtnFullText);
		bgSeries.add(rdbtnSeriesId);
		rdbtnFullText.setSelected(true);

		searchTagPanel = new TagPanel();
		searchTagPanel.getListTag().addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent mouseEvent) {
				if (searchTagPanel.getListModel().getSize() > 0) {
					searchTagPanel.checkDeleteEnabled();
					showPopupForTrigger(mouseEvent);
				}
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent me) {
				if (searchTagPanel.getListModel().getSize() > 0) {
					showPopupForTrigger(me);
				}
			}

			private void showPopupForTrigger(java.awt.event.MouseEvent e) {
				if (e.isPopupTrigger()) {
					JPopupMenu popup = createTagFilterRightClickMenu(1);
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
		searchTagPanel.getTree().addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(java.awt.event.MouseEvent me) {
				TreePath tp = searchTagPanel.getTree().getPathForLocation(me.getX(), me.getY());
				if (tp != null && tp.getPathCount() == 3 && me.getClickCount() == 2) {
					searchTagPanel.getListModel().addElement(tp.getLastPathComponent().toString());
					searchPage = 1;
					tabAction.setTab(1);
					tabAction.setTrigger(3);
					tabAction.doTask();
					searchPagePanel.setCurrentPage(1);
					searchTagPanel.checkAddEnabled();
				}
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent me) {
				searchTagPanel.checkAddEnabled();
				TreePath tp = searchTagPanel.getTree().getSelectionPath();
				if (tp != null && tp.getPathCount() == 3) {
					showPopupForTrigger(me);
				}

			}

			private void showPopupForTrigger(java.awt.event.MouseEvent e) {
				if (e.isPopupTrigger()) {
					JPopupMenu popup = createTagsRightClickMenu(1);
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		searchTagPanel.getAdd().addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				TreePath tp = searchTagPanel.getTree().getSelectionPath();
				if (tp != null && tp.getPathCount() == 3) {
					searchTagPanel.getListModel().addElement(tp.getLastPathComponent().toString());
					searchPage = 1;
					tabAction.setTab(1);
					tabAction.setTrigger(3);
					tabAction.doTask();
					searchPagePanel.setCurrentPage(1);
					searchTagPanel.checkAddEnabled();
				}
			}
		});

		searchTagPanel.getDelete().addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				int selTagFilters[] = searchTagPanel.getListTag().getSelectedIndices();
				for (int i = selTagFilters.length - 1; i >= 0; i--) {
					searchTagPanel.getListModel().removeElementAt(selTagFilters[i]);
				}
				searchTagPanel.checkDeleteEnabled();
				searchPage = 1;
				tabAction.setTab(1);
				tabAction.setTrigger(3);
				tabAction.doTask();
				searchPagePanel.setCurrentPage(1);
			}
		});

		searchSortPanel = new SortPanel(seriesOrder, sortOrder);
		searchSortPanel.getSortBy().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				searchSortPanel.checkSortOrder();
				if (tfSeriesKeywords.getText().trim().length() != 0) {
					searchPage = 1;
					tabAction.setTab(1);
					tabAction.setTrigger(2);
					tabAction.doTask();
					searchPagePanel.setCurrentPage(1);
				}
			}
		});

		searchSortPanel.getSortOrder().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (searchSortPanel.getTrigSortOrder()) {
					if (tfSeriesKeywords.getText().trim().length() != 0) {
						searchPage = 1;
						tabAction.setTab(1);
						tabAction.setTrigger(2);
						tabAction.doTask();
						searchPagePanel.setCurrentPage(1);
					}
				}
			}
		});

		plSearchSeries = new JPanel();
		plSearchSeries.setLayout(new BorderLayout(0, 0));

		spSearchSeries = new JScrollPane();
		plSearchSeries.add(spSearchSeries, BorderLayout.CENTER);
		tblSearchSeries = new FredTableUI(scalingFactor);
		tblSearchSeries.register(spSearchSeries);
		String[] colNamesSeries = { Resource.getUIEX("FRED_MAIN_COL_LBL_ID"), Resource.getUIEX("FRED_MAIN_COL_LBL_TITLE"),
				"Frequency" };
		float[] colWidthsSeries = { 1f, 2.95f, 1f };
		tblSearchSeries.setupTable(colNamesSeries, colWidthsSeries, 0, 2);
		JTable sTable1 = tblSearchSeries.getMainTable();
		sTable1.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(java.awt.event.MouseEvent me) {
				checkSearchButton();
				showPopupForTrigger(me);
				if (me.getClickCount() == 2) {
					addSeriesToImport(vSearchSeries, tblSearchSeries.getMainTable().getSelectedRows());
					updateImport();
				}
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent me) {
				showPopupForTrigger(me);
			}

			private void showPopupForTrigger(java.awt.event.MouseEvent e) {
				if (e.isPopupTrigger()) {
					JPopupMenu popup = createSeriesRightClickMenu(1);
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		searchPagePanel = new PagePanel();
		searchPagePanel.setAllDisable();
		searchPagePanel.getNbFirst().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (searchSeriesTotal / 1000) != 0) {
					searchPage = 1;
					tabAction.setTab(1);
					tabAction.setTrigger(2);
					tabAction.doTask();
					searchPagePanel.setCurrentPage(1);
				}
			}
		});

		searchPagePanel.getNbPrevious().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (searchSeriesTotal / 1000) != 0) {
					searchPage--;
					if (searchPage == 0)
						searchPage = 1;
					tabAction.setTab(1);
					tabAction.setTrigger(2);
					tabAction.doTask();
					searchPagePanel.setCurrentPage(searchPage);
				} else {
					searchPagePanel.setCurrentPage(1);
					searchPage = 1;
				}
			}
		});

		searchPagePanel.getNbNext().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (searchSeriesTotal / 1000) != 0) {
					searchPage++;
					if (searchPage > (int) (searchSeriesTotal / 1000)) {
						searchPage = (int) (searchSeriesTotal / 1000) + 1;
					}
					tabAction.setTab(1);
					tabAction.setTrigger(2);
					tabAction.doTask();
					searchPagePanel.setCurrentPage(searchPage);
				} else {
					searchPagePanel.setCurrentPage(1);
					searchPage = 1;
				}
			}
		});

		searchPagePanel.getNbLast().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (searchSeriesTotal / 1000) != 0) {
					searchPage = (int) (searchSeriesTotal / 1000) + 1;
					tabAction.setTab(1);
					tabAction.setTrigger(2);
					tabAction.doTask();
					searchPagePanel.setCurrentPage(searchPage);
				}
			}
		});

		searchPagePanel.getNbDescribe().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (seriesDlg == null) {
					seriesDlg = new FredSeriesUI(stFrame, vSearchSeries.get(sTable1.getSelectedRow()));
					UITools.centerOnParent(seriesDlg);
				}
				seriesDlg.setVisible(true);
				if (seriesDlg.isCanceled())
					seriesDlg = null;
			}
		});

		searchPagePanel.getNbAdd().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addSeriesToImport(vSearchSeries, sTable1.getSelectedRows());
				updateImport();
			}

		});

		/* second panel */
		navCategory = new JPanel();
		navCategory.setLayout(new ScrollableFlowLayout(FlowLayout.LEFT, 0, 0));
		btnCategoryGo = new JButton();
		btnCategoryGo.setToolTipText(Resource.getUIEX("BTN_OPEN")); //$NON-NLS-1$
		IconLoader.makeIconicButton(btnCategoryGo, "/com/fendanex/plugins/ui/icons/report-download.ico", "/com/fendanex/plugins/ui/icons/report-download-disabled.ico");
		btnCategoryGo.setContentAreaFilled(false);
		btnCategoryGo.setEnabled(false);
		vNavCategory = new Vector<NavigationLabel>();
		lblCategory = new NavigationLabel("Home > Categories "); //$NON-NLS-1$
		lblCategory.setTrigger(2);
		lblCategory.setId(0);
		navCategory.add(lblCategory);
		vNavCategory.add(lblCategory);
		lblCategory.addMouseListener(new NavLabelMouseListener(2, lblCategory));

		plCategory = new JPanel();
		plCategory.setLayout(new BorderLayout(0, 0));
		spCategory = new JScrollPane();
		plCategory.add(spCategory, BorderLayout.CENTER);
		tblCategory = new FredTableUI(scalingFactor);
		tblCategory.register(spCategory);
		String[] colNamesCategory = { "Categories" };
		float[] colWidthsCategory = { 5.5f };
		tblCategory.setupTable(colNamesCategory, colWidthsCategory, 5, 1);
		JTable cTable = tblCategory.getMainTable();
		cTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		cTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent me) {
				int selRow = cTable.getSelectedRow();
				if (selRow < 0)
					return;
				btnCategoryGo.setEnabled(true);
				if (me.getClickCount() == 2) {
					String cname = vCategory.get(selRow).getName();
					long cid = vCategory.get(selRow).getId();

					if (endCategory == false) {
						NavigationLabel nl = new NavigationLabel("> " + cname + " "); //$NON-NLS-1$ //$NON-NLS-2$
						nl.setTrigger(2);
						nl.setId(cid);
						vNavCategory.add(nl);
						catRefresh();
						nl.addMouseListener(new NavLabelMouseListener(2, nl));
						tabAction.setTab(2);
						tabAction.setCategoryId(cid);
						tabAction.setCategoryName(cname);
						tabAction.setTrigger(2);
						tabAction.doTask();
						categoryPage = 1;
						categoryPagePanel.setCurrentPage(1);
					} else {
						NavigationLabel nl = new NavigationLabel("> " + cname + " "); //$NON-NLS-1$ //$NON-NLS-2$
						nl.setTrigger(2);
						nl.setId(cid);
						vNavCategory.set(vNavCategory.size() - 1, nl);
						catRefresh();
						nl.addMouseListener(new NavLabelMouseListener(2, nl));
						tabAction.setTab(2);
						tabAction.setCategoryId(cid);
						tabAction.setCategoryName(cname);
						tabAction.setTrigger(2);
						tabAction.doTask();
						categoryPage = 1;
						categoryPagePanel.setCurrentPage(1);
					}
				}
				if (lastCategoryId == vCategory.get(selRow).getId().longValue() && endCategory == true) {
					btnCategoryGo.setEnabled(false);
				}
			}
		});

		btnCategoryGo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int selRow = cTable.getSelectedRow();
				if (selRow < 0)
					return;

				String cname = vCategory.get(selRow).getName();
				long cid = vCategory.get(selRow).getId();

				if (endCategory == false) {
					NavigationLabel nl = new NavigationLabel("> " + cname + " "); //$NON-NLS-1$ //$NON-NLS-2$
					nl.setTrigger(2);
					nl.setId(cid);
					vNavCategory.add(nl);
					catRefresh();
					nl.addMouseListener(new NavLabelMouseListener(2, nl));
					tabAction.setTab(2);
					tabAction.setCategoryId(cid);
					tabAction.setCategoryName(cname);
					tabAction.setTrigger(2);
					tabAction.doTask();
					categoryPage = 1;
					categoryPagePanel.setCurrentPage(1);
				} else {
					NavigationLabel nl = new NavigationLabel("> " + cname + " "); //$NON-NLS-1$ //$NON-NLS-2$
					nl.setTrigger(2);
					nl.setId(cid);
					vNavCategory.set(vNavCategory.size() - 1, nl);
					catRefresh();
					nl.addMouseListener(new NavLabelMouseListener(2, nl));
					tabAction.setTab(2);
					tabAction.setCategoryId(cid);
					tabAction.setCategoryName(""); //$NON-NLS-1$
					tabAction.setTrigger(2);
					tabAction.doTask();
					categoryPage = 1;
					categoryPagePanel.setCurrentPage(1);
				}
			}
		});

		categoryTagPanel = new TagPanel();
		categoryTagPanel.getListTag().addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent mouseEvent) {
				if (categoryTagPanel.getListModel().getSize() > 0) {
					categoryTagPanel.checkDeleteEnabled();
					showPopupForTrigger(mouseEvent);
				}
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent me) {
				if (categoryTagPanel.getListModel().getSize() > 0) {
					showPopupForTrigger(me);
				}
			}

			private void showPopupForTrigger(java.awt.event.MouseEvent e) {
				if (e.isPopupTrigger()) {
					JPopupMenu popup = createTagFilterRightClickMenu(2);
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
		categoryTagPanel.getTree().addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(java.awt.event.MouseEvent me) {
				TreePath tp = categoryTagPanel.getTree().getPathForLocation(me.getX(), me.getY());
				if (tp != null && tp.getPathCount() == 3 && me.getClickCount() == 2) {
					categoryTagPanel.getListModel().addElement(tp.getLastPathComponent().toString());
					categoryPage = 1;
					tabAction.setTab(2);
					tabAction.setCategoryId(curCategoryId);
					tabAction.setCategoryName(""); //$NON-NLS-1$
					tabAction.setTrigger(4);
					tabAction.doTask();
					categoryPagePanel.setCurrentPage(1);
					categoryTagPanel.checkAddEnabled();
				}
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent me) {
				categoryTagPanel.checkAddEnabled();
				TreePath tp = categoryTagPanel.getTree().getSelectionPath();
				if (tp != null && tp.getPathCount() == 3) {
					showPopupForTrigger(me);
				}

			}

			private void showPopupForTrigger(java.awt.event.MouseEvent e) {
				if (e.isPopupTrigger()) {
					JPopupMenu popup = createTagsRightClickMenu(2);
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		categoryTagPanel.getAdd().addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				TreePath tp = categoryTagPanel.getTree().getSelectionPath();
				if (tp != null && tp.getPathCount() == 3) {
					categoryTagPanel.getListModel().addElement(tp.getLastPathComponent().toString());
					categoryPage = 1;
					tabAction.setTab(2);
					tabAction.setCategoryId(curCategoryId);
					tabAction.setCategoryName(""); //$NON-NLS-1$
					tabAction.setTrigger(4);
					tabAction.doTask();
					categoryPagePanel.setCurrentPage(1);
					categoryTagPanel.checkAddEnabled();
				}
			}
		});

		categoryTagPanel.getDelete().addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				int selTagFilters[] = categoryTagPanel.getListTag().getSelectedIndices();
				for (int i = selTagFilters.length - 1; i >= 0; i--) {
					categoryTagPanel.getListModel().removeElementAt(selTagFilters[i]);
				}
				categoryTagPanel.checkDeleteEnabled();
				categoryPage = 1;
				tabAction.setTab(2);
				tabAction.setCategoryId(curCategoryId);
				tabAction.setCategoryName(""); //$NON-NLS-1$
				tabAction.setTrigger(4);
				tabAction.doTask();
				categoryPagePanel.setCurrentPage(1);
			}
		});

		plCategorySeries = new JPanel();
		plCategorySeries.setLayout(new BorderLayout(0, 0));
		spCategorySeries = new JScrollPane();
		plCategorySeries.add(spCategorySeries, BorderLayout.CENTER);
		tblCategorySeries = new FredTableUI(scalingFactor);
		tblCategorySeries.register(spCategorySeries);
		float[] colWidthsSeries2 = { 1f, 2.95f, 1f };
		tblCategorySeries.setupTable(colNamesSeries, colWidthsSeries2, 0, 2);
		JTable sTable2 = tblCategorySeries.getMainTable();
		sTable2.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent me) {
				checkCategoryButton();
				showPopupForTrigger(me);
				if (me.getClickCount() == 2) {
					addSeriesToImport(vCategorySeries, tblCategorySeries.getMainTable().getSelectedRows());
					updateImport();
				}
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent me) {
				showPopupForTrigger(me);
			}

			private void showPopupForTrigger(java.awt.event.MouseEvent e) {
				if (e.isPopupTrigger()) {
					JPopupMenu popup = createSeriesRightClickMenu(2);
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		categorySortPanel = new SortPanel(seriesOrder, sortOrder);
		categorySortPanel.getSortBy().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				categorySortPanel.checkSortOrder();
				if (sTable2.getRowCount() > 0) {
					categoryPage = 1;
					tabAction.setTab(2);
					tabAction.setCategoryId(curCategoryId);
					tabAction.setCategoryName(""); //$NON-NLS-1$
					tabAction.setTrigger(3);
					tabAction.doTask();
					categoryPagePanel.setCurrentPage(1);
				}
			}
		});

		categorySortPanel.getSortOrder().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (categorySortPanel.getTrigSortOrder()) {
					if (sTable2.getRowCount() > 0) {
						categoryPage = 1;
						tabAction.setTab(2);
						tabAction.setCategoryId(curCategoryId);
						tabAction.setCategoryName(""); //$NON-NLS-1$
						tabAction.setTrigger(3);
						tabAction.doTask();
						categoryPagePanel.setCurrentPage(1);
					}
				}
			}
		});

		categoryPagePanel = new PagePanel();
		categoryPagePanel.setAllDisable();
		categoryPagePanel.getNbFirst().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (categorySeriesTotal / 1000) != 0) {
					categoryPage = 1;
					tabAction.setTab(2);
					tabAction.setCategoryId(curCategoryId);
					tabAction.setCategoryName(""); //$NON-NLS-1$
					tabAction.setTrigger(3);
					tabAction.doTask();
					categoryPagePanel.setCurrentPage(1);
				}
			}
		});

		categoryPagePanel.getNbPrevious().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (categorySeriesTotal / 1000) != 0) {
					categoryPage--;
					if (categoryPage == 0)
						categoryPage = 1;
					tabAction.setTab(2);
					tabAction.setCategoryId(curCategoryId);
					tabAction.setCategoryName(""); //$NON-NLS-1$
					tabAction.setTrigger(3);
					tabAction.doTask();
					categoryPagePanel.setCurrentPage(categoryPage);
				} else {
					categoryPagePanel.setCurrentPage(1);
					categoryPage = 1;
				}
			}
		});

		categoryPagePanel.getNbNext().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (categorySeriesTotal / 1000) != 0) {
					categoryPage++;
					if (categoryPage > (int) (categorySeriesTotal / 1000)) {
						categoryPage = (int) (categorySeriesTotal / 1000) + 1;
					}
					tabAction.setTab(2);
					tabAction.setCategoryId(curCategoryId);
					tabAction.setCategoryName(""); //$NON-NLS-1$
					tabAction.setTrigger(3);
					tabAction.doTask();
					categoryPagePanel.setCurrentPage(categoryPage);
				} else {
					categoryPagePanel.setCurrentPage(1);
					categoryPage = 1;
				}
			}
		});

		categoryPagePanel.getNbLast().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (categorySeriesTotal / 1000) != 0) {
					categoryPage = (int) (categorySeriesTotal / 1000) + 1;
					tabAction.setTab(2);
					tabAction.setCategoryId(curCategoryId);
					tabAction.setCategoryName(""); //$NON-NLS-1$
					tabAction.setTrigger(3);
					tabAction.doTask();
					categoryPagePanel.setCurrentPage(categoryPage);
				}
			}
		});

		categoryPagePanel.getNbDescribe().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (seriesDlg == null) {
					seriesDlg = new FredSeriesUI(stFrame, vCategorySeries.get(sTable2.getSelectedRow()));
					UITools.centerOnParent(seriesDlg);
				}
				seriesDlg.setVisible(true);
				if (seriesDlg.isCanceled())
					seriesDlg = null;
			}
		});

		categoryPagePanel.getNbAdd().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addSeriesToImport(vCategorySeries, sTable2.getSelectedRows());
				updateImport();
			}
		});

		/* third panel */
		navRelease = new JPanel();
		navRelease.setLayout(new ScrollableFlowLayout(FlowLayout.LEFT, 0, 0));
		btnReleaseGo = new JButton();
		btnReleaseGo.setToolTipText(Resource.getUIEX("BTN_OPEN")); //$NON-NLS-1$
		IconLoader.makeIconicButton(btnReleaseGo, "/com/fendanex/plugins/ui/icons/report-download.ico", "/com/fendanex/plugins/ui/icons/report-download-disabled.ico");
		btnReleaseGo.setContentAreaFilled(false);
		btnReleaseGo.setEnabled(false);
		vNavRelease = new Vector<NavigationLabel>();
		lblRelease = new NavigationLabel("Home > Releases "); //$NON-NLS-1$
		lblRelease.setTrigger(2);
		lblRelease.setId(-1);
		navRelease.add(lblRelease);
		vNavRelease.add(lblRelease);
		lblRelease.addMouseListener(new NavLabelMouseListener(3, lblRelease));

		plRelease = new JPanel();
		plRelease.setLayout(new BorderLayout(0, 0));
		spRelease = new JScrollPane();
		plRelease.add(spRelease, BorderLayout.CENTER);
		tblRelease = new FredTableUI(scalingFactor);
		tblRelease.register(spRelease);
		String[] colNamesRelease = { Resource.getUIEX("FRED_MAIN_COL_LBL_NAME") };
		float[] colWidthsRelease = { 5.7f };
		tblRelease.setupTable(colNamesRelease, colWidthsRelease, 0, 1);
		JTable rTable3 = tblRelease.getMainTable();
		rTable3.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		rTable3.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent me) {
				int selRow = rTable3.getSelectedRow();
				if (selRow < 0)
					return;
				String rname = ((Release) vRelease.get(selRow)).getName();
				long rid = ((Release) vRelease.get(selRow)).getId();
				btnReleaseGo.setEnabled(true);
				if (me.getClickCount() == 2) {
					NavigationLabel nl = new NavigationLabel("> " + rname + " "); //$NON-NLS-1$ //$NON-NLS-2$
					nl.setTrigger(3);
					nl.setId(rid);
					curReleaseId = rid;
					vNavRelease.add(nl);
					rlsRefresh();
					nl.addMouseListener(new NavLabelMouseListener(3, nl));
					tabAction.setTab(3);
					tabAction.setReleaseId(rid);
					tabAction.setTrigger(3);
					tabAction.doTask();
					releasePage = 1;
					releasePagePanel.setCurrentPage(1);
				}
			}
		});
		lblReleaseTotal = new JLabel(Resource.getUIEX("FRED_IMPORT_LBL_TOTAL") + " 0"); //$NON-NLS-1$ //$NON-NLS-2$

		btnReleaseGo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int selRow = rTable3.getSelectedRow();
				if (selRow < 0)
					return;
				String rname = ((Release) vRelease.get(selRow)).getName();
				long rid = ((Release) vRelease.get(selRow)).getId();
				NavigationLabel nl = new NavigationLabel("> " + rname + " "); //$NON-NLS-1$ //$NON-NLS-2$
				nl.setTrigger(3);
				nl.setId(rid);
				curReleaseId = rid;
				vNavRelease.add(nl);
				rlsRefresh();

				nl.addMouseListener(new NavLabelMouseListener(3, nl));
				tabAction.setTab(3);
				tabAction.setReleaseId(rid);
				tabAction.setTrigger(3);
				tabAction.doTask();
				releasePage = 1;
				releasePagePanel.setCurrentPage(1);
			}
		});

		plReleaseSeries = new JPanel();
		plReleaseSeries.setLayout(new BorderLayout(0, 0));
		spReleaseSeries = new JScrollPane();
		plReleaseSeries.add(spReleaseSeries, BorderLayout.CENTER);
		tblReleaseSeries = new FredTableUI(scalingFactor);
		tblReleaseSeries.register(spReleaseSeries);
		float[] colWidthsSeries3 = { 1f, 2.95f, 1f };
		tblReleaseSeries.setupTable(colNamesSeries, colWidthsSeries3, 0, 2);
		JTable sTable3 = tblReleaseSeries.getMainTable();
		sTable3.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		sTable3.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent me) {
				checkReleaseButton();
				showPopupForTrigger(me);
				if (me.getClickCount() == 2) {
					addSeriesToImport(vRelease, tblReleaseSeries.getMainTable().getSelectedRows());
					updateImport();
				}
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent me) {
				showPopupForTrigger(me);
			}

			private void showPopupForTrigger(java.awt.event.MouseEvent e) {
				if (e.isPopupTrigger()) {
					JPopupMenu popup = createSeriesRightClickMenu(3);
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		releaseTagPanel = new TagPanel();
		releaseTagPanel.getListTag().addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent mouseEvent) {
				if (releaseTagPanel.getListModel().getSize() > 0) {
					releaseTagPanel.checkDeleteEnabled();
					showPopupForTrigger(mouseEvent);
				}
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent me) {
				if (releaseTagPanel.getListModel().getSize() > 0) {
					showPopupForTrigger(me);
				}
			}

			private void showPopupForTrigger(java.awt.event.MouseEvent e) {
				if (e.isPopupTrigger()) {
					JPopupMenu popup = createTagFilterRightClickMenu(3);
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		releaseTagPanel.getTree().addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(java.awt.event.MouseEvent me) {
				TreePath tp = releaseTagPanel.getTree().getPathForLocation(me.getX(), me.getY());
				if (tp != null && tp.getPathCount() == 3 && me.getClickCount() == 2) {
					releaseTagPanel.getListModel().addElement(tp.getLastPathComponent().toString());
					releasePage = 1;
					tabAction.setTab(3);
					tabAction.setReleaseId(curReleaseId);
					tabAction.setTrigger(5);
					tabAction.doTask();
					releasePagePanel.setCurrentPage(1);
					releaseTagPanel.checkAddEnabled();
				}
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent me) {
				releaseTagPanel.checkAddEnabled();
				TreePath tp = releaseTagPanel.getTree().getSelectionPath();
				if (tp != null && tp.getPathCount() == 3) {
					showPopupForTrigger(me);
				}

			}

			private void showPopupForTrigger(java.awt.event.MouseEvent e) {
				if (e.isPopupTrigger()) {
					JPopupMenu popup = createTagsRightClickMenu(3);
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		releaseTagPanel.getAdd().addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				TreePath tp = releaseTagPanel.getTree().getSelectionPath();
				if (tp != null && tp.getPathCount() == 3) {
					releaseTagPanel.getListModel().addElement(tp.getLastPathComponent().toString());
					releasePage = 1;
					tabAction.setTab(3);
					tabAction.setReleaseId(curReleaseId);
					tabAction.setTrigger(5);
					tabAction.doTask();
					releasePagePanel.setCurrentPage(1);
					releaseTagPanel.checkAddEnabled();
				}
			}
		});

		releaseTagPanel.getDelete().addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				int selTagFilters[] = releaseTagPanel.getListTag().getSelectedIndices();
				for (int i = selTagFilters.length - 1; i >= 0; i--) {
					releaseTagPanel.getListModel().removeElementAt(selTagFilters[i]);
				}
				releaseTagPanel.checkDeleteEnabled();
				releasePage = 1;
				tabAction.setTab(3);
				tabAction.setReleaseId(curReleaseId);
				tabAction.setTrigger(5);
				tabAction.doTask();
				releasePagePanel.setCurrentPage(1);
			}
		});

		releaseSortPanel = new SortPanel(seriesOrder, sortOrder);
		releaseSortPanel.getSortBy().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				releaseSortPanel.checkSortOrder();
				if (sTable3.getRowCount() > 0) {
					releasePage = 1;
					tabAction.setTab(3);
					tabAction.setReleaseId(curReleaseId);
					tabAction.setTrigger(4);
					tabAction.doTask();
					releasePagePanel.setCurrentPage(1);
				}
			}
		});

		releaseSortPanel.getSortOrder().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (releaseSortPanel.getTrigSortOrder()) {
					if (sTable3.getRowCount() > 0) {
						releasePage = 1;
						tabAction.setTab(3);
						tabAction.setReleaseId(curReleaseId);
						tabAction.setTrigger(4);
						tabAction.doTask();
						releasePagePanel.setCurrentPage(1);
					}
				}
			}
		});

		releasePagePanel = new PagePanel();
		releasePagePanel.setAllDisable();
		releasePagePanel.getNbFirst().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (releaseSeriesTotal / 1000) != 0) {
					releasePage = 1;
					tabAction.setTab(3);
					tabAction.setReleaseId(curReleaseId);
					tabAction.setTrigger(4);
					tabAction.doTask();
					releasePagePanel.setCurrentPage(1);
				}
			}
		});

		releasePagePanel.getNbPrevious().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (releaseSeriesTotal / 1000) != 0) {
					releasePage--;
					if (releasePage == 0)
						releasePage = 1;
					tabAction.setTab(3);
					tabAction.setReleaseId(curReleaseId);
					tabAction.setTrigger(4);
					tabAction.doTask();
					releasePagePanel.setCurrentPage(releasePage);
				} else {
					releasePagePanel.setCurrentPage(1);
					releasePage = 1;
				}
			}
		});

		releasePagePanel.getNbNext().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (releaseSeriesTotal / 1000) != 0) {
					releasePage++;
					if (releasePage > (int) (releaseSeriesTotal / 1000)) {
						releasePage = (int) (releaseSeriesTotal / 1000) + 1;
					}
					tabAction.setTab(3);
					tabAction.setReleaseId(curReleaseId);
					tabAction.setTrigger(4);
					tabAction.doTask();
					releasePagePanel.setCurrentPage(releasePage);
				} else {
					releasePagePanel.setCurrentPage(1);
					releasePage = 1;
				}
			}
		});

		releasePagePanel.getNbLast().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (releaseSeriesTotal / 1000) != 0) {
					releasePage = (int) (releaseSeriesTotal / 1000) + 1;
					tabAction.setTab(3);
					tabAction.setReleaseId(curReleaseId);
					tabAction.setTrigger(4);
					tabAction.doTask();
					releasePagePanel.setCurrentPage(releasePage);
				}
			}
		});

		releasePagePanel.getNbDescribe().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (seriesDlg == null) {
					seriesDlg = new FredSeriesUI(stFrame, (Series) vRelease.get(sTable3.getSelectedRow()));
					UITools.centerOnParent(seriesDlg);
				}
				seriesDlg.setVisible(true);
				if (seriesDlg.isCanceled())
					seriesDlg = null;
			}
		});

		releasePagePanel.getNbAdd().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addSeriesToImport(vRelease, sTable3.getSelectedRows());
				updateImport();
			}
		});

		/* forth panel */
		navSource = new JPanel();
		navSource.setLayout(new ScrollableFlowLayout(FlowLayout.LEFT, 0, 0));
		btnSourceGo = new JButton();
		btnSourceGo.setToolTipText(Resource.getUIEX("BTN_OPEN")); //$NON-NLS-1$
		IconLoader.makeIconicButton(btnSourceGo, "/com/fendanex/plugins/ui/icons/report-download.ico", "/com/fendanex/plugins/ui/icons/report-download-disabled.ico");
		btnSourceGo.setContentAreaFilled(false);
		btnSourceGo.setEnabled(false);
		vNavSource = new Vector<NavigationLabel>();
		lblSource = new NavigationLabel("Home > Sources "); //$NON-NLS-1$
		lblSource.setTrigger(2);
		lblSource.setId(-1);
		lblSource.setSourcePane(1);
		navSource.add(lblSource);
		vNavSource.add(lblSource);
		lblSource.addMouseListener(new NavLabelMouseListener(4, lblSource));

		plSource = new JPanel();
		plSource.setLayout(new BorderLayout(0, 0));
		spSource = new JScrollPane();
		plSource.add(spSource, BorderLayout.CENTER);
		tblSource = new FredTableUI(scalingFactor);
		tblSource.register(spSource);
		String[] colNamesSource = { Resource.getUIEX("FRED_MAIN_COL_LBL_NAME") };
		float[] colWidthsSource = { 5.7f };
		tblSource.setupTable(colNamesSource, colWidthsSource, 0, 1);
		JTable sTable = tblSource.getMainTable();
		sTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		sTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent me) {
				int selRow = sTable.getSelectedRow();
				if (selRow < 0)
					return;
				String sname = ((Source) vSource.get(selRow)).getName();
				long sid = ((Source) vSource.get(selRow)).getId();
				btnSourceGo.setEnabled(true);
				if (me.getClickCount() == 2) {
					NavigationLabel nl = new NavigationLabel("> " + sname + " "); //$NON-NLS-1$ //$NON-NLS-2$
					nl.setTrigger(3);
					nl.setId(sid);
					nl.setSourcePane(2);
					vNavSource.add(nl);
					curSourceId = sid;
					srcRefresh();
					nl.addMouseListener(new NavLabelMouseListener(4, nl));
					curSourcePane = 2;
					tabAction.setTab(4);
					tabAction.setSourceId(sid);
					tabAction.setTrigger(3);
					tabAction.doTask();
				}
			}
		});
		lblSourceTotal = new JLabel(Resource.getUIEX("FRED_IMPORT_LBL_TOTAL") + " 0"); //$NON-NLS-1$ //$NON-NLS-2$

		plSourceRelease = new JPanel();
		plSourceRelease.setLayout(new BorderLayout(0, 0));
		spSourceRelease = new JScrollPane();
		plSourceRelease.add(spSourceRelease, BorderLayout.CENTER);
		tblSourceRelease = new FredTableUI(scalingFactor);
		tblSourceRelease.register(spSourceRelease);
		String[] colNamesSourceRelease = { Resource.getUIEX("FRED_MAIN_COL_LBL_NAME") };
		float[] colWidthsSourceRelease = { 5.7f };
		tblSourceRelease.setupTable(colNamesSourceRelease, colWidthsSourceRelease, 0, 1);
		JTable rTable4 = tblSourceRelease.getMainTable();
		rTable4.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		rTable4.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent me) {
				int selRow = rTable4.getSelectedRow();
				if (selRow < 0)
					return;
				String rname = ((Release) vSource.get(selRow)).getName();
				long rid = ((Release) vSource.get(selRow)).getId();
				btnSourceGo.setEnabled(true);
				if (me.getClickCount() == 2) {
					NavigationLabel nl = new NavigationLabel("> " + rname + " "); //$NON-NLS-1$ //$NON-NLS-2$
					nl.setTrigger(4);
					nl.setId(rid);
					nl.setSourcePane(3);
					curSourceId = rid;
					vNavSource.add(nl);
					srcRefresh();
					nl.addMouseListener(new NavLabelMouseListener(4, nl));
					curSourcePane = 3;
					tabAction.setTab(4);
					tabAction.setSourceId(rid);
					tabAction.setTrigger(4);
					tabAction.doTask();
					sourcePage = 1;
					sourcePagePanel.setCurrentPage(1);
				}
			}
		});
		lblSourceReleaseTotal = new JLabel(Resource.getUIEX("FRED_IMPORT_LBL_TOTAL") + " 0"); //$NON-NLS-1$ //$NON-NLS-2$

		btnSourceGo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (curSourcePane == 2) {
					int selRow = rTable4.getSelectedRow();
					if (selRow < 0)
						return;
					String rname = ((Release) vSource.get(selRow)).getName();
					long rid = ((Release) vSource.get(selRow)).getId();
					NavigationLabel nl = new NavigationLabel("> " + rname + " "); //$NON-NLS-1$ //$NON-NLS-2$
					nl.setTrigger(4);
					nl.setId(rid);
					nl.setSourcePane(3);
					curSourceId = rid;
					vNavSource.add(nl);
					srcRefresh();
					nl.addMouseListener(new NavLabelMouseListener(4, nl));
					curSourcePane = 3;
					tabAction.setTab(4);
					tabAction.setSourceId(rid);
					tabAction.setTrigger(4);
					tabAction.doTask();
					sourcePage = 1;
					sourcePagePanel.setCurrentPage(1);
				} else if (curSourcePane == 1) {
					int selRow = sTable.getSelectedRow();
					if (selRow < 0)
						return;
					String sname = ((Source) vSource.get(selRow)).getName();
					long sid = ((Source) vSource.get(selRow)).getId();
					NavigationLabel nl = new NavigationLabel("> " + sname + " "); //$NON-NLS-1$ //$NON-NLS-2$
					nl.setTrigger(3);
					nl.setId(sid);
					nl.setSourcePane(2);
					vNavSource.add(nl);
					curSourceId = sid;
					srcRefresh();
					nl.addMouseListener(new NavLabelMouseListener(4, nl));
					curSourcePane = 2;
					tabAction.setTab(4);
					tabAction.setSourceId(sid);
					tabAction.setTrigger(3);
					tabAction.doTask();
				}
			}
		});

		plSourceSeries = new JPanel();
		plSourceSeries.setLayout(new BorderLayout(0, 0));
		spSourceSeries = new JScrollPane();
		plSourceSeries.add(spSourceSeries, BorderLayout.CENTER);
		tblSourceSeries = new FredTableUI(scalingFactor);
		tblSourceSeries.register(spSourceSeries);
		float[] colWidthsSeries4 = { 1f, 2.95f, 1f };
		tblSourceSeries.setupTable(colNamesSeries, colWidthsSeries4, 0, 2);
		JTable sTable4 = tblSourceSeries.getMainTable();
		sTable4.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		sTable4.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent me) {
				checkSourceButton();
				showPopupForTrigger(me);
				if (me.getClickCount() == 2) {
					addSeriesToImport(vSource, tblSourceSeries.getMainTable().getSelectedRows());
					updateImport();
				}
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent me) {
				showPopupForTrigger(me);
			}

			private void showPopupForTrigger(java.awt.event.MouseEvent e) {
				if (e.isPopupTrigger()) {
					JPopupMenu popup = createSeriesRightClickMenu(4);
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		sourceTagPanel = new TagPanel();
		sourceTagPanel.getListTag().addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent mouseEvent) {
				if (sourceTagPanel.getListModel().getSize() > 0) {
					sourceTagPanel.checkDeleteEnabled();
					showPopupForTrigger(mouseEvent);
				}
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent me) {
				if (sourceTagPanel.getListModel().getSize() > 0) {
					showPopupForTrigger(me);
				}
			}

			private void showPopupForTrigger(java.awt.event.MouseEvent e) {
				if (e.isPopupTrigger()) {
					JPopupMenu popup = createTagFilterRightClickMenu(4);
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		sourceTagPanel.getTree().addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(java.awt.event.MouseEvent me) {
				TreePath tp = sourceTagPanel.getTree().getPathForLocation(me.getX(), me.getY());
				if (tp != null && tp.getPathCount() == 3 && me.getClickCount() == 2) {
					sourceTagPanel.getListModel().addElement(tp.getLastPathComponent().toString());
					sourcePage = 1;
					tabAction.setTab(4);
					tabAction.setSourceId(curSourceId);
					tabAction.setTrigger(6);
					tabAction.doTask();
					sourcePagePanel.setCurrentPage(1);
					sourceTagPanel.checkAddEnabled();
				}
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent me) {
				sourceTagPanel.checkAddEnabled();
				TreePath tp = sourceTagPanel.getTree().getSelectionPath();
				if (tp != null && tp.getPathCount() == 3) {
					showPopupForTrigger(me);
				}

			}

			private void showPopupForTrigger(java.awt.event.MouseEvent e) {
				if (e.isPopupTrigger()) {
					JPopupMenu popup = createTagsRightClickMenu(4);
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		sourceTagPanel.getAdd().addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				TreePath tp = sourceTagPanel.getTree().getSelectionPath();
				if (tp != null && tp.getPathCount() == 3) {
					sourceTagPanel.getListModel().addElement(tp.getLastPathComponent().toString());
					sourcePage = 1;
					tabAction.setTab(4);
					tabAction.setSourceId(curSourceId);
					tabAction.setTrigger(6);
					tabAction.doTask();
					sourcePagePanel.setCurrentPage(1);
					sourceTagPanel.checkAddEnabled();
				}
			}
		});

		sourceTagPanel.getDelete().addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				int selTagFilters[] = sourceTagPanel.getListTag().getSelectedIndices();
				for (int i = selTagFilters.length - 1; i >= 0; i--) {
					sourceTagPanel.getListModel().removeElementAt(selTagFilters[i]);
				}
				sourceTagPanel.checkDeleteEnabled();
				sourcePage = 1;
				tabAction.setTab(4);
				tabAction.setSourceId(curSourceId);
				tabAction.setTrigger(6);
				tabAction.doTask();
				sourcePagePanel.setCurrentPage(1);
			}
		});

		sourceSortPanel = new SortPanel(seriesOrder, sortOrder);
		sourceSortPanel.getSortBy().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				sourceSortPanel.checkSortOrder();
				if (sTable4.getRowCount() > 0) {
					sourcePage = 1;
					tabAction.setTab(4);
					tabAction.setSourceId(curSourceId);
					tabAction.setTrigger(5);
					tabAction.doTask();
					sourcePagePanel.setCurrentPage(1);
				}
			}
		});

		sourceSortPanel.getSortOrder().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (sourceSortPanel.getTrigSortOrder()) {
					if (sTable4.getRowCount() > 0) {
						sourcePage = 1;
						tabAction.setTab(4);
						tabAction.setSourceId(curSourceId);
						tabAction.setTrigger(5);
						tabAction.doTask();
						sourcePagePanel.setCurrentPage(1);
					}
				}
			}
		});

		sourcePagePanel = new PagePanel();
		sourcePagePanel.setAllDisable();
		sourcePagePanel.getNbFirst().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (sourceSeriesTotal / 1000) != 0) {
					sourcePage = 1;
					tabAction.setTab(4);
					tabAction.setSourceId(curSourceId);
					tabAction.setTrigger(5);
					tabAction.doTask();
					sourcePagePanel.setCurrentPage(1);
				}
			}
		});

		sourcePagePanel.getNbPrevious().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (sourceSeriesTotal / 1000) != 0) {
					sourcePage--;
					if (sourcePage == 0)
						sourcePage = 1;
					tabAction.setTab(4);
					tabAction.setSourceId(curSourceId);
					tabAction.setTrigger(5);
					tabAction.doTask();
					sourcePagePanel.setCurrentPage(sourcePage);
				} else {
					sourcePagePanel.setCurrentPage(1);
					sourcePage = 1;
				}
			}
		});

		sourcePagePanel.getNbNext().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (sourceSeriesTotal / 1000) != 0) {
					sourcePage++;
					if (sourcePage > (int) (sourceSeriesTotal / 1000)) {
						sourcePage = (int) (sourceSeriesTotal / 1000) + 1;
					}
					tabAction.setTab(4);
					tabAction.setSourceId(curSourceId);
					tabAction.setTrigger(5);
					tabAction.doTask();
					sourcePagePanel.setCurrentPage(sourcePage);
				} else {
					sourcePagePanel.setCurrentPage(1);
					sourcePage = 1;
				}
			}
		});

		sourcePagePanel.getNbLast().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (sourceSeriesTotal / 1000) != 0) {
					sourcePage = (int) (sourceSeriesTotal / 1000) + 1;
					tabAction.setTab(4);
					tabAction.setSourceId(curSourceId);
					tabAction.setTrigger(5);
					tabAction.doTask();
					sourcePagePanel.setCurrentPage(sourcePage);
				}
			}
		});

		sourcePagePanel.getNbDescribe().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (seriesDlg == null) {
					seriesDlg = new FredSeriesUI(stFrame, (Series) vSource.get(sTable4.getSelectedRow()));
					UITools.centerOnParent(seriesDlg);
				}
				seriesDlg.setVisible(true);
				if (seriesDlg.isCanceled())
					seriesDlg = null;
			}
		});

		sourcePagePanel.getNbAdd().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addSeriesToImport(vSource, sTable4.getSelectedRows());
				updateImport();
			}
		});

		/* fifth panel */
		navRlsCalendar = new JPanel();
		navRlsCalendar.setLayout(new ScrollableFlowLayout(FlowLayout.LEFT, 0, 0));
		btnRlsCalendarGo = new JButton();
		btnRlsCalendarGo.setToolTipText(Resource.getUIEX("BTN_OPEN")); //$NON-NLS-1$
		IconLoader.makeIconicButton(btnRlsCalendarGo, "/com/fendanex/plugins/ui/icons/report-download.ico", "/com/fendanex/plugins/ui/icons/report-download-disabled.ico");
		btnRlsCalendarGo.setContentAreaFilled(false);
		btnRlsCalendarGo.setEnabled(false);
		vNavRlsCalendar = new Vector<NavigationLabel>();
		lblRlsCalendar = new NavigationLabel("Home > Release Calendar "); //$NON-NLS-1$
		lblRlsCalendar.setTrigger(2);
		lblRlsCalendar.setId(-1);
		navRlsCalendar.add(lblRlsCalendar);
		vNavRlsCalendar.add(lblRlsCalendar);
		lblRlsCalendar.addMouseListener(new NavLabelMouseListener(5, lblRlsCalendar));
		lblRlsCalendarRange = new JLabel(Resource.getUIEX("FRED_MAIN_LBL_DATE")); //$NON-NLS-1$
		Calendar now = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		tfRlsCalendarFrom = new JTextField();
		tfRlsCalendarFrom.setColumns(10);
		tfRlsCalendarFrom.setText(sdf.format(now.getTime()));
		btnRlsCalendarFrom = new JButton("");
		IconLoader.makeIconicButton(btnRlsCalendarFrom, "/com/fendanex/plugins/ui/icons/calendar.ico");
		btnRlsCalendarFrom.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showCalendarPopup(tfRlsCalendarFrom);
			}
		});
		lblRlsCalendarTo = new JLabel(Resource.getUIEX("DEFILTER_DLG_LBL_TO")); //$NON-NLS-1$
		tfRlsCalendarTo = new JTextField();
		tfRlsCalendarTo.setColumns(10);
		tfRlsCalendarTo.setText(sdf.format(now.getTime()));
		btnRlsCalendarTo = new JButton("");
		IconLoader.makeIconicButton(btnRlsCalendarTo, "/com/fendanex/plugins/ui/icons/calendar.ico");
		btnRlsCalendarTo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showCalendarPopup(tfRlsCalendarTo);
			}
		});
		btnSearchRlsCalendar = new JButton(Resource.getUIEX("FRED_BTN_SEARCH")); //$NON-NLS-1$
		btnSearchRlsCalendar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				curRlsCalendarOffset = 1;
				tabAction.setTab(5);
				tabAction.setRCalendarId(-1);
				tabAction.setTrigger(3);
				tabAction.doTask();
				rlsCalendarPagePanel.setCurrentPage(1);
			}
		});

		plRlsCalendar = new JPanel();
		plRlsCalendar.setLayout(new BorderLayout(0, 0));
		spRlsCalendar = new JScrollPane();
		plRlsCalendar.add(spRlsCalendar, BorderLayout.CENTER);

		tblRlsCalendar = new FredTableUI(scalingFactor);
		tblRlsCalendar.register(spRlsCalendar);
		String[] colNamesRlsCalendar = { Resource.getUIEX("FRED_MAIN_COL_LBL_DATE"),
				Resource.getUIEX("FRED_MAIN_COL_LBL_NAME") };
		float[] colWidthsRlsCalendar = { 1f, 4.65f };
		tblRlsCalendar.setupTable(colNamesRlsCalendar, colWidthsRlsCalendar, 0, 2);
		JTable rTable5 = tblRlsCalendar.getMainTable();
		rTable5.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		rTable5.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent me) {
				int selRow = rTable5.getSelectedRow();
				if (selRow < 0)
					return;
				String rcname = ((Release) vRlsCalendar.get(selRow)).getName();
				long rcid = ((Release) vRlsCalendar.get(selRow)).getId();
				btnRlsCalendarGo.setEnabled(true);
				if (me.getClickCount() == 2) {
					NavigationLabel nl = new NavigationLabel("> " + rcname + " "); //$NON-NLS-1$ //$NON-NLS-2$
					nl.setTrigger(4);
					nl.setId(rcid);
					curRlsCalendarId = rcid;
					vNavRlsCalendar.add(nl);
					rlsCalendarRefresh();
					nl.addMouseListener(new NavLabelMouseListener(5, nl));
					tabAction.setTab(5);
					tabAction.setRCalendarId(rcid);
					tabAction.setTrigger(4);
					tabAction.doTask();
					rlsCalendarPage = 1;
					rlsCalendarSeriesPagePanel.setCurrentPage(1);
				}
			}
		});
		lblRlsCalendarTotal = new JLabel(Resource.getUIEX("FRED_IMPORT_LBL_TOTAL") + " 0"); //$NON-NLS-1$ //$NON-NLS-2$

		btnRlsCalendarGo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int selRow = rTable5.getSelectedRow();
				if (selRow < 0)
					return;
				String rcname = ((Release) vRlsCalendar.get(selRow)).getName();
				long rcid = ((Release) vRlsCalendar.get(selRow)).getId();
				NavigationLabel nl = new NavigationLabel("> " + rcname + " "); //$NON-NLS-1$ //$NON-NLS-2$
				nl.setTrigger(4);
				nl.setId(rcid);
				curRlsCalendarId = rcid;
				vNavRlsCalendar.add(nl);
				rlsCalendarRefresh();

				nl.addMouseListener(new NavLabelMouseListener(5, nl));
				tabAction.setTab(5);
				tabAction.setRCalendarId(rcid);
				tabAction.setTrigger(4);
				tabAction.doTask();
				rlsCalendarPage = 1;
				rlsCalendarSeriesPagePanel.setCurrentPage(1);
			}
		});

		plRlsCalendarSeries = new JPanel();
		plRlsCalendarSeries.setLayout(new BorderLayout(0, 0));
		spRlsCalendarSeries = new JScrollPane();
		plRlsCalendarSeries.add(spRlsCalendarSeries, BorderLayout.CENTER);
		tblRlsCalendarSeries = new FredTableUI(scalingFactor);
		tblRlsCalendarSeries.register(spRlsCalendarSeries);
		String[] colNamesSeries5 = { Resource.getUIEX("FRED_MAIN_COL_LBL_ID"),
				Resource.getUIEX("FRED_MAIN_COL_LBL_TITLE"), Resource.getUIEX("FRED_MAIN_COL_LBL_LAST_UPDATED") };
		float[] colWidthsSeries5 = { 1f, 2.95f, 1f };
		tblRlsCalendarSeries.setupTable(colNamesSeries5, colWidthsSeries5, 0, 2);
		JTable sTable5 = tblRlsCalendarSeries.getMainTable();
		sTable5.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		sTable5.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent me) {
				checkRlsCalendarButton();
				showPopupForTrigger(me);
				if (me.getClickCount() == 2) {
					addSeriesToImport(vRlsCalendar, tblRlsCalendarSeries.getMainTable().getSelectedRows());
					updateImport();
				}
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent me) {
				showPopupForTrigger(me);
			}

			private void showPopupForTrigger(java.awt.event.MouseEvent e) {
				if (e.isPopupTrigger()) {
					JPopupMenu popup = createSeriesRightClickMenu(5);
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		rlsCalendarTagPanel = new TagPanel();
		rlsCalendarTagPanel.getListTag().addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent mouseEvent) {
				if (rlsCalendarTagPanel.getListModel().getSize() > 0) {
					rlsCalendarTagPanel.checkDeleteEnabled();
					showPopupForTrigger(mouseEvent);
				}
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent me) {
				if (rlsCalendarTagPanel.getListModel().getSize() > 0) {
					showPopupForTrigger(me);
				}
			}

			private void showPopupForTrigger(java.awt.event.MouseEvent e) {
				if (e.isPopupTrigger()) {
					JPopupMenu popup = createTagFilterRightClickMenu(5);
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		rlsCalendarTagPanel.getTree().addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(java.awt.event.MouseEvent me) {
				TreePath tp = rlsCalendarTagPanel.getTree().getPathForLocation(me.getX(), me.getY());
				if (tp != null && tp.getPathCount() == 3 && me.getClickCount() == 2) {
					rlsCalendarTagPanel.getListModel().addElement(tp.getLastPathComponent().toString());
					rlsCalendarPage = 1;
					tabAction.setTab(5);
					tabAction.setRCalendarId(curRlsCalendarId);
					tabAction.setTrigger(5);
					tabAction.doTask();
					rlsCalendarSeriesPagePanel.setCurrentPage(1);
					rlsCalendarTagPanel.checkAddEnabled();
				}
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent me) {
				rlsCalendarTagPanel.checkAddEnabled();
				TreePath tp = rlsCalendarTagPanel.getTree().getSelectionPath();
				if (tp != null && tp.getPathCount() == 3) {
					showPopupForTrigger(me);
				}

			}

			private void showPopupForTrigger(java.awt.event.MouseEvent e) {
				if (e.isPopupTrigger()) {
					JPopupMenu popup = createTagsRightClickMenu(5);
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		rlsCalendarTagPanel.getAdd().addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				TreePath tp = rlsCalendarTagPanel.getTree().getSelectionPath();
				if (tp != null && tp.getPathCount() == 3) {
					rlsCalendarTagPanel.getListModel().addElement(tp.getLastPathComponent().toString());
					rlsCalendarPage = 1;
					tabAction.setTab(5);
					tabAction.setRCalendarId(curRlsCalendarId);
					tabAction.setTrigger(5);
					tabAction.doTask();
					rlsCalendarSeriesPagePanel.setCurrentPage(1);
					rlsCalendarTagPanel.checkAddEnabled();
				}
			}
		});

		rlsCalendarTagPanel.getDelete().addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				int selTagFilters[] = rlsCalendarTagPanel.getListTag().getSelectedIndices();
				for (int i = selTagFilters.length - 1; i >= 0; i--) {
					rlsCalendarTagPanel.getListModel().removeElementAt(selTagFilters[i]);
				}
				rlsCalendarTagPanel.checkDeleteEnabled();
				rlsCalendarPage = 1;
				tabAction.setTab(5);
				tabAction.setRCalendarId(curRlsCalendarId);
				tabAction.setTrigger(5);
				tabAction.doTask();
				rlsCalendarSeriesPagePanel.setCurrentPage(1);
			}
		});

		rlsCalendarSortPanel = new SortPanel(seriesOrder, sortOrder);
		rlsCalendarSortPanel.setSortBy(3);
		rlsCalendarSortPanel.getSortBy().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				rlsCalendarSortPanel.checkSortOrder();

				if (sTable5.getRowCount() > 0) {
					rlsCalendarPage = 1;
					tabAction.setTab(5);
					tabAction.setRCalendarId(curRlsCalendarId);
					tabAction.setTrigger(7);
					tabAction.doTask();
					rlsCalendarSeriesPagePanel.setCurrentPage(1);
				}
			}
		});

		rlsCalendarSortPanel.getSortOrder().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (rlsCalendarSortPanel.getTrigSortOrder()) {
					if (sTable5.getRowCount() > 0) {
						rlsCalendarPage = 1;
						tabAction.setTab(5);
						tabAction.setRCalendarId(curRlsCalendarId);
						tabAction.setTrigger(7);
						tabAction.doTask();
						rlsCalendarSeriesPagePanel.setCurrentPage(1);
					}
				}
			}
		});

		rlsCalendarPagePanel = new PagePanel();
		rlsCalendarPagePanel.setVisible(false);
		rlsCalendarPagePanel.setAllDisable();
		rlsCalendarPagePanel.getNbFirst().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (rlsCalendarTotal / 1000) != 0) {
					curRlsCalendarOffset = 1;
					tabAction.setTab(5);
					tabAction.setRCalendarId(curRlsCalendarId);
					tabAction.setTrigger(6);
					tabAction.doTask();
					rlsCalendarPagePanel.setCurrentPage(1);
				}
			}
		});

		rlsCalendarPagePanel.getNbPrevious().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (rlsCalendarTotal / 1000) != 0) {
					curRlsCalendarOffset--;
					if (curRlsCalendarOffset == 0)
						curRlsCalendarOffset = 1;
					tabAction.setTab(5);
					tabAction.setRCalendarId(curRlsCalendarId);
					tabAction.setTrigger(6);
					tabAction.doTask();
					rlsCalendarPagePanel.setCurrentPage(curRlsCalendarOffset);
				} else {
					rlsCalendarPagePanel.setCurrentPage(1);
					curRlsCalendarOffset = 1;
				}
			}
		});

		rlsCalendarPagePanel.getNbNext().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (rlsCalendarTotal / 1000) != 0) {
					curRlsCalendarOffset++;
					if (curRlsCalendarOffset > (int) (rlsCalendarTotal / 1000)) {
						curRlsCalendarOffset = (int) (rlsCalendarTotal / 1000) + 1;
					}
					tabAction.setTab(5);
					tabAction.setRCalendarId(curRlsCalendarId);
					tabAction.setTrigger(6);
					tabAction.doTask();
					rlsCalendarPagePanel.setCurrentPage(curRlsCalendarOffset);
				} else {
					rlsCalendarPagePanel.setCurrentPage(1);
					curRlsCalendarOffset = 1;
				}
			}
		});

		rlsCalendarPagePanel.getNbLast().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (rlsCalendarTotal / 1000) != 0) {
					curRlsCalendarOffset = (int) (rlsCalendarTotal / 1000) + 1;
					tabAction.setTab(5);
					tabAction.setRCalendarId(curRlsCalendarId);
					tabAction.setTrigger(6);
					tabAction.doTask();
					rlsCalendarPagePanel.setCurrentPage(curRlsCalendarOffset);
				}
			}
		});

		rlsCalendarSeriesPagePanel = new PagePanel();
		rlsCalendarSeriesPagePanel.setAllDisable();
		rlsCalendarSeriesPagePanel.getNbFirst().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (rlsCalendarSeriesTotal / 1000) != 0) {
					rlsCalendarPage = 1;
					tabAction.setTab(5);
					tabAction.setRCalendarId(curRlsCalendarId);
					tabAction.setTrigger(7);
					tabAction.doTask();
					rlsCalendarSeriesPagePanel.setCurrentPage(1);
				}
			}
		});

		rlsCalendarSeriesPagePanel.getNbPrevious().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (rlsCalendarSeriesTotal / 1000) != 0) {
					rlsCalendarPage--;
					if (rlsCalendarPage == 0)
						rlsCalendarPage = 1;
					tabAction.setTab(5);
					tabAction.setRCalendarId(curRlsCalendarId);
					tabAction.setTrigger(7);
					tabAction.doTask();
					rlsCalendarSeriesPagePanel.setCurrentPage(rlsCalendarPage);
				} else {
					rlsCalendarSeriesPagePanel.setCurrentPage(1);
					rlsCalendarPage = 1;
				}
			}
		});

		rlsCalendarSeriesPagePanel.getNbNext().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (rlsCalendarSeriesTotal / 1000) != 0) {
					rlsCalendarPage++;
					if (rlsCalendarPage > (int) (rlsCalendarSeriesTotal / 1000)) {
						rlsCalendarPage = (int) (rlsCalendarSeriesTotal / 1000) + 1;
					}
					tabAction.setTab(5);
					tabAction.setRCalendarId(curRlsCalendarId);
					tabAction.setTrigger(7);
					tabAction.doTask();
					rlsCalendarSeriesPagePanel.setCurrentPage(rlsCalendarPage);
				} else {
					rlsCalendarSeriesPagePanel.setCurrentPage(1);
					rlsCalendarPage = 1;
				}
			}
		});

		rlsCalendarSeriesPagePanel.getNbLast().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (rlsCalendarSeriesTotal / 1000) != 0) {
					rlsCalendarPage = (int) (rlsCalendarSeriesTotal / 1000) + 1;
					tabAction.setTab(5);
					tabAction.setRCalendarId(curRlsCalendarId);
					tabAction.setTrigger(7);
					tabAction.doTask();
					rlsCalendarSeriesPagePanel.setCurrentPage(rlsCalendarPage);
				}
			}
		});

		rlsCalendarSeriesPagePanel.getNbDescribe().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (seriesDlg == null) {
					seriesDlg = new FredSeriesUI(stFrame, (Series) vRlsCalendar.get(sTable5.getSelectedRow()));
					UITools.centerOnParent(seriesDlg);
				}
				seriesDlg.setVisible(true);
				if (seriesDlg.isCanceled())
					seriesDlg = null;
			}
		});

		rlsCalendarSeriesPagePanel.getNbAdd().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addSeriesToImport(vRlsCalendar, sTable5.getSelectedRows());
				updateImport();
			}
		});

		// Import List
		lblImport = new JLabel(Resource.getUIEX("FRED_MAIN_LBL_SERIES_IMPORT")); //$NON-NLS-1$

		plImport = new JPanel();
		plImport.setLayout(new BorderLayout(0, 0));

		spImport = new JScrollPane();
		plImport.add(spImport, BorderLayout.CENTER);
		tblImport = new FredTableUI(scalingFactor);
		tblImport.register(spImport);
		String[] colNamesImport = { Resource.getUIEX("FRED_MAIN_COL_LBL_TITLE"),
				Resource.getUIEX("FRED_MAIN_COL_LBL_ID") };
		float[] colWidthsImport = { 2.5f, 1 };
		tblImport.setupTable(colNamesImport, colWidthsImport, 34, 1);
		JTable imTable = tblImport.getMainTable();
		imTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent me) {
				if (imTable.getSelectedRowCount() > 0) {
					btnDelete.setEnabled(true);
				} else {
					btnDelete.setEnabled(false);
				}
				showPopupForTrigger(me);
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent me) {
				showPopupForTrigger(me);
			}

			private void showPopupForTrigger(java.awt.event.MouseEvent e) {
				if (e.isPopupTrigger()) {
					JPopupMenu popup = createImportRightClickMenu();
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		btnDelete = new JButton(Resource.getUIEX("BTN_REMOVE")); //$NON-NLS-1$
		btnDelete.setEnabled(false);
		btnDelete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int[] selRows = imTable.getSelectedRows();

				for (int i = selRows.length - 1; i >= 0; i--) {
					vImport.remove(selRows[i]);
				}

				int nRows = vImport.size();

				String[][] data = new String[nRows][2];
				for (int i = 0; i < nRows; i++) {
					data[i][0] = vImport.get(i).getTitle();
					data[i][1] = vImport.get(i).getId();
				}

				tblImport.setTableData(data, 0);
				btnDelete.setEnabled(false);
			}
		});
		btnImport = new JButton(Resource.getUIEX("FRED_MAIN_BTN_IMPORT")); //$NON-NLS-1$
		btnImport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String str = getImportSeries();
				if (importDlg == null) {
					importDlg = new FredImportUI(stFrame, str);
					UITools.centerOnParent(importDlg);
				} else {
					importDlg.setSeries(str);
				}
				importDlg.setVisible(true);
			}
		});
		btnCancel = new JButton(Resource.getUIEX("BTN_CANCEL")); //$NON-NLS-1$
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});

		/*-----------------------------*/
		JPanel imPanel = new JPanel();
		imPanel.setLayout(new MigLayout("insets 0 0 0 0", "[grow][grow][]", "[][grow][]"));
		imPanel.add(lblImport, "cell 0 0 3 1, growx, aligny top, wrap 2");
		imPanel.add(plImport, "cell 0 1 3 1, grow, aligny top");
		imPanel.add(btnDelete, "cell 0 2, alignx left");
		imPanel.add(btnImport, "cell 1 2, alignx right");
		imPanel.add(btnCancel, "cell 2 2, alignx right");

		JPanel searchTop = new JPanel();
		searchTop.setLayout(new MigLayout("insets 0 0 0 0", "[grow][][]", "[grow]1[]1[]"));
		searchTop.add(lblSeriesKeywords, "cell 0 0 3 1, growx");
		searchTop.add(tfSeriesKeywords, "cell 0 1 2 1, growx");
		searchTop.add(btnSearchSeries, "cell 2 1, alignx right");

		JPanel rbnPanel = new JPanel();
		rbnPanel.setLayout(new FlowLayout());
		rbnPanel.add(rdbtnFullText);
		rbnPanel.add(rdbtnSeriesId);

		searchTop.add(rbnPanel, "cell 0 2, alignx left");

		Border raised = BorderFactory.createRaisedBevelBorder();
		Border margin = BorderFactory.createEmptyBorder(10, 10, 10, 10);
		Border panelBorder = BorderFactory.createCompoundBorder(raised, margin);

		searchPanel = new JPanel();
		searchPanel.setBorder(panelBorder);
		searchPanel.setLayout(new MigLayout("insets 0 0 0 0", "[][grow]", "[][][grow][]"));
		searchPanel.add(searchTop, "cell 0 0 2 1, growx");
		searchPanel.add(new JLabel(Resource.getUIEX("FRED_MAIN_LBL_TAGS")), "cell 0 1, growy, pad 4 0 0 0, wrap 2");
		searchPanel.add(searchTagPanel, "cell 0 2, growy");
		searchPanel.add(searchSortPanel, "cell 1 1, growx");
		searchPanel.add(plSearchSeries, "cell 1 2, grow");
		searchPanel.add(searchPagePanel, "cell 1 3, growx");

		categoryPanel = new JPanel();
		categoryPanel.setBorder(panelBorder);
		categoryPanel.setLayout(new MigLayout("insets 0 0 0 0", "[][grow][fill]", "[][fill]5[grow]10[][grow, fill][]"));
		categoryPanel.add(navCategory, "cell 0 0 2 2, growx");
		categoryPanel.add(btnCategoryGo, "cell 2 0 1 2, aligny top, gaptop 0");
		categoryPanel.add(plCategory, "cell 0 2 3 1, grow");
		categoryPanel.add(new JLabel(Resource.getUIEX("FRED_MAIN_LBL_TAGS")), "cell 0 3, growy, pad 4 0 0 0, wrap 2");
		categoryPanel.add(categorySortPanel, "cell 1 3 2 1, growx");
		categoryPanel.add(categoryTagPanel, "cell 0 4, growy");
		categoryPanel.add(plCategorySeries, "cell 1 4 2 1, grow");
		categoryPanel.add(categoryPagePanel, "cell 1 5 2 1, growx");
		categoryPanel.setVisible(false);

		releaseSubPanel1 = new JPanel();
		releaseSubPanel1.setLayout(new MigLayout("insets 0 0 0 0", "[grow]", "[grow][]"));
		releaseSubPanel1.add(plRelease, "cell 0 0, grow, aligny top");
		releaseSubPanel1.add(lblReleaseTotal, "cell 0 1, growx");

		releaseSubPanel2 = new JPanel();
		releaseSubPanel2.setLayout(new MigLayout("insets 0 0 0 0", "[][grow]", "[][grow][]"));
		releaseSubPanel2.add(new JLabel(Resource.getUIEX("FRED_MAIN_LBL_TAGS")), "cell 0 0, growy, pad 4 0 0 0, wrap 2");
		releaseSubPanel2.add(releaseTagPanel, "cell 0 1, growy");
		releaseSubPanel2.add(releaseSortPanel, "cell 1 0, growx");
		releaseSubPanel2.add(plReleaseSeries, "cell 1 1, grow");
		releaseSubPanel2.add(releasePagePanel, "cell 1 2, growx");
		releaseSubPanel2.setVisible(false);

		releasePanel = new JPanel();
		releasePanel.setBorder(panelBorder);
		releasePanel.setLayout(new MigLayout("insets 0 0 0 0, hidemode 3", "[grow][fill]", "[][fill]5[grow]"));
		releasePanel.add(navRelease, "cell 0 0 1 2, growx");
		releasePanel.add(btnReleaseGo, "cell 1 0 1 2, aligny top, gaptop 0");
		releasePanel.add(releaseSubPanel1, "cell 0 2 2 1, grow");
		releasePanel.add(releaseSubPanel2, "cell 0 2 2 1, grow");
		releasePanel.setVisible(false);

		sourceSubPanel1 = new JPanel();
		sourceSubPanel1.setLayout(new MigLayout("insets 0 0 0 0", "[grow]", "[grow][]"));
		sourceSubPanel1.add(plSource, "cell 0 0, grow, aligny top");
		sourceSubPanel1.add(lblSourceTotal, "cell 0 1, growx");

		sourceSubPanel2 = new JPanel();
		sourceSubPanel2.setLayout(new MigLayout("insets 0 0 0 0", "[grow]", "[grow][]"));
		sourceSubPanel2.add(plSourceRelease, "cell 0 0, grow, aligny top");
		sourceSubPanel2.add(lblSourceReleaseTotal, "cell 0 1, growx");
		sourceSubPanel2.setVisible(false);

		sourceSubPanel3 = new JPanel();
		sourceSubPanel3.setLayout(new MigLayout("insets 0 0 0 0", "[][grow]", "[][grow][]"));
		sourceSubPanel3.add(new JLabel(Resource.getUIEX("FRED_MAIN_LBL_TAGS")), "cell 0 0, growy, pad 4 0 0 0, wrap 2");
		sourceSubPanel3.add(sourceTagPanel, "cell 0 1, growy");
		sourceSubPanel3.add(sourceSortPanel, "cell 1 0, growx");
		sourceSubPanel3.add(plSourceSeries, "cell 1 1, grow");
		sourceSubPanel3.add(sourcePagePanel, "cell 1 2, growx");
		sourceSubPanel3.setVisible(false);

		sourcePanel = new JPanel();
		sourcePanel.setBorder(panelBorder);
		sourcePanel.setLayout(new MigLayout("insets 0 0 0 0, hidemode 3", "[grow][fill]", "[][fill]5[grow]"));
		sourcePanel.add(navSource, "cell 0 0 1 2, growx");
		sourcePanel.add(btnSourceGo, "cell 1 0 1 2, aligny top, gaptop 0");
		sourcePanel.add(sourceSubPanel1, "cell 0 2 2 1, grow");
		sourcePanel.add(sourceSubPanel2, "cell 0 2 2 1, grow");
		sourcePanel.add(sourceSubPanel3, "cell 0 2 2 1, grow");
		sourcePanel.setVisible(false);

		rlsCalendarSubPanel1 = new JPanel();
		rlsCalendarSubPanel1.setLayout(new MigLayout("insets 0 0 0 0, hidemode 3",
				"[]1[]10[]10[]1[]10[grow]", "[]1[][grow][]"));
		rlsCalendarSubPanel1.add(lblRlsCalendarRange, "cell 0 0 6 1, growx, aligny top");
		rlsCalendarSubPanel1.add(tfRlsCalendarFrom, "cell 0 1");
		rlsCalendarSubPanel1.add(btnRlsCalendarFrom, "cell 1 1");
		rlsCalendarSubPanel1.add(btnRlsCalendarTo, "cell 4 1");
		rlsCalendarSubPanel1.add(lblRlsCalendarTo, "cell 2 1");
		rlsCalendarSubPanel1.add(tfRlsCalendarTo, "cell 3 1");
		rlsCalendarSubPanel1.add(btnSearchRlsCalendar, "cell 5 1");
		rlsCalendarSubPanel1.add(plRlsCalendar, "cell 0 2 6 1, grow");
		rlsCalendarSubPanel1.add(lblRlsCalendarTotal, "cell 0 3 6 1, growx");
		rlsCalendarSubPanel1.add(rlsCalendarPagePanel, "cell 0 3 6 1, growx");

		rlsCalendarSubPanel2 = new JPanel();
		rlsCalendarSubPanel2.setLayout(new MigLayout("insets 0 0 0 0", "[][grow]", "[][grow][]"));
		rlsCalendarSubPanel2.add(new JLabel(Resource.getUIEX("FRED_MAIN_LBL_TAGS")),
				"cell 0 0, growy, pad 4 0 0 0, wrap 2");
		rlsCalendarSubPanel2.add(rlsCalendarTagPanel, "cell 0 1, growy");
		rlsCalendarSubPanel2.add(rlsCalendarSortPanel, "cell 1 0, growx");
		rlsCalendarSubPanel2.add(plRlsCalendarSeries, "cell 1 1, grow");
		rlsCalendarSubPanel2.add(rlsCalendarSeriesPagePanel, "cell 1 2, growx");
		rlsCalendarSubPanel2.setVisible(false);

		rlsCalendarPanel = new JPanel();
		rlsCalendarPanel.setBorder(panelBorder);
		rlsCalendarPanel.setLayout(new MigLayout("insets 0 0 0 0, hidemode 1", "[grow][fill]", "[][fill][grow]"));
		rlsCalendarPanel.add(navRlsCalendar, "cell 0 0 1 2, growx");
		rlsCalendarPanel.add(btnRlsCalendarGo, "cell 1 0 1 2, aligny top, gaptop 0, gapright 1");
		rlsCalendarPanel.add(rlsCalendarSubPanel1, "cell 0 2 2 1, grow, pad 0 0 0 7");
		rlsCalendarPanel.add(rlsCalendarSubPanel2, "cell 0 2 2 1, grow");
		rlsCalendarPanel.setVisible(false);

		String[] browseBy = { Resource.getUIEX("FRED_MAIN_SELECT_SEARCH_FRED"), //$NON-NLS-1$
				Resource.getUIEX("FRED_MAIN_SELECT_BROWSE_CATEGORY"), //$NON-NLS-1$
				Resource.getUIEX("FRED_MAIN_SELECT_BROWSE_RELEASE"), //$NON-NLS-1$
				Resource.getUIEX("FRED_MAIN_SELECT_BROWSE_SOURCE"), //$NON-NLS-1$
				Resource.getUIEX("FRED_MAIN_SELECT_SEARCH_RLS_DATE")}; //$NON-NLS-1$

		JComboBox browseComb = new JComboBox<String>(browseBy);
		Font f = browseComb.getFont();
		browseComb.setFont(f.deriveFont(f.getSize() + 2f));

		JPanel combPanel = new JPanel();
		combPanel.setLayout(new MigLayout("insets 0 0 0 0, hidemode 3", "[grow]", "[]2[]15[grow, fill]"));
		combPanel.add(browseComb, "cell 0 1, width 180");
		combPanel.add(searchPanel, "cell 0 2, grow");
		combPanel.add(categoryPanel, "cell 0 2, grow");
		combPanel.add(releasePanel, "cell 0 2, grow, pad 0 0 -8 0");
		combPanel.add(sourcePanel, "cell 0 2, grow, pad 0 0 -8 0");
		combPanel.add(rlsCalendarPanel, "cell 0 2, grow, pad 0 0 -8 0");

		browseComb.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				int idx = browseComb.getSelectedIndex();
				switch (idx) {
				case 0:
					searchPanel.setVisible(true);
					categoryPanel.setVisible(false);
					releasePanel.setVisible(false);
					sourcePanel.setVisible(false);
					rlsCalendarPanel.setVisible(false);
					stFrame.setDefaultButton(btnSearchSeries);
					tabAction.setTab(1);
					tabAction.setTrigger(1);
					tabAction.doTask();
					break;
				case 1:
					searchPanel.setVisible(false);
					categoryPanel.setVisible(true);
					releasePanel.setVisible(false);
					sourcePanel.setVisible(false);
					rlsCalendarPanel.setVisible(false);
					stFrame.setDefaultButton(btnImport);
					tabAction.setTab(2);
					tabAction.setCategoryId(curCategoryId);
					tabAction.setCategoryName("Categories"); //$NON-NLS-1$
					tabAction.setTrigger(1);
					tabAction.doTask();
					break;

				case 2:
					searchPanel.setVisible(false);
					categoryPanel.setVisible(false);
					releasePanel.setVisible(true);
					sourcePanel.setVisible(false);
					rlsCalendarPanel.setVisible(false);
					stFrame.setDefaultButton(btnImport);
					tabAction.setTab(3);
					tabAction.setReleaseId(curReleaseId);
					tabAction.setTrigger(1);
					tabAction.doTask();
					break;

				case 3:
					searchPanel.setVisible(false);
					categoryPanel.setVisible(false);
					releasePanel.setVisible(false);
					sourcePanel.setVisible(true);
					rlsCalendarPanel.setVisible(false);
					stFrame.setDefaultButton(btnImport);
					tabAction.setTab(4);
					tabAction.setSourceId(curSourceId);
					tabAction.setTrigger(1);
					tabAction.doTask();
					break;

				case 4:
					searchPanel.setVisible(false);
					categoryPanel.setVisible(false);
					releasePanel.setVisible(false);
					sourcePanel.setVisible(false);
					rlsCalendarPanel.setVisible(true);
					stFrame.setDefaultButton(btnSearchRlsCalendar);
					tabAction.setTab(5);
					tabAction.setRCalendarId(curRlsCalendarId);
					tabAction.setTrigger(1);
					tabAction.doTask();
					break;
				}
			}
		});

		/* ready */
		stPanel = new JPanel();
		stPanel.setLayout(new BoxLayout(stPanel, BoxLayout.X_AXIS));
		stPanel.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		lblStatus = new JLabel("Ready"); //$NON-NLS-1$
		lblStatus.setHorizontalAlignment(SwingConstants.LEFT);
		stPanel.add(lblStatus);

		/*-----------------------------*/
		stFrame.getContentPane().setLayout(new MigLayout("insets 0 0 0 0, hidemode 1", "[grow]15[grow]", "[grow][fill]"));
		stFrame.getContentPane().add(combPanel, "cell 0 0, grow, pad 10 15 0 0");
		stFrame.getContentPane().add(imPanel, "cell 1 0, aligny top, grow, pad 10 0 -2 -15");

		if (Platform.isMac()) {
			stFrame.getContentPane().add(stPanel, "cell 0 1 2 1, growx, pad -5 0 0 0");
		} else
			stFrame.getContentPane().add(stPanel, "cell 0 1 2 1, growx");

		vSearchSeries = new Vector<Series>(1000);
		vCategory = new Vector<Category>(200);
		vCategorySeries = new Vector<Series>(1000);
		vRelease = new Vector<Release>(1000);
		vSource = new Vector<Source>(1000);
		vRlsCalendar = new Vector<Release>(1000);
		vImport = new Vector<Series>(1000);

		/* show */
		stFrame.setDefaultButton(btnSearchSeries);
		stFrame.pack();
		stFrame.setMinimumSize(stFrame.getSize());
		UITools.centerOnParent(stFrame);
		stFrame.setVisible(true);
		tfSeriesKeywords.grabFocus();
	}
}
