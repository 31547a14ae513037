/*
 * Drives the jdbc load window and its add dialog on a real display against the MariaDB test
 * database of JdbcJobTest, reusing its port, jar, server check and exec helper. Setup, run once,
 * points the host's S_ADO global at the jar's folder, registers and connects the source uishop,
 * and creates two tables. Windows are found by title prefix and Swing components by type and
 * order, mostly on the event thread. Clicks that may open a modal window are queued with
 * invokeLater, so the test thread stays free to wait for that window.
 */
package com.fendanex.plugins.jdbc;

import static com.fendanex.Screens.onEdt;
import static com.fendanex.Screens.waitFor;
import static com.fendanex.Screens.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendanex.Host;
import com.fendanex.Resource;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jdbc load screen and its add dialog, opened as the host does (needs a display: Xvfb) and run
 * against the MariaDB server of .ci/start-mariadb, as JdbcJobTest is.
 */
class StJdbcLoadUITest {

    /**
     * The test database URL; the add dialog test swaps the database name for one that does not
     * exist.
     */
    static final String URL = "jdbc:mariadb://127.0.0.1:" + JdbcJobTest.PORT + "/fendanex_test";
    static final String ADD = " driverclass(org.mariadb.jdbc.Driver) url(" + URL + ") user(fendanex) password(fendanex)";

    @BeforeAll
    static void tables() {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // Once the display check has passed, a missing server or jar fails the class instead of
        // skipping it.
        JdbcJobTest.serverIsUp();
        // the host finds the jar named in jdbc add along its ado-path
        Host.run("global S_ADO " + new File(JdbcJobTest.JAR).getAbsoluteFile().getParent(),
                "jdbc add uishop, jar(mariadb-java-client.jar)" + ADD, "jdbc connect uishop");
        // ui_cars gets two rows with DECIMAL prices; ui_shops stays empty and only needs to be
        // listed.
        JdbcJobTest.exec("DROP TABLE IF EXISTS ui_cars; DROP TABLE IF EXISTS ui_shops;"
                + " CREATE TABLE ui_cars (id INT, make VARCHAR(20), price DECIMAL(8,2)); CREATE TABLE ui_shops (city VARCHAR(20));"
                + " INSERT INTO ui_cars VALUES (1, 'Volvo', 21500.5), (2, 'Fiat', 9900)");
    }

    private static Window window(String title) {
        for (Window w : Window.getWindows()) {
            // Frames and dialogs are matched by title prefix; any other window gets an empty
            // title, which only an empty prefix matches.
            String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof JDialog ? ((JDialog) w).getTitle() : "";
            if (w.isShowing() && t.startsWith(title)) return w;
        }
        return null;
    }

    private static Window screen() {
        return window("jdbc load");
    }

    /**
     * Matches the visible text or the tooltip, so icon buttons are found too; it throws instead of
     * returning null, so a missing button fails at once.
     */
    private static JButton button(Container c, String text) {
        for (JButton b : find(c, JButton.class)) if (text.equals(b.getText()) || text.equals(b.getToolTipText())) return b;
        throw new AssertionError("no button " + text);
    }

    @SuppressWarnings("unchecked")
    private static JComboBox<String> sources() {
        // The data source list is the first combo box found in the window.
        return find(screen(), JComboBox.class).get(0);
    }

    private static List<String> sourceNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < sources().getItemCount(); i++) names.add(sources().getItemAt(i));
        return names;
    }

    /** Column {@code col} of the rows that {@code table} shows (0 tables, 1 columns, 2 columns to load). */
    private static List<String> rows(int table, int col) {
        // The index follows find's order: 0 is the tables list, 1 its columns, 2 the columns to
        // load.
        JTable t = find(screen(), JTable.class).get(table);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < t.getRowCount(); i++) rows.add(String.valueOf(t.getValueAt(i, col)));
        return rows;
    }

    private static void select(int table, String value, int col) throws Exception {
        onEdt(() -> {
            JTable t = find(screen(), JTable.class).get(table);
            // The value must be present in the column, since the row to select is its position
            // there.
            int row = rows(table, col).indexOf(value);
            t.setRowSelectionInterval(row, row);
            return null;
        });
    }

    private static void type(JTextField field, String text) throws Exception {
        onEdt(() -> {
            field.setText(text);
            return null;
        });
    }

    /** Clicks later on the event thread: the click may open a modal window. */
    private static void click(JButton b) {
        // Returning at once lets the test thread go on to wait for a modal window while the click
        // holds the event thread.
        EventQueue.invokeLater(b::doClick);
    }

    /** Waits for the message box that the screens show, closes it and gives its text. */
    private static String message() throws Exception {
        // Finds the message window by its title prefix; setting the pane's value to OK closes it.
        waitFor(() -> window("Stata") != null);
        return onEdt(() -> {
            JOptionPane pane = find(window("Stata"), JOptionPane.class).get(0);
            pane.setValue(JOptionPane.OK_OPTION);
            return String.valueOf(pane.getMessage());
        });
    }

    /**
     * Runs the given commands first, then opens the screen and waits until it shows.
     */
    private static String open(String... sourcesFirst) throws Exception {
        Host.run(sourcesFirst);
        String out = Host.run("javacall com.fendanex.plugins.jdbc.StJdbc startLoadGUI");
        assertEquals(0, Host.rc, out);
        waitFor(() -> screen() != null);
        return out;
    }

    @Test
    void listsTablesAndColumnsAndHandsOnTheLoad() throws Exception {
        open("clear", "jdbc add uiother, jar(mariadb-java-client.jar)" + ADD);
        // The list starts with an empty entry ahead of the named sources.
        waitFor(() -> sourceNames().containsAll(List.of("", "uishop", "uiother")));

        // choosing a data source connects and lists its tables
        onEdt(() -> {
            sources().setSelectedItem("uishop");
            return null;
        });
        assertTrue(onEdt(() -> rows(0, 1)).containsAll(List.of("ui_cars", "ui_shops")), onEdt(() -> rows(0, 1)).toString());
        // The filter ignores case, so UI_C keeps ui_cars and drops ui_shops.
        type(find(screen(), JTextField.class).get(0), "UI_C");
        assertEquals(List.of("ui_cars"), onEdt(() -> rows(0, 1)));

        // a table's columns, narrowed by the columns filter
        select(0, "ui_cars", 1);
        waitFor(() -> rows(1, 0).equals(List.of("id", "make", "price")));
        type(find(screen(), JTextField.class).get(1), "PRI");
        assertEquals(List.of("price"), onEdt(() -> rows(1, 0)));

        // another host command leaves the screen as it is
        Host.run("local unrelated 1");
        // An unrelated command must not reset the chosen source or the filtered columns.
        assertEquals("uishop", onEdt(() -> sources().getSelectedItem()));
        assertEquals(List.of("price"), onEdt(() -> rows(1, 0)));

        // OK hands on connect and load for the chosen columns, which the host runs
        select(1, "price", 0);
        onEdt(() -> {
            // The > button moves the selected column into the list of columns to load.
            button(screen(), ">").doClick();
            return null;
        });
        String out = Host.printed(printed -> {
            click(button(screen(), Resource.getUIEX("BTN_OK")));
            // Waits up to about 10 seconds for the host to print the load count.
            for (int i = 0; i < 100 && !printed.get().contains("loaded)"); i++) Thread.sleep(100);
        });
        // The host echoes both commands it runs, with the SELECT built from the chosen table and
        // column.
        assertTrue(out.contains(". jdbc connect uishop\n. jdbc load, exec(\"SELECT price FROM ui_cars\")\n(2 observations loaded)"), out);
        assertTrue(Host.run("list", "clear").contains("21500.50"));
        assertEquals(null, screen());
    }

    @Test
    void addDialogTriesTheSourceAndHandsOnJdbcAdd() throws Exception {
        // Removes a uinew source if one exists; capture keeps a missing source from failing the
        // step.
        open("capture jdbc remove uinew");
        click(button(screen(), Resource.getUIEX("+")));
        waitFor(() -> window("jdbc add") != null);
        Window dialog = window("jdbc add");

        // the jar comes through the file chooser
        click(button(dialog, Resource.getUIEX("BTN_OPEN")));
        waitFor(() -> window("Open") != null);
        onEdt(() -> {
            JFileChooser fc = find(window("Open"), JFileChooser.class).get(0);
            fc.setSelectedFile(new File(JdbcJobTest.JAR).getAbsoluteFile());
            fc.approveSelection();
            return null;
        });
        List<JTextField> fields = onEdt(() -> find(dialog, JTextField.class));
        // The driver class field becomes enabled only after a jar is chosen.
        waitFor(() -> fields.get(2).isEnabled());
        type(fields.get(0), "uinew");
        type(fields.get(2), "org.mariadb.jdbc.Driver");
        // A database that does not exist makes the trial connection fail.
        type(fields.get(3), URL.replace("fendanex_test", "no_such_db"));
        type(fields.get(4), "fendanex");
        type(onEdt(() -> find(dialog, JPasswordField.class).get(0)), "fendanex");

        // a URL that does not connect gets the dialog's message, and the dialog stays
        click(button(dialog, Resource.getUIEX("BTN_OK")));
        assertTrue(message().startsWith("Could not connect to DSN"));
        assertTrue(onEdt(dialog::isShowing));

        type(fields.get(3), URL);
        String out = Host.printed(printed -> {
            click(button(dialog, Resource.getUIEX("BTN_OK")));
            waitFor(() -> sourceNames().contains("uinew"));
        });
        assertTrue(out.contains(". jdbc add uinew, jar(\"mariadb-java-client.jar\")  driverclass(\"org.mariadb.jdbc.Driver\") url(\"" + URL
                + "\") user(\"fendanex\") password(\"fendanex\")"), out);
        // The add prints no r() results.
        assertFalse(out.contains("\nr("), out);

        // "-" removes the chosen source
        onEdt(() -> {
            sources().setSelectedItem("uinew");
            button(screen(), Resource.getUIEX("-")).doClick();
            return null;
        });
        waitFor(() -> !sourceNames().contains("uinew"));
        click(button(screen(), Resource.getUIEX("BTN_CANCEL")));
        waitFor(() -> screen() == null);
    }
}
