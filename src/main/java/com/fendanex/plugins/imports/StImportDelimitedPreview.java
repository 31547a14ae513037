/*
 * Builds a preview of a delimited file into a named data frame. fillPreview maps sixteen
 * positional string arguments onto CSVReader settings and pre-processes up to 50 rows to learn
 * column names and types. processData then loads the rows: a long __row__ variable with each row's
 * source line number, followed by one strL variable per column whose display format encodes the
 * column's target type. Failures are logged, turned into a message kept in errmsg, and reported as
 * -1. setErrorMsg later copies that message into a global macro.
 */
package com.fendanex.plugins.imports;

import com.fendanex.plugins.BreakException;
import com.fendanex.plugins.csvparser.CSVParser;
import com.fendanex.plugins.csvparser.Tokenizer;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.DataFrame;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;

import java.io.FileNotFoundException;
import java.io.IOException;

public class StImportDelimitedPreview  {
    private static final int MAXROWSTOPREVIEW = 50;
    static String dataframe_data;
    static String errmsg = "";
    
    /**
     * args must hold at least 16 entries in the order read below. The integer parses for rows and
     * columns run before the try block, so a non-numeric value there throws out of this method
     * instead of setting errmsg.
     */
    public static int fillPreview(String[] args) {
        int rc = 0;
        dataframe_data = args[0];
        String fname = args[1];
        String delimiter = args[2]; 
        boolean sequential = Boolean.parseBoolean(args[3]);
        boolean multichar = Boolean.parseBoolean(args[4]);
        String firstrow = args[5];
        String variablecase = args[6];
        String quotebind = args[7];
        String quotestrip = args[8];
        int r1 = Integer.parseInt(args[9]);
        int r2 = Integer.parseInt(args[10]);
        int c1 = Integer.parseInt(args[11]);
        int c2 = Integer.parseInt(args[12]);
        String forceColStringList = args[13];
        String forceColNumberList = args[14];
        String charset = args[15];
        int vFirstRowOverride = -1;
        CSVReader reader = null;
        errmsg = "";
        
        // An empty file name returns 0 with errmsg cleared and no reader opened.
        if (fname.isEmpty()) return 0;

        try {
            reader = new CSVReader(fname, charset);
            reader.setSkipEmptyLines(true);
            reader.setTreatSequentialDelimitersAsOne(sequential);
            reader.setMultiCharDelimiter(multichar);
            reader.setForceStringVars(forceColStringList);
            reader.setForceNumberVars(forceColNumberList);
            reader.setDelimiters(delimiter);

            if (firstrow.equalsIgnoreCase("auto")) {
                reader.setFirstRowType(1);
                reader.setVarRow(-1L);
            } else if (firstrow.equalsIgnoreCase("always")) {
                reader.setFirstRowType(2);
                reader.setVarRow(-1L);
            } else if (firstrow.equalsIgnoreCase("never")) {
                reader.setFirstRowType(3);
                reader.setVarRow(-1L);
            } else { // numeric
                int i = Integer.parseInt(firstrow);
                reader.setFirstRowType(2);
                vFirstRowOverride = i;
                reader.setVarRow(vFirstRowOverride);
            }

            // LOOSE --> more lenient
            // STRICT --> less lenient
            if (quotebind.equalsIgnoreCase("loose")) {
                reader.setBindType(2);
            } else if (quotebind.equalsIgnoreCase("strict")) {
                reader.setBindType(1);
            } else if (quotebind.equalsIgnoreCase("none")) {
                reader.setBindType(0);
            } else  {
                // Unrecognized quotebind values fall back to strict, code 1.
                reader.setBindType(1);
            }

            if (quotestrip.equalsIgnoreCase("auto")) {
                reader.setStripQuoteType(0);
            } else if (quotestrip.equalsIgnoreCase("always")) {
                reader.setStripQuoteType(2);
            } else if (quotestrip.equalsIgnoreCase("never")) {
                reader.setStripQuoteType(1);
            } else {
                // Unrecognized quotestrip values use auto, code 0.
                reader.setStripQuoteType(0);
            }

            if (variablecase.equalsIgnoreCase("preserve")) {
                reader.setCaseType(1);
            } else if (variablecase.equalsIgnoreCase("upper")) {
                reader.setCaseType(3);
            } else if (variablecase.equalsIgnoreCase("lower")) {
                reader.setCaseType(2);
            } else {
                // Unrecognized case values behave like the explicit lower option.
                reader.setCaseType(2); 
            }    

            reader.setHRange(c1, c2);
            // Without a numeric first row the override is -1, so r1 is used as given. With first
            // row 3 and r1 1, the range starts at 3.
            reader.setVRange(Math.max(vFirstRowOverride,r1), r2);
            reader.setMaxToPreProcess(MAXROWSTOPREVIEW);

            // preProcessFile fills the PreProcessInfo that processData reads for names and target
            // types. reset is called between the two passes.
            reader.preProcessFile();
            reader.reset();
            processData(reader, vFirstRowOverride, r1, r2);
        } catch (FileNotFoundException e) {
            SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n");
            errmsg = StImportDelimitedUI.getFileMsg(fname);
            rc = -1;
        } catch (IOException ie) {
            SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(ie) + "\n");
            errmsg = StImportDelimitedUI.getIOMsg(fname);
            rc = -1;
        } catch (TooManyColumnsException te) {
            SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(te) + "\n");
            errmsg = StImportDelimitedUI.getTooManyColsMsg();
            rc = -1;
        } catch (BreakException be) {
            // Clean exit. Not an error condition.
            rc = 1;
        } catch (Exception e) {
            SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n");
            errmsg = StImportDelimitedUI.getErrGeneralMsg();
            rc = -1;
        } finally {
            // Runs on every path once the reader exists, including the break exit.
            if (reader != null) {
                reader.close();
            }
        }
        return rc;
    }
    
    public static int setErrorMsg(String[] args) {
        // Expects exactly one argument, the global macro name. Otherwise it returns 198 and sets
        // nothing.
        if (args.length!=1) {
            return 198;
        }
        // errmsg is static, so this reports the most recent fillPreview call, or an empty string
        // if that call succeeded.
        Macro.setGlobal(args[0],errmsg);
        return 0;
    }
    
    private static void processData(CSVReader reader, int vFirstRowOverride, int r1, int r2) throws IOException,TooManyColumnsException,BreakException, BindStrictRowCountException { 
        String[][] names = reader.getVariableNames();
        String[] colNames = names[0];
        int cols = Math.max(0, colNames.length);
        int rows = MAXROWSTOPREVIEW;
        long rowCnt = 0;
        
        // Preview fewer rows for very wide files.
        if (cols > 5000) {
            rows = (int)(MAXROWSTOPREVIEW * .5);
        }
        // Both checks run in order, so 6000 columns give 25 rows and 12000 give 10.
        if (cols > 10000) {
            rows = (int)(MAXROWSTOPREVIEW * .2);
        }
        
        // __row__ is variable 1, so column i lands in variable i+2, matching the colNum + 2
        // mapping used when storing tokens.
        DataFrame.addVarLong(dataframe_data, "__row__");

        int colType = 2; 
        for (int i = 0; i < cols; i++) {
            // A nonzero return from adding the column's own name falls back to the indexed name.
            // The format is set only when one of the two adds returns 0.
            if (DataFrame.addVarStrL(dataframe_data, colNames[i]) == 0
                    || DataFrame.addVarStrL(dataframe_data, reader.makeIndexedName(i)) == 0) { 
                // The variable just added is the last one, so the count is its index.
                int vn = DataFrame.getVarCount(dataframe_data);
                colType = reader.getPreProcessInfo().getTargetTypeAt(i);
                // The target type reaches the preview only through this format string. Type codes
                // other than these four leave the format unset.
                if (colType == CSVReader.TYPE_STRING) {
                    DataFrame.setVarFormat(dataframe_data, vn, "%1s");
                } else if (colType == CSVReader.TYPE_FORCESTRING) {
                    DataFrame.setVarFormat(dataframe_data, vn, "%2s");
                } else if (colType == CSVReader.TYPE_NUMERIC) {
                    DataFrame.setVarFormat(dataframe_data, vn, "%-1s");
                } else if  (colType == CSVReader.TYPE_FORCENUMERIC) {
                    DataFrame.setVarFormat(dataframe_data, vn, "%-2s");
                }
            } 
        }
  
        StringBuilder b = new StringBuilder();
        Tokenizer t = reader.getTokenizer();
        CSVParser parser = reader.getParser();
        parser.reset();

        parser.setVRange(vFirstRowOverride, r2);
        // When the first row supplies variable names, that line is read and dropped so it does not
        // appear as data.
        if (reader.getPreProcessInfo().useFirstRowVars) { 
            reader.readLine(b);
            b.setLength(0);
        }
        // Data starts after the override row. For example, override 3 and r1 1 give 4. With no
        // override (-1) this is max(0, r1).
        int newR1 = Math.max(vFirstRowOverride + 1, r1);
        parser.setVRange(newR1, r2);
        // idx and rowCnt both start at observation 1 and advance together, so string values and
        // __row__ land on the same observation.
        long idx = 1;

        while (reader.readLine(b)) {    
            int colNum  = 0;
            rowCnt++;
            // The frame is grown by one observation before any value is stored into it.
            DataFrame.setObsTotal(dataframe_data, rowCnt);
            
            SFIToolkit.pollstd();

            // Stores the line number reported by the parser, not the preview index.
            DataFrame.storeNum(dataframe_data, 1, rowCnt, reader.getParser().getCurrentLineNumber()); 
            t.setString(b);
            while (t.hasMoreTokens()) {
                String tok = t.nextToken();
                // Long tokens keep their first 99 characters plus "...", so a 150-character token
                // shows as 102 characters.
                if (tok.length() > 100) {
                    tok = tok.substring(0,99);
                    tok += "...";
                }
                int var = colNum + 2; 
                DataFrame.storeStr(dataframe_data, var, idx, tok);
                colNum++;
            }
            
            // b is cleared before the next readLine, just as after the dropped name row.
            b.setLength(0);
            idx++;
            // Stops once rows observations are loaded: 50 normally, fewer for very wide files.
            if (rowCnt >= rows) {
                break;
            }
       }
    }

    
    /**
     * Allocates the frame named by args[0], runs fillPreview with the same args, then prints the
     * variable names and every observation tab-separated, with missing numbers shown as ".". A
     * nonzero allocate result is returned at once. Otherwise the frame is freed even when
     * fillPreview fails.
     */
    public static int tester(String [] args) {
        int rc = 0;
        String dFrame = args[0];

        if ((rc = DataFrame.allocate(args[0])) != 0) {
            return rc;
        }

        rc = fillPreview(args);
        String row = "";
        for (int var = 1; var <= DataFrame.getVarCount(dFrame); var++) {
            String name = DataFrame.getVarName(dFrame, var);

            row += name;
            row += "\t";
        }
        SFIToolkit.displayln(row);

        long obs = DataFrame.getObsTotal(dFrame);
        for (long j = 1; j <= obs; j++) {
            row = "";
            for (int var = 1; var <= DataFrame.getVarCount(dFrame); var++) {
                if (DataFrame.isVarTypeString(dFrame, var)) {
                    row += DataFrame.getStr(dFrame, var, j);
                    row += "\t";
                } else {
                    double dVal = DataFrame.getNum(dFrame, var, j);
                    if (Data.isValueMissing(dVal)) {
                        row += ".";
                    } else {
                        row += dVal;
                    }
                    row += "\t";
                }
            }

            SFIToolkit.displayln(row);
        }

        DataFrame.free(args[0]);

        return rc;
    }
}
