/*
 * Reads CSV records from a BufferedReader through its own buffer of 2,097,152 chars, and counts
 * physical lines and NUL characters as it goes. readLine applies the vertical range and empty-line
 * skipping around readLine_u, which scans characters taken from _read. When the tokenizer's quote
 * binding is strict, readLine_u joins physical lines that fall inside quotes into one record. The
 * held Tokenizer supplies the quote binding and is the splitter configured through this class's
 * delimiter and column setters. csvLines, the buffer position and status persist across calls, so
 * reset() is needed before reading a new source.
 */
package com.fendanex.plugins.csvparser;

import com.fendanex.plugins.BreakException;
import com.fendanex.plugins.imports.BindStrictRowCountException;

import java.io.BufferedReader;
import java.io.IOException;

public class CSVParser {
  private static final String DEFAULT_DELIMITER = ",";
  public static final int EXIT_CLEAN = 0;
  public static final int EXIT_QUOTE_NOT_MATCHED = 1;

  public static final long QUOTED_LINEMAX_UNLIMITED = 0;
  public static final long QUOTED_LINEMAX_DEFAULT = 20;

  /**
   * Upper bound on the physical lines one quoted record may span; zero (QUOTED_LINEMAX_UNLIMITED)
   * turns the check off.
   */
  private long quoted_linemax = QUOTED_LINEMAX_DEFAULT;
  private long quotedLineCount = 0;
  private boolean skipEmptyLines = false;
  private long csvVRange1 = -1;
  private long csvVRange2 = -1;
  private long csvLines;
  private long nullCount;
  private long nullFirstLine;
  private String nullString = "";

  Tokenizer t = new Tokenizer();
  private com.fendanex.plugins.csvparser.ParserStatus status = new com.fendanex.plugins.csvparser.ParserStatus(EXIT_CLEAN);

  public CSVParser() {
    this.reset();
    t.setDelimiters(DEFAULT_DELIMITER);
  }

  public void reset() {
    this.csvLines = 0;
    this.nullCount = 0;
    this.nullFirstLine = 0;
    this.quotedLineCount = 0;
    this.resetPosition();
  }

  public void resetPosition() {
    this._pos = -1;
  }

  public void setSkipEmptyLines(boolean skip) {
    this.skipEmptyLines = skip;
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
    quoted_linemax = maxRows;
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
    nullString = s;
  }

  public ParserStatus getExitStatus() {
    // Returns a copy, so later reads do not change what the caller holds.
    return new com.fendanex.plugins.csvparser.ParserStatus(status);
  }

  /**
   * The given object itself is kept, so later reads write status and line into the caller's
   * instance.
   */
  public void setExitStatus(ParserStatus exitStatus) {
    this.status = exitStatus;
  }

  /**
   * Returns false at end of input or once the upper range is reached; otherwise b holds one record
   * without its final line break. b is only cleared while skipping lines below the lower range, so
   * on the other path the record is appended to whatever b already holds.
   */
  public boolean readLine(BufferedReader bin, StringBuilder b) throws IOException, BreakException, BindStrictRowCountException {
    this.status.status = EXIT_CLEAN;
    boolean result = true;

    this.quotedLineCount = 1;
    if (csvVRange2 >= 0 && csvLines >= csvVRange2)
      return false;

    if (csvVRange1 >= 0 && csvLines < csvVRange1) {
      while (csvLines < csvVRange1 && result) {
        b.setLength(0);
        this.quotedLineCount = 1;
        result = readLine_u(bin, b);
        // Empty records are read over without clearing b, which is still empty whenever this test
        // passes.
        while (skipEmptyLines && b.length() == 0 && result) {
          result = readLine_u(bin, b);
        }
      }
    } else {
      result = readLine_u(bin, b);
      while (skipEmptyLines && b.length() == 0 && result) {
        result = readLine_u(bin, b);
      }
    }
    return result;
  }

  private boolean readLine_u(BufferedReader bin, StringBuilder b) throws IOException, BindStrictRowCountException {
    boolean inquote = false;
    int ch;

    // Nothing left in the buffer and a reader that is not ready count as end of input.
    if ((_pos == -1 || _pos >= _char_read) && !bin.ready()) return false;

    while ((ch = _read(bin)) >= 0) {
      // Handling depends on nullString: empty drops the NUL and counts it, a line-break string
      // turns it into a record end, and anything else is appended in its place.
      if (ch == 0) {
        if (nullString.isEmpty()) {
          nullCount++;
          if (nullFirstLine == 0) nullFirstLine = csvLines;
          continue;
        } else if (nullString.equals("\n") || nullString.equals("\r") || nullString.equals("\r\n")) {
          ch = '\n';
        } else {
          b.append(nullString);
          continue;
        }
      }

      if (ch == '\r' || ch == '\n') {
        if (ch == '\r') {
          // For CR, the next character is read and the position steps back one slot unless it is
          // LF, so CRLF is one break and a lone CR leaves the next character to be read again; a
          // refill leaves the position at 1, so the step back stays in the new buffer.
          int ch2 = _read(bin);
          if (_pos >= 0) {
            if (ch2 != '\n')
              setPos(--_pos);
          }
        }

        // Only strict binding inside an open quote keeps the break in the record; otherwise the
        // record ends here, and a quote left open under loose binding is reported as
        // EXIT_QUOTE_NOT_MATCHED.
        if (!t.isQuoteBinding(Tokenizer.QUOTEBIND_STRICT) || !inquote) {
          if (inquote)
            status.status = EXIT_QUOTE_NOT_MATCHED;
          break;
        }

        // An embedded break is stored as CR (for CRLF) or LF and counts as a line. quotedLineCount
        // starts at 1, so with the default limit of 20 the 20th embedded break throws.
        this.quotedLineCount++;
        ++csvLines;
        if (quoted_linemax > QUOTED_LINEMAX_UNLIMITED && quotedLineCount > quoted_linemax) {
          throw new BindStrictRowCountException(quoted_linemax, csvLines + 1);
        }
      }

      if (ch == '\"' && !t.isQuoteBinding(Tokenizer.QUOTEBIND_NONE))
        inquote = !inquote;
      b.append((char) ch);
    }

    // Reached on a line break or at end of data, so a last line without a break still counts and
    // returns true.
    csvLines++;

    status.line = this.csvLines;

    return true;
  }

  /**
   * Clamps at 0 so a step back never goes before the buffer start.
   */
  void setPos(int pos) {
    if (pos < 0) pos = 0;
    _pos = pos;
  }

  int _pos = -1;
  int _char_read = 0;
  final int _size_b = 1024 * 2048;
  char chbuf[] = new char[_size_b];

  int _read(BufferedReader bin) throws IOException {
    // -1 means the buffer needs refilling, which happens only while the reader reports ready and
    // reads up to the full buffer size.
    if (_pos >= _size_b || _pos >= _char_read) _pos = -1;
    if (_pos == -1) {
      if (!bin.ready())
        return -1;
      _char_read = bin.read(chbuf, 0, _size_b);
      if (_char_read <= 0) return -1;
      _pos = 0;
    }

    return chbuf[_pos++];
  }
}
