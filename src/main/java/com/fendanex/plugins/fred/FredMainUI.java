/*
 * Builds and runs a Swing window for browsing remote economic series in five ways: keyword search,
 * a category tree, releases, sources and a release calendar by date. It also collects the chosen
 * series into an import list that is handed to FredImportUI. Each user action sets a pane code and
 * a trigger code on the shared TabAction and calls doTask, which starts the matching SwingWorker.
 * The worker constructor adjusts widgets on the event thread, doInBackground fills shared Vectors
 * and totals through Fred2Stata calls, and done turns them into table rows, tag trees, page
 * summaries and status text. Results are paged in blocks of 1000, breadcrumb labels record how to
 * replay each level, and a static singleton lets init reshow the same window and close dispose it.
 */
package com.fendanex.plugins.fred;

import com.fendanex.Resource;
import com.fendanex.plugins.PlatformNotSupportedException;
import com.fendanex.plugins.ScrollableFlowLayout;
import com.fendanex.plugins.ui.IconLoader;
import com.fendanex.plugins.ui.StFrame;
import com.fendanex.plugins.ui.Utils;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.util.Platform;
import com.fendanex.ui.UITools;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/**
 * Holds every widget and all browsing state in instance fields that listeners and workers share.
 * Workers snapshot the fields they need when constructed on the event thread. They write result
 * Vectors and totals from doInBackground, and done then reads those back to redraw.
 */
public class FredMainUI {
    /**
     * Main frame of the window. Its menu and tool bar actions are set up
     * in the constructor.
     */
    private StFrame stFrame = null;

    // Constants
    private final String READY_MSG = "Ready";
    private final String WORKING_MSG = "Working...";
    private final String NORECORD_MSG = "No records found";
    /**
     * Both warnings describe the 1000-entry cap that addSeriesToImport enforces on vImport: the
     * first when the list is already full, the second when it fills partway through a batch.
     */
    private final String LIMIT_MSG1 = "Warning: series not added. Only 1000 series may be imported at once.";
    private final String LIMIT_MSG2 = "Warning: not all series added. Only 1000 series may be imported at once.";

    // Tab index
    private static final int TAB_SEARCH = 1;
    /**
     * Pane codes passed to TabAction.setTab. They equal the browse combo box index plus one, and
     * the right-click menu builders receive the literals 1 to 5 and compare them against these
     * constants.
     */
    private static final int TAB_CATEGORY = 2;
    private static final int TAB_RELEASE = 3;
    private static final int TAB_SOURCE = 4;
    private static final int TAB_RLSCALENDAR = 5;

    // Trigger of Search pane
    private static final int SEARCH_TRIGGER_TAB = 1;
    /**
     * Trigger codes tell a worker why it runs, and from them it decides whether to fetch, whether
     * to clear or join the tag filter list, and whether to refresh the tag tree. Values repeat
     * across panes, so a code only means something together with its pane.
     */
    private static final int SEARCH_TRIGGER_PAGE_SORT = 2;
    private static final int SEARCH_TRIGGER_TAG = 3;
    private static final int SEARCH_TRIGGER_SEARCH = 4;

    // Trigger of Category pane
    private static final int CATEGORY_TRIGGER_TAB = 1;
    /**
     * TAB and NAVIGATION reload a category level (children, else related categories) and clear the
     * tag filters. PAGE_SORT and TAG only refetch the series of the current category, using the
     * active filters.
     */
    private static final int CATEGORY_TRIGGER_NAVIGATION = 2;
    private static final int CATEGORY_TRIGGER_PAGE_SORT = 3;
    private static final int CATEGORY_TRIGGER_TAG = 4;

    // Trigger of Release pane
    private static final int RELEASE_TRIGGER_TAB = 1;
    /**
     * TAB and HOME load the list of releases; NAVIGATION loads one release's series and clears the
     * tag filters. PAGE_SORT and TAG refetch that series list with the filters joined.
     */
    private static final int RELEASE_TRIGGER_HOME = 2;
    private static final int RELEASE_TRIGGER_NAVIGATION = 3;
    private static final int RELEASE_TRIGGER_PAGE_SORT = 4;
    private static final int RELEASE_TRIGGER_TAG = 5;

    // Trigger of Source pane
    private static final int SOURCE_TRIGGER_TAB = 1;
    /**
     * TAB and HOME load the source list. NAVIGATION_SOURCE loads one source's releases, and
     * NAVIGATION_RELEASE loads one release's series. PAGE_SORT and TAG refetch that series list
     * with the active tag filters.
     */
    private static final int SOURCE_TRIGGER_HOME = 2;
    private static final int SOURCE_TRIGGER_NAVIGATION_SOURCE = 3;
    private static final int SOURCE_TRIGGER_NAVIGATION_RELEASE = 4;
    private static final int SOURCE_TRIGGER_PAGE_SORT = 5;
    private static final int SOURCE_TRIGGER_TAG = 6;

    // Trigger of Release Calendar pane
    private static final int RLSCALENDAR_TRIGGER_TAB = 1;
    /**
     * HOME, SEARCH and PAGE fetch the dated release list, while NAVIGATION, TAG and
     * SERIES_PAGE_SORT fetch the series of the selected release. TAB has value 1, which
     * ReleaseCalendarWorker also assigns to itself after a rejected date so that nothing is
     * fetched.
     */
    private static final int RLSCALENDAR_TRIGGER_HOME = 2;
    private static final int RLSCALENDAR_TRIGGER_SEARCH = 3;
    private static final int RLSCALENDAR_TRIGGER_NAVIGATION = 4;
    private static final int RLSCALENDAR_TRIGGER_TAG = 5;
    private static final int RLSCALENDAR_TRIGGER_PAGE = 6;
    private static final int RLSCALENDAR_TRIGGER_SERIES_PAGE_SORT = 7;


    /**
     * One top-level panel per browse mode. Within a mode, the numbered sub-panels share one layout
     * cell and are switched by visibility to show either the list level or the series level.
     */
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

    // Main Window: Search Pane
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

    // Category panel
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

    // Release panel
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

    // Source panel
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

    // Release Calendar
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

    // Import Series
    private JPanel plImport;
    private JScrollPane spImport;
    private FredTableUI tblImport;
    private JLabel lblImport;
    private JButton btnDelete;
    private JButton btnImport;
    private JButton btnCancel;

    // Status pane
    private JPanel stPanel;
    private JLabel lblStatus;


    /**
     * Shared request holder: handlers set the pane, trigger and ids on it, then call doTask. It is
     * reused, so a field set for one call keeps its value for later calls until some handler
     * overwrites it.
     */
    private TabAction tabAction;
    private Vector<Series> vSearchSeries; // Search result
    private Vector<Category> vCategory; // Current category
    private Vector<Series> vCategorySeries; // Current category's series
    /**
     * Raw Vector because ReleaseWorker stores Release objects at the list level and Series objects
     * at the series level in this same list. Readers cast according to which sub-panel is showing.
     */
    private Vector vRelease; // List of releases
    /**
     * Holds Source objects on pane 1, Release objects on pane 2 and Series objects on pane 3, as
     * tracked by curSourcePane.
     */
    private Vector vSource; // List of sources
    /**
     * Holds Release objects while the dated list shows and Series objects once a release has been
     * opened.
     */
    private Vector vRlsCalendar; // List of releases with calendar
    /**
     * Queue of series for the import table. addSeriesToImport keeps it at most 1000 long with no
     * duplicate ids, and table row i shows entry i.
     */
    private Vector<Series> vImport; // List of series to import
    /**
     * Totals reported by the last fetch of each pane. A negative value is a failure code from
     * Fred2Stata, which setErrorStatus turns into status text, and the paging buttons act only
     * once a total reaches 1000.
     */
    private long searchSeriesTotal = 0;
    private long categorySeriesTotal = 0;
    private long releaseSeriesTotal = 0;
    private long sourceSeriesTotal = 0;
    private long rlsCalendarSeriesTotal = 0;
    private long rlsCalendarTotal = 0;
    /**
     * One-based page numbers. A fetch starts at (page - 1) * 1000, so page 3 asks for rows from
     * offset 2000.
     */
    private int searchPage = 1;
    private int categoryPage = 1;
    private int releasePage = 1;
    private int sourcePage = 1;
    private int rlsCalendarPage = 1;
    /**
     * Page number of the dated release list, kept apart from rlsCalendarPage, which pages the
     * series of the opened release.
     */
    private int curRlsCalendarOffset = 1;
    /**
     * Category currently loaded. Zero is the root, the same id the root breadcrumb carries, and
     * later tag, sort and page handlers pass this value back to CategoryWorker.
     */
    private long curCategoryId = 0;
    /**
     * Set by CategoryWorker when a category has neither children nor related categories. The table
     * then keeps listing the previous level, and the next pick replaces the last breadcrumb
     * instead of appending one.
     */
    private boolean endCategory = false;
    /**
     * Id of the category last loaded by CategoryWorker.done. Together with endCategory it disables
     * Go when the selected row is the leaf already shown.
     */
    private long lastCategoryId = -1;
    /**
     * -1 means the release list level; any other value is the release whose series are shown or
     * requested.
     */
    private long curReleaseId = -1;
    private long curSourceId = -1;
    /**
     * 1 = source list, 2 = releases of a source, 3 = series of a release. SourceWorker reads it in
     * its constructor to choose the visible sub-panel, so it must be set before doTask.
     */
    private int curSourcePane = 1;
    private long curRlsCalendarId = -1; // Selected release in Release Calendar

    // Navigators for breadcrumbs
    private Vector<NavigationLabel> vNavCategory;
    private Vector<NavigationLabel> vNavRelease;
    private Vector<NavigationLabel> vNavSource;
    private Vector<NavigationLabel> vNavRlsCalendar;

    // Dialogs
    private FredSeriesUI seriesDlg = null;
    /**
     * Created on first import; later imports pass the new id string through setSeries before
     * showing it again.
     */
    private FredImportUI importDlg = null;

    // Options for combo boxes
    private String[] seriesOrder = { Resource.getUIEX("FRED_MAIN_SERIES_ORDER_POPULARITY"),
            Resource.getUIEX("FRED_MAIN_SERIES_ORDER_ID"),
            Resource.getUIEX("FRED_MAIN_SERIES_ORDER_TITLE"),
            Resource.getUIEX("FRED_MAIN_SERIES_ORDER_UPDATED"),
            Resource.getUIEX("FRED_MAIN_SERIES_ORDER_FREQ"),
            Resource.getUIEX("FRED_MAIN_SERIES_ORDER_OBSEND"),
            Resource.getUIEX("FRED_MAIN_SERIES_ORDER_OBSSTRT"),
            Resource.getUIEX("FRED_MAIN_SERIES_ORDER_UNITS"),
            Resource.getUIEX("FRED_MAIN_SERIES_ORDER_SEASADJ")
    };
    /**
     * Index 0 is descending and 1 ascending. SortPanel.checkSortOrder picks index 0 for sort keys
     * 0 and 3 and index 1 for the rest, and getSeriesSortOrder maps the chosen label back to desc
     * or asc.
     */
    private String[] sortOrder = { Resource.getUIEX("FRED_MAIN_SORT_ORDER_DESCEND"),
            Resource.getUIEX("FRED_MAIN_SORT_ORDER_ASCEND") };

    // Scaling factor for high resolution
    private double scalingFactor;

    // Font
    private Font lblFont;

    // NavigationLabel
    // A JLabel implemented with HREF so it can act like a hyperlink
    class NavigationLabel extends JLabel {
        /**
         * trigger is replayed through TabAction when the label is clicked. id is the category,
         * release, source or calendar release the label returns to, and sourcePane restores
         * curSourcePane on the Sources pane.
         */
        private int trigger;
        private long id;
        private int sourcePane;
        /**
         * Plain text kept apart from the HTML wrapper, because the clickNav methods find labels by
         * comparing this text.
         */
        private String lblText;

        /**
         * Wraps the text in an anchor without underline so the label draws like a link. Clicks are
         * handled by a NavLabelMouseListener that callers add separately.
         */
        public NavigationLabel(String text) {
            super();
            setText("<html><a href=\\\"\\\" style=\\\"text-decoration:none;\\\">" + text
                    + "</a></html>");
            lblText = text;
        }

        public void setTrigger(int trigger) { this.trigger = trigger; }
        public int getTrigger() { return trigger; }
        public void setId(long id) { this.id = id; }
        public long getId() { return id; }
        public void setSourcePane(int sourcePane) { this.sourcePane = sourcePane; }
        public int getSourcePane() { return sourcePane; }
        public String getLableText() { return lblText; }
    }

    // Constructor
    public FredMainUI() {
        //Create frame
        stFrame = new StFrame();

        // Get scaling factor
        scalingFactor = UITools.getScaleFactor();

        // Set menu and tool bar actions
        setupDefaultActions(stFrame);

        // Closing the window by its frame control runs cleanup, the same hook onCancel runs before
        // dispose.
        stFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cleanup();
            }
        });

        // Set window title
        stFrame.setTitle(Resource.getUIEX("FRED_TITLE"));

        // Set all the components
        createCtrl();

        // The one window that init shows again and close disposes, also when the API-key dialog opened it
        singleton = this;
    }

	/**
	 * Builds the widgets of all five panes, the import list and the status bar, wires their
	 * listeners, lays them out with MigLayout, then allocates the shared Vectors and packs and
	 * shows the frame. Listeners are attached before the Vectors exist, which works because none
	 * of them fires until the frame is visible at the end.
	 */
	private void createCtrl() {
		/* tab */
		tabAction = new TabAction();

		/* first panel */
		lblSeriesKeywords = new JLabel(Resource.getUIEX("FRED_MAIN_LBL_KEYWORDS")); //$NON-NLS-1$
		// Taken from a default label so TagPanel can size its tree rows. Every TagPanel is built
		// after this line and reads lblFont in its constructor, so this must come first.
		lblFont = lblSeriesKeywords.getFont();
		tfSeriesKeywords = new JTextField();
		tfSeriesKeywords.setColumns(10);
		// Search is enabled only while the keyword field holds a non-blank character; all three
		// document events route to the same check.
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
		// Starts disabled because the field is empty; the document listener above turns it on once
		// text is typed.
		btnSearchSeries.setEnabled(false);
		// A new search always restarts at page 1. SEARCH_TRIGGER_SEARCH makes SearchWorker clear
		// the tag filter list and fetch a fresh tag tree for the new query.
		btnSearchSeries.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				searchPage = 1;
				tabAction.setTab(TAB_SEARCH);
				tabAction.setTrigger(SEARCH_TRIGGER_SEARCH);
				tabAction.doTask();
				// This runs before the worker finishes, so the summary briefly reflects the old
				// total. SearchWorker.done then calls setTotal and checkSearchButton, which sets
				// the page again with the new total.
				searchPagePanel.setCurrentPage(1);
			}
		});
		// Series-id mode makes SearchWorker send search_type series_id instead of full_text; full
		// text is preselected.
		rdbtnFullText = new JRadioButton(Resource.getUIEX("FRED_MAIN_RAD_SEARCH_FULL_TEXT")); //$NON-NLS-1$
		rdbtnSeriesId = new JRadioButton(Resource.getUIEX("FRED_MAIN_RAD_SEARCH_SERIESID")); //$NON-NLS-1$
		bgSeries = new ButtonGroup();
		bgSeries.add(rdbtnFullText);
		bgSeries.add(rdbtnSeriesId);
		rdbtnFullText.setSelected(true);

		// The popup check runs on both press and release, because platforms differ on which of the
		// two is the popup trigger. The menu is offered only when the filter list has entries.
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
		// A path count of 3 means the node sits two levels below the tree root, and only such
		// nodes can become filters. A double click on one adds its text to the filter list and
		// refetches page 1 with the tag trigger.
		searchTagPanel.getTree().addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(java.awt.event.MouseEvent me) {
				TreePath tp = searchTagPanel.getTree().getPathForLocation(me.getX(), me.getY());
				if (tp != null && tp.getPathCount() == 3 && me.getClickCount() == 2) {
					searchTagPanel.getListModel().addElement(tp.getLastPathComponent().toString());
					searchPage = 1;
					tabAction.setTab(TAB_SEARCH);
					tabAction.setTrigger(SEARCH_TRIGGER_TAG);
					tabAction.doTask();
					searchPagePanel.setCurrentPage(1);
					searchTagPanel.checkAddEnabled();
				}
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent me) {
				// Release refreshes the Add button from the tree selection, then offers the
				// add-to-filter popup only for a node at the filter depth.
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

		// Same effect as double clicking a tag, applied to the current tree selection. Duplicate
		// text is not checked, so a tag already listed is added again.
		searchTagPanel.getAdd().addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				TreePath tp = searchTagPanel.getTree().getSelectionPath();
				if (tp != null && tp.getPathCount() == 3) {
					searchTagPanel.getListModel().addElement(tp.getLastPathComponent().toString());
					searchPage = 1;
					tabAction.setTab(TAB_SEARCH);
					tabAction.setTrigger(SEARCH_TRIGGER_TAG);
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
				// Indices are removed from highest to lowest so earlier removals do not shift the
				// ones still pending; with 1 and 3 selected, 3 goes first, then 1.
				for (int i = selTagFilters.length - 1; i >= 0; i--) {
					searchTagPanel.getListModel().removeElementAt(selTagFilters[i]);
				}
				// The refetch below happens even when nothing was selected, because the button
				// fires the same path whenever it is enabled.
				searchTagPanel.checkDeleteEnabled();
				searchPage = 1;
				tabAction.setTab(TAB_SEARCH);
				tabAction.setTrigger(SEARCH_TRIGGER_TAG);
				tabAction.doTask();
				searchPagePanel.setCurrentPage(1);
			}
		});

		searchSortPanel = new SortPanel(seriesOrder, sortOrder);
		searchSortPanel.getSortBy().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// checkSortOrder first resets the order box to the default for the new key. Its
				// flag makes the order-box listener ignore the event that reset fires, so one
				// change starts one fetch. The fetch only happens when keywords are present.
				searchSortPanel.checkSortOrder();
				if (tfSeriesKeywords.getText().trim().length() != 0) {
					searchPage = 1;
					tabAction.setTab(TAB_SEARCH);
					tabAction.setTrigger(SEARCH_TRIGGER_PAGE_SORT);
					tabAction.doTask();
					searchPagePanel.setCurrentPage(1);
				}
			}
		});

		searchSortPanel.getSortOrder().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// False only while checkSortOrder changes this box by code; a user change sees
				// true and refetches page 1.
				if (searchSortPanel.getTrigSortOrder()) {
					if (tfSeriesKeywords.getText().trim().length() != 0) {
						searchPage = 1;
						tabAction.setTab(TAB_SEARCH);
						tabAction.setTrigger(SEARCH_TRIGGER_PAGE_SORT);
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
		// Each press first refreshes the page-bar buttons from the current selection. A double
		// click adds the selected rows to the import list, and ids already queued are skipped.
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
		// The paging buttons act only when total / 1000 is nonzero, that is with at least 1000
		// results; 999 or fewer fit on page 1 and the click does nothing.
		searchPagePanel.getNbFirst().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (searchSeriesTotal / 1000) != 0) {
					searchPage = 1;
					tabAction.setTab(TAB_SEARCH);
					tabAction.setTrigger(SEARCH_TRIGGER_PAGE_SORT);
					tabAction.doTask();
					searchPagePanel.setCurrentPage(1);
				}
			}
		});

		// Decrements the page, clamped at 1. If the total is below 1000 the handler just resets to
		// page 1 without fetching.
		searchPagePanel.getNbPrevious().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (searchSeriesTotal / 1000) != 0) {
					searchPage--;
					if (searchPage == 0)
						searchPage = 1;
					tabAction.setTab(TAB_SEARCH);
					tabAction.setTrigger(SEARCH_TRIGGER_PAGE_SORT);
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
					// Clamps the page to total / 1000 + 1; for example 2500 results give pages 1
					// to 3, and Next on page 3 stays on 3.
					if (searchPage > (int) (searchSeriesTotal / 1000)) {
						searchPage = (int) (searchSeriesTotal / 1000) + 1;
					}
					tabAction.setTab(TAB_SEARCH);
					tabAction.setTrigger(SEARCH_TRIGGER_PAGE_SORT);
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
					// The last page is total / 1000 + 1, so 2500 results jump to page 3 (rows 2001
					// to 2500).
					searchPage = (int) (searchSeriesTotal / 1000) + 1;
					tabAction.setTab(TAB_SEARCH);
					tabAction.setTrigger(SEARCH_TRIGGER_PAGE_SORT);
					tabAction.doTask();
					searchPagePanel.setCurrentPage(searchPage);
				}
			}
		});

		// Builds the dialog from the single row selected in the results table; checkSearchButton
		// enables Describe only when exactly one row is selected.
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

		// Adds every selected result row to the import queue, then redraws the import table.
		searchPagePanel.getNbAdd().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addSeriesToImport(vSearchSeries, sTable1.getSelectedRows());
				updateImport();
			}

		});

		/* second panel */
		navCategory = new JPanel();
		// Breadcrumb bar; ScrollableFlowLayout places the labels left to right with no gaps.
		navCategory.setLayout(new ScrollableFlowLayout(FlowLayout.LEFT, 0, 0));
		btnCategoryGo = new JButton();
		btnCategoryGo.setToolTipText(Resource.getUIEX("BTN_OPEN")); //$NON-NLS-1$
		IconLoader.makeIconicButton(btnCategoryGo, "/com/fendanex/plugins/ui/icons/report-download.ico", "/com/fendanex/plugins/ui/icons/report-download-disabled.ico");
		btnCategoryGo.setContentAreaFilled(false);
		btnCategoryGo.setEnabled(false);
		vNavCategory = new Vector<NavigationLabel>();
		// The root breadcrumb has id 0 and the navigation trigger, so clicking it reloads the
		// top-level categories through clickNavCategory's cid == 0 branch.
		lblCategory = new NavigationLabel("Home > Categories "); //$NON-NLS-1$
		lblCategory.setTrigger(CATEGORY_TRIGGER_NAVIGATION);
		lblCategory.setId(0);
		navCategory.add(lblCategory);
		vNavCategory.add(lblCategory);
		lblCategory.addMouseListener(new NavLabelMouseListener(TAB_CATEGORY, lblCategory));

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
		// Single selection, because one category is opened at a time and the handlers read
		// getSelectedRow.
		cTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A click without double click only enables Go. A double click descends into the picked
		// category: the breadcrumb is appended while endCategory is false, and replaces the last
		// one when it is true, because the table still lists the level that contained the leaf.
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
						nl.setTrigger(CATEGORY_TRIGGER_NAVIGATION);
						nl.setId(cid);
						vNavCategory.add(nl);
						// The breadcrumb bar is rebuilt from vNavCategory before the new label
						// gets its mouse listener; both steps precede the fetch.
						catRefresh();
						nl.addMouseListener(new NavLabelMouseListener(TAB_CATEGORY, nl));
						tabAction.setTab(TAB_CATEGORY);
						tabAction.setCategoryId(cid);
						tabAction.setCategoryName(cname);
						tabAction.setTrigger(CATEGORY_TRIGGER_NAVIGATION);
						tabAction.doTask();
						categoryPage = 1;
						categoryPagePanel.setCurrentPage(1);
					} else {
						NavigationLabel nl = new NavigationLabel("> " + cname + " "); //$NON-NLS-1$ //$NON-NLS-2$
						nl.setTrigger(CATEGORY_TRIGGER_NAVIGATION);
						nl.setId(cid);
						vNavCategory.set(vNavCategory.size() - 1, nl);
						catRefresh();
						nl.addMouseListener(new NavLabelMouseListener(TAB_CATEGORY, nl));
						tabAction.setTab(TAB_CATEGORY);
						tabAction.setCategoryId(cid);
						tabAction.setCategoryName(cname);
						tabAction.setTrigger(CATEGORY_TRIGGER_NAVIGATION);
						tabAction.doTask();
						categoryPage = 1;
						categoryPagePanel.setCurrentPage(1);
					}
				}
				// With endCategory true, selecting the row of the leaf already loaded disables Go,
				// so the same category is not requested again through the button.
				if (lastCategoryId == vCategory.get(selRow).getId().longValue() && endCategory == true) {
					btnCategoryGo.setEnabled(false);
				}
			}
		});

		// Mirrors the double-click path of the table listener for the selected row, appending or
		// replacing the breadcrumb by the same endCategory rule.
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
					nl.setTrigger(CATEGORY_TRIGGER_NAVIGATION);
					nl.setId(cid);
					vNavCategory.add(nl);
					catRefresh();
					nl.addMouseListener(new NavLabelMouseListener(TAB_CATEGORY, nl));
					tabAction.setTab(TAB_CATEGORY);
					tabAction.setCategoryId(cid);
					tabAction.setCategoryName(cname);
					tabAction.setTrigger(CATEGORY_TRIGGER_NAVIGATION);
					tabAction.doTask();
					categoryPage = 1;
					categoryPagePanel.setCurrentPage(1);
				} else {
					NavigationLabel nl = new NavigationLabel("> " + cname + " "); //$NON-NLS-1$ //$NON-NLS-2$
					nl.setTrigger(CATEGORY_TRIGGER_NAVIGATION);
					nl.setId(cid);
					vNavCategory.set(vNavCategory.size() - 1, nl);
					catRefresh();
					nl.addMouseListener(new NavLabelMouseListener(TAB_CATEGORY, nl));
					tabAction.setTab(TAB_CATEGORY);
					tabAction.setCategoryId(cid);
					tabAction.setCategoryName(""); //$NON-NLS-1$
					tabAction.setTrigger(CATEGORY_TRIGGER_NAVIGATION);
					tabAction.doTask();
					categoryPage = 1;
					categoryPagePanel.setCurrentPage(1);
				}
			}
		});

		// Same filter wiring as the search pane. Each refetch passes curCategoryId and an empty
		// name, which is harmless since CategoryWorker sets the category table header only for TAB
		// and NAVIGATION.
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
				// A double click on a tag two levels below the root adds it and refetches page 1
				// of the current category's series with the tag trigger.
				if (tp != null && tp.getPathCount() == 3 && me.getClickCount() == 2) {
					categoryTagPanel.getListModel().addElement(tp.getLastPathComponent().toString());
					categoryPage = 1;
					tabAction.setTab(TAB_CATEGORY);
					tabAction.setCategoryId(curCategoryId);
					tabAction.setCategoryName(""); //$NON-NLS-1$
					tabAction.setTrigger(CATEGORY_TRIGGER_TAG);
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
					tabAction.setTab(TAB_CATEGORY);
					tabAction.setCategoryId(curCategoryId);
					tabAction.setCategoryName(""); //$NON-NLS-1$
					tabAction.setTrigger(CATEGORY_TRIGGER_TAG);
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
				// Removed from highest index down so the remaining indices stay valid.
				for (int i = selTagFilters.length - 1; i >= 0; i--) {
					categoryTagPanel.getListModel().removeElementAt(selTagFilters[i]);
				}
				categoryTagPanel.checkDeleteEnabled();
				categoryPage = 1;
				tabAction.setTab(TAB_CATEGORY);
				tabAction.setCategoryId(curCategoryId);
				tabAction.setCategoryName(""); //$NON-NLS-1$
				tabAction.setTrigger(CATEGORY_TRIGGER_TAG);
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
		// Same selection handling as the search results table, reading vCategorySeries.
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
				// Sort changes refetch only when the series table already has rows, unlike the
				// search pane, which checks the keyword field.
				if (sTable2.getRowCount() > 0) {
					categoryPage = 1;
					tabAction.setTab(TAB_CATEGORY);
					tabAction.setCategoryId(curCategoryId);
					tabAction.setCategoryName(""); //$NON-NLS-1$
					tabAction.setTrigger(CATEGORY_TRIGGER_PAGE_SORT);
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
						tabAction.setTab(TAB_CATEGORY);
						tabAction.setCategoryId(curCategoryId);
						tabAction.setCategoryName(""); //$NON-NLS-1$
						tabAction.setTrigger(CATEGORY_TRIGGER_PAGE_SORT);
						tabAction.doTask();
						categoryPagePanel.setCurrentPage(1);
					}
				}
			}
		});

		categoryPagePanel = new PagePanel();
		categoryPagePanel.setAllDisable();
		// Paging works as on the search pane but uses categorySeriesTotal and refetches the
		// current category with the page-sort trigger.
		categoryPagePanel.getNbFirst().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (categorySeriesTotal / 1000) != 0) {
					categoryPage = 1;
					tabAction.setTab(TAB_CATEGORY);
					tabAction.setCategoryId(curCategoryId);
					tabAction.setCategoryName(""); //$NON-NLS-1$
					tabAction.setTrigger(CATEGORY_TRIGGER_PAGE_SORT);
					tabAction.doTask();
					categoryPagePanel.setCurrentPage(1);
				}
			}
		});

		// Decrements the page, clamped at 1; with fewer than 1000 series the handler only resets
		// to page 1.
		categoryPagePanel.getNbPrevious().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (categorySeriesTotal / 1000) != 0) {
					categoryPage--;
					if (categoryPage == 0)
						categoryPage = 1;
					tabAction.setTab(TAB_CATEGORY);
					tabAction.setCategoryId(curCategoryId);
					tabAction.setCategoryName(""); //$NON-NLS-1$
					tabAction.setTrigger(CATEGORY_TRIGGER_PAGE_SORT);
					tabAction.doTask();
					categoryPagePanel.setCurrentPage(categoryPage);
				} else {
					categoryPagePanel.setCurrentPage(1);
					categoryPage = 1;
				}
			}
		});

		// Clamps at categorySeriesTotal / 1000 + 1, so 1500 series allow pages 1 and 2.
		categoryPagePanel.getNbNext().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (categorySeriesTotal / 1000) != 0) {
					categoryPage++;
					if (categoryPage > (int) (categorySeriesTotal / 1000)) {
						categoryPage = (int) (categorySeriesTotal / 1000) + 1;
					}
					tabAction.setTab(TAB_CATEGORY);
					tabAction.setCategoryId(curCategoryId);
					tabAction.setCategoryName(""); //$NON-NLS-1$
					tabAction.setTrigger(CATEGORY_TRIGGER_PAGE_SORT);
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
					tabAction.setTab(TAB_CATEGORY);
					tabAction.setCategoryId(curCategoryId);
					tabAction.setCategoryName(""); //$NON-NLS-1$
					tabAction.setTrigger(CATEGORY_TRIGGER_PAGE_SORT);
					tabAction.doTask();
					categoryPagePanel.setCurrentPage(categoryPage);
				}
			}
		});

		// Opens the describe dialog for the single row selected in the category series table.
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
		// Breadcrumb bar for releases, laid out the same way as the category bar.
		navRelease.setLayout(new ScrollableFlowLayout(FlowLayout.LEFT, 0, 0));
		btnReleaseGo = new JButton();
		btnReleaseGo.setToolTipText(Resource.getUIEX("BTN_OPEN")); //$NON-NLS-1$
		IconLoader.makeIconicButton(btnReleaseGo, "/com/fendanex/plugins/ui/icons/report-download.ico", "/com/fendanex/plugins/ui/icons/report-download-disabled.ico");
		btnReleaseGo.setContentAreaFilled(false);
		btnReleaseGo.setEnabled(false);
		vNavRelease = new Vector<NavigationLabel>();
		// Root id -1 with the HOME trigger: ReleaseWorker treats -1 as the list level, and HOME
		// refetches every release.
		lblRelease = new NavigationLabel("Home > Releases "); //$NON-NLS-1$
		lblRelease.setTrigger(RELEASE_TRIGGER_HOME);
		lblRelease.setId(-1);
		navRelease.add(lblRelease);
		vNavRelease.add(lblRelease);
		lblRelease.addMouseListener(new NavLabelMouseListener(TAB_RELEASE, lblRelease));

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
		// Single selection because the handlers open one release at a time.
		rTable3.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A click enables Go. A double click appends a breadcrumb, stores curReleaseId and loads
		// that release's series with the navigation trigger, which also clears the tag filters.
		rTable3.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent me) {
				int selRow = rTable3.getSelectedRow();
				if (selRow < 0)
					return;
				// vRelease holds Release objects here because this table is only visible at the
				// list level.
				String rname = ((Release) vRelease.get(selRow)).getName();
				long rid = ((Release) vRelease.get(selRow)).getId();
				btnReleaseGo.setEnabled(true);
				if (me.getClickCount() == 2) {
					NavigationLabel nl = new NavigationLabel("> " + rname + " "); //$NON-NLS-1$ //$NON-NLS-2$
					nl.setTrigger(RELEASE_TRIGGER_NAVIGATION);
					nl.setId(rid);
					curReleaseId = rid;
					vNavRelease.add(nl);
					rlsRefresh();
					nl.addMouseListener(new NavLabelMouseListener(TAB_RELEASE, nl));
					tabAction.setTab(TAB_RELEASE);
					tabAction.setReleaseId(rid);
					tabAction.setTrigger(RELEASE_TRIGGER_NAVIGATION);
					tabAction.doTask();
					releasePage = 1;
					releasePagePanel.setCurrentPage(1);
				}
			}
		});
		// Updated by ReleaseWorker.done with the number of releases listed.
		lblReleaseTotal = new JLabel(Resource.getUIEX("FRED_IMPORT_LBL_TOTAL") + " 0"); //$NON-NLS-1$ //$NON-NLS-2$

		// Same navigation as the double-click path, for the selected release.
		btnReleaseGo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int selRow = rTable3.getSelectedRow();
				if (selRow < 0)
					return;
				String rname = ((Release) vRelease.get(selRow)).getName();
				long rid = ((Release) vRelease.get(selRow)).getId();
				NavigationLabel nl = new NavigationLabel("> " + rname + " "); //$NON-NLS-1$ //$NON-NLS-2$
				nl.setTrigger(RELEASE_TRIGGER_NAVIGATION);
				nl.setId(rid);
				curReleaseId = rid;
				vNavRelease.add(nl);
				rlsRefresh();

				nl.addMouseListener(new NavLabelMouseListener(TAB_RELEASE, nl));
				tabAction.setTab(TAB_RELEASE);
				tabAction.setReleaseId(rid);
				tabAction.setTrigger(RELEASE_TRIGGER_NAVIGATION);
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
		// Several series can be selected at once for adding or importing.
		sTable3.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		sTable3.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent me) {
				checkReleaseButton();
				showPopupForTrigger(me);
				if (me.getClickCount() == 2) {
					// At the series level vRelease holds Series objects, which addSeriesToImport
					// casts.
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

		// Tag filter wiring as on the other panes, refetching the series of curReleaseId.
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
				// Double click on a tag two levels below the root adds it and refetches page 1
				// with the release tag trigger.
				if (tp != null && tp.getPathCount() == 3 && me.getClickCount() == 2) {
					releaseTagPanel.getListModel().addElement(tp.getLastPathComponent().toString());
					releasePage = 1;
					tabAction.setTab(TAB_RELEASE);
					tabAction.setReleaseId(curReleaseId);
					tabAction.setTrigger(RELEASE_TRIGGER_TAG);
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
					tabAction.setTab(TAB_RELEASE);
					tabAction.setReleaseId(curReleaseId);
					tabAction.setTrigger(RELEASE_TRIGGER_TAG);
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
					// Removed from highest index down so the remaining indices stay valid.
					releaseTagPanel.getListModel().removeElementAt(selTagFilters[i]);
				}
				releaseTagPanel.checkDeleteEnabled();
				releasePage = 1;
				tabAction.setTab(TAB_RELEASE);
				tabAction.setReleaseId(curReleaseId);
				tabAction.setTrigger(RELEASE_TRIGGER_TAG);
				tabAction.doTask();
				releasePagePanel.setCurrentPage(1);
			}
		});

		releaseSortPanel = new SortPanel(seriesOrder, sortOrder);
		releaseSortPanel.getSortBy().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				releaseSortPanel.checkSortOrder();
				// Refetches only when series are already listed.
				if (sTable3.getRowCount() > 0) {
					releasePage = 1;
					tabAction.setTab(TAB_RELEASE);
					tabAction.setReleaseId(curReleaseId);
					tabAction.setTrigger(RELEASE_TRIGGER_PAGE_SORT);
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
						tabAction.setTab(TAB_RELEASE);
						tabAction.setReleaseId(curReleaseId);
						tabAction.setTrigger(RELEASE_TRIGGER_PAGE_SORT);
						tabAction.doTask();
						releasePagePanel.setCurrentPage(1);
					}
				}
			}
		});

		releasePagePanel = new PagePanel();
		// Paging reads releaseSeriesTotal and refetches the series of curReleaseId.
		releasePagePanel.setAllDisable();
		releasePagePanel.getNbFirst().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (releaseSeriesTotal / 1000) != 0) {
					releasePage = 1;
					tabAction.setTab(TAB_RELEASE);
					tabAction.setReleaseId(curReleaseId);
					tabAction.setTrigger(RELEASE_TRIGGER_PAGE_SORT);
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
					tabAction.setTab(TAB_RELEASE);
					tabAction.setReleaseId(curReleaseId);
					tabAction.setTrigger(RELEASE_TRIGGER_PAGE_SORT);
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
					// Clamps at releaseSeriesTotal / 1000 + 1.
					if (releasePage > (int) (releaseSeriesTotal / 1000)) {
						releasePage = (int) (releaseSeriesTotal / 1000) + 1;
					}
					tabAction.setTab(TAB_RELEASE);
					tabAction.setReleaseId(curReleaseId);
					tabAction.setTrigger(RELEASE_TRIGGER_PAGE_SORT);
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
					tabAction.setTab(TAB_RELEASE);
					tabAction.setReleaseId(curReleaseId);
					tabAction.setTrigger(RELEASE_TRIGGER_PAGE_SORT);
					tabAction.doTask();
					releasePagePanel.setCurrentPage(releasePage);
				}
			}
		});

		releasePagePanel.getNbDescribe().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (seriesDlg == null) {
					// The cast to Series holds because this table shows the series level of
					// vRelease.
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
		// Breadcrumb bar for sources; its labels also carry a sourcePane value.
		navSource.setLayout(new ScrollableFlowLayout(FlowLayout.LEFT, 0, 0));
		btnSourceGo = new JButton();
		btnSourceGo.setToolTipText(Resource.getUIEX("BTN_OPEN")); //$NON-NLS-1$
		IconLoader.makeIconicButton(btnSourceGo, "/com/fendanex/plugins/ui/icons/report-download.ico", "/com/fendanex/plugins/ui/icons/report-download-disabled.ico");
		btnSourceGo.setContentAreaFilled(false);
		btnSourceGo.setEnabled(false);
		vNavSource = new Vector<NavigationLabel>();
		// The root carries sourcePane 1 and the HOME trigger, so clicking it restores the source
		// list level and refetches every source.
		lblSource = new NavigationLabel("Home > Sources "); //$NON-NLS-1$
		lblSource.setTrigger(SOURCE_TRIGGER_HOME);
		lblSource.setId(-1);
		lblSource.setSourcePane(1);
		navSource.add(lblSource);
		vNavSource.add(lblSource);
		lblSource.addMouseListener(new NavLabelMouseListener(TAB_SOURCE, lblSource));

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
		// Single selection because a source is opened one at a time.
		sTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A double click on a source moves to pane 2. It stores the source id in curSourceId and
		// makes SourceWorker fetch that source's releases into vSource with the NAVIGATION_SOURCE
		// trigger.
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
					nl.setTrigger(SOURCE_TRIGGER_NAVIGATION_SOURCE);
					nl.setId(sid);
					nl.setSourcePane(2);
					vNavSource.add(nl);
					curSourceId = sid;
					srcRefresh();
					nl.addMouseListener(new NavLabelMouseListener(TAB_SOURCE, nl));
					// curSourcePane is set before doTask because the SourceWorker constructor
					// reads it to pick the visible sub-panel.
					curSourcePane = 2;
					tabAction.setTab(TAB_SOURCE);
					tabAction.setSourceId(sid);
					tabAction.setTrigger(SOURCE_TRIGGER_NAVIGATION_SOURCE);
					tabAction.doTask();
				}
			}
		});
		// Updated by SourceWorker.done with the number of sources listed.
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
		// A double click on one of the source's releases moves to pane 3. curSourceId now holds
		// that release id, which SourceWorker passes to _getReleaseSeries2 to list its series.
		rTable4.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent me) {
				int selRow = rTable4.getSelectedRow();
				if (selRow < 0)
					return;
				// vSource holds Release objects while pane 2 is showing.
				String rname = ((Release) vSource.get(selRow)).getName();
				long rid = ((Release) vSource.get(selRow)).getId();
				btnSourceGo.setEnabled(true);
				if (me.getClickCount() == 2) {
					NavigationLabel nl = new NavigationLabel("> " + rname + " "); //$NON-NLS-1$ //$NON-NLS-2$
					nl.setTrigger(SOURCE_TRIGGER_NAVIGATION_RELEASE);
					nl.setId(rid);
					nl.setSourcePane(3);
					curSourceId = rid;
					vNavSource.add(nl);
					srcRefresh();
					nl.addMouseListener(new NavLabelMouseListener(TAB_SOURCE, nl));
					curSourcePane = 3;
					tabAction.setTab(TAB_SOURCE);
					tabAction.setSourceId(rid);
					tabAction.setTrigger(SOURCE_TRIGGER_NAVIGATION_RELEASE);
					tabAction.doTask();
					sourcePage = 1;
					sourcePagePanel.setCurrentPage(1);
				}
			}
		});
		lblSourceReleaseTotal = new JLabel(Resource.getUIEX("FRED_IMPORT_LBL_TOTAL") + " 0"); //$NON-NLS-1$ //$NON-NLS-2$

		// Go acts on whichever list is showing: on pane 2 it opens the selected release's series,
		// and on pane 1 it opens the selected source's releases. On pane 3 neither branch matches,
		// so nothing happens.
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
					nl.setTrigger(SOURCE_TRIGGER_NAVIGATION_RELEASE);
					nl.setId(rid);
					nl.setSourcePane(3);
					curSourceId = rid;
					vNavSource.add(nl);
					srcRefresh();
					nl.addMouseListener(new NavLabelMouseListener(TAB_SOURCE, nl));
					curSourcePane = 3;
					tabAction.setTab(TAB_SOURCE);
					tabAction.setSourceId(rid);
					tabAction.setTrigger(SOURCE_TRIGGER_NAVIGATION_RELEASE);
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
					nl.setTrigger(SOURCE_TRIGGER_NAVIGATION_SOURCE);
					nl.setId(sid);
					nl.setSourcePane(2);
					vNavSource.add(nl);
					curSourceId = sid;
					srcRefresh();
					nl.addMouseListener(new NavLabelMouseListener(TAB_SOURCE, nl));
					curSourcePane = 2;
					tabAction.setTab(TAB_SOURCE);
					tabAction.setSourceId(sid);
					tabAction.setTrigger(SOURCE_TRIGGER_NAVIGATION_SOURCE);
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
		// Several series can be selected for adding or importing.
		sTable4.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		sTable4.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent me) {
				checkSourceButton();
				showPopupForTrigger(me);
				if (me.getClickCount() == 2) {
					// At pane 3 vSource holds Series objects, which addSeriesToImport casts.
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

		// Tag filter wiring as on the other panes, refetching with curSourceId, which holds a
		// release id at pane 3.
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
					tabAction.setTab(TAB_SOURCE);
					tabAction.setSourceId(curSourceId);
					tabAction.setTrigger(SOURCE_TRIGGER_TAG);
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
					tabAction.setTab(TAB_SOURCE);
					tabAction.setSourceId(curSourceId);
					tabAction.setTrigger(SOURCE_TRIGGER_TAG);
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
				tabAction.setTab(TAB_SOURCE);
				tabAction.setSourceId(curSourceId);
				tabAction.setTrigger(SOURCE_TRIGGER_TAG);
				tabAction.doTask();
				sourcePagePanel.setCurrentPage(1);
			}
		});

		sourceSortPanel = new SortPanel(seriesOrder, sortOrder);
		sourceSortPanel.getSortBy().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				sourceSortPanel.checkSortOrder();
				// Refetches only when series are already listed.
				if (sTable4.getRowCount() > 0) {
					sourcePage = 1;
					tabAction.setTab(TAB_SOURCE);
					tabAction.setSourceId(curSourceId);
					tabAction.setTrigger(SOURCE_TRIGGER_PAGE_SORT);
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
						tabAction.setTab(TAB_SOURCE);
						tabAction.setSourceId(curSourceId);
						tabAction.setTrigger(SOURCE_TRIGGER_PAGE_SORT);
						tabAction.doTask();
						sourcePagePanel.setCurrentPage(1);
					}
				}
			}
		});

		sourcePagePanel = new PagePanel();
		// Paging reads sourceSeriesTotal and refetches with the page-sort trigger.
		sourcePagePanel.setAllDisable();
		sourcePagePanel.getNbFirst().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (sourceSeriesTotal / 1000) != 0) {
					sourcePage = 1;
					tabAction.setTab(TAB_SOURCE);
					tabAction.setSourceId(curSourceId);
					tabAction.setTrigger(SOURCE_TRIGGER_PAGE_SORT);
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
					tabAction.setTab(TAB_SOURCE);
					tabAction.setSourceId(curSourceId);
					tabAction.setTrigger(SOURCE_TRIGGER_PAGE_SORT);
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
					// Clamps at sourceSeriesTotal / 1000 + 1.
					if (sourcePage > (int) (sourceSeriesTotal / 1000)) {
						sourcePage = (int) (sourceSeriesTotal / 1000) + 1;
					}
					tabAction.setTab(TAB_SOURCE);
					tabAction.setSourceId(curSourceId);
					tabAction.setTrigger(SOURCE_TRIGGER_PAGE_SORT);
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
					tabAction.setTab(TAB_SOURCE);
					tabAction.setSourceId(curSourceId);
					tabAction.setTrigger(SOURCE_TRIGGER_PAGE_SORT);
					tabAction.doTask();
					sourcePagePanel.setCurrentPage(sourcePage);
				}
			}
		});

		sourcePagePanel.getNbDescribe().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (seriesDlg == null) {
					// The cast to Series holds because this table shows pane 3.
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
		// Breadcrumb bar for the release calendar.
		navRlsCalendar.setLayout(new ScrollableFlowLayout(FlowLayout.LEFT, 0, 0));
		btnRlsCalendarGo = new JButton();
		btnRlsCalendarGo.setToolTipText(Resource.getUIEX("BTN_OPEN")); //$NON-NLS-1$
		IconLoader.makeIconicButton(btnRlsCalendarGo, "/com/fendanex/plugins/ui/icons/report-download.ico", "/com/fendanex/plugins/ui/icons/report-download-disabled.ico");
		btnRlsCalendarGo.setContentAreaFilled(false);
		btnRlsCalendarGo.setEnabled(false);
		vNavRlsCalendar = new Vector<NavigationLabel>();
		// Root id -1 with the HOME trigger returns to the dated list, which HOME refetches using
		// the current From and To fields.
		lblRlsCalendar = new NavigationLabel("Home > Release Calendar "); //$NON-NLS-1$
		lblRlsCalendar.setTrigger(RLSCALENDAR_TRIGGER_HOME);
		lblRlsCalendar.setId(-1);
		navRlsCalendar.add(lblRlsCalendar);
		vNavRlsCalendar.add(lblRlsCalendar);
		lblRlsCalendar.addMouseListener(new NavLabelMouseListener(TAB_RLSCALENDAR, lblRlsCalendar));
		lblRlsCalendarRange = new JLabel(Resource.getUIEX("FRED_MAIN_LBL_DATE")); //$NON-NLS-1$
		// Both date fields start at today's date, formatted yyyy-MM-dd.
		Calendar now = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		tfRlsCalendarFrom = new JTextField();
		tfRlsCalendarFrom.setColumns(10);
		tfRlsCalendarFrom.setText(sdf.format(now.getTime()));
		btnRlsCalendarFrom = new JButton("");
		IconLoader.makeIconicButton(btnRlsCalendarFrom, "/com/fendanex/plugins/ui/icons/calendar.ico");
		// Opens a date picker popup under the From field; the picker receives the field as its
		// parent.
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
		// Starts the dated list at page 1 with id -1, so ReleaseCalendarWorker shows the list
		// sub-panel and validates both dates before fetching.
		btnSearchRlsCalendar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				curRlsCalendarOffset = 1;
				tabAction.setTab(TAB_RLSCALENDAR);
				tabAction.setRCalendarId(-1);
				tabAction.setTrigger(RLSCALENDAR_TRIGGER_SEARCH);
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
		// Single selection because one release is opened at a time.
		rTable5.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A double click opens the release's series in sub-panel 2. curRlsCalendarId keeps its id
		// for later tag, sort and page fetches, and the navigation trigger clears the tag filters.
		rTable5.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent me) {
				int selRow = rTable5.getSelectedRow();
				if (selRow < 0)
					return;
				// vRlsCalendar holds Release objects while the dated list is visible.
				String rcname = ((Release) vRlsCalendar.get(selRow)).getName();
				long rcid = ((Release) vRlsCalendar.get(selRow)).getId();
				btnRlsCalendarGo.setEnabled(true);
				if (me.getClickCount() == 2) {
					NavigationLabel nl = new NavigationLabel("> " + rcname + " "); //$NON-NLS-1$ //$NON-NLS-2$
					nl.setTrigger(RLSCALENDAR_TRIGGER_NAVIGATION);
					nl.setId(rcid);
					curRlsCalendarId = rcid;
					vNavRlsCalendar.add(nl);
					rlsCalendarRefresh();
					nl.addMouseListener(new NavLabelMouseListener(TAB_RLSCALENDAR, nl));
					tabAction.setTab(TAB_RLSCALENDAR);
					tabAction.setRCalendarId(rcid);
					tabAction.setTrigger(RLSCALENDAR_TRIGGER_NAVIGATION);
					tabAction.doTask();
					rlsCalendarPage = 1;
					rlsCalendarSeriesPagePanel.setCurrentPage(1);
				}
			}
		});
		lblRlsCalendarTotal = new JLabel(Resource.getUIEX("FRED_IMPORT_LBL_TOTAL") + " 0"); //$NON-NLS-1$ //$NON-NLS-2$

		// Same navigation as the double-click path, for the selected release.
		btnRlsCalendarGo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int selRow = rTable5.getSelectedRow();
				if (selRow < 0)
					return;
				String rcname = ((Release) vRlsCalendar.get(selRow)).getName();
				long rcid = ((Release) vRlsCalendar.get(selRow)).getId();
				NavigationLabel nl = new NavigationLabel("> " + rcname + " "); //$NON-NLS-1$ //$NON-NLS-2$
				nl.setTrigger(RLSCALENDAR_TRIGGER_NAVIGATION);
				nl.setId(rcid);
				curRlsCalendarId = rcid;
				vNavRlsCalendar.add(nl);
				rlsCalendarRefresh();

				nl.addMouseListener(new NavLabelMouseListener(TAB_RLSCALENDAR, nl));
				tabAction.setTab(TAB_RLSCALENDAR);
				tabAction.setRCalendarId(rcid);
				tabAction.setTrigger(RLSCALENDAR_TRIGGER_NAVIGATION);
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
		// The third column here is last updated, filled from getLast_updated by
		// ReleaseCalendarWorker, whereas the other series tables show frequency.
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
					// At the series level vRlsCalendar holds Series objects.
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

		// Tag filter wiring as on the other panes, refetching the series of curRlsCalendarId.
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
					tabAction.setTab(TAB_RLSCALENDAR);
					tabAction.setRCalendarId(curRlsCalendarId);
					tabAction.setTrigger(RLSCALENDAR_TRIGGER_TAG);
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
					tabAction.setTab(TAB_RLSCALENDAR);
					tabAction.setRCalendarId(curRlsCalendarId);
					tabAction.setTrigger(RLSCALENDAR_TRIGGER_TAG);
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
				tabAction.setTab(TAB_RLSCALENDAR);
				tabAction.setRCalendarId(curRlsCalendarId);
				tabAction.setTrigger(RLSCALENDAR_TRIGGER_TAG);
				tabAction.doTask();
				rlsCalendarSeriesPagePanel.setCurrentPage(1);
			}
		});

		rlsCalendarSortPanel = new SortPanel(seriesOrder, sortOrder);
		// Preselects the fourth sort key, the updated entry of seriesOrder. This runs before the
		// listener below is attached, so it starts no fetch, and the order box keeps index 0
		// (descending).
		rlsCalendarSortPanel.setSortBy(3);
		rlsCalendarSortPanel.getSortBy().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				rlsCalendarSortPanel.checkSortOrder();

				if (sTable5.getRowCount() > 0) {
					rlsCalendarPage = 1;
					tabAction.setTab(TAB_RLSCALENDAR);
					tabAction.setRCalendarId(curRlsCalendarId);
					tabAction.setTrigger(RLSCALENDAR_TRIGGER_SERIES_PAGE_SORT);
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
						tabAction.setTab(TAB_RLSCALENDAR);
						tabAction.setRCalendarId(curRlsCalendarId);
						tabAction.setTrigger(RLSCALENDAR_TRIGGER_SERIES_PAGE_SORT);
						tabAction.doTask();
						rlsCalendarSeriesPagePanel.setCurrentPage(1);
					}
				}
			}
		});

		// Hidden at first. checkRlsCalendarButton shows it in place of the total label only when
		// the dated list holds more than 1000 releases.
		rlsCalendarPagePanel = new PagePanel();
		rlsCalendarPagePanel.setVisible(false);
		rlsCalendarPagePanel.setAllDisable();
		// Pages the dated list through curRlsCalendarOffset and the PAGE trigger, which
		// ReleaseCalendarWorker turns into offset2.
		rlsCalendarPagePanel.getNbFirst().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (rlsCalendarTotal / 1000) != 0) {
					curRlsCalendarOffset = 1;
					tabAction.setTab(TAB_RLSCALENDAR);
					tabAction.setRCalendarId(curRlsCalendarId);
					tabAction.setTrigger(RLSCALENDAR_TRIGGER_PAGE);
					tabAction.doTask();
					rlsCalendarPagePanel.setCurrentPage(1);
				}
			}
		});

		rlsCalendarPagePanel.getNbPrevious().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (rlsCalendarTotal / 1000) != 0) {
					// Decrements the list page, clamped at 1.
					curRlsCalendarOffset--;
					if (curRlsCalendarOffset == 0)
						curRlsCalendarOffset = 1;
					tabAction.setTab(TAB_RLSCALENDAR);
					tabAction.setRCalendarId(curRlsCalendarId);
					tabAction.setTrigger(RLSCALENDAR_TRIGGER_PAGE);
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
					// Clamps at rlsCalendarTotal / 1000 + 1; 2400 releases give pages 1 to 3.
					if (curRlsCalendarOffset > (int) (rlsCalendarTotal / 1000)) {
						curRlsCalendarOffset = (int) (rlsCalendarTotal / 1000) + 1;
					}
					tabAction.setTab(TAB_RLSCALENDAR);
					tabAction.setRCalendarId(curRlsCalendarId);
					tabAction.setTrigger(RLSCALENDAR_TRIGGER_PAGE);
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
					tabAction.setTab(TAB_RLSCALENDAR);
					tabAction.setRCalendarId(curRlsCalendarId);
					tabAction.setTrigger(RLSCALENDAR_TRIGGER_PAGE);
					tabAction.doTask();
					rlsCalendarPagePanel.setCurrentPage(curRlsCalendarOffset);
				}
			}
		});

		// Second page bar, for the series of the opened release, driven by rlsCalendarPage and
		// rlsCalendarSeriesTotal.
		rlsCalendarSeriesPagePanel = new PagePanel();
		rlsCalendarSeriesPagePanel.setAllDisable();
		rlsCalendarSeriesPagePanel.getNbFirst().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ((int) (rlsCalendarSeriesTotal / 1000) != 0) {
					rlsCalendarPage = 1;
					tabAction.setTab(TAB_RLSCALENDAR);
					tabAction.setRCalendarId(curRlsCalendarId);
					tabAction.setTrigger(RLSCALENDAR_TRIGGER_SERIES_PAGE_SORT);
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
					tabAction.setTab(TAB_RLSCALENDAR);
					tabAction.setRCalendarId(curRlsCalendarId);
					tabAction.setTrigger(RLSCALENDAR_TRIGGER_SERIES_PAGE_SORT);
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
					tabAction.setTab(TAB_RLSCALENDAR);
					tabAction.setRCalendarId(curRlsCalendarId);
					tabAction.setTrigger(RLSCALENDAR_TRIGGER_SERIES_PAGE_SORT);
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
					tabAction.setTab(TAB_RLSCALENDAR);
					tabAction.setRCalendarId(curRlsCalendarId);
					tabAction.setTrigger(RLSCALENDAR_TRIGGER_SERIES_PAGE_SORT);
					tabAction.doTask();
					rlsCalendarSeriesPagePanel.setCurrentPage(rlsCalendarPage);
				}
			}
		});

		rlsCalendarSeriesPagePanel.getNbDescribe().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (seriesDlg == null) {
					// The cast to Series holds because this table shows the series level.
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

		// Import queue table, listing title then id for each entry of vImport.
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
		// Remove is enabled only while rows are selected; the popup offers remove, describe,
		// import and select all.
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

				// Rows are taken out of vImport from the highest index down, which works because
				// table row i shows vImport entry i.
				for (int i = selRows.length - 1; i >= 0; i--) {
					vImport.remove(selRows[i]);
				}

				int nRows = vImport.size();

				// Rows are rebuilt here instead of through updateImport, because updateImport
				// returns early on an empty list and would leave the removed rows showing.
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
		// Sends the selected ids, or every queued id when nothing is selected, as one
		// space-separated string (see getImportSeries). The dialog is created once and then
		// reused.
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
		// Cancel runs the same path as Escape: cleanup, then dispose of the frame.
		btnCancel = new JButton(Resource.getUIEX("BTN_CANCEL")); //$NON-NLS-1$
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});

		/*-----------------------------*/
		JPanel imPanel = new JPanel();
		// Label across the top, table growing in the middle, and Remove, Import and Cancel along
		// the bottom row.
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

		// A single compound border instance is shared by all five panes.
		Border raised = BorderFactory.createRaisedBevelBorder();
		Border margin = BorderFactory.createEmptyBorder(10, 10, 10, 10);
		Border panelBorder = BorderFactory.createCompoundBorder(raised, margin);

		searchPanel = new JPanel();
		searchPanel.setBorder(panelBorder);
		// Search row on top, tag label and sort bar next, then tag panel beside the results, then
		// the page bar under the results.
		searchPanel.setLayout(new MigLayout("insets 0 0 0 0", "[][grow]", "[][][grow][]"));
		searchPanel.add(searchTop, "cell 0 0 2 1, growx");
		searchPanel.add(new JLabel(Resource.getUIEX("FRED_MAIN_LBL_TAGS")), "cell 0 1, growy, pad 4 0 0 0, wrap 2");
		searchPanel.add(searchTagPanel, "cell 0 2, growy");
		searchPanel.add(searchSortPanel, "cell 1 1, growx");
		searchPanel.add(plSearchSeries, "cell 1 2, grow");
		searchPanel.add(searchPagePanel, "cell 1 3, growx");

		categoryPanel = new JPanel();
		categoryPanel.setBorder(panelBorder);
		// Breadcrumbs with Go on top, category table next, then the tag panel beside the series
		// table with sort and page bars; the pane starts hidden.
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
		// hidemode 3 takes hidden components out of the layout, so the two sub-panels can occupy
		// the same cell and only the visible one takes space.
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
		// Three sub-panels share one cell; SourceWorker shows exactly one of them according to
		// curSourcePane.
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
		// The total label and the page bar share this cell; checkRlsCalendarButton makes one of
		// them visible at a time.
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

		// Item order matches the pane constants minus one, which the switch below relies on.
		JComboBox browseComb = new JComboBox<String>(browseBy);
		Font f = browseComb.getFont();
		// The combo box font is made two points larger than the default.
		browseComb.setFont(f.deriveFont(f.getSize() + 2f));

		JPanel combPanel = new JPanel();
		// Every pane sits in the same cell under the combo box; only the one selected is visible.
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
				// Each case hides the other panes, sets the frame's default button and replays the
				// pane's TAB trigger. Search and calendar only refresh their buttons on TAB;
				// category, release and source fetch their top level only while their list is
				// still empty.
				int idx = browseComb.getSelectedIndex();
				switch (idx) {
				case 0:
					searchPanel.setVisible(true);
					categoryPanel.setVisible(false);
					releasePanel.setVisible(false);
					sourcePanel.setVisible(false);
					rlsCalendarPanel.setVisible(false);
					stFrame.setDefaultButton(btnSearchSeries);
					tabAction.setTab(TAB_SEARCH);
					tabAction.setTrigger(SEARCH_TRIGGER_TAB);
					tabAction.doTask();
					break;
				case 1:
					searchPanel.setVisible(false);
					categoryPanel.setVisible(true);
					releasePanel.setVisible(false);
					sourcePanel.setVisible(false);
					rlsCalendarPanel.setVisible(false);
					stFrame.setDefaultButton(btnImport);
					tabAction.setTab(TAB_CATEGORY);
					tabAction.setCategoryId(curCategoryId);
					// The name becomes the category table header if CategoryWorker reloads the
					// level.
					tabAction.setCategoryName("Categories"); //$NON-NLS-1$
					tabAction.setTrigger(CATEGORY_TRIGGER_TAB);
					tabAction.doTask();
					break;

				case 2:
					searchPanel.setVisible(false);
					categoryPanel.setVisible(false);
					releasePanel.setVisible(true);
					sourcePanel.setVisible(false);
					rlsCalendarPanel.setVisible(false);
					stFrame.setDefaultButton(btnImport);
					tabAction.setTab(TAB_RELEASE);
					tabAction.setReleaseId(curReleaseId);
					tabAction.setTrigger(RELEASE_TRIGGER_TAB);
					tabAction.doTask();
					break;

				case 3:
					searchPanel.setVisible(false);
					categoryPanel.setVisible(false);
					releasePanel.setVisible(false);
					sourcePanel.setVisible(true);
					rlsCalendarPanel.setVisible(false);
					stFrame.setDefaultButton(btnImport);
					tabAction.setTab(TAB_SOURCE);
					tabAction.setSourceId(curSourceId);
					tabAction.setTrigger(SOURCE_TRIGGER_TAB);
					tabAction.doTask();
					break;

				case 4:
					searchPanel.setVisible(false);
					categoryPanel.setVisible(false);
					releasePanel.setVisible(false);
					sourcePanel.setVisible(false);
					rlsCalendarPanel.setVisible(true);
					stFrame.setDefaultButton(btnSearchRlsCalendar);
					tabAction.setTab(TAB_RLSCALENDAR);
					tabAction.setRCalendarId(curRlsCalendarId);
					tabAction.setTrigger(RLSCALENDAR_TRIGGER_TAB);
					tabAction.doTask();
					break;
				}
			}
		});

		/* ready */
		stPanel = new JPanel();
		// Status bar along the bottom; the workers set its text to Working..., Ready, No records
		// found or an error message.
		stPanel.setLayout(new BoxLayout(stPanel, BoxLayout.X_AXIS));
		stPanel.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		lblStatus = new JLabel("Ready"); //$NON-NLS-1$
		lblStatus.setHorizontalAlignment(SwingConstants.LEFT);
		stPanel.add(lblStatus);

		/*-----------------------------*/
		stFrame.getContentPane().setLayout(new MigLayout("insets 0 0 0 0, hidemode 1", "[grow]15[grow]", "[grow][fill]"));
		// Browse panes on the left, import list on the right, status bar spanning both columns
		// below.
		stFrame.getContentPane().add(combPanel, "cell 0 0, grow, pad 10 15 0 0");
		stFrame.getContentPane().add(imPanel, "cell 1 0, aligny top, grow, pad 10 0 -2 -15");

		// On macOS the status bar gets a small negative padding; elsewhere it spans both columns
		// unpadded.
		if (Platform.isMac()) {
			stFrame.getContentPane().add(stPanel, "cell 0 1 2 1, growx, pad -5 0 0 0");
		} else
			stFrame.getContentPane().add(stPanel, "cell 0 1 2 1, growx");

		// Capacities of 1000 match the row limit that every fetch requests; vCategory starts
		// smaller at 200.
		vSearchSeries = new Vector<Series>(1000);
		vCategory = new Vector<Category>(200);
		vCategorySeries = new Vector<Series>(1000);
		vRelease = new Vector<Release>(1000);
		vSource = new Vector<Source>(1000);
		vRlsCalendar = new Vector<Release>(1000);
		vImport = new Vector<Series>(1000);

		/* show */
		stFrame.setDefaultButton(btnSearchSeries);
		// Packs to the natural size, then uses that size as the minimum so the window cannot
		// shrink below its layout.
		stFrame.pack();
		stFrame.setMinimumSize(stFrame.getSize());
		UITools.centerOnParent(stFrame);
		stFrame.setVisible(true);
		// Focus starts in the keyword field; the Search button is the default button at start.
		tfSeriesKeywords.grabFocus();
	}

    /**
     * Enables the page bar only when results exist, lets setCurrentPage narrow the paging buttons
     * to the current position, then sets Describe for exactly one selected row and Add for one or
     * more. The last two calls must come after setAllEnable, which also turns those two buttons
     * on.
     */
    private void checkSearchButton() {
        if (vSearchSeries.size() > 0) searchPagePanel.setAllEnable(); else searchPagePanel.setAllDisable();
        searchPagePanel.setCurrentPage(searchPage);
        searchPagePanel.setDescribeEnabled(tblSearchSeries.getMainTable().getSelectedRowCount() == 1);
        searchPagePanel.setAddEnabled(tblSearchSeries.getMainTable().getSelectedRowCount() >= 1);
    }

    /**
     * Same sequence as checkSearchButton for the category series table and categoryPage.
     */
    private void checkCategoryButton() {
        if (vCategorySeries.size() > 0) categoryPagePanel.setAllEnable(); else categoryPagePanel.setAllDisable();
            categoryPagePanel.setCurrentPage(categoryPage);
        categoryPagePanel.setDescribeEnabled(tblCategorySeries.getMainTable().getSelectedRowCount() == 1);
        categoryPagePanel.setAddEnabled(tblCategorySeries.getMainTable().getSelectedRowCount() >= 1);
    }

    /**
     * Same sequence as checkSearchButton, testing vRelease, which holds the fetched series at this
     * level.
     */
    private void checkReleaseButton() {
        if (vRelease.size() > 0) releasePagePanel.setAllEnable(); else releasePagePanel.setAllDisable();
            releasePagePanel.setCurrentPage(releasePage);
        releasePagePanel.setDescribeEnabled(tblReleaseSeries.getMainTable().getSelectedRowCount() == 1);
        releasePagePanel.setAddEnabled(tblReleaseSeries.getMainTable().getSelectedRowCount() >= 1);
    }

    /**
     * Same sequence as checkSearchButton, testing vSource and the pane 3 series table.
     */
    private void checkSourceButton() {
        if (vSource.size() > 0) sourcePagePanel.setAllEnable(); else sourcePagePanel.setAllDisable();
            sourcePagePanel.setCurrentPage(sourcePage);
        sourcePagePanel.setDescribeEnabled(tblSourceSeries.getMainTable().getSelectedRowCount() == 1);
        sourcePagePanel.setAddEnabled(tblSourceSeries.getMainTable().getSelectedRowCount() >= 1);
    }

    /**
     * Works on whichever calendar sub-panel is visible. On the dated list it swaps the total label
     * for the page bar when there are more than 1000 releases and hides Describe and Add there; on
     * the series list it enables the bar when any series exist. With 2400 releases the bar shows,
     * and with 800 the label shows instead.
     */
    private void checkRlsCalendarButton() {
        if (rlsCalendarSubPanel1.isVisible()) {
            if (rlsCalendarTotal > 1000) {
                rlsCalendarPagePanel.setVisible(true);
                lblRlsCalendarTotal.setVisible(false);
                rlsCalendarPagePanel.setAllEnable();
                rlsCalendarPagePanel.setDescribeVisible(false);
                rlsCalendarPagePanel.setAddVisible(false);
            } else {
                rlsCalendarPagePanel.setVisible(false);
                lblRlsCalendarTotal.setVisible(true);
            }
            rlsCalendarPagePanel.setCurrentPage(curRlsCalendarOffset);
        } else {
            if (rlsCalendarSeriesTotal > 0) {
                rlsCalendarSeriesPagePanel.setAllEnable();
                rlsCalendarSeriesPagePanel.setDescribeVisible(true);
                rlsCalendarSeriesPagePanel.setAddVisible(true);
                rlsCalendarSeriesPagePanel.setDescribeEnabled(tblRlsCalendarSeries.getMainTable().getSelectedRowCount() == 1);
                rlsCalendarSeriesPagePanel.setAddEnabled(tblRlsCalendarSeries.getMainTable().getSelectedRowCount() >= 1);
            } else {
                rlsCalendarSeriesPagePanel.setAllDisable();
            }
            rlsCalendarSeriesPagePanel.setCurrentPage(rlsCalendarPage);
        }
    }

    //tab 1 - Search Series, 2 - Category Series, 3 - Release Series, 4 - Source Series, other - Release Calendar Series
    private JPopupMenu createSeriesRightClickMenu(final int tab) {
        // The table and row count are chosen once from the tab code. selRows is captured now, so
        // Import uses the selection as it was when the menu opened, while Add and Describe read
        // the table selection again when clicked.
        JPopupMenu popup = new JPopupMenu();
        JMenuItem item;
        boolean enabled;

        final JTable sTable;
        final int size;

        if (tab == TAB_SEARCH) {
            sTable = tblSearchSeries.getMainTable();
            size = vSearchSeries.size();
        } else if (tab == TAB_CATEGORY) {
            sTable = tblCategorySeries.getMainTable();
            size = vCategorySeries.size();
        } else if (tab == TAB_RELEASE) {
            sTable = tblReleaseSeries.getMainTable();
            size = vRelease.size();
        } else if (tab == TAB_SOURCE) {
            sTable = tblSourceSeries.getMainTable();
            size = vSource.size();
        } else {
            sTable = tblRlsCalendarSeries.getMainTable();
            size = vRlsCalendar.size();
        }

        final int[] selRows = sTable.getSelectedRows();


        //Add Series Item
        item = new JMenuItem(Resource.getMenu("FRED_MAIN_POPUP_ADD_SERIES"));
        // Adds the rows selected at click time from the list that backs this tab, then redraws the
        // import table.
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (tab == TAB_SEARCH) addSeriesToImport(vSearchSeries, tblSearchSeries.getMainTable().getSelectedRows());
                else if (tab == TAB_CATEGORY) addSeriesToImport(vCategorySeries, tblCategorySeries.getMainTable().getSelectedRows());
                else if (tab == TAB_RELEASE) addSeriesToImport(vRelease, tblReleaseSeries.getMainTable().getSelectedRows());
                else if (tab == TAB_SOURCE) addSeriesToImport(vSource, tblSourceSeries.getMainTable().getSelectedRows());
                else addSeriesToImport(vRlsCalendar, tblRlsCalendarSeries.getMainTable().getSelectedRows());
                updateImport();
            }
        });
        enabled = true;
        // Add is enabled only when at least one row was selected when the menu opened.
        if (selRows.length < 1) enabled = false;
        item.setEnabled(enabled);
        popup.add(item);
        popup.addSeparator();

        //Describe Series Item
        enabled = false;
        item = new JMenuItem(Resource.getMenu("FRED_MAIN_POPUP_DESCRIBE_SERIES"));
        // Reuses an open, not-cancelled dialog; otherwise builds one from the single selected row
        // of this tab's table.
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (seriesDlg == null) {
                    if (tab == TAB_SEARCH) seriesDlg = new FredSeriesUI(stFrame, vSearchSeries.get(tblSearchSeries.getMainTable().getSelectedRow()));
                    else if (tab == TAB_CATEGORY) seriesDlg = new FredSeriesUI(stFrame, vCategorySeries.get(tblCategorySeries.getMainTable().getSelectedRow()));
                    else if (tab == TAB_RELEASE) seriesDlg = new FredSeriesUI(stFrame, (Series) vRelease.get(tblReleaseSeries.getMainTable().getSelectedRow()));
                    else if (tab == TAB_SOURCE) seriesDlg = new FredSeriesUI(stFrame, (Series) vSource.get(tblSourceSeries.getMainTable().getSelectedRow()));
                    else seriesDlg = new FredSeriesUI(stFrame, (Series) vRlsCalendar.get(tblRlsCalendarSeries.getMainTable().getSelectedRow()));
                    UITools.centerOnParent(seriesDlg);
                }
                seriesDlg.setVisible(true);
                if (seriesDlg.isCanceled()) seriesDlg = null;
            }
        });
        enabled = true;
        // Describe needs exactly one selected row.
        if (selRows.length != 1) enabled = false;
        item.setEnabled(enabled);
        popup.add(item);

        //Import Series Item
        item = new JMenuItem(Resource.getMenu("FRED_MAIN_POPUP_IMPORT_SERIES"));
        // Joins the ids of the captured rows with spaces and trims the trailing one, so two rows
        // with ids A and B give "A B".
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                String imStr = "";
                for (int i = 0; i < selRows.length; i++) {
                    if (tab == TAB_SEARCH) imStr += vSearchSeries.get(selRows[i]).getId() + " ";
                    else if (tab == TAB_CATEGORY) imStr += vCategorySeries.get(selRows[i]).getId() + " ";
                    else if (tab == TAB_RELEASE) imStr += ((Series) vRelease.get(selRows[i])).getId() + " ";
                    else if (tab == TAB_SOURCE) imStr += ((Series) vSource.get(selRows[i])).getId() + " ";
                    else imStr += ((Series) vRlsCalendar.get(selRows[i])).getId() + " ";
                }
                if (importDlg == null) {
                    importDlg = new FredImportUI(stFrame, imStr.trim());
                    UITools.centerOnParent(importDlg);
                }
                else importDlg.setSeries(imStr.trim());
                importDlg.setVisible(true);
            }
        });
        enabled = true;
        if (selRows.length < 1) enabled = false;
        item.setEnabled(enabled);
        popup.add(item);

        //Select All Item
        popup.addSeparator();
        item = new JMenuItem(Resource.getMenu("FRED_MAIN_POPUP_SELECT_ALL"));
        item.setEnabled(true);
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Selects rows 0 to size - 1, where size is the list length captured when the menu
                // opened; with an empty list nothing happens.
                if (size > 0) sTable.setRowSelectionInterval(0, size - 1);
            }
        });
        popup.add(item);

        return popup;
    }

    /**
     * Same layout as the series menu but over vImport. Remove rebuilds the table directly, so
     * emptying the list also empties the table.
     */
    private JPopupMenu createImportRightClickMenu() {
        JPopupMenu popup = new JPopupMenu();
        JMenuItem item;
        boolean enabled;
        
        final JTable imTable = tblImport.getMainTable();
        final int[] selRows = imTable.getSelectedRows();

        //Remove Series Item
        item = new JMenuItem(Resource.getMenu("FRED_MAIN_POPUP_REMOVE_SERIES"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Removes from the highest captured index down so the remaining indices stay
                // valid.
                for (int i = selRows.length - 1; i >= 0; i--) vImport.remove(selRows[i]);

                int nRows = vImport.size();

                String[][] data = new String[nRows][2];

                for (int i = 0; i < nRows; i++) {
                    data[i][0] = vImport.get(i).getTitle();
                    data[i][1] = vImport.get(i).getId();
                }

                tblImport.setTableData(data, 0);
            }
        });
        enabled = true;
        if (selRows.length < 1) enabled = false;
        item.setEnabled(enabled);
        popup.add(item);
        popup.addSeparator();

        //Describe Series Item
        item = new JMenuItem(Resource.getMenu("FRED_MAIN_POPUP_DESCRIBE_SERIES"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (seriesDlg == null) {
                    // Builds the dialog from the import row selected now; the item is enabled only
                    // for exactly one selected row.
                    seriesDlg = new FredSeriesUI(stFrame, vImport.get(imTable.getSelectedRow()));
                    UITools.centerOnParent(seriesDlg);
                }
                seriesDlg.setVisible(true);
                if (seriesDlg.isCanceled()) seriesDlg = null;
            }
        });
        enabled = true;
        if (selRows.length != 1) enabled = false;
        item.setEnabled(enabled);
        popup.add(item);

        //Import Series Item
        item = new JMenuItem(Resource.getMenu("FRED_MAIN_POPUP_IMPORT_SERIES"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                String imStr = "";
                // Space-joined ids of the rows selected when the menu opened.
                for (int i = 0; i < selRows.length; i++) imStr += vImport.get(selRows[i]).getId() + " ";
                if (importDlg == null) {
                    importDlg = new FredImportUI(stFrame, imStr.trim());
                    UITools.centerOnParent(importDlg);
                }
                else importDlg.setSeries(imStr.trim());
                importDlg.setVisible(true);
            }
        });
        enabled = true;
        if (selRows.length < 1) enabled = false;
        item.setEnabled(enabled);
        popup.add(item);

        //Select All Item
        popup.addSeparator();
        item = new JMenuItem(Resource.getMenu("FRED_MAIN_POPUP_SELECT_ALL"));
        item.setEnabled(true);
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (vImport.size() > 0) imTable.setRowSelectionInterval(0, vImport.size() - 1);
            }
        });
        popup.add(item);

        return popup;
    }
    //tab 1 - Search Tag, 2 - Category Tag, 3 - Release Tag, 4 - Source Tag, other - Release Calendar Tag
    private JPopupMenu createTagsRightClickMenu(final int tab) {
        JPopupMenu popup = new JPopupMenu();
        JMenuItem item;

        // A single item that does the same as the pane's Add button: the selected tag two levels
        // below the root joins the filters and page 1 is refetched.
        item = new JMenuItem(Resource.getMenu("FRED_MAIN_POPUP_ADD_TO_FILTER"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (tab == TAB_SEARCH) {
                    TreePath tp = searchTagPanel.getTree().getSelectionPath();
                    if (tp != null && tp.getPathCount() == 3) {
                        searchTagPanel.getListModel().addElement(tp.getLastPathComponent().toString());
                        searchPage = 1;
                        tabAction.setTab(TAB_SEARCH);
                        tabAction.setTrigger(SEARCH_TRIGGER_TAG);
                        tabAction.doTask();
                        searchPagePanel.setCurrentPage(1);
                        searchTagPanel.checkAddEnabled();
                    }
                } else if (tab == TAB_CATEGORY) {
                    TreePath tp = categoryTagPanel.getTree().getSelectionPath();
                    if (tp != null && tp.getPathCount() == 3) {
                        categoryTagPanel.getListModel().addElement(tp.getLastPathComponent().toString());
                        categoryPage = 1;
                        tabAction.setTab(TAB_CATEGORY);
                        tabAction.setCategoryId(curCategoryId);
                        tabAction.setCategoryName("");
                        tabAction.setTrigger(CATEGORY_TRIGGER_TAG);
                        tabAction.doTask();
                        categoryPagePanel.setCurrentPage(1);
                        categoryTagPanel.checkAddEnabled();
                    }
                } else if (tab == TAB_RELEASE) {
                    TreePath tp = releaseTagPanel.getTree().getSelectionPath();
                    if (tp != null && tp.getPathCount() == 3) {
                        releaseTagPanel.getListModel().addElement(tp.getLastPathComponent().toString());
                        releasePage = 1;
                        tabAction.setTab(TAB_RELEASE);
                        tabAction.setReleaseId(curReleaseId);
                        tabAction.setTrigger(RELEASE_TRIGGER_TAG);
                        tabAction.doTask();
                        releasePagePanel.setCurrentPage(1);
                        releaseTagPanel.checkAddEnabled();
                    }
                } else if (tab == TAB_SOURCE) {
                    TreePath tp = sourceTagPanel.getTree().getSelectionPath();
                    if (tp != null && tp.getPathCount() == 3) {
                        sourceTagPanel.getListModel().addElement(tp.getLastPathComponent().toString());
                        sourcePage = 1;
                        tabAction.setTab(TAB_SOURCE);
                        tabAction.setSourceId(curSourceId);
                        tabAction.setTrigger(SOURCE_TRIGGER_TAG);
                        tabAction.doTask();
                        sourcePagePanel.setCurrentPage(1);
                        sourceTagPanel.checkAddEnabled();
                    }
                } else {
                    TreePath tp = rlsCalendarTagPanel.getTree().getSelectionPath();
                    if (tp != null && tp.getPathCount() == 3) {
                        rlsCalendarTagPanel.getListModel().addElement(tp.getLastPathComponent().toString());
                        rlsCalendarPage = 1;
                        tabAction.setTab(TAB_RLSCALENDAR);
                        tabAction.setRCalendarId(curRlsCalendarId);
                        tabAction.setTrigger(RLSCALENDAR_TRIGGER_TAG);
                        tabAction.doTask();
                        rlsCalendarPagePanel.setCurrentPage(1);
                        rlsCalendarTagPanel.checkAddEnabled();
                    }
                }
            }
        });
        popup.add(item);

        return popup;
    }

    private JPopupMenu createTagFilterRightClickMenu(final int tab) {
        // Selected filter indices are captured when the menu opens. Remove is enabled only when
        // some are selected, and Remove all is always enabled.
        JPopupMenu popup = new JPopupMenu();
        final int[] selTagFilters;
        final int selSize;
        if (tab == TAB_SEARCH) {
            selTagFilters = searchTagPanel.getListTag().getSelectedIndices();
            selSize = selTagFilters.length;
        }
        else if (tab == TAB_CATEGORY) {
            selTagFilters = categoryTagPanel.getListTag().getSelectedIndices();
            selSize = selTagFilters.length;
        }
        else if (tab == TAB_RELEASE) {
            selTagFilters = releaseTagPanel.getListTag().getSelectedIndices();
            selSize = selTagFilters.length;
        }
        else if (tab == TAB_SOURCE) {
            selTagFilters = sourceTagPanel.getListTag().getSelectedIndices();
            selSize = selTagFilters.length;
        }
        else {
            selTagFilters = rlsCalendarTagPanel.getListTag().getSelectedIndices();
            selSize = selTagFilters.length;
        }

        JMenuItem item = new JMenuItem(Resource.getMenu("FRED_MAIN_POPUP_REMOVE_FROM_FILTER"));
        item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    if (tab == TAB_SEARCH) {
                        // Removes from the highest captured index down, resets to page 1 and
                        // refetches with the pane's tag trigger.
                        for (int i = selSize - 1; i >= 0; i--) {
                            searchTagPanel.getListModel().removeElementAt(selTagFilters[i]);
                        }
                        searchPage = 1;
                        tabAction.setTab(TAB_SEARCH);
                        tabAction.setTrigger(SEARCH_TRIGGER_TAG);
                        tabAction.doTask();
                        searchPagePanel.setCurrentPage(searchPage);
                        searchTagPanel.checkDeleteEnabled();
                    }
                    else if (tab == TAB_CATEGORY) {
                        for (int i = selSize - 1; i >= 0; i--) {
                            categoryTagPanel.getListModel().removeElementAt(selTagFilters[i]);
                        }
                        categoryPage = 1;
                        tabAction.setTab(TAB_CATEGORY);
                        tabAction.setCategoryId(curCategoryId);
                        tabAction.setCategoryName("");
                        tabAction.setTrigger(CATEGORY_TRIGGER_TAG);
                        tabAction.doTask();
                        categoryPagePanel.setCurrentPage(categoryPage);
                        categoryTagPanel.checkDeleteEnabled();
                    }
                    else if (tab == TAB_RELEASE) {
                        for (int i = selSize - 1; i >= 0; i--) {
                            releaseTagPanel.getListModel().removeElementAt(selTagFilters[i]);
                        }
                        releasePage = 1;
                        tabAction.setTab(TAB_RELEASE);
                        tabAction.setReleaseId(curReleaseId);
                        tabAction.setTrigger(RELEASE_TRIGGER_TAG);
                        tabAction.doTask();
                        releasePagePanel.setCurrentPage(releasePage);
                        releaseTagPanel.checkDeleteEnabled();
                    }
                    else if (tab == TAB_SOURCE) {
                        for (int i = selSize - 1; i >= 0; i--) {
                            sourceTagPanel.getListModel().removeElementAt(selTagFilters[i]);
                        }
                        sourcePage = 1;
                        tabAction.setTab(TAB_SOURCE);
                        tabAction.setSourceId(curSourceId);
                        tabAction.setTrigger(SOURCE_TRIGGER_TAG);
                        tabAction.doTask();
                        sourcePagePanel.setCurrentPage(sourcePage);
                        sourceTagPanel.checkDeleteEnabled();
                    }
                    else {
                        for (int i = selSize - 1; i >= 0; i--) {
                            rlsCalendarTagPanel.getListModel().removeElementAt(selTagFilters[i]);
                        }
                        rlsCalendarPage = 1;
                        tabAction.setTab(TAB_RLSCALENDAR);
                        tabAction.setRCalendarId(curRlsCalendarId);
                        tabAction.setTrigger(RLSCALENDAR_TRIGGER_TAG);
                        tabAction.doTask();
                        rlsCalendarPagePanel.setCurrentPage(rlsCalendarPage);
                        rlsCalendarTagPanel.checkDeleteEnabled();
                    }
                }
            });

        boolean enabled = false;
        if (selSize > 0) enabled = true;
        item.setEnabled(enabled);
        popup.add(item);

        item = new JMenuItem(Resource.getMenu("FRED_MAIN_POPUP_REMOVE_ALL"));
        item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    if (tab == TAB_SEARCH) {
                        // Clears every filter and refetches page 1 with the tag trigger, so the
                        // series list returns to the unfiltered result.
                        searchTagPanel.getListModel().removeAllElements();
                        searchPage = 1;
                        tabAction.setTab(TAB_SEARCH);
                        tabAction.setTrigger(SEARCH_TRIGGER_TAG);
                        tabAction.doTask();
                        searchPagePanel.setCurrentPage(searchPage);
                        searchTagPanel.checkDeleteEnabled();
                    }
                    else if (tab == TAB_CATEGORY) {
                        categoryTagPanel.getListModel().removeAllElements();
                        categoryPage = 1;
                        tabAction.setTab(TAB_CATEGORY);
                        tabAction.setCategoryId(curCategoryId);
                        tabAction.setCategoryName("");
                        tabAction.setTrigger(CATEGORY_TRIGGER_TAG);
                        tabAction.doTask();
                        categoryPagePanel.setCurrentPage(categoryPage);
                        categoryTagPanel.checkDeleteEnabled();
                    }
                    else if (tab == TAB_RELEASE) {
                        releaseTagPanel.getListModel().removeAllElements();
                        releasePage = 1;
                        tabAction.setTab(TAB_RELEASE);
                        tabAction.setReleaseId(curReleaseId);
                        tabAction.setTrigger(RELEASE_TRIGGER_TAG);
                        tabAction.doTask();
                        releasePagePanel.setCurrentPage(releasePage);
                        releaseTagPanel.checkDeleteEnabled();
                    }
                    else if (tab == TAB_SOURCE) {
                        sourceTagPanel.getListModel().removeAllElements();
                        sourcePage = 1;
                        tabAction.setTab(TAB_SOURCE);
                        tabAction.setSourceId(curSourceId);
                        tabAction.setTrigger(SOURCE_TRIGGER_TAG);
                        tabAction.doTask();
                        sourcePagePanel.setCurrentPage(sourcePage);
                        sourceTagPanel.checkDeleteEnabled();
                    }
                    else {
                        rlsCalendarTagPanel.getListModel().removeAllElements();
                        rlsCalendarPage = 1;
                        tabAction.setTab(TAB_RLSCALENDAR);
                        tabAction.setRCalendarId(curRlsCalendarId);
                        tabAction.setTrigger(RLSCALENDAR_TRIGGER_TAG);
                        tabAction.doTask();
                        rlsCalendarPagePanel.setCurrentPage(rlsCalendarPage);
                        rlsCalendarTagPanel.checkDeleteEnabled();
                    }
                }
            });
        item.setEnabled(true);
        popup.add(item);

        return popup;
    }

    /**
     * Maps a localized sort-key label back to the order_by value passed to Fred2Stata by comparing
     * it with the same resource strings that filled the combo box. A label that matches none of
     * them, as well as the popularity label, yields popularity.
     */
    private String getSeriesOrderby(String order) {
        String ret = "popularity";
        if (order.equals(Resource.getUIEX("FRED_MAIN_SERIES_ORDER_UPDATED"))) {
            ret = "last_updated";
        }
        else if (order.equals(Resource.getUIEX("FRED_MAIN_SERIES_ORDER_ID"))) {
            ret = "series_id";
        }
        else if (order.equals(Resource.getUIEX("FRED_MAIN_SERIES_ORDER_TITLE"))) {
            ret = "title";
        }
        else if (order.equals(Resource.getUIEX("FRED_MAIN_SERIES_ORDER_FREQ"))) {
            ret = "frequency";
        }
        else if (order.equals(Resource.getUIEX("FRED_MAIN_SERIES_ORDER_OBSEND"))) {
            ret = "observation_end";
        }
        else if (order.equals(Resource.getUIEX("FRED_MAIN_SERIES_ORDER_OBSSTRT"))) {
            ret = "observation_start";
        }
        else if (order.equals(Resource.getUIEX("FRED_MAIN_SERIES_ORDER_UNITS"))) {
            ret = "units";
        }
        else if (order.equals(Resource.getUIEX("FRED_MAIN_SERIES_ORDER_SEASADJ"))) {
            ret = "seasonal_adjustment";
        }
        else {
            ret = "popularity";
        }

        return ret;
    }

    /**
     * Only the descending label maps to desc; any other label gives asc.
     */
    public String getSeriesSortOrder(String sorder) {
        String ret = "asc";
        if (sorder.equals(Resource.getUIEX("FRED_MAIN_SORT_ORDER_DESCEND"))) {
            ret = "desc";
        }
        return ret;
    }

    /**
     * Expects a negative code, the form in which Fred2Stata totals report failure; workers holding
     * a positive status pass 0 - status. Codes other than IO, XML parse, timeout and API key leave
     * the status text unchanged.
     */
    public void setErrorStatus(int status) {
        if (status == -Fred2Stata.ERR_IO || status == -Fred2Stata.ERR_XML_PARSE) {
            lblStatus.setText(Resource.getUIEX("FRED_MAIN_COMMUNICATION_ERROR"));
        } else if (status == -Fred2Stata.ERR_TIMEOUT) {
            lblStatus.setText(Resource.getUIEX("FRED_MAIN_CONNECTION_TIMEOUT"));
        } else if (status == -Fred2Stata.ERR_API_KEY) {
            lblStatus.setText(Resource.getUIEX("FRED_MAIN_FRED_KEY_INVALID"));
        }
    }

    /**
     * Field initializers run on the event thread when TabAction builds the worker. They snapshot
     * keywords, sort choices, the tag model and the offset before the background fetch; for
     * example, searchPage 3 gives offset 2000.
     */
    class SearchWorker extends SwingWorker<Object, Object> {
        String search_text = tfSeriesKeywords.getText().trim();
        String search_type = "full_text";
        final Long limit = 1000L;
        String order_by = getSeriesOrderby(searchSortPanel.getSortBy().getSelectedItem().toString());
        String sort_order = getSeriesSortOrder(searchSortPanel.getSortOrder().getSelectedItem().toString());
        String[][] data;
        int trows = 0;
        int srows = 0;
        String tags = "";
        Long offset = (searchPage - 1) * limit;
        DefaultListModel<String> listTagModel = searchTagPanel.getListModel();
        Vector<Tag> vTag = null;
        Vector<Series> vFound = new Vector<Series>(1000);
        FredTreeUI trTag = searchTagPanel.getTree();
        int trigger;

        public SearchWorker(int trigger) {
            this.trigger = trigger;
            // TAB only refreshes the buttons; doInBackground and done return at once, so nothing
            // is fetched.
            if (trigger == SEARCH_TRIGGER_TAB) {
                checkSearchButton();
                return;
            }
            if (rdbtnSeriesId.isSelected()) search_type = "series_id";
            // Page, sort and tag triggers keep the filter list and join it as tag1;tag2. A new
            // search clears the list, so tags chosen for an earlier query are not applied.
            if (trigger != SEARCH_TRIGGER_TAB && trigger != SEARCH_TRIGGER_SEARCH) {
                trows = listTagModel.size();
                if (trows > 0) {
                    for (int i = 0; i < trows; i++) {
                        if (i == 0) {
                            tags = listTagModel.getElementAt(i);
                        }
                        else {
                            tags = tags + ";" + listTagModel.getElementAt(i);
                        }
                    }
                }
            }
            else {
                /* Update series tag */
                listTagModel.removeAllElements();
            }
            // An empty join is sent as null rather than an empty string.
            if (tags.length() == 0) tags = null;
            lblStatus.setText("Working...");
        }

        @Override
        protected Object doInBackground() throws Exception {
            if (trigger == SEARCH_TRIGGER_TAB) {return null;}
            // Results go into the local vFound off the event thread; the shared vSearchSeries is
            // replaced only in done, on the event thread.
            searchSeriesTotal = Fred2Stata._getSeriesSearch2(search_text,search_type,limit,offset,order_by,sort_order,tags,vFound);
            if (searchSeriesTotal < 0) return null;
            srows = vFound.size();
            // The tag tree is refetched for new searches and tag changes but not for paging or
            // sorting. Up to 1000 tags are requested, ordered by series_count descending and
            // narrowed by the active filters.
            if (srows > 0 && trigger != SEARCH_TRIGGER_PAGE_SORT) {
                vTag = new Vector<Tag>(1000);
                Fred2Stata._getSeriesSearchTag2(search_text,1000L,0L,"series_count","desc",tags,vTag);
            }
            return null;
        }

        @Override
        protected void done() {
            if (trigger == SEARCH_TRIGGER_TAB) {return;}
            // vSearchSeries is replaced even after a failure, in which case vFound holds whatever
            // the failed call left, possibly nothing.
            vSearchSeries.clear();
            vSearchSeries.addAll(vFound);
            if (searchSeriesTotal < 0) {
                setErrorStatus((int)searchSeriesTotal);
                checkSearchButton();
                trTag.restore();
                return;
            }
            if (srows > 0) {
                data = new String [srows][3];
                for (int i = 0; i < srows; i++) {
                    data[i][0] = vSearchSeries.get(i).getId();
                    data[i][1] = vSearchSeries.get(i).getTitle();
                    data[i][2] = vSearchSeries.get(i).getFrequency();
                }
                tblSearchSeries.setTableData(data, searchPage - 1);
                searchPagePanel.setTotal(searchSeriesTotal);
                if (trigger != SEARCH_TRIGGER_PAGE_SORT) {
                    // vTag was created in doInBackground under the same rows-found and
                    // not-page-sort condition, so it is non-null here.
                    trTag.updateView(vTag);
                    vTag.clear();
                }
                lblStatus.setText("Ready");
            }
            else {
                // No matches: the table is emptied, the total set to 0 and the tag tree restored.
                lblStatus.setText("No records found");
                tblSearchSeries.setTableData((String[][]) null, 0);
                searchPagePanel.setTotal(0L);
                trTag.restore();
            }
            checkSearchButton();
        }
    }

	/**
	 * For TAB and NAVIGATION, fetches the category's children; if there are none, its related
	 * categories; if neither exists, the level is a leaf (endCategory) and the table keeps the
	 * previous list. Series and their tags are then fetched for the category unless the list shown
	 * came from related categories.
	 */
	class CategoryWorker extends SwingWorker<Object, Object>{
		String[][] data=null;
		int status=0;

		int crows=0;//category.size()
		int trows=0;//treenode.size()
		int srows=0;//series.size()

		String order_by=getSeriesOrderby(categorySortPanel.getSortBy().getSelectedItem().toString());
		String sort_order=getSeriesSortOrder(categorySortPanel.getSortOrder().getSelectedItem().toString());

		/**
		 * Page 2 gives offset 1000.
		 */
		final Long offset=(long) (categoryPage-1)*1000;

		String tags="";
		Vector<Tag> vTag=null;
		DefaultListModel<String> listTagModel=categoryTagPanel.getListModel();
		FredTreeUI trTag=categoryTagPanel.getTree();

		int trigger=0;
		long category_id;
		String category_name;
		boolean hasRelated=false;

		public CategoryWorker(long category_id, String category_name, int trigger){
			this.trigger=trigger;
			this.category_id=category_id;
			this.category_name=category_name;

			crows=vCategory.size();
			// Returning to the pane while a level is cached only refreshes the buttons; tags stay
			// as they are.
			if(trigger==CATEGORY_TRIGGER_TAB&&crows>0){//double click
				checkCategoryButton();
				lblStatus.setText("Ready");
				return;
			}

			// Moving to a level clears the filters, while tag, page and sort triggers join them
			// with semicolons.
			if(trigger==CATEGORY_TRIGGER_TAB||trigger==CATEGORY_TRIGGER_NAVIGATION){//going down
				listTagModel.removeAllElements();
			}else{//get series by tag order by series_count desc Limit 1000...
				trows=listTagModel.size();
				if(trows>0){
					for(int i=0;i<trows;i++){
						if(i==0){
							tags=listTagModel.getElementAt(i);
						}else{
							tags+=";"+listTagModel.getElementAt(i);
						}
					}
				}
			}

			if(tags.length()==0){
				tags=null;
			}

			lblStatus.setText("Working...");
		}

		@Override
		protected Object doInBackground() throws Exception {
			// With a cached level nothing is fetched, but done still redraws both tables from the
			// cached Vectors.
			if(trigger==CATEGORY_TRIGGER_TAB&&crows>0){//double click
				return null;
			}

			//down
			if(trigger==CATEGORY_TRIGGER_TAB||trigger==CATEGORY_TRIGGER_NAVIGATION){
				//get category's children
				Vector<Category> vTempCategory=new Vector<Category>(200);
				// This call reports failure as a positive status, unlike the series calls, which
				// return a negative total; done negates it for setErrorStatus.
				status=Fred2Stata._getCategoryChildren2(category_id, vTempCategory);
				if(status>0){
					return null;
				}
				crows=vTempCategory.size();
				if(crows>0){
					// vCategory is replaced only when the new list is non-empty, so a leaf keeps
					// the previous level on screen.
					vCategory.clear();
					for(int i=0;i<crows;i++){
						vCategory.add(i, vTempCategory.get(i));
					}

					endCategory=false;
					hasRelated=false;
				}else{
					status=Fred2Stata._getCategoryRelated2(category_id, vTempCategory);

					if(status>0){
						return null;
					}
					crows=vTempCategory.size();
					if(crows>0){
						vCategory.clear();
						for(int i=0;i<crows;i++){
							vCategory.add(i, vTempCategory.get(i));
						}

						endCategory=false;
						// Related categories are shown in place of children, and the series fetch
						// below is skipped for this category.
						hasRelated=true;
					}else{
						endCategory=true;
					}
				}

				vTempCategory.clear();
			}

			// curCategoryId follows the category just loaded, so later tag, sort and page handlers
			// request the same category.
			curCategoryId=category_id;
			vCategorySeries.clear();
			// When the list came from related categories, vCategorySeries stays empty after the
			// clear and done empties the series table.
			if(hasRelated==false){
				categorySeriesTotal=Fred2Stata._getCategorySeries2(category_id, (long)1000, offset, order_by, sort_order, tags, vCategorySeries);

				if(categorySeriesTotal<0){
					return null;
				}

				srows=vCategorySeries.size();
				// The tag tree is refetched except for page and sort changes.
				if(srows>0&&trigger!=CATEGORY_TRIGGER_PAGE_SORT){
					vTag=new Vector<Tag>(1000);
					Fred2Stata._getCategoryTag2(category_id, tags, null, 1000L, 0L, "series_count", "desc", vTag);
				}
			}

			return null;
		}

		@Override
		protected void done(){
			// The category table and its header are redrawn only for TAB and NAVIGATION; the
			// header takes category_name.
			if(trigger==CATEGORY_TRIGGER_TAB||trigger==CATEGORY_TRIGGER_NAVIGATION){
				if(status>0){
					setErrorStatus(0-status);
					return;
				}

				if(crows>0){
					data=new String[crows][1];
					for(int i=0;i<crows;i++){
						data[i][0]=vCategory.get(i).getName();
					}

					tblCategory.setTableData(data, 0);
					tblCategory.getMainTable().getTableHeader().getColumnModel().getColumn(0).setHeaderValue(category_name);
					tblCategory.getMainTable().getTableHeader().repaint();
				}

				// Go is disabled because any selection referred to rows of the previous table.
				btnCategoryGo.setEnabled(false);
			}

			if(categorySeriesTotal<0){
				setErrorStatus((int)categorySeriesTotal);
				checkCategoryButton();
				trTag.restore();
				return;
			}

			srows=vCategorySeries.size();
			if(srows>0){
				data=new String[srows][3];
				for(int i=0;i<srows;i++){
					data[i][0]=vCategorySeries.get(i).getId();
					data[i][1]=vCategorySeries.get(i).getTitle();
					data[i][2]=vCategorySeries.get(i).getFrequency();
				}

				tblCategorySeries.setTableData(data, categoryPage-1);
				categoryPagePanel.setTotal(categorySeriesTotal);

				// The tag tree is updated for navigation and tag changes; TAB and page-sort leave
				// it as it was.
				if(trigger!=CATEGORY_TRIGGER_PAGE_SORT&&trigger!=CATEGORY_TRIGGER_TAB){
					trTag.updateView(vTag);
					vTag.clear();
				}
			}else{
				tblCategorySeries.setTableData((String[][])null, 0);
				trTag.restore();
			}

			lblStatus.setText("Ready");

			checkCategoryButton();

			// Remembered for the Go-button check in the category table listener.
			lastCategoryId=category_id;

			super.done();
		}
	}

	/**
	 * Release id -1 shows and fills the release list; any other id shows the series of that
	 * release. Both levels share vRelease, which is cleared before each fetch.
	 */
	class ReleaseWorker extends SwingWorker<Object, Object>{
		//get release data when tableData=null and dbclk on trees' node
		String[][] data=null;

		int status=0;

		int rrows=0;//release.size()
		int trows=0;//treenode.size()
		int srows=0;//series.size()

		String tags="";
		Long release_id;
		int trigger=0;//1,2- get releases, otherwise get the release's series

		Long offset=(long) (releasePage-1)*1000;

		String order_by=getSeriesOrderby(releaseSortPanel.getSortBy().getSelectedItem().toString());
		String sort_order=getSeriesSortOrder(releaseSortPanel.getSortOrder().getSelectedItem().toString());

		Vector<Tag> vTag=null;
		DefaultListModel<String> listTagModel=releaseTagPanel.getListModel();
		FredTreeUI trTag=releaseTagPanel.getTree();


		public ReleaseWorker(Long release_id, int trigger){
			this.release_id=release_id;
			this.trigger=trigger;

			// The sub-panel is switched on the event thread before any fetch, so the level shown
			// follows the id immediately.
			if(release_id==-1){
				releaseSubPanel1.setVisible(true);
				releaseSubPanel2.setVisible(false);
			}else{
				releaseSubPanel1.setVisible(false);
				releaseSubPanel2.setVisible(true);

				checkReleaseButton();
			}

			// Returning to the pane with a cached list does not fetch anything.
			if(trigger==RELEASE_TRIGGER_TAB&&vRelease.size()>0){//dbclk, without getting data from web
				lblStatus.setText("Ready");
				return;
			}

			// Moving to a level clears the filters, while tag, page and sort triggers join them
			// with semicolons.
			if(trigger==RELEASE_TRIGGER_TAB||trigger==RELEASE_TRIGGER_HOME||trigger==RELEASE_TRIGGER_NAVIGATION){
				listTagModel.removeAllElements();
			}else{//dbclk, do the searching
				trows=listTagModel.size();
				if(trows>0){
					for(int i=0;i<trows;i++){
						if(i==0){
							tags=listTagModel.getElementAt(i);
						}else{
							tags+=";"+listTagModel.getElementAt(i);
						}
					}
				}
			}

			if(tags.length()==0){
				tags=null;
			}

			lblStatus.setText("Working...");
			// The series table is emptied at once so old rows do not stay visible during the
			// fetch.
			tblReleaseSeries.setTableData((String[][])null, 0);
		}

		@Override
		protected Object doInBackground() throws Exception {
			if(trigger==RELEASE_TRIGGER_TAB&&vRelease.size()>0){//dbclk- >go back
				return null;
			}

			vRelease.clear();
			
			if(trigger==RELEASE_TRIGGER_TAB||trigger==RELEASE_TRIGGER_HOME){//dbclk +go
				// Up to 1000 releases ordered by name ascending from offset 0; the list level has
				// no paging.
				status= Fred2Stata._getReleases2(1000L, 0L, "name", "asc", vRelease);

				if(status>0){
					return null;
				}
			}else{
				// A negative total reports failure; a positive one triggers the tag fetch unless
				// only the page or sort changed.
				releaseSeriesTotal= Fred2Stata._getReleaseSeries2(release_id, 1000L, offset, order_by, sort_order, tags, vRelease);

				if(releaseSeriesTotal<0){
					return null;
				}
				if(releaseSeriesTotal>0&&trigger!=RELEASE_TRIGGER_PAGE_SORT){
					vTag=new Vector<Tag>(1000);

					Fred2Stata._getReleaseTag2(release_id, tags, null, 1000L, 0L, "series_count", "desc", vTag);
				}
			}
			return null;
		}

		@Override
		protected void done(){
			if(trigger==RELEASE_TRIGGER_TAB||trigger==RELEASE_TRIGGER_HOME){//dbclk- STATUS ONLY
				if(status>0){
					setErrorStatus(0-status);
					return;
				}

				// On TAB, a positive releaseSeriesTotal means the series level was loaded last, so
				// the list table is not redrawn.
				if(trigger==RELEASE_TRIGGER_TAB&&releaseSeriesTotal>0){
					return;
				}
				rrows=vRelease.size();
				if(rrows>0){
					data= new String[rrows][1];
					for(int i=0;i<rrows;i++){
						data[i][0]=((Release)vRelease.get(i)).getName();
					}

					tblRelease.setTableData(data, 0);
					lblReleaseTotal.setText(Resource.getUIEX("FRED_IMPORT_LBL_TOTAL")+rrows);
					// Zeroing the series total marks the list level as the one last loaded, which
					// the TAB check above reads.
					releaseSeriesTotal=0;
					lblStatus.setText("Ready");

					// Go is shown only at the list level with rows; at the series level it is
					// hidden.
					btnReleaseGo.setVisible(true);
					btnReleaseGo.setEnabled(false);
				}else{

					lblStatus.setText("No records found");

					btnReleaseGo.setVisible(false);
					btnReleaseGo.setEnabled(false);
				}
			}else{
				if(releaseSeriesTotal>0){
					srows=vRelease.size();
					data= new String[srows][3];
					for(int i=0;i<srows;i++){
						data[i][0]=((Series)vRelease.get(i)).getId();
						data[i][1]=((Series)vRelease.get(i)).getTitle();
						data[i][2]=((Series)vRelease.get(i)).getFrequency();
					}
					tblReleaseSeries.setTableData(data, releasePage-1);
					releasePagePanel.setTotal(releaseSeriesTotal);

					if(trigger!=RELEASE_TRIGGER_PAGE_SORT){//dbclk, do not iniTree
						trTag.updateView(vTag);
						vTag.clear();
					}

					lblStatus.setText("Ready");
				}else{//zero or Error
					if(releaseSeriesTotal<0){
						setErrorStatus((int)releaseSeriesTotal);
						checkReleaseButton();
						trTag.restore();
						return;
					}

					lblStatus.setText("No records found");
					tblReleaseSeries.setTableData((String[][])null, 0);

					trTag.restore();
				}

				checkReleaseButton();
				btnReleaseGo.setVisible(false);
				btnReleaseGo.setEnabled(false);
			}

			super.done();
		}
	}

	/**
	 * Three levels share vSource: pane 1 is the source list, pane 2 the releases of curSourceId,
	 * and pane 3 the series of a release. The constructor reads curSourcePane to choose the
	 * visible sub-panel, so handlers set it before doTask.
	 */
	class SourceWorker extends SwingWorker<Object, Object>{

		//get source data when tableData=null and dbclk on trees' node
		String[][] data=null;
		int status=0;
		int srows=0;//source.size()
		int trows=0;//treenode.size()
		int rrows=0;//source release.size()
		int serows=0;//series.size()
		String tags="";
		Long source_id;
		int trigger=0;//tree 1,2, source release 3, release od 4, series dbclk 5

		String order_by=getSeriesOrderby(sourceSortPanel.getSortBy().getSelectedItem().toString());
		String sort_order=getSeriesSortOrder(sourceSortPanel.getSortOrder().getSelectedItem().toString());

		Long offset=(long) (sourcePage-1)*1000;

		Vector<Tag> vTag=null;
		DefaultListModel<String> listTagModel=sourceTagPanel.getListModel();
		FredTreeUI trTag=sourceTagPanel.getTree();

		public SourceWorker(Long source_id, int trigger){
			this.trigger=trigger;
			this.source_id=source_id;

			if(curSourcePane==1){
				sourceSubPanel1.setVisible(true);
				sourceSubPanel2.setVisible(false);
				sourceSubPanel3.setVisible(false);
			}else if(curSourcePane==2){
				sourceSubPanel1.setVisible(false);
				sourceSubPanel2.setVisible(true);
				sourceSubPanel3.setVisible(false);
			}else{
				sourceSubPanel1.setVisible(false);
				sourceSubPanel2.setVisible(false);
				sourceSubPanel3.setVisible(true);

				checkSourceButton();
			}

			//back to source list
			if(trigger==SOURCE_TRIGGER_TAB&&vSource.size()>0){//double click, without getting data from web
				checkSourceButton();
				lblStatus.setText("Ready");
				return;
			}

			// Navigation triggers clear the filters, while tag, page and sort triggers join them
			// with semicolons.
			if(trigger==SOURCE_TRIGGER_TAB||trigger==SOURCE_TRIGGER_HOME||trigger==SOURCE_TRIGGER_NAVIGATION_SOURCE||trigger==SOURCE_TRIGGER_NAVIGATION_RELEASE){//dbclk  do NOT do the searching
				listTagModel.removeAllElements();
			}else{//dbclk, do the searching- get source series
				trows=listTagModel.size();
				if(trows>0){
					for(int i=0;i<trows;i++){
						if(i==0){
							tags=listTagModel.getElementAt(i);
						}else{
							tags+=";"+listTagModel.getElementAt(i);
						}
					}
				}
			}

			if(tags.length()==0){
				tags=null;
			}

			lblStatus.setText("Working...");
			tblSourceSeries.setTableData((String[][])null, 0);
		}

		@Override
		protected Object doInBackground() throws Exception {
			if(trigger==SOURCE_TRIGGER_TAB&&vSource.size()>0){//dbclk- >go back
				return null;
			}

			vSource.clear();

			// Up to 1000 sources ordered by name ascending; the source list has no paging.
			if(trigger==SOURCE_TRIGGER_TAB||trigger==SOURCE_TRIGGER_HOME){//dbclk +go
				//get source
				status= Fred2Stata._getSources2(1000L, 0L, "name", "asc", vSource);

				if(status>0){
					return null;
				}
			}else{
				if(trigger==SOURCE_TRIGGER_NAVIGATION_SOURCE){
					// Up to 1000 releases of the source from offset 0, with no order arguments;
					// this level has no paging either.
					status=Fred2Stata._getSourceReleases2(source_id, 1000L, 0L, null, null, vSource);

					if(status>0){
						return null;
					}
				}else{
					//get source series
					sourceSeriesTotal= Fred2Stata._getReleaseSeries2(source_id, 1000L, offset, order_by, sort_order, tags, vSource);

					if(sourceSeriesTotal<0){
						return null;
					}

					// source_id here is the release id that the pane 2 handlers stored in
					// curSourceId.
					serows=vSource.size();
					if(serows>0&&trigger!=SOURCE_TRIGGER_PAGE_SORT){
						vTag=new Vector<Tag>(1000);

						Fred2Stata._getReleaseTag2(source_id, tags, null, 1000L, 0L, "series_count", "desc", vTag);
					}
				}

			}
			return null;
		}

		@Override
		protected void done(){
			if(trigger==SOURCE_TRIGGER_TAB||trigger==SOURCE_TRIGGER_HOME){//dbclk- STATUS ONLY
				if(status>0){
					setErrorStatus(0-status);
					return;
				}

				// On TAB or HOME while pane 2 or 3 is showing, the fetched source list is not
				// drawn.
				if(curSourcePane==2||curSourcePane==3){
					return;
				}

				srows=vSource.size();
				if(srows>0){
					data= new String[srows][1];
					for(int i=0;i<srows;i++){
						data[i][0]=((Source)vSource.get(i)).getName();
					}

					tblSource.setTableData(data, 0);
					lblSourceTotal.setText(Resource.getUIEX("FRED_IMPORT_LBL_TOTAL")+srows);
					// Zeroing the series total marks the list level as the one last loaded.
					sourceSeriesTotal=0;
					lblStatus.setText("Ready");

					btnSourceGo.setEnabled(false);
					btnSourceGo.setVisible(true);
				}else{

					lblStatus.setText("No records found");
					btnSourceGo.setEnabled(false);
					btnSourceGo.setVisible(false);
				}

			}else{
				// Pane 2 shows the source's releases and their count; Go is shown only when there
				// are rows.
				if(trigger==SOURCE_TRIGGER_NAVIGATION_SOURCE){
					if(status>0){
						setErrorStatus(0-status);
						return;
					}

					rrows=vSource.size();
					if(rrows>0){
						data= new String[rrows][1];
						for(int i=0;i<rrows;i++){
							data[i][0]=((Release)vSource.get(i)).getName();
						}

						tblSourceRelease.setTableData(data, 0);
						lblSourceReleaseTotal.setText(Resource.getUIEX("FRED_IMPORT_LBL_TOTAL")+rrows);
						sourceSeriesTotal=0;
						lblStatus.setText("Ready");

						btnSourceGo.setEnabled(false);
						btnSourceGo.setVisible(true);
					}else{

						lblStatus.setText("No records found");
						btnSourceGo.setEnabled(false);
						btnSourceGo.setVisible(false);
					}
				}else{
					// Pane 3 shows the series with paging; the tag tree changes except for page
					// and sort.
					if(serows>0){
						data= new String[serows][3];
						for(int i=0;i<serows;i++){
							data[i][0]=((Series)vSource.get(i)).getId();
							data[i][1]=((Series)vSource.get(i)).getTitle();
							data[i][2]=((Series)vSource.get(i)).getFrequency();
						}
						tblSourceSeries.setTableData(data, sourcePage-1);
						sourcePagePanel.setTotal(sourceSeriesTotal);

						if(trigger!=SOURCE_TRIGGER_PAGE_SORT){
							trTag.updateView(vTag);
							vTag.clear();
						}

						lblStatus.setText("Ready");
					}else{//zero or Error
						if(sourceSeriesTotal<0){
							setErrorStatus((int)sourceSeriesTotal);
							trTag.restore();
							return;
						}

						lblStatus.setText("No records found");
						tblSourceSeries.setTableData((String[][])null, 0);

						trTag.restore();

					}
					checkSourceButton();
					btnSourceGo.setEnabled(false);
					btnSourceGo.setVisible(false);
				}
			}
		}
	}

	/**
	 * Id -1 shows the dated release list (HOME, SEARCH, PAGE), fetched between the From and To
	 * dates. Any other id shows the series of that release (NAVIGATION, TAG, SERIES_PAGE_SORT).
	 * offset1 pages the series and offset2 pages the dated list.
	 */
	class ReleaseCalendarWorker extends SwingWorker<Object, Object> {
		String      [][]data;

		int           rcrows  		= 0;
		int			    trows 		= 0;
		int           srows   		= 0;

		String        order_by  = getSeriesOrderby( rlsCalendarSortPanel.getSortBy().getSelectedItem().toString() );
		String        sort_order= getSeriesSortOrder( rlsCalendarSortPanel.getSortOrder().getSelectedItem().toString() );
		String        start     = tfRlsCalendarFrom.getText().trim();
		String        end       = tfRlsCalendarTo.getText().trim();
		String			  tags			= "";
		Vector<Tag>   vTag	= null;

		/**
		 * rlsCalendarPage 2 gives offset1 1000; curRlsCalendarOffset 3 gives offset2 2000.
		 */
		Long          offset1 	 = ( rlsCalendarPage - 1 ) * 1000L;
		Long          offset2   = ( curRlsCalendarOffset - 1 ) * 1000L;

		DefaultListModel<String> listTagModel = rlsCalendarTagPanel.getListModel();
		FredTreeUI               trTag        = rlsCalendarTagPanel.getTree();

		Long          release_id;
		int           trigger;

		public ReleaseCalendarWorker( Long _release_id, int _trigger ) {
			release_id= _release_id;
			trigger	 	= _trigger;

			if ( release_id == -1 ) {
				rlsCalendarSubPanel1.setVisible(true);
				rlsCalendarSubPanel2.setVisible(false);
			}
			else {
				rlsCalendarSubPanel1.setVisible(false);
				rlsCalendarSubPanel2.setVisible(true);
			}

		 	// TAB only refreshes the buttons of the visible sub-panel.
		 	if( trigger == RLSCALENDAR_TRIGGER_TAB ) {
				checkRlsCalendarButton();
				return;
			}
			else if( trigger == RLSCALENDAR_TRIGGER_HOME
			      || trigger == RLSCALENDAR_TRIGGER_SEARCH
			      || trigger == RLSCALENDAR_TRIGGER_PAGE         )
		 	{
				// Empty date fields are sent as null. Non-empty ones go through
				// StrUtil.processDate, with false for the start and true for the end, and a null
				// result is treated as a rejected date.
				if ( start.equals("") ) {
					start	=  null;
				} else {
					start	= StrUtil.processDate( start, false );
					if ( start == null ) {
						// The modal error box is shown from the constructor on the event thread,
						// before any fetch is started.
						JOptionPane.showMessageDialog( stFrame, Resource.getUIEX("FRED_MSGBOX_INVALID_DATE"), "Stata", Utils.JOptionErrorType() );
						trigger = 1;	// fetch nothing: the calendar shown stays
						return;
					}
				}
				if ( end.equals("") ) {
					end	=  null;
				} else {
	 				end	= StrUtil.processDate( end, true );
					if ( end == null ) {
						JOptionPane.showMessageDialog( stFrame, Resource.getUIEX("FRED_MSGBOX_INVALID_DATE"), "Stata", Utils.JOptionErrorType() );
						trigger = 1;	// fetch nothing: the calendar shown stays
						return;
					}
				}
		 	}

			// HOME and NAVIGATION clear the filter list, while TAG and SERIES_PAGE_SORT join it.
			// SEARCH and PAGE keep the list but send no tags, since the dated list is not
			// tag-filtered.
			tags	= "";
			if( trigger == RLSCALENDAR_TRIGGER_HOME
			 || trigger == RLSCALENDAR_TRIGGER_NAVIGATION   ) {  listTagModel.removeAllElements(); }

			if( trigger == RLSCALENDAR_TRIGGER_TAG
			 || trigger == RLSCALENDAR_TRIGGER_SERIES_PAGE_SORT   ) {
   			trows= listTagModel.size();

   			if ( trows > 0 ) {
   				for(int i = 0; i < trows; i++) {
   					if ( i == 0 ) { tags  = listTagModel.getElementAt(i);                  }
   					else          { tags += ";"+listTagModel.getElementAt(i);              }
   				}
   			}
        }
			if( tags.length() == 0 ) { tags  = null; }

			lblStatus.setText("Working...");
			// The series table is emptied at once so old rows do not stay visible during the
			// fetch.
			tblRlsCalendarSeries.setTableData( (String[][])null, 0 );
		}

		@Override
		protected Object doInBackground() throws Exception {
			if( trigger == RLSCALENDAR_TRIGGER_TAB ) return null;

			// vRlsCalendar is cleared before either fetch, so it ends up holding only the level
			// just requested.
			vRlsCalendar.clear();
			if ( trigger != RLSCALENDAR_TRIGGER_HOME
			 &&  trigger != RLSCALENDAR_TRIGGER_SEARCH
			 &&  trigger != RLSCALENDAR_TRIGGER_PAGE       ) {

				rlsCalendarSeriesTotal = Fred2Stata._getReleaseSeries2  ( release_id, 1000L, offset1, order_by, sort_order, tags, vRlsCalendar );
				if ( rlsCalendarSeriesTotal < 0 ) { return null; }

				// Tags are fetched only when series exist and the page or sort has not merely
				// changed.
				if ( rlsCalendarSeriesTotal > 0 )  {
					if ( trigger != RLSCALENDAR_TRIGGER_SERIES_PAGE_SORT   ) {
						vTag = new Vector<Tag>(1000);
						Fred2Stata._getReleaseTag2( release_id, tags, null, 1000L, 0L, "series_count", "desc", vTag );
					}
				}

			} else {
				rlsCalendarTotal       = Fred2Stata._getReleaseCalendar2( start,   end,   1000L, offset2, null, null, false, vRlsCalendar );
				if ( rlsCalendarTotal < 0 ) { return null; }
			}

			return null;
		}

		@Override
		protected void done() {
			if( trigger == RLSCALENDAR_TRIGGER_TAB ) return;

			if ( trigger != RLSCALENDAR_TRIGGER_HOME
			 &&  trigger != RLSCALENDAR_TRIGGER_SEARCH
			 &&  trigger != RLSCALENDAR_TRIGGER_PAGE 		 ) {
				if  ( rlsCalendarSeriesTotal > 0 ) {

					srows= vRlsCalendar.size();
					data=new String[srows][3];
					for (int i=0; i<srows; i++) {
						data[i][0]= ((Series)vRlsCalendar.get(i)).getId();
						data[i][1]= ((Series)vRlsCalendar.get(i)).getTitle();
						data[i][2]= ((Series)vRlsCalendar.get(i)).getLast_updated();
					}
					tblRlsCalendarSeries.setTableData(data, rlsCalendarPage-1);
					rlsCalendarSeriesPagePanel.setTotal( rlsCalendarSeriesTotal );
					// The other level's total is zeroed so the two totals do not both hold values.
					rlsCalendarTotal = 0;

					if ( trigger != RLSCALENDAR_TRIGGER_SERIES_PAGE_SORT             ) {
						trTag.updateView( vTag );
						vTag.clear();
					}
					lblStatus.setText("Ready");

				} else if  ( rlsCalendarSeriesTotal < 0 ){
					setErrorStatus((int)rlsCalendarSeriesTotal);
					checkRlsCalendarButton();
					trTag.restore();
					return;
				} else {
					lblStatus.setText("No records found");
					tblRlsCalendarSeries.setTableData((String [][])null, 0);
					trTag.restore();
				}
				checkRlsCalendarButton();
				btnRlsCalendarGo.setEnabled(false);

			} else {
				if ( rlsCalendarTotal < 0 ) {
					setErrorStatus((int)rlsCalendarTotal);
					return;
				}

				rcrows= vRlsCalendar.size();

				if ( rcrows > 0 ) {
					data		= new String[rcrows][2];

					for (int i=0; i<rcrows; i++) {
						data[i][0]= ((Release)vRlsCalendar.get(i)).getRelease_date();
						data[i][1]= ((Release)vRlsCalendar.get(i)).getName();
					}

					tblRlsCalendar.setTableData (data, curRlsCalendarOffset - 1);
					// Up to 1000 releases fit on one page and show as a total label; above that
					// the page bar takes the total. For example, 2400 releases give pages 1-1000,
					// 1001-2000 and 2001-2400.
					if ( rlsCalendarTotal <= 1000 ) {
						lblRlsCalendarTotal.setText( "Total Releases: "+rlsCalendarTotal);
					} else {
						rlsCalendarPagePanel.setTotal( rlsCalendarTotal );
					}

					rlsCalendarSeriesTotal = 0;
					lblStatus.setText("Ready");

					btnRlsCalendarGo.setEnabled(false);

				} else {
					lblStatus.setText("No records found");
					tblRlsCalendar.setTableData((String [][])null, 0);

					// With no releases, both the page bar total and the label are reset to zero.
					rlsCalendarPagePanel.setTotal(0);
					lblRlsCalendarTotal.setText( "Total Releases: 0");

					btnRlsCalendarGo.setEnabled(false);
				}
				checkRlsCalendarButton();
			}

			super.done();
		}
	}


	/**
	 * Rebuilds the import table from vImport in list order, title then id. It returns early on an
	 * empty list and leaves the table as it was, so the removal paths build their own rows.
	 */
	private void updateImport() {
		int totalRecords	= 0;

		totalRecords = vImport.size();

                if ( totalRecords == 0 ) return;

		String [][]data=new String[totalRecords][2];
		for (int i=0; i<totalRecords; i++) {
			data[i][0]= vImport.get(i).getTitle();
			data[i][1]= vImport.get(i).getId();
		}
		tblImport.setTableData (data, 0);
	}



	/**
	 * Linear scan comparing id strings; the queue holds at most 1000 entries.
	 */
	public boolean checkExistSeries(String id) {
		for(int i = 0; i < vImport.size(); i++) {
			if ( vImport.get(i).getId().equals( id ) ) { return true; }
		}
		return false;
	}

	/**
	 * Appends the entries of vAdd at the given indices, cast to Series, skipping ids already
	 * queued and stopping at 1000 entries. With 998 queued and three new picks, two are added and
	 * the partial warning is shown. vAdd must hold Series at those indices.
	 */
	public void addSeriesToImport(Vector vAdd, int []vIndex) {
		int size = vIndex.length;

		if (vImport.size() >= 1000) {
			lblStatus.setText("Warning: series not added. Only 1000 series may be imported at once.");
			return;
		}
		for (int i=0; i<size; i++) {
			if ( checkExistSeries( ((Series)vAdd.get(vIndex[i])).getId() ) ) continue;
			if (vImport.size() >= 1000) {
				lblStatus.setText("Warning: not all series added. Only 1000 series may be imported at once.");
				return;
			}
			vImport.add( (Series)vAdd.get(vIndex[i]) );
		}
		// Ready is set only when every index was handled without reaching the cap.
		lblStatus.setText("Ready");
	}

    /**
     * With no selection, returns every queued id; otherwise only the selected rows. Ids are
     * separated by single spaces with none trailing, so X and Y give "X Y".
     */
    private String getImportSeries() {
		String ret = "";
		if ( tblImport.getMainTable().getSelectedRowCount()== 0)
			for (int i=0; i<vImport.size(); i++) {
				if(i != 0) ret+= " ";
				ret+= vImport.get(i).getId();
			}
		else {
		    int []selected = tblImport.getMainTable().getSelectedRows();
		    for( int i =0; i < selected.length; i++) {
				if(i != 0) ret+= " ";
				ret += vImport.get(selected[i]).getId();
		    }
		}
		return ret;
    }

	/**
	 * Shows a DatePanel in a popup just below the given component and moves focus into it; the
	 * panel receives both the menu and the component.
	 */
	private void showCalendarPopup(JComponent parent) {
		JPopupMenu menu = new JPopupMenu();
		DatePanel datePanel = new DatePanel(menu, parent);
		menu.add(datePanel);
		menu.show(parent, 0, parent.getHeight());
		datePanel.grabFocus();
	}

	/**
	 * Rebuilds the breadcrumb bar from vNavCategory; updateComponentTreeUI then reapplies the look
	 * and feel to the rebuilt labels.
	 */
	public void catRefresh() {
		navCategory.removeAll();

		for (int i=0; i<vNavCategory.size(); i++)
			navCategory.add( (JLabel)vNavCategory.get(i) );

		SwingUtilities.updateComponentTreeUI(navCategory);
	}

	/**
	 * Finds the first breadcrumb whose text matches, drops all breadcrumbs after it, and reloads
	 * that category with the label's trigger. If no text matches, index stays 0 and the trail
	 * collapses to the root.
	 */
	public void clickNavCategory(String lblText) {
		int size = vNavCategory.size();
		int index = 0;

		for(int i = 0; i < size; i++) {
			if ( vNavCategory.get(i).getLableText().equals(lblText)) {
				index = i;
				break;
			}
		}

		NavigationLabel nl = vNavCategory.get(index);
		int trigger= nl.getTrigger();
		long cid   = nl.getId();

		// Removed from the end down to index + 1, so the clicked label becomes the last one.
		for (int i=size-1; i>index; i--) { vNavCategory.removeElementAt(i); }

		catRefresh();

		// The root (id 0) and labels with empty text use Categories as the table header.
		if ( cid == 0 ) {
			tabAction.setTab(TAB_CATEGORY);
			tabAction.setCategoryId(cid);
			tabAction.setCategoryName("Categories");
			tabAction.setTrigger(trigger);
			tabAction.doTask();
		} else if ( lblText.length() > 0 ) {
			tabAction.setTab(TAB_CATEGORY);
			tabAction.setCategoryId(cid);
			tabAction.setCategoryName(lblText.substring(2));  // drop the two-character label prefix
			tabAction.setTrigger(trigger);
			tabAction.doTask();
		} else {
			tabAction.setTab(TAB_CATEGORY);
			tabAction.setCategoryId(cid);
			tabAction.setCategoryName("Categories");
			tabAction.setTrigger(trigger);
			tabAction.doTask();
		}
	}


	/**
	 * Rebuilds the release breadcrumb bar from vNavRelease.
	 */
	public void rlsRefresh() {
		navRelease.removeAll();

		for (int i=0; i<vNavRelease.size(); i++)
			navRelease.add( (JLabel)vNavRelease.get(i) );

		SwingUtilities.updateComponentTreeUI(navRelease);
	}


	/**
	 * Trims the trail after the clicked label. A release breadcrumb, which carries the navigation
	 * trigger, only trims; the root, with HOME and id -1, also sets curReleaseId back to -1 and
	 * refetches the release list.
	 */
	public void clickNavRelease(String lblText) {
		int size = vNavRelease.size();
		int index = 0;

		for(int i = 0; i < size; i++) {
			if ( vNavRelease.get(i).getLableText().equals(lblText)) {
				index = i;
				break;
			}
		}

		NavigationLabel nl = vNavRelease.get(index);
		int trigger= nl.getTrigger();
		long rid   = nl.getId();

		for (int i=size-1; i>index; i--) { vNavRelease.removeElementAt(i); }

		rlsRefresh();

		if( trigger == RELEASE_TRIGGER_NAVIGATION )  { return; }

		curReleaseId = rid;

		tabAction.setTab(TAB_RELEASE);
		tabAction.setReleaseId(rid);
		tabAction.setTrigger(trigger);
		tabAction.doTask();

	}

	/**
	 * Rebuilds the source breadcrumb bar from vNavSource.
	 */
	public void srcRefresh() {
		navSource.removeAll();

		for (int i=0; i<vNavSource.size(); i++)
			navSource.add( (JLabel)vNavSource.get(i) );

		SwingUtilities.updateComponentTreeUI(navSource);
	}
	/**
	 * Trims the trail after the clicked label. Release breadcrumbs (NAVIGATION_RELEASE) only trim,
	 * while the root and source breadcrumbs restore curSourceId and curSourcePane from the label
	 * and replay its trigger; a source label, for instance, reloads that source's releases on pane
	 * 2.
	 */
	public void clickNavSource(String lblText) {
		int size = vNavSource.size();
		int index = 0;

		for(int i = 0; i < size; i++) {
			if ( vNavSource.get(i).getLableText().equals(lblText)) {
				index = i;
				break;
			}
		}

		NavigationLabel nl = vNavSource.get(index);
		int trigger= nl.getTrigger();
		long sid   = nl.getId();
		int sourcePane = nl.getSourcePane();

		for (int i=size-1; i>index; i--) { vNavSource.removeElementAt(i); }

		srcRefresh();

		if ( trigger == SOURCE_TRIGGER_NAVIGATION_RELEASE ) return;

		curSourceId   = sid;
		curSourcePane = sourcePane;

		tabAction.setTab(TAB_SOURCE);
		tabAction.setSourceId(sid);
		tabAction.setTrigger(trigger);
		tabAction.doTask();
	}

	/**
	 * Rebuilds the calendar breadcrumb bar from vNavRlsCalendar.
	 */
	public void rlsCalendarRefresh() {
		navRlsCalendar.removeAll();

		for (int i=0; i<vNavRlsCalendar.size(); i++)
			navRlsCalendar.add( (JLabel)vNavRlsCalendar.get(i) );

		SwingUtilities.updateComponentTreeUI(navRlsCalendar);
	}

	/**
	 * Trims the trail after the clicked label. Release breadcrumbs only trim; the root, with HOME
	 * and id -1, sets curRlsCalendarId to -1 and refetches the dated list from the current date
	 * fields.
	 */
	public void clickNavRlsCalendar(String lblText) {
		int size = vNavRlsCalendar.size();
		int index = 0;

		for(int i = 0; i < size; i++) {
			if ( vNavRlsCalendar.get(i).getLableText().equals(lblText)) {
				index = i;
				break;
			}
		}

		NavigationLabel nl = vNavRlsCalendar.get(index);
		int trigger= nl.getTrigger();
		long rcid  = nl.getId();

		for (int i=size-1; i>index; i--) { vNavRlsCalendar.removeElementAt(i); }

		rlsCalendarRefresh();

		if ( trigger == RLSCALENDAR_TRIGGER_NAVIGATION ) return;
		curRlsCalendarId = rcid;

		tabAction.setTab(TAB_RLSCALENDAR);
		tabAction.setRCalendarId(rcid);
		tabAction.setTrigger(trigger);
		tabAction.doTask();
	}

	/**
	 * Sets the hand cursor on the whole breadcrumb bar while the pointer is over a label and
	 * restores the default cursor on exit. A press navigates by the label's text; any tab code
	 * other than the first three is treated as the calendar.
	 */
	class NavLabelMouseListener extends MouseAdapter {
		private int tab;
		private NavigationLabel nl;
		public NavLabelMouseListener(int _tab, NavigationLabel _nl) {
			tab = _tab;
			nl = _nl;
		}
		public void mouseEntered( MouseEvent me ) {
			if ( tab == TAB_CATEGORY ) navCategory.setCursor(  new Cursor(Cursor.HAND_CURSOR)    );
			else if ( tab == TAB_RELEASE ) navRelease.setCursor( new Cursor(Cursor.HAND_CURSOR) );
			else if ( tab == TAB_SOURCE ) navSource.setCursor(  new Cursor(Cursor.HAND_CURSOR) );
			else                navRlsCalendar.setCursor( new Cursor(Cursor.HAND_CURSOR)          );
		}
		public void mouseExited( MouseEvent me ) {
			if ( tab == TAB_CATEGORY ) navCategory.setCursor(  new Cursor(Cursor.DEFAULT_CURSOR) );
			else if ( tab == TAB_RELEASE ) navRelease.setCursor(  new Cursor(Cursor.DEFAULT_CURSOR) );
			else if ( tab == TAB_SOURCE ) navSource.setCursor(   new Cursor(Cursor.DEFAULT_CURSOR) );
			else                navRlsCalendar.setCursor(  new Cursor(Cursor.DEFAULT_CURSOR)      );
		}
		public void mousePressed( MouseEvent me ) {
			if ( tab == TAB_CATEGORY ) clickNavCategory(nl.getLableText());
			else if ( tab == TAB_RELEASE ) clickNavRelease(nl.getLableText());
			else if ( tab == TAB_SOURCE ) clickNavSource(nl.getLableText());
			else                clickNavRlsCalendar(nl.getLableText());
		}
	}

    /**
     * The upper part is the tree of candidate tags, which workers fill through updateView and
     * restore; the lower part is the list of active filters. Row height comes from lblFont, so
     * lblFont must be set before any TagPanel is built.
     */
    class TagPanel extends JPanel {

        public JLabel lblFilterTag = new JLabel(Resource.getUIEX("FRED_MAIN_LBL_FILTERS"));
        public JPanel plWithTagsList = new JPanel();
        public JScrollPane spWithTags;
        public JList<String> listTag;
        public DefaultListModel<String> listTagModel;

        public JButton btnAdd;
        public JButton btnDelete;
        public JPanel plFilterTag;
        public JScrollPane spFilterTag;
        public FredTreeUI trTag;

        private FontMetrics metrics;

        /**
         * Create the panel.
         */
        public TagPanel() {
    
            plWithTagsList.setLayout(new BorderLayout(0, 0));

            spWithTags = new JScrollPane();
            plWithTagsList.add(spWithTags, BorderLayout.CENTER);

            listTag = new JList<>();
            listTagModel = new DefaultListModel<>();
            spWithTags.setViewportView(listTag);
            listTag.setModel(listTagModel);
    
            plFilterTag = new JPanel();
            plFilterTag.setLayout(new BorderLayout());

            spFilterTag = new JScrollPane();
            plFilterTag.add(spFilterTag, BorderLayout.CENTER);

            trTag = new FredTreeUI(new DefaultMutableTreeNode("Root"));
            metrics = trTag.getFontMetrics(lblFont);
            spFilterTag.setViewportView(trTag);
            trTag.setRowHeight(metrics.getHeight());
            // The preferred height is nine tree rows; the tree area may shrink to half of that.
            int preferHeight = trTag.getRowHeight() * 9;
            spFilterTag.setPreferredSize(new Dimension(0, preferHeight));

            btnAdd = new JButton(Resource.getUIEX("FRED_MAIN_BTN_ADD_FILTERS"));
            btnAdd.setEnabled(false);
            btnDelete = new JButton(Resource.getUIEX("BTN_REMOVE"));
            btnDelete.setEnabled(false);
    
            setLayout(new MigLayout("insets 0 0 0 0", "[]", "[grow]3[]15[]2[]3[]"));
            add(plFilterTag, "cell 0 0, growy, aligny top");
            add(btnAdd, "cell 0 1, alignx left, aligny top");
            add(lblFilterTag, "cell 0 2, alignx left, wrap 2");
            add(plWithTagsList, "cell 0 3, aligny top");
            add(btnDelete, "cell 0 4, alignx left, aligny top");
    
            // Widths and the list height go through UITools.scaleX and scaleY for high-resolution
            // screens.
            setPreferredSize(new Dimension(UITools.scaleX(170), preferHeight));
            plFilterTag.setPreferredSize(new Dimension(UITools.scaleX(170), preferHeight));
            plFilterTag.setMinimumSize(new Dimension(UITools.scaleX(170), preferHeight / 2));
            plWithTagsList.setMaximumSize(new Dimension(UITools.scaleX(170), UITools.scaleY(70)));
            plWithTagsList.setMinimumSize(new Dimension(UITools.scaleX(170), UITools.scaleY(70)));
        }

        public JButton getAdd() {
            return btnAdd;
        }

        public JButton getDelete() {
            return btnDelete;
        }

        public JList<String> getListTag() {
            return listTag;
        }

        public FredTreeUI getTree() {
            return trTag;
        }

        public DefaultListModel<String> getListModel() {
            return listTagModel;
        }

        /**
         * Add is enabled only when the selected tree node lies two levels below the root, the
         * depth every add path accepts.
         */
        public void checkAddEnabled() {
            TreePath tp = trTag.getSelectionPath();
            if (tp == null) {
                btnAdd.setEnabled(false);
            } else {
                if (tp.getPathCount() == 3) {
                    btnAdd.setEnabled(true);
                } else {
                    btnAdd.setEnabled(false);
                }
            }
        }

        /**
         * Remove is enabled only when the list has entries and at least one of them is selected.
         */
        public void checkDeleteEnabled() {
            if (listTagModel.getSize() > 0){
                if (listTag.getSelectedValuesList().size() > 0) {
                    btnDelete.setEnabled(true);
                } else {
                    btnDelete.setEnabled(false);
                }
            } else {
                btnDelete.setEnabled(false);
            }
            
        }
    }

    /**
     * Sort key box and order box. The pane listeners call checkSortOrder on a key change and read
     * getTrigSortOrder on an order change.
     */
    class SortPanel extends JPanel {

        public JLabel lblSortBy;
        // 1 group: Sort By
        public JComboBox<String> cbSortBy;

        // 2 group: Order
        public JComboBox<String> cbSortOrder;

        // flag that is cleared while the sort order is changed by code
        private boolean trigSortOrder; 

        /**
         * Create the panel.
         */
        public SortPanel(String[] sortby, String[] sortorder) {

            cbSortBy = new JComboBox<String>(sortby);
            cbSortOrder = new JComboBox<String>(sortorder);
            lblSortBy = new JLabel(Resource.getUIEX("FRED_MAIN_LBL_SORTBY"));

            setLayout(new MigLayout("insets 0 0 0 0", "[grow][][]", "[]"));
            add(lblSortBy, "cell 0 0, alignx right");
            add(cbSortBy, "cell 1 0, alignx right");
            add(cbSortOrder, "cell 2 0, alignx right");

            trigSortOrder = true;
        }

        public void setSortBy(int index) {
            cbSortBy.setSelectedIndex(index);
        }

        public void setSortOrder(int index) {
            cbSortOrder.setSelectedIndex(index);
        }

        /**
         * Resets the order box to index 0 (descending) for keys 0 and 3 and to index 1 (ascending)
         * otherwise; choosing key 2, for example, switches to ascending. The flag is false during
         * the change so the order-box listener ignores the event it fires.
         */
        public void checkSortOrder() {
            trigSortOrder = false;
            if (cbSortBy.getSelectedIndex() == 0 || cbSortBy.getSelectedIndex() == 3) {
                cbSortOrder.setSelectedIndex(0);
            } else {
                cbSortOrder.setSelectedIndex(1);
            }
            trigSortOrder = true;
        }

        public boolean getTrigSortOrder() {
            return trigSortOrder;
        }

        public JComboBox<String> getSortBy() {
            return cbSortBy;
        }

        public JComboBox<String> getSortOrder() {
            return cbSortOrder;
        }
    }

    /**
     * Paging buttons, a summary of the rows shown, and the Describe and Add buttons for the series
     * table above it.
     */
    class PagePanel extends JPanel {

        public JButton nbFirst = new JButton();
        public JButton nbPrevious;
        public JButton nbNext;
        public JButton nbLast;
        public JButton nbDescribe;
        public JButton nbAdd;
        public JLabel lblSummary;

        public long total;  // total records found on Fred site
    
        /**
         * Create the panel.
         */
        public PagePanel() {
    
            IconLoader.makeIconicButton(nbFirst, "/com/fendanex/plugins/ui/icons/first.ico");
            nbPrevious = new JButton();
            IconLoader.makeIconicButton(nbPrevious, "/com/fendanex/plugins/ui/icons/prev.ico");
            nbNext = new JButton();
            IconLoader.makeIconicButton(nbNext, "/com/fendanex/plugins/ui/icons/next.ico");
            nbLast = new JButton();
            IconLoader.makeIconicButton(nbLast, "/com/fendanex/plugins/ui/icons/last.ico");
            nbDescribe = new JButton(Resource.getUIEX("FRED_MAIN_BTN_DESCRIBE"));
            nbAdd = new JButton(Resource.getUIEX("FRED_MAIN_BTN_ADD"));
            lblSummary = new JLabel("");
    
            SwingUtilities.updateComponentTreeUI(this);

            setLayout(new MigLayout("insets 0 0 0 0", "[]1[]1[]1[]1[grow][][]", "[]"));
            add(nbFirst, "cell 0 0");
            add(nbPrevious, "cell 1 0");
            add(nbNext, "cell 2 0");
            add(nbLast, "cell 3 0");
            add(lblSummary, "cell 4 0, growx");
            add(nbDescribe, "cell 5 0, alignx right");
            add(nbAdd, "cell 6 0, alignx right");
        }

        public JButton getNbFirst(){
            return nbFirst;
        }

        public JButton getNbPrevious(){
            return nbPrevious;
        }

        public JButton getNbNext(){
            return nbNext;
        }

        public JButton getNbLast(){
            return nbLast;
        }

        public JButton getNbDescribe() {
            return nbDescribe;
        }

        public JButton getNbAdd() {
            return nbAdd;
        }

        public void setDescribeEnabled(boolean bEnabled) {
            nbDescribe.setEnabled(bEnabled);
        }

        public void setAddEnabled(boolean bEnabled) {
            nbAdd.setEnabled(bEnabled);
        }

        public void setDescribeVisible(boolean bVisible) {
            nbDescribe.setVisible(bVisible);
        }

        public void setAddVisible(boolean bVisible) {
            nbAdd.setVisible(bVisible);
        }

        /**
         * Also enables Describe and Add; the check methods correct those two afterwards from the
         * selection.
         */
        public void setAllEnable() {
            nbFirst.setEnabled(true);
            nbNext.setEnabled(true);
            nbPrevious.setEnabled(true);
            nbLast.setEnabled(true);
            lblSummary.setEnabled(true);
            nbDescribe.setEnabled(true);
            nbAdd.setEnabled(true);
        }

        public void setAllDisable() {
            nbFirst.setEnabled(false);
            nbNext.setEnabled(false);
            nbPrevious.setEnabled(false);
            nbLast.setEnabled(false);
            lblSummary.setEnabled(false);
            nbDescribe.setEnabled(false);
            nbAdd.setEnabled(false);
        }

        public void setTotal(long total) {
            this.total = total;
        }

        /**
         * Counts pages as total / 1000 + 1 and sets the summary and paging buttons. With a total
         * of 2500, page 2 shows "1001-2000 of 2500" with all four buttons on, and page 3 shows
         * "2001-2500 of 2500" with Next and Last off. At 1000 or fewer, every paging button is
         * off.
         */
        public void setCurrentPage(int curPage) {
            int totalPage = (int)(total/1000 + 1);

            if (total > 1000) {
                if(curPage == 1) {
                    nbFirst.setEnabled(false);
                    nbPrevious.setEnabled(false);
                    nbNext.setEnabled(true);
                    nbLast.setEnabled(true);
                    lblSummary.setText("1-1000 of " + total);
                } else if (curPage == totalPage) {
                    nbFirst.setEnabled(true);
                    nbPrevious.setEnabled(true);
                    nbNext.setEnabled(false);
                    nbLast.setEnabled(false);
                    lblSummary.setText("" + ((curPage-1) * 1000 + 1) + "-" + total + " of " + total);
                } else {
                    nbFirst.setEnabled(true);
                    nbPrevious.setEnabled(true);
                    nbNext.setEnabled(true);
                    nbLast.setEnabled(true);
                    lblSummary.setText("" + ((curPage-1) * 1000 + 1) + "-" + (curPage * 1000) + " of " + total);
                }
            } else {
                if (total > 0) {
                    lblSummary.setText("1-" + total + " of " + total);
                } else {
                    lblSummary.setText("");
                }
                nbFirst.setEnabled(false);
                nbPrevious.setEnabled(false);
                nbNext.setEnabled(false);
                nbLast.setEnabled(false);
            }
        }
    }

    /* Holds the current tab and its selection, and starts the matching worker.
     */
    class TabAction {
        /**
         * Values persist between doTask calls, and each handler sets only the fields its pane
         * reads.
         */
        private int tab;
        private int trigger;
        private long category_id;
        private String category_name;
        private long release_id;
        private long source_id;
        private long rcalendar_id;

        /**
         * Starts on the search pane with every id at -1.
         */
        public TabAction() {
            tab = TAB_SEARCH;
            trigger = SEARCH_TRIGGER_TAB;
            category_id = -1;
            category_name = "";
            release_id = -1;
            source_id = -1;
            rcalendar_id = -1;
        }

        public void setTab(int tab) {
            this.tab = tab;
        }

        public void setTrigger(int trigger) {
            this.trigger = trigger;
        }

        public void setCategoryId(long category_id) {
            this.category_id = category_id;
        }

        public void setCategoryName(String category_name) {
            this.category_name = category_name;
        }

        public void setReleaseId(long release_id) {
            this.release_id = release_id;
        }

        public void setSourceId(long source_id) {
            this.source_id = source_id;
        }

        public void setRCalendarId(long rcalendar_id) {
            this.rcalendar_id = rcalendar_id;
        }

        /**
         * Builds a new worker from the current fields and executes it. The worker constructor runs
         * here on the calling thread, the event thread for every caller shown, so its widget
         * changes happen before this returns. Overlapping calls start independent workers.
         */
        public void doTask(){

            if (tab == TAB_SEARCH){
                SearchWorker searchWorker = new SearchWorker(trigger);
                searchWorker.execute();
            } else if (tab == TAB_CATEGORY) {
                CategoryWorker categoryWorker = new CategoryWorker(category_id, category_name, trigger);
                categoryWorker.execute();
            } else if (tab == TAB_RELEASE) {
                ReleaseWorker releaseWorker = new ReleaseWorker(release_id, trigger);
                releaseWorker.execute();
            } else if (tab == TAB_SOURCE) {
                SourceWorker sourceWorker = new SourceWorker(source_id, trigger);
                sourceWorker.execute();
            } else if (tab == TAB_RLSCALENDAR) {
                ReleaseCalendarWorker releaseCalendarWorker = new ReleaseCalendarWorker(rcalendar_id, trigger);
                releaseCalendarWorker.execute();
            }            
        }
    }  

    /**
     * Escape anywhere in the focused window runs onCancel, the same action as the Cancel button.
     */
    private void setupDefaultActions(JFrame f) {
        ActionListener actionListenerCancel = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent actionEvent) {
                onCancel();
            }
        };

        final JRootPane rootPane = f.getRootPane();
        final KeyStroke cancel = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

        rootPane.registerKeyboardAction(actionListenerCancel, cancel, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    private void cleanup() {
    }

    /**
     * Runs cleanup, then disposes the frame. The singleton reference is kept, so a later init
     * calls showFrame on the same instance.
     */
    private void onCancel() {
        cleanup();
        stFrame.dispose();
    }

    /**
     * Checks platform support, then on the event thread checks the stored API key: an empty or
     * rejected key opens FredApiKeyUI instead of this window, and a valid key creates the window
     * once and afterwards reshows it. Failures go to SFIToolkit, with errorDebug tried first and
     * error used when it returns false.
     */
    private static void invokeNewInstance() {
        try {
            Utils.checkPlatformSupport();
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    String skey = StrUtil.getApiKey();
                    if (skey.equals("")) {
                        FredApiKeyUI.init("");
                    } else {
                        if(!StrUtil.checkApiKey(skey)) {
                            FredApiKeyUI.init(skey);
                        } else {
                            if (singleton == null){
                                singleton = new FredMainUI();
                            } else {
                                singleton.stFrame.showFrame();
                            }
                        }
                    }
                }
            });
        } catch (PlatformNotSupportedException e) {
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n"))
               SFIToolkit.error(e.getMessage());
        } catch (Exception e) {
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n"))
               SFIToolkit.error(e.getMessage());
        }
    }

    // Singleton pattern
    private static FredMainUI singleton = null;

    /**
     * Launches the FRED window.
     * 
     */
    public static int init(String[] args) {
        // Returns 0 at once; the window is created or reshown later on the event thread.
        invokeNewInstance();
        return 0;
    }

    /**
     * Closes the window if it has been created.
     * 
     */
    public static int close(String[] args) {
        // Disposes the frame if one was created; the singleton reference itself is left in place.
        if (singleton != null) {
            singleton.stFrame.dispose();
        }
        return 0;
    }

    /**
     * Launch the window.
     */
    public static void main(String[] args) {
        // Standalone entry point that follows the same launch path as init.
        invokeNewInstance();
    }
}
