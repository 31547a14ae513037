/*
 * Fetches announcements from a local announcement server that serves a temporary file, and shows
 * them as the host does. Each test starts as a fresh user: the stored preferences are cleared, the
 * serial is set and a message is served that expires a year ahead. Commands go through Host.run or
 * job, the dialog is read and clicked through onEdt, and the results are checked in the saved
 * preferences. The tests cover forced display, the remind and disable choices, the startup delay
 * and skip rules, and missing pages or a missing server.
 */
package com.fendanex.plugins.announcements;

import static com.fendanex.Screens.onEdt;
import static com.fendanex.Screens.waitFor;
import static com.fendanex.Screens.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import announceserver.AnnounceServer;
import com.fendanex.Host;
import com.fendanex.Resource;
import com.fendanex.sfi.util.Preference;
import com.sun.net.httpserver.HttpServer;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The announcements, fetched from the local announcement server and shown as the host does (needs a display: Xvfb). */
class AnnouncementTest {

    /**
     * Ends in a space so that a method name can be appended directly.
     */
    static final String CLASS = "javacall com.fendanex.plugins.announcements.Announcement ";
    static final String SECTION = "Announcements";
    /**
     * Two-digit day, month abbreviation and four-digit year with no separators, used both in the
     * directives and in the stored dates.
     */
    static final DateTimeFormatter DATES = DateTimeFormatter.ofPattern("ddMMMyyyy");

    static Path file;
    static HttpServer server;
    static String url;

    @BeforeAll
    static void serve() throws IOException {
        // When headless, the whole class is skipped and server stays null, which stop checks for.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        file = Files.createTempFile("announcement", ".txt");
        // Port 0 lets the system choose a free port. The URL is built from the port actually bound
        // and passed to the plugin through a system property.
        server = AnnounceServer.start(0, file);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + AnnounceServer.PATH;
        System.setProperty("fendanex.ui.ANNOUNCEMENT_POPUP_URL", url);
    }

    @AfterAll
    static void stop() throws IOException {
        if (server == null) return;
        server.stop(0);
        Files.deleteIfExists(file);
        System.clearProperty("fendanex.ui.ANNOUNCEMENT_POPUP_URL");
    }

    @BeforeEach
    void freshUser() throws IOException {
        // Clears every preference these tests write. msg:7 holds the state of message 7.
        for (String key : List.of("never-show-status", "reminder-days", "system-start-date", "msg:7"))
            Preference.deleteSavedPref(SECTION, key);
        Host.run("set serial 401806358120");
        // By default the message expires a year ahead, so it expires only in tests that change its
        // directives.
        announce("[expiration:" + LocalDate.now().plusYears(1).format(DATES) + "]");
    }

    @AfterEach
    void closeIt() throws Exception {
        // Closing after each test and waiting for the dialog to go keeps one test's window out of
        // the next.
        Host.run(CLASS + "close");
        waitFor(() -> dialog() == null);
    }

    /** Serves message 7 with these directives before its HTML. */
    static void announce(String... directives) throws IOException {
        // The id 7 ties this message to the msg:7 preference.
        Files.writeString(file, "### test message\n[id:7]\n" + String.join("\n", directives)
                + "\n<html><body><h3>Hello from</h3>\n<p>the local server</p></body></html>\n", StandardCharsets.UTF_8);
    }

    // ---- the window, as the user sees it ----

    static JDialog dialog() {
        // Returns the showing dialog with the announcement title, or null.
        for (Window w : Window.getWindows())
            if (w.isShowing() && w instanceof JDialog && Resource.getUIEX("ANNOUNCEMENT_POPUP_TITLE").equals(((JDialog) w).getTitle()))
                return (JDialog) w;
        return null;
    }

    static String text() {
        Document doc = find(dialog(), JEditorPane.class).get(0).getDocument();
        try {
            // Whitespace is collapsed so the expected text does not depend on the line breaks in
            // the HTML.
            return doc.getText(0, doc.getLength()).replaceAll("\\s+", " ").trim();
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A button by its text; the split and gear buttons hold theirs in a label (the gear's is empty). */
    static JButton button(String key) {
        // A null key gives "", which matches the gear's empty label.
        String label = key == null ? "" : Resource.getUIEX(key);
        for (JButton b : find(dialog(), JButton.class)) {
            // A button with children holds its text in a JLabel, so only a childless button
            // matches on getText, and never for the gear.
            if (label.equals(b.getText()) && b.getComponentCount() == 0 && key != null) return b;
            for (JLabel l : find(b, JLabel.class))
                if (label.equals(l.getText())) return b;
        }
        return null;
    }

    /** Opens a popup button's menu as a click does and clicks the item. */
    static void choose(JButton popupButton, boolean split, String key) throws Exception {
        onEdt(() -> {
            (split ? find(popupButton, JButton.class).get(0) : popupButton).doClick();
            return null;
        });
        onEdt(() -> {
            // Takes the open popup from the menu selection path, so this relies on the click above
            // having left the menu selected.
            MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
            for (MenuElement item : ((JPopupMenu) path[0]).getSubElements())
                if (((AbstractButton) item).getText().equals(Resource.getUIEX(key))) ((AbstractButton) item).doClick();
            // Clearing the selected path closes the popup before later steps.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            return null;
        });
    }

    static void click(String key) throws Exception {
        onEdt(() -> {
            button(key).doClick();
            return null;
        });
    }

    /** Runs a javacall and waits for the thread it starts; afterwards any window it opens is up. */
    static String job(String cmd) throws Exception {
        // Threads alive before the call are noted, so any new thread named Thread-N is taken as
        // the job's worker and joined for up to 15 seconds.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        String out = Host.run(cmd);
        assertEquals(0, Host.rc);
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getName().matches("Thread-\\d+")) t.join(15000);
        // Two empty event-thread tasks let events posted by the worker, and the events those post
        // in turn, run first.
        onEdt(() -> null);
        onEdt(() -> null);
        return out;
    }

    static String pref(String key) {
        return Preference.getSavedPref(SECTION, key, null);
    }

    static String inDays(int days) {
        return LocalDate.now().plusDays(days).format(DATES);
    }

    /**
     * Returns whether the job opened the dialog and closes it afterwards, so checks can run one
     * after another.
     */
    static boolean shows(String startupCmd) throws Exception {
        job(startupCmd);
        boolean shown = onEdt(() -> dialog() != null);
        Host.run(CLASS + "close");
        waitFor(() -> dialog() == null);
        return shown;
    }

    // ---- the jobs ----

    @Test
    void forcedAnnouncementShowsThePageAndRemindsLater() throws Exception {
        // Forcing skips the start-date rules, so no start date is stored.
        Host.run(CLASS + "forceAnnouncement");
        assertEquals(0, Host.rc);
        waitFor(() -> dialog() != null);
        assertEquals("Hello from the local server", onEdt(AnnouncementTest::text));
        assertNull(pref("system-start-date"), "a forced announcement ignores the start delay");

        JButton remind = onEdt(() -> button("ANNOUNCEMENT_POPUP_LBL_REMIND_LATER"));
        // Picking 3 days stores only the choice; the reminder date is stored when Remind later
        // itself is clicked.
        choose(remind, true, "ANNOUNCEMENT_POPUP_LBL_REMIND_DAY_3");
        assertEquals("3", pref("reminder-days"));
        click("ANNOUNCEMENT_POPUP_LBL_REMIND_LATER");
        waitFor(() -> dialog() == null);
        // The stored reminder is today plus the chosen 3 days, in DATES form.
        assertEquals(inDays(3), pref("msg:7"));

        // with the URL in args; "next start" stores an empty date
        Host.run(CLASS + "forceAnnouncement, args(" + url + "?locale=en)");
        waitFor(() -> dialog() != null);
        // "Next start" stores 0 days and an empty reminder date.
        choose(onEdt(() -> button("ANNOUNCEMENT_POPUP_LBL_REMIND_LATER")), true, "ANNOUNCEMENT_POPUP_LBL_REMIND_NEXT_START");
        click("ANNOUNCEMENT_POPUP_LBL_REMIND_LATER");
        waitFor(() -> dialog() == null);
        assertEquals("0", pref("reminder-days"));
        assertEquals("", pref("msg:7"));

        // close disposes it
        Host.run(CLASS + "forceAnnouncement");
        waitFor(() -> dialog() != null);
        Host.run(CLASS + "close");
        assertEquals(0, Host.rc);
        waitFor(() -> dialog() == null);
    }

    @Test
    void dontShowAgainAndDisableFutureAreStored() throws Exception {
        Host.run(CLASS + "forceAnnouncement");
        waitFor(() -> dialog() != null);
        JButton gear = onEdt(() -> button(null));
        choose(gear, false, "ANNOUNCEMENT_POPUP_LBL_DISABLE_FUTURE_ANN");
        // Once future announcements are disabled, Remind later is off.
        assertFalse(onEdt(() -> button("ANNOUNCEMENT_POPUP_LBL_REMIND_LATER").isEnabled()));
        click("ANNOUNCEMENT_POPUP_LBL_DONT_SHOW");
        waitFor(() -> dialog() == null);
        assertEquals("true", pref("never-show-status"));
        // Don't show stores "false" for the message, which the startup test below treats as
        // dismissed.
        assertEquals("false", pref("msg:7"));
    }

    @Test
    void startupWaitsTwoDaysAfterTheFirstStart() throws Exception {
        String startup = CLASS + "doBackgroundStartupJob";
        // The first start records today and shows nothing, and one day later still nothing. The
        // page appears only once the start date is two days back.
        assertFalse(shows(startup));
        assertEquals(inDays(0), pref("system-start-date"));
        Preference.setSavedPref(SECTION, "system-start-date", inDays(-1));
        assertFalse(shows(startup));
        Preference.setSavedPref(SECTION, "system-start-date", inDays(-2));
        job(startup);
        assertEquals("Hello from the local server", onEdt(AnnouncementTest::text));
    }

    @Test
    void startupSkipsExpiredPostponedDismissedDisabledAndOtherSerials() throws Exception {
        String startup = CLASS + "doBackgroundStartupJob";
        // A start date 30 days back puts the startup delay out of the way for every check below.
        Preference.setSavedPref(SECTION, "system-start-date", inDays(-30));

        // Expired yesterday hides the message, while expiring today still shows it.
        announce("[expiration:" + inDays(-1) + "]");
        assertFalse(shows(startup), "expired yesterday");
        announce("[expiration:" + inDays(0) + "]");
        assertTrue(shows(startup), "expires today");

        announce("[expiration:" + inDays(10) + "]");
        // A reminder date tomorrow hides the message, and one of today shows it.
        Preference.setSavedPref(SECTION, "msg:7", inDays(1));
        assertFalse(shows(startup), "reminder tomorrow");
        Preference.setSavedPref(SECTION, "msg:7", inDays(0));
        assertTrue(shows(startup), "reminder today");
        Preference.setSavedPref(SECTION, "msg:7", "false");
        assertFalse(shows(startup), "dismissed");
        Preference.deleteSavedPref(SECTION, "msg:7");

        Preference.setSavedPref(SECTION, "never-show-status", "true");
        assertFalse(shows(startup), "announcements disabled");
        Preference.deleteSavedPref(SECTION, "never-show-status");

        // snlist restricts the message to the listed serial endings: the current serial ends in 0
        // and is excluded, then one ending in 3 is set.
        announce("[expiration:" + inDays(10) + "]", "[snlist:1,2,3]");
        assertFalse(shows(startup), "serial number ends in 0");
        Host.run("set serial 401806358123");
        assertTrue(shows(startup), "serial number ends in 3");
    }

    @Test
    void missingPageOrServerShowsNothing() throws Exception {
        Preference.setSavedPref(SECTION, "system-start-date", inDays(-30));
        // With the served file gone, the server answers 404.
        Files.delete(file);
        String out = job(CLASS + "doBackgroundStartupJob");
        assertFalse(onEdt(() -> dialog() != null), "404 at startup");
        // "rror" matches both "Error" and "error".
        assertFalse(out.contains("rror"), out);

        int closed;
        // Binding and then closing a socket gives a port with nothing listening, for the no-server
        // case.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        out = job(CLASS + "forceAnnouncement, args(http://127.0.0.1:" + closed + "/announcement.txt)");
        assertFalse(onEdt(() -> dialog() != null), "no server");
        assertFalse(out.contains("rror"), out);

        // forced, a 404 page shows its response code, with the buttons off
        job(CLASS + "forceAnnouncement, args(" + url + ")");
        assertTrue(onEdt(AnnouncementTest::text).contains("response code: 404"), onEdt(AnnouncementTest::text));
        // On the 404 page, Don't show is disabled as well.
        assertFalse(onEdt(() -> button("ANNOUNCEMENT_POPUP_LBL_DONT_SHOW").isEnabled()));
    }
}
