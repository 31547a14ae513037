/*
 * Builds the modal dialog that assembles an "import fred" command from a list of series names and
 * a set of option controls. The constructor lays out the series text area, an observation date
 * range, frequency and aggregation combo boxes, a realtime period with a vintage-date button, and
 * several checkboxes. Listeners on these controls keep the initial, revised and long checkboxes
 * mutually exclusive and play the realtime dates off against the vintage setting. When the action
 * panel raises a command, getCommand confirms replacing any data in memory, then calls getOptions
 * to validate dates and append each option, and returns the command text, or null with the event
 * aborted.
 */
package com.fendanex.plugins.fred;

import com.fendanex.Resource;
import com.fendanex.plugins.ui.ActionPanel;
import com.fendanex.plugins.ui.CommandEvent;
import com.fendanex.plugins.ui.CommandListener;
import com.fendanex.plugins.ui.IconLoader;
import com.fendanex.plugins.ui.NullButtonException;
import com.fendanex.plugins.ui.StDialog;
import com.fendanex.plugins.ui.Utils;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.ui.UITools;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog box GUI for import fred.
 */
public class FredImportUI extends StDialog {

    private final JPanel contentPanel = new JPanel();
    private JTextArea tfSeries;
    private JTextField tfStartdate;
    private JButton btnStartdate;
    private JTextField tfEnddate;
    private JButton btnEnddate;
    private JTextField tfFrom;
    private JTextField tfTo;
    private JComboBox<String> cbFrequency;
    private JComboBox<String> cbMethod;
   
    private JCheckBox ckInitial;
    private JCheckBox ckRevised;
    private JCheckBox ckLong;
    private JCheckBox ckNosummary;
    private JButton btnVintage;
  
    /**
     * Cached vintage dialog, reused while the series text still equals vintageSeries; it is
     * dropped on cancel and on reset so the next click builds a fresh one.
     */
    private FredImportVintageUI vintageDlg = null;
    private String vintageSeries = "";
    /**
     * Assigned in main and used as the parent of message boxes and of the vintage dialog.
     */
    private static FredImportUI dialog = null;
    /**
     * vintageStr is the trimmed result of the last non-canceled vintage dialog; when non-empty it
     * disables the realtime date fields and blocks the initial checkbox. strClear is " clear" or
     * "", decided by getCommand on each run.
     */
    private String vintageStr = "", strClear = "";
    private ActionPanel actionPanel;
    /**
     * Series text given at construction or through setSeries; onReset puts it back into tfSeries.
     */
    private String series = "";


    /**
     * Launch the application.
     */
    public static void main(String[] args) {
        try {
            // Standalone launch with no owner frame and no preset series, so the series area
            // starts empty.
            dialog = new FredImportUI(null, null);
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    	
    /**
     * Sets the series shown in the dialog; null is ignored.
     */
    public void setSeries(String series) {
    	// Besides filling the text area, this becomes the value onReset restores, so a later call
    	// changes what Reset shows.
    	if (series != null) {
    		this.series = series;
    		tfSeries.setText(series);
    	}
    }
    
	public FredImportUI(Frame owner, String series) {
        super(owner, true);
		setResizable(false);
        setTitle(Resource.getUIEX("FRED_TITLE"));
        getContentPane().setLayout(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        contentPanel.setLayout(new MigLayout("", "[]", "[][][][grow][][][]"));
        
	JLabel lblSeries = new JLabel(Resource.getUIEX("FRED_IMPORT_LBL_SERIES"));
        contentPanel.add(lblSeries, "cell 0 0, wrap 2, growx");
        
	tfSeries = new JTextArea();
	// Horizontal scrolling is off because the area wraps lines, so long series lists grow downward
	// and scroll vertically.
	JScrollPane seriesScroll = new JScrollPane(tfSeries, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        tfSeries.setLineWrap(true);
	tfSeries.setWrapStyleWord(true);
	// Borrows the text-field font so the multi-line area looks like the single-line fields
	// elsewhere in the dialog.
	tfSeries.setFont(UIManager.getFont("TextField.font"));
	tfSeries.setRows(3);
	// Must run after tfSeries is created because setSeries writes into it; a null series leaves
	// the area empty and the reset value at "".
	setSeries(series);        
	contentPanel.add(seriesScroll, "cell 0 1, grow");
        
	//-----------------------------------------------------------------------       
        // Observation date range
        //-----------------------------------------------------------------------
        JPanel plObsRange = new JPanel(new MigLayout("insets 5 0 5 0", "[95][135]1[20,grow][95][135]1[]5", ""));
        plObsRange.setBorder(BorderFactory.createTitledBorder(Resource.getUIEX("FRED_IMPORT_LBL_OBS_DATE_RANGE")));
        contentPanel.add(plObsRange, "cell 0 2, growx");
        JLabel lblFrom = new JLabel(Resource.getUIEX("FRED_LBL_START_DATE"));
        lblFrom.setHorizontalAlignment(SwingConstants.RIGHT);
        plObsRange.add(lblFrom, "cell 0 0, alignx right");
        tfFrom = new JTextField();
        tfFrom.setColumns(10);
        plObsRange.add(tfFrom, "cell 1 0, width 135");
        JButton btnFrom = new JButton("");
        IconLoader.makeIconicButton(btnFrom, "/com/fendanex/plugins/ui/icons/calendar.ico");
        plObsRange.add(btnFrom, "cell 2 0, alignx left");
        // Each calendar button opens a date popup anchored to its own text field; the observation
        // range fields have no listeners, so they don't affect the checkbox rules.
        btnFrom.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            	showCalendarPopup(tfFrom);
            }
        });
        JLabel lblTo = new JLabel(Resource.getUIEX("FRED_LBL_END_DATE"));
        lblTo.setHorizontalAlignment(SwingConstants.RIGHT);
        plObsRange.add(lblTo, "cell 3 0, alignx right");
        tfTo = new JTextField();
        tfTo.setColumns(10);
        plObsRange.add(tfTo, "cell 4 0, width 135");
        JButton btnTo = new JButton("");
        IconLoader.makeIconicButton(btnTo, "/com/fendanex/plugins/ui/icons/calendar.ico");
        plObsRange.add(btnTo, "cell 5 0, alignx left");
        btnTo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            	showCalendarPopup(tfTo);
            }
        });
        
        //-----------------------------------------------------------------------
        // Frequency and aggregation method
        //-----------------------------------------------------------------------
        JPanel plFreqAggregation = new JPanel(new MigLayout("insets 5 0 5 0", "[95][]", "[][]"));
        plFreqAggregation.setBorder(BorderFactory.createTitledBorder(Resource.getUIEX("FRED_IMPORT_LBL_AGGREGATION")));
        contentPanel.add(plFreqAggregation, "cell 0 3, growx");
        JLabel lblFrequency = new JLabel(Resource.getUIEX("FRED_LBL_FREQ"));
        lblFrequency.setHorizontalAlignment(SwingConstants.RIGHT);
        plFreqAggregation.add(lblFrequency, "cell 0 0, alignx right");
        cbFrequency = new JComboBox<String>();
        cbFrequency.removeAllItems();
        cbFrequency.addItem(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_CHOOSE"));
        cbFrequency.addItem(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_DAILY"));
        cbFrequency.addItem(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_WEEKLY"));
        cbFrequency.addItem(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_BIWEEKLY"));
        cbFrequency.addItem(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_MONTHLY"));
        cbFrequency.addItem(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_QUARTERLY"));
        cbFrequency.addItem(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_SEMIANNUAL"));
        cbFrequency.addItem(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_ANNUAL"));
        cbFrequency.addItem(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_WK_ENDFRI"));
        cbFrequency.addItem(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_WK_ENDTHUR"));
        cbFrequency.addItem(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_WK_ENDWED"));
        cbFrequency.addItem(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_WK_ENDTUE"));
        cbFrequency.addItem(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_WK_ENDMON"));
        cbFrequency.addItem(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_WK_ENDSUN"));
        cbFrequency.addItem(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_WK_ENDSAT"));
        cbFrequency.addItem(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_BIWK_ENDWED"));
        cbFrequency.addItem(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_BIWK_ENDMON"));
        plFreqAggregation.add(cbFrequency, "cell 1 0");
        // Choosing a real frequency enables the aggregation method and rules out the initial
        // checkbox; going back to the first entry re-enables initial and long unless the other one
        // is already selected.
        cbFrequency.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            	// Index 0 is the "choose" entry, which getFrequency maps to null, so no aggregate
            	// option is emitted.
            	if (cbFrequency.getSelectedIndex() != 0) {
            		ckInitial.setEnabled(false);
            		
            		// Long format is also blocked when aggregation is combined with realtime dates
            		// or a vintage; without those, long stays as it was.
            		if (tfStartdate.getText().trim().length() > 0 || tfEnddate.getText().trim().length() > 0 || vintageStr.trim().length() > 0) {
            			ckLong.setEnabled(false);            			
            		}
            		cbMethod.setEnabled(true);
            	}
            	else {
            		// Both are first switched on, then each is switched back off if its partner is
            		// checked, which keeps at most one of them usable.
            		ckLong.setEnabled(true);
            		ckInitial.setEnabled(true); 
            		
            		if (ckInitial.isSelected()) {
            			ckLong.setEnabled(false);
            		}
            		
            		if (ckLong.isSelected()){
            			ckInitial.setEnabled(false);
            		}
            		cbMethod.setEnabled(false);
            	}
             
            }
        });
        JLabel lblMethod = new JLabel(Resource.getUIEX("FRED_IMPORT_LBL_METHOD"));
        lblMethod.setHorizontalAlignment(SwingConstants.RIGHT);
        plFreqAggregation.add(lblMethod, "cell 0 1, alignx right");
        cbMethod = new JComboBox<String>();
        cbMethod.removeAllItems();
        cbMethod.addItem(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_CHOOSE"));
        cbMethod.addItem(Resource.getUIEX("FRED_IMPORT_SELECT_METHOD_AVG"));
        cbMethod.addItem(Resource.getUIEX("FRED_IMPORT_SELECT_METHOD_SUM"));
        cbMethod.addItem(Resource.getUIEX("FRED_IMPORT_SELECT_METHOD_ENDOFPERIOD"));    
        plFreqAggregation.add(cbMethod, "cell 1 1");
        // Starts disabled because the frequency starts at the "choose" entry; only the frequency
        // listener turns it on.
        cbMethod.setEnabled(false);
        
        
        //-----------------------------------------------------------------------
        // Limit to realtime period
        //-----------------------------------------------------------------------
        JPanel plRealtime = new JPanel(new MigLayout("insets 5 0 5 0", "[95][135]1[20,grow][95][135]1[]5", "[]10[][][]"));
        plRealtime.setBorder(BorderFactory.createTitledBorder(Resource.getUIEX("FRED_SERIES_LBL_REALTIME_PERIOD")));
        contentPanel.add(plRealtime, "cell 0 4, growx");
        JLabel lblStartdate = new JLabel(Resource.getUIEX("FRED_LBL_START_DATE"));
        lblStartdate.setHorizontalAlignment(SwingConstants.RIGHT);
        plRealtime.add(lblStartdate, "cell 0 0, alignx right");
        tfStartdate = new JTextField();
        plRealtime.add(tfStartdate, "cell 1 0, width 135");
        tfStartdate.setColumns(10);
        // Any edit to the realtime start date re-evaluates the vintage button and the initial and
        // revised checkboxes; the end-date listener below repeats the same logic.
        tfStartdate.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent event) {
				contentChange();
			}
			@Override
			public void insertUpdate(DocumentEvent event) {
				contentChange();
			}
			@Override
			public void removeUpdate(DocumentEvent event) {
				contentChange();
			}
        	
        	public void contentChange() {
        		// Realtime dates and a vintage are exclusive: any non-blank realtime text disables
        		// the vintage button, and clearing both fields re-enables it.
        		if ((tfStartdate.getText().trim().length() > 0) || (tfEnddate.getText().trim().length() > 0))  {
        			btnVintage.setEnabled(false);
        		}
        		else {
        			btnVintage.setEnabled(true);
        		} 
        		
        		// checkInitial runs before checkRevised, so revised sees initial's new enabled
        		// state; both test isSelected together with isEnabled, so a checkbox that is
        		// checked but disabled stops blocking the other.
        		checkInitial();
        		checkRevised();
        	}
		});
        
        btnStartdate = new JButton("");
        IconLoader.makeIconicButton(btnStartdate, "/com/fendanex/plugins/ui/icons/calendar.ico");
        plRealtime.add(btnStartdate, "cell 2 0, alignx left");
        btnStartdate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            	showCalendarPopup(tfStartdate);
            }
        });
        JLabel lblEnddate = new JLabel(Resource.getUIEX("FRED_LBL_END_DATE"));
        lblEnddate.setHorizontalAlignment(SwingConstants.RIGHT);
        plRealtime.add(lblEnddate, "cell 3 0, alignx right");
        tfEnddate = new JTextField();
        tfEnddate.setColumns(10);
        plRealtime.add(tfEnddate, "cell 4 0, width 135");
        tfEnddate.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent event) {
				contentChange();
			}
			@Override
			public void insertUpdate(DocumentEvent event) {
				contentChange();
			}
			@Override
			public void removeUpdate(DocumentEvent event) {
				contentChange();
			}
        	
        	// Same rule as the start-date listener, so typing in either field gives the same
        	// result.
        	public void contentChange() {
        		if ((tfStartdate.getText().trim().length() > 0) || (tfEnddate.getText().trim().length() > 0))  {
        			btnVintage.setEnabled(false);
        		}
        		else {
        			btnVintage.setEnabled(true);
        		} 
        		
        		checkInitial();
        		checkRevised();
        	}
		});
        btnEnddate = new JButton("");
        IconLoader.makeIconicButton(btnEnddate, "/com/fendanex/plugins/ui/icons/calendar.ico");
        plRealtime.add(btnEnddate, "cell 5 0, alignx left");
        btnEnddate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            	showCalendarPopup(tfEnddate);
            }
        });        
        
        btnVintage = new JButton(Resource.getUIEX("FRED_IMPORT_BTN_SET_VINTAGE_DATE"));
        btnVintage.addActionListener(new ActionListener() {
        	@Override
            public void actionPerformed(ActionEvent e) {
        		String curSeries = tfSeries.getText().trim();
        		// A new vintage dialog is built only the first time or after the series text
        		// changed, so picked vintages survive reopening for the same series.
        		if (vintageDlg == null || !curSeries.equals(vintageSeries)) {
        			vintageSeries = curSeries;
        			vintageDlg = new FredImportVintageUI(dialog,curSeries);
        			UITools.centerOnParent(vintageDlg);
        		}
        		// The vintage dialog is shown here and the code after it reads its result, so this
        		// relies on that dialog blocking until it is closed.
        		vintageDlg.setVisible(true);
        	
        		// Only a confirmed dialog updates vintageStr; an empty result clears the vintage,
        		// for example after all dates in it are removed.
        		if (!vintageDlg.isCanceled()) {
        			vintageStr = vintageDlg.getRetStr().trim();
        		
        			//update the UI if a vintage date is set
        			if (!vintageStr.equals("")) {       			
        				// The trailing " *" marks that a vintage is active, and the four realtime
        				// controls are disabled so realtime() and vintage() can't both be sent.
        				btnVintage.setText(Resource.getUIEX("FRED_IMPORT_BTN_SET_VINTAGE_DATE") + " *");  
        				tfStartdate.setEnabled(false);
        				btnStartdate.setEnabled(false);
        				tfEnddate.setEnabled(false);
        				btnEnddate.setEnabled(false);
        			}
        			else {
        				btnVintage.setText(Resource.getUIEX("FRED_IMPORT_BTN_SET_VINTAGE_DATE"));
        				tfStartdate.setEnabled(true);
        				btnStartdate.setEnabled(true);
        				tfEnddate.setEnabled(true);
        				btnEnddate.setEnabled(true);        				
        			}
        			// Rechecked because vintageStr changed, which affects whether initial or
        			// revised may be used.
        			checkInitial();
            		checkRevised();
        		}
        		else {
        			// On cancel the cached dialog is thrown away and vintageStr keeps its previous
        			// value.
        			vintageDlg = null;
        		}
        	}
        });
        // Vintage button and both checkboxes span the first four columns of the realtime panel,
        // one per row beneath the dates.
        plRealtime.add(btnVintage, "cell 0 1 4 1, gapleft 5");
        ckRevised = new JCheckBox(Resource.getUIEX("FRED_IMPORT_CHK_IMPORT_NEW_OBS"));
        plRealtime.add(ckRevised, "cell 0 2 4 1, gapleft 5");
        // Revised starts disabled because it needs realtime dates or a vintage, and neither exists
        // yet.
        ckRevised.setEnabled(false);
        // Checking revised may disable initial and long; unchecking it lets them come back.
        ckRevised.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            	checkInitial();
        		checkLong();
            }
        });
        ckInitial = new JCheckBox(Resource.getUIEX("FRED_IMPORT_CHK_FIRST_OBS"));
        plRealtime.add(ckInitial, "cell 0 3 4 1, gapleft 5");
        // Initial excludes revised and long in the same way.
        ckInitial.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            	checkRevised();
        		checkLong();
            }
        });
       
        ckLong = new JCheckBox(Resource.getUIEX("FRED_IMPORT_CHK_LONGFMT_OBS"));
        contentPanel.add(ckLong, "cell 0 5, growx");
        // Long excludes initial and revised; it sits outside the realtime panel but takes part in
        // the same rules.
        ckLong.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            	checkInitial();
        		checkRevised();
            }
        });
        
        ckNosummary = new JCheckBox(Resource.getUIEX("FRED_IMPORT_CHK_SUPPRESS_SUMRPT"));
        contentPanel.add(ckNosummary, "cell 0 6, growx");
        
        // The action panel drives OK, Submit and Copy through the command listener below; Reset
        // and Help are wired separately afterwards.
        actionPanel = new ActionPanel(this, ActionPanel.BTN_OK, ActionPanel.BTN_CANCEL, ActionPanel.BTN_SUBMIT, ActionPanel.BTN_RESET, ActionPanel.BTN_HELP, ActionPanel.BTN_COPY);
        contentPanel.add(actionPanel, "cell 0 7, growx");

        CommandListener commandListener = new CommandListener() {
            public void onCommand(CommandEvent e) {
                // getCommand may show dialogs and set bAbort itself; a null result leaves
                // e.command untouched.
                String cmd = getCommand(e);
                if (cmd == null) {
                    return; // onCommand methods should set CommandEvent.bAbort = true on invalid input.
                }
                e.command = cmd;
            }
        };
        actionPanel.addCommandListener(commandListener);

        // pressing enter in tfSeries executes Ok
        tfSeries.getActionMap().put(tfSeries.getInputMap().get(KeyStroke.getKeyStroke("ENTER")), new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                actionPanel.onOk();
            }
        });

        // The help and reset buttons are looked up from the action panel, which can throw
        // NullButtonException; on failure the stack trace goes to errorDebug and, if that returns
        // false, the message goes to errorln.
        try {
            actionPanel.getHelpButton().setViewCmd("help import_fred");
            actionPanel.getResetButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    onReset();
                }
            });
        } catch (NullButtonException e) {
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e))) {
                SFIToolkit.errorln(e.getMessage());
            }
        }
      
        pack();
        // The packed size becomes the minimum, so the layout is never squeezed below its natural
        // size.
        setMinimumSize(getSize());
    }

    /**
     * Enables the revised checkbox only when a realtime date or a vintage is present and neither
     * initial nor long is both checked and enabled. Example: start date "2010-01-01" with long
     * unchecked gives enabled; checking long then disables it.
     */
    public void checkRevised()  {
             	
    	boolean benable = false;
    	if ((tfStartdate.getText().trim().length() > 0) || (tfEnddate.getText().trim().length() > 0)) {
    		benable = true;   		
    	}
    	
    	if (vintageStr.trim().length() > 0) {
    		benable = true;
    	}
    	
    	if (ckInitial.isSelected() && ckInitial.isEnabled()) {
    		benable = false;
    	}
    	
    	if (ckLong.isSelected() && ckLong.isEnabled()) {
    		benable = false;
    	}
    	ckRevised.setEnabled(benable);   	
    }
    
    /**
     * Enables initial only when both realtime fields are blank, there is no vintage, and neither
     * revised nor long is both checked and enabled. The frequency listener can still disable it
     * afterwards, since these checks don't look at the frequency.
     */
    public void checkInitial()  {
    	boolean benable = true;
    	
    	if ((tfStartdate.getText().trim().length() > 0) || (tfEnddate.getText().trim().length() > 0)) {
    		benable = false;
    	}
    	
    	if (vintageStr.trim().length() > 0) {
    		benable = false;
    	}
    	
    	if (ckRevised.isSelected() && ckRevised.isEnabled()) {
    		benable = false;
    	}
    	
    	if (ckLong.isSelected() && ckLong.isEnabled()) {
    		benable = false;
    	}
    	ckInitial.setEnabled(benable);
    }
    
    /**
     * Long is disabled while revised or initial is checked and enabled; it doesn't consider dates
     * or vintage, which the frequency listener handles.
     */
    public void checkLong() {
    	boolean benable = true;
        	if (ckRevised.isSelected() && ckRevised.isEnabled()) {
        		benable = false;
        	}
    	              
        if (ckInitial.isSelected() && ckInitial.isEnabled()) {
        	benable = false;
        }    	
    	ckLong.setEnabled(benable);
    }
 
    /**
     * Compares the trimmed display text with the resource string of each combo entry in turn and
     * returns the matching keyword. For example, the monthly entry gives "monthly", while the
     * "choose" entry or text matching no entry gives null, which getOptions reads as no
     * aggregation.
     */
    public String getFrequency(String freq) {
    	String dfreq = null;
    	freq = freq.trim();
    	
    	if (freq.equals(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_CHOOSE"))) {
    		dfreq = null;
    	}
    	else if (freq.equals(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_DAILY"))) {
    		dfreq = "daily"; 
    	}
    	else if (freq.equals(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_WEEKLY"))) {
        	dfreq = "weekly";
        }
    	else if (freq.equals(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_BIWEEKLY"))) {
        	dfreq = "biweekly";
        }
    	else if (freq.equals(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_MONTHLY"))) {
        	dfreq = "monthly";
        }
    	else if (freq.equals(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_QUARTERLY"))) {
        	dfreq = "quarterly";
        } 
    	else if (freq.equals(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_SEMIANNUAL"))) {
        	dfreq = "semiannual";
        }
    	else if (freq.equals(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_ANNUAL"))) {
        	dfreq = "annual";
        }
    	else if (freq.equals(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_WK_ENDFRI"))) {
        	dfreq = "weekly ending friday";
        }
    	else if (freq.equals(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_WK_ENDTHUR"))) {
        	dfreq = "weekly ending thursday";
        } 
    	else if (freq.equals(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_WK_ENDWED"))) {
        	dfreq = "weekly ending wednesday";
        }
    	else if (freq.equals(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_WK_ENDTUE"))) {
        	dfreq = "weekly ending tuesday";
        }
    	else if (freq.equals(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_WK_ENDMON"))) {
        	dfreq = "weekly ending monday";
        }
    	else if (freq.equals(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_WK_ENDSUN"))) {
        	dfreq = "weekly ending sunday";
        }
    	else if (freq.equals(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_WK_ENDSAT"))) {
        	dfreq = "weekly ending saturday";
        }
    	else if (freq.equals(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_BIWK_ENDWED"))) {
        	dfreq = "biweekly ending wednesday";        	
        }
    	else if (freq.equals(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_BIWK_ENDMON"))) {
        	dfreq = "biweekly ending monday";        	
        }
    	else {
    		dfreq = null;
    	}
    	return dfreq;    	
    } 

    /**
     * Returns "avg" or "sum" for those entries, null for the "choose" entry, and "eop" for any
     * other text, including the end-of-period entry.
     */
    public String getAggregationMethod(String method) {
    	String dmethod = null;
    	method = method.trim();    	
    	
    	if (method.equals(Resource.getUIEX("FRED_IMPORT_SELECT_FREQ_CHOOSE"))) {
    		dmethod = null;
    	}
    	else if (method.equals(Resource.getUIEX("FRED_IMPORT_SELECT_METHOD_AVG"))) {
    		dmethod = "avg";
    	}
    	else if (method.equals(Resource.getUIEX("FRED_IMPORT_SELECT_METHOD_SUM"))) {
        	dmethod = "sum";
        }
    	else {
    		dmethod = "eop";
    	}
    	return dmethod;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // Calendar popup management
    ////////////////////////////////////////////////////////////////////////////
    private void showCalendarPopup(JComponent parent) {
        // The popup holds a single DatePanel given the menu and the target field, and opens just
        // below that field (y is the field's height).
        JPopupMenu menu = new JPopupMenu();
        DatePanel datePanel = new DatePanel(menu, parent);
        menu.add(datePanel);
        menu.show(parent, 0, parent.getHeight());
        // Focus goes to the date panel so it can take keyboard input as soon as the popup opens.
        datePanel.grabFocus();
    }
    
    /**
     * Builds the option string that follows the comma, each option with a leading space. It
     * returns null and sets e.bAbort after showing an error box for the first date that
     * StrUtil.processDate rejects; it returns "" when nothing is set.
     */
    public String getOptions(CommandEvent e) {
        String opts = "";       
        String dfrom = tfFrom.getText().trim();
        String dto = tfTo.getText().trim();
        String freq = getFrequency(cbFrequency.getSelectedItem().toString());
        String aggr = getAggregationMethod(cbMethod.getSelectedItem().toString());
        String rstart = tfStartdate.getText().trim();
        String rend = tfEnddate.getText().trim();

        // Either bound may be left blank and is written as "."; for example a start of
        // "2000-01-01" with no end gives " daterange(2000-01-01 .)".
        if (!dfrom.equals("") || !dto.equals("")) {
            opts += " daterange(";
            if (!dfrom.equals("")) {
                // processDate gets false for the start bound and true for the end bound; a null
                // result counts as an invalid date and stops the whole build.
                if (StrUtil.processDate(dfrom, false) == null) {
                    String msg = Resource.getMsgFormat(Resource.getUIEX("FRED_MSGBOX_INVALID_SPECIFIED_FMT"),
                            new String[]{Resource.fixLabel(Resource.getUIEX("FRED_IMPORT_LBL_OBS_DATE_RANGE"))});
                    JOptionPane.showMessageDialog(dialog, msg, "Stata", Utils.JOptionErrorType());
                    e.bAbort = true;
                    return null;
                }
                opts += dfrom;
            } else {
                opts += ".";
            }
            if (!dto.equals("")) {
                if (StrUtil.processDate(dto, true) == null) {
                String msg = Resource.getMsgFormat(Resource.getUIEX("FRED_MSGBOX_INVALID_SPECIFIED_FMT"),
                        new String[]{Resource.fixLabel(Resource.getUIEX("FRED_IMPORT_LBL_OBS_DATE_RANGE"))});
                JOptionPane.showMessageDialog(dialog, msg, "Stata", Utils.JOptionErrorType());
                e.bAbort = true;
                return null;
                }
                opts += " " + dto;
            } else {
                opts += " " +  ".";
            }
            opts += ")";          
        }         
        
        // Since && binds tighter than ||, this reads (start non-blank and enabled) or (end
        // non-blank and enabled). Setting a vintage disables both fields, so stale realtime text
        // is then skipped.
        if (!rstart.equals("") && tfStartdate.isEnabled() || !rend.equals("") && tfEnddate.isEnabled()) {
            opts += " realtime(";
            if (!rstart.equals("")) {
                if (StrUtil.processDate(rstart, false) == null) {
                    String msg = Resource.getMsgFormat(Resource.getUIEX("FRED_MSGBOX_INVALID_SPECIFIED_FMT"),
                            new String[]{Resource.fixLabel(Resource.getUIEX("FRED_SERIES_LBL_REALTIME_PERIOD"))});
                    JOptionPane.showMessageDialog(dialog, msg, "Stata", Utils.JOptionErrorType());
                    e.bAbort = true;
                    return null;
                }
                opts += rstart;
            } else {
            	opts += ".";
            }
            if (!rend.equals("")) {
                if (StrUtil.processDate(rend, true) == null) {
                String msg = Resource.getMsgFormat(Resource.getUIEX("FRED_MSGBOX_INVALID_SPECIFIED_FMT"),
                        new String[]{Resource.fixLabel(Resource.getUIEX("FRED_SERIES_LBL_REALTIME_PERIOD"))});
                JOptionPane.showMessageDialog(dialog, msg, "Stata", Utils.JOptionErrorType());
                e.bAbort = true;
                return null;
                }
                opts += " " + rend;
            } else {
                opts += " " +  ".";
            }
            opts += ")";          
        }
        // The vintage is sent only while its button is enabled, which is only while both realtime
        // fields are blank.
        if (!vintageStr.isEmpty() && btnVintage.isEnabled()) {
        	opts += " vintage(" + vintageStr + ")";
        }
        // Aggregation needs a frequency; the method is optional, so monthly plus average gives "
        // aggregate(monthly,avg)" and monthly alone gives " aggregate(monthly)".
        if(freq != null){
        	opts += " aggregate(" + freq;                
                if(aggr != null) {
                	opts += ","+aggr;
                }
                opts += ")";        	
        }
        
        // Every checkbox option requires the box to be both checked and enabled, so a checked box
        // disabled by another choice adds nothing.
        if (ckInitial.isSelected() && ckInitial.isEnabled()) {
        	opts += " initial";
        }       
        
        if (ckRevised.isSelected() && ckRevised.isEnabled()) {
        	opts += " nrobs";
        }
        if (ckLong.isSelected() && ckLong.isEnabled()) {
        	opts += " long";
        }
        
        if (ckNosummary.isSelected() && ckNosummary.isEnabled()) {
        	opts += " nosummary";
        }
        return opts;
    }

    /**
     * Setting the realtime text and the combo index can fire the listeners above; the explicit
     * enable and select calls that follow set the final state whatever those listeners computed.
     */
    public void onReset() {
        tfSeries.setText(series);
        
        tfFrom.setText("");
        tfFrom.setEnabled(true);
        tfTo.setText("");
        tfTo.setEnabled(true);
        cbFrequency.setSelectedIndex(0);
        cbMethod.setSelectedIndex(0);
        
        tfStartdate.setText("");
        tfEnddate.setText("");
        vintageStr = "";
        // Dropping the cached vintage dialog means the next vintage click starts with a fresh one.
        vintageDlg = null;
        btnVintage.setText(Resource.getUIEX("FRED_IMPORT_BTN_SET_VINTAGE_DATE"));
        btnVintage.setEnabled(true);
        ckRevised.setEnabled(false);
        ckRevised.setSelected(false);
        ckLong.setEnabled(true);
        ckLong.setSelected(false);
        ckInitial.setEnabled(true);
        ckInitial.setSelected(false);
	ckNosummary.setSelected(false);
        tfStartdate.setEnabled(true);
        btnStartdate.setEnabled(true);
        tfEnddate.setEnabled(true);
        btnEnddate.setEnabled(true);
}

    /**
     * Builds "import fred" plus the raw series text, asking first whether to replace data in
     * memory. For example, series "GDP" with data loaded, the answer Yes and no other options
     * gives "import fred GDP, clear".
     */
    public String getCommand(CommandEvent e) {
        String series = tfSeries.getText();
        String cmd = "import fred "+series;
        // Any other answer than Yes, including closing the box, aborts the command and returns
        // null before any option is checked.
        if (Data.getVarCount() > 0) {
            int res = JOptionPane.showOptionDialog(dialog,
                    Resource.getUIEX("MSGBOX_DATA_IN_MEMORY_CONFIRM_REPLACE_1") + "\n\n"
                            + Resource.getUIEX("MSGBOX_DATA_IN_MEMORY_CONFIRM_REPLACE_2"),
                    "Stata", JOptionPane.YES_NO_OPTION, Utils.JOptionWarningType(), null, null, null);
            if (res != JOptionPane.YES_OPTION) {
                e.bAbort = true;
                return null;
            }
            strClear = " clear";
        } else {
            strClear = "";
        }
        // A null here means getOptions already showed an error and set bAbort.
        String opts = getOptions(e);
        if (opts == null) {
            return null;
        }

        // The comma is added only when there is an option or " clear", so a plain run with no data
        // loaded gives just "import fred GDP".
        if (!opts.trim().equals("") || !strClear.trim().equals("")) {
            cmd += ","+opts+strClear;
        }
        
        return cmd;
    }
  
}
