package com.fendanex.plugins.imports;

import com.fendanex.plugins.BreakException;
import com.fendanex.plugins.csvparser.CSVParser;
import com.fendanex.plugins.csvparser.Tokenizer;
import com.fendanex.sfi.Data;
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
import java.util.IllformedLocaleException;
import java.util.Locale;

/**
 *
 * Generic class for importing delimited file. Once configured,
 * the file is imported by calling functions on this class.
 *
 */
@SuppressWarnings("deprecation")
public class StImportDelimited {

    private String          filename;
    private String          optDelim;
    private int             optBindType;
    private int             optStripQuoteType;
    private boolean         optSequentialDelm;
    private boolean         optMultiCharDelm;
    private boolean         optFavorStrFixed;
    private int             vRowOverride;
    private long            vRange1;
    private long            vRange2;
    private int             hRange1;
    private int             hRange2;
    private long            maxQuotedRows; // maximum number of newlines in quoted field (data line)
    private int             optCaseType;
    private boolean         optAsString;  // import data as string type
    private int             optFirstRowType;
    private String          optStrVars;
    private String          optNumVars;
    private String          optCharset;

    private boolean			useLocaleParsing = false;
    private char            optParseGroupSep;
    private char            optParseDecSep;
    private Locale			optParseNumLocale = null;
    CSVReader       reader = null;

    private static final String LATIN_charset = "ISO-8859-1";
    private static final String MAC_charset = "MacRoman";

    DecimalFormat decimalFormat;
    DecimalFormatSymbols symbols;
    ParseNumber numberParser;

    /**
     * Main entry into the import_delimited plugin.
     * @return return code
     */
    public static int main(String[] args) {

        StImportDelimited impt = new StImportDelimited();

        //
        // get option settings from the Stata command
        //
        impt.filename = Macro.getLocalSafe("j_filename");
        impt.vRange1 = getLongOpt("j_vRange1",-1);
        impt.vRange2 = getLongOpt("j_vRange2",-1);
        impt.hRange1 = getIntOpt("j_hRange1",-1);
        impt.hRange2 = getIntOpt("j_hRange2",-1);
        impt.optCaseType = prsCaseType(Macro.getLocalSafe("j_caseType"));
        impt.optDelim = Macro.getLocalSafe("j_delimiter");
        impt.optAsString = getSwitchOpt("j_asstring");
        impt.optFirstRowType = prsFirstRowType(Macro.getLocalSafe("j_firstrow"));
        impt.optBindType = prsBindType(Macro.getLocalSafe("j_bindquotes"));
        impt.optStripQuoteType = prsStripQuoteType(Macro.getLocalSafe("j_stripquotes"));
        impt.optSequentialDelm = getSwitchOpt("j_sequential");
        impt.optMultiCharDelm = getSwitchOpt("j_multichardelim");
        impt.vRowOverride = getIntOpt("j_varnamerow",-1);
        impt.optStrVars = Macro.getLocalSafe("j_strvars");
        impt.optNumVars = Macro.getLocalSafe("j_numvars");
        impt.optFavorStrFixed = getSwitchOpt("j_favorstrfixed");

        // default for maximum quoted rows depends on the caller version
        if (SFIToolkit.getCallerVersion() < 16) {
            impt.maxQuotedRows = getLongOpt("j_max_quoted_rows", 0);
        }
        else {
            impt.maxQuotedRows = getLongOpt("j_max_quoted_rows", 20);
        }

        String sLocale = Macro.getLocalSafe("j_numlocale");
        try {
            // A malformed locale string ends the import with return code 198 before any file is
            // opened.
            impt.optParseNumLocale = CSVReader.getLocale(sLocale);
        } catch (IllformedLocaleException e) {
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n"))
                    SFIToolkit.error("unsupported locale {bf:" + sLocale + "}\n");
            return 198;
        }

        impt.optParseGroupSep = getCharOpt("j_groupsep");
        impt.optParseDecSep = getCharOpt("j_decimalsep");

        // Locale parsing is enabled by any of the three options, even when only a separator is
        // given.
        if (!Macro.getLocalSafe("j_numlocale").isEmpty() ||
                !Macro.getLocalSafe("j_groupsep").isEmpty() ||
                !Macro.getLocalSafe("j_decimalsep").isEmpty()) {
            impt.useLocaleParsing = true;
        }

        impt.optCharset = Macro.getLocalSafe("j_charset");

        // An empty value and "latin1" both map to ISO-8859-1, and "mac" maps to MacRoman. Any
        // other name is passed through, and an unsupported one yields code 198 in doImport.
        if (impt.optCharset.equals("")) {
            // default is LATIN1
            impt.optCharset = LATIN_charset;

        }
        else if (impt.optCharset.equals("latin1")) {
            impt.optCharset = LATIN_charset;
        }
        else if (impt.optCharset.equals("mac")) {
            impt.optCharset = MAC_charset;
        }

        // Execute import, return return code
        return impt.doImport();
    }


    private void setupLocaleParsing(CSVReader reader) {

        if (!useLocaleParsing)
            return;

        decimalFormat = (DecimalFormat) NumberFormat.getInstance(optParseNumLocale);
        symbols = DecimalFormatSymbols.getInstance(optParseNumLocale);

        // configure CSVReader to handle locale
        reader.setNumLocale(optParseNumLocale);

        // if symbols were explicitly set, use them
        if (optParseGroupSep != '\0') {
            symbols.setGroupingSeparator(optParseGroupSep);
            reader.setGroupSep(optParseGroupSep);
        }

        if (optParseDecSep != '\0') {
            symbols.setDecimalSeparator(optParseDecSep);
            reader.setDecimalSep(optParseDecSep);
        }

        // DecimalFormatSymbols.getInstance returns a separate object, so the edited separators
        // take effect only once set back on the format.
        decimalFormat.setDecimalFormatSymbols(symbols);
    }


    /**
     * Drive the import process, including pre pass to determine variable types.
     * @return return code
     */
    private int doImport() {

        int    rc = 0;

        try  {

            // config file reader with import settings
            reader = new CSVReader(filename, optCharset);

            // Locale settings are applied before preProcessFile, so types are guessed with the
            // same separators used when values are stored.
            setupLocaleParsing(reader);

            reader.setSkipEmptyLines(true);
            reader.setCaseType(optCaseType);
            reader.setDelimiters(optDelim);
            reader.setFirstRowType(optFirstRowType);
            reader.setBindType(optBindType);
            reader.setStripQuoteType(optStripQuoteType);
            reader.setHRange(hRange1,hRange2);
            reader.setTreatSequentialDelimitersAsOne(optSequentialDelm);
            reader.setMultiCharDelimiter(optMultiCharDelm);
            reader.setVRange(vRange1,vRange2);
            reader.setVarRow(vRowOverride);

            // A variable-name row forces firstrow type 2 ("yes"). This must come after
            // setFirstRowType above, or the option value would win.
            if (vRowOverride >= 0)
                reader.setFirstRowType(2);

            reader.setForceStringVars(optStrVars);
            reader.setForceNumberVars(optNumVars);
            // Only the first 5000 lines are scanned to guess names and types. The retry below
            // lifts this limit to Long.MAX_VALUE.
            reader.setMaxToPreProcess(5000L);
            reader.setQuotedLineMax(maxQuotedRows);

            // read a subset of lines and try to best guess the variables
            // name and type
            rc = reader.preProcessFile();
            if (rc == 0) {

                // always need to reset after pre-processing
                reader.reset();

                // success preprocessing file
                // try processing with types at first attempt
                rc = createVariables();
                if (rc == 0)
                    rc = processFile(true);

                // if first attempt failed, pre-process the whole file
                // and try again
                if ((rc == -1)) {

                    // drop all previously created variables
                    while (Data.getVarCount() > 0) {
                        Data.dropVar(Data.getVarCount());
                    }

                    // reset reader for second attempt
                    reader.reset();
                    reader.setMaxToPreProcess(Long.MAX_VALUE);
                    rc = reader.preProcessFile();
                    if (rc == 0) {
                        reader.reset();
                        rc = createVariables();
                        if (rc == 0)
                            rc = processFile(false);
                    }
                }
            }

            if (rc == 0) {
                // The binary-zero note is shown only after a successful import.
                long cnt = reader.getParser().getNullCount();
                if (cnt > 0) {
                    String zeromsg = "binary zeros were ignored in the source file.";
                    if (cnt == 1) {
                        zeromsg = "binary zero was ignored in the source file.";
                    }
                    SFIToolkit.displayln(String.format("{p 0 7 2} Note:  %,d %s   The first instance occurred on line %,d.  Binary zeros are not valid in text data.  Inspect your data carefully.{p_end}",
                            cnt, zeromsg, reader.getParser().getNullFirstLine()));
                }
            }

        } catch (UnsupportedEncodingException | UnsupportedCharsetException e) {
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n"))
                  SFIToolkit.error("encoding not supported\n");
            rc = 198;

        } catch (FileNotFoundException e) {
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n"))
                SFIToolkit.error("file " + filename + " not found\n");
            rc = 601;

        } catch (IOException e) {
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n"))
                SFIToolkit.error(e.getMessage() + "\n");
            rc = 691;

        } catch (TooManyColumnsException e) {
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n"))
                SFIToolkit.error(e.getMessage() + "\n");
            rc = 900;

        } catch (BreakException e) {
            rc = 1;

        }  catch (BindStrictRowCountException e) {
            SFIToolkit.error(getBindStrictError(e));
            rc = 5101;
        }
        finally
        {
            if (reader != null) {
                    reader.close();
            }
        }

        return rc;
    }


    /**
     * This message is used both for a failure while pre-processing and for one while reading data.
     * It points the user to maxquotedrows().
     */
    private String getBindStrictError(BindStrictRowCountException e) {
        return "{p 0 4 2} " + e.getMessage() + ";"
                + " there may be a problem with your data or perhaps you have a"
                + " quoted string with too many lines. You may specify"
                + " {bf:maxquotedrows()} to override the default behavior.{p_end}\n";
    }


    /**
     * Create Stata variables based on the names and types assigned by the post
     * pre-processing step. Various factors for considered including
     * if a variable fits in a given type versus a string and other fine nuances.
     * A good deal of special considerations needs to be handled when creating
     * strL variables.
     */
    private int createVariables() throws TooManyColumnsException {

        int rc = 0;

        String names[][] = reader.getVariableNames();
        PreProcessInfo p = reader.getPreProcessInfo();


        //
        // create variables names and labels, based on type
        //
        for (int i=0; i < names[0].length; i++) {

            String name = names[0][i];
            int    type = p.getTargetTypeAt(i);

            // A column is numeric only when its target type is 2 or 4 and asstring was not given.
            // Every other column becomes a string.
            if ((type == 2 || type == 4)
                    && !optAsString && type != 3) {
                switch (p.getStTypeSzAt(i)) {
                case 5:
                    rc = Data.addVarDouble(name);
                    // The column is retried under reader.makeIndexedName(i) only when adding
                    // failed and the name already resolves to a variable index.
                    if (rc != 0 && Data.getVarIndex(name) != 0) {
                        name = reader.makeIndexedName(i);
                        rc = Data.addVarDouble(name);
                    }
                    break;
                case 4:
                    rc = Data.addVarFloat(name);
                    if (rc != 0 && Data.getVarIndex(name) != 0) {
                        name = reader.makeIndexedName(i);
                        rc = Data.addVarFloat(name);
                    }
                    break;
                case 3:
                    rc = Data.addVarLong(name);
                    if (rc != 0 && Data.getVarIndex(name) != 0) {
                        name = reader.makeIndexedName(i);
                        rc = Data.addVarLong(name);
                    }
                    break;
                case 2:
                    rc = Data.addVarInt(name);
                    if (rc != 0 && Data.getVarIndex(name) != 0) {
                        name = reader.makeIndexedName(i);
                        rc = Data.addVarInt(name);
                    }
                    break;
                case 1:
                    rc = Data.addVarByte(name);
                    if (rc != 0 && Data.getVarIndex(name) != 0) {
                        name = reader.makeIndexedName(i);
                        rc = Data.addVarByte(name);
                    }
                    break;
                default:
                    rc = Data.addVarByte(name);
                    if (rc != 0 && Data.getVarIndex(name) != 0) {
                        name = reader.makeIndexedName(i);
                        rc = Data.addVarByte(name);
                    }
                    break;
                }
            }
            else {
                if (SFIToolkit.getCallerVersion() < 16) {
                    // fixed-length strings only

                    int len = Math.max(1, p.getStTypeSzAt(i));

                    rc = Data.addVarStr(name, len);
                    if (rc != 0 && Data.getVarIndex(name) != 0) {
                        name = reader.makeIndexedName(i);
                        rc = Data.addVarStr(name, len);
                    }
                }
                else {
                    // choose between strL and fixed-length strings
                    int len = Math.max(1,p.getStTypeSzAt(i));

                    if (isGoodStrlType(len, p.getStTypeSzAtAvg(i)) ) {
                        rc = Data.addVarStrL(name);
                        if (rc != 0 && Data.getVarIndex(name) != 0) {
                            name = reader.makeIndexedName(i);
                            rc = Data.addVarStrL(name);
                        }
                    }
                    else
                    {
                        rc = Data.addVarStr(name,len);
                        if (rc != 0 && Data.getVarIndex(name) != 0) {
                            name = reader.makeIndexedName(i);
                            rc = Data.addVarStr(name, len);
                        }
                    }
                }

            }

            // The label goes on the last variable, which is the one just added. The original
            // header text is kept as a label when the name was changed.
            if ((!names[1][i].equals(name)) && (reader.getPreProcessInfo().useFirstRowVars)) {
                int index = Data.getVarCount();
                Data.setVarLabel(index,names[1][i]);
            }

            if (rc != 0) {
                SFIToolkit.error("Error creating variables\n");
                return 198;
            }
        }

        return rc;
    }

    /**
     * Checks if the Stata StrL ideal.
     *
     * @param maxlen the max length
     * @param avglen the avg length
     * @return true, if successful
     */
    private boolean isGoodStrlType(int maxlen, int avglen) {
        // strL is used whenever the longest value exceeds the fixed-string limit, even when
        // favorstrfixed is set. Otherwise the padding heuristic decides.
        return ((maxlen > Data.getMaxStrLength()) || isStrlSmaller(maxlen, avglen))
                ? true
                : false;
    }

    /**
     * Checks if the StrL data type is better than Str#
     * according to some heuristics.
     *
     * @param maxlen the maximum length
     * @param avglen the average length
     * @return true, if min size before saving to StrL is met.
     */
    private boolean isStrlSmaller(int maxlen, int avglen) {

        if (optFavorStrFixed) {
            return false;
        }

        // more positive difference from avgLen makes strL more ideal
        //
        // maxlen > MAX_STR_LEN will always be strL
        // or the biggest improvement using strL over Str#

        int pad;
        pad = maxlen - avglen;

        // The padding is maxlen - avglen. For example, maxlen 100 and avglen 20 give 80, so strL
        // is used; avglen 30 gives 70, so a fixed string is kept.
        return pad > 74;
    }

    interface ParseNumber {
        /**
         * Parses a string into a number.
         * @param tok string number to be parsed.
         * @param type data type to convert to depending on parsing algorithm
         * @param param whether this is the first attempt at importing
         * @return object containing the result from parsing including a return code
         */
        ParseResult parse(String tok, int type, boolean param);
    }

    /**
     * Represents return object for parsing data values to target data type.
     */
    class ParseResult {

        /**
         * stores the double value that was parse from a string
         */
        double value;

        /**
         * return code; 0 for a successful parse.
         */
        int rc = 0;
    }

    /**
     * This picks the parser used by processFile. Locale parsing is chosen when any of numlocale,
     * groupsep or decimalsep was given.
     */
    public void defineParseValueMethod() {
        if (useLocaleParsing) {
            defineParseNumLocale();
        }
        else {
            // parse according to system defaults
            defineParseNumStd();
        }
    }


    private void defineParseNumLocale() {

        // The lambda reads decimalFormat when it runs. setupLocaleParsing must therefore have run
        // first.
        numberParser = (tok, type, firstAttempt) -> {

            ParseResult ps = new ParseResult();
            ps.rc = 0;

            // Missing-value tokens bypass the locale format and are converted by
            // Data.getRealOfString.
            if (Missing.parseIsMissing(tok)) {
                ps.value = Data.getRealOfString(tok);
            } else {
                // parse the token using the selected Locale for this import

                // trim any leading or trailing whitespace
                String trimtok = tok.trim();
                int toklen = trimtok.length();

                // parse with a position so that partially parsed input is detected
                ParsePosition pos = new ParsePosition(0);
                // Letters in the token are upper-cased before the locale format parses it.
                Number number = decimalFormat.parse(trimtok.toUpperCase(), pos);

                // The whole trimmed token must be consumed. For example, "12abc" parses "12",
                // stops at position 2, and is treated as a failure rather than as 12.
                if ((pos.getIndex() == toklen) && (pos.getErrorIndex() == -1)) {
                    ps.value = number.doubleValue();

                    // test parsed value against missing values
                    if (CSVReader.isSpecialMissing(ps.value)) {
                        ps.value = Missing.getValue();
                    }

                } else {
                    // Type-4 columns never request a retry; an unparseable token is stored as
                    // missing even on the first attempt.
                    if (type != 4 && firstAttempt) {
                        // first attempt failed, kick out to try again
                        ps.rc = -1;
                        return ps;
                    }

                    // set to missing value
                    ps.value = Missing.getValue();
                }
            }

            return ps;
        };
    }


    private void defineParseNumStd() {

        numberParser = (tok, type, firstAttempt) -> {

            ParseResult ps = new ParseResult();
            ps.rc = 0;

            try {
                // Values flagged by CSVReader.isSpecialMissing are replaced with the system
                // missing value.
                ps.value = Double.parseDouble(tok);

                // test parsed value against missing values
                if (CSVReader.isSpecialMissing(ps.value)) {
                    ps.value = Missing.getValue();
                }

            } catch (IllegalArgumentException e) {
                // not a real number
                Double d = Data.getRealOfString(tok);
                // A null result means the token is neither a real number nor a recognised missing
                // value.
                if (d == null) {
                    if (type != 4 && firstAttempt) {
                        // this was first attempt, kick out to try again
                        ps.rc = -1;
                        return ps;
                    }

                    ps.value = Missing.getValue();
                } else {
                    ps.value = d;
                }
            }

            return ps;
        };
    }


    /**
     * Read the data from the file.
     * @param firstAttempt first or second attempt to read the file
     * @throws IOException  on io errors
     * @throws TooManyColumnsException on error too many columns
     * @return return code
     * 	- 0 successful
     *  - -1 the first attempt failed and the file should be imported again
     */
    private int processFile(boolean firstAttempt) throws IOException, TooManyColumnsException {

        int    colNum;
        double value;
        double misval = Missing.getValue();
        int    type;
        long   idx = 0;
        int    rc = 0;

        ParseResult pr;
        StringBuilder b = new StringBuilder();
        String s, tok;
        Tokenizer t = reader.getTokenizer();
        CSVParser parser = reader.getParser();
        boolean isNumber;

        // A file with no columns imports nothing and counts as success.
        if (reader.getPreProcessInfo().getColCount() <= 0) {
            return 0;
        }

        parser.reset();
        // The parser is first set to start at the variable-name row so the header line can be
        // consumed. The data range is set afterwards.
        parser.setVRange(vRowOverride,-1);
        defineParseValueMethod();

        try {
            //
            // scan file and set data values
            //

            if (reader.getPreProcessInfo().useFirstRowVars) {
                // The header line is read and discarded, because the names already came from
                // pre-processing.
                reader.readLine(b);
                b.setLength(0);
            }

            // Data starts after the name row unless vRange1 is later. For example, vRowOverride 3
            // and vRange1 -1 start at row 4, while vRowOverride -1 and vRange1 10 start at row 10.
            parser.setVRange(Math.max(vRowOverride+1,vRange1),vRange2);

            while (reader.readLine(b)) {

                colNum = 0;
                s = b.toString();
                if ((rc = SFIToolkit.pollstd()) != 0) {
                    return rc;
                }

                // Observations are numbered from 1. The dataset is grown by one observation before
                // any value of the line is stored.
                idx++;
                Data.setObsTotal(idx);
                t.setString(s);

                while (t.hasMoreTokens()) {

                    // The type is looked up with the 0-based column. colNum is incremented before
                    // storing, so Data.store* gets a 1-based column.
                    type = reader.getPreProcessInfo().getTargetTypeAt(colNum);
                    isNumber = !optAsString
                             && ((type == 2) || (type == 4))
                             && (type != 3);

                    colNum++;
                    tok = t.nextToken();

                    if (parser.getExitStatus() == CSVParser.EXIT_QUOTE_NOT_MATCHED) {
                        SFIToolkit.display("{p 0 4 2} Note: Unmatched quote while processing row "
                                 + parser.getCurrentLineNumber() + "; "
                                 +"this can be due to a formatting problem in the file or "
                                 + "because a quoted data element spans multiple lines. "
                                 + "You should carefully inspect your data after importing. "
                                 + "Consider using option bindquote(strict) if quoted data spans multiple lines "
                                 + "or option bindquote(nobind) if quotes are not used for binding data.{p_end}\n");
                        // The status is cleared so the unmatched-quote note is shown once per
                        // occurrence, not for every later token.
                        parser.setExitStatus(0);
                    }

                    // Very wide rows still get a break check every 3000 columns.
                    if ((colNum % 3000) == 0) {
                        SFIToolkit.pollnow();
                    }

                    if (isNumber) {
                        value = misval;

                        // Empty fields become missing without calling the parser, so they never
                        // trigger a retry.
                        if (tok.isEmpty()) {
                            value = Missing.getValue();
                        }
                        else {
                             pr = numberParser.parse(tok, type, firstAttempt);
                             if (pr.rc != 0) {
                                 return pr.rc;
                             }
                             value = pr.value;
                         }

                        rc = Data.storeNum(colNum, idx, value);

                    }
                    else {
                        rc = Data.storeStr(colNum, idx, tok);
                    }

                    if (rc > 0) {

                        // more columns than created variables, try again
                        if (colNum > Data.getVarCount()) {
                            return -1;
                        }

                        SFIToolkit.error("an error occurred while writing data\n");
                        return rc;
                    }

                } // while there are more tokens

                b.setLength(0);

            } // while didn't hit eof

        } catch (BreakException e) {
            return 1;

        }  catch (BindStrictRowCountException e) {
            SFIToolkit.error(getBindStrictError(e));
            return 5101;
        }

        return 0;
    }


    /**
     * Convert case type option values to a 32bit integer.
     * @param type a string representing the desired case setting
     * @return 32 bit integer based
     */
    private static int prsCaseType(String type) {

        if (type.equalsIgnoreCase("preserve")) {
            return 1;
        }
        else if (type.equalsIgnoreCase("lower")) {
            return 2;
        }
        else if (type.equalsIgnoreCase("upper")) {
            return 3;
        }

        return 2;  // set default to lower case
    }


    /**
     * Convert bindtype option values to a 32bit integer.
     * @param type a string representing the desired bindtype setting
     * @return 32 bit integer
     */
    private static int prsBindType(String type) {

        if (type.equalsIgnoreCase("strict")) {
            return 1;
        }
        else if (type.equalsIgnoreCase("loose")) {
            return 2;
        }
        else if (type.equalsIgnoreCase("nobind")) {
            return 0;
        }

        // An empty or unknown value falls back to strict (1). "nobind" is 0.
        return 1;  // set default bindtype
    }

    /**
     * Convert stripquote option values to a 32bit integer.
     * @param type a string representing the desired stripquote setting
     * @return 32 bit integer based
     */
    private static int prsStripQuoteType(String type) {

        if (type.equalsIgnoreCase("default")) {
            return 0;
        }
        else if (type.equalsIgnoreCase("yes")) {
            return 2;
        }
        else if (type.equalsIgnoreCase("no")) {
            return 1;
        }

        return 0;
    }



    /**
     * Convert firstrow option values to a 32bit integer.
     * @param type the firstrow type such as "auto", "yes" or "no"
     * @return 32 bit integer based
     */
    private static int prsFirstRowType(String type) {

        if (type.equalsIgnoreCase("auto")) {
            return 1;
        }
        else if (type.equalsIgnoreCase("yes")) {
            return 2;
        }
        else if (type.equalsIgnoreCase("no")) {
            return 3;
        }

        // An empty or unknown value is treated as "auto" (1).
        return 1;
    }


    /**
     * Simple helper function that returns true if a option switch exist
     * (it has been specified) and not-empty.
     * @param macroName option name
     * @return switch setting
     */
    private static boolean getSwitchOpt(String macroName) {
          return !Macro.getLocalSafe(macroName).isEmpty();
    }

    /**
     * Retrieves an option character setting.
     * @param macroName option name
     * @return character to use for the current option setting. Null byte is returned
     * 	when the option is empty
     */
    private static char getCharOpt(String macroName) {
          // Only the first character is used. '\0' stands for "not set", so a NUL separator cannot
          // be requested.
          char c = '\0';
          String s = Macro.getLocalSafe(macroName);
          if (!s.isEmpty()) {
                  c = s.charAt(0);
          }
          return c;
    }

    /**
     * Retrieves a numeric option setting.
     * @param macroName option name
     * @param defaultValue default value to return if the local option value does not exist or invalid.
     * @return integer option value
     */
    private static int getIntOpt(String macroName, int defaultValue) {
        String macro = Macro.getLocalSafe(macroName);
        int i = defaultValue;
        try {
                // An empty, non-numeric or out-of-range value keeps the default, because each of
                // these throws NumberFormatException.
                i = Integer.parseInt(macro);
        }
        catch (NumberFormatException e) {
        }
        return i;
    }

    /**
     * Retrieves a numeric option setting.
     * @param macroName option name
     * @param defaultValue default value to return if the local option value does not exist or invalid.
     * @return long option value
     */
    private static long getLongOpt(String macroName, long defaultValue) {
        String macro = Macro.getLocalSafe(macroName);
        long i = defaultValue;
        try {
            // An empty, non-numeric or out-of-range value keeps the default.
            i = Long.parseLong(macro);
        }
        catch (NumberFormatException e) {
        }
        return i;
    }

    private void dumpOpts() {

        SFIToolkit.display("filename:     " + filename + "\n");
        if (vRange1 >= 0 || vRange2 >= 0)
            SFIToolkit.display("vrange:       " + vRange1 + "/" + vRange2 + "\n");
        if (hRange1 >= 0 || hRange2 >= 0)
            SFIToolkit.display("hrange:       " + hRange1 + "/" + hRange2 + "\n");
        if (optCaseType == 1)
            SFIToolkit.display("case:         preserve\n");
        else if (optCaseType == 2)
                SFIToolkit.display("case:         lower\n");
        else if (optCaseType == 3)
                SFIToolkit.display("case:         upper\n");
        SFIToolkit.display("delimiter:    " + optDelim + "\n");
        SFIToolkit.display("asstring:     " + optAsString + "\n");
        if (optBindType == 2)
        SFIToolkit.display("bindtype:     loose\n");
        else if (optBindType == 1)
        SFIToolkit.display("bindtype:     strict\n");
        else if (optBindType == 0)
        SFIToolkit.display("bindtype:     none\n");
        SFIToolkit.display("firstrow:     " + optFirstRowType + "\n");
        SFIToolkit.display("stripquotes:  " + optStripQuoteType + "\n");
        SFIToolkit.display("sequential:   " + optSequentialDelm + "\n");

        SFIToolkit.display("\n");
    }
}
