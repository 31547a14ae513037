/*
 * Reads physical lines from a BufferedReader through its own 2M-character buffer into a
 * caller-supplied StringBuilder. When the tokenizer uses strict quote binding, lines that fall
 * inside an open quote are joined into one record. readLine applies the vertical range, empty-line
 * skipping and user-break polling around readLine_u. readLine_u handles NUL characters, CR, LF and
 * CRLF endings and quote tracking, while _read and setPos manage the shared buffer position. The
 * Tokenizer held here supplies the delimiter and quote-binding settings and is handed to callers
 * for splitting records into fields. csvLines counts every physical line consumed, including those
 * joined into a quoted record.
 */
package com.fendanex.plugins.csvparser;

import com.fendanex.plugins.BreakException;
import com.fendanex.plugins.imports.BindStrictRowCountException;
import com.fendanex.sfi.SFIToolkit;

import java.io.BufferedReader;
import java.io.IOException;

public class CSVParser {
    
    private static final String DEFAULT_DELIMITER = ",";
    
    public static final int EXIT_CLEAN = 0;
    public static final int EXIT_QUOTE_NOT_MATCHED = 1;
    
    public static final long QUOTED_LINEMAX_UNLIMITED = 0;
    public static final long QUOTED_LINEMAX_DEFAULT = 20;
    
    /**
     * Maximum physical lines one quoted record may span under strict binding; zero or less
     * disables the check.
     */
    private long quoted_linemax = QUOTED_LINEMAX_DEFAULT;
    private long quotedLineCount = 0;
    private boolean skipEmptyLines = false;
    
    /**
     * Vertical range bounds, compared against csvLines; -1 leaves that end open.
     */
    private long csvVRange1 = -1;
    private long csvVRange2 = -1;
    
    private long csvLines;    
    private long nullCount;    
    /**
     * Value of csvLines when a dropped NUL is recorded, that is, the number of lines completed
     * before it.
     */
    private long nullFirstLine;
    
    private String nullString = "";
    
    Tokenizer t = new Tokenizer();
    
    private int exitStatus = EXIT_CLEAN;
    
    public CSVParser()
    {
        reset();
        t.setDelimiters(DEFAULT_DELIMITER);
    }
    
    public void reset() {
        csvLines = 0;
        nullCount = 0;
        nullFirstLine = 0;
        quotedLineCount = 0;
        resetPosition();
    }
    
    public void resetPosition() {
        // The next read then refills the buffer from the reader, so any buffered characters not
        // yet consumed are discarded.
        _pos = -1; // ready for re-positioning
    }
    
    public void setSkipEmptyLines(boolean skip) {
        skipEmptyLines = skip;
    }
    
    public void setDelimiters(String delimiters) {
        t.setDelimiters(delimiters);
    }
    
    public String getDelimiters() {
        return t.getDelimiters();
    }
    
    public void setTreatSequentialDelimitersAsOne(boolean treatAsOne) {
        t.setTreatSequentialDelimitersAsOne(treatAsOne);
    }
    
    public void setVRange(long range1, long range2) {
        csvVRange1 = range1;
        csvVRange2 = range2;
    }
    
    public void setHRange(int range1, int range2) {
        t.setRange(range1, range2);
    }
    
    public void setQuotedLineMax(long maxRows) {
        this.quoted_linemax = maxRows;
    }
    
    public Tokenizer getTokenizer() {
        return t;
    }
    
    public long getCurrentLineNumber() {
        return csvLines;
    }
    
    public long getNullCount() {
        return nullCount;
    }
    
    public long getNullFirstLine() {
        return nullFirstLine;
    }
    
    public void setNullReplacementString(String s) {
        this.nullString = s;
    }
    
    public int getExitStatus() {
        return exitStatus;
    }
    
    public void setExitStatus(int exitStatus) {
        this.exitStatus = exitStatus;
    }
    
    public boolean readLine(BufferedReader bin, StringBuilder b)
            throws IOException, BreakException, BindStrictRowCountException
    {
        exitStatus = EXIT_CLEAN;
        boolean result = true; // assume true for now
        // Restarting at 1 for each call makes the quoted-line limit apply per record.
        quotedLineCount = 1;
        // Past the end of the requested line range
        if(csvVRange2 >= 0 && csvLines >= csvVRange2)
            return false;
        
        // Here b is cleared before each read, so only the last line read survives: with range
        // start 3 and nothing read yet, three lines are read and the third is returned in b.
        if(csvVRange1 >= 0 && csvLines < csvVRange1) {
            // Skip lines up to the start of the requested range
            while(csvLines < csvVRange1 && result) {
                b.setLength(0);
                result = readLine_u(bin, b);
                while(skipEmptyLines && b.length() == 0 && result) {
                    result = readLine_u(bin, b);
                }
                // Polling once per skipped line lets a long skip be interrupted: a non-zero result
                // from SFIToolkit.pollstd aborts with BreakException.
                if(SFIToolkit.pollstd() != 0) {
                    throw new BreakException();
                }
            }
        }
        else {
            // On this path b is not cleared, so the line is appended to whatever the caller left
            // in it, and empty lines are skipped only when b started empty.
            result = readLine_u(bin, b);
            while(skipEmptyLines && b.length() == 0 && result) {
                result = readLine_u(bin, b);
            }
        }
        return result;
    }
    
    private boolean readLine_u(BufferedReader bin, StringBuilder b)
            throws IOException, BindStrictRowCountException
    {
        int ch;
        boolean inquote = false;
            
        // With the buffer used up and the reader not ready, no line is produced and csvLines is
        // not advanced.
        if(_pos == -1 || _pos >= _char_read) {
            if(bin.ready() == false)
                return false;
        }
        while( (ch = _read(bin)) >= 0 ) {
            // NUL characters are dropped and counted, or replaced by nullString
            if(ch == 0) {
                if(nullString.isEmpty()) {
                    nullCount++;
                    if(nullFirstLine == 0)
                        nullFirstLine = csvLines;
                    continue;
                } else {
                    // A line-break replacement is handled as a line break
                    if(nullString.equals("\n") || nullString.equals("\r") || nullString.equals("\r\n")) {
                        ch = '\n';
                    } else {
                        b.append(nullString);
                        continue;
                    }
                }
            }
            if(ch == '\r' || ch == '\n') {
                if(ch == '\r') {
                    // Reading one character ahead lets a CR followed by LF be consumed as a single
                    // line break.
                    int ch2 = _read(bin);
                    // Step back so the character after a lone CR is read again
                    if(_pos >= 0 && ch2 != '\n') {
                        setPos(--_pos);
                    }
                }
                // Under strict binding a line break inside quotes continues the record;
                // otherwise it ends the line
                if(t.isQuoteBinding(Tokenizer.QUOTEBIND_STRICT) && inquote) {
                    // Inside quotes the break character is appended at the end of the loop and the
                    // record continues; for CRLF only the CR is kept, since the LF was consumed.
                    quotedLineCount++;
                    csvLines++;
                    // With the default of 20, the exception comes at the 20th break inside one
                    // quoted record, when the record would reach its 21st line; it receives the
                    // limit and the next line number.
                    if(quoted_linemax > 0 && quotedLineCount > quoted_linemax) {
                        throw new BindStrictRowCountException(quoted_linemax, csvLines+1);
                    }
                }
                else {
                    // Under loose binding a break inside an open quote still ends the line and the
                    // unmatched quote is reported through the exit status; under no binding
                    // inquote never becomes true.
                    if(inquote) {
                        setExitStatus(EXIT_QUOTE_NOT_MATCHED);
                    }
                    break;
                }
            }
            if(ch == '"' && t.isQuoteBinding(Tokenizer.QUOTEBIND_NONE) == false) {
                inquote = !inquote;
            }
            b.append((char)ch);
        }
        // Reached on a line break or at end of input, so a last line without a terminator is still
        // counted and returns true.
        csvLines++;
        return true;
    }
    
    void setPos(int pos) {
        // Clamp to the start of the buffer
        if(pos < 0)
            pos = 0;
        _pos = pos;
    }
    
    // Read buffer state
    int _pos = -1;
    int _char_read = 0;
    /**
     * Buffer capacity in characters; each refill asks the reader for up to this many.
     */
    int _size_b = 2*1024*1024;
    char[] chbuf = new char[_size_b];
    
    int _read(BufferedReader bin) throws IOException {
        // Either pos has been advanced above the buff size, or past the total chars read,
        // Either way we should read more data
        if(_pos >= _size_b || _pos >= _char_read)
            _pos = -1;
            
        if(_pos == -1) {
            if(bin.ready() == false)
                return -1;
            // Each refill overwrites chbuf from index 0, so setPos can only step back within the
            // current fill.
            _char_read = bin.read(chbuf, 0, _size_b);
            if(_char_read <= 0)
                return -1;
            
            _pos = 0;
        }
        // A char widened to int is never negative, so it cannot collide with the -1 end marker.
        return chbuf[_pos++];
    }
    
}
