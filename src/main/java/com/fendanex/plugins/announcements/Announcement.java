package com.fendanex.plugins.announcements;

import com.fendanex.Resource;
import com.fendanex.plugins.ui.Utils;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.util.Preference;
import com.fendanex.ui.UITools;

import java.awt.EventQueue;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class Announcement
{
	static final String ANNOUNCEMENT_URL = Resource.getUIEX("ANNOUNCEMENT_POPUP_URL");
	static final String PREF_SECTION     = "Announcements";

	static final String NEVERSHOW_KEY  = "never-show-status";
	static final String REMINDER_KEY   = "reminder-days";
	static final String REMINDER_DEFAULT   = "7";

	static final String COUNTDOWN_KEY = "system-start-date";
	static final Integer DAYSTOWAIT = 2; // Wait 2 days after the first start

	private static final String _DATEFMT = "ddMMMyyyy";
	/**
	 * Saved dates are written and read back with this formatter. MMM uses the default locale, so a
	 * value saved under another locale may not parse.
	 */
	static final DateTimeFormatter DATEFORMAT = DateTimeFormatter.ofPattern(_DATEFMT);
	
	public static void main(String[] args)
	{
		doBackgroundStartupJob();
	}

	public static int forceAnnouncement(String[] args)
	{
		String url = ANNOUNCEMENT_URL;
		if (null != args && args.length > 0) {
			// A blank or whitespace-only first argument falls back to the configured URL. A
			// non-blank one is used untrimmed.
			if (! args[0].trim().isEmpty()) url = args[0];
		}
		forceAnnouncement(url);
		return 0;
	}

	public static int doBackgroundStartupJob(String args[])
	{
		doBackgroundStartupJob();		
		return 0;
	}

	// Always shows the announcement; ignores the start delay and the saved preferences.
	private static void forceAnnouncement(String url)
	{
		// Go out to web and see if there is a message
		Thread t = new Thread(() -> {
			WebDataInfo wdi = new WebDataInfo();
			try {
				wdi.loadAddData(url);
				Announcement.init(wdi);
			} catch (IOException e) {
				SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n");
			}
		});
		t.start();
		return;
	}

	// Shows the announcement unless the start delay has not passed, announcements
	// are disabled, or the message was postponed or dismissed.
	private static void doBackgroundStartupJob()
	{
		// Go out to web and see if there is a message
		Thread t = new Thread(() -> {

			// Quick exit.  Do this first to avoid going out web
			// Never show anything again
			if (! hasPassedStartDelay()) return;
			
			String neverShow = Preference.getSavedPref(PREF_SECTION, NEVERSHOW_KEY, String.valueOf(false));
			if (Boolean.parseBoolean(neverShow)) return;

			// Check to see if this message had a later reminder date
			WebDataInfo wdi = new WebDataInfo();
			try {
				wdi.loadAddData(ANNOUNCEMENT_URL);
				if (! wdi.success_status) return;
				if (! wdi.isMessageExpired() && wdi.isMessageForThisUser()) {
					String key = wdi.getMessageKey();
					// An empty value means the message was never postponed. Otherwise it holds the
					// date from which it may be shown again.
					String pref = Preference.getSavedPref(PREF_SECTION, key, "");
					if (pref.isEmpty()) {
						Announcement.init(wdi);
					} else {
						LocalDate today = LocalDate.now();
						LocalDate expDate = LocalDate.parse(pref, DATEFORMAT);
						Duration diff = Duration.between(today.atStartOfDay(), expDate.atStartOfDay());
						// Shown from the saved date onward: saved three days ahead gives 3, and on
						// that day 0.
						if (diff.toDays() <= 0 ) Announcement.init(wdi);
					}
				}
			} catch (IOException e) {
				SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n");
			} catch (DateTimeParseException ex) {
				//silence is golden here
			}
		});
		t.start();
		return;
	}
	
	/**
	 * The first call only records today and returns false. Later calls return true once DAYSTOWAIT
	 * whole days have passed: recorded day D gives false on D+1 and true on D+2.
	 */
	private static boolean hasPassedStartDelay()
	{
		LocalDate today = LocalDate.now();
		
		String countDownToAllowAllow = Preference.getSavedPref(PREF_SECTION, COUNTDOWN_KEY, "");
		if (countDownToAllowAllow.isEmpty()) {
			Preference.setSavedPref(PREF_SECTION, COUNTDOWN_KEY, today.format(DATEFORMAT));
			return false;
		}
		
		LocalDate countDownToAllowAllowDate = LocalDate.parse(countDownToAllowAllow, DATEFORMAT);
		Duration diff = Duration.between(countDownToAllowAllowDate.atStartOfDay(), today.atStartOfDay());
		if (diff.toDays() < DAYSTOWAIT ) return false;
		return true;
	}

	private static AnnouncementUI singleton = null;
	/**
	 * While a dialog exists it is re-centred and raised, so no second one is created.
	 */
	public static void init(WebDataInfo wdi)
	{
		if (singleton == null) {
			invokeNewInstance(wdi);
		}
		else {
			UITools.centerOnParent(singleton);
			singleton.setVisible(true);
			singleton.toFront();
		}
	}

	/**
	 * The dialog is built on the event dispatch thread. On an unsupported platform the error is
	 * logged and nothing is shown.
	 */
	private static void invokeNewInstance(WebDataInfo wdi)
	{
		try {
			Utils.checkPlatformSupport();
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					singleton = new AnnouncementUI(wdi);
					UITools.centerOnParent(singleton);
					singleton.setVisible(true);
					singleton.toFront();
				}
			});
		} catch (Exception e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n");
		}
	}
	
	/**
	 * The arguments are ignored, so callers pass null. Clearing the field lets the next init build
	 * a new dialog.
	 */
	public static int close(String[] args)
	{
		if (singleton != null) {
			singleton.dispose();
			singleton = null;
		}
		return 0;
	}
}
