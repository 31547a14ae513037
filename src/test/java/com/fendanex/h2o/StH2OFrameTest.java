/*
 * Tests StH2O jobs that move data between the host dataset (sfi Data and Matrix) and H2O frames,
 * and jobs that list, copy, rename, remove and export frames. There is no per-test import; each
 * test imports under its own frame id, so frames from earlier tests stay on the shared server.
 * Results are checked through Host.rc, the printed output, the r() results and the server's
 * frames.
 */
package com.fendanex.h2o;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendanex.Fendanex;
import com.fendanex.Host;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.Matrix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The frame jobs of StH2O (in and out, and looking at frames) against the H2O stand-in. */
class StH2OFrameTest extends ConnectedCluster {

    /**
     * Semicolon-separated; the Audi has weight -99 and no sold time.
     */
    static final String CSV = "make;price;weight;sold\n"
            + "\"AMC Concord\";4099;2.93;2020-01-05 10:30:00\n"
            + "\"Audi 5000\";9690;-99;\n"
            + "\"BMW 320i\";9735;3.35;2021-07-01 00:00:00\n";

    @TempDir
    static Path dir;
    static String file;

    @BeforeAll
    static void write() throws IOException {
        file = dir.resolve("cars.csv").toString();
        Files.writeString(Path.of(file), CSV);
    }

    @Test
    void importThenDescribeAndSummarize() {
        // The options give ";" as the separator and "-99 NA" as values to read as missing, which
        // is why weight later shows one missing value; the export test, which passes "" here,
        // keeps -99.
        String out = Host.run(CALL + "importfile, args(" + file + " 1 ; \"-99 NA\" \"\" \"\" cars true true)");
        assertEquals(0, Host.rc, out);
        // N is the row count and k the column count of the imported frame.
        assertEquals(3.0, Fendanex.state().rScalars.get("N"));
        assertEquals(4.0, Fendanex.state().rScalars.get("k"));

        out = Host.run(CALL + "describe");
        assertEquals(0, Host.rc, out);
        // Each describe line gives the name, the type and the number of missing values.
        assertTrue(out.contains("make            enum              0"), out);
        assertTrue(out.contains("price           int               0"), out);
        assertTrue(out.contains("weight          real              1"), out);
        assertTrue(out.contains("sold            time              1"), out);

        out = Host.run("local lhs price weight", CALL + "summarize");
        assertEquals(0, Host.rc, out);
        // The price mean is (4099 + 9690 + 9735) / 3 = 23524 / 3 = 7841.3333.
        assertTrue(out.contains("price |          3   7841.3333"), out);
        // Column 1 of the r(mean) and r(N) matrices is weight, the second listed variable: the -99
        // is missing, so N is 2 and the mean is (2.93 + 3.35) / 2 = 3.14.
        assertEquals(3.14, Matrix.getRMatrix("mean")[0][1], 1e-9);
        assertEquals(2.0, Matrix.getRMatrix("N")[0][1]);
    }

    @Test
    void putThenGetGivesTheSameValues() {
        // Builds a three-row dataset covering the kinds of column that put must carry: a double
        // with a missing value, a str8, a double formatted %tc, and a strL.
        Data.clear();
        Data.setObsTotal(3);
        Data.addVarDouble("x");
        Data.addVarStr("s", 8);
        Data.addVarDouble("t");
        Data.setVarFormat(3, "%tc");
        Data.addVarStrL("l");
        double[] x = { 1.5, -2, Double.NaN };
        String[] s = { "a \"b\"", "", "c" };
        double[] t = { 1893456000000.0, 0, 1.5e12 }; // 2020-01-01, 1960-01-01, 2007-07-14 02:40
        for (int i = 0; i < 3; i++) {
            // NaN is not used as missing in the host data, so the host's missing value is stored
            // in its place.
            Data.storeNum(1, i + 1, Double.isNaN(x[i]) ? com.fendanex.sfi.Missing.getValue() : x[i]);
            Data.storeStr(2, i + 1, s[i]);
            Data.storeNum(3, i + 1, t[i]);
            Data.storeStr(4, i + 1, i == 1 ? "" : "long " + i);
        }
        // Sends the four variables to a new frame, pf.
        String out = Host.run(CALL + "put x s t l, args(pf false \"\" true true)");
        assertEquals(0, Host.rc, out);
        out = Host.run(CALL + "describe");
        // Of the three s values only "" counts as missing, hence a count of 1.
        assertTrue(out.contains("s               string            1"), out); // "" is missing
        // The %tc format makes t arrive as a time column.
        assertTrue(out.contains("t               time              0"), out);

        // Replaces the host dataset with frame pf; the list command only prints it.
        out = Host.run("local lhs using pf", CALL + "get", "list");
        assertEquals(0, Host.rc, out);
        assertEquals(3, Data.getObsTotal());
        assertEquals(1.5, Data.getNum(1, 1));
        assertEquals(-2.0, Data.getNum(1, 2));
        assertTrue(com.fendanex.sfi.Missing.isMissing(Data.getNum(1, 3)));
        assertEquals("a \"b\"", Data.getStr(2, 1));
        assertEquals("c", Data.getStr(2, 3));
        // The times, including 0, must come back exactly as stored.
        for (int i = 0; i < 3; i++) assertEquals(t[i], Data.getNum(3, i + 1), "t[" + i + "]");
        assertTrue(Data.getVarFormat(3).startsWith("%tc"));
        assertEquals("long 2", Data.getStr(4, 3));
        // An empty strL value comes back as "".
        assertEquals("", Data.getStr(4, 2));

        // in f/l and some columns
        out = Host.run("local lhs s x in 2/3 using pf", CALL + "get");
        assertEquals(0, Host.rc, out);
        assertEquals(2, Data.getObsTotal());
        assertEquals("s", Data.getVarName(1));
        assertEquals(2, Data.getVarCount());
        // Row 1 of the result is original row 2, so x is -2.
        assertEquals(-2.0, Data.getNum(2, 1));
        assertEquals("c", Data.getStr(1, 2));
    }

    @Test
    void exportWritesTheFrameAsCsv() throws IOException {
        // The empty string here leaves -99 as a value, and the "1 4" option leaves columns 1 and 4
        // (make and sold) out of frame ex, as the exported header shows.
        Host.run(CALL + "importfile, args(" + file + " 1 ; \"\" \"\" \"1 4\" ex false true)");
        assertEquals(0, Host.rc);
        Path out = dir.resolve("out.csv");
        // change makes ex the current frame, and export writes the current frame to the path given
        // by "using".
        String log = Host.run(CALL + "change, args(ex)", "local lhs using " + out, CALL + "export");
        assertEquals(0, Host.rc, log);
        // Header names are quoted, numbers are not, and -99 appears as an ordinary value.
        assertEquals("\"price\",\"weight\"\n4099,2.93\n9690,-99\n9735,3.35\n", Files.readString(out));

        log = Host.run(CALL + "export");
        // Export with no "using" path fails with code 602.
        assertEquals(602, Host.rc, log);
    }

    @Test
    void dirCopyRenameRemove() {
        Host.run(CALL + "importfile, args(" + file + " 1 ; \"\" \"\" \"\" d1 false true)");
        String out = Host.run(CALL + "copy, args(d1 d2)", CALL + "rename, args(d2 d3)", CALL + "dir");
        assertEquals(0, Host.rc, out);
        // Padding both ends with spaces lets each id be matched as a whole word, so d3 cannot
        // match inside another name.
        String frames = " " + Fendanex.state().rMacros.get("h2oframes") + " ";
        assertTrue(frames.contains(" d1 ") && frames.contains(" d3 ") && !frames.contains(" d2 "), frames);
        // The renamed copy keeps all three rows.
        assertTrue(server.frames.get("d3").rows() == 3);

        out = Host.run(CALL + "remove, args(d3)", CALL + "dir");
        assertEquals(0, Host.rc, out);
        assertFalse(server.frames.containsKey("d3"));
        assertFalse((" " + Fendanex.state().rMacros.get("h2oframes") + " ").contains(" d3 "));
    }

    @Test
    void listShowsUuids() throws IOException {
        Path uuids = dir.resolve("uuid.csv");
        // The second id is empty, so the uuid column has a missing value.
        Files.writeString(uuids, "id,v\n123e4567-e89b-12d3-a456-426614174000,1\n,2\n");
        String out = Host.run(CALL + "importfile, args(" + uuids + " 1 \"\" \"\" \"\" \"\" u true true)",
                "local lhs in 1/2", CALL + "list");
        assertEquals(0, Host.rc, out);
        // The uuid is printed in its text form in the first listed row.
        assertTrue(out.contains("1 123e4567-e89b-12d3-a456-426614174000    1"), out);
    }

    @Test
    void unknownFramesAndFiles() {
        String out = Host.run(CALL + "change, args(nosuch)");
        // An unknown frame id gives code 111 and names the frame.
        assertEquals(111, Host.rc, out);
        assertTrue(out.contains("H2O frame nosuch not found"), out);
        out = Host.run("local lhs using nosuch", CALL + "get");
        assertEquals(111, Host.rc, out);
        out = Host.run(CALL + "importfile, args(" + dir.resolve("nosuch.csv") + ")");
        // A file that does not exist gives code 601.
        assertEquals(601, Host.rc, out);
        out = Host.run(CALL + "importfile, args(" + file + " 1 ; \"\" \"\" \"\" twice)",
                CALL + "importfile, args(" + file + " 1 ; \"\" \"\" \"\" twice)");
        // Without the trailing options, importing the same id a second time fails with code 110.
        assertEquals(110, Host.rc, out);
        assertTrue(out.contains("H2O frame twice already exists"), out);
        out = Host.run(CALL + "change, args(twice)", "local lhs nosuch", CALL + "list");
        // An unknown column in lhs makes list fail with code 111.
        assertEquals(111, Host.rc, out);
    }
}
