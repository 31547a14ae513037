/*
 * Runs a Swing dialog that previews a delimited text file and builds an import delimited command
 * from the chosen options. Every option control calls updatePreview, which opens a CSVReader on
 * the named file. getOptions pushes the settings into that reader and rebuilds cmdOptionString
 * alongside. The reader then pre-processes the file, and processData fills the preview grid and
 * the per-column type table. The forced-type sets, range bounds and cachedPreInfo are shared
 * between the preview, the context menus and the type editor. The OK handler prepends the quoted
 * file name to the options, and the static init, reset and close methods manage one instance built
 * on the event thread.
 */
package com.fendanex.plugins.imports;

import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.FormSpecs;
import com.jgoodies.forms.layout.RowSpec;
import com.fendanex.PathUtility;
import com.fendanex.Resource;
import com.fendanex.plugins.BreakException;
import com.fendanex.plugins.PlatformNotSupportedException;
import com.fendanex.plugins.csvparser.CSVParser;
import com.fendanex.plugins.csvparser.Tokenizer;
import com.fendanex.plugins.ui.ActionPanel;
import com.fendanex.plugins.ui.AutoFitTable;
import com.fendanex.plugins.ui.CommandEvent;
import com.fendanex.plugins.ui.CommandListener;
import com.fendanex.plugins.ui.FreezeColumnTable;
import com.fendanex.plugins.ui.IconLoader;
import com.fendanex.plugins.ui.NullButtonException;
import com.fendanex.plugins.ui.StFrame;
import com.fendanex.plugins.ui.Utils;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.util.Platform;
import com.fendanex.ui.StFileChooser;
import com.fendanex.ui.StFileChooserListener;
import com.fendanex.ui.UITools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeSet;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("serial")
public class StImportDelimitedUI
{
	/**
	 * The single dialog instance: init reuses it, reset replaces it, and close disposes it and
	 * sets it back to null.
	 */
	private static StImportDelimitedUI singleton = null;
	private StFrame stFrame;
	
	/**
	 * getFileName appends this when the typed name does not exist, so typing sales opens sales.csv
	 * if only that file exists.
	 */
	private String DEFAULT_EXTENSION = ".csv";
	/**
	 * getOptions writes no encoding option when the selection matches this name or the alias
	 * below, ignoring case. getSelectedEncoding falls back to it when the selection is empty.
	 */
	private final static String defaultCharset = "ISO-8859-1";
	private final static String defaultCharsetAlias  = "latin1";
	
	private static JComboBox cbDelimiterType;
	private JTextField edFilename;
	private JTextField edtDelimiterCustom;
	private DataTableModel dataModel = null;
	private PropertyTableModel propertyModel = null;
	private FixedColumnDataModel rowNumberModel = null;
	private JTable dataTable;
    private JTable fixedTable;
	private JCheckBox ckSeqDelimiter;
	private JComboBox cbQuoteBinding;
	private JComboBox cbQuoteStrip;
	private JComboBox cbFirstRow;
	private JComboBox cbVariableCase;
	private JComboBox cbDataTypes;
	private JScrollPane tableScrollPane;

	private StImportDelimitedUI_Range  rangeDlg = null;

	/**
	 * Marks an unset range bound. All four bounds start at this value, and getOptions writes
	 * rowrange or colrange only for bounds that differ from it.
	 */
	private final static int RANGEDEFAULT = -1; 
	/**
	 * Row and column bounds from the range dialog. They survive across previews and are passed to
	 * the reader and into the command on each update.
	 */
	private int r1 = RANGEDEFAULT; 
	private int r2 = RANGEDEFAULT; 
	private int c1 = RANGEDEFAULT; 
	private int c2 = RANGEDEFAULT;
	
	/**
	 * Note shown under the preview once at least one data row is displayed; error paths overwrite
	 * the same label with their own message.
	 */
	private final static String STD_NOTE_TEXT =
		"<html>" + 
		Resource.getUIEX("IMPORT_DELIMITED_LBL_TO_CHANGE_DATA") + 
		"</html>";
	
	/**
	 * Pairs of combo label and charset name. A label starting with ENCODING is a resource key that
	 * buildEncodingMap translates; the others are shown as written.
	 */
	private final String[][] encodings = 
			 {{"ENCODING_WESTERN_ISO_LATIN_1","iso-8859-1"},	
			  {"ENCODING_WESTERN_WINDOWS_LATIN_1","windows-1252" },	
			  {"ENCODING_WESTERN_ISO_LATIN_9","iso-8859-9" },	
			  {"ENCODING_WESTERN_MAC_OS_ROMAN","macroman" },	
			  {"UTF-8","utf8" },	
			  {"UTF-16","utf16" },	
			  {"ENCODING_CYRILLIC_WINDOWS","windows-1251" },
			  {"ENCODING_CHINESE_1","GBK" },
			  {"ENCODING_CHINESE_2","gb18030" },
			  {"ENCODING_CHINESE_3","gb2312" },
			  {"ENCODING_CHINESE_4","big5" },
			  {"ENCODING_JAPANESE_1","iso-2022-jp" },
			  {"ENCODING_JAPANESE_2","shift_jis" },
			  {"ENCODING_KOREAN_1","iso-2022-kr" }
			 };

	/**
	 * Maps each label shown in cbEncoding to the charset name given to the reader and written into
	 * encoding().
	 */
	private final LinkedHashMap<String,String> encodingsMap = new LinkedHashMap<String,String>();
	/**
	 * Maps each locale display name shown in cbParseLocale to the locale's string form, which
	 * getOptions writes into parselocale().
	 */
	private final LinkedHashMap<String,String> localeMap = new LinkedHashMap<String,String>();

	/**
	 * Combo item lists. getOptions matches a selection by comparing its text with the same
	 * resource strings rather than by index, so item order only sets the display order and the
	 * initial selection.
	 */
	private final String[]  QuoteBindingTypes = {
			Resource.getUIEX("IMPORT_DELIMITED_QBIND_LOOSE"), 
			Resource.getUIEX("IMPORT_DELIMITED_QBIND_STRICT"),
			Resource.getUIEX("IMPORT_DELIMITED_QBIND_OFF") };
	
	private final String[]  DelimiterTypes = {
			Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_AUTO"),
			Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_COMMA"), 
			Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_TAB"),
			Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_SPACE"),
			Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_WSPACE"),
			Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_CUSTOM") };
	
	private final String[] AutoAlwaysNeverType = {
			Resource.getUIEX("IMPORT_DELIMITED_SELECT_AUTO"),
			Resource.getUIEX("IMPORT_DELIMITED_SELECT_ALWAYS"), 
			Resource.getUIEX("IMPORT_DELIMITED_SELECT_NEVER")};
	
	private final String[] CaseTypes = {
			Resource.getUIEX("IMPORT_DELIMITED_CASE_LOWER"),
			Resource.getUIEX("IMPORT_DELIMITED_CASE_UPPER"), 
			Resource.getUIEX("IMPORT_DELIMITED_CASE_PRESERVE")};

	private final String[] FirstRowTypes = {
			Resource.getUIEX("IMPORT_DELIMITED_SELECT_AUTO"),
			Resource.getUIEX("IMPORT_DELIMITED_SELECT_ALWAYS"), 
			Resource.getUIEX("IMPORT_DELIMITED_SELECT_NEVER"),
			Resource.getUIEX("IMPORT_DELIMITED_SELECT_CUSTOM")};

	private final String[] DataTypes =  {
			Resource.getUIEX("IMPORT_DELIMITED_DATATYPE_DEFAULT"),
			Resource.getUIEX("IMPORT_DELIMITED_DATATYPE_FLOAT"), 
			Resource.getUIEX("IMPORT_DELIMITED_DATATYPE_DOUBLE")};

	/**
	 * Upper limit on preview rows and on rows the reader pre-processes; processData lowers the row
	 * count for very wide files.
	 */
	private final static int MAXROWSTOPREVIEW = 100;
	private final static int MAXSTRLENPREVIEW = 200;
	
	
	/**
	 * Because this is larger than MAXSTRLENPREVIEW, a token the reader has already cut short is
	 * still longer than 200 characters, so processData still shortens it and adds an ellipsis.
	 */
	private final static int TOKENSIZELIMIT   = MAXSTRLENPREVIEW + 10; 
	// How much of a long token to read in before it is truncated by our reader

	private JSpinner spCustomFirstRow;
	/**
	 * Header row chosen in Custom first-row mode, and -1 in every other mode. It shifts the row
	 * range given to the reader and to the parser.
	 */
	private int vFirstRowOverride;
	/**
	 * Pre-process result of the last preview. The cell renderer and the context menu read each
	 * column's target type from it by zero-based column index.
	 */
	private PreProcessInfo cachedPreInfo = null;
	
	/**
	 * One-based column numbers the user forced to string or numeric. Every menu action and type
	 * edit that adds a column to one set removes it from the other, so a column is in at most one
	 * set. TreeSet keeps the numbers unique and sorted for the command text.
	 */
	private TreeSet<Integer> forcedColStringList = new TreeSet<Integer>();
	private TreeSet<Integer> forcedColNumberList = new TreeSet<Integer>();
	
	private JCheckBox ckDelimiterAsString;
	
	/**
	 * Option text that getOptions and getColumnOverrideOptions rebuild on each preview; the OK
	 * handler appends it after the file name. Each option ends with a space.
	 */
	private String cmdOptionString = "";
	private JLabel lblFilename;
	private JLabel lblNote;
	private JLabel lblEncoding;
	private JComboBox<String> cbEncoding;
	/**
	 * File name text of the last preview that completed. cleanup empties it, so after a failed
	 * preview it no longer matches the field.
	 */
	private String m_lastFilenameUpdated;
	private JPanel optionPanel;
	private JSplitPane splitPane;
	private JScrollPane propertyScrollPane;
	private JTable propertyTable;
	private JPanel panel;
	private JCheckBox ckUseLlocaleParsing;
	private JComboBox<String> cbParseLocale;
	private JTextField edParseDecimalSep;
	private JLabel lblDecimalSeparator;
	private JLabel lblNumberSeparator;
	private JTextField edParseGroupSep;
	private JLabel lblMaximumNumberOf;
	private JSpinner spQuotedRows;
	private JLabel lbl_parseLocale;
	private JButton btnReloadPreview;
	
	/**
	 * Set when the user picks an encoding. While it is false, each preview re-selects the charset
	 * the reader guesses for the file. checkFilenameRefresh clears it when the file name changes.
	 */
	private boolean encodingSetByUser = false;
	
	
	/**
	 * Builds the option form, preview split pane and action buttons, and wires each option control
	 * to re-run the preview. The constructor does not need a file; previews return early while the
	 * name is empty.
	 */
	private StImportDelimitedUI()
	{
		stFrame = new StFrame();
		
		// UIManager defaults are global, so these zero margins also apply to Swing components
		// created later in the same session.
		if(Platform.isMac())
		{
			UIManager.put ("ComboBox.margin", new Insets (0, 0, 0, 0));
			UIManager.put ("Button.margin", new Insets (0, 0, 0, 0));
			SwingUtilities.updateComponentTreeUI(stFrame);
		}
		
		// Closing the window empties the preview tables and note before the frame goes away.
		stFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing( WindowEvent e ) {
				cleanup();
			}
		});

		// Showing the frame clears the file name and the preview. Moves and resizes store the
		// bounds in the static fields that reset uses to place the replacement frame.
		stFrame.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent arg0) {
				edFilename.setText("");
				cleanup();
			}

			@Override
			public void componentMoved(ComponentEvent arg0) {
				saveLocation();
			}

			@Override
			public void componentResized(ComponentEvent e) {
				saveLocation();
			}
		});
		
		stFrame.getContentPane().setLayout(new BorderLayout());

		JPanel contentPanel = new JPanel();
		stFrame.getContentPane().add(contentPanel);
		
		stFrame.setTitle(Resource.getUIEX("IMPORT_DELIMITED_TITLE"));
		contentPanel.setLayout(new MigLayout("insets 10","[][grow][][]","[]1[]1[grow][]5[10]"));
		
		optionPanel = new JPanel();
		contentPanel.add(optionPanel, "cell 0 0 3 1,growy");
		optionPanel.setLayout(new FormLayout(new ColumnSpec[] {
				FormSpecs.DEFAULT_COLSPEC,
				FormSpecs.LABEL_COMPONENT_GAP_COLSPEC,
				FormSpecs.DEFAULT_COLSPEC,
				FormSpecs.DEFAULT_COLSPEC,
				FormSpecs.RELATED_GAP_COLSPEC,
				ColumnSpec.decode("50dlu"),
				FormSpecs.DEFAULT_COLSPEC,
				FormSpecs.RELATED_GAP_COLSPEC,
				ColumnSpec.decode("60dlu"),
				FormSpecs.RELATED_GAP_COLSPEC,
				ColumnSpec.decode("default:grow"),
				FormSpecs.RELATED_GAP_COLSPEC,
				FormSpecs.PREF_COLSPEC,
				FormSpecs.RELATED_GAP_COLSPEC,
				FormSpecs.DEFAULT_COLSPEC,},
			new RowSpec[] {
				FormSpecs.RELATED_GAP_ROWSPEC,
				RowSpec.decode("bottom:default"),
				FormSpecs.LABEL_COMPONENT_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.LABEL_COMPONENT_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.LABEL_COMPONENT_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,}));
		
		lblFilename = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_FILE_TO_IMPORT"));
		optionPanel.add(lblFilename, "1, 2, 3, 1, left, bottom");
		
		edFilename = new JTextField();
		optionPanel.add(edFilename, "1, 4, 13, 1, fill, default");
		// Each edit of the file name re-runs the preview, with file-not-found reporting, when
		// PathUtility treats the name as a local file. Otherwise the preview is cleared, and
		// checkFilenameRefresh decides whether the reload button appears.
		edFilename.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				checkFilenameRefresh();
				if(PathUtility.isLocalFile(getFileName())) {
					updatePreview(true);
				}
				else {
					cleanup();
				}
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				checkFilenameRefresh();
				if(PathUtility.isLocalFile(getFileName())) {
					updatePreview(true);
				}
				else {
					cleanup();
				}
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				checkFilenameRefresh();
				if(PathUtility.isLocalFile(getFileName())) {
					updatePreview(true);
				}
				else {
					cleanup();
				}
			}
		});
		edFilename.setEditable(true);
		edFilename.setColumns(10);

		JButton btnBrowse = new JButton();
		optionPanel.add(btnBrowse, "15, 4, left, default");
		btnBrowse.setToolTipText(Resource.getUIEX("BTN_OPEN"));
		IconLoader.makeIconicButton(btnBrowse, "/com/fendanex/plugins/ui/icons/open.ico");
		btnBrowse.setContentAreaFilled(false);

		JLabel lblFirstRow = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_USE_FIRST_ROW"));
		optionPanel.add(lblFirstRow, "1, 6, right, default");

		cbFirstRow = new JComboBox<String>();
		optionPanel.add(cbFirstRow, "3, 6, fill, default");
		cbFirstRow.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				do_cbFirstRowType_actionPerformed(e);
			}
		});
		cbFirstRow.setModel(new DefaultComboBoxModel<String>(FirstRowTypes));

		// Custom header row spinner starts at 1 with minimum 1, so a custom choice always writes
		// varnames(n) with n of at least 1.
		SpinnerNumberModel spinRowModel = new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1);
		spCustomFirstRow = new JSpinner(spinRowModel);
		spCustomFirstRow.setMinimumSize(new Dimension(50, 22));
		spCustomFirstRow.setPreferredSize(new Dimension(60, 22));
		optionPanel.add(spCustomFirstRow, "6, 6, fill, fill");
		spCustomFirstRow.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent arg0) {
				updatePreview();
			}
		});
		spCustomFirstRow.setMaximumSize(new Dimension(80, Short.MAX_VALUE));

		final JButton btnRange = new JButton(Resource.getUIEX("IMPORT_DELIMITED_BTN_SET_RANGE")+"  ");
		optionPanel.add(btnRange, "13, 6, right, default");
		// The range dialog is created on first use and reused. Its fields are seeded with the
		// current bounds, and they are copied back only when it is not canceled.
		btnRange.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (rangeDlg == null) {
					rangeDlg = new StImportDelimitedUI_Range(stFrame);
					rangeDlg.setTitle(Resource.getUIEX("IMPORT_DELIMITED_TITLE_SET_RANGES"));
					UITools.centerOnParent(rangeDlg);
				}
				
				rangeDlg.setRange(r1, r2, c1, c2);
				rangeDlg.setVisible(true);
				if(!rangeDlg.isCanceled()) {	
					r1 = rangeDlg.getR1();
					r2 = rangeDlg.getR2();
					c1 = rangeDlg.getC1();
					c2 = rangeDlg.getC2();
					// The label ends in two spaces when no bound is set and in " *" when any bound
					// is set, which marks an active range.
					if(r1 == RANGEDEFAULT && r2 == RANGEDEFAULT && c1 == RANGEDEFAULT && c2 == RANGEDEFAULT) {
						btnRange.setText(Resource.getUIEX("IMPORT_DELIMITED_BTN_SET_RANGE")+"  ");
					}
					else {
						btnRange.setText(Resource.getUIEX("IMPORT_DELIMITED_BTN_SET_RANGE")+" *");
					}
					updatePreview();
				}
			}
		});
		btnRange.setToolTipText(Resource.getUIEX("IMPORT_DELIMITED_TITLE_SET_RANGES"));
		btnRange.setMargin(new Insets(2, 2, 2, 2));
		
		panel = new JPanel();
		panel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), Resource.getUIEX("IMPORT_DELIMITED_LBL_NUMERIC_PARSING_RULE"), TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		optionPanel.add(panel, "11, 8, 3, 10, fill, fill");
		panel.setLayout(new FormLayout(new ColumnSpec[] {
				FormSpecs.RELATED_GAP_COLSPEC,
				FormSpecs.DEFAULT_COLSPEC,
				FormSpecs.RELATED_GAP_COLSPEC,
				FormSpecs.DEFAULT_COLSPEC,
				FormSpecs.RELATED_GAP_COLSPEC,
				ColumnSpec.decode("default:grow"),
				FormSpecs.UNRELATED_GAP_COLSPEC,},
			new RowSpec[] {
				FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.LABEL_COMPONENT_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,}));
		
		ckUseLlocaleParsing = new JCheckBox(Resource.getUIEX("IMPORT_DELIMITED_LBL_USE_LOCALE_PARSING"));
		// getOptions reads the locale and separator fields only while this box is ticked, so
		// toggling it changes both the enabled controls and the preview.
		ckUseLlocaleParsing.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				checkLocaleParsing();
				updatePreview();
			}
		});
		panel.add(ckUseLlocaleParsing, "2, 2, 5, 1, left, default");
		
		lbl_parseLocale = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_LOCALE"));
		panel.add(lbl_parseLocale, "2, 4, right, default");
		
		cbParseLocale = new JComboBox<String>();
		buildLocaleMap(cbParseLocale);
		panel.add(cbParseLocale, "4, 4, 3, 1, fill, default");
		cbParseLocale.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updatePreview();
			}
		});
		
		lblDecimalSeparator = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_DECIMAL_SEP"));
		panel.add(lblDecimalSeparator, "4, 6, right, default");
		
		edParseDecimalSep = new JTextField();
		panel.add(edParseDecimalSep, "6, 6, left, default");
		edParseDecimalSep.setColumns(2);
		// LimitedDocument(1) keeps each separator to one character; getOptions passes charAt(0) to
		// the reader and the whole text to the command.
		edParseDecimalSep.setDocument(new LimitedDocument(1));
		edParseDecimalSep.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				updatePreview();
			}
			public void removeUpdate(DocumentEvent e) {
				updatePreview();
			}
			public void insertUpdate(DocumentEvent e) {
				updatePreview();
			}
		});
		
		lblNumberSeparator = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_GROUP_SEP"));
		panel.add(lblNumberSeparator, "4, 8, right, default");
		
		edParseGroupSep = new JTextField();
		panel.add(edParseGroupSep, "6, 8, left, default");
		edParseGroupSep.setColumns(2);
		edParseGroupSep.setDocument(new LimitedDocument(1));
		edParseGroupSep.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				updatePreview();
			}
			public void removeUpdate(DocumentEvent e) {
				updatePreview();
			}
			public void insertUpdate(DocumentEvent e) {
				updatePreview();
			}
		});
		
		JLabel lblVariableCase = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_VARIABLE_CASE"));
		optionPanel.add(lblVariableCase, "1, 8, right, default");

		cbVariableCase = new JComboBox<String>();
		optionPanel.add(cbVariableCase, "3, 8");
		cbVariableCase.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updatePreview();
			}
		});
		cbVariableCase.setModel(new DefaultComboBoxModel<String>(CaseTypes));

		JLabel lblDataTypes = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_FP_PRECISION"));
		optionPanel.add(lblDataTypes, "1, 10, right, default");

		cbDataTypes = new JComboBox<String>();
		optionPanel.add(cbDataTypes, "3, 10");
		cbDataTypes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updatePreview();
			}
		});
		cbDataTypes.setModel(new DefaultComboBoxModel<String>(DataTypes));

		lblEncoding = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_TEXT_ENCODING"));
		optionPanel.add(lblEncoding, "1, 12, right, default");

		cbEncoding = new JComboBox<String>(new DefaultComboBoxModel<String>());		
		buildEncodingMap(cbEncoding);
		optionPanel.add(cbEncoding, "3, 12");
		cbEncoding.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				encodingSetByUser = true;
				updatePreview();
			}
		});

		JLabel lblQuoteBinding = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_QUOTE_BINDING"));
		optionPanel.add(lblQuoteBinding, "1, 14, right, default");

		cbQuoteBinding = new JComboBox<String>();
		optionPanel.add(cbQuoteBinding, "3, 14, fill, default");
		// The dismiss delay in effect on entry is restored on exit, so other tooltips keep their
		// normal timing.
		cbQuoteBinding.addMouseListener(new MouseAdapter() {
			// keep the long tooltip up while the mouse is over the combo box
			private int defaultDismissDelay;

			@Override
			public void mouseEntered(MouseEvent arg0) {
				defaultDismissDelay = ToolTipManager.sharedInstance().getDismissDelay();
				ToolTipManager.sharedInstance().setDismissDelay(30000);
			}
			@Override
			public void mouseExited(MouseEvent e) {
				ToolTipManager.sharedInstance().setDismissDelay(defaultDismissDelay);
			}
		});
		cbQuoteBinding.setToolTipText("<html>" + Resource.getUIEX("IMPORT_DELIMITED_QBIND_TIP") + "</html>");
		cbQuoteBinding.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updatePreview();
			}
		});
		cbQuoteBinding.setModel(new DefaultComboBoxModel<String>(QuoteBindingTypes));

		JLabel lblQuoteStrip = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_QUOTE_STRIPPING"));
		optionPanel.add(lblQuoteStrip, "1, 16, right, default");

		cbQuoteStrip = new JComboBox<String>();
		optionPanel.add(cbQuoteStrip, "3, 16");
		cbQuoteStrip.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updatePreview();
			}
		});
		cbQuoteStrip.setModel(new DefaultComboBoxModel<String>(AutoAlwaysNeverType));

		JLabel lblDelimiterType = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_DELIMITER"));
		optionPanel.add(lblDelimiterType, "1, 18, right, default");

		cbDelimiterType = new JComboBox<String>();
		optionPanel.add(cbDelimiterType, "3, 18, fill, default");
		cbDelimiterType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				do_cbDelimiterType_actionPerformed(e);
			}
		});
		cbDelimiterType.setModel(new DefaultComboBoxModel<String>(DelimiterTypes));

		edtDelimiterCustom = new JTextField();
		edtDelimiterCustom.setMinimumSize(new Dimension(50, 21));
		edtDelimiterCustom.setPreferredSize(new Dimension(60, 21));
		optionPanel.add(edtDelimiterCustom, "6, 18, fill, fill");
		// The custom delimiter re-previews on each key release, so keys that change no text also
		// rebuild the preview.
		edtDelimiterCustom.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				updatePreview();
			}
		});
		edtDelimiterCustom.setColumns(4);


		// Spinner values are all strings: Unlimited, "1" through "100", then Unlimited again. The
		// initial "20" equals the value getOptions treats as the default, so maxquotedrows is
		// written only after the user changes it.
		List<Object> spinlist = new ArrayList<Object>();
		spinlist.add("Unlimited");
		for(int i=1; i<=100; ++i) {
			spinlist.add(String.valueOf(i));
		}
		spinlist.add("Unlimited");
		SpinnerModel sp = new SpinnerListModel(spinlist);
		sp.setValue(String.valueOf(20L));
		
		ckSeqDelimiter = new JCheckBox(Resource.getUIEX("IMPORT_DELIMITED_CHK_SEQ_DELIMITERS"));
		optionPanel.add(ckSeqDelimiter, "3, 20, 4, 1, left, default");
		ckSeqDelimiter.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				updatePreview();
			}
		});

		spQuotedRows = new JSpinner();
		spQuotedRows.setPreferredSize(new Dimension(70, 22));
		spQuotedRows.setModel(sp);
		spQuotedRows.addChangeListener(new ChangeListener() {		
			@Override
			public void stateChanged(ChangeEvent e) {
				updatePreview();
				
			}
		});

		lblMaximumNumberOf = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_MAX_QUOTED_ROWS"));
		optionPanel.add(lblMaximumNumberOf, "11, 20, right, default");
		optionPanel.add(spQuotedRows, "13, 20, left, fill");

		ckDelimiterAsString = new JCheckBox(Resource.getUIEX("IMPORT_DELIMITED_CHK_MULTI_CHAR_DELIMITER"));
		optionPanel.add(ckDelimiterAsString, "3, 22, 4, 1, left, default");
		ckDelimiterAsString.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				checkMultiCharDelimiter();
				updatePreview();
			}
		});
		
		// A newly chosen file clears both forced-type sets before its path is set, because those
		// column numbers referred to the previous file.
		btnBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				final StFileChooser sfc = new StFileChooser(stFrame);
				sfc.addFilter(Resource.getUIEX("FILE_TYPE_TXT_FILES")+" (*.csv, *.tsv, *.txt, ...)", "*.csv;*.tsv;*.txt;*.raw");
				sfc.addFilter(Resource.getUIEX("FILE_TYPE_ALL_FILES")+" (*.*)", "*.*");

				sfc.setListener(new StFileChooserListener() {
					public void filesSelected() {
						if ( sfc.hasFiles() ) {
							// forget the column type overrides of the previous file
							forcedColStringList.clear();
							forcedColNumberList.clear();
							edFilename.setText(sfc.getSelectedFile().getAbsolutePath());
							updatePreview(true);
						}
					}
				});
				sfc.showOpenDialog();
			}
		});

		JLabel lblPreview = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_PREVIEW"));
		contentPanel.add(lblPreview, "cell 0 1 2 1");
		
		// Hidden until checkFilenameRefresh finds a non-local name that has not yet been
		// previewed; clicking it runs the preview with file-not-found reporting.
		btnReloadPreview = new JButton("");
		btnReloadPreview.setVisible(false);
		btnReloadPreview.setAlignmentX(Component.RIGHT_ALIGNMENT);
		btnReloadPreview.setToolTipText(Resource.getUIEX("IMPORT_DELIMITED_RELOAD_PREVIEW_TIP"));
		IconLoader.makeIconicButton(btnReloadPreview, "/com/fendanex/plugins/ui/icons/reload.ico");
		btnReloadPreview.setContentAreaFilled(false);
		btnReloadPreview.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updatePreview(true);
			}
		});
		contentPanel.add(btnReloadPreview, "cell 2 1,alignx trailing");
		
		splitPane = new JSplitPane();
		splitPane.setPreferredSize(new Dimension(UITools.scaleX(175), UITools.scaleY(300)));
		// Resize weight 1.0 gives all extra width to the preview table, so the type table keeps
		// its size when the frame grows.
		splitPane.setResizeWeight(1.0);
		contentPanel.add(splitPane, "cell 0 2 3 1,grow");
		
		tableScrollPane = new JScrollPane();
		tableScrollPane.setMinimumSize(new Dimension(UITools.scaleX(250), 23));
		splitPane.setLeftComponent(tableScrollPane);
		
		propertyScrollPane = new JScrollPane();
		propertyScrollPane.setPreferredSize(new Dimension(UITools.scaleX(225), 2));
		propertyScrollPane.setMinimumSize(new Dimension(UITools.scaleX(150), 23));
		splitPane.setRightComponent(propertyScrollPane);
		// Both table models are created here, and cleanup and processData write into them on every
		// preview.
		setupPropertyTable();
		setupPreviewTable();

		lblNote = new JLabel();
		contentPanel.add(lblNote, "cell 0 3,aligny top");
		lblNote.setVisible(false);

		final ActionPanel actionPanel = new ActionPanel(stFrame, ActionPanel.BTN_OK, ActionPanel.BTN_CANCEL, ActionPanel.BTN_SUBMIT, ActionPanel.BTN_HELP, ActionPanel.BTN_COPY, ActionPanel.BTN_RESET);

		try {
			actionPanel.getHelpButton().setViewCmd("help import_delimited");
		}
		catch (NullButtonException e) {
			if(!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n")) {
				SFIToolkit.error(e.getMessage());
			}
		}

		try {
			actionPanel.getResetButton().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					StImportDelimitedUI.reset();
				}
			});
		} catch (NullButtonException e1) {
			e1.printStackTrace();
		}

		// Builds the final command when the user runs it. Setting bAbort and returning leaves
		// e.command unset whenever a check fails or the user declines.
		actionPanel.addCommandListener(new CommandListener() {
			public void onCommand(CommandEvent e) {
				String cmdOptClear = "";
				String cmd = "";
				
				String file = edFilename.getText().trim();
				if (file.isEmpty()) {
					String msg = Resource.getMsgFormat(Resource.getUIEX("PDIALOG_MSGBOX_CONTROL_MUST_BE_FILLED_IN_FMT"), new String[] {Resource.fixLabel(lblFilename.getText())});
					JOptionPane.showMessageDialog(stFrame, msg, "Stata", Utils.JOptionErrorType());
					e.bAbort = true;
					return;
				}

				if (!file.startsWith("\"") || !file.endsWith("\"")) {
					if (file.contains("\"")) {
						file = "`\"" + file + "\"'";
					}
					else {
						file = "\"" + file + "\"";
					}
				}
				cmd = "import delimited " + file;

				// The encoding is validated here because updatePreview_u returns quietly on a bad
				// charset name, and this is where the user gets told.
				String encoding = getSelectedEncoding();
				if (!checkEncoding(encoding)) {
					String msg = Resource.getMsgFormat(Resource.getUIEX("MSGBOX_CONTROL_IS_INVALID"), new String[] {Resource.fixLabel(lblEncoding.getText())});
					JOptionPane.showMessageDialog(stFrame, msg, "Stata", Utils.JOptionErrorType());
					e.bAbort = true;
					return;
				}

				// With variables already in memory, the user must confirm replacing them; Yes adds
				// clear to the options and any other answer aborts.
				if (Data.getVarCount() > 0) {
					int res = JOptionPane.showOptionDialog(stFrame, 
							Resource.getUIEX("MSGBOX_DATA_IN_MEMORY_CONFIRM_REPLACE_1") + "\n\n" + Resource.getUIEX("MSGBOX_DATA_IN_MEMORY_CONFIRM_REPLACE_2"),
							"Stata", 
							JOptionPane.YES_NO_OPTION, 
							Utils.JOptionWarningType(),
							null, null, null);

					if (res != JOptionPane.YES_OPTION) {
						e.bAbort = true;
						return;
					}
					cmdOptClear += "clear ";
				}

				// cmdOptionString comes from the last preview, so the command reflects the options
				// as of that rebuild. Example: import delimited "a.csv", delimiter(comma) clear
				// with a trailing space.
				if (!cmdOptionString.isEmpty() || !cmdOptClear.isEmpty()) {
					cmd += ", ";
					cmd += cmdOptionString;
					cmd += cmdOptClear;
				}

				e.command = cmd;
			}
		});

		try {
			actionPanel.getCancelButton().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Cancel empties the preview tables before disposing the frame.
					cleanup();
					stFrame.dispose();
				}
			});
		}
		catch (NullButtonException e) {
			if(!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e))) {
				SFIToolkit.errorln(e.getMessage());
			}
		}

		contentPanel.add(actionPanel, "cell 0 4 3 1,growx");

		// Called with null so the custom delimiter field, multi-character checkbox and header
		// spinner start with the visibility that matches the initial selections. Their preview
		// calls return early because the name is still empty.
		do_cbDelimiterType_actionPerformed(null);
		do_cbFirstRowType_actionPerformed(null);

		checkLocaleParsing();
		stFrame.pack();
		lblNote.setText(STD_NOTE_TEXT);
	} // public StImportDelimitedUI()
	
	/**
	 * Keeps the encoding auto-detection and the reload button in step with the file name field.
	 */
	private void checkFilenameRefresh() {
		if (!edFilename.getText().equals(m_lastFilenameUpdated)) {
			encodingSetByUser = false;
		}
		// The button shows only when the field is non-empty, differs from the last previewed text
		// and PathUtility does not treat it as a local file. After a successful preview the texts
		// match again and the button hides.
		btnReloadPreview.setVisible(!edFilename.getText().trim().isEmpty() && m_lastFilenameUpdated.compareTo(edFilename.getText()) != 0 && !PathUtility.isLocalFile(getFileName()) );
	}
	
	private void checkLocaleParsing() {
		if(ckUseLlocaleParsing.isSelected()) {
			lbl_parseLocale.setEnabled(true);
			lblDecimalSeparator.setEnabled(true);
			lblNumberSeparator.setEnabled(true);

			cbParseLocale.setEnabled(true);
			edParseGroupSep.setEnabled(true);
			edParseDecimalSep.setEnabled(true);
		}
		else {
			lbl_parseLocale.setEnabled(false);
			lblDecimalSeparator.setEnabled(false);
			lblNumberSeparator.setEnabled(false);
			
			cbParseLocale.setEnabled(false);
			edParseGroupSep.setEnabled(false);
			edParseDecimalSep.setEnabled(false);
		}
	}
	
	/**
	 * FreezeColumnTable pairs a fixed row-number column with the scrolling data table. The main
	 * table is created as AutoFitTable, which updatePreview_u checks before auto-sizing columns.
	 */
	private void setupPreviewTable() {
		dataModel = new DataTableModel(null, (Object[][])null);
		rowNumberModel = new FixedColumnDataModel(null);

		final FreezeColumnTable freezeColumnTable = new FreezeColumnTable(AutoFitTable.class, tableScrollPane, rowNumberModel, dataModel);
		fixedTable = freezeColumnTable.getFixedJTable();
		
		JTable mainTable = freezeColumnTable.getMainJTable();
		dataTable  = mainTable;
		
		mainTable.setDefaultRenderer(Object.class, new CustomTableCellRenderer());

		mainTable.setShowGrid(false);
		mainTable.setShowVerticalLines(true);
		
		mainTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		mainTable.setGridColor(new Color(235, 235, 235));
		// Whole columns are selected rather than rows, so the context menu acts on the selected
		// columns.
		mainTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		mainTable.setColumnSelectionAllowed(true);
		mainTable.setRowSelectionAllowed(false);
		// The popup is checked on both press and release because platforms differ on which of the
		// two is the popup trigger.
		mainTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showPopupForTrigger(e);
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				showPopupForTrigger(e);
			}
			private void showPopupForTrigger(MouseEvent e) {
				if (e.isPopupTrigger()) {
					JPopupMenu popup = createRightClickMenu(dataTable);
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		fixedTable.setShowHorizontalLines(mainTable.getShowHorizontalLines());
		fixedTable.setGridColor(mainTable.getGridColor());
		fixedTable.setRowSelectionAllowed(false);
	}
	
	/**
	 * Builds the variable and type table. Its rows follow preview columns in order, so row i
	 * describes zero-based column i.
	 */
	private void setupPropertyTable() {
		List<VarType> listType = new ArrayList<VarType>();
		// Type codes offered in the editor, in this order: 2 numeric, 1 str, 0 use default. Codes
		// 3 and 4 mark forced types and only appear in cells.
		listType.add(new VarType(2));	// numeric
		listType.add(new VarType(1));	// str
		listType.add(new VarType(0));	// use default
		
		propertyModel = new PropertyTableModel(new ArrayList<Property>());
		
		// Clicking the type cell of an already selected row leaves the selection alone. A
		// multi-row selection therefore survives while the combo editor opens, and
		// handleTypeChange applies the choice to every selected row.
		propertyTable = new JTable() {
			private static final long serialVersionUID = 1L;
			
			@Override
			public void changeSelection(int rowIndex,
					int columnIndex,
					boolean toggle,
					boolean extend) {
				int col = convertColumnIndexToModel(columnIndex);
				if(col == 1 && isRowSelected(rowIndex)) {
					return;
				}
				super.changeSelection(rowIndex, columnIndex, toggle, extend);
			}
		};

		// Row height is set from a combo box's preferred height so the combo-style renderer fits
		// without clipping.
		propertyTable.setRowHeight(new JComboBox().getPreferredSize().height);
		
		propertyTable.setDefaultRenderer(VarType.class, new VarTypeCellRenderer());
		propertyTable.setDefaultEditor(VarType.class, new VarTypeCellEditor(listType));
		propertyScrollPane.setViewportView(propertyTable);
		
		propertyTable.setModel(propertyModel);
		
		propertyTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showPopupForTrigger(e);
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				showPopupForTrigger(e);
			}
			private void showPopupForTrigger(MouseEvent e) {
				if (e.isPopupTrigger()) {
					JPopupMenu popup = createRightClickMenu(propertyTable);
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		
	}
	
	/**
	 * Builds the context menu for either table. Each action works on the selection captured when
	 * the menu opens, then re-runs the preview so the new forced types show.
	 */
	private JPopupMenu createRightClickMenu(JTable table)
	{
		JPopupMenu popup = new JPopupMenu();
		int selection[];
		
		// Both branches yield zero-based column indices: the preview selects columns, while the
		// type table selects rows that stand for columns.
		if(table == dataTable) {
			selection = table.getSelectedColumns();
		}
		else {
			selection = table.getSelectedRows();
		}
		
		JMenuItem item;
		
		item = new JMenuItem(Resource.getMenu("IMPORT_DELIMITED_POPUP_SEL_FORCE_NUMERIC"));
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				for(int selCol : selection) {
					// Converts to the one-based numbers the forced sets hold, so the first column
					// is stored as 1.
					int index = selCol+1;
					forcedColNumberList.add(index);
					forcedColStringList.remove(index);
				}
				updatePreview();
			}
		});
		item.setEnabled(selection.length > 0);
		popup.add(item);
		
		item = new JMenuItem(Resource.getMenu("IMPORT_DELIMITED_POPUP_SEL_FORCE_STRING"));
		item.setEnabled(true);
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				for(int sel : selection) {
					int index = sel + 1;
					forcedColStringList.add(index);
					forcedColNumberList.remove(index);
				}
				updatePreview();
			}
		});
		item.setEnabled(selection.length > 0);
		popup.add(item);
		
		item = new JMenuItem(Resource.getMenu("IMPORT_DELIMITED_POPUP_SEL_RESET_TYPE"));
		item.setEnabled(true);
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				for(int selCol : selection) {
					int index = selCol+1;
					forcedColStringList.remove(index);
					forcedColNumberList.remove(index);
				}
				updatePreview();
			}
		});
		
		boolean enabled = false;
		
		// The reset item is enabled only if some selected column's target type is 3 or 4, the
		// forced codes VarType shows with a star. A lookup that throws TooManyColumnsException
		// just skips that column.
		for(int sel : selection) {
			try {
				byte colType = cachedPreInfo.getTargetTypeAt(sel);
				// only forced columns can be reset
				if (colType == 4 || colType == 3) {
					enabled = true;
					break;
				}
			} catch (TooManyColumnsException e1) {}
		}
		
		item.setEnabled(enabled);
		popup.add(item);
		
		popup.addSeparator();
		
		item = new JMenuItem(Resource.getMenu("IMPORT_DELIMITED_POPUP_ALL_RESET_TYPE"));
		item.setEnabled(true);
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				forcedColStringList.clear();
				forcedColNumberList.clear();
				updatePreview();
			}
		});
		// Reset-all is enabled only while either forced set has entries.
		item.setEnabled(forcedColNumberList.size() > 0 || forcedColStringList.size() > 0);
		popup.add(item);
		item = new JMenuItem(Resource.getMenu("POPUP_SELECT_ALL"));
		item.setEnabled(true);
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Selects every column of the preview or every row of the type table, matching how
				// each table selects.
				if(table == dataTable) {
					table.setColumnSelectionInterval(0, table.getColumnCount() - 1);
				}
				else {
					table.setRowSelectionInterval(0, table.getRowCount() - 1);
				}
			}
		});

		popup.add(item);
		return popup;
	}
	
	/**
	 * Fills the encoding combo and encodingsMap, putting the common encodings first with
	 * translated labels.
	 */
	private void buildEncodingMap(JComboBox<String> combo) {
		// add our commonly used encodings first
		for(String[] encoding : encodings) {
			String key = encoding[0];
			if(key.startsWith("ENCODING")) {
				key = Resource.getUIEX(key);
			}
			encodingsMap.put(key, encoding[1]);
			combo.addItem(key);
		}
		
		// add encodings available on the system which can also encode
		SortedMap<String,Charset> map = Charset.availableCharsets();
		Set<String> keyset = map.keySet();
		Iterator<String> it = keyset.iterator();
		while(it.hasNext()) {
			String name = it.next();
			Charset charset = map.get(name);
			if(charset.canEncode()) {
				combo.addItem(charset.displayName());
				encodingsMap.put(charset.displayName(), name);
			}
		}
	}
	
	/**
	 * Turns the selected label into a charset name. Text not found in encodingsMap is used as
	 * given, and an empty result becomes the default charset.
	 */
	private String getSelectedEncoding() {
		String selected = (String)cbEncoding.getSelectedItem();
		String encoding = encodingsMap.get(selected);
		if(encoding == null) {
			encoding = selected;
		}
		if(encoding.isEmpty()) {
			encoding = defaultCharset;
		}
		return encoding;
	}
	
	/**
	 * Fills the locale combo and localeMap, with the default locale first and the rest sorted by
	 * display name.
	 */
	private void buildLocaleMap(JComboBox<String> combo) {
		Locale[] localeList = SimpleDateFormat.getAvailableLocales();
		Arrays.sort(localeList,new SortLocale());

		// add default locale first
		String name = Locale.getDefault().getDisplayName();
		localeMap.put(name, Locale.getDefault().toString());
		combo.addItem(name);
		
		for(Locale element : localeList) {
			name = element.getDisplayName();
			// Locales whose display name is empty, such as the root locale, are skipped. A
			// repeated name overwrites its map entry, so the default locale's name appears twice
			// in the combo but maps to one value.
			if(!name.isEmpty()) {
				localeMap.put(name, element.toString());
				combo.addItem(name);
			}
		}

		combo.setSelectedItem(Locale.getDefault().getDisplayName());
	}
	
	/**
	 * Collapsing sequential delimiters is disabled while a visible multi-character delimiter is
	 * ticked. getOptions counts a disabled box as off even if it stays ticked.
	 */
	private void checkMultiCharDelimiter() {
		if(ckDelimiterAsString.isVisible() && ckDelimiterAsString.isSelected() ) {
			ckSeqDelimiter.setEnabled(false);
		}
		else {
			ckSeqDelimiter.setEnabled(true);
		}
	}
	
	
	/**
	 * Builds the file-not-found message by putting the file name into the translated format.
	 */
	public static String getFileMsg(final String fname) {
		String r = Resource.getUIEX("IMPORT_DELIMITED_FILE_MSG1");
		return Resource.getMsgFormat(r, new String[] {fname});
	}
	
	public static String getIOMsg(final String fname) {
		return String.format("An I/O error occurred while processing \"%s\".", fname);
	}
	
	public static String getTooManyColsMsg() {
		return Resource.getUIEX("IMPORT_DELIMITED_TOO_MANY_COLS_MSG");
	}
	
	public static String getErrGeneralMsg() {
		return "An unexpected exception occurred. -set debug on- and try again.  If the problem persists contact tech-support with the debug output.";
	}
	
    /**
     * Turns the field text into a path: it strips leading whitespace and a surrounding pair of
     * quotes, and expands a leading tilde. If the path does not exist but the path plus .csv does,
     * it returns that one. Otherwise it returns the path as cleaned, for the reader to fail on.
     */
    private String getFileName() {
        /* remove leading whitespace */
        String fname = edFilename.getText();
        fname = fname.replaceAll("^\\s+", "");
        /* remove quotes */
        if (fname.startsWith("\"") && fname.endsWith("\"")) {
            fname = StringUtils.removeStart(fname, "\"");
            fname = StringUtils.removeEnd(fname, "\"");
        }
        /* convert ~/ to users home directory */
        fname = SFIToolkit.processTildePath(fname);

        /* if the filename as given is valid just return it */
        File f = new File(fname);
        if (f.exists()) {
            return fname;
        }

        /* file does not exist, add default extension and try again */
        String fname2 = fname + DEFAULT_EXTENSION;
        File f2 = new File(fname2);
        if (f2.exists()) {
            return fname2;
        }
        /*
         * no file exists, return original filename
         * and let calling code figure out what to do
         */
        return fname;
    }
	
	/**
	 * Entry point for every refresh; checkFile asks for a dialog when the file cannot be found.
	 */
	private void updatePreview(boolean checkFile)
	{
		try
		{
			// Unless the user has picked an encoding, the combo is moved to the charset the reader
			// guesses for the file before the preview reads it.
			if(!encodingSetByUser) {
				cbEncoding.setSelectedItem(CSVReader.getBestCharsetName(getFileName()));
			}
			updatePreview_u(checkFile);
		} 
		catch (OutOfMemoryError oome) 
		{
			String s = "The Java Virtual Machine ran out of memory. Perhaps you have chosen the wrong encoding or some other option is not correct.";
			lblNote.setText(s);
			lblNote.setVisible(true);
		}
	}
	
	/**
	 * Used by option changes, which do not report a missing file.
	 */
	private void updatePreview() {
		updatePreview(false);
	}
	
	/**
	 * Rebuilds the preview from the current options. The reader is opened, configured,
	 * pre-processed, rewound and read, and it is always closed at the end.
	 */
	private void updatePreview_u(boolean checkFile)
	{
		// The max-quoted-rows controls are shown only for strict quote binding; getOptions checks
		// their visibility before writing maxquotedrows.
		if (cbQuoteBinding.getSelectedItem().equals(Resource.getUIEX("IMPORT_DELIMITED_QBIND_STRICT"))) {
			spQuotedRows.setVisible(true);
			lblMaximumNumberOf.setVisible(true);
		}
		else {
			spQuotedRows.setVisible(false);
			lblMaximumNumberOf.setVisible(false);
		}
		
		CSVReader reader = null;
		final String fname = getFileName();
		// An empty name returns before cleanup, leaving the tables and the reload button as they
		// were.
		if (fname.isEmpty()) {
			return;
		}
		// Empties the tables and the last-previewed name first, so any failure below leaves an
		// empty preview.
		cleanup();
		
		try {
			String enc = getSelectedEncoding();
			// An unsupported encoding returns silently; the OK handler reports it when the user
			// runs the command.
			if (!checkEncoding(enc)) {
				return;
			}
			
			reader = new CSVReader(fname, enc);
			reader.setTokenSizeLimit(TOKENSIZELIMIT);

			// Options must be set before preProcessFile, since the pre-scan uses them to find the
			// columns and their types.
			this.getOptions(reader);
			reader.preProcessFile();
			
			// Runs after pre-processing because the column count is needed to decide between _all
			// and a column list.
			getColumnOverrideOptions(reader);
			
			// Rewinds the reader after the pre-scan so processData reads from the start of the
			// file.
			reader.reset();
			processData(reader);
			
			cachedPreInfo = reader.getPreProcessInfo();
			
			// Column widths are fitted to their contents, each capped at 375.
			if(AutoFitTable.class.isInstance(dataTable)) {
				((AutoFitTable)dataTable).setAutoSizeColumnWidhtMax(375);
				((AutoFitTable)dataTable).resizeColumnWidth();
			}
			
			// Recorded only on success; checkFilenameRefresh compares it with the field to decide
			// whether to show the reload button.
			m_lastFilenameUpdated = edFilename.getText();
		}
		catch (FileNotFoundException e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n");
			// The debug trace is always written, but the dialog appears only for calls that asked
			// for file checking.
			if(checkFile) {
				JOptionPane.showMessageDialog(stFrame, getFileMsg(fname), Resource.getUIEX("MSGBOX_FILE_NOT_FOUND"), Utils.JOptionErrorType());
			}
		}
		catch (IOException e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n");
			String s = getIOMsg(fname);
			lblNote.setText(s);
			lblNote.setVisible(true);
		}
		catch (TooManyColumnsException e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n");
			JOptionPane.showMessageDialog(stFrame, getTooManyColsMsg(), "Error", Utils.JOptionErrorType());
		}
		catch (BindStrictRowCountException e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n");
			String s = e.getMessage();
			lblNote.setText(s);
			lblNote.setVisible(true);
		}
		catch (BreakException e) {}
		catch (Exception e) {
			if(!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+ "\n")) {
				JOptionPane.showMessageDialog(stFrame, getErrGeneralMsg(), "Error", Utils.JOptionErrorType());
			}
		}
		finally {
			if (reader != null) {
				reader.close();
			}
		}
		
		checkFilenameRefresh();
	}

	/**
	 * Reads up to the row limit of data lines into a string grid and fills the preview, row-number
	 * and type tables from it. It needs a reader that has been pre-processed and rewound.
	 */
	private void processData(CSVReader reader) throws IOException, TooManyColumnsException, BreakException, BindStrictRowCountException  {
		String colNames[][] = reader.getVariableNames();
		
		// Column names come from the first row of getVariableNames, and its length sets the grid
		// width.
		int cols = Math.max(0, colNames[0].length);
		int rows = MAXROWSTOPREVIEW;
		int row_handled = 0;
		
		// Wide files get fewer rows to bound the grid: 6000 columns give 75 rows (450,000 cells),
		// and 12000 columns give 50.
		if      (cols > 10000) { rows = 50; }
		else if (cols >  5000) { rows = 75; }
		
		String[][] data;
		long[] rowData;
		
		try {
			data = new String[rows][cols];
			rowData = new long[rows];
		} catch (OutOfMemoryError ex) {
			String s = "Not enough memory available to update preview.";
			lblNote.setText(s);
			lblNote.setVisible(true);
			data = null;
			rowData = null;
			return;
		}
		// Every cell starts as an empty string, so short rows show blanks and getColumnClass on
		// row 0 finds a String.
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				data[i][j] = "";
			}
		}
		
		// With no columns, empty models are set with a row limit of 0, so the tables show nothing.
		if (reader.getPreProcessInfo().getColCount() <= 0) {
			dataModel.setData(colNames[0], data);
			dataModel.setMaxLength(row_handled);
			rowNumberModel.setRowData(rowData);
			rowNumberModel.setMaxLength(row_handled);
			lblNote.setVisible(false);
			return;
		}
		
		StringBuilder b = new StringBuilder();
		final Tokenizer t  = reader.getTokenizer();
		CSVParser parser = reader.getParser();
		int idx = 0;

		parser.reset();
		// The parser's range first starts at the header row so the name line can be consumed. It
		// then moves one past it: with a custom header at row 3 and no start row, newR1 is 4; with
		// no custom header and r1 of 5, it is 5.
		parser.setVRange(this.vFirstRowOverride, this.r2);
		if (reader.getPreProcessInfo().useFirstRowVars) {
			reader.readLine(b);
			b.setLength(0);
		}
		int newR1 = Math.max(this.vFirstRowOverride + 1, r1);
		parser.setVRange(newR1, r2);

		while (reader.readLine(b)) {
			int col=0;
			row_handled++;

			final String s = b.toString();
			SFIToolkit.pollstd();

			// The fixed column shows each row's line number from the parser, so skipped or
			// multi-line records keep their real file positions.
			rowData[idx] = reader.getParser().getCurrentLineNumber();

			t.setString(s);
			while (t.hasMoreTokens()) {
				String tok = t.nextToken();
				// Long tokens are cut to 199 characters plus "...", so a 250-character token is
				// shown as 202 characters.
				if (tok.length() > MAXSTRLENPREVIEW) {
					tok = tok.substring(0, MAXSTRLENPREVIEW-1);
					tok = tok+"...";		
				}
				data[idx][col] = tok;
				col++;
			}
			b.setLength(0);
			idx++;
			// row_handled and idx move together, so stopping here keeps every write inside the
			// grid allocated above.
			if (row_handled >= rows) break;
		}

		// The row limits hide unused grid rows: if 30 rows were read into a 100-row grid, both
		// tables show 30.
		dataModel.setData(colNames[0], data);
		dataModel.setMaxLength(row_handled);
		rowNumberModel.setRowData(rowData);
		rowNumberModel.setMaxLength(row_handled);
		lblNote.setText(STD_NOTE_TEXT);
		lblNote.setVisible(row_handled > 0);
		
		cachedPreInfo = reader.getPreProcessInfo();
		
		// One type-table row per pre-processed column, pairing the header name with its target
		// type code.
		List<Property> listProperty = new ArrayList<Property>();
		for (int i = 0; i < cachedPreInfo.getColCount(); ++i) {
			listProperty.add(new Property(colNames[0][i], new VarType(cachedPreInfo.getTargetTypeAt(i))));
		}
		
		propertyModel.SetData(listProperty);
	}

	/**
	 * Shows the custom delimiter field and the multi-character checkbox only for the Custom
	 * choice, then re-checks the collapse box, because a hidden multi-character box counts as
	 * unticked.
	 */
	protected void do_cbDelimiterType_actionPerformed(ActionEvent e) {
		String sel = cbDelimiterType.getSelectedItem().toString();
		if (sel.equals(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_CUSTOM"))) {
			edtDelimiterCustom.setVisible(true);
			ckDelimiterAsString.setVisible(true);
			checkMultiCharDelimiter();
		}
		else {
			edtDelimiterCustom.setVisible(false);
			ckDelimiterAsString.setVisible(false);
			checkMultiCharDelimiter();
		}
		
		updatePreview();
	}

	/**
	 * Shows the header row spinner only for the Custom first-row choice, then re-runs the preview.
	 */
	protected void do_cbFirstRowType_actionPerformed(ActionEvent e) {
		String fRowTSel = cbFirstRow.getSelectedItem().toString();

		if (fRowTSel.equals(Resource.getUIEX("IMPORT_DELIMITED_SELECT_CUSTOM"))) {
			spCustomFirstRow.setVisible(true);
		}
		else {
			spCustomFirstRow.setVisible(false);
		}

		updatePreview();
	}

	/**
	 * Reports whether the JVM supports the named charset. Illegal names, and null, which makes
	 * isSupported throw IllegalArgumentException, return false instead of throwing.
	 */
	private static boolean checkEncoding(String encoding) {
		try {
			boolean b = Charset.isSupported(encoding);
			if (!b) {	
				return false;
			}
			else { 
				return true; 
			}
		} catch (IllegalCharsetNameException e2) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Applies every dialog setting to the reader and rebuilds cmdOptionString in step. Each choice
	 * that matches the import default writes no option, so the command carries only what differs.
	 */
	private void getOptions(CSVReader reader) {
		String cmdOptDelm 	= "";
		String cmdOptVnames = "";
		String cmdOptBind   = "";
		String cmdOptStrip  = "";
		String cmdOptCase   = "";
		String cmdFloatType = "";
		String cmdColRange  = "";
		String cmdRowRange  = "";
		String cmdOptEncoding = "";

		// Collapse counts only while its box is enabled, and multi-character only while its box is
		// visible, so settings hidden by other choices have no effect.
		boolean isSeqDelm = ckSeqDelimiter.isEnabled() && ckSeqDelimiter.isSelected();
		boolean isMultiCharDelm = ckDelimiterAsString.isVisible() && ckDelimiterAsString.isSelected();
		reader.setSkipEmptyLines(true);
		reader.setTreatSequentialDelimitersAsOne(isSeqDelm);
		reader.setMultiCharDelimiter(isMultiCharDelm);
		reader.setForceStringVars(forcedColStringList);
		reader.setForceNumberVars(forcedColNumberList);

		// Auto gives the reader an empty delimiter set and writes no delimiter option; each named
		// choice writes its keyword, such as comma.
		String delimiterSel = cbDelimiterType.getSelectedItem().toString();
		if (delimiterSel.equals(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_COMMA"))) {
			reader.setDelimiters(",");
			cmdOptDelm = "comma";
		}
		else if (delimiterSel.equals(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_TAB"))) {
			reader.setDelimiters("\t");
			cmdOptDelm = "tab";
		}
		else if (delimiterSel.equals(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_SPACE"))) {
			reader.setDelimiters(" ");
			cmdOptDelm = "space";
		}
		else if (delimiterSel.equals(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_WSPACE"))) {
			reader.setDelimiters(" \t");
			cmdOptDelm = "whitespace";
		}
		else if (delimiterSel.equals(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_CUSTOM"))) {
			String s = edtDelimiterCustom.getText();
			// Replace every letter t with a TAB character
			s = s.replaceAll("[\\a-z&&[t]]", "\t");
			reader.setDelimiters(s);
			cmdOptDelm = "";
			// A custom delimiter containing a double quote is wrapped in compound quotes, so a
			// delimiter typed as a"b is written as `"a"b"'. The reader gets the text after the tab
			// substitution, while the command gets the raw text.
			if(edtDelimiterCustom.getText().contains("\"") ) {
				cmdOptDelm += "`" ;
			}
			cmdOptDelm += "\"";
			cmdOptDelm += edtDelimiterCustom.getText();
			cmdOptDelm += "\"";
			if(edtDelimiterCustom.getText().contains("\"") ) {
				cmdOptDelm += "'" ;
			}
		}
		else {
			reader.setDelimiters("");
		}

		// First-row choice maps to reader type 1 for Auto (no option), 2 for Always (varnames(1)),
		// 3 for Never (varnames(nonames)), and 2 plus the spinner row for Custom (varnames(n)).
		String fRowTSel = cbFirstRow.getSelectedItem().toString();
		if (fRowTSel.equals(Resource.getUIEX("IMPORT_DELIMITED_SELECT_AUTO"))) {
			reader.setFirstRowType(1);
			reader.setVarRow(-1L);
			vFirstRowOverride = -1;
		}
		else if (fRowTSel.equals(Resource.getUIEX("IMPORT_DELIMITED_SELECT_ALWAYS"))) {
			reader.setFirstRowType(2);
			reader.setVarRow(-1L);
			vFirstRowOverride = -1;
			cmdOptVnames = "varnames(1)";
		}
		else if (fRowTSel.equals(Resource.getUIEX("IMPORT_DELIMITED_SELECT_NEVER"))) {
			reader.setFirstRowType(3);
			reader.setVarRow(-1L);
			vFirstRowOverride = -1;
			cmdOptVnames = "varnames(nonames)";
		}
		else if (fRowTSel.equals(Resource.getUIEX("IMPORT_DELIMITED_SELECT_CUSTOM"))) {
			reader.setFirstRowType(2);
			vFirstRowOverride = (Integer)spCustomFirstRow.getValue();
			reader.setVarRow(vFirstRowOverride);
			cmdOptVnames = "varnames(" + vFirstRowOverride + ")";
		}
		else {
			reader.setFirstRowType(1);	// default
		}

		// Loose binding, the first item, maps to reader code 2 and writes no option; strict maps
		// to 1 and off to 0.
		String qBindingSel = cbQuoteBinding.getSelectedItem().toString();
		
		if (qBindingSel.equals(Resource.getUIEX("IMPORT_DELIMITED_QBIND_LOOSE"))) {
			reader.setBindType(2);
		}
		else if (qBindingSel.equals(Resource.getUIEX("IMPORT_DELIMITED_QBIND_STRICT"))) {
			reader.setBindType(1);
			cmdOptBind = "bindquote(strict)";
		}
		else if (qBindingSel.equals(Resource.getUIEX("IMPORT_DELIMITED_QBIND_OFF"))) {
			reader.setBindType(0);
			cmdOptBind = "bindquote(nobind)";
		}
		else {
			reader.setBindType(1);	// default
		}

		// Auto quote stripping maps to reader code 0 with no option; Always maps to 2 and Never to
		// 1.
		String qStripSel = cbQuoteStrip.getSelectedItem().toString();
		if (qStripSel.equals(Resource.getUIEX("IMPORT_DELIMITED_SELECT_AUTO"))) {
			reader.setStripQuoteType(0);
		}
		else if (qStripSel.equals(Resource.getUIEX("IMPORT_DELIMITED_SELECT_ALWAYS"))) {
			reader.setStripQuoteType(2);
			cmdOptStrip = "stripquote(yes)";
		}
		else if (qStripSel.equals(Resource.getUIEX("IMPORT_DELIMITED_SELECT_NEVER"))) {
			reader.setStripQuoteType(1);
			cmdOptStrip = "stripquote(no)";
		}
		else {
			reader.setStripQuoteType(0);	// default
		}

		// Lower case maps to reader code 2 with no option; preserve maps to 1 and upper to 3.
		String caseSel = cbVariableCase.getSelectedItem().toString();
		if (caseSel.equals(Resource.getUIEX("IMPORT_DELIMITED_CASE_PRESERVE"))) {
			reader.setCaseType(1);
			cmdOptCase = "case(preserve)";
		}
		else if (caseSel.equals(Resource.getUIEX("IMPORT_DELIMITED_CASE_UPPER"))) {
			reader.setCaseType(3);
			cmdOptCase = "case(upper)";
		}
		else if (caseSel.equals(Resource.getUIEX("IMPORT_DELIMITED_CASE_LOWER"))) {
			reader.setCaseType(2);
		}
		else {
			reader.setCaseType(2);	// default
		}

		// The precision choice only affects the command; the reader is given nothing for it.
		String typeSel = cbDataTypes.getSelectedItem().toString();
		if (typeSel.equals(Resource.getUIEX("IMPORT_DELIMITED_DATATYPE_FLOAT"))) {
			cmdFloatType = "asfloat";
		}
		else if (typeSel.equals(Resource.getUIEX("IMPORT_DELIMITED_DATATYPE_DOUBLE"))) {
			cmdFloatType = "asdouble";
		}

		String encodeSel = getSelectedEncoding();
		if ( !(encodeSel.equalsIgnoreCase(defaultCharset) || encodeSel.equalsIgnoreCase(defaultCharsetAlias)) ) {
			cmdOptEncoding = "encoding(" + encodeSel + ")";
		}
		
		// The row range starts at the larger of the custom header row and r1: a header at 3 with
		// no start row gives 3.
		reader.setHRange(c1, c2);
		// r1 or 'var row the offset v'
		reader.setVRange(Math.max(vFirstRowOverride, r1), r2);
			
		reader.setMaxToPreProcess(MAXROWSTOPREVIEW);
		
		cmdOptionString = "";
		
		// Examples: comma gives delimiter(comma); Auto with collapse gives delimiter("",
		// collapse); custom ; with both boxes gives delimiter(";", collapse asstring).
		if (!cmdOptDelm.isEmpty() || isSeqDelm || isMultiCharDelm) {
			cmdOptionString += "delimiter(";
			if (!cmdOptDelm.isEmpty()) cmdOptionString += cmdOptDelm;
			if (isSeqDelm || isMultiCharDelm) {
				if (cmdOptDelm.isEmpty()) cmdOptionString += "\"\"";
				cmdOptionString += ", ";
				if (isSeqDelm) cmdOptionString += "collapse";
				if (isMultiCharDelm) {
					if (isSeqDelm) { cmdOptionString += " "; }
					cmdOptionString += "asstring";
				}
			}
			cmdOptionString += ") ";
		}
		
		// Row and column ranges omit unset bounds: r1=2 with no end gives rowrange(2), no start
		// with r2=10 gives rowrange(:10), and both give rowrange(2:10).
		if(r1 != RANGEDEFAULT || r2 != RANGEDEFAULT) {
			cmdRowRange = "rowrange(";
			if(r1 != RANGEDEFAULT) {
				cmdRowRange += r1;
			}
			if(r2 != RANGEDEFAULT) {
				cmdRowRange += ":" + r2;
			}
			cmdRowRange += ")";
		}
		
		if(c1 != RANGEDEFAULT || c2 != RANGEDEFAULT) {
			cmdColRange = "colrange(";
			if(c1 != RANGEDEFAULT) {
				cmdColRange += c1;
			}
			if(c2 != RANGEDEFAULT) {
				cmdColRange += ":" + c2;
			}
			cmdColRange += ")";
		}

		if(!cmdOptBind.isEmpty()) {
			cmdOptionString += cmdOptBind + " ";
		}
		if(!cmdOptVnames.isEmpty()) {
			cmdOptionString += cmdOptVnames + " ";
		}
		if(!cmdOptStrip.isEmpty()) {
			cmdOptionString += cmdOptStrip + " ";
		}
		if(!cmdOptCase.isEmpty()) {
			cmdOptionString += cmdOptCase + " ";
		}
		if(!cmdFloatType.isEmpty()) {
			cmdOptionString += cmdFloatType + " ";
		}
		if(!cmdOptEncoding.isEmpty()) {
			cmdOptionString += cmdOptEncoding + " ";
		}
		if(!cmdRowRange.isEmpty()) {
			cmdOptionString += cmdRowRange + " ";
		}
		if(!cmdColRange.isEmpty()) {
			cmdOptionString += cmdColRange + " ";
		}
		
		// The locale is written as its string form from localeMap; each separator is added only
		// when its field is non-empty.
		if (ckUseLlocaleParsing.isSelected()) {
			String selected = (String)cbParseLocale.getSelectedItem();
			String locale = localeMap.get(selected);
			reader.setNumLocale(CSVReader.getLocale(locale));
			
			cmdOptionString += "parselocale("+locale+")" + " ";
			if(!edParseGroupSep.getText().isEmpty()) {
				reader.setGroupSep(edParseGroupSep.getText().charAt(0));
				cmdOptionString += "groupseparator("+edParseGroupSep.getText()+")" + " ";
			}
			if(!edParseDecimalSep.getText().isEmpty()) {
				reader.setDecimalSep(edParseDecimalSep.getText().charAt(0));
				cmdOptionString += "decimalseparator("+edParseDecimalSep.getText()+")" + " ";
			}
		}
		else {
			reader.disableNumLocaleParsing();
		}

		// Written only while the spinner is shown and off its default of "20". Unlimited is
		// written in lower case and sent to the reader as -1.
		if(spQuotedRows.isEnabled() && spQuotedRows.isVisible() && spQuotedRows.getValue().toString().compareTo(String.valueOf(20L)) != 0) {
			String value;
			long rows;
			value = spQuotedRows.getValue().toString();
			if(value.compareTo("Unlimited") == 0) {
				value = "unlimited";
				reader.setQuotedLineMax(-1L);
			}
			else {
				rows = Long.parseLong(value);
				reader.setQuotedLineMax(rows);
			}
			cmdOptionString += "maxquotedrows("+value+")"+" ";
		}
	}
	
	/**
	 * Appends stringcols and numericcols for the forced sets. It runs after pre-processing because
	 * the column count is needed.
	 */
	private void getColumnOverrideOptions(CSVReader reader)
	{
		if(!forcedColStringList.isEmpty()) {
			cmdOptionString += "stringcols(" + getColOverrideOption(forcedColStringList, reader) +") ";
		}
		if(!forcedColNumberList.isEmpty()) {
			cmdOptionString += "numericcols(" + getColOverrideOption(forcedColNumberList, reader) +") ";
		}
	}

	/**
	 * When a set covers as many columns as the file has, for example 5 forced in a 5-column file,
	 * the option is _all; otherwise the reader formats the set.
	 */
	private String getColOverrideOption(TreeSet<Integer> set, CSVReader reader) {
		String opt = "";
		
		if(set.size() == reader.getPreProcessInfo().getColCount()) {
			opt = "_all";
		}
		else {
			opt = CSVReader.convertSetToString(set);
		}
		
		return opt;
		
	}
	
	/**
	 * Empties all three preview models and hides the note. It also clears the last-previewed name
	 * so the next refresh treats the file as new.
	 */
	private void cleanup()
	{
		m_lastFilenameUpdated = "";
		dataModel.setData(null, (Object[][])null);
		rowNumberModel.setRowData(null);
		propertyModel.clear();
		lblNote.setVisible(false);
	}

	/**
	 * Grid model for the preview. It holds the string grid and header names, and shows at most
	 * maxLength rows.
	 */
	class DataTableModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;
		
		private String columnNames[] = null;
		private Object data[][] = null;
		/**
		 * Row limit from processData; it hides the unused tail of the fixed-size grid.
		 */
		private int maxLength = Integer.MAX_VALUE;
		
		public DataTableModel(String[] colNames, Object[][] data) {
			setData(colNames, data);
		}
		
		public void setMaxLength(int length) {
			maxLength = length;
		}
		
		public int getColumnCount() {
			if (columnNames == null) {
				return 0;	
			}
			return columnNames.length;
		}

		public int getRowCount() {
			if(data == null) {
				return 0;
			}
			return Math.min(data.length, maxLength);
		}
		
		public String getColumnName(int col) {
			return columnNames[col];
		}

		public Object getValueAt(int row, int col) {
			return data[row][col];
		}

		/**
		 * A full structure change, which rebuilds columns and their widths, fires only when the
		 * column count or any name differs. Otherwise only a data change fires and the existing
		 * columns are kept.
		 */
		public void setData(String[] colNames, Object[][] data) {
			int width = 0;
			boolean updateCols = false;
			
			if (columnNames != null) {
				width = columnNames.length;
			}
			
			if(colNames != null && width == colNames.length) {
				for (int i = 0; i < colNames.length; i++) {
					if (columnNames[i].equals(colNames[i])==false) {
						updateCols = true;
						break;
					}
				}
			}
			else {
				updateCols = true;
			}
			
			this.data = data;
			this.columnNames = colNames;
			
			if (updateCols) {
				fireTableStructureChanged();	// update the column header
			}
			else {
				fireTableDataChanged();			// minimal effort	
			}
		}
	  	
		/**
		 * An index outside the header array is ignored, leaving the names as they were.
		 */
		public void setColumnAt(int col, String name) {
			try {
				columnNames[col] = name;
			}
			catch (ArrayIndexOutOfBoundsException e) {
				;
			}
		}
		
		public String getColumnAt(int col) {
			String name = "";
			try {
				name = columnNames[col];
			}
			catch (ArrayIndexOutOfBoundsException e) {
				;
			}
			return name;
		}

		public Class<? extends Object> getColumnClass(int col) {
			return getValueAt(0, col).getClass();   // fails if row 0 is missing or null in this column
		}
	}
	
	/**
	 * Model for the frozen row-number column, holding the source line number of each preview row.
	 */
	class FixedColumnDataModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;

		long rows[] = null;
		private int maxLength = Integer.MAX_VALUE;
		
		public FixedColumnDataModel(long[] rows) {
			if(rows == null) {
				this.rows = new long[0];
			}
			else {
				this.rows = rows;
			}
		}
		
		public void setMaxLength(int length) {
			maxLength = length;
		}
		
		/**
		 * A null array, set by cleanup, gives zero columns and rows; the constructor turns null
		 * into an empty array instead.
		 */
		public int getColumnCount() {
			if(rows == null) {
				return 0;
			}
			return 1;
		}
		public int getRowCount() {
			if(rows == null) {
				return 0;
			}
			return Math.min(rows.length, maxLength);
		}
		public String getColumnName(int col) {
			return "#";
		}
		public Object getValueAt(int row, int col) {
			if(rows == null) {
				return "";
			}
			return rows[row];
		}
		
		/**
		 * Fires a structure change so the frozen table rebuilds its single column after each
		 * preview.
		 */
		public void setRowData(long[] rows) {
			this.rows = rows;
			fireTableStructureChanged();
		}
	}
	
	/**
	 * Styles preview cells by their column's target type: dark red and left aligned for strings,
	 * default colour and right aligned otherwise, with bold for forced types 3 and 4.
	 */
	class CustomTableCellRenderer extends DefaultTableCellRenderer 
	{
		private static final long serialVersionUID = 1L;
		
		public Component getTableCellRendererComponent(JTable dataTable, 
				Object value, 
				boolean isSelected, 
				boolean hasFocus, 
				int row, 
				int column)
		{
			// Call the superclass to do most of the work
			Component c = super.getTableCellRendererComponent(dataTable, value, 
					isSelected, hasFocus, row, column);
			if (c instanceof JLabel && value!=null) {
				JLabel l = (JLabel) c; 
				l.setBorder( new EmptyBorder(new Insets(2,2,2,2)));

				Color fgDefault = UIManager.getColor("windowText");
				if (Platform.isMac()) {
					fgDefault = new JLabel().getForeground();
				}
				// Starts as numeric, 2, and keeps that styling when the lookup throws
				// TooManyColumnsException.
				byte colType = 2;
				try {
					colType = cachedPreInfo.getTargetTypeAt(column);
					if (colType == 1 ) {	// string
						if (!isSelected) 
							l.setForeground(new Color(160,0,0));  // dark red font
						l.setHorizontalAlignment(JLabel.LEFT);
						l.setFont(l.getFont().deriveFont(l.getFont().getStyle() & ~Font.BOLD));
					}
					else if (colType == 3 ) {	// forced string
						if (!isSelected) 
							l.setForeground(new Color(160,0,0));
						l.setHorizontalAlignment(JLabel.LEFT);
						l.setFont(l.getFont().deriveFont(l.getFont().getStyle() | Font.BOLD));
					}
					else if (colType == 4 ) {	// forced numeric
						if (!isSelected) 
							l.setForeground(fgDefault);
						l.setHorizontalAlignment(JLabel.RIGHT);
						l.setFont(l.getFont().deriveFont(l.getFont().getStyle() | Font.BOLD));
					}
					else  {
						if (!isSelected)
							l.setForeground(fgDefault);
						l.setFont(l.getFont().deriveFont(l.getFont().getStyle() & ~Font.BOLD));					
						l.setHorizontalAlignment(JLabel.RIGHT);
					}
				} catch (TooManyColumnsException e) { }				

				// Usable width is the column width minus intercell spacing and the border's side
				// insets. A tooltip is set only when the text is wider than that.
				int availableWidth = dataTable.getColumnModel().getColumn(column).getWidth();                         
				availableWidth = (int)(availableWidth - dataTable.getIntercellSpacing().getWidth());  
				Insets borderInsets = getBorder().getBorderInsets(c);
				availableWidth -= (borderInsets.left + borderInsets.right);                 
				FontMetrics fm = getFontMetrics(getFont()); 
				String cellText = value.toString();
				if (fm.stringWidth(cellText) > availableWidth) {
					// The tooltip holds at most 225 characters and adds "..." when the value was
					// longer.
					String sTip = value.toString().substring(0, Math.min(MAXSTRLENPREVIEW + 25, value.toString().length()));
					if (sTip.length() < value.toString().length()) {
						sTip += "..."; 
					}
					l.setToolTipText(sTip);
				}
				else  {
					l.setToolTipText(null);
				}									
			}
			return c;
		}
	}
	
	/**
	 * Column type code with its display label: 0 use default, 1 str, 2 numeric, 3 forced str, 4
	 * forced numeric.
	 */
	class VarType {
		private int type;

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public VarType(int type) {
			this.type = type;
		}

		public String toString() {
			String s = "";
			switch(type) {
			case 0: s = "<use default>"; break;
			case 2: s = "numeric"; break;
			case 1: s = "str"; break;
			case 4: s = "* numeric"; break;
			case 3: s = "* str"; break;
			}
			return s;
		}

		/**
		 * Equality by code lets the editor combo select the list entry that matches a cell's
		 * VarType even though they are different objects.
		 */
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof VarType))
				return false;
			VarType other = (VarType) obj;
			if (type != other.type)
				return false;
			return true;
		}
	}
	
	/**
	 * One type-table row: a variable name and its type code.
	 */
	class Property {
		String variable;
		VarType varType;
		
		public Property(String variable, VarType type) {
			this.variable = variable;
			this.varType = type;
		}
	}
	
	/**
	 * Model for the type table, backed by its own list; SetData and clear replace the contents and
	 * notify the table.
	 */
	public class PropertyTableModel extends AbstractTableModel {
		private final String[] columnNames = { 
				Resource.getUIEX("IMPORT_DELIMITED_LBL_VARIABLE"), 
				Resource.getUIEX("IMPORT_DELIMITED_LBL_TYPE") };
		private final List<Property> listProperty = new ArrayList<Property>();

		public PropertyTableModel(List<Property> list) {
			listProperty.addAll(list);
		}

		public void SetData(List<Property> list) {
			listProperty.clear();
			listProperty.addAll(list);
			fireTableDataChanged();
		}
		
		@Override
		public int getColumnCount() {
			return columnNames.length;
		}

		@Override
		public String getColumnName(int column) {
			return columnNames[column];
		}

		public Class<? extends Object> getColumnClass(int col) {
			return getValueAt(0, col).getClass();   // fails if there are no rows or row 0 is null in this column
		}
		
		public int getRowCount() {
			return listProperty.size();
		}

		public void clear() {
			listProperty.clear();
			fireTableDataChanged();
		}
		
		/**
		 * Stores an edited value into the row's Property, with column 0 holding the name and
		 * column 1 the type.
		 */
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			Property property = listProperty.get(rowIndex);

			switch (columnIndex) {
			case 0:
				property.variable = (String) value;
				break;
			case 1:
				property.varType = (VarType) value;
				break;
			}
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			Object returnValue = null;
			Property property = listProperty.get(rowIndex);
			
			switch (columnIndex) {
			case 0:
				returnValue = property.variable;
				break;
			case 1:
				returnValue = property.varType;
				break;
			}
			return returnValue;
		}

		/**
		 * Only the type column is editable; names come from the file.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			if(columnIndex <= 0) return false;
			return true;
		}
		
	}
	
	/**
	 * Combo editor for the type column. A choice changes the forced sets for every selected row
	 * and re-runs the preview, instead of storing a value in the model.
	 */
	public class VarTypeCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
		private VarType type;
		private final List<VarType> listType;
		
		public VarTypeCellEditor(List<VarType> listType){
			this.listType = listType;
		}
		
		public Object getCellEditorValue() {
			return type;
		}

		
		/**
		 * Builds a new combo for each edit, filled with the three choosable types and preselecting
		 * the cell's type when it is one of them.
		 */
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			if(value instanceof VarType) {
				type = (VarType)value;
			}
			JComboBox<VarType> combo = new JComboBox<VarType>();
			
			for(VarType t : listType) {
				combo.addItem( t);
			}
			combo.setSelectedItem(type);
			combo.addActionListener(this);
			
			return combo;
		}

		public void actionPerformed(ActionEvent event) {
			if(event.getSource() instanceof JComboBox) {
				@SuppressWarnings("unchecked")
				JComboBox<VarType> typeCombo = (JComboBox<VarType>) event.getSource();
				type = (VarType)typeCombo.getSelectedItem();
				handleTypeChange(type);
				// Editing is canceled rather than stopped, so JTable does not call setValueAt. The
				// new type reaches the table through the preview rebuild.
				cancelCellEditing();
			}
		}
		
		/**
		 * Maps the chosen code onto the one-based forced sets for each selected row: 0 removes the
		 * column from both, 1 forces string, 2 forces numeric.
		 */
		private void handleTypeChange(VarType varType) {
			int typecode = varType.type;
			int rows[] = propertyTable.getSelectedRows();
			for(int row : rows) {
				int index = row + 1;
				switch(typecode) {
				case 0:	// use default
					forcedColStringList.remove(index);
					forcedColNumberList.remove(index);
					break;
				case 1:	// str
					forcedColStringList.add(index);
					forcedColNumberList.remove(index);
					break;
				case 2:	// numeric
					forcedColNumberList.add(index);
					forcedColStringList.remove(index);
					break;
				}
			}
			// The preview is rebuilt only when at least one row was selected; with none selected
			// the sets are unchanged.
			if(rows.length > 0) {
				updatePreview();
				propertyModel.fireTableDataChanged();
			}
		}
	}
	
	/**
	 * Draws a type cell as a combo box showing its label. On Windows and Unix the selection or
	 * window colours are set explicitly.
	 */
	public class VarTypeCellRenderer extends JComboBox implements TableCellRenderer {
		 public Component getTableCellRendererComponent(JTable table, Object value,
			        boolean isSelected, boolean hasFocus, int row, int column) {
			        setRenderer(new ItemRenderer());
			        setOpaque(false);
			        if (value instanceof VarType) {
			        	addItem(value);
			            setSelectedItem(value);
			            
						if (Platform.isWindows() || Platform.isUnix()) {
					            if (isSelected) {
					                setForeground(table.getSelectionForeground());
					                setBackground(table.getSelectionBackground());
					            }
					            else {
					                setForeground(UIManager.getColor("windowText"));
					                setBackground(UIManager.getColor("Button.light"));
					            }
						}
					}
			
			        return this;
			    }
		 class ItemRenderer extends BasicComboBoxRenderer {
		        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
		            boolean cellHasFocus) {
		                super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus);


		            return this;
		        }
		    }
	}
	
	/**
	 * Document that rejects any insertion that would exceed the limit in full, rather than
	 * truncating it: with a limit of 1, pasting ",." into an empty field inserts nothing.
	 */
	public class LimitedDocument extends PlainDocument {
		private int charLimit;
		LimitedDocument(int charLimit) {
			this.charLimit = charLimit;
		}
		public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
			if (str == null)
				return;
			if (getLength() + str.length() <= charLimit)
				super.insertString(offset, str, attr);
		}
	}
	
	/**
	 * Orders locales by display name in the default locale, so the combo reads alphabetically.
	 */
	class SortLocale implements Comparator<Locale> {
		public int compare(Locale a, Locale b) {
			return a.getDisplayName().compareTo(b.getDisplayName());
		}
	}

	/**
	 * Creates the dialog on the event thread. With bReset true it replaces the current instance at
	 * the saved bounds; otherwise it centers a new instance on its parent.
	 */
	private static void invokeNewInstance(final boolean bReset) {
		try {
			// An unsupported platform throws here, before anything is scheduled, and is reported
			// through SFIToolkit.
			Utils.checkPlatformSupport();
			
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					if (bReset) {
						StImportDelimitedUI old = singleton;
						singleton = new StImportDelimitedUI();
						
						// The packed size becomes the minimum, so the frame cannot shrink below
						// its initial layout.
						singleton.stFrame.setMinimumSize(singleton.stFrame.getSize());
						singleton.stFrame.setLocation(location);
						singleton.stFrame.setSize(size);

						// The old frame is disposed only after the new one has taken its saved
						// location and size.
						old.stFrame.dispose();
						singleton.stFrame.setVisible(true);
						singleton.stFrame.toFront();
					}
					else {
						singleton = new StImportDelimitedUI();
						
						singleton.stFrame.setMinimumSize(singleton.stFrame.getSize());
						UITools.centerOnParent(singleton.stFrame);
						singleton.stFrame.setVisible(true);
						singleton.stFrame.toFront();
					}
				}
			});
		}
		catch (PlatformNotSupportedException e) {
			if(!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n")) {
				SFIToolkit.error(e.getMessage());
			}
		}
		catch (Exception e) {
			if(!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+  "\n")) {
				SFIToolkit.error(e.getMessage());
			}
		}
	}

	/**
	 * Last frame bounds, recorded by saveLocation on each move or resize and read by reset; both
	 * start at zero.
	 */
	static Point location = new Point(0,0);
	static Dimension size = new Dimension(0,0);
	
	/**
	 * Copies the current instance's frame bounds into the static fields.
	 */
	private static void saveLocation() {
		location = singleton.stFrame.getLocation();
		size = singleton.stFrame.getSize();
	}
	
	/**
	 * Shows the existing dialog if there is one, or schedules a new one; it returns 0 either way.
	 */
	public static int init(String... args) {
		if (singleton == null) {
			invokeNewInstance(false);
		}
		else {
			singleton.stFrame.showFrame();
			singleton.stFrame.toFront();
		}
		
		return 0;
	}

	/**
	 * Always builds a fresh dialog in place of the current one, which drops the file name,
	 * options, ranges and forced types.
	 */
	public static int reset(String... args) {
		invokeNewInstance(true);
		return 0;
	}

	/**
	 * Disposes the dialog and clears the instance, so the next init builds a new one.
	 */
	public static int close(String... args) {
		if(singleton != null) {
			singleton.stFrame.dispose();
			singleton = null;
		}
		
		return 0;
	}
	
	/**
	 * Standalone start that opens a new, centered dialog.
	 */
	public static void main(String... args) {
		invokeNewInstance(false);
	}

}
