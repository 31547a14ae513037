/*
 * Drives the delimited-import window end to end on a real display. The host opens the window, and
 * the test types the name of a semicolon-separated file, then waits for the preview and variable
 * tables to fill. It then switches on locale parsing with the German locale, which turns the price
 * column numeric. Finally it clicks OK and checks the command the host echoes and the data it
 * loaded. The window is looked up again by its localized title at each step, and waitFor retries
 * until the screen catches up.
 */
package com.fendanex.plugins.imports;

import static com.fendanex.Screens.onEdt;
import static com.fendanex.Screens.waitFor;
import static com.fendanex.Screens.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendanex.Host;
import com.fendanex.Resource;
import com.fendanex.sfi.Data;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The import delimited screen, opened and driven as the host does (needs a display: Xvfb). */
class StImportDelimitedUITest {

    @TempDir
    Path dir;

    /**
     * Gives the showing frame whose title is the localized import title, or null while none is
     * open, which the waits at the start and end poll for.
     */
    private static Frame frame() {
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && Resource.getUIEX("IMPORT_DELIMITED_TITLE").equals(f.getTitle())) return f;
        return null;
    }

    /** The table whose first column is headed HEADER, as rows of cells joined by "|". */
    private static String table(String header) {
        // Picks the first table whose column 0 has the given heading: the file's first column name
        // for the data preview, the localized variable label for the variable table; an empty
        // string means no such table yet.
        for (JTable t : find(frame(), JTable.class)) {
            if (t.getColumnCount() == 0 || !header.equals(t.getColumnName(0))) continue;
            StringBuilder sb = new StringBuilder();
            for (int r = 0; r < t.getRowCount(); r++) {
                for (int c = 0; c < t.getColumnCount(); c++) sb.append(c > 0 ? "|" : "").append(t.getValueAt(r, c));
                sb.append("\n");
            }
            return sb.toString();
        }
        return "";
    }

    @Test
    void previewsAndHandsOnTheImport() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        String file = Files.write(dir.resolve("de.csv"),
                "name;price;qty\nAnna;1.234,5;3\nBob;12,25;7\n".getBytes(StandardCharsets.UTF_8)).toString();
        Data.clear();

        Host.run("javacall com.fendanex.plugins.imports.StImportDelimitedUI init");
        assertEquals(0, Host.rc);
        waitFor(() -> frame() != null);
        // typed into the file box (showing the window empties it once)
        waitFor(() -> {
            JTextField name = find(frame(), JTextField.class).get(0);
            // Sets the name only while the box is empty, because the window clears it once after
            // showing; the loop retries until the preview shows both rows.
            if (name.getText().isEmpty()) name.setText(file);
            return table("name").equals("Anna|1.234,5|3\nBob|12,25|7\n");
        });
        // Without locale parsing the comma decimals leave price as text, while qty holds plain
        // integers.
        assertEquals("name|str\nprice|str\nqty|numeric\n", onEdt(() -> table(Resource.getUIEX("IMPORT_DELIMITED_LBL_VARIABLE"))));

        // numbers read in the chosen locale: the preview now takes price as numeric
        onEdt(() -> {
            for (JCheckBox c : find(frame(), JCheckBox.class))
                if (c.getText().equals(Resource.getUIEX("IMPORT_DELIMITED_LBL_USE_LOCALE_PARSING"))) c.doClick();
            for (JComboBox<?> c : find(frame(), JComboBox.class))
                for (int i = 0; i < c.getItemCount(); i++)
                    if (Locale.GERMANY.getDisplayName().equals(c.getItemAt(i))) c.setSelectedIndex(i);
            return null;
        });
        waitFor(() -> table(Resource.getUIEX("IMPORT_DELIMITED_LBL_VARIABLE")).contains("price|numeric"));

        // OK hands the command to the host, which runs it
        String out = Host.printed(printed -> {
            onEdt(() -> {
                for (JButton b : find(frame(), JButton.class))
                    if (Resource.getUIEX("BTN_OK").equals(b.getText())) b.doClick();
                return null;
            });
            // Polls up to 100 times at 100 ms, so for at most about 10 seconds, until both
            // observations are in.
            for (int i = 0; i < 100 && Data.getObsTotal() < 2; i++) Thread.sleep(100);
        });
        assertTrue(out.contains(". import delimited \"" + file + "\", parselocale(de_DE) \n"), out);
        assertEquals(3, Data.getVarCount());
        assertEquals(2, Data.getObsTotal());
        assertEquals("Bob", Data.getStr(1, 2));
        // Under the German locale the dot in "1.234,5" groups and the comma marks decimals, giving
        // 1234.5 for variable 2, observation 1.
        assertEquals(1234.5, Data.getNum(2, 1));

        Host.run("javacall com.fendanex.plugins.imports.StImportDelimitedUI close");
        assertEquals(0, Host.rc);
        waitFor(() -> frame() == null);
    }
}
