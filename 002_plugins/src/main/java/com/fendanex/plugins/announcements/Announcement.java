package com.fendanex.plugins.announcements;

import com.fendanex.plugins.ui.Utils;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.util.Preference;
import com.fendanex.ui.UITools;

import java.awt.EventQueue;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class Announcement {

	public static void main(String[] args) {
		doBackgroundStartupJob();
	}
	

	// The base url for requesting announcements
	final static String ANNOUNCEMENT_URL_ROOT = "https://announcements.example/result.php";
	
	// The section to use for preferences
	final static String PREF_SECTION = "Announcements";
	
	// The key for storing user never see again selection
	final static String NEVERSHOW_KEY = "never-show-status";
	
	// The key for storing user reminder days
	final static String REMINDER_KEY = "reminder-days";
	
	// The default reminder interval in days
	final static String REMINDER_DEFAULT = "7";
	
	// The key for storing when the system reached the first opportunity to show an announcement
	final static String COUNTDOWN_KEY = "system-start-date";
	
	// The threshold in days between the time that the program is first run
	// and the time to have elapsed before it is appropriate to pop individual announcements
	final static Integer DAYSTOWAIT = 2;
	
    private final static String _DATEFMT = "ddMMMyyyy";
    
    final static DateTimeFormatter DATEFORMAT = DateTimeFormatter.ofPattern(_DATEFMT);
	
	public static int forceAnnouncement(String[] args) {
		String url = getAnnouncementURL();
		if ( null != args && args.length > 0 && !args[0].trim().isEmpty() ) {
			url = args[0];
		}
		forceAnnouncement(url);
		return 0;
	}
	
	public static int doBackgroundStartupJob(String[] args) {
		doBackgroundStartupJob();
		return 0;
	}
	
	private static void forceAnnouncement(final String url) {
		Thread t = new Thread( () -> {
			WebDataInfo wdi = new WebDataInfo();
			try {
				wdi.loadAddData(url);
				init(wdi);
			} catch (IOException e) {
				SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n");
			}	
		});
		t.start();
	}
	
	private static void doBackgroundStartupJob() {
		
		Thread t = new Thread( () -> {
			if ( ! hasPassedStartDelay() ) {
				return;
			}
			
			String neverShow = Preference.getSavedPref(PREF_SECTION, NEVERSHOW_KEY, String.valueOf(false));
			
			if (Boolean.parseBoolean(neverShow) == true) {
				return;
			}
			
			WebDataInfo wdi = new WebDataInfo();
			try {
				wdi.loadAddData(getAnnouncementURL());
				
				if ( ! wdi.success_status ) {
					return;
				}
				
				if ( wdi.isMessageExpired() || ! wdi.isMessageForThisUser() ) {
					// just exit without showing an announcement
					return;
				}
				
				String key = wdi.getMessageKey();
				
				String pref = Preference.getSavedPref(PREF_SECTION,  key,  "");

				if ( pref.isEmpty() ) {
					// We have not seen this announcement, so we will show it now
					init(wdi);
				}
				else {
					LocalDate today = LocalDate.now();
					LocalDate expDate = LocalDate.parse(pref, DATEFORMAT);
					
					Duration diff = Duration.between(today.atStartOfDay(), expDate.atStartOfDay());
					
					// If days to Exp date is less than or equal zero, this
					// means expiration date has come pop the announcement
					
					if  ( diff.toDays() <= 0 ) {
						init(wdi);
					}
				}
			} catch (IOException e) {
				SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n");
			}
			catch (DateTimeParseException e) {
				return;
			}
			
			
		});
		t.start();
		
	}
			
	private static boolean hasPassedStartDelay() {
		
		LocalDate today = LocalDate.now();
		String countDownToAllowAllow = Preference.getSavedPref(PREF_SECTION, COUNTDOWN_KEY, "");
		
		if ( countDownToAllowAllow.isEmpty() ) {
			Preference.setSavedPref(PREF_SECTION, COUNTDOWN_KEY, today.format(DATEFORMAT));
			return false;
		}
		
		LocalDate countDownToAllowAllowDate = LocalDate.parse(countDownToAllowAllow, DATEFORMAT);
		
        Duration diff = Duration.between(countDownToAllowAllowDate.atStartOfDay(), today.atStartOfDay());

        if ( diff.toDays() < DAYSTOWAIT ) return false;
		
		return true;
		
	}
	
	private static String getAnnouncementURL() {
		String sURL = ANNOUNCEMENT_URL_ROOT;
		String version = getMajorVersion();
		String locale = getActiveUILocale();
		
		sURL += "?";
		
		if ( isValid(version) ) {
			sURL += "version=" + version + "&";
		}
		
		if ( isValid(locale) ) {
			sURL += "locale=" + locale + "&";
		}
		
		return sURL;
	}
	
	private static String getMajorVersion() {
        String version = Macro.getGlobal("c(stata_version)");
        int idx = version.indexOf("."); 
        
        if ( idx > 0 ) {
            version = version.substring(0, idx);
        }
		
		return version;
	}
	
	private static String getActiveUILocale() {
		String locale = Macro.getGlobal("c(locale_ui)");

		return locale;
	}
	
	private static boolean isValid(String s) {
		return ( s != null && ! s.isEmpty() );
	}


	private static AnnouncementUI singleton = null;
 	
	public static void init(WebDataInfo wdi) {
	
		if ( singleton == null ) {
			invokeNewInstance(wdi);
		}
		else {
			UITools.centerOnParent(singleton);
			singleton.setVisible(true);
			singleton.toFront();
		}
	}
	
	private static void invokeNewInstance(final WebDataInfo wdi) {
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

	public static int close(String[] args) {
		
		if ( singleton != null ) {
			singleton.dispose();
			singleton = null;
		}
		
		return 0;
	}

}
