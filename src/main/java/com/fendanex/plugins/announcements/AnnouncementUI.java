/*
 * Shows a fetched announcement as HTML in a dialog and records the user's choice as saved
 * preferences under the Announcements section, which Announcement's startup check reads on later
 * starts. The constructor lays out the dialog, takes the HTML and optional sizes from the
 * WebDataInfo, and wires the buttons, menus and keys to handlers. Remind-later stores the date
 * from which the message may show again, under the message key; don't-show stores a non-date value
 * under that key. Each of the three handlers ends in Announcement.close, which disposes the dialog
 * and clears the shared singleton so the next init builds a new one.
 */
package com.fendanex.plugins.announcements;

import com.fendanex.Resource;
import com.fendanex.plugins.ui.IconLoader;
import com.fendanex.plugins.ui.PopupButton;
import com.fendanex.plugins.ui.StDialog;
import com.fendanex.sfi.util.Preference;
import com.fendanex.ui.UITools;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URISyntaxException;
import java.time.LocalDate;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

public class AnnouncementUI extends StDialog
{
	private final JPanel contentPanel = new JPanel();
	private JScrollPane scrollPane;

    /**
     * Source of the HTML, the optional sizes and the message key that the handlers use to name
     * their preference.
     */
    private WebDataInfo wdi;

    ActionListener actionListenerCancel;
    ActionListener actionListenerOk;

	private JButton remindMeLaterButton;
    private JCheckBoxMenuItem menuItem7Days;
    private JCheckBoxMenuItem menuItem3Days;
    private JCheckBoxMenuItem menuItem1Day;
    private JCheckBoxMenuItem menuItemNextTime;

	private JCheckBoxMenuItem menuChkItemDontShowFuture; // disables all future announcements
    private PopupButton optionButton;
    private JButton dontShowMsgAgainButton;  // dismisses this announcement for good

	public AnnouncementUI(WebDataInfo wdi)
    {
		this.wdi = wdi;
		
		// Closing from the title bar goes through onCancel, so Announcement's singleton is cleared
		// as well.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent windowEvent){
				onCancel();
			}
		});

		// One column and two rows: the content row starts at 150px and grows, and the button row
		// is fixed at 33px.
		getContentPane().setLayout(new MigLayout("insets 2", "[150px,grow,fill]", "[150px,grow,fill][33px]"));

		contentPanel.setPreferredSize(new Dimension(10, 200));
		
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, "cell 0 0,growx,aligny top");
		
		JEditorPane textPane = new JEditorPane(); 
		textPane.setContentType("text/html");
		textPane.setEditable(false);
		// getContent substitutes an error page when the fetched body was empty, so the pane never
		// shows blank.
		textPane.setText(wdi.getContent());
		textPane.setCaretPosition(0); // move scroll to top, when loaded
		if (UITools.getScaleFactor() > 1.5) {
			// fixing fonts in JEditorPane, when dealing with high resolution devices
			textPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
		}
		textPane.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// Only clicks (ACTIVATED) open a link, not hover enter or exit events; when
				// Desktop is unsupported, nothing happens.
				if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
					if (Desktop.isDesktopSupported()) {
						try {
							Desktop.getDesktop().browse(e.getURL().toURI());
						} catch (IOException | URISyntaxException ex) {
							// link cannot be opened; ignore
						}
					}
				}
			}
		  });
		
		contentPanel.setLayout(new BorderLayout(0, 0));
		scrollPane = new JScrollPane(textPane);
		scrollPane.setFocusable(true);
		contentPanel.add(scrollPane);
		
		JPanel panel = new JPanel();
		getContentPane().add(panel, "cell 0 1,growx,aligny top");
		// Three columns: the gear button on the left, a growing spacer, and the reminder and
		// don't-show buttons on the right.
		panel.setLayout(new MigLayout("insets 0", "[][2px,grow,fill][]", "[]"));

		JPanel buttonPane = new JPanel();
		panel.add(buttonPane, "cell 2 0,alignx left,aligny center");
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));

		// Each item stores its day count under REMINDER_KEY (0 means next start); the count is
		// only applied when remind later is pressed.
		JPopupMenu popupMenu = new JPopupMenu();

		menuItem7Days = new JCheckBoxMenuItem(Resource.getUIEX("ANNOUNCEMENT_POPUP_LBL_REMIND_DAY_7"));
		menuItem7Days.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setReminderPref(7);
			}
		});
		popupMenu.add(menuItem7Days);
	
		menuItem3Days = new JCheckBoxMenuItem(Resource.getUIEX("ANNOUNCEMENT_POPUP_LBL_REMIND_DAY_3"));
		menuItem3Days.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setReminderPref(3);
			}
		});
		popupMenu.add(menuItem3Days);

		menuItem1Day = new JCheckBoxMenuItem(Resource.getUIEX("ANNOUNCEMENT_POPUP_LBL_REMIND_DAY_1"));
		menuItem1Day.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setReminderPref(1);
			}
		});
		popupMenu.add(menuItem1Day);

		menuItemNextTime = new JCheckBoxMenuItem(Resource.getUIEX("ANNOUNCEMENT_POPUP_LBL_REMIND_NEXT_START"));
		menuItemNextTime.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setReminderPref(0);
			}
		});
		popupMenu.add(menuItemNextTime);
		// Clicking a JCheckBoxMenuItem toggles just that item, so setReminderPref calls this again
		// afterwards to leave exactly one item checked.
		setPopupMenuSelections();
				
		// The button's action runs onRemindMeLater with the saved day count, and the attached menu
		// chooses that count.
		remindMeLaterButton = new PopupButton(popupMenu, 2);
		remindMeLaterButton.setText(Resource.getUIEX("ANNOUNCEMENT_POPUP_LBL_REMIND_LATER"));
		remindMeLaterButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				onRemindMeLater();
			}
		});

		buttonPane.add(remindMeLaterButton);
		// Enter is also bound explicitly in setupDefaultActions; both routes reach
		// onRemindMeLater, which returns early while the button is disabled.
		getRootPane().setDefaultButton(remindMeLaterButton);
	
		dontShowMsgAgainButton = new JButton();
		dontShowMsgAgainButton.setText(Resource.getUIEX("ANNOUNCEMENT_POPUP_LBL_DONT_SHOW"));
		dontShowMsgAgainButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onMessageDontShowAgain();
			}
		});
		
		buttonPane.add(dontShowMsgAgainButton);
		
		// add gear option button
		JPanel optionPanel = new JPanel();
		panel.add(optionPanel, "cell 0 0,alignx left,aligny center");
		
		JPopupMenu popupMenu1 = new JPopupMenu();
		menuChkItemDontShowFuture = new JCheckBoxMenuItem(Resource.getUIEX("ANNOUNCEMENT_POPUP_LBL_DISABLE_FUTURE_ANN"));
		// The box's state reaches preferences only through saveNeverShowCheck, called by the
		// don't-show and remind-later handlers; cancelling leaves the saved value unchanged.
		menuChkItemDontShowFuture.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				remindMeLaterButton.setEnabled(e.getStateChange() != ItemEvent.SELECTED);
			}
		});
		String section = Announcement.PREF_SECTION;
		String neverShow = Preference.getSavedPref(section, Announcement.NEVERSHOW_KEY, String.valueOf(false));
		// setSelected fires the item listener added above, so a saved "true" opens the dialog with
		// remind later already disabled.
		menuChkItemDontShowFuture.setSelected(Boolean.parseBoolean(neverShow));
		popupMenu1.add(menuChkItemDontShowFuture);

		optionButton = new PopupButton(popupMenu1);
		IconLoader.setButtonIcon(optionButton, "/com/fendanex/plugins/ui/icons/gear.ico");
		Insets insets = optionButton.getInnerButtonMargin();
		// Keeps the top and bottom margins but narrows left and right to 4 pixels.
		optionButton.setInnerButtonMargin(new Insets(insets.top, 4, insets.bottom, 4));
		optionPanel.add(optionButton);
		
		setIconImage(IconLoader.getBestImage("/com/fendanex/plugins/ui/icons/stata-badge.ico"));
		setupDefaultActions( getRootPane() ) ;
		setTitle(Resource.getUIEX("ANNOUNCEMENT_POPUP_TITLE"));

		// Packing first measures the natural size, which becomes the minimum unless the data
		// supplies a minimum width or height.
		pack();
		setMinimumSize(getSize());
		if (wdi.getUIMinWidth() != 0)
			setMinimumSize(new Dimension(UITools.scaleX(wdi.getUIMinWidth()), getSize().height));
		if (wdi.getUIMinHeight() != 0)
			setMinimumSize(new Dimension(getSize().width, UITools.scaleX(wdi.getUIMinHeight())));
		
		// Sizes from the data are unscaled and pass through UITools scaling; a value of zero keeps
		// the preferred size.
		int width = getPreferredSize().width;
		int height = getPreferredSize().height;
		if (wdi.getUIWidth() != 0)
			width = UITools.scaleX(wdi.getUIWidth());
		if (wdi.getUIHeight() != 0)
			height = UITools.scaleY(wdi.getUIHeight());
	
		setSize(new Dimension(width, height));
		
		// A forced display of a failed fetch shows the error page with every action button
		// disabled, so only closing remains.
		if (! wdi.success_status) {
			optionButton.setEnabled(false);
			remindMeLaterButton.setEnabled(false);
			dontShowMsgAgainButton.setEnabled(false);
		}
	}
	
	/**
	 * Any saved value other than "0", "1" or "3", including the default "7" or unparsable text,
	 * checks the 7-day item.
	 */
	private void setPopupMenuSelections()
	{
		menuItemNextTime.setSelected(false);
		menuItem1Day.setSelected(false);
		menuItem3Days.setSelected(false);
		menuItem7Days.setSelected(false);

		String section = Announcement.PREF_SECTION;
		String key     = Announcement.REMINDER_KEY;
		String value = Preference.getSavedPref(section, key, Announcement.REMINDER_DEFAULT);
		if (value.compareTo("0") == 0)
			menuItemNextTime.setSelected(true);
		else if (value.compareTo("1") == 0)
			menuItem1Day.setSelected(true);
		else if (value.compareTo("3") == 0)
			menuItem3Days.setSelected(true);
		else
			menuItem7Days.setSelected(true);
	}

	/**
	 * Saves "true" or "false" under NEVERSHOW_KEY, which the startup job reads before any network
	 * access.
	 */
	private void saveNeverShowCheck()
	{
		String section =  Announcement.PREF_SECTION;
		Preference.setSavedPref(section, Announcement.NEVERSHOW_KEY, String.valueOf(menuChkItemDontShowFuture.isSelected()));
	}

	/**
	 * Stores the count as text, for example 3 becomes "3", then resyncs the checks.
	 */
	private void setReminderPref(Integer days) 
	{
		String section =  Announcement.PREF_SECTION;
		String key     =  Announcement.REMINDER_KEY;
		Preference.setSavedPref(section, key, days.toString());
		setPopupMenuSelections();
	}

	/**
	 * "false" is not a date, so the startup check's LocalDate.parse throws and its catch skips
	 * this message on every later start; messages with a different id still show.
	 */
	private void onMessageDontShowAgain()
	{
		saveNeverShowCheck();
		String msgkey  = wdi.getMessageKey();
		Preference.setSavedPref(Announcement.PREF_SECTION, msgkey, "false");
		Announcement.close(null); // close ui down
	}
	
	/**
	 * Unparsable saved text falls back to 7 days. With a count of 3, today plus three days is
	 * stored, and startup shows the message again once today reaches that date; a count of 0
	 * stores an empty string, which startup treats as never seen, so it shows at the next start.
	 */
	public void onRemindMeLater() 
	{
		if (! remindMeLaterButton.isEnabled()) return;
		
		saveNeverShowCheck();
		String section = Announcement.PREF_SECTION;
		String key     = Announcement.REMINDER_KEY;
		String value = Preference.getSavedPref(section, key, Announcement.REMINDER_DEFAULT);
		Integer days = 7;
		try {
			days = Integer.parseInt(value);
		} catch (NumberFormatException ex) {
			//default days set above - use default days.
		}
		String msgkey  = wdi.getMessageKey();
		if (days == 0) {
			Preference.setSavedPref(section, msgkey, "");
		} else {
			LocalDate today = LocalDate.now();
			LocalDate expDate = today.plusDays(days);
			Preference.setSavedPref(section, msgkey, expDate.format(Announcement.DATEFORMAT));		
		}
		Announcement.close(null);
	}
	
	/**
	 * Records no preference, so saved reminder and never-show values stay as they were.
	 */
	@Override
	public void onCancel()
 	{
		super.onCancel();
		Announcement.close(null); // close ui down
	}
	
	/**
	 * Registered WHEN_IN_FOCUSED_WINDOW so Escape cancels and Enter reminds later whichever child,
	 * such as the editor pane, has focus.
	 */
	private void setupDefaultActions( JRootPane root )
	{
		actionListenerCancel = new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent actionEvent ) {
				onCancel();
			}
		};
		actionListenerOk = new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent actionEvent ) {
				onRemindMeLater();
			}
		};

		if( root != null ) {
			setDefaultEscapeAction( root, actionListenerCancel );
			setDefaultEnterAction( root, actionListenerOk );
		}
	}

	private void setDefaultEscapeAction( JRootPane pane, ActionListener action )
	{
		if( pane == null )
			return;

		KeyStroke cancel = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
		pane.registerKeyboardAction( action, cancel, JComponent.WHEN_IN_FOCUSED_WINDOW );
	}

	private void setDefaultEnterAction( JRootPane pane, ActionListener action )
	{
		if( pane == null )
			return;

		KeyStroke enter = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 );
		pane.registerKeyboardAction( action, enter, JComponent.WHEN_IN_FOCUSED_WINDOW );
	}
}
