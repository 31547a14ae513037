/*
 * Tests delimited-text import through three entries. StImportDelimited.main is reached by javacall
 * with its options passed as j_* locals; the `import delimited` command builds those locals from
 * its options; the preview class fills a named frame. Each test writes its input into a temp dir,
 * runs it through Host.run, and checks the result through Data, whose accessors take the variable
 * first and the observation second, both 1-based, or through the returned r() macros. Before each
 * test the dataset is cleared and stata_version is reset to 18, because both change what an import
 * does.
 */
package com.fendanex.plugins.imports;

import com.fendanex.Fendanex;
import com.fendanex.Host;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.DataFrame;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** import delimited: StImportDelimited.main, the reader's `import delimited`, and the preview. */
class ImportDelimitedTest {

    static final String MAIN = "javacall com.fendanex.plugins.imports.StImportDelimited main";
    static final String PREVIEW = "javacall com.fendanex.plugins.imports.StImportDelimitedPreview ";
    /**
     * Header plus three rows. The quoted "Paris, FR" holds the delimiter, so it checks that quotes
     * keep a field whole.
     */
    static final String PEOPLE = "name,age,score,city\nAnna,34,1.5,\"Paris, FR\"\nBob,7,2.25,Oslo\nCara,123456,-3,Rome\n";

    @TempDir
    Path dir;

    @BeforeEach
    void clear() {
        Data.clear();
        // Version 18 is the baseline; delimiterDetection shows the version changes how a tie
        // between delimiters is broken.
        Fendanex.state().settings.put("stata_version", "18");
    }

    String file(String name, String text) throws IOException {
        // Written as UTF-8; the full path is returned for use as j_filename.
        return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Runs StImportDelimited.main on FILE with the locals given as name, value pairs. */
    static String load(String file, String... locals) {
        // Every j_ local left by an earlier load is removed, so options cannot leak from one call
        // into the next. j_filename is always set; the rest come as name, value pairs, so locals
        // must have an even length.
        Fendanex.state().locals.keySet().removeIf(k -> k.startsWith("j_"));
        Fendanex.state().locals.put("j_filename", file);
        for (int i = 0; i < locals.length; i += 2) Fendanex.state().locals.put(locals[i], locals[i + 1]);
        return Host.run(MAIN);
    }

    static String names() {
        StringBuilder sb = new StringBuilder();
        // Names joined by single spaces in variable order; an empty dataset gives an empty string.
        for (int v = 1; v <= Data.getVarCount(); v++) sb.append(v > 1 ? " " : "").append(Data.getVarName(v));
        return sb.toString();
    }

    static String types() {
        StringBuilder sb = new StringBuilder();
        // The type codes, joined like the names: 1 to 5 for the numeric columns seen here and 100
        // for every text column.
        for (int v = 1; v <= Data.getVarCount(); v++) sb.append(v > 1 ? " " : "").append(Data.getType(v));
        return sb.toString();
    }

    static void assertPeople() {
        // Checks names from the header row, the largest age, a two-place decimal, and the quoted
        // city with its comma kept.
        assertEquals("name age score city", names());
        assertEquals(3, Data.getObsTotal());
        assertEquals("Anna", Data.getStr(1, 1));
        assertEquals(123456, Data.getNum(2, 3));
        assertEquals(2.25, Data.getNum(3, 2));
        assertEquals("Paris, FR", Data.getStr(4, 1));
    }

    // ---- the jobs ----

    @Test
    void importThroughJavacall() throws IOException {
        // Only the delimiter is given; every other option takes its default.
        String out = load(file("people.csv", PEOPLE), "j_delimiter", ",");
        assertEquals(0, Host.rc, out);
        assertPeople();
        assertTrue(Host.run("list").contains("Cara  123456     -3  Rome"));
    }

    @Test
    void importCommand() throws IOException {
        file("people.csv", PEOPLE);
        // cd changes the shared working dir, so it is saved here and restored at the end.
        String wd = Fendanex.state().workingDir;
        Host.run("cd \"" + dir + "\"");
        String out = Host.run("import delimited \"people.csv\", delimiter(\",\") varnames(1)");
        assertEquals(0, Host.rc, out);
        assertTrue(out.contains("(4 vars, 3 obs)"), out);
        assertPeople();
        // the caller's own j_* locals are out of sight and come back
        Fendanex.state().locals.put("j_delimiter", ";");
        // The data from the first import is still in memory, so importing again without clear
        // fails with rc 4.
        out = Host.run("import delimited people.csv");
        assertEquals(4, Host.rc, out);
        Host.run("import delimited people.csv, clear");
        assertPeople();
        // The ; set before the command is back afterwards, and it did not leak into the
        // comma-delimited import at all.
        assertEquals(";", Fendanex.state().locals.get("j_delimiter"));
        // An unknown option gives rc 198.
        Host.run("import delimited people.csv, clear nosuch(1)");
        assertEquals(198, Host.rc);
        Fendanex.state().workingDir = wd;
    }

    @Test
    void commandsOfTheScreenAndOfH2O() throws IOException {
        String f = file("t.csv", "title line\nid;x;label\n1;0.1;a\n2;2,5;b\n3;7;c\n");
        // as the import screen's OK builds it
        String out = Host.run("import delimited \"" + f + "\", delimiter(\";\") bindquote(strict) varnames(2) stripquote(yes) "
                + "case(upper) encoding(UTF-8) rowrange(:4) colrange(1:2) parselocale(de_DE) decimalseparator(,) "
                + "groupseparator(.) maxquotedrows(unlimited) numericcols(2) clear ");
        assertEquals(0, Host.rc, out);
        assertEquals("ID X", names());
        assertEquals(2, Data.getObsTotal());
        assertEquals(1, Data.getNum(2, 1));
        assertEquals(2.5, Data.getNum(2, 2));
        // as H2O's get hands it on: a bare temp file name, asfloat, column numbers
        Data.clear(); // H2O runs clear first
        f = file("h2o.tmp", "Id,v,w,s\n1,0.1,2,a\n2,0.2,3,b\n");
        out = Host.run("qui import delimited " + f + ", case(preserve) asfloat stringcols(1 3) varnames(1)");
        assertEquals(0, Host.rc, out);
        assertEquals("Id v w s", names());
        // stringcols(1 3) turns Id and w into text (100), asfloat makes v a float (4), and s is
        // text from its values.
        assertEquals("100 4 100 100", types());
        // asfloat stores 0.1 at float precision, so it is compared with that float widened to
        // double.
        assertEquals((double) 0.1f, Data.getNum(2, 1));
        // qui leaves only the echoed command lines, which start with `. `; once they are removed
        // nothing may be left.
        assertEquals("", out.replaceAll("\\. .*\n", ""));
    }

    @Test
    void preview() throws IOException {
        String f = file("p.csv", "a,a,b\n1,2,x\n\n3,4,y\n");
        Host.run("frame create pv");
        // Positional options follow the frame name and the file; the trailing `)` closes `args(`.
        String args = " \",\" false false auto lower loose auto -1 -1 -1 -1 \"\" \"\" UTF-8)";
        Host.run(PREVIEW + "fillPreview, args(pv " + f + args);
        assertEquals(0, Host.rc);
        // A __row__ column comes first, and the repeated name a becomes v2.
        assertEquals("__row__ a v2 b", DataFrame.getVarName("pv", 1) + " " + DataFrame.getVarName("pv", 2) + " "
                + DataFrame.getVarName("pv", 3) + " " + DataFrame.getVarName("pv", 4));
        // The empty line is skipped, so there are two rows.
        assertEquals(2, DataFrame.getObsTotal("pv"));
        assertEquals(4, DataFrame.getNum("pv", 1, 2));
        assertEquals("y", DataFrame.getStr("pv", 4, 2));
        Host.run(PREVIEW + "fillPreview, args(pv " + dir.resolve("none.csv") + args);
        // A missing file gives rc -1 and leaves a message, which setErrorMsg copies into the named
        // global.
        assertEquals(-1, Host.rc);
        Host.run(PREVIEW + "setErrorMsg, args(pvmsg)");
        assertTrue(Fendanex.state().globals.get("pvmsg").contains("none.csv"));
        // The frame is dropped so no later test finds it.
        Host.run("frame drop pv");
    }

    // ---- the rules they rest on ----

    @Test
    void delimiterDetection() throws IOException {
        load(file("semi.csv", "a;b;c\n1;2;3\n"));
        assertEquals("a b c", names());
        // The detected delimiter comes back in r(delimiters).
        assertEquals(";", Fendanex.state().returnMacros.get("delimiters"));
        // as many tabs as commas: from version 17 on the comma wins, before it the tab
        String tie = file("tie.csv", "a\tb,c\n1\t2,3\n");
        Data.clear();
        load(tie);
        assertEquals(",", Fendanex.state().returnMacros.get("delimiters"));
        Data.clear();
        Fendanex.state().settings.put("stata_version", "16");
        load(tie);
        // The tab comes back escaped, as the two characters \t.
        assertEquals("\\t", Fendanex.state().returnMacros.get("delimiters"));
    }

    @Test
    void quoteBinding() throws IOException {
        String f = file("q.csv", "a,b\n1,\"two\nlines\"\n3,x\n");
        // strict binds the quoted field across the newline, so one observation holds both lines.
        load(f, "j_bindquotes", "strict");
        assertEquals(2, Data.getObsTotal());
        assertEquals("two\nlines", Data.getStr(2, 1));
        Data.clear();
        // loose ends the field at the end of the line, so the split row gives extra observations
        // and a warning.
        String out = load(f, "j_bindquotes", "loose");
        assertEquals(4, Data.getObsTotal());
        assertTrue(out.contains("Unmatched quote while processing row 2"), out);
        Data.clear();
        // With at most 2 quoted rows, the quote opened on row 2 is still unmatched at row 4, and
        // the import fails with rc 5101.
        out = load(file("q2.csv", "a,b\n1,\"open\n2,x\n3,y\n4,z\n"), "j_bindquotes", "strict", "j_max_quoted_rows", "2");
        assertEquals(5101, Host.rc);
        assertTrue(out.contains("Unmatched quote exceeded 2 lines while processing row 4"), out);
        // the rows before rowrange() are bound one by one
        Data.clear();
        out = load(file("q3.csv", "a,b\n1,\"x\ny\"\n2,\"x\ny\"\n3,z\n"), "j_bindquotes", "strict", "j_max_quoted_rows", "2", "j_vRange1", "6");
        assertEquals(0, Host.rc, out);
        assertEquals("z", Data.getStr(2, 1));
    }

    @Test
    void typeChoice() throws IOException {
        String f = file("types.csv", "b,i,l,f,d,s,n\n100,30000,100000,1.5,0.1,x,1\n-5,2,3,4,5,y,z\n");
        load(f);
        assertEquals("1 2 3 4 5 100 100", types());
        Data.clear();
        // j_strvars makes column 1 text that keeps its digits. j_numvars makes 6 and 7 numeric,
        // and z, which is not a number, becomes missing.
        load(f, "j_strvars", "1", "j_numvars", "6 7");
        assertEquals("100 2 3 4 5 1 1", types());
        assertEquals("100", Data.getStr(1, 1));
        assertTrue(Data.isValueMissing(Data.getNum(7, 2)));
        Data.clear();
        // j_asstring makes every column text.
        load(f, "j_asstring", "1");
        assertEquals("100 100 100 100 100 100 100", types());
        // a text value in rows that the sampling pre-scan skips (1538 to 2048): the file is scanned again,
        // the column becomes a string, and so does its first row (no longer names)
        Data.clear();
        StringBuilder sb = new StringBuilder("v\n");
        for (int i = 1; i <= 3000; i++) sb.append(i == 2000 ? "abc" : String.valueOf(i)).append('\n');
        load(file("late.csv", sb.toString()));
        assertEquals(0, Host.rc);
        assertEquals("100", types());
        assertEquals(3001, Data.getObsTotal());
        assertEquals("abc", Data.getStr(1, 2001));
    }

    @Test
    void numberLocale() throws IOException {
        String f = file("de.csv", "a;b\n1.234,5;2\n7,25;3\n");
        // de_DE reads . as grouping and , as decimal, so 1.234,5 is 1234.5.
        load(f, "j_delimiter", ";", "j_numlocale", "de_DE");
        assertEquals(1234.5, Data.getNum(1, 1));
        assertEquals(7.25, Data.getNum(1, 2));
        Data.clear();
        // en_US alone would not read 1.234,5; the explicit separators give 1234.5, so they take
        // precedence over the locale.
        load(f, "j_delimiter", ";", "j_numlocale", "en_US", "j_decimalsep", ",", "j_groupsep", ".");
        assertEquals(1234.5, Data.getNum(1, 1));
        Data.clear();
        // With no number options, 1.234,5 is not a number, and column a stays text (100).
        load(f, "j_delimiter", ";");
        assertEquals(100, Data.getType(1));
        Data.clear();
        // A locale name that cannot be parsed gives rc 198.
        load(f, "j_numlocale", "xx_!!");
        assertEquals(198, Host.rc);
    }

    @Test
    void varnamesRow() throws IOException {
        String f = file("v.csv", "My title\nid,name\n1,a\n2,b\n");
        load(f, "j_varnamerow", "2");
        assertEquals("id name", names());
        assertEquals(2, Data.getObsTotal());
        assertEquals("b", Data.getStr(2, 2));
        Data.clear();
        // With firstrow no, the names are generated and upper-cased to V1 V2, and the header line
        // becomes observation 1.
        load(file("n.csv", "id,name\n1,a\n"), "j_firstrow", "no", "j_caseType", "upper");
        assertEquals("V1 V2", names());
        assertEquals("id", Data.getStr(1, 1));
    }

    @Test
    void rowsAndColumns() throws IOException {
        load(file("r.csv", "a,b,c,d\n1,2,3,4\n5,6,7,8\n9,10,11,12\n13,14,15,16\n"),
                "j_vRange1", "3", "j_vRange2", "4", "j_hRange1", "2", "j_hRange2", "3");
        assertEquals("b c", names());
        assertEquals(2, Data.getObsTotal());
        assertEquals(6, Data.getNum(1, 1));
        assertEquals(11, Data.getNum(2, 2));
        // empty lines: skipped, or kept as observations of missing values (the last newline ends a line)
        String f = file("e.csv", "a,b\n1,2\n\n3,4\n");
        Data.clear();
        load(f);
        assertEquals(2, Data.getObsTotal());
        Data.clear();
        // include keeps the empty line as observation 2 with missing values, so `3,4` moves to
        // observation 3.
        load(f, "j_emptylines", "include");
        assertEquals(3, Data.getObsTotal());
        assertTrue(Data.isValueMissing(Data.getNum(1, 2)));
        assertEquals(4, Data.getNum(2, 3));
    }

    @Test
    void latin1() throws IOException {
        Path p = Files.write(dir.resolve("l1.csv"), "nom,prix\nK\u00e4se,2\n\u00c9pice,3\n".getBytes(StandardCharsets.ISO_8859_1));
        // The file is written as ISO-8859-1 bytes; latin1 is reported back in r(encoding) under
        // that charset name.
        load(p.toString(), "j_charset", "latin1");
        assertEquals("K\u00e4se", Data.getStr(1, 1));
        assertEquals("\u00c9pice", Data.getStr(1, 2));
        assertEquals("ISO-8859-1", Fendanex.state().returnMacros.get("encoding"));
    }

    @Test
    void errors() throws IOException {
        // A missing file gives rc 601.
        String out = load(dir.resolve("missing.csv").toString());
        assertEquals(601, Host.rc);
        assertTrue(out.contains("missing.csv not found"), out);
        // One column more than Data.getMaxVars allows, on two lines.
        String wide = String.join(",", Collections.nCopies(Data.getMaxVars() + 1, "1"));
        out = load(file("wide.csv", wide + "\n" + wide + "\n"));
        assertEquals(900, Host.rc);
        assertTrue(out.contains("no room to add more variables"), out);
        // The failed import leaves no variables behind.
        assertNull(Data.getVarName(1));
    }
}
