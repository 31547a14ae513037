/*
 * Runs a dialog for importing a delimited text file: the user picks a file and parsing options,
 * sees a live preview of the first rows with their inferred column types, and the dialog turns the
 * same choices into an import delimited command string. Nearly every control calls updatePreview,
 * which opens a CSVReader and applies the options through getOptions, which also rebuilds
 * cmdOptionString. It then pre-processes the file, appends forced column types, and rereads the
 * rows in processData to fill the data, row-number and property table models. cachedPreInfo, the
 * two forced-column sets and cmdOptionString are shared by the preview, the cell renderer, the
 * right-click menu and the command handler, so the submitted command reflects whatever the last
 * preview computed. A single window lives in a static singleton, which init, reset and close
 * create, rebuild or dispose on the event thread.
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
import com.fendanex.plugins.ui.JStdTextField;
import com.fendanex.plugins.ui.NullButtonException;
import com.fendanex.plugins.ui.StFrame;
import com.fendanex.plugins.ui.Utils;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.Macro;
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
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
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
import javax.swing.BorderFactory;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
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

public class StImportDelimitedUI extends StFrame {

	private static final long serialVersionUID = 9046579268713119380L;
	/**
	 * The one live window: init reuses it when set, reset replaces it with a fresh instance, and
	 * close disposes it and sets it back to null.
	 */
	private static StImportDelimitedUI singleton = null;

	/**
	 * getFileName appends this when the typed name does not exist as given, so typing "sales"
	 * previews "sales.csv" if only that file exists.
	 */
	private String DEFAULT_EXTENSION = ".csv";

	private static JComboBox cbDelimiterType;
	private JTextField edFilename, edtDelimiterCustom;
	private DataTableModel dataModel = null;
	private PropertyTableModel propertyModel = null;
	private FixedColumnDataModel rowNumberModel = null;

	private JTable dataTable, fixedTable;

	private JCheckBox ckSeqDelimiter;
	private JComboBox cbEmptyLines;
	private JComboBox cbQuoteBinding;
	private JComboBox cbQuoteStrip;
	private JComboBox cbFirstRow;
	private JComboBox cbVariableCase;
	private JComboBox cbDataTypes;
	private JScrollPane tableScrollPane;

	// Selected ranges
	private StImportDelimitedUI_Range rangeDlg = null;
	/**
	 * Marks a range bound as unset; r1/r2 are the row bounds and c1/c2 the column bounds.
	 * getOptions emits rowrange or colrange only when at least one bound of the pair differs from
	 * this value.
	 */
	private static final int RANGEDEFAULT = -1;
	private int r1 = RANGEDEFAULT;
	private int r2 = RANGEDEFAULT;
	private int c1 = RANGEDEFAULT;
	private int c2 = RANGEDEFAULT;

	private JLabel lblEncodingValue;
	private static final String STD_NOTE_TEXT = "<html>" + Resource.getUIEX("IMPORT_DELIMITED_LBL_TO_CHANGE_DATA") + "</html>";
	/**
	 * Each pair holds a resource key (or a literal label such as "UTF-8") and the charset name to
	 * pass on. The empty name means auto-detect: checkEncoding accepts it and getOptions leaves
	 * encoding() out of the command.
	 */
	private final String[][] encodings = { 
				{ "IMPORT_DELIMITED_SELECT_AUTO", "" }, 
				{ "ENCODING_WESTERN_ISO_LATIN_1", "ISO-8859-1" }, 
				{ "ENCODING_WESTERN_WINDOWS_LATIN_1", "windows-1252" },
				{ "ENCODING_WESTERN_ISO_LATIN_9", "ISO-8859-9" }, 
				{ "ENCODING_WESTERN_MAC_OS_ROMAN", "macroman" }, 
				{ "UTF-8", "UTF-8" },
				{ "UTF-16", "UTF-16" }, 
				{ "ENCODING_CYRILLIC_WINDOWS", "windows-1251" }, 
				{ "ENCODING_CHINESE_1", "GBK" },
				{ "ENCODING_CHINESE_2", "GB18030" }, 
				{ "ENCODING_CHINESE_3", "GB2312" }, 
				{ "ENCODING_CHINESE_4", "Big5" },
				{ "ENCODING_JAPANESE_1", "ISO-2022-JP" }, 
				{ "ENCODING_JAPANESE_2", "Shift_JIS" }, 
				{ "ENCODING_KOREAN_1", "ISO-2022-KR" } };
	/**
	 * Maps each label shown in cbEncoding to a charset name; buildEncodingMap fills it and
	 * getSelectedEncoding reads it.
	 */
	private final LinkedHashMap<String, String> encodingsMap = new LinkedHashMap<String, String>();
	/**
	 * Maps each locale display name shown in cbParseLocale to the locale string that getOptions
	 * sends to CSVReader.getLocale and into parselocale().
	 */
	private final LinkedHashMap<String, String> localeMap = new LinkedHashMap<String, String>();

	/**
	 * getOptions compares the selected item with these same resource strings, so each label
	 * doubles as the option's identity; the first entry of each array is what a fresh combo box
	 * selects.
	 */
	private final String[] QuoteBindingTypes = { 
											Resource.getUIEX("IMPORT_DELIMITED_QBIND_LOOSE"),
											Resource.getUIEX("IMPORT_DELIMITED_QBIND_STRICT"),
											Resource.getUIEX("IMPORT_DELIMITED_QBIND_OFF") 
											};
	private final String[] DelimiterTypes = { 
											Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_AUTO"),
											Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_COMMA"),
											Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_TAB"),
											Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_SPACE"),
											Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_WSPACE"),
											Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_CUSTOM")
											};
	private final String[] AutoAlwaysNeverType = { 
											Resource.getUIEX("IMPORT_DELIMITED_SELECT_AUTO"),
											Resource.getUIEX("IMPORT_DELIMITED_SELECT_ALWAYS"),
											Resource.getUIEX("IMPORT_DELIMITED_SELECT_NEVER") 
											};
	private final String[] EmptyLineTypes = { 
											Resource.getUIEX("IMPORT_DELIMITED_LBL_SKIP"),
											Resource.getUIEX("IMPORT_DELIMITED_LBL_INCLUDE") 
											};
	private final String[] CaseTypes = { 
											Resource.getUIEX("IMPORT_DELIMITED_CASE_LOWER"),
											Resource.getUIEX("IMPORT_DELIMITED_CASE_UPPER"),
											Resource.getUIEX("IMPORT_DELIMITED_CASE_PRESERVE") 
											};
	private final String[] FirstRowTypes = { 
											Resource.getUIEX("IMPORT_DELIMITED_SELECT_AUTO"),
											Resource.getUIEX("IMPORT_DELIMITED_SELECT_ALWAYS"),
											Resource.getUIEX("IMPORT_DELIMITED_SELECT_NEVER"),
											Resource.getUIEX("IMPORT_DELIMITED_SELECT_CUSTOM") 
											};
	private final String[] DataTypes = { 
											Resource.getUIEX("IMPORT_DELIMITED_DATATYPE_DEFAULT"),
											Resource.getUIEX("IMPORT_DELIMITED_DATATYPE_FLOAT"),
											Resource.getUIEX("IMPORT_DELIMITED_DATATYPE_DOUBLE") 
											};

	/**
	 * Upper bound on preview rows, also handed to the reader as its pre-processing limit;
	 * processData lowers it for very wide files.
	 */
	private static final int MAXROWSTOPREVIEW = 100;
	private static final int MAXSTRLENPREVIEW = 200; // maximum string length to
														// display in preview
	private static final int TOKENSIZELIMIT = MAXSTRLENPREVIEW + 10;

	private JSpinner spCustomFirstRow;
	/**
	 * -1 unless the "custom" first-row choice is active, in which case it holds the spinner's row
	 * number; getOptions and processData use it to find the variable-name row and to start data
	 * after that row.
	 */
	private int vFirstRowOverride;
	/**
	 * Pre-processing result of the last preview; the cell renderer and the right-click menu read
	 * per-column target types from it.
	 */
	private PreProcessInfo cachedPreInfo = null;
	/**
	 * One-based column numbers the user forced to string or numeric. The paired add/remove calls
	 * keep a column in at most one set, and browsing to a new file clears both.
	 */
	private TreeSet<Integer> forcedColStringList = new TreeSet<Integer>();
	private TreeSet<Integer> forcedColNumberList = new TreeSet<Integer>();

	private JCheckBox ckDelimiterAsString;
	/**
	 * Option text for the command; getOptions resets it on every preview, getColumnOverrideOptions
	 * appends to it, and the command listener reads it when the user runs the dialog.
	 */
	private String cmdOptionString = "";
	private JLabel lblFilename;
	
	private JLabel lblNote;

	@Override
	public void onThemeChange() {
		// pack and resetIcons run later on the event thread, after the theme change has finished,
		// so sizes and icons follow the new look.
		super.onThemeChange();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				pack();
				if (actionPanel != null) {
					actionPanel.resetIcons();
				}
			}
		});
	}

	private JLabel lblEncoding;
	private JComboBox<String> cbEncoding;
	private JLabel lblTypeValue;

	/**
	 * Filename field text at the last successful preview; cleanup resets it to "" so
	 * checkFilenameRefresh treats the current name as not yet loaded.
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
	private ActionPanel actionPanel;

	/**
	 * Shows the reload button only for a non-empty name that differs from the last previewed one
	 * and that PathUtility does not report as a local file. Local files are previewed directly
	 * from the document listener, so they never need the button.
	 */
	private void checkFilenameRefresh() {
		boolean visible = (!edFilename.getText().trim().isEmpty())
				&& (m_lastFilenameUpdated.compareTo(edFilename.getText()) != 0)
				&& (!PathUtility.isLocalFile(getFileName()));

		btnReloadPreview.setVisible(visible);

		if (visible)
			btnReloadPreview.setHorizontalTextPosition(SwingConstants.CENTER);
		else
			btnReloadPreview.setHorizontalTextPosition(SwingConstants.LEFT);
	}

	/**
	 * Enables the locale, decimal and group separator controls only while locale parsing is
	 * ticked; getOptions reads these controls only in that same case.
	 */
	private void checkLocaleParsing() {
		if (ckUseLlocaleParsing.isSelected()) {
			lbl_parseLocale.setEnabled(true);
			lblDecimalSeparator.setEnabled(true);
			lblNumberSeparator.setEnabled(true);
			cbParseLocale.setEnabled(true);
			edParseGroupSep.setEnabled(true);
			edParseDecimalSep.setEnabled(true);
		} else {
			lbl_parseLocale.setEnabled(false);
			lblDecimalSeparator.setEnabled(false);
			lblNumberSeparator.setEnabled(false);
			cbParseLocale.setEnabled(false);
			edParseGroupSep.setEnabled(false);
			edParseDecimalSep.setEnabled(false);
		}
	}

	@SuppressWarnings("serial")
	private StImportDelimitedUI() {

		// Button extra wide on mac
		// Reset insets to Windows insets.
		if (Platform.isMac()) {
			// These margins are set on the shared UIManager defaults and then pushed to this
			// window through updateComponentTreeUI, so Mac buttons and combo boxes get the
			// narrower insets.
			UIManager.put("ComboBox.margin", new Insets(0, 0, 0, 0));
			UIManager.put("Button.margin", new Insets(0, 0, 0, 0));

			SwingUtilities.updateComponentTreeUI(StImportDelimitedUI.this);
		}

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window empties the preview models and the note before it goes away.
				cleanup();
			}
		});

		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				// Reset file name to reset preview
				edFilename.setText("");
				cleanup();
			}
			@Override
			public void componentMoved(ComponentEvent e) {
				// Both moves and resizes store the static location and size, which reset uses to
				// place the rebuilt window where the old one was.
				saveLocation();
			}
			@Override
			public void componentResized(ComponentEvent e) {
				saveLocation();
			}
		});
		
		getContentPane().setLayout(new BorderLayout());
		JPanel contentPanel = new JPanel();
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		setTitle(Resource.getUIEX("IMPORT_DELIMITED_TITLE"));
		// Row 0 holds the options panel, rows 1-2 the preview label and reload button, row 3 the
		// growing split pane, row 4 the note, and row 5 the action buttons.
		contentPanel.setLayout(new MigLayout("insets 10", "[][grow][][]", "[]1[]1[]1[grow][]5[10]"));

		optionPanel = new JPanel();
		contentPanel.add(optionPanel, "cell 0 0 3 1,growy");

		optionPanel.setLayout(new FormLayout(new ColumnSpec[] { FormSpecs.DEFAULT_COLSPEC,
				FormSpecs.LABEL_COMPONENT_GAP_COLSPEC, FormSpecs.DEFAULT_COLSPEC, FormSpecs.DEFAULT_COLSPEC,
				FormSpecs.RELATED_GAP_COLSPEC, ColumnSpec.decode("50dlu"), FormSpecs.DEFAULT_COLSPEC,
				FormSpecs.RELATED_GAP_COLSPEC, ColumnSpec.decode("60dlu"), FormSpecs.RELATED_GAP_COLSPEC,
				ColumnSpec.decode("default:grow"), FormSpecs.RELATED_GAP_COLSPEC, FormSpecs.PREF_COLSPEC,
				FormSpecs.RELATED_GAP_COLSPEC, FormSpecs.DEFAULT_COLSPEC, }, new RowSpec[] {
				FormSpecs.RELATED_GAP_ROWSPEC, RowSpec.decode("bottom:default"),
				FormSpecs.LABEL_COMPONENT_GAP_ROWSPEC, FormSpecs.DEFAULT_ROWSPEC, FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC, FormSpecs.DEFAULT_ROWSPEC, FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC, FormSpecs.RELATED_GAP_ROWSPEC, FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.RELATED_GAP_ROWSPEC, FormSpecs.DEFAULT_ROWSPEC, FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC, FormSpecs.RELATED_GAP_ROWSPEC, FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.RELATED_GAP_ROWSPEC, FormSpecs.DEFAULT_ROWSPEC, FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC, FormSpecs.LABEL_COMPONENT_GAP_ROWSPEC, FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.LABEL_COMPONENT_GAP_ROWSPEC, FormSpecs.DEFAULT_ROWSPEC, }));

		lblFilename = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_FILE_TO_IMPORT"));
		optionPanel.add(lblFilename, "1, 2, 3, 1, left, bottom");

		edFilename = new JStdTextField();
		optionPanel.add(edFilename, "1, 4, 13, 1, fill, default");
		// Every edit of the filename reruns the preview with checkFile true, so a missing local
		// file gets a dialog. Names that are not local files only clear the preview and wait for
		// the reload button.
		edFilename.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				checkFilenameRefresh();
				if (PathUtility.isLocalFile(getFileName()))
					updatePreview(true);
				else
					cleanup();
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				checkFilenameRefresh();
				if (PathUtility.isLocalFile(getFileName()))
					updatePreview(true);
				else
					cleanup();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				checkFilenameRefresh();
				if (PathUtility.isLocalFile(getFileName()))
					updatePreview(true);
				else
					cleanup();
			}
		});
		edFilename.setEditable(true);
		edFilename.setColumns(10);

		JButton btnBrowse = new JButton();
		optionPanel.add(btnBrowse, "15, 4, left, default");
		btnBrowse.setToolTipText(Resource.getUIEX("BTN_OPEN"));
		IconLoader.makeIconicButton(btnBrowse, "/com/fendanex/plugins/ui/icons/open.ico");

		btnBrowse.setContentAreaFilled(false);
		JLabel lblDelimiterType = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_DELIMITER"));
		optionPanel.add(lblDelimiterType, "1, 6, right, default");

		cbDelimiterType = new JComboBox<String>();
		optionPanel.add(cbDelimiterType, "3, 6, fill, default");
		// do_cbDelimiterType_actionPerformed switches the custom field and the multi-character
		// checkbox before refreshing the preview.
		cbDelimiterType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				do_cbDelimiterType_actionPerformed(e);
			}
		});
		cbDelimiterType.setModel(new DefaultComboBoxModel<String>(DelimiterTypes));

		edtDelimiterCustom = new JTextField();
		edtDelimiterCustom.setMinimumSize(new Dimension(50, 21));
		edtDelimiterCustom.setPreferredSize(new Dimension(60, 21));
		optionPanel.add(edtDelimiterCustom, "6, 6, fill, fill");
		// The preview reruns on each key release, so the custom delimiter takes effect while the
		// user types.
		edtDelimiterCustom.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				updatePreview();
			}
		});
		edtDelimiterCustom.setColumns(4);

		ckSeqDelimiter = new JCheckBox(Resource.getUIEX("IMPORT_DELIMITED_CHK_SEQ_DELIMITERS"));
		optionPanel.add(ckSeqDelimiter, "11, 6, 3, 1, left, default");
		ckSeqDelimiter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updatePreview();
			}
		});

		ckDelimiterAsString = new JCheckBox(Resource.getUIEX("IMPORT_DELIMITED_CHK_MULTI_CHAR_DELIMITER"));
		optionPanel.add(ckDelimiterAsString, "11, 7, 3, 1, left, default");
		// checkMultiCharDelimiter must run first: getOptions reads whether the collapse checkbox
		// is enabled, and a disabled checkbox is neither sent to the reader nor written to the
		// command.
		ckDelimiterAsString.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				checkMultiCharDelimiter();
				updatePreview();
			}
		});

		JLabel lblFirstRow = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_USE_FIRST_ROW"));
		optionPanel.add(lblFirstRow, "1, 9, right, default");

		cbFirstRow = new JComboBox<String>();
		optionPanel.add(cbFirstRow, "3, 9, fill, default");
		cbFirstRow.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				do_cbFirstRowType_actionPerformed(e);
			}
		});
		cbFirstRow.setModel(new DefaultComboBoxModel<String>(FirstRowTypes));

		// Starts at 1 with a minimum of 1, so a custom variable-name row is always a positive row
		// number.
		SpinnerNumberModel spinRowModel = new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1);
		spCustomFirstRow = new JSpinner(spinRowModel);
		spCustomFirstRow.setMinimumSize(new Dimension(50, 22));
		spCustomFirstRow.setPreferredSize(new Dimension(60, 22));
		optionPanel.add(spCustomFirstRow, "6, 9, fill, fill");
		spCustomFirstRow.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updatePreview();
			}
		});

		spCustomFirstRow.setMaximumSize(new Dimension(80, 32767));

		final JButton btnRange = new JButton(Resource.getUIEX("IMPORT_DELIMITED_BTN_SET_RANGE") + "  ");
		optionPanel.add(btnRange, "11, 9, left, default");

		btnRange.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// The range dialog is created once and reused; setRange loads the current bounds
				// into it before it is shown.
				if (rangeDlg == null) {
					rangeDlg = new StImportDelimitedUI_Range(StImportDelimitedUI.this);
					rangeDlg.setTitle(Resource.getUIEX("IMPORT_DELIMITED_TITLE_SET_RANGES"));
					UITools.centerOnParent(rangeDlg);
				}
				rangeDlg.setRange(r1, r2, c1, c2);
				rangeDlg.setVisible(true);

				// Bounds are copied back only when the dialog was not canceled, and only then does
				// the preview rerun.
				if (!rangeDlg.isCanceled()) {
					r1 = rangeDlg.getR1();
					r2 = rangeDlg.getR2();
					c1 = rangeDlg.getC1();
					c2 = rangeDlg.getC2();

					// The button gets a trailing "*" whenever any bound is set, and two spaces
					// otherwise, which keeps the button width the same.
					if (r1 == RANGEDEFAULT && r2 == RANGEDEFAULT && c1 == RANGEDEFAULT && c2 == RANGEDEFAULT)
						btnRange.setText(Resource.getUIEX("IMPORT_DELIMITED_BTN_SET_RANGE") + "  ");
					else
						btnRange.setText(Resource.getUIEX("IMPORT_DELIMITED_BTN_SET_RANGE") + " *");

					updatePreview();
				}
			}

		});

		btnRange.setToolTipText(Resource.getUIEX("IMPORT_DELIMITED_TITLE_SET_RANGES"));

		panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder(Resource.getUIEX("IMPORT_DELIMITED_LBL_NUMERIC_PARSING_RULE")));
		optionPanel.add(panel, "11, 11, 3, 10, fill, fill");
		panel.setLayout(new FormLayout(
				new ColumnSpec[] { FormSpecs.RELATED_GAP_COLSPEC, FormSpecs.DEFAULT_COLSPEC,
						FormSpecs.RELATED_GAP_COLSPEC, FormSpecs.DEFAULT_COLSPEC, FormSpecs.RELATED_GAP_COLSPEC,
						ColumnSpec.decode("default:grow"), FormSpecs.UNRELATED_GAP_COLSPEC, },
				new RowSpec[] { FormSpecs.RELATED_GAP_ROWSPEC, FormSpecs.DEFAULT_ROWSPEC, FormSpecs.RELATED_GAP_ROWSPEC,
						FormSpecs.DEFAULT_ROWSPEC, FormSpecs.RELATED_GAP_ROWSPEC, FormSpecs.DEFAULT_ROWSPEC,
						FormSpecs.LABEL_COMPONENT_GAP_ROWSPEC, FormSpecs.DEFAULT_ROWSPEC, }));

		ckUseLlocaleParsing = new JCheckBox(Resource.getUIEX("IMPORT_DELIMITED_LBL_USE_LOCALE_PARSING"));
		ckUseLlocaleParsing.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Check, update preview
				checkLocaleParsing();
				updatePreview();
			}
		});
		panel.add(ckUseLlocaleParsing, "2, 2, 5, 1, left, default");

		lbl_parseLocale = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_LOCALE"));
		panel.add(lbl_parseLocale, "2, 4, right, default");

		cbParseLocale = new JComboBox<String>();
		// The combo box is filled before its listener is attached, so adding items does not
		// trigger previews during construction.
		buildLocaleMap(cbParseLocale);
		panel.add(cbParseLocale, "4, 4, 3, 1, fill, default");

		cbParseLocale.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updatePreview();
			}
		});

		lblDecimalSeparator = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_DECIMAL_SEP"));
		panel.add(lblDecimalSeparator, "4, 6, right, default");

		edParseDecimalSep = new JTextField();
		panel.add(edParseDecimalSep, "6, 6, left, default");
		edParseDecimalSep.setColumns(2);
		// One-character documents: getOptions uses only charAt(0) of each separator field and
		// writes the text unchanged into the command.
		edParseDecimalSep.setDocument(new LimitedDocument(1));
		edParseDecimalSep.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				updatePreview();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				updatePreview();
			}

			@Override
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
			@Override
			public void changedUpdate(DocumentEvent e) {
				updatePreview();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				updatePreview();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				updatePreview();
			}
		});

		JLabel lblVariableCase = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_VARIABLE_CASE"));
		optionPanel.add(lblVariableCase, "1, 11, right, default");

		cbVariableCase = new JComboBox<String>();
		optionPanel.add(cbVariableCase, "3, 11");
		cbVariableCase.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updatePreview();
			}
		});
		cbVariableCase.setModel(new DefaultComboBoxModel<String>(CaseTypes));

		JLabel lblDataTypes = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_FP_PRECISION"));
		optionPanel.add(lblDataTypes, "1, 13, right, default");

		cbDataTypes = new JComboBox<String>();
		optionPanel.add(cbDataTypes, "3, 13");
		cbDataTypes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The current type label is shown only for the "default" precision choice; the
				// float and double choices instead add asfloat or asdouble to the command.
				String s = (String) cbDataTypes.getSelectedItem();

				if (Resource.getUIEX("IMPORT_DELIMITED_DATATYPE_DEFAULT").equals(s))
					lblTypeValue.setVisible(true);
				else
					lblTypeValue.setVisible(false);

				updatePreview();
			}
		});
		cbDataTypes.setModel(new DefaultComboBoxModel<String>(DataTypes));

		// Shows the value of the c(type) global macro; updatePreview_u refreshes it on every run.
		lblTypeValue = new JLabel(Macro.getGlobal("c(type)"));
		lblTypeValue.setPreferredSize(new Dimension(50, 14));
		optionPanel.add(lblTypeValue, "6, 13, 3, 1");

		lblEncoding = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_TEXT_ENCODING"));
		optionPanel.add(lblEncoding, "1, 15, right, default");

		cbEncoding = new JComboBox<String>(new DefaultComboBoxModel<String>());
		// Filled before the listener is attached, for the same reason as the locale combo box.
		buildEncodingMap(cbEncoding);
		optionPanel.add(cbEncoding, "3, 15");
		cbEncoding.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updatePreview();
			}
		});

		lblEncodingValue = new JLabel("        ");
		optionPanel.add(lblEncodingValue, "6, 15, 4, 1");

		JLabel lblEmptyLines = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_EMPTY_LINES"));
		optionPanel.add(lblEmptyLines, "1, 17, right, default");

		cbEmptyLines = new JComboBox<String>();
		optionPanel.add(cbEmptyLines, "3, 17");
		cbEmptyLines.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updatePreview();
			}
		});
		cbEmptyLines.setModel(new DefaultComboBoxModel<String>(EmptyLineTypes));

		JLabel lblQuoteStrip = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_QUOTE_STRIPPING"));
		optionPanel.add(lblQuoteStrip, "1, 19, right, default");

		cbQuoteStrip = new JComboBox<String>();
		optionPanel.add(cbQuoteStrip, "3, 19");
		cbQuoteStrip.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updatePreview();
			}
		});
		cbQuoteStrip.setModel(new DefaultComboBoxModel<String>(AutoAlwaysNeverType));

		// The list wraps: "Unlimited" sits at both ends around "1".."100", so stepping down from 1
		// or up from 100 reaches "Unlimited".
		List<Object> spinlist = new ArrayList<Object>();
		spinlist.add("Unlimited");

		for (int i = 1; i <= 100; i++) {
			spinlist.add(String.valueOf(i));
		}

		spinlist.add("Unlimited");
		SpinnerModel sp = new SpinnerListModel(spinlist);
		// The value "20" matches the comparison in getOptions, so leaving the spinner at 20 adds
		// no maxquotedrows() option.
		sp.setValue(String.valueOf(20L));

		JLabel lblQuoteBinding = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_QUOTE_BINDING"));
		optionPanel.add(lblQuoteBinding, "1, 21, right, default");

		cbQuoteBinding = new JComboBox<String>();
		optionPanel.add(cbQuoteBinding, "3, 21, fill, default");
		// While the pointer is over the quote-binding combo box, the shared tooltip dismiss delay
		// is raised to 30 seconds so the long tip can be read; leaving the box restores the
		// previous delay.
		cbQuoteBinding.addMouseListener(new MouseAdapter() {
			private int defaultDismissDelay;

			public void mouseEntered(MouseEvent e) {
				defaultDismissDelay = ToolTipManager.sharedInstance().getDismissDelay();
				ToolTipManager.sharedInstance().setDismissDelay(30000);
			}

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

		spQuotedRows = new JSpinner();
		spQuotedRows.setPreferredSize(new Dimension(70, 22));
		spQuotedRows.setModel(sp);
		spQuotedRows.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updatePreview();
			}
		});

		lblMaximumNumberOf = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_MAX_QUOTED_ROWS"));
		optionPanel.add(lblMaximumNumberOf, "1, 23, 4, 1, right, default");
		optionPanel.add(spQuotedRows, "6, 23, left, fill");

		btnBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final StFileChooser sfc = new StFileChooser(StImportDelimitedUI.this);

				sfc.addFilter(Resource.getUIEX("FILE_TYPE_TXT_FILES") + " (*.csv, *.tsv, *.txt, ...)",
						"*.csv;*.tsv;*.txt;*.raw");
				sfc.addFilter(Resource.getUIEX("FILE_TYPE_ALL_FILES") + " (*.*)", "*.*");
				sfc.setListener(new StFileChooserListener() {
					public void filesSelected() {
						if (sfc.hasFiles()) {
							// Forced column types are cleared before the new name is set, because
							// setting the text fires the preview and the old column numbers belong
							// to the previous file.
							forcedColStringList.clear();
							forcedColNumberList.clear();
							edFilename.setText(sfc.getSelectedFile().getAbsolutePath());
						}
					}
				});
				sfc.showOpenDialog();
			}
		});

		JLabel lblPreview = new JLabel(Resource.getUIEX("IMPORT_DELIMITED_LBL_PREVIEW"));
		contentPanel.add(lblPreview, "cell 0 2 2 1,aligny bottom");
		
		btnReloadPreview = new JButton(Resource.getUIEX("IMPORT_DELIMITED_RELOAD_PREVIEW_TIP"));
		btnReloadPreview.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnReloadPreview.setHorizontalTextPosition(SwingConstants.LEFT);
		btnReloadPreview.setVisible(false);
		btnReloadPreview.setAlignmentX(JButton.RIGHT_ALIGNMENT);
		btnReloadPreview.setToolTipText(Resource.getUIEX("IMPORT_DELIMITED_RELOAD_PREVIEW_TIP"));
		IconLoader.makeIconicButton(btnReloadPreview, "/com/fendanex/plugins/ui/icons/reload.ico");
		btnReloadPreview.setContentAreaFilled(false);
		btnReloadPreview.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Forces a preview with file checking for names that the document listener did not
				// preview, namely those not reported as local files.
				updatePreview(true);
			}
		});

		contentPanel.add(btnReloadPreview, "cell 2 1 1 2,alignx trailing,growy");

		// table fields
		splitPane = new JSplitPane();

		splitPane.setPreferredSize(new Dimension(UITools.scaleX(175), UITools.scaleY(300)));
		// A resize weight of 1.0 gives all extra width to the data preview on the left, while the
		// property table keeps its size.
		splitPane.setResizeWeight(1.0);
		contentPanel.add(splitPane, "cell 0 3 3 1,grow");

		tableScrollPane = new JScrollPane();
		tableScrollPane.setMinimumSize(new Dimension(UITools.scaleX(250), 23));
		splitPane.setLeftComponent(tableScrollPane);

		propertyScrollPane = new JScrollPane();
		propertyScrollPane.setPreferredSize(new Dimension(UITools.scaleX(225),2));
		propertyScrollPane.setMinimumSize(new Dimension(UITools.scaleX(150), 23));
		splitPane.setRightComponent(propertyScrollPane);

		// Both calls create the models that cleanup and updatePreview write to, so they must run
		// before any code path that reaches those methods.
		setupPropertyTable();
		setupPreviewTable();

		lblNote = new JLabel();
		contentPanel.add(lblNote, "cell 0 4,aligny top");
		lblNote.setVisible(false);

		// ACTION panel
		actionPanel = new ActionPanel(StImportDelimitedUI.this, ActionPanel.BTN_OK, ActionPanel.BTN_CANCEL, ActionPanel.BTN_SUBMIT, ActionPanel.BTN_HELP, ActionPanel.BTN_COPY, ActionPanel.BTN_RESET);

		try {
			actionPanel.getHelpButton().setViewCmd("help import_delimited");
		} catch (NullButtonException e) {
			if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n"))
				SFIToolkit.error(e.getMessage());
		}

		try {
			actionPanel.getResetButton().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Reset goes through the static reset, which builds a brand-new window at the
					// saved position and size and disposes this one.
					StImportDelimitedUI.reset();
				}
			});
		} catch (NullButtonException e) {
			if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)))
				SFIToolkit.errorln(e.getMessage());
		}

		actionPanel.addCommandListener(new CommandListener() {
			public void onCommand(CommandEvent e) {
				String cmdOptClear = "";
				String file = edFilename.getText().trim();
				// An empty filename aborts with a message naming the file control; setting bAbort
				// stops the action panel from using the command.
				if (file.isEmpty()) {
					String msg = Resource.getMsgFormat(Resource.getUIEX("PDIALOG_MSGBOX_CONTROL_MUST_BE_FILLED_IN_FMT"),
							new String[] { Resource.fixLabel(lblFilename.getText()) });
					JOptionPane.showMessageDialog(StImportDelimitedUI.this, msg, "Stata",
							Utils.JOptionErrorType());
					e.bAbort = true;
					return;
				}
				// Unquoted names are wrapped in quotes. A name that itself contains a double quote
				// uses the compound form, so C:\a"b.csv becomes `"C:\a"b.csv"'.
				if (!file.startsWith("\"") || !file.endsWith("\"")) {
					if (file.contains("\"")) { // file name contains a double
												// quote
						file = "`\"" + file + "\"'";
					} else {
						file = "\"" + file + "\"";
					}
				}

				String cmd = "import delimited " + file;
				String encoding = getSelectedEncoding();
				// The encoding is checked again here because a charset name can be valid in the
				// list but unsupported on this machine.
				if (!checkEncoding(encoding)) {
					String msg = Resource.getMsgFormat(Resource.getUIEX("MSGBOX_CONTROL_IS_INVALID"),
							new String[] { Resource.fixLabel(lblEncoding.getText()) });
					JOptionPane.showMessageDialog(StImportDelimitedUI.this, msg, "Stata",
							Utils.JOptionErrorType());
					e.bAbort = true;
					return;
				}

				// Check for data in memory
				if (Data.getVarCount() > 0) {
					int res = JOptionPane.showOptionDialog(StImportDelimitedUI.this,
							Resource.getUIEX("MSGBOX_DATA_IN_MEMORY_CONFIRM_REPLACE_1") + "\n\n"
									+ Resource.getUIEX("MSGBOX_DATA_IN_MEMORY_CONFIRM_REPLACE_2"),
							"Stata", JOptionPane.YES_NO_OPTION, Utils.JOptionWarningType(), null, null,
							null);

					if (res == JOptionPane.YES_OPTION) {
						cmdOptClear += "clear ";
					} else {
						e.bAbort = true;
						return;
					}

				}

				// Options come from the last preview. For example, choosing comma plus a Yes on
				// the replace prompt gives: import delimited "a.csv", delimiter(comma) clear .
				if (!cmdOptionString.isEmpty() || !cmdOptClear.isEmpty()) {
					cmd += ", ";
					cmd += cmdOptionString + cmdOptClear;
				}

				e.command = cmd;
			}
		});

		try {
			actionPanel.getCancelButton().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Clears the preview models before the window is disposed.
					cleanup();
					dispose();
				}
			});
		} catch (NullButtonException e) {
			if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)))
				SFIToolkit.errorln(e.getMessage());
		}

		contentPanel.add(actionPanel, "cell 0 5 3 1,growx");

		// Initialize panels
		do_cbDelimiterType_actionPerformed(null);

		do_cbFirstRowType_actionPerformed(null);
		checkLocaleParsing();
		pack();
		lblNote.setText(STD_NOTE_TEXT);
	}

	/**
	 * Compares the selected label with the localized "custom" label; getOptions uses the same
	 * comparison to choose the custom branch.
	 */
	private boolean isDelimiterTypeCustom() {
		String sel = cbDelimiterType.getSelectedItem().toString();
		return sel.equals(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_CUSTOM"));
	}

	/**
	 * Collapsing consecutive delimiters is disabled only while the multi-character checkbox is
	 * visible, enabled and ticked.
	 */
	private void checkMultiCharDelimiter() {
		if (ckDelimiterAsString.isVisible() && ckDelimiterAsString.isEnabled()
				&& ckDelimiterAsString.isSelected()) {
			ckSeqDelimiter.setEnabled(false);
		} else {
			ckSeqDelimiter.setEnabled(true);
		}

	}

	/**
	 * The custom delimiter field and the multi-character checkbox apply only to the custom choice.
	 * When they are hidden, checkMultiCharDelimiter re-enables the collapse checkbox.
	 */
	protected void do_cbDelimiterType_actionPerformed(ActionEvent e) {

		if (isDelimiterTypeCustom()) {
			edtDelimiterCustom.setEnabled(true);
			ckDelimiterAsString.setVisible(true);
			checkMultiCharDelimiter();
		} else {
			edtDelimiterCustom.setEnabled(false);
			ckDelimiterAsString.setVisible(false);
			checkMultiCharDelimiter();
		}

		updatePreview();

	}

	/**
	 * The row spinner is shown only for the custom first-row choice; getOptions reads its value
	 * only in that branch.
	 */
	protected void do_cbFirstRowType_actionPerformed(ActionEvent e) {
		String fRowTSel = cbFirstRow.getSelectedItem().toString();
		if (fRowTSel.equals(Resource.getUIEX("IMPORT_DELIMITED_SELECT_CUSTOM"))) {
			spCustomFirstRow.setVisible(true);
		} else {
			spCustomFirstRow.setVisible(false);
		}

		updatePreview();
	}

	/**
	 * Formats the localized file message with the file name as its single argument.
	 */
	public static String getFileMsg(String fname) {
		String r = Resource.getUIEX("IMPORT_DELIMITED_FILE_MSG1");

		return Resource.getMsgFormat(r, new String[] { fname });

	}

	public static String getIOMsg(String fname) {
		return String.format("An I/O error occurred while processing \"%s\".", fname);
	}

	public static String getTooManyColsMsg() {
		return Resource.getUIEX("IMPORT_DELIMITED_TOO_MANY_COLS_MSG");
	}

	public static String getErrGeneralMsg() {
		return "An unexpected exception occurred. -set debug on- and try again.  If the problem persists contact tech-support with the debug output.";
	}

	/**
	 * Strips leading whitespace and one pair of surrounding quotes, then expands a tilde path.
	 * Returns the name as typed if that file exists, else the name plus ".csv" if that exists,
	 * else the name as typed. For example, "data" gives "data.csv" when only that file is present.
	 */
	private String getFileName() {
		String fname = edFilename.getText();
		fname = fname.replaceAll("^\\s+", "");
		if (fname.startsWith("\"") && fname.endsWith("\"")) {
			fname = StringUtils.removeStart(fname, "\"");
			fname = StringUtils.removeEnd(fname, "\"");
		}
		fname = SFIToolkit.processTildePath(fname);

		// Try using raw filename
		File f = new File(fname);
		if (f.exists()) {
			return fname;
		}

		// Try using a default extension
		String fname2 = fname + DEFAULT_EXTENSION;
		File f2 = new File(fname2);
		if (f2.exists()) {
			return fname2;
		}
		return fname;
	}

	/**
	 * Running out of memory while previewing, for example because of a wrong encoding, is reported
	 * in the note label instead of propagating out of the event handler.
	 */
	private void updatePreview(boolean checkFile) {
		try {
			updatePreview_u(checkFile);
		} catch (OutOfMemoryError oome) {
			String s = "The Java Virtual Machine ran out of memory. Perhaps you have chosen the wrong encoding or some other option is not correct.";
			lblNote.setText(s);
			lblNote.setVisible(true);
		}

	}

	private void updatePreview() {
		updatePreview(false);
	}

	/**
	 * Does the full preview pass. The order matters: options must be set before pre-processing,
	 * pre-processing must finish before column overrides can compare against the column count, and
	 * the reader is reset before the rows are read again for display.
	 */
	private void updatePreview_u(boolean checkFile) {
		lblTypeValue.setText(Macro.getGlobal("c(type)"));
		
		// The max-quoted-rows spinner is shown only for strict binding; getOptions reads it only
		// while it is visible, so this must happen before getOptions.
		if (cbQuoteBinding.getSelectedItem().equals(
				Resource.getUIEX("IMPORT_DELIMITED_QBIND_STRICT"))) {
			spQuotedRows.setVisible(true);
			lblMaximumNumberOf.setVisible(true);
		} else {
			spQuotedRows.setVisible(false);
			lblMaximumNumberOf.setVisible(false);
		}

		CSVReader reader = null;
		String fname = getFileName();

		if (fname.isEmpty()) {
			return;
		}

		// Emptying the models first means a failed read leaves an empty preview, with
		// m_lastFilenameUpdated cleared.
		cleanup();
		try {
			String selected = (String) cbEncoding.getSelectedItem();
			String enc;
			// In auto mode the reader is asked for the best charset for the file, and the detected
			// name is shown next to the combo box. The command still leaves out encoding(),
			// because the auto entry maps to an empty name.
			if (Resource.getUIEX("IMPORT_DELIMITED_SELECT_AUTO").equals(selected))// Auto
			{
				enc = CSVReader.getBestCharsetName(getFileName());
				lblEncodingValue.setVisible(true);
				lblEncodingValue.setText(enc);
				reader = new CSVReader(fname, enc);
				reader.setTokenSizeLimit(TOKENSIZELIMIT);
			} else {
				lblEncodingValue.setVisible(false);
				enc = getSelectedEncoding();

				// An unsupported explicit charset ends the preview quietly; the command listener
				// reports it only when the user tries to run the command.
				if (!checkEncoding(enc)) {
					return;
				}

				reader = new CSVReader(fname, enc);
				reader.setTokenSizeLimit(TOKENSIZELIMIT);
			}

			// Get options
			getOptions(reader);
			reader.preProcessFile();

			// Put the delimiter in the custom box
			if (!isDelimiterTypeCustom()) {
				String s = displayWhitespace(reader.getParser().getDelimiters());
				edtDelimiterCustom.setText(s);
			}
			// Adds selected force columns to options
			getColumnOverrideOptions(reader);

			// Done pre-processing, now get the data
			reader.reset();
			processData(reader);

			// Cached only after processData succeeds, so the renderer and popup keep the last good
			// result when a later pass throws.
			cachedPreInfo = reader.getPreProcessInfo();

			// Column widths are refitted to the new data, each capped at 375.
			if (AutoFitTable.class.isInstance(dataTable)) {
				((AutoFitTable) dataTable).setAutoSizeColumnWidhtMax(375);
				((AutoFitTable) dataTable).resizeColumnWidth();
			}
			// Recording the name makes checkFilenameRefresh hide the reload button until the text
			// changes again.
			m_lastFilenameUpdated = edFilename.getText();

		} catch (FileNotFoundException e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n");

			// A missing file produces a dialog only for file-checking runs, that is filename edits
			// and reload, not for option changes.
			if (checkFile)
				JOptionPane.showMessageDialog(this, getFileMsg(fname),
						Resource.getUIEX("MSGBOX_FILE_NOT_FOUND"), Utils.JOptionErrorType());

		} catch (IOException e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n");
			String s = getIOMsg(fname);
			lblNote.setText(s);
			lblNote.setVisible(true);
		} catch (TooManyColumnsException e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n");

			JOptionPane.showMessageDialog(this, getTooManyColsMsg(), "Error", Utils.JOptionErrorType());

		} catch (BindStrictRowCountException e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n");
			String s = e.getMessage();
			lblNote.setText(s);
			lblNote.setVisible(true);
		} catch (BreakException e) {
			// ignore
		} catch (Exception e) {
			if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n"))
				JOptionPane.showMessageDialog(this, getErrGeneralMsg(), "Error", Utils.JOptionErrorType());

		} finally {
			// Close reader
			if (reader != null)
				reader.close();
		}

		// Runs after the finally block, so the reload button reflects whether
		// m_lastFilenameUpdated was updated.
		checkFilenameRefresh();
	}

	/**
	 * Reads up to the row cap from an already pre-processed and reset reader into a fresh grid,
	 * records each row's line number for the row-number column, and rebuilds the property list
	 * from the column names and target types.
	 */
	private void processData(CSVReader reader) throws IOException, TooManyColumnsException, BreakException,
			BindStrictRowCountException {
		String[][] names = reader.getVariableNames();
		String[] colNames = names[0];

		// Allocate fixed number of columns
		int cols = Math.max(0, colNames.length);
		int rows = MAXROWSTOPREVIEW;
		int rowCnt = 0;

		// The maximum number of rows to show in a large dataset will decrement
		// depending upon the number of columns.
		if (cols > 10000)
			rows = MAXROWSTOPREVIEW / 2;
		else if (cols > 5000)
			rows = MAXROWSTOPREVIEW - 25;

		String[][] data;
		long[] rowData;
		
		try {
			data = new String[rows][cols];
			rowData = new long[rows];
		} catch (OutOfMemoryError e) {
			String s = "Not enough memory available to update preview.";
			lblNote.setText(s);
			lblNote.setVisible(true);
			data = null;
			rowData = null;
			return;
		}
		
		// Initialize to something
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				data[i][j] = "";

			}
		}

		// With no detected columns, empty models are installed and the row limit becomes 0, so
		// nothing is shown and the note stays hidden.
		if (reader.getPreProcessInfo().getColCount() <= 0) {
			dataModel.setData(colNames, data);
			dataModel.setMaxLength(rowCnt);

			rowNumberModel.setRowData(rowData);
			rowNumberModel.setMaxLength(rowCnt);
			lblNote.setVisible(false);
			return;
		}

		StringBuilder b = new StringBuilder();
		Tokenizer t = reader.getTokenizer();
		CSVParser parser = reader.getParser();
		int idx = 0;

		// Handle custom var range
		parser.reset();
		parser.setVRange(vFirstRowOverride, r2);
		if (reader.getPreProcessInfo().useFirstRowVars) {
			reader.readLine(b);
			b.setLength(0);
		}

		// Check row range
		int newR1 = Math.max(vFirstRowOverride + 1, r1);
		parser.setVRange(newR1, r2);

		// Fills one grid row per line. The break after rowCnt reaches the cap keeps idx inside the
		// arrays, and rowCnt becomes the visible row limit.
		while (reader.readLine(b)) {
			int colNum = 0;
			rowCnt++;

			SFIToolkit.pollstd();

			// Store the row number
			rowData[idx] = reader.getParser().getCurrentLineNumber();

			t.setString(b);

			while (t.hasMoreTokens()) {
				String tok = t.nextToken();

				// Truncate long strings
				if (tok.length() > MAXSTRLENPREVIEW)// Limit the string length
													// of a token
				{
					tok = tok.substring(0, MAXSTRLENPREVIEW - 1);
					tok = tok + "...";
				}
				data[idx][colNum] = tok;
				colNum++;
			}
			b.setLength(0);
			idx++;
			if (rowCnt >= rows)
				break;
		}

		dataModel.setData(colNames, data);
		dataModel.setMaxLength(rowCnt);

		rowNumberModel.setRowData(rowData);
		rowNumberModel.setMaxLength(rowCnt);
		lblNote.setText(STD_NOTE_TEXT);
		// The standard note about changing types is shown only when at least one data row was
		// read.
		lblNote.setVisible(rowCnt > 0);

		cachedPreInfo = reader.getPreProcessInfo();
		// update the propertyTable model
		List<Property> listProperty = new ArrayList<Property>();
		// Property rows follow column order: row i describes column i, and handleTypeChange turns
		// that index into column number i + 1.
		for (int i = 0; i < cachedPreInfo.getColCount(); i++) {
			listProperty.add(new Property(names[0][i], new VarType(cachedPreInfo.getTargetTypeAt(i))));
		}
		propertyModel.SetData(listProperty);
	}

	/**
	 * The empty name stands for auto-detect and passes. Any other name is valid only if
	 * Charset.isSupported returns true; illegal names and other exceptions count as invalid.
	 */
	private static boolean checkEncoding(String encoding) {
		if ("".equals(encoding))// Auto
			return true;
		try {
			boolean b = Charset.isSupported(encoding);
			if (!b)
				return false;
			return true;
		} catch (IllegalCharsetNameException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Each combo box choice is translated twice: into a call on the reader for the preview, and
	 * into command option text collected in cmdOptionString. Choices that match the command's own
	 * defaults add no text.
	 */
	private void getOptions(CSVReader reader) {
		String cmdOptDelm = "";
		String cmdOptVnames = "";
		String cmdOptBind = "";
		String cmdOptStrip = "";
		String cmdOptCase = "";
		String cmdFloatType = "";
		String cmdColRange = "";
		String cmdRowRange = "";
		String cmdOptEncoding = "";
		String cmdOptEmptyLines = "";

		boolean isSeqDelm = ckSeqDelimiter.isEnabled() && ckSeqDelimiter.isSelected();
		boolean isMultiCharDelm = ckDelimiterAsString.isVisible() && ckDelimiterAsString.isEnabled()
				&& ckDelimiterAsString.isSelected();

		// This is overridden by the empty-lines choice further down; the value here only covers
		// the time before that runs.
		reader.setSkipEmptyLines(true);
		reader.setTreatSequentialDelimitersAsOne(isSeqDelm);
		reader.setMultiCharDelimiter(isMultiCharDelm);
		reader.setForceStringVars(forcedColStringList);
		reader.setForceNumberVars(forcedColNumberList);

		// Delimiter check
		String delimiterSel = cbDelimiterType.getSelectedItem().toString();
		if (delimiterSel.equals(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_COMMA"))) {
			reader.setDelimiters(",");
			cmdOptDelm = "comma";
		} else if (delimiterSel.equals(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_TAB"))) {
			reader.setDelimiters("\t");
			cmdOptDelm = "tab";
		} else if (delimiterSel.equals(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_SPACE"))) {
			reader.setDelimiters(" ");
			cmdOptDelm = "space";
		} else if (delimiterSel.equals(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_WSPACE"))) {
			reader.setDelimiters(" \t");
			cmdOptDelm = "whitespace";
		} else if (delimiterSel.equals(Resource.getUIEX("IMPORT_DELIMITED_DELIMITER_CUSTOM"))) {
			String delimit;

			// Tabs and newlines typed in the field are dropped and visible-space marks turn back
			// into spaces before use.
			delimit = escapeWhitespace(edtDelimiterCustom.getText());

			String s = delimit.replaceAll("[\\a-z&&[t]]", "\t");
			reader.setDelimiters(s);

			cmdOptDelm = "";
			// A custom delimiter containing a double quote uses compound quotes, so a lone "
			// becomes `"""'; ";" simply becomes ";" in quotes.
			if (delimit.contains("\"")) // delimiter is a double quote
			{
				cmdOptDelm += "`";
			}

			cmdOptDelm += "\"";
			cmdOptDelm += delimit;
			cmdOptDelm += "\"";

			if (delimit.contains("\"")) // delimiter is a double quote
			{
				cmdOptDelm += "'";
			}

		} else // Auto
		{
			reader.setDelimiters("");
		}

		// First row type
		String fRowTSel = cbFirstRow.getSelectedItem().toString();
		if (fRowTSel.equals(Resource.getUIEX("IMPORT_DELIMITED_SELECT_AUTO"))) {
			reader.setFirstRowType(1);
			reader.setVarRow(-1L);
			vFirstRowOverride = -1;
		} else if (fRowTSel.equals(Resource.getUIEX("IMPORT_DELIMITED_SELECT_ALWAYS"))) {
			reader.setFirstRowType(2);
			reader.setVarRow(-1L);
			vFirstRowOverride = -1;
			cmdOptVnames = "varnames(1)";
		} else if (fRowTSel.equals(Resource.getUIEX("IMPORT_DELIMITED_SELECT_NEVER"))) {
			reader.setFirstRowType(3);
			reader.setVarRow(-1L);
			vFirstRowOverride = -1;
			cmdOptVnames = "varnames(nonames)";
		} else if (fRowTSel.equals(Resource.getUIEX("IMPORT_DELIMITED_SELECT_CUSTOM"))) {
			reader.setFirstRowType(2);
			vFirstRowOverride = ((Integer) spCustomFirstRow.getValue()).intValue();
			reader.setVarRow(vFirstRowOverride);
			cmdOptVnames = "varnames(" + vFirstRowOverride + ")";
		} else // Auto
		{
			reader.setFirstRowType(1);
		}
		// Bind quote types
		String qBindingSel = cbQuoteBinding.getSelectedItem().toString();
		if (qBindingSel.equals(Resource.getUIEX("IMPORT_DELIMITED_QBIND_LOOSE"))) {
			reader.setBindType(2);
		} else if (qBindingSel.equals(Resource.getUIEX("IMPORT_DELIMITED_QBIND_STRICT"))) {
			reader.setBindType(1);
			cmdOptBind = "bindquote(strict)";
		} else if (qBindingSel.equals(Resource.getUIEX("IMPORT_DELIMITED_QBIND_OFF"))) {
			reader.setBindType(0);
			cmdOptBind = "bindquote(nobind)";
		} else // Auto
		{
			reader.setBindType(1);
		}

		// Strip binding types
		String qStripSel = cbQuoteStrip.getSelectedItem().toString();
		if (qStripSel.equals(Resource.getUIEX("IMPORT_DELIMITED_SELECT_AUTO"))) {
			reader.setStripQuoteType(0);
		} else if (qStripSel.equals(Resource.getUIEX("IMPORT_DELIMITED_SELECT_ALWAYS"))) {
			reader.setStripQuoteType(2);
			cmdOptStrip = "stripquote(yes)";
		} else if (qStripSel.equals(Resource.getUIEX("IMPORT_DELIMITED_SELECT_NEVER"))) {
			reader.setStripQuoteType(1);
			cmdOptStrip = "stripquote(no)";
		} else // Auto
		{
			reader.setStripQuoteType(0);
		}

		// Case types
		String caseSel = cbVariableCase.getSelectedItem().toString();
		if (caseSel.equals(Resource.getUIEX("IMPORT_DELIMITED_CASE_PRESERVE"))) {
			reader.setCaseType(1);
			cmdOptCase = "case(preserve)";
		} else if (caseSel.equals(Resource.getUIEX("IMPORT_DELIMITED_CASE_UPPER"))) {
			reader.setCaseType(3);
			cmdOptCase = "case(upper)";
		} else if (caseSel.equals(Resource.getUIEX("IMPORT_DELIMITED_CASE_LOWER"))) {
			reader.setCaseType(2);
		} else // Default
		{
			reader.setCaseType(2);
		}

		// Empty line types
		String emptylineSel = cbEmptyLines.getSelectedItem().toString();
		if (emptylineSel.equals(Resource.getUIEX("IMPORT_DELIMITED_LBL_SKIP"))) {
			reader.setSkipEmptyLines(true);
		} else if (emptylineSel.equals(Resource.getUIEX("IMPORT_DELIMITED_LBL_INCLUDE"))) {
			reader.setSkipEmptyLines(false);
			cmdOptEmptyLines = "emptylines(include)";
		} else // Default
		{
			reader.setSkipEmptyLines(true);
		}

		// Data types
		String typeSel = cbDataTypes.getSelectedItem().toString();
		if (typeSel.equals(Resource.getUIEX("IMPORT_DELIMITED_DATATYPE_FLOAT"))) {
			cmdFloatType = "asfloat";
		} else if (typeSel.equals(Resource.getUIEX("IMPORT_DELIMITED_DATATYPE_DOUBLE"))) {
			cmdFloatType = "asdouble";
		}

		// Encodings
		String encodeSel = getSelectedEncoding();
		if (!encodeSel.isEmpty()) {
			cmdOptEncoding = "encoding(" + encodeSel + ")";
		}

		reader.setHRange(c1, c2);

		// The first preview row is the later of the custom variable row and r1, so a row range
		// cannot start the preview above the names row.
		reader.setVRange(Math.max(vFirstRowOverride, r1), r2);

		reader.setMaxToPreProcess(MAXROWSTOPREVIEW);

		// Get the command version so we can queue it up to run
		cmdOptionString = "";

		// The delimiter option appears whenever there is a delimiter keyword or one of the two
		// flags. With auto plus collapse this gives delimiter("", collapse), and a custom ";" with
		// multi-character gives delimiter(";", asstring).
		if (!cmdOptDelm.isEmpty() || isSeqDelm || isMultiCharDelm) {
			cmdOptionString += "delimiter(";
			if (!cmdOptDelm.isEmpty()) {
				cmdOptionString += cmdOptDelm;
			}

			if (isSeqDelm || isMultiCharDelm) {
				if (cmdOptDelm.isEmpty()) {
					cmdOptionString += "\"\"";
				}
				cmdOptionString += ", ";
				if (isSeqDelm) {
					cmdOptionString += "collapse";
				}

				if (isMultiCharDelm) {
					if (isSeqDelm) {
						cmdOptionString += " ";
					}
					cmdOptionString += "asstring";
				}
			}
			cmdOptionString += ") ";
		}

		// Row range
		if (r1 != RANGEDEFAULT || r2 != RANGEDEFAULT) {
			cmdRowRange = "rowrange(";

			if (r1 != RANGEDEFAULT) {
				cmdRowRange += r1;
			}
			if (r2 != RANGEDEFAULT) {
				cmdRowRange += ":" + r2;
			}
			cmdRowRange += ")";
		}

		// Col range
		if (c1 != RANGEDEFAULT || c2 != RANGEDEFAULT) {
			cmdColRange = "colrange(";

			if (c1 != RANGEDEFAULT) {
				cmdColRange += c1;
			}
			if (c2 != RANGEDEFAULT) {
				cmdColRange += ":" + c2;
			}

			cmdColRange += ")";
		}

		if (!cmdOptBind.isEmpty())
			cmdOptionString += cmdOptBind + " ";
		if (!cmdOptVnames.isEmpty())
			cmdOptionString += cmdOptVnames + " ";
		if (!cmdOptStrip.isEmpty())
			cmdOptionString += cmdOptStrip + " ";
		if (!cmdOptCase.isEmpty())
			cmdOptionString += cmdOptCase + " ";
		if (!cmdOptEmptyLines.isEmpty())
			cmdOptionString += cmdOptEmptyLines + " ";
		if (!cmdFloatType.isEmpty())
			cmdOptionString += cmdFloatType + " ";
		if (!cmdOptEncoding.isEmpty())
			cmdOptionString += cmdOptEncoding + " ";
		if (!cmdRowRange.isEmpty())
			cmdOptionString += cmdRowRange + " ";
		if (!cmdColRange.isEmpty())
			cmdOptionString += cmdColRange + " ";

		// The locale's number format is copied and its symbols are replaced by any single
		// characters typed in the separator fields; each typed separator is also written into the
		// command.
		if (ckUseLlocaleParsing.isSelected()) {
			String selected = (String) cbParseLocale.getSelectedItem();
			String locale = localeMap.get(selected);
			Locale l = CSVReader.getLocale(locale);

			DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(l);
			DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(l);

			cmdOptionString += "parselocale(" + locale + ") ";

			if (!edParseGroupSep.getText().isEmpty()) {
				symbols.setGroupingSeparator(edParseGroupSep.getText().charAt(0));
				cmdOptionString += "groupseparator(" + edParseGroupSep.getText() + ") ";
			}

			if (!edParseDecimalSep.getText().isEmpty()) {
				symbols.setDecimalSeparator(edParseDecimalSep.getText().charAt(0));
				cmdOptionString += "decimalseparator(" + edParseDecimalSep.getText() + ") ";
			}
			df.setDecimalFormatSymbols(symbols);
			reader.setDecimalFormat(df);
		} else {
			reader.disableNumLocaleParsing();
		}

		// Written only while the spinner is visible, meaning strict binding, and set away from 20.
		// "Unlimited" becomes maxquotedrows(unlimited) and reader limit -1.
		if (spQuotedRows.isEnabled() && spQuotedRows.isVisible()
				&& (spQuotedRows.getValue().toString().compareTo(String.valueOf(20L)) != 0)) {
			String value = spQuotedRows.getValue().toString();
			if (value.compareTo("Unlimited") == 0) {
				value = "unlimited";
				reader.setQuotedLineMax(-1L);
			} else {
				long rows = Long.parseLong(value);
				reader.setQuotedLineMax(rows);

			}
			cmdOptionString += "maxquotedrows(" + value + ") ";
		}

	}

	/**
	 * Must run after preProcessFile, because getColOverrideOption compares the set size with the
	 * detected column count.
	 */
	private void getColumnOverrideOptions(CSVReader reader) {

		if (!forcedColStringList.isEmpty()) {
			cmdOptionString += "stringcols(" + getColOverrideOption(forcedColStringList, reader) + ") ";
		}

		if (!forcedColNumberList.isEmpty()) {
			cmdOptionString += "numericcols(" + getColOverrideOption(forcedColNumberList, reader) + ") ";
		}

	}

	private String getColOverrideOption(TreeSet<Integer> set, CSVReader reader) {
		String opt = "";

		// When every detected column is in the set, the shorter _all is written in place of a list
		// of column numbers.
		if (set.size() == reader.getPreProcessInfo().getColCount()) {
			opt = "_all";
		} else {
			opt = CSVReader.convertSetToString(set);
		}

		return opt;
	}

	/**
	 * Turns the custom field's display text back into delimiter characters. For example, a
	 * visible-space mark, a semicolon and a tab become " ;".
	 */
	private String escapeWhitespace(String str) {
		if (str == null)
			return "";

		char[] working = str.toCharArray();
		StringBuffer sbuf = new StringBuffer(working.length);

		for (int i = 0; i < working.length; i++) {
			switch (working[i]) {
			case '\t':
			case '\n':
				// tabs and newlines are dropped
				break;
			case '\u2423':
				sbuf.append(' ');
				break;
			default:
				sbuf.append(working[i]);
				break;
			}
		}
		return sbuf.toString();
	}

	/**
	 * The reverse of escapeWhitespace, for display: " \t" becomes a visible-space mark followed by
	 * the two characters \t, so whitespace delimiters can be seen in the field.
	 */
	private String displayWhitespace(String str) {
		if (str == null)
			return "";

		char[] working = str.toCharArray();
		StringBuffer sbuf = new StringBuffer(working.length);

		for (int i = 0; i < working.length; i++) {
			switch (working[i]) {
			case ' ':
				sbuf.append('\u2423');
				break;
			case '\t':
				sbuf.append("\\t");
				break;
			case '\n':
				sbuf.append("\\n");
				break;
			default:
				sbuf.append(working[i]);
			}
		}
		return sbuf.toString();
	}

	/**
	 * Empties all three table models and hides the note. Because it also clears
	 * m_lastFilenameUpdated, the next checkFilenameRefresh treats the current name as not loaded.
	 */
	private void cleanup() {
		m_lastFilenameUpdated = "";
		dataModel.setData(null, null);
		rowNumberModel.setRowData(null);
		propertyModel.clear();
		lblNote.setVisible(false);
	}

	/**
	 * The curated entries come first: keys starting with ENCODING or IMPORT are resource keys to
	 * translate, and others such as "UTF-8" are shown as they stand. Every available charset that
	 * can encode is then appended by display name.
	 */
	private void buildEncodingMap(JComboBox<String> combo) {
		for (String[] encoding : encodings) {
			String key = encoding[0];
			if (key.startsWith("ENCODING") || key.startsWith("IMPORT")) {
				key = Resource.getUIEX(key);
			}

			encodingsMap.put(key, encoding[1]);
			combo.addItem(key);
		}

		// Available charsets
		SortedMap<String, Charset> map = Charset.availableCharsets();
		Set<String> keyset = map.keySet();
		Iterator<String> it = keyset.iterator();
		while (it.hasNext()) {
			String name = it.next();
			Charset charset = map.get(name);

			if (charset.canEncode()) {
				combo.addItem(charset.displayName());
				// Labels map to canonical charset names, and a later entry with the same label
				// replaces the earlier one in the map.
				encodingsMap.put(charset.displayName(), name);
			}
		}

	}

	private String getSelectedEncoding() {
		String selected = (String) cbEncoding.getSelectedItem();
		String encoding = encodingsMap.get(selected);
		// Falls back to the selected text itself when it is not a key in the map.
		if (encoding == null)
			encoding = selected;

		return encoding;
	}

	/**
	 * The default locale is added first and selected, followed by all available locales sorted by
	 * display name; locales with an empty display name are skipped.
	 */
	private void buildLocaleMap(JComboBox<String> combo) {
		Locale[] localeList = SimpleDateFormat.getAvailableLocales();
		Arrays.sort(localeList, new SortLocale());

		// The default locale
		String name = Locale.getDefault().getDisplayName();
		localeMap.put(name, Locale.getDefault().toString());
		combo.addItem(name);

		for (Locale element : localeList) {
			name = element.getDisplayName();
			if (!name.isEmpty()) {
				localeMap.put(name, element.toString());
				combo.addItem(name);
			}
		}

		combo.setSelectedItem(Locale.getDefault().getDisplayName());
	}

	/**
	 * Holds the preview grid and column names. maxLength limits visible rows to those actually
	 * read, because the grid is allocated at the full row cap.
	 */
	class DataTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;
		private String[] columnNames = null;
		private Object[][] data = null;
		private int maxLength = Integer.MAX_VALUE;

		public DataTableModel(String[] colNames, Object[][] data) {
			setData(colNames, data);
		}

		public void setMaxLength(int length) {
			this.maxLength = length;
		}

		@Override
		public int getColumnCount() {
			if (columnNames == null)
				return 0;

			return columnNames.length;
		}

		@Override
		public int getRowCount() {
			if (data == null)
				return 0;

			// With 100 allocated rows and 7 read, this reports 7.
			return Math.min(data.length, maxLength);
		}

		@Override
		public String getColumnName(int col) {
			return columnNames[col];
		}

		@Override
		public Object getValueAt(int row, int col) {
			return data[row][col];
		}

		/**
		 * A structure change, which makes a JTable with default settings rebuild its columns, is
		 * fired only when the column count or any name changed; otherwise only a data change is
		 * fired. Passing null names always counts as a structural change.
		 */
		public void setData(String[] colNames, Object[][] data) {
			int width = 0;
			boolean updateCols = false;

			if (columnNames != null)
				width = columnNames.length;

			if (colNames != null && width == colNames.length) {

				for (int i = 0; i < colNames.length; i++) {
					if (!columnNames[i].equals(colNames[i])) {
						updateCols = true;
						break;
					}
				}
			} else {
				updateCols = true;
			}

			this.data = data;
			this.columnNames = colNames;

			if (updateCols) // column names have changed now
				fireTableStructureChanged();
			else
				// same column names...so do something else
				fireTableDataChanged();

		}

		/**
		 * Out-of-range indexes are ignored, so callers get no exception for a column that does not
		 * exist; getColumnAt then returns "".
		 */
		public void setColumnAt(int col, String name) {
			try {
				columnNames[col] = name;
			} catch (ArrayIndexOutOfBoundsException e) {
				// no action
			}
		}

		public String getColumnAt(int col) {
			String name = "";
			try {
				name = columnNames[col];
			} catch (ArrayIndexOutOfBoundsException e) {
				// no action
			}
			return name;
		}

		@Override
		public Class<? extends Object> getColumnClass(int col) {
			// The class of row 0's value picks the renderer. Values here are strings, which the
			// table resolves up to the Object renderer, that is CustomTableCellRenderer.
			return getValueAt(0, col).getClass();
		}
	}

	/**
	 * Supplies the frozen left-hand column of source line numbers, headed "#", one per preview
	 * row.
	 */
	class FixedColumnDataModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		long[] rows = null;
		private int maxLength = Integer.MAX_VALUE;

		public FixedColumnDataModel(long[] rows) {

			// A null array at construction becomes an empty one, but setRowData(null) from cleanup
			// stores null, which reports zero columns and zero rows.
			if (rows == null)
				this.rows = new long[0];
			else
				this.rows = rows;
		}

		public void setMaxLength(int length) {
			this.maxLength = length;
		}

		@Override
		public int getColumnCount() {
			if (rows == null)
				return 0;

			return 1;
		}

		@Override
		public int getRowCount() {
			if (rows == null)
				return 0;

			return Math.min(rows.length, maxLength);
		}

		@Override
		public String getColumnName(int col) {
			return "#";
		}

		@Override
		public Object getValueAt(int row, int col) {
			if (rows == null)
				return "";

			return rows[row];
		}

		public void setRowData(long[] rows) {
			this.rows = rows;
			// A structure change is fired every time, so the fixed table rebuilds its single
			// column whenever the row data is replaced.
			fireTableStructureChanged();
		}
	}

	/**
	 * Styles each preview cell from the column's target type in cachedPreInfo and adds a tooltip
	 * when the text is wider than the column.
	 */
	class CustomTableCellRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		/**
		 * Returns the default table cell renderer.
		 *
		 * @param table
		 *            the JTable
		 * @param value
		 *            the value to assign to the cell at
		 *            <code>[row, column]</code>
		 * @param isSelected
		 *            true if cell is selected
		 * @param hasFocus
		 *            true if cell has focus
		 * @param row
		 *            the row of the cell to render
		 * @param column
		 *            the column of the cell to render
		 * @return the default table cell renderer
		 */
		@Override
		public Component getTableCellRendererComponent(JTable dataTable, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			Component c = super.getTableCellRendererComponent(dataTable, value, isSelected, hasFocus, row, column);
			if (c instanceof JLabel && value != null) {
				JLabel l = (JLabel) c;
				l.setBorder(new EmptyBorder(new Insets(2, 2, 2, 2)));

				// On Mac and Windows the default label foreground is used in place of the
				// windowText colour, so unforced cells match ordinary label text there.
				Color fgDefault = UIManager.getColor("windowText");
				if (Platform.isMac() || Platform.isWindows()) {
					fgDefault = new JLabel().getForeground();
				}

				// Type 2 is used when the lookup throws TooManyColumnsException, so such cells get
				// the plain numeric style.
				int colType = 2;
				try {
					colType = cachedPreInfo.getTargetTypeAt(column);
					Color color = l.getBackground();

					// Types 1 and 3 (str, and forced "* str" as VarType names them) are drawn in
					// red unless the cell is selected, in a lighter red on dark backgrounds, and
					// left-aligned; only the forced type is bold.
					if (colType == 1) {
						if (!isSelected) {
							if (Utils.isDarkColor(color)) {
								l.setForeground(new Color(255, 125, 125));
							} else {
								l.setForeground(new Color(160, 0, 0));
							}
						}

						l.setHorizontalAlignment(SwingConstants.LEFT);
						l.setFont(l.getFont().deriveFont(l.getFont().getStyle() & ~Font.BOLD));

					} else if (colType == 3) {
						if (!isSelected) {
							if (Utils.isDarkColor(color)) {
								l.setForeground(new Color(255, 125, 125));
							} else {
								l.setForeground(new Color(160, 0, 0));
							}
						}

						l.setHorizontalAlignment(SwingConstants.LEFT);
						l.setFont(l.getFont().deriveFont(l.getFont().getStyle() | Font.BOLD));

					} else if (colType == 4) {
						if (!isSelected) {
							l.setForeground(fgDefault);
						}

						l.setHorizontalAlignment(SwingConstants.RIGHT);
						l.setFont(l.getFont().deriveFont(l.getFont().getStyle() | Font.BOLD));

					} else {
						if (!isSelected) {
							l.setForeground(fgDefault);
						}
						l.setFont(l.getFont().deriveFont(l.getFont().getStyle() & ~Font.BOLD));
						l.setHorizontalAlignment(SwingConstants.RIGHT);
					}

				} catch (TooManyColumnsException e) {
					// no action
				}

				// Add a tooltip to any that run past the size of the column
				// boundary

				int availableWidth = dataTable.getColumnModel().getColumn(column).getWidth();
				// Remove spaces for the cell size
				availableWidth = (int) (availableWidth - dataTable.getIntercellSpacing().getWidth());
				// Adjust for border
				Insets borderInsets = getBorder().getBorderInsets(c);
				availableWidth -= (borderInsets.left + borderInsets.right);

				FontMetrics fm = getFontMetrics(getFont());
				String cellText = value.toString();

				if (fm.stringWidth(cellText) > availableWidth) {
					String sTip;
					// limit to preview length
					sTip = value.toString().substring(0, Math.min(MAXSTRLENPREVIEW + 25, value.toString().length()));
					if (sTip.length() < value.toString().length()) {
						sTip += "...";
					}
					l.setToolTipText(sTip);
				} else {
					l.setToolTipText(null);
				}

				return c;
			}
			return c;
		}

	}

	/**
	 * Wraps an integer type code. toString supplies the label shown in the property table and its
	 * combo box: 0 default, 1 str, 2 numeric, and 3 and 4 the starred forced forms.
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
			super();
			this.type = type;
		}

		@Override
		public String toString() {
			String s = "";

			switch (type) {
			case 0:
				s = "<use default>";
				break;
			case 1:
				s = "str";
				break;
			case 2:
				s = "numeric";
				break;
			case 3:
				s = "* str";
				break;
			case 4:
				s = "* numeric";
				break;
			}

			return s;
		}

		@Override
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
	 * One row of the property table: a variable name and its type.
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
	 * Two columns, variable name and type. Only the type column is editable, and its VarType
	 * values send that column to the custom renderer and editor.
	 */
	public class PropertyTableModel extends AbstractTableModel {
		private final String[] columnNames = { Resource.getUIEX("IMPORT_DELIMITED_LBL_VARIABLE"),
				Resource.getUIEX("IMPORT_DELIMITED_LBL_TYPE") };
		private final List<Property> listProperty = new ArrayList<Property>();

		public PropertyTableModel(List<Property> list) {
			listProperty.addAll(list);
		}

		/**
		 * Replaces the whole list with the new entries and fires a data change.
		 */
		public void SetData(List<Property> list) {
			listProperty.clear();
			listProperty.addAll(list);
			fireTableDataChanged();
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public String getColumnName(int column) {
			return columnNames[column];
		}

		public Class<?> getColumnClass(int column) {
			// Reads row 0 to decide the column class, so VarType values route to the renderer and
			// editor registered for VarType.class.
			return getValueAt(0, column).getClass();
		}

		public int getRowCount() {
			return listProperty.size();
		}

		public void clear() {
			listProperty.clear();
			fireTableDataChanged();
		}

		/**
		 * Writes into the stored Property objects; the type editor below does not go through this,
		 * because it cancels instead of committing.
		 */
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			Property property = listProperty.get(rowIndex);
			switch (columnIndex) {
			case 0: {
				property.variable = (String) value;
				break;
			}
			case 1: {
				property.varType = (VarType) value;
				break;
			}
			}
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			Object returnValue = null;
			Property property = listProperty.get(rowIndex);

			switch (columnIndex) {
			case 0: {
				returnValue = property.variable;
				break;
			}
			case 1: {
				returnValue = property.varType;
				break;
			}
			}
			return returnValue;
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex > 0;
		}

	}

	/**
	 * Edits a type cell with a combo box of the allowed codes. Picking one applies it to every
	 * selected property row through the forced-column sets and reruns the preview.
	 */
	public class VarTypeCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
		private VarType type;
		private final List<VarType> listType;

		public VarTypeCellEditor(List<VarType> listType) {
			this.listType = listType;
		}

		public Object getCellEditorValue() {
			return type;
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			if (value instanceof VarType) {
				type = (VarType) value;
			}
			// A new combo box is built for each edit from the shared list, so each edit starts
			// from the full choice list.
			JComboBox<VarType> combo = new JComboBox<VarType>();
			for (VarType t : listType) {
				combo.addItem(t);
			}
			combo.setSelectedItem(type);
			// The listener is attached after the initial selection, so showing the editor does not
			// count as a type change.
			combo.addActionListener(this);

			return combo;
		}

		public void actionPerformed(ActionEvent event) {
			if (event.getSource() instanceof JComboBox) {
				@SuppressWarnings("unchecked")
				JComboBox<VarType> typeCombo = (JComboBox<VarType>) event.getSource();
				type = (VarType) typeCombo.getSelectedItem();

				handleTypeChange(type);

				// Editing is canceled rather than stopped, because the change has already gone
				// into the forced sets; the preview rerun rebuilds the property rows with new
				// types.
				cancelCellEditing();
			}
		}

		/**
		 * Code 0 removes the column from both sets, 1 forces string, and 2 forces numeric, each
		 * keeping the two sets exclusive. Any other code leaves the sets unchanged.
		 */
		private void handleTypeChange(VarType varType) {
			int typecode = varType.type;

			int[] rows = propertyTable.getSelectedRows();

			for (int row : rows) {
				// Property row r describes column r + 1 in the one-based numbering used by
				// stringcols() and numericcols(), so row 0 is column 1.
				int index = row + 1;// columns are one based

				switch (typecode) {
				case 0: {
					forcedColStringList.remove(index);
					forcedColNumberList.remove(index);
					break;

				}
				case 1: {
					forcedColStringList.add(index);
					forcedColNumberList.remove(index);
					break;
				}
				case 2: {
					forcedColNumberList.add(index);
					forcedColStringList.remove(index);
					break;
				}

				}
			}

			// Nothing is refreshed when no rows are selected.
			if (rows.length > 0) {
				updatePreview();
				propertyModel.fireTableDataChanged();
			}

		}
	}

	/**
	 * Draws a type cell as a combo box showing the cell's VarType; on Windows and Unix it also
	 * takes the table's selection colours or the window text and light button colours.
	 */
	public class VarTypeCellRenderer extends JComboBox implements TableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			setRenderer(new ItemRenderer());

			setOpaque(false);

			if (value instanceof VarType) {

				addItem(value);
				setSelectedItem(value);

				if (Platform.isWindows() || Platform.isUnix())
				{
					if (isSelected) {
						setForeground(table.getSelectionForeground());
						setBackground(table.getSelectionBackground());
					} else {
						setForeground(UIManager.getColor("windowText"));
						setBackground(UIManager.getColor("Button.light"));
					}
				}
			}

			return this;
		}

		/**
		 * Uses the basic combo renderer unchanged, which supplies the look of the item in the
		 * drawn combo box.
		 */
		class ItemRenderer extends BasicComboBoxRenderer {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				return this;

			}
		}
	}

	/**
	 * Builds the context menu for either table. In the data table the selected columns are the
	 * targets, and in the property table the selected rows are; both are zero-based and become
	 * column numbers by adding 1.
	 */
	private JPopupMenu createRightClickMenu(final JTable table) {
		JPopupMenu popup = new JPopupMenu();

		// Captured when the menu is built, so the menu actions apply to the selection at the
		// moment of the right-click.
		final int[] selection;

		if (table == dataTable) {
			selection = table.getSelectedColumns();
		} else {
			selection = table.getSelectedRows();
		}

		JMenuItem item = new JMenuItem(Resource.getMenu("IMPORT_DELIMITED_POPUP_SEL_FORCE_NUMERIC"));

		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// Forces each selected column to numeric and removes it from the string set, then
				// reruns the preview so types and command options update.
				for (int selCol : selection) {

					int index = selCol + 1;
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
			public void actionPerformed(ActionEvent e) {

				for (int sel : selection) {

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
			public void actionPerformed(ActionEvent e) {

				for (int selCol : selection) {

					int index = selCol + 1;

					forcedColStringList.remove(index);
					forcedColNumberList.remove(index);

				}
				updatePreview();
			}
		});

		// Resetting the selection is offered only when at least one selected column currently has
		// type 3 or 4, the forced kinds; lookup failures are skipped.
		boolean enabled = false;
		for (int sel : selection) {

			try {
				int colType = cachedPreInfo.getTargetTypeAt(sel);

				if (colType == 4 || colType == 3) {
					enabled = true;
					break;
				}
			} catch (TooManyColumnsException e) {// ignore exception
			}
		}

		item.setEnabled(enabled);
		popup.add(item);
		popup.addSeparator();

		item = new JMenuItem(Resource.getMenu("IMPORT_DELIMITED_POPUP_ALL_RESET_TYPE"));
		item.setEnabled(true);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				forcedColStringList.clear();
				forcedColNumberList.clear();
				updatePreview();
			}
		});

		// Clearing all overrides is offered only while either forced set is non-empty.
		item.setEnabled((forcedColNumberList.size() > 0) || (forcedColStringList.size() > 0));
		popup.add(item);

		item = new JMenuItem(Resource.getMenu("POPUP_SELECT_ALL"));
		item.setEnabled(true);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// Selects every column in the data table or every row in the property table.
				if (table == dataTable) {
					table.setColumnSelectionInterval(0, table.getColumnCount() - 1);

				} else {
					table.setRowSelectionInterval(0, table.getRowCount() - 1);
				}

			}
		});
		popup.add(item);

		return popup;
	}

	/**
	 * A document that limits the total number of characters. If the limit is
	 * set to less than the current amount of text, then the text is not changed
	 */
	public class LimitedDocument extends PlainDocument {
		private int charLimit;

		LimitedDocument(int charLimit) {
			super();

			this.charLimit = charLimit;
		}

		public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
			if (str == null) {
				return;
			}

			// An insertion that would go past the limit is rejected as a whole. With a limit of 1,
			// pasting "ab" into an empty field inserts nothing, and typing into a field that
			// already holds "," does nothing.
			if ((getLength() + str.length()) <= charLimit) {
				super.insertString(offset, str, attr);
			}
		}
	}

	/**
	 * Orders locales by display name in the default locale; buildLocaleMap uses it to sort the
	 * list.
	 */
	class SortLocale implements Comparator<Locale> {
		public int compare(Locale a, Locale b) {
			return a.getDisplayName().compareTo(b.getDisplayName());
		}
	}

	private void setupPropertyTable() {
		List<VarType> listType = new ArrayList<VarType>();
		// Sets the order of the editor's choices: numeric, str, then default.
		listType.add(new VarType(2));
		listType.add(new VarType(1));
		listType.add(new VarType(0));

		propertyModel = new PropertyTableModel(new ArrayList<Property>());
		propertyTable = new JTable() {
			private static final long serialVersionUID = 1L;

			// Clicking the type cell of an already selected row keeps the
			// current selection
			@Override
			public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
				// Clicking the type cell of a row that is already selected keeps a multi-row
				// selection, so the type picked next applies to all those rows.
				int col = convertColumnIndexToModel(columnIndex);
				if (col == 1 && isRowSelected(rowIndex))
					return;

				super.changeSelection(rowIndex, columnIndex, toggle, extend);
			}
		};
		// Row height matches a combo box's preferred height, so the drawn combo boxes fit their
		// cells.
		propertyTable.setRowHeight(new JComboBox().getPreferredSize().height);

		// Registered by class; PropertyTableModel.getColumnClass reports VarType for the type
		// column, which routes those cells here.
		propertyTable.setDefaultRenderer(VarType.class, new VarTypeCellRenderer());
		propertyTable.setDefaultEditor(VarType.class, new VarTypeCellEditor(listType));

		propertyScrollPane.setViewportView(propertyTable);
		propertyTable.setModel(propertyModel);
		// The popup is checked on both press and release because which of them counts as the popup
		// trigger differs by platform.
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
	 * Builds a preview with the row-number table frozen on the left and the data table scrolling
	 * beside it, using the two models that cleanup and processData update.
	 */
	private void setupPreviewTable() {
		dataModel = new DataTableModel(null, null);
		rowNumberModel = new FixedColumnDataModel(null);

		FreezeColumnTable freezeColumnTable = new FreezeColumnTable(AutoFitTable.class, tableScrollPane,
				rowNumberModel, dataModel);

		fixedTable = freezeColumnTable.getFixedJTable();

		JTable mainTable = freezeColumnTable.getMainJTable();
		dataTable = mainTable;

		// Registered for Object.class, which String cells fall back to, so every preview cell goes
		// through the type-aware renderer.
		dataTable.setDefaultRenderer(Object.class, new CustomTableCellRenderer());

		mainTable.setShowGrid(false);
		mainTable.setShowVerticalLines(true);
		// Widths are set by AutoFitTable after each preview rather than stretched to the viewport.
		// Selection works by whole columns, because menu actions act on columns.
		mainTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		mainTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		mainTable.setColumnSelectionAllowed(true);
		mainTable.setRowSelectionAllowed(false);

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

		// The fixed table copies the main table's horizontal line setting and has row selection
		// turned off, matching the column-only selection of the data table.
		fixedTable.setShowHorizontalLines(mainTable.getShowHorizontalLines());
		fixedTable.setRowSelectionAllowed(false);

	}

	/**
	 * Checks platform support first, then builds the window on the event thread; any failure is
	 * written to the debug log or, failing that, reported as an error message.
	 */
	private static void invokeNewInstance(boolean bReset)

	{
		try {
			Utils.checkPlatformSupport();
			if (bReset) {
			
				java.awt.EventQueue.invokeLater(new Runnable() {
					public void run() {
						// With reset, a new window replaces the singleton and is placed at the
						// saved location and size before the old one is disposed.
						StImportDelimitedUI old = singleton;
						singleton = new StImportDelimitedUI();
						// The packed size becomes the minimum size, so the window cannot shrink
						// below its layout.
						singleton.setMinimumSize(singleton.getSize());
						singleton.setLocation(location);
						singleton.setSize(size);

						if (old != null)
							old.dispose();
						singleton.setVisible(true);
						singleton.toFront();
					}
				});

			} else {			
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Without reset, a new window is centred on its parent instead of placed
						// at the saved position.
						singleton = new StImportDelimitedUI();
						singleton.setMinimumSize(singleton.getSize());

						UITools.centerOnParent(singleton);
						singleton.setVisible(true);
						singleton.toFront();

					}
				});
			}
		}
		catch (PlatformNotSupportedException e) {
			if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n"))
				SFIToolkit.error(e.getMessage());
		}
		catch (Exception e) {
			if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n"))
				SFIToolkit.error(e.getMessage());
		}
	}

	/**
	 * Location and size of the last moved or resized window; reset reapplies them to the rebuilt
	 * window.
	 */
	static Point location = new Point(0, 0);
	static Dimension size = new Dimension(0, 0);

	/**
	 * Reads from the singleton, which the component listener calls whenever the window moves or
	 * resizes.
	 */
	private static void saveLocation() {
		location = singleton.getLocation();
		size = singleton.getSize();
	}

	/**
	 * Creates the window on first use; afterwards it shows the existing window and brings it to
	 * the front. It returns 0 either way.
	 */
	public static int init(String... args) {
		if (singleton == null) {
			invokeNewInstance(false);
		} else {
			singleton.showFrame();
			singleton.toFront();
		}
		return 0;
	}

	/**
	 * Always rebuilds the window, keeping the saved position and size; it returns 0.
	 */
	public static int reset(String... args) {
		invokeNewInstance(true);

		return 0;
	}

	/**
	 * Disposes the window and clears the singleton, so the next init builds a new one; it returns
	 * 0 even when no window exists.
	 */
	public static int close(String... args) {
		if (singleton != null) {
			singleton.dispose();
			singleton = null;
		}
		return 0;
	}

	/**
	 * Launches the dialog in the same way as a first init.
	 */
	public static void main(String... args) {
		invokeNewInstance(false);
	}
}
