/*
 * Finds the Tables Builder's windows and widgets by their titles, tooltips and texts from
 * Resource.getUIEX, because the screen's classes cannot be named directly. Swing access goes
 * through onEdt, which runs a block on the event thread and returns its value, while waitFor polls
 * a condition until it holds. The single test loads a small dataset and runs table so that a
 * layout exists. It then opens the builder, clears the layout by a host command, adds terms, edits
 * one in the modal term dialog, and closes and reopens the screen. After each step it checks the
 * listed terms, the text preview and CollectAPI's layout command.
 */
package com.fendanex.plugins.tables;

import static com.fendanex.Screens.onEdt;
import static com.fendanex.Screens.waitFor;
import static com.fendanex.Screens.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendanex.Host;
import com.fendanex.Resource;
import com.fendanex.collect.CollectAPI;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.util.Preference;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.RepaintManager;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The Tables Builder, opened and driven as the host does (needs a display: Xvfb). The screen's classes
 * come from the plug-in loader, so it is reached through Swing types, texts and the host's collect API.
 */
class TablesGuiTest {

    private static Window window(String title) {
        // Only showing JFrames and JDialogs can match, since every other Window gets a null title
        // and is skipped. It returns null when none is showing, which the waitFor conditions below
        // rely on.
        for (Window w : Window.getWindows()) {
            String t = w instanceof JFrame ? ((JFrame) w).getTitle() : w instanceof JDialog ? ((JDialog) w).getTitle() : null;
            if (w.isShowing() && t != null && t.startsWith(title)) return w; // the frame adds "(busy)"
        }
        return null;
    }

    private static JFrame frame() {
        // This is null while the builder is closed, so frame() == null is how the test sees the
        // screen go away.
        return (JFrame) window(Resource.getUIEX("TABLES_TITLE"));
    }

    private static JButton button(Container c, String tooltipKey, String textKey) {
        // When tooltipKey is non-null only tooltips are compared; otherwise textKey is matched
        // against button text. It returns null if nothing matches.
        for (JButton b : find(c, JButton.class))
            if (tooltipKey != null ? Resource.getUIEX(tooltipKey).equals(b.getToolTipText()) : Resource.getUIEX(textKey).equals(b.getText()))
                return b;
        return null;
    }

    /** The term panels (those with a popup menu) in the pane titled by {@code key}. */
    private static List<JPanel> terms(String key) {
        // The rows and columns panes are told apart only by their titled border text, so they are
        // found again on every call.
        for (JScrollPane p : find(frame(), JScrollPane.class))
            if (p.getBorder() instanceof TitledBorder && ((TitledBorder) p.getBorder()).getTitle().equals(Resource.getUIEX(key))) {
                List<JPanel> out = new ArrayList<>();
                // Of all panels in the pane, only term panels carry a popup menu; the others are
                // layout containers.
                for (JPanel t : find(p, JPanel.class))
                    if (t.getComponentPopupMenu() != null) out.add(t);
                return out;
            }
        return List.of();
    }

    private static String text(JPanel term) {
        // A term panel's first label holds the term's text.
        return find(term, JLabel.class).get(0).getText();
    }

    private static String preview() {
        // The first text area is the preview, which exists because the test turns on the
        // textpreview preference.
        return find(frame(), JTextArea.class).get(0).getText();
    }

    /** Selects the dimension with label {@code dim} and the levels at the given indices, then clicks "+". */
    private static void add(String dim, int[] levels, String tooltipKey) throws Exception {
        onEdt(() -> {
            // List 0 holds the dimensions and list 1 the levels of the selected one. An empty
            // levels array selects none, which the test later sees as a term with all levels, as
            // in "(sex)".
            List<JList> lists = find(frame(), JList.class);
            JList dims = lists.get(0);
            for (int i = 0; i < dims.getModel().getSize(); i++)
                if (dims.getModel().getElementAt(i).toString().equals(dim)) dims.setSelectedIndex(i);
            lists.get(1).setSelectedIndices(levels);
            button(frame(), tooltipKey, null).doClick();
            return null;
        });
    }

    /** Opens the term dialog from the term's Edit item (the dialog is modal: it is opened later). */
    private static JDialog edit(JPanel term) throws Exception {
        // invokeLater is used rather than onEdt because clicking Edit opens a modal dialog, and
        // waiting on that click would block until the dialog closed.
        EventQueue.invokeLater(() -> ((JMenuItem) term.getComponentPopupMenu().getComponent(0)).doClick());
        waitFor(() -> window(Resource.getUIEX("TABLES_LBL_MODIFY_TERM")) != null);
        return (JDialog) window(Resource.getUIEX("TABLES_LBL_MODIFY_TERM"));
    }

    /** Sets the check box of the row labelled {@code label} in the dialog's dimension table, then OK. */
    private static void check(JDialog dialog, String label, boolean checked) throws Exception {
        onEdt(() -> {
            // Column 0 holds the check box and column 1 the dimension label.
            JTable dims = find(dialog, JTable.class).get(0);
            for (int i = 0; i < dims.getRowCount(); i++)
                if (dims.getValueAt(i, 1).toString().equals(label)) dims.setValueAt(checked, i, 0);
            return null;
        });
    }

    private static void ok(JDialog dialog) throws Exception {
        onEdt(() -> {
            button(dialog, null, "BTN_OK").doClick();
            return null;
        });
        // The OK click may close the dialog later, so the test waits before reading the layout.
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    void buildsTheLayoutAndEditsATerm() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // The preference enables the text preview that preview() reads.
        Preference.setSavedPref("tablesbuilder", "textpreview", "true");

        Data.clear();
        Data.addVarByte("sex");
        Data.addVarByte("agegrp");
        Data.setVarLabel(1, "Sex");
        Data.setObsTotal(5);
        // Column 0 feeds sex and column 1 feeds agegrp. Sex thus takes the levels 1 and 2 and
        // agegrp takes 1, 2 and 3, as the previews show, for example "sex[1 2]".
        double[][] values = { { 1, 1 }, { 2, 3 }, { 1, 2 }, { 2, 1 }, { 1, 3 } };
        for (int i = 0; i < values.length; i++) {
            Data.storeNum(1, i + 1, values[i][0]);
            Data.storeNum(2, i + 1, values[i][1]);
        }
        Host.run("table sex agegrp");
        assertEquals(0, Host.rc);

        Host.run("javacall com.fendanex.plugins.tables.TablesGui init");
        assertEquals(0, Host.rc);
        waitFor(() -> frame() != null);
        // The dimension list shows the variable label "Sex" for the first variable and the name
        // "agegrp" for the second, which has no label.
        assertEquals(List.of("Sex", "agegrp"), onEdt(() -> {
            JList<?> dims = find(frame(), JList.class).get(0);
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < dims.getModel().getSize(); i++) shown.add(dims.getModel().getElementAt(i).toString());
            return shown;
        }));
        waitFor(() -> terms("TABLES_LBL_ROWS").size() == 1 && terms("TABLES_LBL_COLUMNS").size() == 1);
        assertTrue(onEdt(TablesGuiTest::preview).startsWith("Rows:    sex[1 2]\n"), onEdt(TablesGuiTest::preview));

        // a command run by the host that changes the collection reaches the screen, on the event thread only
        List<String> offEdt = new CopyOnWriteArrayList<>();
        // The replacement manager records any component marked for repaint off the event thread.
        // Passing null afterwards puts back the default manager.
        RepaintManager.setCurrentManager(new RepaintManager() {
            @Override
            public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                if (!EventQueue.isDispatchThread()) offEdt.add(c.getClass().getName());
                super.addDirtyRegion(c, x, y, w, h);
            }
        });
        // The clear runs on the host's thread, so any screen update it causes must be passed to
        // the event thread for offEdt to stay empty.
        Host.run("quietly collect layout, clear");
        RepaintManager.setCurrentManager(null);
        assertEquals(List.of(), offEdt);
        assertEquals(0, onEdt(() -> terms("TABLES_LBL_ROWS").size() + terms("TABLES_LBL_COLUMNS").size()));
        assertEquals("", onEdt(TablesGuiTest::preview));
        assertNull(CollectAPI.getLayoutCommand("Table"));

        // sex (all levels) into the rows, agegrp levels 1 and 3 into the columns
        add("Sex", new int[0], "TABLES_TOOLTIP_ADD_SELECTED_TO_ROWS");
        // Indices 0 and 2 select the first and third levels, 1 and 3, which gives agegrp[1 3].
        add("agegrp", new int[] { 0, 2 }, "TABLES_TOOLTIP_ADD_SELECTED_TO_COLUMNS");
        assertEquals("collect layout (sex) (agegrp[1 3])", CollectAPI.getLayoutCommand("Table"));
        assertEquals("Rows:    sex[1 2]\nColumns: agegrp[1 3]\nTables:  ", onEdt(TablesGuiTest::preview));
        assertEquals(1, onEdt(() -> terms("TABLES_LBL_ROWS").size()));

        // the term dialog: checking agegrp makes the row term an interaction
        JDialog dialog = edit(onEdt(() -> terms("TABLES_LBL_ROWS").get(0)));
        check(dialog, "agegrp", true);
        ok(dialog);
        assertEquals("collect layout (sex#agegrp) (agegrp[1 3])", CollectAPI.getLayoutCommand("Table"));
        // The row term becomes the interaction sex#agegrp, and the preview expands it with every
        // agegrp level, [1 2 3], not just the column selection.
        assertTrue(onEdt(TablesGuiTest::preview).startsWith("Rows:    sex[1 2]#agegrp[1 2 3]\n"), onEdt(TablesGuiTest::preview));

        // unchecking every dimension removes the term
        dialog = edit(onEdt(() -> terms("TABLES_LBL_ROWS").get(0)));
        check(dialog, "Sex", false);
        check(dialog, "agegrp", false);
        ok(dialog);
        assertEquals(0, onEdt(() -> terms("TABLES_LBL_ROWS").size()));
        assertEquals("collect layout () (agegrp[1 3])", CollectAPI.getLayoutCommand("Table"));

        // closed with the window's close box, then opened again: it shows what changed meanwhile
        onEdt(() -> {
            // Dispatching WINDOW_CLOSING closes the frame as the window's close box would.
            frame().dispatchEvent(new WindowEvent(frame(), WindowEvent.WINDOW_CLOSING));
            return null;
        });
        waitFor(() -> frame() == null);
        // table agegrp replaces the collection before the reopen. The new frame shows agegrp as
        // the only row term and empty columns, so it is built from the current layout and not from
        // the state before it closed.
        Host.run("table agegrp", "javacall com.fendanex.plugins.tables.TablesGui init");
        waitFor(() -> frame() != null);
        assertEquals(List.of("agegrp"), onEdt(() -> terms("TABLES_LBL_ROWS").stream().map(TablesGuiTest::text).collect(Collectors.toList())));
        assertEquals("Rows:    agegrp[1 2 3]\nColumns: \nTables:  ", onEdt(TablesGuiTest::preview));

        // The close subcommand must also remove the frame, with return code 0.
        Host.run("javacall com.fendanex.plugins.tables.TablesGui close");
        assertEquals(0, Host.rc);
        waitFor(() -> frame() == null);
    }
}
