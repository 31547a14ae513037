package com.fendanex.plugins.fred;

import com.fendanex.Resource;
import com.fendanex.plugins.ui.StFrame;
import com.fendanex.ui.UITools;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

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
    private final String LIMIT_MSG1 = "Warning: series not added. Only 1000 series may be imported at once.";
    private final String LIMIT_MSG2 = "Warning: not all series added. Only 1000 series may be imported at once.";

    // Tab index
    private static final int TAB_SEARCH = 1;
    private static final int TAB_CATEGORY = 2;
    private static final int TAB_RELEASE = 3;
    private static final int TAB_SOURCE = 4;
    private static final int TAB_RLSCALENDAR = 5;

    // Trigger of Search pane
    private static final int SEARCH_TRIGGER_TAB = 1;
    private static final int SEARCH_TRIGGER_PAGE_SORT = 2;
    private static final int SEARCH_TRIGGER_TAG = 3;
    private static final int SEARCH_TRIGGER_SEARCH = 4;

    // Trigger of Category pane
    private static final int CATEGORY_TRIGGER_TAB = 1;
    private static final int CATEGORY_TRIGGER_NAVIGATION = 2;
    private static final int CATEGORY_TRIGGER_PAGE_SORT = 3;
    private static final int CATEGORY_TRIGGER_TAG = 4;

    // Trigger of Release pane
    private static final int RELEASE_TRIGGER_TAB = 1;
    private static final int RELEASE_TRIGGER_HOME = 2;
    private static final int RELEASE_TRIGGER_NAVIGATION = 3;
    private static final int RELEASE_TRIGGER_PAGE_SORT = 4;
    private static final int RELEASE_TRIGGER_TAG = 5;

    // Trigger of Source pane
    private static final int SOURCE_TRIGGER_TAB = 1;
    private static final int SOURCE_TRIGGER_HOME = 2;
    private static final int SOURCE_TRIGGER_NAVIGATION_SOURCE = 3;
    private static final int SOURCE_TRIGGER_NAVIGATION_RELEASE = 4;
    private static final int SOURCE_TRIGGER_PAGE_SORT = 5;
    private static final int SOURCE_TRIGGER_TAG = 6;

    // Trigger of Release Calendar pane
    private static final int RLSCALENDAR_TRIGGER_TAB = 1;
    private static final int RLSCALENDAR_TRIGGER_HOME = 2;
    private static final int RLSCALENDAR_TRIGGER_SEARCH = 3;
    private static final int RLSCALENDAR_TRIGGER_NAVIGATION = 4;
    private static final int RLSCALENDAR_TRIGGER_TAG = 5;
    private static final int RLSCALENDAR_TRIGGER_PAGE = 6;
    private static final int RLSCALENDAR_TRIGGER_SERIES_PAGE_SORT = 7;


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


    private TabAction tabAction;
    private Vector<Series> vSearchSeries; // Search result
    private Vector<Category> vCategory; // Current category
    private Vector<Series> vCategorySeries; // Current category's series
    private Vector vRelease; // List of releases
    private Vector vSource; // List of sources
    private Vector vRlsCalendar; // List of releases with calendar
    private Vector<Series> vImport; // List of series to import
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
    private long curRlsCalendarId = -1; // Selected release in Release Calendar

    // Navigators for breadcrumbs
    private Vector<NavigationLabel> vNavCategory;
    private Vector<NavigationLabel> vNavRelease;
    private Vector<NavigationLabel> vNavSource;
    private Vector<NavigationLabel> vNavRlsCalendar;

    // Dialogs
    private FredSeriesUI seriesDlg = null;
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
    private String[] sortOrder = { Resource.getUIEX("FRED_MAIN_SORT_ORDER_DESCEND"),
            Resource.getUIEX("FRED_MAIN_SORT_ORDER_ASCEND") };

    // Scaling factor for high resolution
    private double scalingFactor;

    // Font
    private Font lblFont;

    // NavigationLabel
    // A JLabel implemented with HREF so it can act like a hyperlink
    class NavigationLabel extends JLabel {
        private int trigger;
        private long id;
        private int sourcePane;
        private String lblText;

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
    }

}
