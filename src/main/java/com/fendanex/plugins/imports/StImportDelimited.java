/*
 * Imports a delimited text file into the host dataset, with options taken from local macros. main
 * turns each macro into a field, fixes the charset and the number locale, and calls doImport.
 * doImport configures a CSVReader, prescans rows to pick each column's type, creates one variable
 * per column, then stores each row with a DataProcessor, either on the calling thread or through a
 * producer thread, a consumer thread and a ForkJoinPool. The prescan is partial by default. When a
 * numeric token later fails to parse, the pass returns -1, and doImport drops every variable,
 * prescans the whole file, and imports again.
 */
package com.fendanex.plugins.imports;

import com.fendanex.plugins.BreakException;
import com.fendanex.plugins.csvparser.CSVParser;
import com.fendanex.plugins.csvparser.ParserStatus;
import com.fendanex.plugins.csvparser.Tokenizer;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.DisplayMode;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.IllformedLocaleException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.StampedLock;

/**
 * Primary entry point for CSV import
 *
 */
public class StImportDelimited {

    private String filename;
    private String optDelim;
    /**
     * Bind code from prsBindType: 0 for nobind, 1 for strict, 2 for loose. Empty or unknown text
     * gives 1.
     */
    private int optBindType;
    /**
     * Holds EMPTYLINES_SKIP or EMPTYLINES_INCLUDE. prsEmptyLinesType returns nothing else.
     */
    private int optEmptyLinesType;
    /**
     * Strip-quote code from prsStripQuoteType: 1 for "no", 2 for "yes", and 0 otherwise.
     */
    private int optStripQuoteType;
    private boolean optSequentialDelm;
    private boolean optMultiCharDelm; // true if multicharacter sequence is a single delimiter
    /**
     * When set, isStrlSmaller always returns false. A column then becomes strL only when its
     * longest value exceeds the host's maximum fixed string length.
     */
    private boolean optFavorStrFixed;
    /**
     * Row holding the variable names, or -1 when the macro is absent or not an integer. A value of
     * 0 or more forces the first-row type to yes, and data rows start at vRowOverride + 1.
     */
    private int vRowOverride;
    /**
     * Lower row bound, -1 by default. processFile uses the larger of this and vRowOverride + 1 as
     * the first data row.
     */
    private long vRange1;
    private long vRange2;
    private int hRange1;
    private int hRange2;
    /**
     * Passed to setQuotedLineMax, 20 when not given. The strict-bind error text points users to
     * maxquotedrows() to change it.
     */
    private long maxQuotedRows;
    /**
     * Case code from prsCaseType: 1 preserve, 2 lower, 3 upper. Unknown text gives 2.
     */
    private int optCaseType;
    /**
     * When set, every column takes the string path, both in createVariables and in processLine,
     * whatever its prescanned type.
     */
    private boolean optAsString;
    /**
     * Codes from prsFirstRowType: 1 auto, 2 yes, 3 no. Unknown text gives 1.
     */
    private int optFirstRowType; // whether the first row holds variable names: auto, yes or no

    private String optStrVars;  // variables forced to string
    private String optNumVars;

    /**
     * Empty means detect from the file. The names "latin1" and "mac" are mapped to Java charset
     * names in main.
     */
    private String optCharset;

    /**
     * Set in main when any of j_numlocale, j_groupsep or j_decimalsep is non-empty. It selects the
     * DecimalFormat parser over Double.parseDouble.
     */
    private boolean useLocaleParsing = false;

    /**
     * A value of 0 means no override, so the locale's own separator is kept in setupLocaleParsing.
     */
    private char optParseGroupSep;
    private char optParseDecSep;
    private Locale optParseNumLocale = null;

    /**
     * Number of rows prescanned when bFullScan is false.
     */
    private final int PREPROCESS_ROWS = 512;

    /**
     * Created in doImport with the thread count from getProcs. LineProcessor submits one task per
     * line to it, and the finally block shuts it down.
     */
    private ForkJoinPool pool = null;

    CSVReader reader = null;

    private static final String LATIN_charset = "ISO-8859-1";
    private static final String MAC_charset = "MacRoman";
    /**
     * Built only by setupLocaleParsing and null otherwise. Workers never use it directly; they get
     * clones through getDecimalFormatter.
     */
    DecimalFormat decimalFormat;
    DecimalFormatSymbols symbols;

    private volatile int m_rc = 0;

    /**
     * Also passed negated to DataProcessor as the partial-prescan flag. Once it is true, a failed
     * numeric parse stores missing instead of requesting a rescan.
     */
    boolean bFullScan = false; // true if full scan of file is necessary (variables and decimals)

    public static final int EMPTYLINES_SKIP = 0;
    public static final int EMPTYLINES_INCLUDE = 1;
    public static final int EMPTYLINES_DEFAULT = EMPTYLINES_SKIP;

    /**
     * Assigned by defineParseValueMethod, which processFile calls before any line is parsed.
     */
    ParseNumber numberParser;

    /**
     * Runs one import and returns its code to the caller: 0 on success, 198 for a bad locale or
     * encoding, 601 for a missing file, and other values from handleExceptions or from the host
     * poll.
     */
    public static int main(String args[]) {
        StImportDelimited impt = new StImportDelimited();

        impt.filename = Macro.getLocalSafe("j_filename");

        // getLongOpt and getIntOpt fall back to the default when the macro is empty or not a
        // number, so -1 marks an option that was not given.
        impt.vRange1 = getLongOpt("j_vRange1", -1);
        impt.vRange2 = getLongOpt("j_vRange2", -1);
        impt.hRange1 = getIntOpt("j_hRange1", -1);
        impt.hRange2 = getIntOpt("j_hRange2", -1);

        impt.optCaseType = prsCaseType(Macro.getLocalSafe("j_caseType"));
        impt.optDelim = Macro.getLocalSafe("j_delimiter");
        impt.optAsString = getSwitchOpt("j_asstring");
        impt.optFirstRowType = prsFirstRowType(Macro.getLocalSafe("j_firstrow"));
        impt.optBindType = prsBindType(Macro.getLocalSafe("j_bindquotes"));
        impt.optEmptyLinesType = prsEmptyLinesType(Macro.getLocalSafe("j_emptylines"));
        impt.optStripQuoteType = prsStripQuoteType(Macro.getLocalSafe("j_stripquotes"));
        impt.optSequentialDelm = getSwitchOpt("j_sequential");
        impt.optMultiCharDelm = getSwitchOpt("j_multichardelim");
        impt.vRowOverride = getIntOpt("j_varnamerow", -1);

        impt.optStrVars = Macro.getLocalSafe("j_strvars");
        impt.optNumVars = Macro.getLocalSafe("j_numvars");

        impt.optFavorStrFixed = getSwitchOpt("j_favorstrfixed");

        impt.maxQuotedRows = getLongOpt("j_max_quoted_rows", 20L);

        String sLocale = Macro.getLocalSafe("j_numlocale");
        try {
            // The locale is parsed before anything else, so an ill-formed locale ends the command
            // with 198 before the file is opened. The short message is shown only when errorDebug
            // returns false.
            impt.optParseNumLocale = CSVReader.getLocale(sLocale);
        } catch (IllformedLocaleException e) {
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n")) {
                SFIToolkit.error("unsupported locale {bf:" + sLocale + "}\n");
            }
            return 198;
        }
        impt.optParseGroupSep = getCharOpt("j_groupsep");
        impt.optParseDecSep = getCharOpt("j_decimalsep");
        // Any one of the three macros is enough. For example, only j_decimalsep="," turns locale
        // parsing on, with the locale built from an empty j_numlocale.
        if (!Macro.getLocalSafe("j_numlocale").isEmpty() ||
                !Macro.getLocalSafe("j_groupsep").isEmpty() ||
                !Macro.getLocalSafe("j_decimalsep").isEmpty()) {
            impt.useLocaleParsing = true;
        }

        impt.optCharset = Macro.getLocalSafe("j_charset");

        if (impt.optCharset.equals("")) {

            // The detected name is used as is. If detection yields an empty string, UTF-8 is used
            // and the user is told.
            impt.optCharset = CSVReader.getBestCharsetName(impt.filename);

            if ( impt.optCharset.isEmpty() ) {
                impt.optCharset = "UTF-8";
                SFIToolkit.displayln("(encoding not detected; defaulting to " + impt.optCharset + ")", DisplayMode.TEXT);
            }
            else {
                SFIToolkit.displayln("(encoding automatically selected: " + impt.optCharset + ")", DisplayMode.TEXT);
            }

        }
        else {
            // map latin1 and mac to Java charset names
            if (impt.optCharset.equals("latin1")) {
                impt.optCharset = LATIN_charset;
            }
            else if (impt.optCharset.equals("mac")) {
                impt.optCharset = MAC_charset;
            }
        }
        // Publishes the charset actually used, whether given, mapped or detected.
        Macro.setGlobal("encoding", impt.optCharset, 2);

        impt.m_rc = impt.doImport();
        return impt.m_rc;
    }

    /**
     * Decides the thread limit from the created variables. The limit starts at one thread per
     * variable but drops to one when strLs exceed 2% of the variables. For example, 100 variables
     * with 3 strLs gives 0.03 > 0.02, so 1; with 2 strLs, 0.02 is not above the ratio, so the
     * limit stays 100. Zero variables also gives 1.
     */
    private int getDataProcLimit(NewVarInfo nvi) {
        int nProcLimit = nvi.nVars;
        // estimate number of strls; if size too burdensome; do not use parallel
        final double STRL_RATIO = 0.02;
        if (nvi.nVars > 0 && ((double) nvi.nStrls / (double) nvi.nVars) > STRL_RATIO) {
            nProcLimit = 1;  // single thread
        }

        if (nProcLimit < 1)
            nProcLimit = 1;

        return nProcLimit;
    }

    /**
     * Runs the prescan, variable creation and data pass. It retries once with a full scan when the
     * data pass returns -1. Exceptions are mapped to return codes, and the reader and pool are
     * released on every path.
     */
    private int doImport() {
        int rc = 0;
        try {

            reader = new CSVReader(filename, optCharset);
            setupLocaleParsing(reader);

            reader.setSkipEmptyLines(true);

            reader.setCaseType(optCaseType);
            reader.setDelimiters(optDelim);
            reader.setFirstRowType(optFirstRowType);
            reader.setBindType(optBindType);
            reader.setStripQuoteType(optStripQuoteType);
            reader.setHRange(hRange1, hRange2);
            reader.setTreatSequentialDelimitersAsOne(optSequentialDelm);
            reader.setMultiCharDelimiter(optMultiCharDelm);
            reader.setVRange(vRange1, vRange2);

            // set varnames at vRowOverride and store obs starting at vRowOverride+1
            reader.setVarRow(vRowOverride);
            // This must follow setFirstRowType above; otherwise the explicit varnames row would be
            // overridden by the user's firstrow setting.
            if (vRowOverride >= 0)
                reader.setFirstRowType(CSVReader.FIRSTROW_TYPE_YES);

            if (optEmptyLinesType == EMPTYLINES_INCLUDE)
                reader.setSkipEmptyLines(false);
            if (optEmptyLinesType == EMPTYLINES_SKIP)
                reader.setSkipEmptyLines(true);

            reader.setForceStringVars(optStrVars);
            reader.setForceNumberVars(optNumVars);

            // A full scan reads every row for types and decimals. Otherwise only PREPROCESS_ROWS
            // rows are inspected.
            if (bFullScan) {
                reader.setFullScan(bFullScan);
                reader.setMaxToPreProcess(Long.MAX_VALUE);
            } else
                reader.setMaxToPreProcess(PREPROCESS_ROWS);

            reader.setQuotedLineMax(maxQuotedRows);

            // The delimiters global is set even when the prescan fails, so the caller can always
            // read it.
            rc = reader.preProcessFile();
            Macro.setGlobal("delimiters", reader.getPrintableDelimiters(), 2);

            if (rc == 0) {
                // The reader is reset between the prescan and creating variables and reading data.
                reader.reset();
                NewVarInfo nvi = createVariables(); // create strLs if appropriate
                if (nvi.rc != 0) // error creating variable
                    return nvi.rc;
                // estimate number of strls; if size too burdensome; do not use parallel
                int nProcLimit = getDataProcLimit(nvi); // post variable creation now that we know strL types and size

                int procs = ImportDelimitedUtil.getProcs(nProcLimit);
                SFIToolkit.errorDebug("procs:" + procs + "\n");
                pool = new ForkJoinPool(procs);
                // The second argument is true while only part of the file was prescanned. In that
                // mode a numeric token that cannot be parsed makes processFile return -1 instead
                // of storing missing.
                DataProcessor dataProcessor = new DataProcessor(procs, !bFullScan);
                rc = dataProcessor.processFile();
                // -1: full scan was required (expensive to do full scan twice)
                if (rc == -1) {
                    // drop all variables
                    while (Data.getVarCount() > 0) {
                        // Dropping the variable whose index equals the count removes the last one
                        // each time, so the loop empties the dataset from the end.
                        Data.dropVar(Data.getVarCount());
                    }
                    reader.reset();
                    reader.setFullScan(true);
                    bFullScan = true;
                    rc = reader.preProcessFile();
                    if (rc != 0)
                        return rc;
                    reader.reset();
                    nvi = createVariables();
                    if (nvi.rc != 0) // error creating variable
                        return nvi.rc;
                    nProcLimit = getDataProcLimit(nvi); // post variable creation now that we know strL types and size
                    // The old pool is shut down before a new one is sized for the recreated
                    // variables. The new DataProcessor gets false for partial prescan, so the
                    // parser cannot ask for another rescan.
                    pool.shutdown();

                    procs = ImportDelimitedUtil.getProcs(nProcLimit);
                    pool = new ForkJoinPool(procs);
                    dataProcessor = new DataProcessor(procs, !bFullScan);
                    rc = dataProcessor.processFile();
                }
            }

            // The binary-zero note is shown only after a successful import. It uses the count and
            // first line that the parser recorded.
            if (rc == 0) { // processing okay
                long cnt = reader.getParser().getNullCount();
                if (cnt > 0) {
                    String zeromsg = "binary zeros were ignored in the source file.";
                    if (cnt == 1) {
                        zeromsg = "binary zero was ignored in the source file.";
                    }
                    SFIToolkit.displayln(String.format("{p 0 7 2} Note:  %,d %s   The first instance occurred on line %,d.  Binary zeros are not valid in text data.  " +
                            "Inspect your data carefully.{p_end}", cnt, zeromsg, reader.getParser().getNullFirstLine()));
                }
            }
        } catch (UnsupportedEncodingException | UnsupportedCharsetException e) {
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n")) {
                SFIToolkit.error("encoding not supported\n");
            }
            rc = 198;
        } catch (FileNotFoundException e) {
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n")) {
                SFIToolkit.error("file " + filename + " not found\n");
            }
            rc = 601;
        } catch (IOException | TooManyColumnsException | BreakException | BindStrictRowCountException e) {
            rc = handleExceptions(e);
        } finally {
            // Runs after early returns as well, including nvi.rc and rescan failures.
            if (reader != null) {
                reader.close();
            }
            if (pool != null) {
                pool.shutdown();
            }
        }
        return rc;
    }

    /**
     * Builds a DecimalFormat for the chosen locale, then overrides the grouping and decimal
     * separators only when their macros gave a non-zero character. The result is handed to the
     * reader for its prescan.
     */
    private void setupLocaleParsing(CSVReader reader) {
        if (!useLocaleParsing)
            return;

        decimalFormat = (DecimalFormat) NumberFormat.getInstance(optParseNumLocale);
        symbols = DecimalFormatSymbols.getInstance(optParseNumLocale);
        if (optParseGroupSep != 0x0)
            symbols.setGroupingSeparator(optParseGroupSep);
        if (optParseDecSep != 0x0)
            symbols.setDecimalSeparator(optParseDecSep);

        decimalFormat.setDecimalFormatSymbols(symbols);
        reader.setDecimalFormat(decimalFormat);
    }

    /**
     * Wraps the exception text in a paragraph directive and adds advice about maxquotedrows().
     * handleExceptions shows it with code 5101.
     */
    private static String getBindStrictError(BindStrictRowCountException e) {
        String strError = "{p 0 4 2} " + e.getMessage()+ "; there may be a problem with your data or perhaps you have a quoted string with too many lines. You may " +
                "specify {bf:maxquotedrows()} to override the default behavior.{p_end}\n";

        return strError;
    }

    //----- Create variables and process data ----
    class NewVarInfo {
        int rc;  // return code; 0 if okay
        int nVars;
        int nStrls;
        int strWidth;
    }

    /**
     * Adds one variable per prescanned column, in column order, so variable i+1 holds column i.
     * Numeric types use the prescanned storage size. Otherwise a str or strL is used with width at
     * least 1. If adding fails and the name already exists, one retry uses
     * reader.makeIndexedName(i). Any remaining failure returns 198. The host poll is checked
     * before each variable, and a non-zero poll code is returned as is.
     */
    private NewVarInfo createVariables() throws TooManyColumnsException {
        NewVarInfo nvi = new NewVarInfo();

        String[][] names = reader.getVariableNames(); // 0-names 1-newNames
        PreProcessInfo p = reader.getPreProcessInfo();
        int i, len, rc = 0;
        String name;
        nvi.strWidth = 0;
        nvi.nVars = names[0].length;
        for (i = 0; i < nvi.nVars; ++i) {

            if ((nvi.rc = SFIToolkit.pollstd()) != 0) {
                return nvi;
            }

            name = names[0][i];
            int type = p.getTargetTypeAt(i);
            // asstring and a forced-string type override everything. Only numeric or
            // forced-numeric targets become numeric variables.
            if (!optAsString && type != CSVReader.TYPE_FORCESTRING && (type == CSVReader.TYPE_NUMERIC || type == CSVReader.TYPE_FORCENUMERIC)) {  // numeric target types
                switch (p.getStTypeSzAt(i)) {
                    case 1: // byte
                        rc = Data.addVarByte(name);
                        if (rc != 0) {
                            // The retry happens only when the failure is a name clash, meaning the
                            // name already has an index; other failures fall through to the 198
                            // check below.
                            if (Data.getVarIndex(name) != 0) {
                                name = reader.makeIndexedName(i);
                                rc = Data.addVarByte(name);
                            }
                        }
                        break;
                    case 2: // int
                        rc = Data.addVarInt(name);
                        if (rc != 0) {
                            if (Data.getVarIndex(name) != 0) {
                                name = reader.makeIndexedName(i);
                                rc = Data.addVarInt(name);
                            }
                        }
                        break;
                    case 3: // long
                        rc = Data.addVarLong(name);
                        if (rc != 0) {
                            if (Data.getVarIndex(name) != 0) {
                                name = reader.makeIndexedName(i);
                                rc = Data.addVarLong(name);
                            }
                        }
                        break;

                    case 4: // float
                        rc = Data.addVarFloat(name);
                        if (rc != 0) {
                            if (Data.getVarIndex(name) != 0) {
                                name = reader.makeIndexedName(i);
                                rc = Data.addVarFloat(name);
                            }
                        }
                        break;

                    case 5: // double
                        rc = Data.addVarDouble(name);
                        if (rc != 0) {
                            if (Data.getVarIndex(name) != 0) {
                                name = reader.makeIndexedName(i);
                                rc = Data.addVarDouble(name);
                            }
                        }
                        break;
                    default:
                        // unknown storage size falls back to byte
                        rc = Data.addVarByte(name);
                        if (rc != 0) {
                            if (Data.getVarIndex(name) != 0) {
                                name = reader.makeIndexedName(i);
                                rc = Data.addVarByte(name);
                            }
                        }
                        break;
                }
            } else { // string or move anything that cannot be coerced to number to string
                // The width is raised to 1 for columns whose prescanned size is 0, for example an
                // all-empty column.
                len = Math.max(1, p.getStTypeSzAt(i));
                nvi.strWidth += len;
                if (isGoodStrlType(len, p.getStTypeSzAtAvg(i))) {
                    nvi.nStrls++;
                    rc = Data.addVarStrL(name);
                    if (rc != 0) {
                        if (Data.getVarIndex(name) != 0) {
                            name = reader.makeIndexedName(i);
                            rc = Data.addVarStrL(name);
                        }
                    }
                } else {
                    rc = Data.addVarStr(name, len);
                    if (rc != 0) {
                        if (Data.getVarIndex(name) != 0) {
                            name = reader.makeIndexedName(i);
                            rc = Data.addVarStr(name, len);
                        }
                    }
                }
            }
            // apply label for new variable name
            if (!names[1][i].equals(name) && reader.getPreProcessInfo().useFirstRowVars) {
                int index = Data.getVarCount();
                Data.setVarLabel(index, names[1][i]);
            }
            // Checked after labelling, so a failed variable still ends the loop with 198 before
            // the next column.
            if (rc != 0) {
                SFIToolkit.error("Error creating variables\n");
                nvi.rc = 198;
                return nvi;
            }
        }
        return nvi;
    }

    /**
     * Picks strL when the longest value cannot fit a fixed string, or when isStrlSmaller finds the
     * lengths spread widely enough.
     */
    private boolean isGoodStrlType(int maxlen, int avglen) {
        return maxlen > Data.getMaxStrLength() || isStrlSmaller(maxlen, avglen);
    }

    /**
     * Returns true when the longest value exceeds the average by more than 74 bytes. For example,
     * max 100 and avg 20 gives 80, which makes a strL, while max 100 and avg 30 gives 70, which
     * keeps str100. favorstrfixed turns this test off.
     */
    private boolean isStrlSmaller(int maxlen, int avglen) {
        final int MINNESS = 74;

        if (optFavorStrFixed)
            return false;

        return (maxlen - avglen) > MINNESS;
    }

    //-------- Process Data ---------
    class ParseResult {
        int rc = 0;
        double value;
    }

    interface ParseNumber {
        /**
         * df is the per-call clone from getDecimalFormatter. It is null when locale parsing is
         * off, and only the locale parser uses it.
         */
        ParseResult parse(String tok, int type, boolean partialPrescan, DecimalFormat df);
    }

    /**
     * Must run before any line is processed, because processLine calls numberParser without
     * checking for null.
     */
    public void defineParseValueMethod() {
        if (useLocaleParsing) {
            defineParseNumLocale();
        } else {
            defineParseNumStd();
        }
    }

    /**
     * Missing codes are handled first by Data.getRealOfString. Any other token is trimmed,
     * uppercased, and accepted only if DecimalFormat consumes all of it. For example, with group
     * ',' and decimal '.', "1,234.5" ends at index 7 and gives 1234.5, while "12abc" stops at 2 of
     * 5 and fails.
     */
    private void defineParseNumLocale() {
        numberParser = (tok, type, partialPrescan, df) -> {
            ParseResult ps = new ParseResult();
            ps.rc = 0;

            if (Missing.parseIsMissing(tok)) {
                ps.value = Data.getRealOfString(tok);
            } else {
                String trimtok = tok.trim();
                int toklen = trimtok.length();
                ParsePosition pos = new ParsePosition(0);
                Number number = df.parse(trimtok.toUpperCase(), pos);

                if ((pos.getIndex() == toklen) && (pos.getErrorIndex() == -1)) {
                    ps.value = number.doubleValue();
                    if (CSVReader.isSpecialMissing(ps.value)) {
                        ps.value = Missing.getValue();
                    }
                } else
                    if (type != 4 &&                // float is a special case for parsing
                        partialPrescan) {                // partial prescan only
                        ps.rc = -1; // request full rescan
                        return ps;
                    } else {
                        ps.value = Missing.getValue();
                    }
            }

            return ps;
        };
    }

    /**
     * Double.parseDouble ignores surrounding whitespace. Its NumberFormatException is an
     * IllegalArgumentException, so a rejected token falls back to Data.getRealOfString. A null
     * result there is treated as unparseable, as in the locale parser.
     */
    private void defineParseNumStd() {
        numberParser = (tok, type, partialPrescan, df) -> {
            ParseResult ps = new ParseResult();
            ps.rc = 0;
            try {
                ps.value = Double.parseDouble(tok);
                // Parsed values that CSVReader.isSpecialMissing flags are replaced by the standard
                // missing value.
                if (CSVReader.isSpecialMissing(ps.value)) {
                    ps.value = Missing.getValue();
                }
            } catch (IllegalArgumentException e) {
                Double d = Data.getRealOfString(tok);
                if (d == null) {
                    if (type != 4 &&                // float is a special case for parsing
                            partialPrescan) {                // partial prescan only
                        ps.rc = -1; // request full rescan
                        return ps;
                    } else {
                        ps.value = Missing.getValue();
                    }
                } else {
                    ps.value = d;
                }
            }

            return ps;
        };
    }

    /**
     * DecimalFormat is not thread-safe, so each caller gets its own clone instead of sharing
     * decimalFormat across pool threads. The result is null when locale parsing is off.
     */
    DecimalFormat getDecimalFormatter() {
        if (decimalFormat != null) {
            return (DecimalFormat) decimalFormat.clone();
        }
        return decimalFormat;
    }

    /**
     * Maps an exception to a return code: IOException gives 691, BreakException 1,
     * BindStrictRowCountException 5101, TooManyColumnsException 900, and anything else 5100.
     * IOException is tested first, so its subclasses, such as the UnsupportedEncodingException
     * from processString, also give 691.
     */
    public static int handleExceptions(Exception e) {
        if (e instanceof IOException) {
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n")) {
                SFIToolkit.error(e.getMessage() + "\n");
            }
            return 691;
        } else if (e instanceof BreakException) {
            return 1;
        } else if (e instanceof BindStrictRowCountException) {
            SFIToolkit.error(getBindStrictError((BindStrictRowCountException) e));
            return 5101;
        } else if (e instanceof TooManyColumnsException) {
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n")) {
                SFIToolkit.error(e.getMessage() + "\n");
            }
            return 900;
        } else {
            return 5100;
        }
    }

    /**
     * Parses options to case arg
     *
     * @param type case as string
     * @return case as int; defaults to lowercase
     */
    private static int prsCaseType(String type) {
        if (type.equalsIgnoreCase("preserve")) {
            return 1;
        } else if (type.equalsIgnoreCase("lower")) {
            return 2;
        } else if (type.equalsIgnoreCase("upper")) {
            return 3;
        } else {
            return 2;
        }
    }

    /**
     * Parses options to int used by {@code CSVReader.setBindType()}.
     *
     * @param type bindquotes as String
     * @return bind type as int; defaults to strict
     */
    private static int prsBindType(String type) {
        if (type.equalsIgnoreCase("strict")) {
            return 1;
        } else if (type.equalsIgnoreCase("loose")) {
            return 2;
        } else if (type.equalsIgnoreCase("nobind")) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Represent importer's settings for skipping empty lines.
     *
     * @param type resolve
     * @return {@code EMPTYLINES_INCLUDE} if {@code type} is {@code include}, defaults to {@code EMPTYLINES_SKIP}
     */
    private static int prsEmptyLinesType(String type) {
        if (type.equalsIgnoreCase("skip")) {
            return EMPTYLINES_SKIP;
        } else if (type.equalsIgnoreCase("include")) {
            return EMPTYLINES_INCLUDE;
        } else {
            return EMPTYLINES_DEFAULT;
        }
    }

    /**
     * Unlike the other parsers, "no" maps to 1 and "yes" to 2. Empty or unknown text gives 0.
     */
    private static int prsStripQuoteType(String type) {
        if (type.equalsIgnoreCase("default")) {
            return 0;
        } else if (type.equalsIgnoreCase("yes")) {
            return 2;
        } else if (type.equalsIgnoreCase("no")) {
            return 1;
        } else {
            return 0;
        }
    }

    private static int prsFirstRowType(String type) {
        if (type.equalsIgnoreCase("auto")) {
            return 1;
        } else if (type.equalsIgnoreCase("yes")) {
            return 2;
        } else if (type.equalsIgnoreCase("no")) {
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * A switch counts as on when its macro holds any non-empty text.
     */
    private static boolean getSwitchOpt(String macroName) {
        return !Macro.getLocalSafe(macroName).isEmpty();
    }

    /**
     * Only the first character is kept; for example, "ab" gives 'a'. An empty macro gives 0, which
     * setupLocaleParsing treats as no override.
     */
    private static char getCharOpt(String macroName) {
        char c = 0x0;
        String s = Macro.getLocalSafe(macroName);
        if (!s.isEmpty()) {
            c = s.charAt(0);
        }

        return c;
    }

    /**
     * Integer.parseInt throws on empty or non-numeric text, so the default is returned in those
     * cases. For example, an empty macro gives -1 for every caller here.
     */
    private static int getIntOpt(String macroName, int defaultValue) {
        String macro = Macro.getLocalSafe(macroName);
        int i = defaultValue;
        try {
            i = Integer.parseInt(macro);
        } catch (NumberFormatException ignore) {
        }

        return i;
    }

    private static long getLongOpt(String macroName, long defaultValue) {
        String macro = Macro.getLocalSafe(macroName);
        long i = defaultValue;
        try {
            i = Long.parseLong(macro);
        } catch (NumberFormatException ignore) {
        }

        return i;
    }

    /**
     * Writes the parsed option values to the results window. Codes with no matching name print
     * nothing for that option.
     */
    private void dumpOpts() {
        SFIToolkit.display("filename:     " + filename + "\n");

        if (optCaseType == 1) {
            SFIToolkit.display("case:         preserve\n");
        } else if (optCaseType == 2) {
            SFIToolkit.display("case:         lower\n");
        } else if (optCaseType == 3) {
            SFIToolkit.display("case:         upper\n");
        }

        SFIToolkit.display("delimiter:    " + optDelim + "\n");
        SFIToolkit.display("asstring:     " + optAsString + "\n");

        if (optBindType == 2) {
            SFIToolkit.display("bindtype:     loose\n");
        } else if (optBindType == 1) {
            SFIToolkit.display("bindtype:     strict\n");
        } else if (optBindType == 0) {
            SFIToolkit.display("bindtype:     none\n");
        }

        if (optEmptyLinesType == EMPTYLINES_SKIP) {
            SFIToolkit.display("emptylines:     skip\n");
        } else if (optEmptyLinesType == EMPTYLINES_INCLUDE) {
            SFIToolkit.display("emptylines:     include\n");
        }

        SFIToolkit.display("firstrow:     " + optFirstRowType + "\n");
        SFIToolkit.display("stripquotes:  " + optStripQuoteType + "\n");
        SFIToolkit.display("sequential:   " + optSequentialDelm + "\n");
        SFIToolkit.display("\n");
    }

    /**
     * Runs the data pass over rows after the prescan. threadRC, idx and lock are shared by the
     * producer thread, the consumer thread and the pool tasks during a multithreaded pass.
     */
    class DataProcessor {

        /**
         * Any non-zero value stops the producer, the consumer and the wait loop, and becomes
         * processFile's result.
         */
        private volatile int threadRC = 0;  // return code
        volatile boolean bProduceDone = false;

        /**
         * Count of rows handed out so far. It doubles as the observation total passed to
         * Data.setObsTotal.
         */
        private long idx=0;
        /**
         * A store that may widen a variable's type or string width takes the write lock. A fast
         * store into existing storage takes a read lock, so fast stores run together but never
         * overlap a widening store.
         */
        private StampedLock lock = new StampedLock();

        private int procs = 1;

        PreProcessInfo pInfo;
        boolean bPartialPrescan;

        public DataProcessor(int procs, boolean bPartialPrescan) {
            this.procs = procs;
            this.bPartialPrescan = bPartialPrescan;
        }

        /**
         * Returns 0 without reading when the prescan found no columns. Otherwise it sets up the
         * number parser, skips the names row if there is one, narrows the parser to the data rows,
         * and dispatches on the thread count.
         */
        int processFile() {

            threadRC = 0;
            StringBuilder b = new StringBuilder();
            CSVParser parser = reader.getParser();

            if (reader.getPreProcessInfo().getColCount() <= 0)  // rows empty and/or no columns ignored
                return 0;

            int rc = 0;
            parser.reset();
            idx = 0;
            // The range first starts at the names row so that readLine below returns that row.
            parser.setVRange(vRowOverride, -1);

            defineParseValueMethod();

            pInfo = reader.getPreProcessInfo();
            // Variable names already came from the prescan, so the names row is read and
            // discarded.
            if (reader.getPreProcessInfo().useFirstRowVars) {
                try {
                    reader.readLine(b);
                } catch (IOException | BreakException | BindStrictRowCountException e) {
                    return handleExceptions(e);
                }
                b.setLength(0);
            }
            // Data starts after the names row or at vRange1, whichever is later. For example,
            // vRowOverride 3 and vRange1 -1 start at row 4.
            parser.setVRange(Math.max(vRowOverride + 1, vRange1), vRange2);

            if (procs == 1)
                rc = processDataSingleThreaded(bPartialPrescan, b, parser);
            else
                rc = processDataMultiThreaded(bPartialPrescan, parser);

            return rc;
        }

        /**
         * A producer thread reads batches into a bounded queue, and a consumer thread takes each
         * batch and processes its lines on the pool. The calling thread waits, polls the host and
         * records any non-zero code in threadRC, which stops both threads. The result is threadRC
         * once both threads have ended.
         */
        private int processDataMultiThreaded(final boolean bPartialPrescan, CSVParser parser) {

            // synchronized queue to share with producer and consumer
            final BlockingQueue<CSVMultiLineReader> queue = new LinkedBlockingQueue<>(100);

            threadRC = 0;

            // CSV reader active (producer) thread
            Thread producer = new Thread(new Runnable() {
                public void run() {
                    while (true) { // produce
                        if (threadRC != 0) // an error was encountered
                            break;
                        CSVMultiLineReader mlr = new CSVMultiLineReader(reader, procs);
                        try {
                            int nLines = mlr.read();
                            if (nLines != 0) {
                                queue.put(mlr);
                            } else {
                                // A batch with 0 lines marks the end of input.
                                bProduceDone = true; // finished reading
                                break;
                            }

                        } catch (IOException | BreakException | BindStrictRowCountException e) {
                            // The loop top sees the new threadRC and exits.
                            threadRC = handleExceptions(e);
                        } catch (InterruptedException e) {
                            SFIToolkit.errorln(SFIToolkit.stackTraceToString(e));
                        }
                    }
                    // in case the consumer died, ensure producer is finished
                    bProduceDone = true;
                }
            });

            Thread consumer = new Thread(new Runnable() {
                public void run() {
                    int rc = 0;
                    boolean bDone = false;

                    while (true) {
                        if (rc != 0) // set lp return code and exit
                            threadRC = rc;

                        if (threadRC != 0)
                            return; // producer dies too

                        // The flag is read before polling. Every batch the producer put is already
                        // queued when the flag turns true, so a null poll after bDone means the
                        // queue is truly empty.
                        if (bProduceDone) // producer finished reading all lines; so when finished consuming, we are done
                            bDone = true;

                        CSVMultiLineReader mlr = queue.poll();

                        if (mlr != null) {
                            // idx is advanced before the batch is processed. CallableLineProcessor
                            // derives each row's observation from it: with idx 10 and a 5-line
                            // batch, idx becomes 15 and rows get 11 to 15.
                            idx += mlr.nLines;
                            // The observation total grows before the rows are stored, so every
                            // target observation exists.
                            Data.setObsTotal(idx);
                            LineProcessor lpt = new LineProcessor(pInfo, bPartialPrescan, mlr, idx);
                            rc = lpt.process();
                            if (rc != 0) { // set lp return code and exit
                                threadRC = rc;
                            }
                        } else if (bDone || threadRC != 0)
                            break;

                    }
                }
            });

            producer.start();
            consumer.start();

            // On error the queue is cleared, which frees a producer blocked in put so it can
            // return to its loop and see threadRC.
            while (consumer.isAlive() || producer.isAlive()) {
                if (threadRC != 0)
                    queue.clear();
                try {
                    synchronized(this) {
                        // The wait needs the monitor of this object. It lasts 2 ms plus 500000 ns,
                        // so the host is polled about every 2.5 ms.
                        wait(2, 500000);

                        int rc = SFIToolkit.pollstd();
                        if (rc != 0) {
                            threadRC = rc;
                        }
                    }
                } catch (InterruptedException ignore) {
                }
            }
            // waits here until all are finished.
            SFIToolkit.display(""); // flush Stata buffer

            return threadRC;
        }

        /**
         * Reads, numbers and stores one row at a time on the calling thread. It checks the host
         * poll before each row and returns the first non-zero code from the poll, from a row, or
         * from a mapped exception.
         */
        private int processDataSingleThreaded(boolean bPartialPrescan, StringBuilder b, CSVParser parser) {

            double misval = Missing.getValue();
            int rc = 0;

            Tokenizer t = reader.getTokenizer();
            try {
                LineResult res;
                while (reader.readLine(b)) {
                    if ((rc = SFIToolkit.pollstd()) != 0) { // SPI Stata signal
                        return rc;
                    }

                    ++idx;
                    Data.setObsTotal(idx);

                    t.setString(b);

                    // The parser's exit status reflects the line just read, so an unmatched quote
                    // is reported with that row.
                    res = processLine(t, pInfo, idx, misval, bPartialPrescan, parser.getExitStatus());
                    res.presentMsg();

                    if (res.rc != 0) {
                        return res.rc;
                    }

                    // Clears the buffer so the next readLine starts from empty.
                    b.setLength(0);
                }
            } catch (IOException | TooManyColumnsException | BreakException | BindStrictRowCountException e) {
                return handleExceptions(e);
            }
            return rc;
        }

        /**
         * Stores each token of one row into the variable numbered by its 1-based column. Types are
         * looked up by the 0-based index before colNum is incremented. An empty numeric token
         * stores misval. A parser rc of -1 is returned at once.
         */
        private LineResult processLine(final Tokenizer t, final PreProcessInfo pInfo,
                                       final long idx, final double misval,
                                       final boolean bPartialPrescan, final ParserStatus ps) throws IOException, TooManyColumnsException {
            LineResult result = new LineResult();

            int colNum = 0;
            while (t.hasMoreTokens()) {
                final int type = pInfo.getTargetTypeAt(colNum);
                final boolean isNumber = !optAsString && type != CSVReader.TYPE_FORCESTRING && (type == CSVReader.TYPE_NUMERIC || type == CSVReader.TYPE_FORCENUMERIC);
                colNum++;

                String tok = t.nextToken();
                // report an unmatched quote
                if (ps.status == CSVParser.EXIT_QUOTE_NOT_MATCHED) {
                    result.msg = "{p 0 4 2} Note: Unmatched quote while processing row " + ps.line + "; this can be due to a formatting problem in the file or because a quoted data element spans multiple lines. " +
                            "You should carefully inspect your data after importing. Consider using option bindquote(strict) if quoted data spans multiple lines or option bindquote(nobind) if quotes are not used for binding data.{p_end}\n";
                }

                ParseResult pr;
                int rc = 0;
                if (isNumber) {
                    double value = misval;
                    if (!tok.isEmpty()) {
                        pr = numberParser.parse(tok, type, bPartialPrescan, getDecimalFormatter());
                        if (pr.rc != 0) {
                            result.rc = pr.rc;
                            return result;
                        }
                        value = pr.value;
                    }

                    rc = processNum(colNum, idx, value);
                } else { // string
                    rc = processString(colNum, idx, tok);
                }
                // A failed store in a column beyond the created variables returns -1 without a
                // message, which doImport treats as a request for a full rescan. Other failures
                // return the store code with an error message.
                if (rc > 0) {
                    result.rc = rc;
                    if (colNum > Data.getVarCount()) {
                        result.rc = -1; // column beyond the created variables; no message

                        return result;
                    } else {
                        result.errMsg = "an error occurred while writing data\n";
                        return result;
                    }
                }
            }

            return result;
        }

        /**
         * Stores directly when single-threaded. Otherwise it reads the variable's current type
         * under an optimistic or read lock. When getBestType reports a higher code than that type,
         * storeNum runs under the write lock; any other value uses storeNumFast under a read lock.
         */
        private int processNum(int var, long obs, double value) {
            int rc;
            if (procs == 1) {
                rc = Data.storeNum(var, obs, value);
            } else {
                rc = 0;

                int bt = Data.getBestType(value);
                int tt = 0;

                long stampR1, stampW;
                // tryOptimisticRead returns 0 while a write lock is held, and validate fails if a
                // write happened since. In either case the type is read again under a real read
                // lock.
                long oRead = lock.tryOptimisticRead();
                if (oRead != 0) {
                    tt = Data.getType(var);
                }

                // validate in the unlikely event that a write occurred.
                if ((oRead == 0) || (!lock.validate(oRead))) {
                    stampR1 = lock.readLock();
                    try {
                        tt = Data.getType(var);
                    } finally {
                        lock.unlockRead(stampR1);
                    }
                }
                if (bt > tt) {
                    stampW = lock.writeLock();
                    try {
                        rc = Data.storeNum(var, obs, value);
                    } finally {
                        lock.unlockWrite(stampW);
                    }
                } else {
                    long stampR2 = lock.readLock();
                    try {
                        rc = Data.storeNumFast(var, obs, value);
                    } finally {
                        lock.unlockRead(stampR2);
                    }
                }
            }

            return rc;
        }

        /**
         * strL variables are always stored under the write lock. For fixed strings, the token's
         * UTF-8 byte length is compared with the current width: longer tokens take the write lock
         * through storeStr, and the rest use storeStrfFast under a read lock.
         */
        private int processString(int colNum, long idx, String tok) throws UnsupportedEncodingException {
            long stampW, stampR1, stampR2, stampR3;

            int rc;
            boolean isStrL = false;

            if (procs == 1) {
                rc = Data.storeStr(colNum, idx, tok);
            } else {

                long oRead = lock.tryOptimisticRead();
                if (oRead != 0) {
                    isStrL = Data.isVarTypeStrL(colNum);
                }

                // validate in the unlikely event that a write occurred.
                if ((oRead == 0) || (!lock.validate(oRead))) {
                    stampR1 = lock.readLock();
                    try {
                        isStrL = Data.isVarTypeStrL(colNum);
                    } finally {
                        lock.unlockRead(stampR1);
                    }
                }

                if (isStrL) {
                    stampW = lock.writeLock();
                    try {
                        rc = Data.storeStr(colNum, idx, tok);
                    } finally {
                        lock.unlockWrite(stampW);
                    }
                } else {

                    // Width is measured in UTF-8 bytes, not chars. For example, "héllo" is 5 chars
                    // but 6 bytes, so a str5 column takes the widening path.
                    int size = tok.getBytes("UTF-8").length;

                    int w = 0;

                    long oRead2 = lock.tryOptimisticRead();
                    if (oRead2 != 0) {
                        w = Data.getStrVarWidth(colNum);
                    }

                    if ((oRead2 == 0) || (!lock.validate(oRead2))) {
                        stampR2 = lock.readLock();
                        try {
                            w = Data.getStrVarWidth(colNum);
                        } finally {
                            lock.unlockRead(stampR2);
                        }
                    }

                    if (size > w) {
                        stampW = lock.writeLock();
                        try {
                            rc = Data.storeStr(colNum, idx, tok);
                        } finally {
                            lock.unlockWrite(stampW);
                        }
                    } else {
                        stampR3 = lock.readLock();
                        try {
                            rc = Data.storeStrfFast(colNum, idx, tok);
                        } finally {
                            lock.unlockRead(stampR3);
                        }
                    }
                }
            }
            return rc;
        }

        /**
         * One row's outcome: rc, an informational msg and an errMsg. presentMsg shows the error in
         * preference to the note and returns rc.
         */
        class LineResult {
            int rc = 0;
            String msg = "";
            String errMsg = "";

            int presentMsg() {
                if (!errMsg.isEmpty()) {
                    SFIToolkit.error(errMsg);
                } else if (!msg.isEmpty()) {
                    SFIToolkit.display(msg);
                }

                return rc;
            }
        }

        /**
         * Handles one batch. It submits one task per line to the pool and collects the results in
         * submission order, so messages appear in file order. It stops at the first non-zero rc.
         */
        class LineProcessor {
            private PreProcessInfo pInfo;
            private CSVMultiLineReader mlr;
            private long index = 0;
            private boolean bPartialPrescan; // partial prescan only
            private double misval = Missing.getValue();

            LineProcessor(PreProcessInfo pInfo, boolean bPartialPrescan, CSVMultiLineReader mlr, long index) {
                this.bPartialPrescan = bPartialPrescan;
                this.mlr = mlr;
                this.index = index;
                this.pInfo = pInfo;
            }

            private int process() {
                // call all
                List<Future<LineResult>> futures = new ArrayList<>();

                for (int n = 0; n < mlr.nLines; n++) {
                    futures.add(pool.submit(new CallableLineProcessor(n)));
                }

                LineResult res;

                // collect all results
                for (Future<LineResult> fut : futures) {
                    try {
                        res = fut.get();
                        res.presentMsg();

                        if (res.rc != 0) { // set lp return code and exit
                            return res.rc;
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        SFIToolkit.errorln(SFIToolkit.stackTraceToString(e));
                        // Interruption or a task failure is reported with its stack trace and
                        // mapped to 5100.
                        return 5100;
                    }
                }

                return 0;
            }

            /**
             * Task for line n of the batch. It builds its own Tokenizer from the reader's rather
             * than using the reader's one directly, and processes the line with that line's
             * recorded parser status.
             */
            class CallableLineProcessor implements Callable<LineResult> {
                int n;

                CallableLineProcessor(int n) {
                    this.n = n;
                }

                public LineResult call() {
                    LineResult lr = new LineResult();
                    // Maps the batch position to an observation. For example, index 15 with a
                    // 5-line batch gives 11 for n=0 and 15 for n=4.
                    long obs = index - mlr.nLines + n + 1;
                    try {
                        Tokenizer t = new Tokenizer(reader.getTokenizer());
                        t.setString(mlr.lines[n]);
                        return processLine(t, pInfo, obs, misval, bPartialPrescan, mlr.ps[n]);
                    } catch (IOException | TooManyColumnsException e) {
                        lr.rc = handleExceptions(e);
                        return lr;
                    }
                }
            }
        }
    }
}
