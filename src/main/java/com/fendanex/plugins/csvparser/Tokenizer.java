/*
 * Splits one record held in a StringBuilder into fields, reading it through a FastStringReader and
 * looking one character ahead with mark and reset. setString must come before hasMoreTokens and
 * nextToken, and it restarts the field count that the column range uses. hasMoreTokens skips
 * fields below the range and turns false past its end or at the record's end. Quote binding
 * decides whether quotes group delimiters and line breaks, and strip mode decides which quote
 * characters reach the field text.
 */
package com.fendanex.plugins.csvparser;

import com.fendanex.plugins.imports.FastStringReader;

import java.io.IOException;

public class Tokenizer {
  private FastStringReader r = null;
  /**
   * Either a set of single-character delimiters or, in multi-character mode, one delimiter string;
   * unset until setDelimiters or the two-argument constructor supplies it.
   */
  private char delimiters[];
  private boolean bEatSequentialDelim = false;
  private boolean bMultiCharDelimiter = false;
  private int iChar;
  /**
   * Last character consumed, kept across calls so a delimiter run can be spotted at the start of
   * the next field; -1 after setString.
   */
  private int lastChar = -1;
  /**
   * Inclusive column bounds counted from 1; -1 leaves that end open.
   */
  private int range1 = -1;
  private int range2 = -1;
  private int tokenCnt;

  private int quoteBinding = QUOTEBIND_NONE;
  private int stripQuotes = STRIPQUOTE_AUTO;
  private int tokenLenLimit = -1;

  public Tokenizer() {

  }

  public Tokenizer(StringBuilder s, String delimiter) {
    this.delimiters = delimiter.toCharArray();
    this.setString(s);
  }

  /**
   * Copies the settings but not the reader or position, so setString is needed before use; the
   * delimiter array is shared.
   */
  public Tokenizer(Tokenizer t) {
    this.r = null;
    this.delimiters = t.delimiters;
    this.bEatSequentialDelim = t.bEatSequentialDelim;
    this.bMultiCharDelimiter = t.bMultiCharDelimiter;
    this.range1 = t.range1;
    this.range2 = t.range2;

    this.quoteBinding = t.quoteBinding;
    this.stripQuotes = t.stripQuotes;
    this.tokenLenLimit = t.tokenLenLimit;
  }

  public void setDelimiters(String delimiters) {
    this.delimiters = delimiters.toCharArray();
  }

  public String getDelimiters() {
    return new String(this.delimiters);
  }

  public void setString(StringBuilder s) {
    this.r = new FastStringReader(s);
    // An empty record sets iChar to -1, so hasMoreTokens is false at once.
    if (s.length() == 0)
      this.iChar = -1;
    else
      this.iChar = 0;
    this.lastChar = -1;
    this.tokenCnt = 0;
  }

  public void setRange(int range1, int range2) {
    this.range1 = range1;
    this.range2 = range2;
  }

  /**
   * LOOSE pairs quotes so delimiters inside them stay in the field, but unlike STRICT a line break
   * still ends it.
   */
  public static final int QUOTEBIND_NONE = 0; // literal: do not pair quotes
  public static final int QUOTEBIND_STRICT = 1;
  public static final int QUOTEBIND_LOOSE = 2;

  public static final int QUOTEBIND_DEFAULT = QUOTEBIND_STRICT;

  public void setQuoteBinding(int bindingType) {
    this.quoteBinding = bindingType;
  }

  public int getQuoteBinding() {
    return this.quoteBinding;
  }

  public boolean isQuoteBinding(int bindingType) {
    return this.quoteBinding == bindingType;
  }

  public static final int STRIPQUOTE_AUTO = 0;
  public static final int STRIPQUOTE_NO = 1;
  public static final int STRIPQUOTE_YES = 2;

  public static final int STRIPQUOTE_DEFAULT = STRIPQUOTE_AUTO;

  public void setStripQuotes(int stripQuoteType) {
    this.stripQuotes = stripQuoteType;
  }

  public void setTreatSequentialDelimitersAsOne(boolean b) {
    this.bEatSequentialDelim = b;
  }

  public void setUseMultiCharDelimiter(boolean b) {
    this.bMultiCharDelimiter = b;
  }

  public void limitTokenSize(int size) {
    this.tokenLenLimit = size;
  }

  public boolean hasMoreTokens() throws IOException {
    boolean inRange = true;
    // Skips fields until tokenCnt is range1 - 1, so with range1 = 3 the next field returned is the
    // third.
    if (this.range1 >= 0 && tokenCnt < this.range1) {
      while (this.range1 >= 0 && tokenCnt < this.range1 - 1) {
        nextToken_u();
        tokenCnt++;
      }
    }

    // An upper bound below the lower one yields no fields.
    if (range2 > 0 && this.range2 < this.range1)
      inRange = false;

    if (this.range2 >= 0 && tokenCnt >= this.range2)
      inRange = false;

    // iChar is -1 only after a field ran to the record's end; a field ended by a delimiter leaves
    // the delimiter there, so "a,b," yields a final empty field.
    return inRange && iChar != -1;
  }

  public String nextToken() throws IOException {
    String tok = "";
    tok = nextToken_u();
    tokenCnt++;
    return tok;
  }

  public String nextToken_u() throws IOException {
    StringBuilder b = new StringBuilder();
    boolean inquote = false;
    int tokenCharCnt = 0;
    boolean removeAutoQuote = false;
    int iNextChar_q = -1;
    int iLastChar_q = -1;

    while ((iChar = r.read()) >= 0) {
      ++tokenCharCnt;
      if (iChar == '\r' || iChar == '\n') {
        if (!inquote || this.quoteBinding != QUOTEBIND_STRICT) break;
      }

      if (iChar == '\"' && this.quoteBinding != QUOTEBIND_NONE)
        inquote = !inquote;

      char ch = (char) iChar;

      // With delimiter runs treated as one, a delimiter after a delimiter is dropped and the count
      // restarts, so a quote after the run still opens the field; "a,,,b" yields a and b. Not
      // applied in multi-character mode.
      if (!bMultiCharDelimiter && bEatSequentialDelim && !inquote && isDelimiter(ch)
          && isDelimiter((char) lastChar))
        tokenCharCnt = 0; // skip
      else if (!inquote && isDelimiter(ch)) {
        // A delimiter outside quotes ends the field and is not added to it.
        lastChar = iLastChar_q = iChar;
        break;
      } else {
        if (stripQuotes == STRIPQUOTE_YES && iChar == '\"') {
          lastChar = iLastChar_q = iChar;
          continue;
        }

        // Auto mode peeks at the next character. A quote opening the field is dropped, and so is
        // the closing quote when a delimiter, line break or record end follows. Under strict
        // binding "a""b" gives a"b: the first inner quote closes the quote and is kept, and the
        // second reopens it and is dropped.
        if ((stripQuotes == STRIPQUOTE_AUTO) && (iChar == '\"')) {
          r.mark(1);
          iNextChar_q = r.read();
          r.reset();

          if ((tokenCharCnt == 1) && (this.quoteBinding != QUOTEBIND_NONE)) {
            // strip leading quotes
            removeAutoQuote = true;
            lastChar = iLastChar_q = iChar;
            continue;
          } else if (removeAutoQuote && (!inquote && isDelimiter((char) iNextChar_q, true)
              || iNextChar_q == -1)) {
            // terminating quote
            lastChar = iLastChar_q = iChar;
            continue;
          } else if (this.quoteBinding == QUOTEBIND_NONE) {
            if (iLastChar_q == '\"') { // escape quote
              lastChar = iLastChar_q = iChar;
              continue;
            }
          } else { // QUOTEBIND_*
            if (iLastChar_q == '\"' && inquote) { // escape quote
              lastChar = iLastChar_q = iChar;
              continue;
            }
          }
        }
        lastChar = iLastChar_q = iChar;
        // Once the field holds more than tokenLenLimit characters, further ones are dropped; with
        // a limit of 3, abcdef gives abcd.
        if (this.tokenLenLimit > 0 && b.length() > this.tokenLenLimit) {
          // don't append char
        } else
          b.append(ch);
      }
    }

    return b.toString();
  }

  private boolean isDelimiter(char ch) throws IOException {
    return isDelimiter(ch, false);
  }


  /**
   * With bNextChar, ch was peeked and is still unread, so matching starts at the current position
   * and the reader always rewinds; otherwise ch was consumed and counts as the first matched
   * character.
   */
  private boolean isDelimiter(char ch, boolean bNextChar) throws IOException {
    if (bMultiCharDelimiter) {
      if ((ch == '\r') || (ch == '\n'))
        return true;

      // multi-character delimiter
      if (delimiters[0] == ch) {
        int cnt = 1;
        String sReadAhead = "" + ch;
        if (bNextChar) {
          cnt = 0;
          sReadAhead = "";
        }
        // On a match the remaining delimiter characters stay consumed; on a mismatch the reader
        // rewinds to where the look-ahead began.
        r.mark((delimiters.length));
        while (cnt < delimiters.length && (iChar = r.read()) >= 0) {
          cnt++;
          sReadAhead += (char) iChar;
        }

        if (bNextChar)
          r.reset();

        String delm = new String(this.delimiters);

        if (!sReadAhead.equals(delm)) {
          r.reset();
          return false;
        }
        return true;
      } else
        return false;
    } else {
      // In single-character mode any listed character ends a field, and so do CR and LF.
      for (char i : delimiters) {
        if (i == ch) return true;
      }

      if (ch == '\r' || ch == '\n') return true;

      return false;
    }
  }
}
