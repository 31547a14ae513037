/*
 * Checks for a web announcement in the background and shows it in a single shared dialog when the
 * saved preferences allow it. `doBackgroundStartupJob` runs on a new thread and passes these gates
 * in order: the first-run delay, the never-show preference, a successful load from the built URL,
 * the message checks, and any saved re-show date for that message key. `forceAnnouncement` skips
 * every gate. Both paths end in `init`, which builds the dialog once on the event thread, or
 * brings the existing one back. `close` disposes of that dialog.
 */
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

/**
 * Stata main entry point for announcements.
 */
public class Announcement {

    //////////////////////////////////////////////
    // Constants
    //////////////////////////////////////////////
    static final String ANNOUNCEMENT_URL_ROOT  =  "https://www.fendanex.com/announce/result.php";
    /**
     * Section under which every preference here is read or written, including the per-message date
     * stored under the key from `getMessageKey`.
     */
    static final String PREF_SECTION = "Announcements";

    static final String NEVERSHOW_KEY = "never-show-status";

    static final String REMINDER_KEY = "reminder-days";
    static final String REMINDER_DEFAULT = "30"; 

    // Delayed auto-show on first run
    static final String COUNTDOWN_KEY = "system-start-date";
    /**
     * Minimum whole days between the recorded first-run date and today; because the test is `<`, a
     * value of 2 first allows the job two days after first run.
     */
    static final Integer DAYSTOWAIT = 2;

    private static final String _DATEFMT = "ddMMMyyyy";
    /**
     * Used both to write and to parse saved dates, so stored countdown and per-message dates must
     * match this pattern or parsing throws `DateTimeParseException`.
     */
    final static  DateTimeFormatter DATEFORMAT = DateTimeFormatter.ofPattern(_DATEFMT);

 
    //////////////////////////////////////////////
    // Standalone UI Testing
    //////////////////////////////////////////////
    public static void main(String args[]) {

        doBackgroundStartupJob();

    }

    /**
     * Uses the first argument untrimmed as the URL when it has non-blank text; with null, empty or
     * blank arguments it falls back to the URL built from version and locale.
     */
    public static int  forceAnnouncement (String [] args) {
        String url = getAnnouncementURL();
        if (null != args) { 
            if (args.length > 0) {
                if (!args[0].trim().isEmpty()) {
                    url = args[0];
                }
            }
        }
        forceAnnouncement(url);
        // Returns 0 as soon as the thread starts, so the code does not reflect whether loading or
        // showing succeeded.
        return 0;
    }

    public static int  doBackgroundStartupJob (String [] args) {
        doBackgroundStartupJob();
        return 0;
    }


    /**
     * Loads the announcement from the given URL and shows it
     * without checking any preferences.
     * Convenience API for calling from Stata command line.
     */
    private static void forceAnnouncement(String theURL) {

        // Loading runs off the calling thread; an `IOException` is only written through
        // `errorDebug`, and no dialog appears.
        Thread t = new Thread(() -> {

            WebDataInfo wdi = new WebDataInfo();
            try {
                wdi.loadAddData(theURL);
                init(wdi);
            } catch (IOException e) {
                SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n");
            }
        });

        t.start();

    }
    

    /**
	 * Main entrypoint for processing announcements.
	 * 
	 */ 
	private static void doBackgroundStartupJob () {

		Thread t = new Thread(() -> {

            // Runs before any other check; on the first call it records today's date and stops the
            // job.
            if (!hasPassedStartDelay()) {
                return;
            }

            // The default "false" lets a missing preference continue; `Boolean.parseBoolean` stops
            // only on "true" in any letter case.
            String neverShow = Preference.getSavedPref(PREF_SECTION, NEVERSHOW_KEY, String.valueOf(false));
            
            // neverShow is enough so just return...
            if (Boolean.parseBoolean(neverShow)) {
                return;
            }

            WebDataInfo wdi = new WebDataInfo();
            try {
				wdi.loadAddData(getAnnouncementURL());
                // A load that reports no success ends the job quietly, before any message checks.
                if (!wdi.success_status) {
                    return;
                }
                // If this user does not qualify we are done.
                if (!wdi.isMessageExpired() && wdi.isMessageForThisUser()) {
                    String  key = wdi.getMessageKey();
                    // An empty result means no date was ever saved for this message key, so it is
                    // shown now.
                    String  pref = Preference.getSavedPref(PREF_SECTION, key, "");
                    
                    if (pref.isEmpty()) {
                        init(wdi);
                    } else { 
                        // Re-show once the saved date has been reached
                        LocalDate today = LocalDate.now();
                        LocalDate expDate = LocalDate.parse(pref, DATEFORMAT);
                        // The difference is saved date minus today. A saved date three days ahead
                        // gives 3 and the message is skipped; a date of today or earlier gives 0
                        // or less and it is shown.
                        Duration diff = Duration.between(today.atStartOfDay(), expDate.atStartOfDay());
                        if (diff.toDays() <= 0) {
                            init(wdi);                            
                        }
                    }
                }
                
            } catch (IOException e) { 
                SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n");
            
            } catch (java.time.format.DateTimeParseException e) { 
                // malformed saved date: show nothing
            }
        });

        t.start();
	}

    // -----------------------------------------------
    // Only Do job for a miminum of N days
    // from first time run.
    private static boolean hasPassedStartDelay() {
        // Get current date.
        LocalDate today = LocalDate.now();

        String countDownToAllowAllow = Preference.getSavedPref(PREF_SECTION, COUNTDOWN_KEY, "");
        if (countDownToAllowAllow.isEmpty()) {
            // Storing today's date and returning false means nothing is shown on the first run.
            Preference.setSavedPref(PREF_SECTION, COUNTDOWN_KEY, today.format(DATEFORMAT));
            return false;
        }
        
        LocalDate countDownToAllowAllowDate = LocalDate.parse(countDownToAllowAllow, DATEFORMAT);
        Duration diff = Duration.between(countDownToAllowAllowDate.atStartOfDay(), today.atStartOfDay());
        // A date recorded one day ago gives 1, below 2, so the result is false; two days ago gives
        // 2 and the method returns true.
        if (diff.toDays() < DAYSTOWAIT) {
            return false;
        }
        return true;
    }

    /**
     * Constructs the announcement URL from the Stata major version
     * and the UI locale.
     * 
     * @return The URL string
     */
    private static String getAnnouncementURL() {

        String sURL = ANNOUNCEMENT_URL_ROOT;

        String version = getMajorVersion();
        String locale = getActiveUILocale();
        
        // The URL always ends in "?" or "&": both values give ROOT?version=V&locale=L&, and
        // neither gives ROOT?.
        sURL += "?";

        if (isValid(version)) {
            sURL += "version=" + version +"&";
        }
        if (isValid(locale)) {
            sURL += "locale=" + locale +"&";
        }

        return sURL;
    }
    

    private static String getMajorVersion() {
        String version = Macro.getGlobal("c(stata_version)");
        // "15.1" has its dot at 2 and becomes "15"; text with no dot, or with a dot at position 0,
        // is returned whole.
        int idx = version.indexOf(".");
        if (idx > 0) {
            version = version.substring(0, idx);
        }
        return version;
    }

    private static String getActiveUILocale() {
        return Macro.getGlobal("c(locale_ui)");
    }

    private static boolean isValid(String s) {
        return s != null  && !s.isEmpty();
    }



    //////////////////////////////////////////////
    // U-I Handling
    //////////////////////////////////////////////

    private static AnnouncementUI singleton = null;
    
    /**
     * Standard launcher for dialog.
     */
    public static void init(WebDataInfo wdi) {
        
        // A second call reuses the existing window, re-centring and raising it instead of building
        // another.
        if (singleton == null) {
            invokeNewInstance(wdi);
        }
        else {
            // already launched
            UITools.centerOnParent(singleton);
            singleton.setVisible(true);
            singleton.toFront();
        }
    }
    
    private static void invokeNewInstance(final WebDataInfo wdi) {

        try {
            
            // Check that Stata is running on a supported platform
            Utils.checkPlatformSupport();
            
            // The dialog is built and shown on the AWT event thread, and `singleton` is assigned
            // there. If `checkPlatformSupport` throws, nothing is queued and the error only goes
            // to `errorDebug`.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    singleton = new AnnouncementUI(wdi);
                    UITools.centerOnParent(singleton);
                    singleton.setVisible(true);
                    singleton.toFront();
                }
            });
        } catch (Exception  e) {
            SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e)+"\n");
        }
    }

    /**
     * Closes the announcement UI if it is currently opened.
     */
    public static int close(String args[]) {
        // Clearing the reference after `dispose` lets the next `init` build a fresh dialog.
        if (null !=singleton) {
            singleton.dispose();
            singleton = null;
        }
        return 0;
    }    

}
