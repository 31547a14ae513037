/*
 * Tests how StH2O jobs read expressions: generate, replace, and the if and in conditions of list,
 * unique and keep. Within one Host.run, a command first puts the expression (with any if or in
 * parts) into the local macro lhs, and the next command runs the job that reads it. Before each
 * test, cars.csv is imported again as ecars, so every test starts from the same four rows. Results
 * are read from the server's frames through col.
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

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** generate, replace and the if conditions of the frame jobs, against the H2O stand-in. */
class StH2OExpressionTest extends ConnectedCluster {

    /**
     * Four cars; the BMW's empty sold value is the only missing time, and it drives the
     * missing-value cases below.
     */
    static final String CSV = "make,price,mpg,foreign,sold\n"
            + "\"AMC Concord\",4099,22,Domestic,2020-01-05 10:30:00\n"
            + "\"Audi 5000\",9690,17,Foreign,2021-03-01 00:00:00\n"
            + "\"BMW 320i\",9735,25,Foreign,\n"
            + "\"Buick Regal\",5189,20,Domestic,2019-12-31 23:00:00\n";

    @TempDir
    static Path dir;
    static String file;

    /**
     * Runs once for the class, so every test imports the same file from the one temporary
     * directory.
     */
    @BeforeAll
    static void write() throws IOException {
        file = dir.resolve("cars.csv").toString();
        Files.writeString(Path.of(file), CSV);
    }

    @BeforeEach
    void load() {
        // This runs before every test with the same id and must return 0, so with these trailing
        // options an existing ecars is overwritten. A repeated import without them fails with code
        // 110.
        Host.run(CALL + "importfile, args(" + file + " 1 \"\" \"\" \"\" \"\" ecars true true)");
        assertEquals(0, Host.rc);
    }

    /** The values of a column of a frame on the server, as text ("." when missing). */
    static List<String> col(String frame, String name) {
        // f.col gives the column's index in cols; each row comes back as its text, or "." when
        // missing.
        Frame f = server.frames.get(frame);
        Frame.Col c = f.cols.get(f.col(name));
        List<String> l = new ArrayList<>();
        for (int i = 0; i < c.rows(); i++) l.add(c.isNA(i) ? "." : c.text(i));
        return l;
    }

    @Test
    void generate() {
        // Each pair sets lhs and then generates a new column named in args. For row 1, p2 = 4099*2
        // + ln 22 - 1 = 8197 + 3.0910 = 8200.0910.
        String out = Host.run("local lhs price*2 + log(mpg) - 1", CALL + "generate, args(p2)",
                "local lhs toupper(make)", CALL + "generate, args(umake)",
                "local lhs year(sold)", CALL + "generate, args(yr)",
                "local lhs substring(make, 1, 4)", CALL + "generate, args(sub)",
                "local lhs round(price/1000, 1) + nchar(make)", CALL + "generate, args(r)",
                "local lhs mpg > 20 & foreign == \"Foreign\" | price == .", CALL + "generate, args(b)");
        assertEquals(0, Host.rc, out);
        assertEquals(4099 * 2 + Math.log(22) - 1, Double.parseDouble(col("ecars", "p2").get(0)), 1e-9);
        assertEquals(List.of("AMC CONCORD", "AUDI 5000", "BMW 320I", "BUICK REGAL"), col("ecars", "umake"));
        // The BMW has no sold time, so its year is missing and shows as ".".
        assertEquals(List.of("2020", "2021", ".", "2019"), col("ecars", "yr"));
        // substring(make, 1, 4) takes four characters from the first, so "AMC Concord" gives "AMC
        // " with its trailing space.
        assertEquals(List.of("AMC ", "Audi", "BMW ", "Buic"), col("ecars", "sub"));
        // Worked row by row: round(4.099, 1) + 11 = 15.1, then 9.7 + 9 = 18.7, then 9.7 + 8 = 17.7
        // for the BMW (9.735 rounds to 9.7), then 5.2 + 11 = 16.2.
        assertEquals(List.of("15.1", "18.7", "17.7", "16.2"), col("ecars", "r"));
        // Only the BMW has mpg above 20 and is Foreign, so it alone is 1; no price is missing, so
        // the | branch adds no rows.
        assertEquals(List.of("0", "0", "1", "0"), col("ecars", "b"));

        // An empty lhs makes describe cover the whole frame; the generated string column shows as
        // enum.
        out = Host.run("local lhs", CALL + "describe");
        assertTrue(out.contains("umake           enum"), out);
    }

    @Test
    void replaceWithIfAndIn() {
        // price becomes 0 only for the BMW (mpg 25, Foreign); "in 1/2" negates mpg in rows 1 and 2
        // only; "in f/l" spans all rows, and the if keeps just the BMW, whose sold is missing.
        String out = Host.run("local lhs 0 if mpg > 20 & foreign == \"Foreign\"", CALL + "replace, args(price)",
                "local lhs -mpg in 1/2", CALL + "replace, args(mpg)",
                "local lhs \"X\" if sold == . in f/l", CALL + "replace, args(make)");
        assertEquals(0, Host.rc, out);
        assertEquals(List.of("4099", "9690", "0", "5189"), col("ecars", "price"));
        assertEquals(List.of("-22", "-17", "25", "20"), col("ecars", "mpg"));
        assertEquals(List.of("AMC Concord", "Audi 5000", "X", "Buick Regal"), col("ecars", "make"));
    }

    @Test
    void ifConditionsOfListKeepAndUnique() {
        // ~= acts as not-equal here: the AMC is dropped by mpg 22, and only the Audi and BMW have
        // a price of at least 9000.
        String out = Host.run("local lhs make if mpg ~= 22 & price >= 9000", CALL + "list");
        assertEquals(0, Host.rc, out);
        assertTrue(out.contains("Audi 5000") && out.contains("BMW 320i") && !out.contains("Buick"), out);

        // Only the AMC (22) and the Buick (20) cost less than 9000, and the uniques macro lists
        // their mpg in ascending order.
        out = Host.run("local lhs mpg if price < 9000", CALL + "unique, args(false false)");
        assertEquals(0, Host.rc, out);
        assertEquals("20 22", Fendanex.state().rMacros.get("uniques"));

        // An lhs with no column names keeps rows by the condition alone: sold present and not
        // Foreign leaves the AMC and the Buick, which keep removes from the server frame itself.
        out = Host.run("local lhs if !(sold == .) & foreign != \"Foreign\"", CALL + "keep");
        assertEquals(0, Host.rc, out);
        assertEquals(List.of("AMC Concord", "Buick Regal"), col("ecars", "make"));
    }

    @Test
    void errors() {
        String out = Host.run("local lhs price * (mpg", CALL + "generate, args(g)");
        // An unclosed parenthesis is a syntax error, code 198.
        assertEquals(198, Host.rc, out);
        assertTrue(out.contains("invalid expression"), out);
        out = Host.run("local lhs nosuch + 1", CALL + "generate, args(g)");
        // An unknown column name gives code 111.
        assertEquals(111, Host.rc, out);
        assertTrue(out.contains("column nosuch not found"), out);
        out = Host.run("local lhs foo(price)", CALL + "generate, args(g)");
        assertEquals(198, Host.rc, out);
        assertTrue(out.contains("function foo() not supported"), out);
        out = Host.run("local lhs \"a\" + 1", CALL + "replace, args(price)");
        // Adding a string to a number gives code 109.
        assertEquals(109, Host.rc, out);
        out = Host.run("local lhs 1", CALL + "generate, args(price)");
        // generate will not overwrite the existing column price, and gives code 110.
        assertEquals(110, Host.rc, out);
        out = Host.run("local lhs 1 in 0/2", CALL + "replace, args(price)");
        // Row ranges start at 1, so 0/2 is rejected with code 198.
        assertEquals(198, Host.rc, out);
        // Still five columns, as imported, so none of the failed generates left a column g behind.
        assertEquals(4, server.frames.get("ecars").cols.size() - 1);
    }
}
