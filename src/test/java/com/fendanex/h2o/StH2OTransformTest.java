/*
 * Tests StH2O jobs that reshape and recode frames. Before each test, tcars (five cars with a
 * missing mpg, price and rep) is imported again and becomes current. Assertions read column names
 * and values straight from the server's frames. The helpers import CSV text under an id (frame),
 * return a column's values as text with "." for missing (col), and list column names in order
 * (names).
 */
package com.fendanex.h2o;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendanex.Fendanex;
import com.fendanex.Host;
import com.fendanex.standin.h2o.Frame;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The frame transforms of StH2O against the H2O stand-in, each family checked on the frames it leaves. */
class StH2OTransformTest extends ConnectedCluster {


    @TempDir
    static Path dir;

    @BeforeEach
    void load() throws IOException {
        // The Audi's mpg and the Datsun's price and rep are missing, and these gaps feed the sort,
        // impute and unique checks.
        frame("tcars", "make,price,mpg,foreign,rep\n\"AMC Concord\",4099,22,Domestic,3\n\"Audi 5000\",9690,,Foreign,5\n"
                + "\"BMW 320i\",9735,25,Foreign,4\n\"Buick Regal\",5189,20,Domestic,3\n\"Datsun 210\",,35,Foreign,\n");
    }

    /** Imports CSV text as a frame (replacing it), which becomes the current one. */
    static void frame(String id, String csv) throws IOException {
        // The file is named after the id, so importing the same id again overwrites both the file
        // and the frame.
        Path p = dir.resolve(id + ".csv");
        Files.writeString(p, csv);
        String out = Host.run(CALL + "importfile, args(" + p + " 1 \"\" \"\" \"\" \"\" " + id + " true true)");
        assertEquals(0, Host.rc, out);
    }

    static List<String> col(String frame, String name) {
        Frame f = server.frames.get(frame);
        // A negative index means no such column, and the assertion names both the column and the
        // frame.
        assertTrue(f.col(name) >= 0, name + " in " + frame);
        Frame.Col c = f.cols.get(f.col(name));
        List<String> l = new ArrayList<>();
        for (int i = 0; i < c.rows(); i++) l.add(c.isNA(i) ? "." : c.text(i));
        return l;
    }

    static List<String> names(String frame) {
        List<String> l = new ArrayList<>();
        for (Frame.Col c : server.frames.get(frame).cols) l.add(c.name);
        return l;
    }

    @Test
    void columns() {
        // The steps in order: drop rep; rename price to cost; rename (cost mpg) to (price miles)
        // pair by pair, so cost is price again; uppercase make and foreign; sort by FOREIGN
        // ascending and then price descending.
        String out = Host.run(CALL + "drop, args(rep)", CALL + "renamecols, args(\"price cost\")",
                CALL + "renamecols, args(\"(cost mpg) (price miles)\")", CALL + "renamecols, args(\"make foreign\" upper)",
                CALL + "sort, args(\"FOREIGN -price\")");
        assertEquals(0, Host.rc, out);
        assertEquals(List.of("MAKE", "price", "miles", "FOREIGN"), names("tcars"));
        // Domestic comes first, with the Buick (5189) before the AMC (4099); then Foreign, with
        // the BMW (9735), the Audi (9690), and the Datsun, whose missing price sorts last.
        assertEquals(List.of("Buick Regal", "AMC Concord", "BMW 320i", "Audi 5000", "Datsun 210"), col("tcars", "MAKE"));

        // proper turns MAKE into Make; "in 2/4" keeps sorted rows 2 to 4 (AMC, BMW, Audi); the
        // second keep keeps only the named columns; and an empty lhs makes describe cover the
        // frame.
        out = Host.run(CALL + "renamecols, args(\"MAKE FOREIGN\" proper)", "local lhs in 2/4", CALL + "keep",
                "local lhs Make miles", CALL + "keep", "local lhs", CALL + "describe");
        assertEquals(0, Host.rc, out);
        assertEquals(List.of("Make", "miles"), names("tcars"));
        assertEquals(List.of("AMC Concord", "BMW 320i", "Audi 5000"), col("tcars", "Make"));
        assertTrue(out.contains("Rows:         3"), out);
    }

    @Test
    void combine() throws IOException {
        // origin has an Other level that no car has, which tests the unmatched row in the merge.
        frame("more", "make,price,mpg,foreign,rep\n\"Fiat Strada\",4296,21,Foreign,3\n");
        frame("origin", "foreign,region\nDomestic,America\nForeign,Europe\nOther,Asia\n");
        // append writes tcars and then more into all; cbind puts more beside itself in wide; merge
        // joins origin with tcars on foreign into m.
        String out = Host.run(CALL + "append, args(\"tcars more\" all)", CALL + "cbind, args(\"more more\" wide)",
                CALL + "merge, args(\"origin tcars\" m true false foreign foreign)");
        assertEquals(0, Host.rc, out);
        assertEquals(6, server.frames.get("all").rows());
        assertEquals("Fiat Strada", col("all", "make").get(5));
        // The second copy's duplicate names get the suffix 0.
        assertEquals(List.of("make", "price", "mpg", "foreign", "rep", "make0", "price0", "mpg0", "foreign0", "rep0"),
                names("wide"));
        // The merged frame has origin's columns first, then tcars' columns except the key.
        assertEquals(List.of("foreign", "region", "make", "price", "mpg", "rep"), names("m"));
        // Rows follow origin's order (Domestic 2, Foreign 3) and tcars' order within each key;
        // Other has no match but is kept, with make missing.
        assertEquals(List.of("America", "America", "Europe", "Europe", "Europe", "Asia"), col("m", "region"));
        assertEquals(List.of("AMC Concord", "Buick Regal", "Audi 5000", "BMW 320i", "Datsun 210", "."), col("m", "make"));

        out = Host.run(CALL + "merge, args(\"origin tcars\" inner)", CALL + "change, args(inner)", CALL + "describe");
        assertEquals(0, Host.rc, out);
        // inner keeps only matched rows, so Other drops out and 5 rows remain.
        assertTrue(out.contains("Rows:         5"), out);
    }

    @Test
    void splitAndCreate() {
        // The first split divides tcars into a, b and c with seed 42 by the ratios 0.4 and 0.4,
        // the rest going to c; the second puts 0.6 into tr and stratifies on foreign; create makes
        // rnd, which must have 50 rows and 6 columns.
        String out = Host.run(CALL + "split, args(tcars \"a b c\" \"0.4 0.4\" \"\" 42)",
                CALL + "split, args(tcars \"tr te\" 0.6 foreign 7)", CALL + "create, args(rnd 50 6 11)");
        assertEquals(0, Host.rc, out);
        List<String> all = new ArrayList<>();
        for (String f : List.of("a", "b", "c")) all.addAll(col(f, "make"));
        // tcars' makes are already in alphabetical order, so equality after sorting shows a, b and
        // c together hold every row exactly once.
        all.sort(null);
        assertEquals(col("tcars", "make"), all);
        // stratified: 40% of each foreign class goes to the test frame
        assertEquals(List.of("Domestic", "Foreign", "Foreign"), col("tr", "foreign").stream().sorted().toList());
        assertEquals(List.of("Domestic", "Foreign"), col("te", "foreign").stream().sorted().toList());
        Frame rnd = server.frames.get("rnd");
        assertEquals(50, rnd.rows());
        assertEquals(6, rnd.cols.size());
    }

    @Test
    void levelsAndTypes() {
        // relevel moves Foreign to the front, and levels returns the levels in that order, joined
        // by the given comma, in the levels macro.
        String out = Host.run(CALL + "relevel, args(foreign Foreign)", CALL + "levels, args(foreign true ,)");
        assertEquals(0, Host.rc, out);
        assertEquals("Foreign,Domestic", Fendanex.state().rMacros.get("levels"));
        // setlevels renames the levels in their current order (Foreign to F, Domestic to D); rep
        // becomes enum, repn is a numeric copy of it, and make turns into a string.
        out = Host.run(CALL + "setlevels, args(foreign \"F D\")", CALL + "toenum, args(rep)",
                CALL + "tonumeric, args(rep repn)", CALL + "tostring, args(make)", CALL + "describe");
        assertEquals(0, Host.rc, out);
        assertEquals(List.of("D", "F", "F", "D", "F"), col("tcars", "foreign"));
        // Column 4 counted from 0 is rep.
        assertEquals("enum", server.frames.get("tcars").cols.get(4).type);
        // repn takes the number from each rep label, and the Datsun's missing rep stays missing.
        assertEquals(List.of("3", "5", "4", "3", "."), col("tcars", "repn"));
        assertEquals("string", server.frames.get("tcars").cols.get(0).type);
        assertTrue(out.contains("rep             enum"), out);
    }

    @Test
    void uniqueImputeScale() throws IOException {
        String out = Host.run("local lhs rep", CALL + "unique, args(true true)");
        assertEquals(0, Host.rc, out);
        // With these options the missing value is listed too, as "." after the sorted values.
        assertEquals("3 4 5 .", Fendanex.state().rMacros.get("uniques"));
        // more distinct values than the server sends by default
        StringBuilder ids = new StringBuilder("id\n");
        for (int i = 0; i < 120; i++) ids.append(i).append('\n');
        frame("many", ids.toString());
        out = Host.run("local lhs id", CALL + "unique");
        assertEquals(0, Host.rc, out);
        // r gives the full count of 120, and the macro ending in 118 119 shows that the largest
        // values were fetched as well.
        assertEquals(120.0, Fendanex.state().rScalars.get("r"));
        assertTrue(Fendanex.state().rMacros.get("uniques").endsWith(" 118 119"));
        // frame made many current, so tcars is made current again before impute.
        Host.run(CALL + "change, args(tcars)");
        // The median of mpg 22, 25, 20, 35 is (22 + 25) / 2 = 23.5, which fills the Audi; the
        // price mean by foreign fills the Datsun with (9690 + 9735) / 2 = 9712.5; and rep is
        // filled with the given 9.
        out = Host.run(CALL + "impute, args(mpg median)", CALL + "impute, args(price mean \"\" foreign)",
                CALL + "impute, args(rep \"\" \"\" \"\" 9)");
        assertEquals(0, Host.rc, out);
        assertEquals(List.of("22", "23.5", "25", "20", "35"), col("tcars", "mpg"));
        assertEquals(List.of("4099", "9690", "9735", "5189", "9712.5"), col("tcars", "price"));
        assertEquals("9", col("tcars", "rep").get(4));
        // The mpg results match (x - 20) / 5: 22 gives 0.4, 23.5 gives 0.7, 25 gives 1, 20 gives
        // 0, and 35 gives 3; price with defaults is centred, so its values sum to 0.
        out = Host.run(CALL + "scale, args(mpg false 20 false 5)", CALL + "scale, args(price)");
        assertEquals(0, Host.rc, out);
        double[] mpg = { 0.4, 0.7, 1, 0, 3 };
        for (int i = 0; i < 5; i++) assertEquals(mpg[i], Double.parseDouble(col("tcars", "mpg").get(i)), 1e-9);
        double sum = 0;
        for (String v : col("tcars", "price")) sum += Double.parseDouble(v);
        assertEquals(0, sum, 1e-9);
    }

    @Test
    void errors() {
        String out = Host.run(CALL + "drop, args(nosuch)");
        // An unknown column gives code 111 in every job tested here.
        assertEquals(111, Host.rc, out);
        assertTrue(out.contains("column nosuch not found"), out);
        out = Host.run(CALL + "sort, args(nosuch)");
        assertEquals(111, Host.rc, out);
        out = Host.run(CALL + "relevel, args(foreign Other)");
        assertEquals(198, Host.rc, out);
        // Either form of the message is accepted, with or without the {bf:} markup around the
        // level.
        assertTrue(out.contains("does not contain level {bf:Other}") || out.contains("does not contain level Other"), out);
        out = Host.run(CALL + "levels, args(price)");
        assertEquals(198, Host.rc, out);
        assertTrue(out.contains("only enum column allowed"), out);
        out = Host.run(CALL + "setlevels, args(foreign \"a b c\")");
        // Three names for two levels are rejected with code 198.
        assertEquals(198, Host.rc, out);
        out = Host.run(CALL + "impute, args(foreign \"\" \"\" \"\" Other)");
        assertEquals(198, Host.rc, out);
        assertTrue(out.contains("level Other not found"), out);
        out = Host.run(CALL + "renamecols, args(\"price mpg\")");
        // Renaming price to the existing name mpg gives code 110.
        assertEquals(110, Host.rc, out);
        out = Host.run(CALL + "append, args(\"tcars nosuch\" x)");
        assertEquals(111, Host.rc, out);
        // After all these failures tcars still has its five original columns in their original
        // order.
        assertEquals(List.of("make", "price", "mpg", "foreign", "rep"), names("tcars"));
    }
}
