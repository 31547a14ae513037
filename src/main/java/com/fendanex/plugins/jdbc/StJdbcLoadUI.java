/*
 * Runs a single Swing window for importing database data over JDBC: the user picks a saved data
 * source, browses its tables and their columns, and optionally chooses which columns to load.
 * Choosing a data source closes any open connection, loads that source's driver jar and opens a
 * new connection whose metadata fills the tables list; selecting a table fills the columns list,
 * and the ">" and Remove buttons copy names to or from the load list. On OK, getCommand queues a
 * "jdbc connect" command and returns a "jdbc load" command built from the selections, which the
 * action panel receives through its command listener. The connection, its metadata and catalog
 * name are static fields shared by these listeners. init creates the window once on the event
 * thread and only re-shows and resets it on later calls, while onCommandCall rebuilds the data
 * source list whenever the saved list changes.
 */
package com.fendanex.plugins.jdbc;

import com.fendanex.Resource;
import com.fendanex.StCommandEventDispatcher;
import com.fendanex.StCommandListener;
import com.fendanex.jdbc.StJdbcDsn;
import com.fendanex.jdbc.StJdbcDsnUtil;
import com.fendanex.plugins.PlatformNotSupportedException;
import com.fendanex.plugins.ui.ActionPanel;
import com.fendanex.plugins.ui.CommandEvent;
import com.fendanex.plugins.ui.CommandListener;
import com.fendanex.plugins.ui.NullButtonException;
import com.fendanex.plugins.ui.StFrame;
import com.fendanex.plugins.ui.Utils;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.ui.UITools;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

/**
 * Besides building the window, the instance registers itself with StCommandEventDispatcher, so
 * onCommandCall runs on dispatched command events for as long as the program lives.
 */
public class StJdbcLoadUI implements StCommandListener {

	//Window specific fields
        public static StFrame stFrame = null;

        /**
         * Index 0 always holds the blank entry added by populateDSNComboBox, so a selected index
         * above 0 means a real data source; later items follow the order of
         * StJdbcDsnUtil.m_dsnList, which onCommandCall relies on when it compares them.
         */
        private JComboBox<String> cbDSNName;
	private JButton btnAddDsn;
	private JButton btnRemoveDsn;
        
	private JLabel lblTables;
	/**
	 * Column 0 holds the schema and column 1 the table name; the column listener and getCommand
	 * both read column 1 of the single selected row.
	 */
	private JTable tbTableNames;
	/**
	 * Kept as a field so the filter listener can set a row filter on it; it replaces the sorter
	 * that setAutoCreateRowSorter creates, while header clicks still sort.
	 */
	private TableRowSorter<TableModel> tablesRowSorter;

	private JLabel lblColumnNames;
	private JTable tbColumnNames;
	private TableRowSorter<TableModel> columnsRowSorter;

	private JButton btnAddColumns;

	private JLabel lblColumnsLoaded;
	/**
	 * Its row order, as currently shown, becomes the order of the SELECT list built in getCommand.
	 */
	private JTable tbLoadColumnNames;
	private JButton btnRemoveColumns;

	private JLabel lblFilterTables;
	private JTextField edTablesFilter;
	private JLabel lblFilterColumns;
	private JTextField edColumnsFilter;

	/**
	 * Created with OK, Cancel, Help and Reset buttons; each button is fetched through a getter
	 * that can throw NullButtonException.
	 */
	private ActionPanel m_actionPanel = null;
	/**
	 * Built once in the constructor and then reused, so its window listener set up in
	 * handleListeners keeps working across openings.
	 */
	private StJdbcLoadUIAddDSN addDSNDlg = null;

        /**
         * Set only by populateTableListBox; the DSN listener closes and clears it before each new
         * selection, and the table selection listener does nothing while it is null.
         */
        private static Connection m_conn = null;
        /**
         * Metadata of m_conn; populateColumnListBox reads columns through it, so it is meaningful
         * only while m_conn is the connection it came from.
         */
        private static DatabaseMetaData m_dbmd = null;
        /**
         * Catalog reported by the connection, passed to both getTables and getColumns; JDBC treats
         * a null value here as no catalog filter.
         */
        String m_catalogName = "";

        /**
         * Starts true; the OK path sets it to false when it aborts because no command was built,
         * and onCancel sets it back to true. isCanceled exposes it.
         */
        private boolean cancelFlag = true;

	/**
	 * Create the frame.
	 */
    private StJdbcLoadUI() {
            
            // Set up the main frame (no parent)
            stFrame = new StFrame();
            // stFrame is assigned before anything else so message boxes raised while the rest of
            // the window is built already have a parent.
            stFrame.setTitle("jdbc load - Import data from a database");

            JPanel contentPanel = new JPanel();
            // In the row constraints that follow, rows 3, 4, 6 and 7 take 20% of the height each;
            // row 5 between them stays natural size and holds the ">" button at cell 6 5, so the
            // button sits between the column list and the load list.
            stFrame.getContentPane().add(contentPanel, BorderLayout.CENTER);

            // outerpadding, innerpad, outerpad                                
            contentPanel.setLayout(new MigLayout("insets 10", 
                                                     "[10][10][10][10][10][10][10][10][10][10]", 
                                                     "[]2[]10[]2[20%,fill][20%,fill][]"
                                                                      + "[20%,fill][20%,fill][]5[]-2[][]"));

            // Set up the dialog to create a new DSN
            addDSNDlg = new StJdbcLoadUIAddDSN(stFrame);

            // Builds the combo box and fills it before handleListeners attaches the combo
            // listener, so adding the initial items cannot trigger a connection attempt.
            buildMiGAddPanel(contentPanel);       
            // Must follow buildMiGAddPanel because its components flow into the rows after the
            // combo box row, and must precede handleListeners, which attaches to the components it
            // creates.
            buildMiGListPanel(contentPanel);

            // action panel
            m_actionPanel = new ActionPanel(stFrame, ActionPanel.BTN_OK, ActionPanel.BTN_CANCEL, ActionPanel.BTN_HELP, ActionPanel.BTN_RESET);

            try {
                // Points the Help button at the jdbc help entry; if the panel has no help button
                // the stack trace is shown in a message box.
                m_actionPanel.getHelpButton().setViewCmd("help jdbc");
            }
            catch (NullButtonException e) {
                String errmsg = SFIToolkit.stackTraceToString(e);
                issueStataStopbox(errmsg);
            }
            // Row 12 follows the filter rows, and spanning all ten columns lets the buttons
            // stretch across the window.
            contentPanel.add(m_actionPanel, "cell 0 12 10 1, growx");

            // cancel stuff
            try {
                m_actionPanel.getCancelButton().addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent arg0) {
                        // The qualified this reaches the outer instance from the anonymous
                        // listener; onCancel disposes the frame and closes any open connection.
                        StJdbcLoadUI.this.onCancel();
                    }
                });
            }
            catch (NullButtonException e) {
                // When SFIToolkit.errorDebug reports that it did not print the stack trace, only
                // the short exception message is sent to SFIToolkit.error.
                if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n")) {
                    SFIToolkit.error(e.getMessage());
                }
            }

            // reset stuff
            try {
                m_actionPanel.getResetButton().addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent arg0) {
                        // Selecting the blank entry fires the combo listener, and disableControls
                        // then clears the three lists and both filters and disables the
                        // column-related controls.
                        cbDSNName.setSelectedIndex(0);
                        disableControls();
                    }
                });
            }
            catch (NullButtonException e) {
                    if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n")) {
                        SFIToolkit.error(e.getMessage());
                    }
            }

            // Listen for Ok and Apply buttons
            m_actionPanel.addCommandListener(new CommandListener() {
                    // Any exception from getCommand is only reported, so cmd keeps its empty value
                    // and the request is aborted as if validation had failed.
                    public void onCommand(CommandEvent e) {
                            String cmd = "";
                            try {
                                    cmd = getCommand(e);
                            }
                            catch (Exception e1) {
                                if (! SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e1) + "\n")) {
                                    SFIToolkit.error(e1.getMessage());
                                }
                            }
                            // An empty command covers every validation failure and the user
                            // declining to replace data in memory; the event is flagged as aborted
                            // instead of carrying a command.
                            if (cmd.isEmpty()) {
                                    cancelFlag = false;
                                    e.bAbort = true;
                                    return;
                            }
                            // A non-empty command is handed back to the action panel on the event
                            // itself.
                            e.command = cmd;
                    }
            });

            // Widget handling
            handleListeners();

            // Add default action (for Cancel)
            setupDefaultActions(stFrame);

            // Size and center the frame
            stFrame.pack();
            // Centering comes after pack so the final frame size is known when the position is
            // computed.
            UITools.centerOnParent(stFrame);

            // Register our command handler with the event dispatcher.
            StCommandEventDispatcher.addListener(this);

            // Select DSN and disable controls
            disableControls();

            // Show dialog
            stFrame.setVisible(true);
    }
       
    /**
     * Puts the label in row 0, then in row 1 the combo box fixed at 300 pixels over columns 0 and
     * 1, with the add and remove buttons sharing cell 2 1 at 40 pixels each.
     */
    private void buildMiGAddPanel(JPanel connectPanel) {

            // Add Data Source Name combobox
            JLabel lblFilename = new JLabel(Resource.getUIEX("LBL_DATA_SOURCE_NAME"));
            connectPanel.add(lblFilename, "spanx 2, wrap");	

            // combobox and buttons
            cbDSNName = new JComboBox<String>();
            connectPanel.add(cbDSNName, "cell 0 1, growx, spanx 2, width 300!");	
            btnAddDsn = new JButton(Resource.getUIEX("+"));
            connectPanel.add(btnAddDsn, "cell 2 1, width 40!");
            btnRemoveDsn = new JButton(Resource.getUIEX("-"));
            connectPanel.add(btnRemoveDsn, "cell 2 1, wrap, width 40!");

            // Filling here happens before the combo listener exists, so the default blank entry is
            // selected without side effects.
            populateDSNComboBox();
    }
    
    /**
     * Lays the three lists out side by side over columns 0 to 2, 3 to 5 and 7 to 9, each spanning
     * six rows from row 3; column 6 is left free for the ">" button, and the filter labels and
     * text fields sit in the rows below.
     */
    private void buildMiGListPanel(JPanel listPanel) {

            // add Tables list box
            lblTables = new JLabel(Resource.getUIEX("LBL_TABLES_COLON"));
            listPanel.add(lblTables, "spanx 3, growx");

            // list box Column names
            lblColumnNames = new JLabel(Resource.getUIEX("LBL_COLUMNS_COLON"));
            listPanel.add(lblColumnNames, "spanx 3, growx");

            // Column Names to Load list box
            lblColumnsLoaded = new JLabel(Resource.getUIEX("LBL_COLUMNS_TO_LOAD_DEFAULT"));
            listPanel.add(lblColumnsLoaded, "skip, spanx 3, wrap");

            // Table names table
            DefaultTableModel tableModel = new DefaultTableModel(0, 0);  // 0 rows, 0 columns
            String tableModelHeaders[] = {"Schema", "Table names"}; 
            tableModel.setColumnIdentifiers(tableModelHeaders); 
            tbTableNames = new JTable(); 
            tbTableNames.setModel(tableModel);
            // Leaving no editor for Object cells stops editing, since DefaultTableModel reports
            // Object as the class of every column.
            tbTableNames.setDefaultEditor(Object.class, null);
            // Single selection matches the readers of this table, which all use getSelectedRow.
            tbTableNames.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
            tbTableNames.setAutoCreateRowSorter(true);   // allow sort by field
            // The raw TableRowSorter is built over the same model the table shows, so view indices
            // it produces map back to rows of tableModel.
            tablesRowSorter = new TableRowSorter(tableModel);
            tbTableNames.setRowSorter(tablesRowSorter);  // filter by value
            listPanel.add(new JScrollPane(tbTableNames), "span 3 6, growx, width 300:320");

            // Column Names table
            DefaultTableModel columnModel = new DefaultTableModel(0, 0);  // 0 rows, 0 columns
            String columnModelHeaders[] = {"Column names", "Column types"}; 
            columnModel.setColumnIdentifiers(columnModelHeaders); 
            tbColumnNames = new JTable(); 
            tbColumnNames.setModel(columnModel);
            tbColumnNames.setDefaultEditor(Object.class, null);
            // Multiple interval selection lets one click of ">" move several columns at once.
            tbColumnNames.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION); 
            tbColumnNames.setAutoCreateRowSorter(true);   // allow sort by field
            columnsRowSorter = new TableRowSorter(columnModel);
            tbColumnNames.setRowSorter(columnsRowSorter);  // filter by value
            listPanel.add(new JScrollPane(tbColumnNames), "span 3 6, growx, width 300:320");

            // Load Column Names table
            DefaultTableModel loadColumnModel = new DefaultTableModel(0, 0);  // 0 rows, 0 columns
            String loadColumnModelHeaders[] = {"Column names"}; 
            loadColumnModel.setColumnIdentifiers(loadColumnModelHeaders); 
            tbLoadColumnNames = new JTable(); 
            tbLoadColumnNames.setDefaultEditor(Object.class, null);
            tbLoadColumnNames.setModel(loadColumnModel);
            tbLoadColumnNames.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION); 
            // This table gets only the auto-created sorter, so removeColumnNamesFromList converts
            // view indices to model indices before deleting.
            tbLoadColumnNames.setAutoCreateRowSorter(true);
            listPanel.add(new JScrollPane(tbLoadColumnNames), "skip, span 3 6, wrap, growx, width 300:320");

            // add button
            btnAddColumns = new JButton(">");
            // Explicit cell 6 5 places the button in the free column between the column list and
            // the load list, in the row between the 20% rows.
            listPanel.add(btnAddColumns, "cell 6 5");

            // add label - tables filter        
            lblFilterTables = new JLabel(Resource.getUIEX("LBL_FILTER_TABLES"));
            listPanel.add(lblFilterTables, "cell 0 9 3 0");

            // label - columns filter
            lblFilterColumns = new JLabel(Resource.getUIEX("LBL_FILTER_COLUMNS"));
            listPanel.add(lblFilterColumns, "spanx 3, growx");

            // remove columns button
            btnRemoveColumns = new JButton(Resource.getUIEX("BTN_REMOVE"));
            listPanel.add(btnRemoveColumns, "skip, wrap, sizegroup btn");

            // filter text box
            edTablesFilter = new JTextField(15);
            listPanel.add(edTablesFilter, "spanx 3, growx");	

            // filter text box
            edColumnsFilter = new JTextField(15);
            listPanel.add(edColumnsFilter, "spanx 3, growx, wrap");

    }
    
    /**
     * Wires every widget event; it expects the components from both build methods and addDSNDlg to
     * exist already.
     */
    private void handleListeners() {
            
            // Add window listener to sleep when window is closed
            addDSNDlg.addWindowListener(new WindowAdapter() {
                    public void windowClosed(WindowEvent e) {
                        try {
                            // Pauses the event dispatch thread for one second after the add-DSN
                            // dialog closes; an interrupt ends the pause early and is ignored.
                            TimeUnit.SECONDS.sleep(1);
                        } catch (InterruptedException ie) {
                        }
                    }
            });

            // add DSN button - for adding a new dsn
            btnAddDsn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The constructor always creates the dialog, so this only matters if the field
                    // has been cleared.
                    if (addDSNDlg == null) {
                        addDSNDlg = new StJdbcLoadUIAddDSN(stFrame);
                    }
                    UITools.centerOnParent(addDSNDlg);
                    // onReset runs before every showing, so each opening starts from the dialog's
                    // reset state.
                    addDSNDlg.onReset();
                    addDSNDlg.setVisible(true);
                }
            });
            
            // remove DSN button - for removing a dsn
            btnRemoveDsn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Queues a command such as "jdbc remove mydb" for the selected name; the combo
                    // box is not changed here but is rebuilt by onCommandCall when the stored list
                    // changes.
                    String stataCmd = "jdbc remove ";
                    String dsnName = cbDSNName.getSelectedItem().toString();
                    // The blank entry at index 0 gives an empty name, so nothing is queued when no
                    // real source is selected.
                    if ( dsnName.isEmpty() ) {
                        return;
                    }
                    stataCmd += dsnName;
                    UITools.queue(stataCmd, true);
                }
            });

            // Add change listener for comboBox (use actionListener for comboBox)
            cbDSNName.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Only one connection is kept: the previous one is closed before a new source
                    // is used, and the field is cleared even when closing fails so later code does
                    // not reuse it.
                    if (m_conn != null) {
                        try {
                            m_conn.close();
                        } catch (SQLException sqle) {
                            String errmsg = "Could not close connection";
                            issueStataStopbox(errmsg);
                        }
                        m_conn = null;
                    }
                    // if user selected a dsn, popuate list of tables
                    int idx = cbDSNName.getSelectedIndex();
                    // Index 0 is the blank entry and -1 means the combo box has no items, so only
                    // a positive index leads to a connection attempt.
                    if ( idx > 0 ) {
                        // populate the list box
                        String dsnName = cbDSNName.getSelectedItem().toString();
                        if (dsnName != "" || dsnName != null ) {
                            // All three lists are cleared first so rows from the previous source
                            // never mix with the new ones.
                            clearListControls();
                            populateTableListBox(dsnName);
                            // enableTablesControls acts only when more than one row was loaded.
                            enableTablesControls();
                        } 
                    }
                    // Choosing the blank entry returns the window to its starting state with empty
                    // lists and cleared filters.
                    if ( cbDSNName.getSelectedIndex() == 0 ) {
                        disableControls();
                    }
                }
            });

            // Clearing the tables model also fires this listener with no row selected; in that
            // case only checkControlStates runs, which updates the column controls for the now
            // empty column list.
            tbTableNames.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent event) {
                    // Without a connection there is no metadata to read columns from, so the event
                    // is ignored.
                    if (m_conn == null) {return;}

                    if (tbTableNames.getSelectedRow() != -1) {
                        // getValueAt takes a view row and the table converts it to a model row, so
                        // sorting or filtering does not change which table name is read.
                        String table = tbTableNames.getValueAt(tbTableNames.getSelectedRow(),1).toString();
                        DefaultTableModel ColumnModel = (DefaultTableModel) tbColumnNames.getModel();
                        // Clears the previous table's columns so populateColumnListBox appends to
                        // an empty list.
                        ColumnModel.setRowCount(0);
                        try {
                            populateColumnListBox(table);
                        } catch (SQLException sqle) {
                            String errmsg = "Could not populate columns";
                            issueStataStopbox(errmsg);
                        }
                    }
                    // Runs for every selection change, so the column controls always follow the
                    // current row count of the column list.
                    checkControlStates();
                }
            });

            // add columns button - for adding columns to columns to load list
            btnAddColumns.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    addColumnNamesToList(); 
                }
            });

            // remove columns button - for removing columos from columns to laod list
            btnRemoveColumns.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    removeColumnNamesFromList();
                }
            }); 

            // Add event listener to filter table names when user enters text in the box
            edTablesFilter.getDocument().addDocumentListener(new DocumentListener() {

                public void insertUpdate(DocumentEvent e) {
                    String str = edTablesFilter.getText();
                    // Text made only of spaces removes the filter and shows every row again.
                    if ( str.trim().length() == 0) {
                        tablesRowSorter.setRowFilter(null);
                    } else {
                        // The typed text is used as a regular expression with a case-insensitive
                        // flag and matches anywhere in either column, so typing "ord" keeps both
                        // "ORDERS" and a row whose schema is "Orders".
                        tablesRowSorter.setRowFilter(RowFilter.regexFilter("(?i)" + str));
                    }                

                }

                // not required for Plain Document
                public void changedUpdate(DocumentEvent e) {
                }
                
                // Deleting characters goes through this method, so the filter is recomputed from
                // the full current text exactly as on insertion.
                public void removeUpdate(DocumentEvent e) {
                    String str = edTablesFilter.getText();
                    if ( str.trim().length() == 0) {
                        tablesRowSorter.setRowFilter(null);
                    } else {
                        tablesRowSorter.setRowFilter(RowFilter.regexFilter("(?i)" + str));
                    }
                }
            });

            // Add event listener to filter column names when user enters text in the box
            edColumnsFilter.getDocument().addDocumentListener(new DocumentListener() {

                // Same rule as the tables filter, applied to the column list; text matches the
                // type column as well as the name column, so "char" keeps every VARCHAR column.
                public void insertUpdate(DocumentEvent e) {
                    String str = edColumnsFilter.getText();
                    if ( str.trim().length() == 0) {
                        columnsRowSorter.setRowFilter(null);
                    } else {
                        columnsRowSorter.setRowFilter(RowFilter.regexFilter("(?i)" + str));
                    }                
                }

                // Recomputes the column filter from the whole remaining text after each deletion.
                public void removeUpdate(DocumentEvent e) {
                    String str = edColumnsFilter.getText();
                    if ( str.trim().length() == 0) {
                        columnsRowSorter.setRowFilter(null);
                    } else {
                        columnsRowSorter.setRowFilter(RowFilter.regexFilter("(?i)" + str));
                    }
                }

                // not required for Plain Document
                public void changedUpdate(DocumentEvent e) {
                }
            });

    }

	/*	
    *
    *	Methods 
    */
    
        // Populate the ComboBox with the defined DSNs
        private void populateDSNComboBox() {
            // Rebuilds the items from scratch, so repeated calls never duplicate entries.
            cbDSNName.removeAllItems();
            // add default blank
            cbDSNName.addItem("");
            Iterator<StJdbcDsn> itr = StJdbcDsnUtil.m_dsnList.iterator();
            while (itr.hasNext()) {
                StJdbcDsn dsnObj = itr.next();
                String[] dsnArray = dsnObj.GetDsnArray();

                // Element 0 of the DSN array is the display name; populateTableListBox looks the
                // source up again by this same element.
                cbDSNName.addItem(dsnArray[0]);
            }	
        }
        
        /**
         * Returns the window to its starting state; the tables label and list are not disabled
         * here, while the column list, both buttons, the load list and both filters are, and the
         * filter texts and all three lists are cleared.
         */
        private void disableControls() {
            
            cbDSNName.setSelectedIndex(0);
            
            // list boxes
            tbColumnNames.setEnabled(false);
            tbColumnNames.setRowSelectionAllowed(false);
            btnAddColumns.setEnabled(false);
            tbLoadColumnNames.setEnabled(false);
            tbLoadColumnNames.setRowSelectionAllowed(false);
            btnRemoveColumns.setEnabled(false);
            // filters
            lblFilterTables.setEnabled(false);
            edTablesFilter.setEnabled(false);
            edTablesFilter.setText(""); // clear text
            lblFilterColumns.setEnabled(false);
            edColumnsFilter.setEnabled(false);
            edColumnsFilter.setText(""); // clear text

            // clear list boxes
            clearListControls();

        }

        /**
         * Requires more than one row, so a source that yields a single row, such as the "No tables
         * found" placeholder, leaves these controls in whatever state they already had.
         */
        private void enableTablesControls() {
            int count = tbTableNames.getRowCount();
            if (count > 1) {
                lblTables.setEnabled(true);
                tbTableNames.setEnabled(true);
                lblFilterTables.setEnabled(true);
                edTablesFilter.setEnabled(true);
                lblColumnNames.setEnabled(true);
            }
        }

        /**
         * Setting the row count to zero empties each model without replacing it, so the sorters
         * built over these models stay attached.
         */
        private void clearListControls() {

            // clear table
            DefaultTableModel TableModel = (DefaultTableModel) tbTableNames.getModel();
            TableModel.setRowCount(0);

            // clear table
            DefaultTableModel ColumnModel = (DefaultTableModel) tbColumnNames.getModel();
            ColumnModel.setRowCount(0);

            // clear load columns table
            DefaultTableModel loadColumnModel = (DefaultTableModel) tbLoadColumnNames.getModel();
            loadColumnModel.setRowCount(0);

        }

        /**
         * Reads the stored array for the named source, using element 2 as driver class, 3 as URL,
         * 4 and 5 as user and password, 6 as extra connection properties and 7 as the driver jar
         * path, then connects and lists the tables.
         */
        private void populateTableListBox(String dsnName) {

                String driver_class = "";
                String url = "";
                java.util.Properties connectionProps = new java.util.Properties();
                String[] dsnArray = {""};

                // find the dsn elements corresponding to dsnName
                Iterator<StJdbcDsn> itr = StJdbcDsnUtil.m_dsnList.iterator();
                while (itr.hasNext()) {
                    StJdbcDsn dsnObj = itr.next();
                    dsnArray = dsnObj.GetDsnArray();
                    if (dsnArray[0].equals(dsnName)) {
                        break;
                    }
                }
                // With an empty stored list the loop never runs, the initial one-element array
                // keeps its empty name, and the method returns before any connection attempt.
                if (dsnArray[0].equals("")) {
                    return;
                }
                // Load the jar first
                int rc = 0;
                String[] jarArg = {dsnArray[7]};
                // The jar from element 7 is loaded before Class.forName below so the driver class
                // can be found; a nonzero return code is reported in a message box.
                rc = StJdbc.addDriver(jarArg);
                if (rc != 0) {
                    String errmsg = "JDBC driver jar file ";
                    errmsg += "could not be loaded";
                    issueStataStopbox(errmsg);
                }
                driver_class = dsnArray[2];
                // These checks report missing fields in message boxes; the outcome of the
                // connection attempt below decides whether the tables list fills.
                if (driver_class.equals("")) {
                    String errmsg = "Driver class not specified";
                    issueStataStopbox(errmsg);
                }
                url = dsnArray[3];
                if (url.equals("")) {
                    String errmsg = "URL not specified";
                    issueStataStopbox(errmsg);
                }
                if (dsnArray[4].equals("")) {
                    String errmsg = "Username not specified";
                    issueStataStopbox(errmsg);
                }
                // User and password go into the same Properties object as any extra pairs, which
                // DriverManager passes on to the driver.
                connectionProps.put("user", dsnArray[4]);
                connectionProps.put("password", dsnArray[5]);
                // add optional arguments here
                if (!dsnArray[6].equals("")) {
                    // Extra properties are written after user and password, so a pair named user
                    // or password in element 6 replaces the stored value, because Properties.put
                    // overwrites an existing key.
                    addConnProps(dsnArray[6], connectionProps);
                }
                try {
                    // Loading the class lets a JDBC driver register itself with DriverManager
                    // before getConnection searches for one that accepts the URL.
                    Class.forName(driver_class);
                    m_conn = DriverManager.getConnection(url, connectionProps);
                    m_dbmd = m_conn.getMetaData();
                    // The catalog comes from the live connection and is used as the catalog filter
                    // in later getTables and getColumns calls.
                    m_catalogName = m_conn.getCatalog();
                    String[] sTableTypes = new String[]{"TABLE", "VIEW", "ALIAS"};
                    // The "%" schema and table patterns match every name, while the type array
                    // limits results to tables, views and aliases.
                    ResultSet rs = m_dbmd.getTables(m_catalogName, "%", "%", sTableTypes);
                    try {
                        addDatabaseMetaData(rs);
                    } catch (Exception e) {
                        String errmsg = "Error loading table data";
                        issueStataStopbox(errmsg);
                    } finally {
                        // The result set is closed in finally, so a failure while filling the list
                        // does not leave it open.
                        rs.close();
                    }
                } catch (ClassNotFoundException cnfe) {
                    String errmsg = "Driver class not found";
                    issueStataStopbox(errmsg);
                    return;
                } catch (SQLException sqle) {
                    String errmsg = "Could not connect to data source";
                    issueStataStopbox(errmsg);
                    return;
                }
        }
        
        /**
         * Appends one row per result, schema first and table name second, reading TABLE_NAME by
         * label and the schema by position 2, where JDBC getTables places TABLE_SCHEM; a null
         * schema is shown as an empty string.
         */
        private void addDatabaseMetaData(ResultSet rs) throws SQLException {
            DefaultTableModel tableModel = (DefaultTableModel) tbTableNames.getModel();
            
                int k = 0;
                while (rs.next()) {
                    String table = rs.getString("TABLE_NAME");
                    String schema = rs.getString(2);
                    if ( schema == null ) {
                        schema = "";
                    }
                    // For adding row to table
                    tableModel.addRow(new Object[]{schema, table}); 
                    // Reading stops early as soon as SFIToolkit.pollstd() returns a positive
                    // value.
                    if (SFIToolkit.pollstd() > 0) {
                        break;
                    }
                    k++;
                }
                // With no rows read, a placeholder row with an empty schema and "No tables found"
                // in the name column is added.
                if (k == 0) {
                    tableModel.addRow(new Object[]{"", "No tables found"}); 
                }
        }   
        
        /**
         * Lists every column of the named table with its type name; the null schema and column
         * patterns place no limit on schema or column names.
         */
        private void populateColumnListBox(String table) throws SQLException {
            
            ResultSet rs=null;
            
            DefaultTableModel columnModel = (DefaultTableModel) tbColumnNames.getModel();
            
            try {
                // Runs through m_dbmd and m_catalogName, so it depends on the connection opened by
                // populateTableListBox still being the current one.
                rs = m_dbmd.getColumns(m_catalogName, null, table, null);
                int k = 0;
                while (rs.next()) {
                    String colName = rs.getString("COLUMN_NAME");
                    String colType = rs.getString("TYPE_NAME");
                    // For adding row to table
                    columnModel.addRow(new Object[]{colName, colType}); 
                    k++;
                }
                // An empty result gets a single "No columns found" row, and that lone row keeps
                // the ">" button disabled through checkControlStates.
                if (k == 0) {
                    columnModel.addRow(new Object[]{"No columns found", ""}); 
                }
            } catch (SQLException e) {
                // SQL errors from reading columns are shown here rather than thrown, so the
                // caller's catch only sees an error raised by closing the result set.
                issueStataStopbox(e.toString());
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }      
            
            // clear load columns table
            DefaultTableModel loadColumnModel = (DefaultTableModel) tbLoadColumnNames.getModel();
            // Names chosen for the previous table are dropped whenever a new table's columns are
            // shown.
            loadColumnModel.setRowCount(0);
        }
        
        /**
         * Enables the load controls only when the column list shows more than one row;
         * JTable.getRowCount counts rows as filtered, so a table with a single column, or the
         * placeholder row, leaves ">" and the load list disabled.
         */
        private void checkControlStates() {
            
            // allow
            tbColumnNames.setEnabled(true);
            tbColumnNames.setRowSelectionAllowed(true);
            int count = tbColumnNames.getRowCount();
            if (count > 1) {
                btnAddColumns.setEnabled(true);
                lblColumnsLoaded.setEnabled(true);
                tbLoadColumnNames.setEnabled(true);
                tbLoadColumnNames.setRowSelectionAllowed(true);
                lblFilterColumns.setEnabled(true);
                edColumnsFilter.setEnabled(true);
                // Clearing the filter text fires the document listener, which removes the column
                // filter so the new table's columns are all visible.
                edColumnsFilter.setText(""); // clear text
            } else {
                btnAddColumns.setEnabled(false);
                lblColumnsLoaded.setEnabled(false);
                tbLoadColumnNames.setEnabled(false);
                tbLoadColumnNames.setRowSelectionAllowed(false);
                edColumnsFilter.setEnabled(false);
                edColumnsFilter.setText("");   // clear text
            }

            // remove Columns button
            count = tbLoadColumnNames.getRowCount();
            // Remove is enabled only while the load list has at least one row.
            if (count > 0) {
                btnRemoveColumns.setEnabled(true);
            } else {
                btnRemoveColumns.setEnabled(false);
            }
        }
        
        /**
         * Copies the names in column 0 of each selected column row into the load list, skipping
         * names already there; selecting "id" and "name" when "id" is already listed adds only
         * "name".
         */
        private void addColumnNamesToList() {

            tbLoadColumnNames.setEnabled(true);
            tbLoadColumnNames.setRowSelectionAllowed(true);
            // remove Columns button
            btnRemoveColumns.setEnabled(true);

            // populate load Column with selected Columns
            DefaultTableModel loadColumnModel = (DefaultTableModel) tbLoadColumnNames.getModel();

            String column="";
            // getSelectedRows returns view indices, and getValueAt below converts them, so sorting
            // or filtering the column list does not change which names are copied.
            int[] selectedRows = tbColumnNames.getSelectedRows();
            boolean alreadyListed = false;
            for (int i = 0; i < selectedRows.length; i++) {
                column = (String)tbColumnNames.getValueAt(selectedRows[i], 0);
                alreadyListed = false;
                // check to see if column is already in the load columns list box
                for (int j=0; j < tbLoadColumnNames.getRowCount(); j++) {
                    if ( tbLoadColumnNames.getValueAt(j, 0).equals(column) ) {
                        alreadyListed = true;
                        break;
                    }
                }
                if ( !alreadyListed ) {
                    loadColumnModel.addRow(new Object[]{column});  
                }
            }
        }
        
        /**
         * Deletes every selected row of the load list and disables Remove once the list is empty.
         */
        private void removeColumnNamesFromList() {

            DefaultTableModel loadColumnModel = (DefaultTableModel) tbLoadColumnNames.getModel();

            // remove selected items (view index converted to model index, the table may be sorted)
            int numRows = tbLoadColumnNames.getSelectedRows().length;
            // Each pass deletes the first selected row, which also drops it from the selection, so
            // the next pass finds the next one; with view rows 1 and 3 selected, the first pass
            // removes row 1, the other row moves to view row 2 and the second pass removes it.
            for (int i = 0; i < numRows; i++) {
                // The view index is converted to the model index because the auto-created sorter
                // may have reordered the rows.
                loadColumnModel.removeRow( tbLoadColumnNames.convertRowIndexToModel(tbLoadColumnNames.getSelectedRow()) );
            }

            // disable remove columns button if load columns list is empty
            if (tbLoadColumnNames.getRowCount() == 0) {
                btnRemoveColumns.setEnabled(false);
            }
        }

	
    /**
     * Binds Escape anywhere in the focused window to the same onCancel used by the Cancel button.
     */
    private void setupDefaultActions(JFrame f) {

            ActionListener actionListenerCancel = new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    onCancel();
                }
            };

            JRootPane rootPane = stFrame.getRootPane();
            KeyStroke cancel = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
            rootPane.registerKeyboardAction(actionListenerCancel, cancel, JComponent.WHEN_IN_FOCUSED_WINDOW);

    }

    /**
     * Validates the selections, queues a connect command for the chosen source, asks before
     * replacing data already in memory, and returns the load command; an empty string means no
     * command should run.
     */
    private String getCommand(CommandEvent ce) throws Exception {

            int rc = 0;
            if ( cbDSNName.getSelectedIndex() == -1 ) {
                String errmsg = "No Data Source Names defined";
                issueStataStopbox(errmsg);
            }
            String dsnName = cbDSNName.getSelectedItem().toString().trim();
            if ( dsnName == "" ) {
                String errmsg = "Select a Data Source Name";
                issueStataStopbox(errmsg);
                return "";
            }
            // A selected table is required because the load command always names one.
            if ( tbTableNames.getSelectedRow() == -1 ) {
                String errmsg = "No table selected";
                issueStataStopbox(errmsg);
                return "";
            }

            // For a source named "mydb" this queues "jdbc connect mydb" through UITools.queue,
            // while the load command is returned to the action panel rather than queued.
            String stataCmd ="jdbc connect ";  
            stataCmd += dsnName;
            UITools.queue(stataCmd, true);
            if (rc != 0) {
                String errmsg = "Could not connect to Data Source";
                issueStataStopbox(errmsg);
                return "";
            }

            // check for data in memory
            boolean clear = false;
            // Data counts as present when Data.getVarCount() is above 0; option type 0 is
            // JOptionPane.YES_NO_OPTION, so only the first answer returns 0, and closing the
            // dialog returns -1, which also gives up.
            if (Data.getVarCount() > 0) {
                int res = JOptionPane.showOptionDialog(stFrame, 
                                                            Resource.getUIEX("MSGBOX_DATA_IN_MEMORY_CONFIRM_REPLACE_1") + "\n\n" +
                                                            Resource.getUIEX("MSGBOX_DATA_IN_MEMORY_CONFIRM_REPLACE_2"), 
                                                            "Stata",
                                                            0,
                                                            Utils.JOptionWarningType(), 
                                                            null, 
                                                            null, 
                                                            null);
                if (res != 0) {
                    return "";
                }
                // Records the confirmation so the load command gets the clear option that replaces
                // the data in memory.
                clear = true;
            }

            // Build the load command for the selected table
            String table = tbTableNames.getValueAt(tbTableNames.getSelectedRow(),1).toString();
            // An empty load list loads the whole table, for example "jdbc load, table("orders")";
            // otherwise load columns id and amount give "jdbc load, exec("SELECT id, amount FROM
            // orders")".
            int count = tbLoadColumnNames.getRowCount();
            if (count < 1) {
                stataCmd = "jdbc load, table(\"" + table + "\")";
            } else {
                stataCmd = "jdbc load, exec(\"SELECT ";
                // build list of columns
                for (int i=0; i < tbLoadColumnNames.getRowCount(); i++) {
                    String column = tbLoadColumnNames.getValueAt(i,0).toString();
                    if ( i == 0 ) {
                        stataCmd += column;
                    } else {
                        stataCmd += ", " + column;
                    }
                } 
                // The table name comes from column 1 only, so the schema in column 0 is not part
                // of the query.
                stataCmd += " FROM " + table + "\")";
            }

            if (clear) {
                // With data in memory confirmed, the earlier example becomes "jdbc load,
                // table("orders") clear".
                stataCmd += " clear";
            }

            return stataCmd;
    }
 
    /**
     * Walks the stored list alongside the combo items starting at index 1, the first after the
     * blank entry; a mismatch at any position rebuilds the combo box and resets the window, and so
     * does ending with a position other than the item count.
     */
    public void onCommandCall() {
        // Handle change in the DSN list by refreshing the drop down box, re-enabling, etc	
        // Check for a change in the DSN list
        Iterator<StJdbcDsn> itr = StJdbcDsnUtil.m_dsnList.iterator();
        int i=1;
        while (itr.hasNext()) {
            StJdbcDsn dsnObj = itr.next();
            String[] dsnArray = dsnObj.GetDsnArray();
            String storedDsnName = dsnArray[0];
            // When the stored list has grown, this index runs past the last item and the default
            // combo model returns null, which counts as a mismatch.
            String dsnName = cbDSNName.getItemAt(i);
            if ( storedDsnName != dsnName ) {
                populateDSNComboBox();
                disableControls();
                break;
            }
            i++;
        }
        // After a full walk i equals the number of stored names plus 1 for the blank entry; with
        // two stored names and three items nothing happens, while a removed name leaves the item
        // count one higher than i and triggers a rebuild.
        if ( i != cbDSNName.getItemCount() ) {
            populateDSNComboBox();
            disableControls();
        }
    }
                
    /**
     * Disposes the window first, then marks the run as cancelled and closes any open connection,
     * ignoring errors from closing.
     */
    private void onCancel() {
        stFrame.dispose();
        cancelFlag = true;
        if (m_conn != null) {
            try {
                m_conn.close();
            } catch (SQLException sqle) {
            }
        }
    }

    /**
     * Reports the flag set by onCancel or by an aborted OK.
     */
    public boolean isCanceled() {
        return cancelFlag;
    }
                
    // addConnProps method: "key:value" pairs separated by ";"
    private static void addConnProps(String conn_props, java.util.Properties connectionProps) {
            // Expects "key:value" pairs separated by semicolons, so "ssl:true;loginTimeout:30"
            // adds ssl=true and loginTimeout=30; only the text between the first and second colon
            // becomes the value, so values must not contain a colon.
            String[] keyvalues = conn_props.split(";");
            for( String keyvalue: keyvalues) {
                String[] cproperty = keyvalue.split(":");
                String name = cproperty[0];
                String prop = cproperty[1];
                connectionProps.put(name, prop);
            }   
    }
        
    // message box function
    public static void issueStataStopbox(String errmsg) {
        // Static so any code path can report an error; the box is modal and parented to the shared
        // frame.
        JOptionPane.showMessageDialog(stFrame, errmsg, "Stata", Utils.JOptionErrorType());
    }
    
    
    // Entry Method
    private static void invokeNewInstance() {
        // checkPlatformSupport throws PlatformNotSupportedException before any window is
        // scheduled; that and any other exception are reported through SFIToolkit rather than
        // thrown.
        try {
            Utils.checkPlatformSupport();
            EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        // The window is built on the event dispatch thread, and singleton is
                        // assigned only after the constructor, which already shows the frame,
                        // returns.
                        singleton = new StJdbcLoadUI();
                    }
            });
        }
        catch (PlatformNotSupportedException e) {
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n")) {
                SFIToolkit.error(e.getMessage());
            }
        } catch (Exception e) {
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n")) {
                SFIToolkit.error(e.getMessage());
            }
        }
    }

    /**
     * Null until the first window has been built; init uses it to decide between building a new
     * window and reusing the existing one.
     */
    private static StJdbcLoadUI singleton = null;

    /**
     * Always returns 0; the first call builds the window, and later calls show the existing frame
     * again and reset its controls and lists.
     */
    public static int init(String[] args) {
        if (singleton == null) {
            invokeNewInstance();
        } else {
            singleton.stFrame.showFrame();
            singleton.disableControls();
        }
        
        return 0;
    }

    /**
     * Starts the window the same way as the first call to init, but does not assign or check
     * singleton beforehand.
     */
    public static void main(String[] args)
    {
            invokeNewInstance();
    }	

}
