/*
 * Drives the FRED browser end to end through the host's command runner. One FredServer is started
 * before all tests, and its URL and a temporary prefs file are handed over as system properties
 * before any window opens. Each test sends javacall commands through Host.run, polls Swing state
 * with waitFor, and reads or changes components only inside onEdt. Buttons, frames and panes are
 * found by their localized Resource.getUIEX texts and by walking the component tree by type, not
 * by component names. The browser and the fredkey setting are shared between tests, so each test
 * closes the browser before it returns.
 */
package com.fendanex.plugins.fred;

import static com.fendanex.Screens.onEdt;
import static com.fendanex.Screens.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendanex.Fendanex;
import com.fendanex.Host;
import com.fendanex.Resource;

import fredserver.FredServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The FRED browser and its dialogs, opened and driven as the host does, against the replacement FRED server (needs a display: Xvfb). */
class FredMainUITest {

    /**
     * The key the server accepts. It is set through `set fredkey` in open, and checked back in the
     * settings after the key dialog.
     */
    static final String KEY = "abcdefghijklmnopqrstuvwxyz012345";
    /**
     * Prefix of every browser command: the method name, such as init or close, follows the
     * trailing space.
     */
    static final String UI = "javacall com.fendanex.plugins.fred.FredMainUI ";

    /**
     * Shared by all tests: started once before them and stopped once after.
     */
    static FredServer server;

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        // The URL is read back from the started server, so the browser talks to this instance
        // whatever address it got.
        server = FredServer.start(0, null);
        System.setProperty("fred.url", server.url());
        // The prefs file sits in the fresh temp dir, so nothing saved outside this run can let
        // init skip the key dialog.
        System.setProperty("fendanex.prefs", dir.resolve("prefs.properties").toString()); // no key saved yet
    }

    @AfterAll
    static void stop() {
        server.stop();
        System.clearProperty("fred.url");
        System.clearProperty("fendanex.prefs");
        // The key dialog test stores the key through the shared state, so it is removed here and
        // does not carry over to other test classes.
        Fendanex.state().settings.remove("fredkey");
    }

    /** The showing window of that class (plug-in classes come from the plug-in class loader: compared by name). */
    private static Window window(String className) {
        // Returns the first showing match or null, and never waits. Callers poll it with waitFor
        // until a dialog appears or goes.
        for (Window w : Window.getWindows())
            if (w.isShowing() && w.getClass().getSimpleName().equals(className)) return w;
        return null;
    }

    /**
     * Finds a frame by its localized title, the same resource text the UI sets, and returns null
     * when none is showing.
     */
    private static Frame frame(String titleKey) {
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && Resource.getUIEX(titleKey).equals(f.getTitle())) return f;
        return null;
    }

    private static Frame browser() {
        return frame("FRED_TITLE");
    }

    /**
     * Depth first: a child is added before its own descendants, so list order follows the
     * container tree. Tests rely on this with get(0) and with the second-to-last table. Only
     * showing components are collected, so a pane hidden behind the combo box adds nothing.
     */
    private static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> into = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && child.isShowing()) into.add(type.cast(child));
            if (child instanceof Container) into.addAll(find((Container) child, type));
        }
        return into;
    }

    /** Clicks the button later: a modal dialog that it opens must not block the test. */
    private static void click(Container c, String key) throws Exception {
        // Matches the button's text against the localized string for key. The lookup runs on the
        // event thread, and only the click itself is queued.
        AbstractButton button = onEdt(() -> {
            for (AbstractButton b : find(c, AbstractButton.class))
                if (b.getText().equals(Resource.getUIEX(key))) return b;
            return null;
        });
        EventQueue.invokeLater(button::doClick);
    }

    /** A mouse press on a row, as the user's: the screens enable their buttons on it. */
    private static void press(JTable t, int row, int modifiers) {
        // The point is two pixels inside the row's first cell, so it falls in that row rather than
        // on its border.
        Rectangle r = t.getCellRect(row, 0, true);
        // The press carries BUTTON1_DOWN_MASK and the release does not, as in a real click. The
        // extra modifiers go on both events, so SHIFT extends the selection.
        t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                modifiers | InputEvent.BUTTON1_DOWN_MASK, r.x + 2, r.y + 2, 1, false, MouseEvent.BUTTON1));
        t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                modifiers, r.x + 2, r.y + 2, 1, false, MouseEvent.BUTTON1));
    }

    /** Opens the browser with a key set, at the pane named by tabKey (a browser opened before keeps its pane). */
    private static Frame open(String tabKey) throws Exception {
        // With the key set in the same run, init opens the browser directly rather than the key
        // dialog.
        Host.run("set fredkey " + KEY, UI + "init");
        assertEquals(0, Host.rc);
        waitFor(() -> browser() != null);
        Frame frame = browser();
        onEdt(() -> {
            // The first combo box picks the pane, by its localized item.
            find(frame, JComboBox.class).get(0).setSelectedItem(Resource.getUIEX(tabKey));
            return null;
        });
        // A showing text field means the chosen pane has been built.
        waitFor(() -> !find(frame, JTextField.class).isEmpty());
        return frame;
    }

    private static List<String> column(JTable t) {
        List<String> ids = new ArrayList<>();
        // Column 0 holds the ids: series ids in the search table, release dates in the calendar.
        for (int i = 0; i < t.getRowCount(); i++) ids.add(String.valueOf(t.getValueAt(i, 0)));
        return ids;
    }

    @Test
    void searchesAddsAndHandsOnTheImport() throws Exception {
        // On a headless JVM the test is skipped, not failed.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");

        Host.run("clear"); // no data in memory: Import asks nothing
        Frame frame = open("FRED_MAIN_SELECT_SEARCH_FRED");
        onEdt(() -> {
            find(frame, JTextField.class).get(0).setText("unemployment");
            return null;
        });
        click(frame, "FRED_BTN_SEARCH");
        JTable series = onEdt(() -> find(frame, JTable.class).get(0));
        // The search answers asynchronously; for this query the server returns three series.
        waitFor(() -> series.getRowCount() == 3);
        assertEquals(List.of("UNRATE", "ICSA", "UNRATENSA"), onEdt(() -> column(series))); // by popularity

        onEdt(() -> {
            // A plain press on row 0, then a shift press on row 1, selects rows 0 to 1, UNRATE and
            // ICSA.
            press(series, 0, 0);
            press(series, 1, InputEvent.SHIFT_DOWN_MASK);
            return null;
        });
        click(frame, "FRED_MAIN_BTN_ADD");
        // Tables come in tree order, so the import list is the second-to-last showing table; two
        // rows mean both selected series were added.
        waitFor(() -> {
            List<JTable> tables = find(frame, JTable.class);
            return tables.get(tables.size() - 2).getRowCount() == 2; // the import list
        });

        // Host.printed captures the host's output while the block runs, and printed.get() returns
        // what has been printed so far, so the wait can end on it.
        String out = Host.printed(printed -> {
            click(frame, "FRED_MAIN_BTN_IMPORT");
            waitFor(() -> window("FredImportUI") != null);
            Window dialog = window("FredImportUI");
            onEdt(() -> {
                // The first field of the import dialog is the start date. The end is left empty,
                // and the command shows it as `.` in daterange.
                find(dialog, JTextField.class).get(0).setText("2019-01-01");
                return null;
            });
            click(dialog, "BTN_OK");
            waitFor(() -> printed.get().contains("\nr(")); // after the echo, the stand-in's answer
        });
        // the stand-in echoes the command; it has no `import fred` (an absent ado-file) of its own
        assertTrue(out.contains(". import fred UNRATE ICSA, daterange(2019-01-01 .)\n"), out);

        Host.run(UI + "close");
        assertEquals(0, Host.rc);
        waitFor(() -> browser() == null);
    }

    @Test
    void keyDialogRejectsABadKeyAndSetsAGoodOne() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");

        // Without a key, init opens the dialog titled by FRED_API_TITLE instead of the browser.
        Fendanex.state().settings.remove("fredkey");
        Host.run(UI + "init");
        waitFor(() -> frame("FRED_API_TITLE") != null);
        Frame keyDialog = frame("FRED_API_TITLE");

        // a malformed key: the server refuses it, the dialog says so and hands nothing on
        onEdt(() -> {
            find(keyDialog, JTextField.class).get(0).setText("badkey");
            return null;
        });
        click(keyDialog, "BTN_OK");
        // A JOptionPane's message dialog is a plain JDialog, hence the simple class name.
        waitFor(() -> window("JDialog") != null);
        JOptionPane message = onEdt(() -> find(window("JDialog"), JOptionPane.class).get(0));
        assertEquals(Resource.getUIEX("FRED_API_KEY_INVALID"), onEdt(message::getMessage));
        onEdt(() -> {
            message.setValue(JOptionPane.OK_OPTION); // closes the message
            return null;
        });
        waitFor(() -> window("JDialog") == null);
        // The refused key must not reach the settings.
        assertNull(Fendanex.state().settings.get("fredkey"));

        // a good key: `set fredkey KEY, permanently` reaches the reader, and the browser opens
        onEdt(() -> {
            find(keyDialog, JTextField.class).get(0).setText(KEY);
            return null;
        });
        click(keyDialog, "BTN_OK");
        waitFor(() -> browser() != null);
        // The setting may be written after the browser shows, so it is polled up to 50 times every
        // 100 ms, five seconds in all.
        for (int i = 0; i < 50 && Fendanex.state().settings.get("fredkey") == null; i++) Thread.sleep(100);
        assertEquals(KEY, Fendanex.state().settings.get("fredkey"));

        Host.run(UI + "close");
        waitFor(() -> browser() == null);
    }

    @Test
    void calendarKeepsItsReleasesOnAnInvalidDateAndDescribeShowsReleaseAndSource() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");

        // Opens at the release calendar pane, whose first two text fields are the start and the
        // end of the date range.
        Frame frame = open("FRED_MAIN_SELECT_SEARCH_RLS_DATE");
        onEdt(() -> {
            List<JTextField> dates = find(frame, JTextField.class);
            dates.get(0).setText("2020-04-01");
            dates.get(1).setText("2020-05-10");
            return null;
        });
        onEdt(() -> { // the breadcrumb Home, before any search: the first page of the range
            // The breadcrumb has no resource key here, so it is matched by part of its text.
            for (JLabel l : find(frame, JLabel.class))
                if (l.getText() != null && l.getText().contains("Home > Release Calendar"))
                    l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                            InputEvent.BUTTON1_DOWN_MASK, 2, 2, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        JTable calendar = onEdt(() -> find(frame, JTable.class).get(0));
        // The server answers this range with eight releases.
        waitFor(() -> calendar.getRowCount() == 8);
        assertEquals("2020-05-08", onEdt(() -> column(calendar).get(0))); // latest first

        // an invalid date: the message, and the releases shown stay
        onEdt(() -> {
            // Month 13 and day 45 make the start date invalid.
            find(frame, JTextField.class).get(0).setText("2020-13-45");
            return null;
        });
        click(frame, "FRED_BTN_SEARCH");
        waitFor(() -> window("JDialog") != null);
        JOptionPane message = onEdt(() -> find(window("JDialog"), JOptionPane.class).get(0));
        assertEquals(Resource.getUIEX("FRED_MSGBOX_INVALID_DATE"), onEdt(message::getMessage));
        onEdt(() -> {
            message.setValue(JOptionPane.OK_OPTION);
            return null;
        });
        // No event marks that the table stayed unchanged, so a fixed second gives any late reload
        // time to show before the count is checked.
        Thread.sleep(1000);
        assertEquals(8, (int) onEdt(calendar::getRowCount));

        // a release's series (2020-04-29: Gross Domestic Product), described
        onEdt(() -> {
            // The press selects row 3. The second event repeats the press with a click count of 2,
            // the double press that opens the release's series.
            press(calendar, 3, 0);
            calendar.dispatchEvent(new MouseEvent(calendar, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON1_DOWN_MASK, 2, calendar.getCellRect(3, 0, true).y + 2, 2, false, MouseEvent.BUTTON1));
            return null;
        });
        JTable series = onEdt(() -> find(frame, JTable.class).get(0));
        // The series table takes the calendar's place as the first showing table. It is accepted
        // only once it is another object, showing and holding its one series.
        waitFor(() -> series.isShowing() && series != calendar && series.getRowCount() == 1);
        onEdt(() -> {
            press(series, 0, 0);
            return null;
        });
        click(frame, "FRED_MAIN_BTN_DESCRIBE");
        waitFor(() -> window("FredSeriesUI") != null);
        List<String> labels = onEdt(() -> {
            List<String> texts = new ArrayList<>();
            for (JLabel l : find(window("FredSeriesUI"), JLabel.class)) texts.add(l.getText());
            return texts;
        });
        // Labels come as caption then value in tree order, so each value is the label right after
        // its caption.
        assertEquals("U.S. Bureau of Economic Analysis", labels.get(labels.indexOf(Resource.getUIEX("FRED_SERIES_LBL_SOURCE")) + 1));
        assertEquals("Gross Domestic Product", labels.get(labels.indexOf(Resource.getUIEX("FRED_SERIES_LBL_RELEASE")) + 1));
        onEdt(() -> {
            // Disposed on the event thread; close only closes the browser.
            window("FredSeriesUI").dispose();
            return null;
        });

        Host.run(UI + "close");
        waitFor(() -> browser() == null);
    }
}
