/*
 * Runs the FRED plugin commands through host javacall against a local FredServer on a free port,
 * reached through the fred.url property. Inputs are host locals (series list, vintages, the _fred
 * and _fredlong flags) plus the javacall args. Results are read from the printed output, from
 * locals and globals, and from the host dataset. Each test starts with an empty dataset and no
 * locals or globals. Tests that point fred.url elsewhere set it back to the shared server in
 * finally.
 */
package com.fendanex.plugins.fred;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendanex.Fendanex;
import com.fendanex.Host;
import com.fendanex.sfi.Data;

import fredserver.FredServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The FRED commands, through the host's javacall, against the replacement FRED server on 127.0.0.1. */
class Fred2StataTest {

    /**
     * Ends in a space so that a method name can be appended directly.
     */
    static final String F2S = "javacall com.fendanex.plugins.fred.Fred2Stata ";
    /**
     * A key of the accepted form; keyAndSeriesErrors shows a malformed key being refused.
     */
    static final String KEY = "set fredkey abcdefghijklmnopqrstuvwxyz012345";

    static FredServer server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 picks a free port. The expectations in this class are written against what this
        // server serves when given no data file.
        server = FredServer.start(0, null);
        System.setProperty("fred.url", server.url());
    }

    @AfterAll
    static void stop() {
        server.stop();
        System.clearProperty("fred.url");
    }

    @BeforeEach
    void clean() {
        // Clears the dataset and host state, so that _uniqseries and other locals from one test do
        // not reach the next.
        Data.clear();
        Fendanex.state().locals.clear();
        Fendanex.state().globals.clear();
    }

    /**
     * Reads variable var for observations 1 to N as strings. Numbers are cast to float first, so
     * that values such as 3.6 print without double-precision digits.
     */
    static List<String> column(int var) {
        List<String> out = new ArrayList<>();
        for (long i = 1; i <= Data.getObsTotal(); i++)
            out.add(Data.isVarTypeString(var) ? Data.getStr(var, i) : String.valueOf((float) Data.getNum(var, i)));
        return out;
    }

    @Test
    void describeSeries() {
        String out = Host.run(KEY, "local _uniqseries GDP unrate", F2S + "getSeries, args(\"\" \"\" \"\")");
        assertEquals(0, Host.rc);
        // The lowercase unrate comes back as UNRATE, one line per series with its date range and
        // frequency, then the total.
        assertTrue(out.matches("(?s).*GDP +2019-01-01 to 2020-07-01 +Quarterly.*UNRATE +2019-10-01 to 2020-07-01 +Monthly.*Total: 2.*"), out);

        // the detailed form over a realtime range: one block per realtime period, with release, source, vintage dates
        out = Host.run(F2S + "getSeries, args(2020-01-01 2020-12-31 vintage)");
        assertEquals(0, Host.rc);
        assertTrue(out.contains("Source:               U.S. Bureau of Economic Analysis"), out);
        assertTrue(out.contains("Release:              Employment Situation"), out);
        // The total counts realtime blocks, not series: GDP alone takes two blocks, split at
        // 2020-07-30.
        assertTrue(out.matches("(?s).*GDP +2020-01-01 to 2020-07-29.*Last updated: +2020-06-25.*"
                + "Vintage dates: +2020-01-30  2020-04-29  2020-05-28\n.*GDP +2020-07-30 to 2020-12-31.*Total: 3.*"), out);
    }

    @Test
    void importObservations() {
        // wide form, a date range
        Host.run(KEY, "local _uniqseries GDP UNRATE", "local _fred 1", "local _fredlong 0",
                F2S + "getSeriesObservations, args(\"\" \"\" 2019-07-01 2019-12-31 \"\")");
        assertEquals(0, Host.rc);
        // Here the dataset has three variables: one row per series and date, with the series in
        // the order asked.
        assertEquals(List.of("series_id", "datestr", "value"), Data.getVars().stream().map(v -> v.name).toList());
        assertEquals(List.of("GDP", "GDP", "UNRATE", "UNRATE", "UNRATE"), column(1));
        assertEquals(List.of("2019-07-01", "2019-10-01", "2019-10-01", "2019-11-01", "2019-12-01"), column(2));
        // GDP has two quarters in the range and UNRATE three months.
        assertEquals(List.of("21505.0", "21694.5", "3.6", "3.5", "3.5"), column(3));

        // a frequency with an aggregation method
        Data.clear();
        // The fifth arg asks for monthly frequency aggregated by sum.
        Host.run("local _uniqseries ICSA", F2S + "getSeriesObservations, args(\"\" \"\" \"\" \"\" \"m,sum\")");
        assertEquals(0, Host.rc);
        assertEquals(List.of("2020-04-01", "2020-05-01"), column(2));
        // Each month is the sum of its four weekly values: April 6867000 + 5237000 + 4442000 +
        // 3867000 = 20413000, and May 3176000 + 2687000 + 2446000 + 2123000 = 10432000.
        assertEquals(List.of(String.valueOf((float) (6867000 + 5237000 + 4442000 + 3867000)),
                String.valueOf((float) (3176000 + 2687000 + 2446000 + 2123000))), column(3));
        // The frequency actually used comes back in _frequency as its long name.
        assertEquals("Monthly", Fendanex.state().locals.get("_frequency"));

        // vintages, one request each (wide) and all at once (long): the values as each vintage knew them
        for (String fredlong : List.of("0", "1")) {
            Data.clear();
            Host.run("local _uniqseries GDP", "local _uniqvintage 2020-05-01 2020-08-01", "local _fred 0", "local _fredlong " + fredlong,
                    F2S + "getSeriesObservations, args(\"\" \"\" 2020-01-01 \"\" \"\")");
            assertEquals(0, Host.rc);
            // The vintage dates come back without dashes, comma-separated.
            assertEquals("20200501,20200801", Fendanex.state().locals.get("_format_vintages"));
            // The 2020-05-01 vintage knows only the 2020-01-01 quarter, while 2020-08-01 also
            // knows 2020-04-01, so there are three rows with the vintage in variable 3.
            assertEquals(List.of("2020-01-01", "2020-01-01", "2020-04-01"), column(2));
            assertEquals(List.of("2020-05-01", "2020-08-01", "2020-08-01"), column(3));
            // The 2020-01-01 quarter reads 21537.9 in the earlier vintage and 21561.1 in the later
            // one; the value is variable 5.
            assertEquals(List.of("21537.9", "21561.1", "19408.8"), column(5));
        }
    }

    /** What the import ado leaves before getSeriesSummary: datestr, daten, then one variable per series (and vintage). */
    static void reshapeWide() {
        // Maps each series name, with its vintage suffix if any, to a date→value map, kept in
        // insertion order so the variables follow the data. The TreeSet keeps the dates sorted, so
        // rows come out by date.
        Map<String, Map<String, Double>> bySeries = new LinkedHashMap<>();
        TreeSet<String> dates = new TreeSet<>();
        // The value is the last variable: 3 for a plain import, 5 with vintages. In that case the
        // vintage date without dashes is appended, as in GDP_20200501.
        int value = Data.getVarCount();
        for (long i = 1; i <= Data.getObsTotal(); i++) {
            String name = Data.getStr(1, i) + (value == 5 ? "_" + Data.getStr(3, i).replace("-", "") : "");
            bySeries.computeIfAbsent(name, k -> new LinkedHashMap<>()).put(Data.getStr(2, i), Data.getNum(value, i));
            dates.add(Data.getStr(2, i));
        }
        Data.clear();
        Data.addVarStr("datestr", 10);
        Data.addVarFloat("daten");
        bySeries.keySet().forEach(Data::addVarFloat);
        Data.setObsTotal(dates.size());
        long obs = 0;
        for (String d : dates) {
            obs++;
            Data.storeStr(1, obs, d);
            // daten is the epoch day plus 3653: for 2020-01-01, 18262 + 3653 = 21915.
            Data.storeNum(2, obs, LocalDate.parse(d).toEpochDay() + 3653);
            // The series variables start at 3, after datestr and daten, in the order of bySeries.
            int var = 3;
            for (Map<String, Double> values : bySeries.values()) {
                // A date the series lacks is left unstored, so a quarterly series stays empty on
                // monthly-only dates.
                if (values.containsKey(d)) Data.storeNum(var, obs, values.get(d));
                var++;
            }
        }
    }

    @Test
    void summaryLabelsAndCharacteristics() {
        Host.run(KEY, "local _uniqseries GDP UNRATE", "local _fred 1", "local _fredlong 0",
                F2S + "processSeries, args()", F2S + "getSeriesObservations, args(\"\" \"\" 2020-01-01 \"\" \"\")");
        // processSeries leaves the series variable names in _uniqseries_var.
        assertEquals("GDP UNRATE", Fendanex.state().locals.get("_uniqseries_var"));
        reshapeWide();
        // _sortlist gives the order of the series variables, and char list prints the
        // characteristics that getSeriesSummary stored.
        String out = Host.run("local _sortlist GDP UNRATE", F2S + "getSeriesSummary, args()", "char list");
        assertEquals(0, Host.rc);
        // Only the series variables get labels, taken from each series' title; datestr and daten
        // stay unlabelled.
        assertEquals(List.of("", "", "Gross Domestic Product", "Unemployment Rate"), Data.getVars().stream().map(v -> v.label).toList());
        assertTrue(out.matches("(?s).*GDP\\[Units\\]: +Billions of Dollars\n.*GDP\\[Source\\]: +U.S. Bureau of Economic Analysis\n.*"
                + "UNRATE\\[Date_Range\\]: +2019-10-01 to 2020-07-01\n.*UNRATE\\[Release\\]: +Employment Situation\n.*"), out);
        // _freqlist pairs each series with its frequency, and _hfreq and _lfreq hold the highest
        // and lowest.
        assertEquals("GDP,Quarterly;UNRATE,Monthly;", Fendanex.state().locals.get("_freqlist"));
        assertEquals("Monthly", Fendanex.state().locals.get("_hfreq"));
        assertEquals("Quarterly", Fendanex.state().locals.get("_lfreq"));

        // vintages in wide form: one variable per vintage, described as that vintage knew the series
        Data.clear();
        Host.run("local _uniqseries GDP", "local _uniqvintage 2020-05-01 2020-08-01", "local _fred 0", "local _sortlist GDP",
                F2S + "processSeries, args()", F2S + "getSeriesObservations, args(\"\" \"\" 2020-01-01 \"\" \"\")");
        reshapeWide();
        out = Host.run(F2S + "getSeriesSummary, args()", "char list");
        assertEquals(0, Host.rc);
        // With vintages, the label is the variable name rather than the title.
        assertEquals(List.of("", "", "GDP_20200501", "GDP_20200801"), Data.getVars().stream().map(v -> v.label).toList());
        // Last_Updated differs by vintage, as each vintage knew the series.
        assertTrue(out.matches("(?s).*GDP_20200501\\[Last_Updated\\]: +2020-06-25 .*GDP_20200801\\[Last_Updated\\]: +2020-10-29 .*"), out);
        assertEquals("GDP,Quarterly;", Fendanex.state().locals.get("_freqlist"));
    }

    @Test
    void searchSeries() {
        // The search text comes first, and the other six args are empty here.
        String out = Host.run(KEY, F2S + "getSeriesSearch, args(\"unemployment rate\" \"\" \"\" \"\" \"\" \"\" \"\")");
        assertEquals(0, Host.rc);
        assertTrue(out.matches("(?s).*UNRATE +Unemployment Rate +2019-10-01 to 2020-07-01 +Monthly\nUNRATENSA .*Total: 2.*"), out);
        // The found ids are left in the global fred_series, space-separated and in result order.
        assertEquals("UNRATE UNRATENSA", Fendanex.state().globals.get("fred_series"));

        // by id, sorted, filtered by a tag, in detail, saved as a dataset
        out = Host.run(F2S + "getSeriesSearch, args(UNRATE* id \"series_id,descending\" \"\" \"\" \"\" \"\")");
        // Descending id order puts UNRATENSA before UNRATE.
        assertEquals("UNRATENSA UNRATE", Fendanex.state().globals.get("fred_series"));
        Host.run(F2S + "getSeriesSearch, args(unemployment \"\" \"\" weekly \"\" detail found)");
        assertEquals(0, Host.rc);
        // The saved dataset holds the id in variable 1, the source in 3 and the release in 4.
        assertEquals("ICSA", Data.getStr(1, 1));
        assertEquals("U.S. Bureau of Labor Statistics, U.S. Employment and Training Administration", Data.getStr(3, 1));
        assertEquals("Unemployment Insurance Weekly Claims Report", Data.getStr(4, 1));

        // the tags of the matching series, and those related to a tag
        out = Host.run(F2S + "getSeriesSearch, args(unemployment \"\" \"\" \"\" tagfilter \"\" \"\")");
        // With tagfilter, tags are listed with their group name and series count instead of
        // series.
        assertTrue(out.matches("(?s).*nation +Country Level +3\n.*initial claims +1\n.*Total: 12.*"), out);
        out = Host.run(F2S + "getSeriesSearch, args(unemployment \"\" \"\" weekly tagfilter \"\" \"\")");
        // Adding the weekly tag narrows the list to 6 related tags, with no bls tag.
        assertTrue(out.contains("doleta") && out.contains("Total: 6") && !out.contains("bls "), out);

        out = Host.run(F2S + "getSeriesSearch, args(\"no such thing\" \"\" \"\" \"\" \"\" \"\" \"\")");
        // No match gives 498 with a message.
        assertEquals(498, Host.rc);
        assertTrue(out.contains("no matching series found"), out);
    }

    @Test
    void searchPagesPast1000(@TempDir Path dir) throws Exception {
        // Writes 1234 series records, each with one observation line. Each title contains
        // "paging", so one search finds every record.
        StringBuilder data = new StringBuilder();
        for (int i = 1; i <= 1234; i++)
            data.append(String.format("series|P%04d|m|%d|1|1|paging|2000-01-01|9999-12-31|Paging series %d|Percent|Seasonally Adjusted|2020-01-01 00:00:00-05|\n", i, i, i))
                    .append(String.format("obs|P%04d|2020-01-01|1@2020-02-01\n", i));
        Path file = dir.resolve("paging.txt");
        Files.writeString(file, data);
        FredServer paging = FredServer.start(0, file);
        System.setProperty("fred.url", paging.url());
        try {
            String out = Host.run(KEY, F2S + "getSeriesSearch, args(paging \"\" \"\" \"\" \"\" \"\" \"\")");
            assertEquals(0, Host.rc);
            // All 1234 must arrive, more than one 1000-result page. On failure only the last 200
            // characters are shown.
            assertTrue(out.contains("Total: 1234"), out.substring(out.length() - 200));
            String[] ids = Fendanex.state().globals.get("fred_series").split(" ");
            // The set size shows that no id repeats across pages; the order runs from P1234 down
            // to P0001.
            assertEquals(1234, new LinkedHashSet<>(List.of(ids)).size());
            assertEquals("P1234", ids[0]);
            assertEquals("P0001", ids[1233]);
        } finally {
            paging.stop();
            // Restored in finally so that later tests reach the shared server even after a
            // failure.
            System.setProperty("fred.url", server.url());
        }
    }

    @Test
    void vintagesGoIn550DateBatches() {
        // 1100 vintage dates in long form: two full batches of 550 and nothing after them
        StringBuilder dates = new StringBuilder();
        LocalDate d = LocalDate.of(2021, 1, 1);
        // 1100 consecutive days from 2021-01-01, each with a leading space so they follow the
        // local name as a list.
        for (int i = 0; i < 1100; i++, d = d.plusDays(1)) dates.append(' ').append(d);
        String out = Host.run(KEY, "local _uniqseries UNRATE", "local _uniqvintage" + dates, "local _fred 0", "local _fredlong 1",
                F2S + "getSeriesObservations, args(\"\" \"\" 2020-04-01 2020-04-01 \"\")");
        assertEquals(0, Host.rc);
        assertFalse(out.contains("No observation"), out);
        // One row per vintage date, the last being 2021-01-01 plus 1099 days, that is 2024-01-05.
        assertEquals(1100, Data.getObsTotal());
        assertEquals("2021-01-01", Data.getStr(3, 1));
        assertEquals("2024-01-05", Data.getStr(3, 1100));
        // Across all the vintages only 14.7 and 14.8 occur.
        assertEquals(List.of("14.7", "14.8"), column(5).stream().distinct().toList());
    }

    @Test
    void missingValuesAreMissing() {
        Host.run(KEY, "local _uniqseries DGS10", "local _fred 1", "local _fredlong 0",
                F2S + "getSeriesObservations, args(\"\" \"\" 2020-05-22 2020-05-26 \"\")");
        assertEquals(0, Host.rc);
        // Three dates come back, and the middle one must hold a missing value rather than a
        // number.
        assertEquals(List.of("2020-05-22", "2020-05-25", "2020-05-26"), column(2));
        assertEquals(0.66f, (float) Data.getNum(3, 1));
        assertTrue(Data.isValueMissing(Data.getNum(3, 2)));
        assertEquals(0.69f, (float) Data.getNum(3, 3));
    }

    @Test
    void debugReadsSavedFiles(@TempDir Path dir) throws Exception {
        // A saved file in the working directory, with "." as the second observation's value.
        Files.writeString(dir.resolve("GDP.xml"), "<observations><observation date=\"2001-01-01\" value=\"1.5\"/>"
                + "<observation date=\"2001-04-01\" value=\".\"/></observations>");
        // Port 1 on loopback; the test expects the data to come from the saved file and not from
        // this address.
        System.setProperty("fred.url", "http://127.0.0.1:1/fred");
        try {
            Host.run("local _uniqseries GDP", "local _fred 1", "local _fredlong 0", "cd \"" + dir + "\"",
                    F2S + "setFredDebug, args(1)", F2S + "getSeriesObservations, args(\"\" \"\" \"\" \"\" \"\")");
            assertEquals(0, Host.rc);
            assertEquals(List.of("2001-01-01", "2001-04-01"), column(2));
            // The saved file is still there after it is read.
            assertTrue(Files.exists(dir.resolve("GDP.xml")));
        } finally {
            // Debug off and the working directory reset in finally, so that later tests are
            // unaffected.
            Host.run(F2S + "setFredDebug, args(0)", "cd \"" + System.getProperty("user.dir") + "\"");
            System.setProperty("fred.url", server.url());
        }
    }

    @Test
    void keyAndSeriesErrors() {
        // With no key set, the call stops at 198.
        Fendanex.state().settings.remove("fredkey");
        String out = Host.run("local _uniqseries GDP", F2S + "getSeries, args(\"\" \"\" \"\")");
        assertEquals(198, Host.rc);
        assertTrue(out.contains("a FRED key is required"), out);

        // a malformed key: the server's 400 names api_key (6112)
        out = Host.run("set fredkey NOT-A-KEY", "local _fred 1", "local _fredlong 0", F2S + "getSeriesObservations, args(\"\" \"\" \"\" \"\" \"\")");
        assertEquals(198, Host.rc);
        assertTrue(out.contains("FRED key is invalid"), out);
        // A refused key leaves the dataset empty.
        assertEquals(0, Data.getVarCount());

        // an unknown series: not described; not imported while the others are
        out = Host.run(KEY, "local _uniqseries GDP NOSUCH", F2S + "getSeries, args(\"\" \"\" \"\")");
        assertEquals(0, Host.rc);
        // The unknown series is reported and not counted in the total.
        assertTrue(out.contains("series not described: NOSUCH") && out.contains("Total: 1"), out);
        out = Host.run(F2S + "getSeriesObservations, args(\"\" \"\" 2020-01-01 \"\" \"\")");
        assertEquals(0, Host.rc);
        assertTrue(out.contains("No observation is retrieved for series NOSUCH"), out);
        // Only GDP rows come in, three quarters from 2020-01-01.
        assertEquals(List.of("GDP", "GDP", "GDP"), column(1));

        // vintage(_all): an unknown series has no vintage dates; the others come in all their realtime periods
        Data.clear();
        // _all asks for every vintage.
        out = Host.run("local _uniqvintage _all", "local _fred 0", "local _fredlong 1", "local _uniqseries NOSUCH UNRATE",
                F2S + "getSeriesObservations, args(\"\" \"\" 2020-04-01 2020-04-01 \"\")");
        assertEquals(0, Host.rc);
        assertTrue(out.contains("No observation is retrieved for series NOSUCH"), out);
        // UNRATE's 2020-04-01 observation has two realtime periods, starting 2020-05-08 and
        // 2021-01-08, read as 14.7 and then 14.8.
        assertEquals(List.of("2020-05-08", "2021-01-08"), column(3));
        assertEquals(List.of("14.7", "14.8"), column(5));
        // Resets the vintage local and the layout flags so the next import runs without vintages.
        Host.run("local _uniqvintage", "local _fred 1", "local _fredlong 0");

        // a frequency higher than the series' own
        Data.clear();
        // Asking monthly for quarterly GDP gives 198.
        out = Host.run("local _uniqseries GDP", F2S + "getSeriesObservations, args(\"\" \"\" \"\" \"\" m)");
        assertEquals(198, Host.rc);
        assertTrue(out.contains("a lower frequency cannot be aggregated to a higher frequency"), out);
    }
}
