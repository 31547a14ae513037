/*
 * Splits one string into fields, either at any single delimiter character or at a full
 * multi-character delimiter. Under strict or loose quote binding, delimiters inside double quotes
 * are kept as field text. setString loads the text and resets the per-string state, after which
 * callers alternate hasMoreTokens and nextToken. hasMoreTokens first skips fields before the start
 * of the horizontal range and reports false past its end. nextToken_u does the scanning and
 * decides which quotes to strip, and isDelimiter reads ahead through the reader's mark and reset
 * when matching a multi-character delimiter. lastChar carries the previous character across token
 * boundaries, which is how runs of delimiters collapse.
 */
package com.fendanex.plugins.csvparser;

import com.fendanex.plugins.imports.FastStringReader;

import java.io.IOException;

public class Tokenizer {
    private FastStringReader r = null;
    private char[] delimiters;
    private boolean bEatSequentialDelim = false;
    private boolean bMultiCharDelimiter = false;
    /**
     * Last character read while scanning; -1 means the string is used up, which is how
     * hasMoreTokens detects the end.
     */
    private int iChar;
    /**
     * Previous character, kept across calls so a delimiter following a delimiter can be recognised
     * at the start of the next field.
     */
    private int lastChar = -1;
    /**
     * Horizontal range as 1-based field positions; -1 leaves that end open.
     */
    private int range1 = -1;
    private int range2 = -1;
    /**
     * Fields consumed since setString, including those skipped by hasMoreTokens.
     */
    private int tokenCnt;
    private int quoteBinding = QUOTEBIND_NONE;
    private int stripQuotes = STRIPQUOTE_AUTO;
    /**
     * Zero or less keeps whole fields.
     */
    private int tokenLenLimit = -1;
    
    public static final int QUOTEBIND_NONE = 0;
    public static final int QUOTEBIND_STRICT = 1;
    public static final int QUOTEBIND_LOOSE = 2;
    public static final int QUOTEBIND_DEFAULT = QUOTEBIND_STRICT;
    
    public static final int STRIPQUOTE_AUTO = 0;
    public static final int STRIPQUOTE_NO = 1;
    public static final int STRIPQUOTE_YES = 2;
    public static final int STRIPQUOTE_DEFAULT = STRIPQUOTE_AUTO;
    
    public Tokenizer() {
    }
    
    public Tokenizer(String s, String delimiter) {
        this.delimiters = delimiter.toCharArray();
        setString(s);
    }
    
    public void setDelimiters(String delimiters) {
        this.delimiters = delimiters.toCharArray();
    }
    
    public String getDelimiters() {
        return new String(delimiters);
    }
    
    public void setString(String s) {
        r = new FastStringReader(s);
        // An empty string has no tokens
        if(s.isEmpty())
            iChar = -1;
        else
            iChar = 0;
        lastChar = -1;
        tokenCnt = 0;
    }
    
    public void setRange(int range1, int range2) {
        this.range1 = range1;
        this.range2 = range2;
    }
    
    public void setQuoteBinding(int bindingType) {
        this.quoteBinding = bindingType;
    }
    
    public int getQuoteBinding() {
        return this.quoteBinding;
    }
    
    public boolean isQuoteBinding(int bindingType) {
        return this.quoteBinding == bindingType;
    }
    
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
        // Skip tokens before the start of the range
        if(range1 >= 0 && tokenCnt < range1) {
            // Skips range1 - 1 fields, so range1 = 3 skips two and the next nextToken returns the
            // third field.
            while(range1 >= 0 && tokenCnt < range1-1) {
                nextToken_u();
                tokenCnt++;
            }
        }
        // A range whose end comes before its start yields no fields.
        if(range2 > 0 && range2 < range1)
            inRange = false;
        if(range2 >= 0 && tokenCnt >= range2)
            inRange = false;
        
        // A field ending at a delimiter or line break leaves iChar set, so "a," yields "a" and
        // then an empty last field before this returns false.
        return (inRange && iChar != -1);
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
        int tokenCharCnt = 0; // used for auto-stripping quotes
        // Set when the opening quote was removed, so that only its matching closing quote is
        // removed as well.
        boolean removeAutoQuote = false;
        int iNextChar = -1;
        int iLastChar = -1;
        while((iChar = r.read()) >= 0) {
            tokenCharCnt++;
            // A CR or LF ends the field, without being appended, except inside quotes under strict
            // binding, where it becomes part of the value.
            if((iChar == '\r' || iChar == '\n') && (inquote == false || quoteBinding != Tokenizer.QUOTEBIND_STRICT))
                break;
            
            // Under QUOTEBIND_NONE quotes never protect delimiters.
            if(iChar == '"' && quoteBinding != Tokenizer.QUOTEBIND_NONE) {
                inquote = !inquote;
            }
            
            char ch = (char)iChar;
            
            // Skip sequential delimiters outside quotes
            if(!bMultiCharDelimiter && bEatSequentialDelim && !inquote && isDelimiter(ch) && isDelimiter((char) lastChar))
            {
                // Resetting the count lets a quote after the run still count as the field's first
                // character. With a comma, "a,,b" ends the first field on the first comma,
                // lastChar stays ',', the second comma is skipped, and the fields are "a" and "b".
                tokenCharCnt = 0;
                continue;
            }
            
            // Exit if we're not in quotes and this is a delimeter
            if(inquote == false && isDelimiter((char)iChar)) {
                // The delimiter is consumed but not stored; in multi-character mode isDelimiter
                // has already consumed the rest of it.
                lastChar = iLastChar = iChar;
                break;
            }
            
            // Take care not to reverse the order of the following conditions
            if(stripQuotes == Tokenizer.STRIPQUOTE_YES && iChar == '"') {
                lastChar = iLastChar = iChar;
                continue; // does not append
            }
            
            else if(stripQuotes == Tokenizer.STRIPQUOTE_AUTO && iChar == '"') {
                // Peek at the next char
                r.mark(1);
                // The peek uses mark and reset so the loop still reads the next character itself.
                iNextChar = r.read();
                r.reset();
                
                // An opening quote at the start of the token is removed
                if(tokenCharCnt == 1 && quoteBinding != Tokenizer.QUOTEBIND_NONE) {
                    // Only a quote read as the very first character of the field counts as an
                    // opening quote.
                    removeAutoQuote = true;
                    lastChar = iLastChar = iChar;
                    continue; // does not append
                }
                else if(removeAutoQuote) {
                    // A quote followed by a delimiter or the end closes the removed opening quote
                    if( (!inquote && isDelimiter((char)iNextChar, true)) || iNextChar == -1) {
                        // Under strict binding with auto stripping, the six characters quote, a,
                        // quote, quote, b, quote yield a"b. The opening quote is removed, and the
                        // first quote of the inner pair is kept. The second is dropped as a
                        // doubled quote while inquote is true again, and the last is removed here
                        // because the string ends.
                        lastChar = iLastChar = iChar;
                        continue; // does not append
                    }
                }
                if(quoteBinding == Tokenizer.QUOTEBIND_NONE) {
                    // Without quote binding, any quote right after another quote is dropped, so
                    // two quotes become one.
                    if(iLastChar == '"') {
                        // Keep only one of a doubled quote
                        lastChar = iLastChar = iChar;
                        continue; // does not append
                    }
                }
                else {
                    // Keep only one of a doubled quote inside a quoted string
                    if(iLastChar == '"' && inquote) {
                        lastChar = iLastChar = iChar;
                        continue; // does not append
                    }
                }
            }
            
            lastChar = iLastChar = iChar;

            // Past this size the rest of the field is still read, so the reader ends after the
            // delimiter, but the characters are not stored.
            if(tokenLenLimit > 0 && b.length() > tokenLenLimit)
                continue;
            
            b.append(ch);
        }
        return b.toString();
    }
    
    private boolean isDelimiter(char ch) throws IOException {
        return isDelimiter(ch, false);
    }
    
    /**
     * bNextChar marks a call with a peeked character that the reader has not consumed, so matching
     * starts at the reader's current position and the position is restored afterwards.
     */
    private boolean isDelimiter(char ch, boolean bNextChar) throws IOException {
        int cnt;
        String sReadAhead;
        String delm;
        
        if(bMultiCharDelimiter) {
            // Line breaks always end a token
            if(ch == '\r' || ch == '\n')
                return true;
            
            if(delimiters[0] != ch)
                return false;
            else {
                // Normal case: ch was already consumed, so only the remaining delimiter characters
                // are read.
                cnt = 1; // first delim char already read
                sReadAhead = "" + ch;
                if(bNextChar) {
                    cnt = 0;
                    sReadAhead = "";
                }
                // On a mismatch the reader is rewound to just after ch, so a partial match does
                // not swallow field characters; on a match without bNextChar the delimiter stays
                // consumed.
                r.mark(delimiters.length);
                while(cnt < delimiters.length && (iChar = r.read()) >= 0) {
                    cnt++;
                    sReadAhead += (char) iChar;
                }
                if(bNextChar) {
                    // We need to move the read cursor back
                    r.reset();
                }
                delm = new String(delimiters);

                // With delimiter "||", input "a|b" reads "|b" here, which does not match, so the
                // bar is treated as field data.
                if(!sReadAhead.equals(delm)) {
                    r.reset();
                    return false;
                }
                return true;
            }
        }
        // In single-character mode each character of the delimiter string is a delimiter on its
        // own, and CR and LF always are.
        for(char i : delimiters) {
            if(i == ch) {
                return true;
            }
        }
        
        if(ch == '\r' || ch == '\n')
            return true;
        
        return false;
    }
}
