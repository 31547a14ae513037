package com.fendanex.plugins.imports;

/**
 * Lightweight reader over a StringBuilder.
 *
 * Locks are avoided: we don't need them.
 *
 * Copying: the StringBuilder is not copied. This undermines
 * data encapsulation/thread safety etc. but we presumably
 * keep the StringBuilder for reuse.
 */

public class FastStringReader {
    private int  pos;
    private int  mark;
    private int  count;
    StringBuilder m_buffer;
 
    public FastStringReader(StringBuilder b) {
	m_buffer = b;
	// Length is fixed here, so text appended to the builder later is never read.
	count = b.length();
	pos = 0;
	mark = 0;
    }

    /**
     * readAheadLimit is ignored; the mark holds until the next mark.
     */
    public void mark(int readAheadLimit) {
	mark = pos;
    }

    public int read() {
	return  (pos < count) ? (m_buffer.charAt(pos++) & 0xffff) : -1;
    }

    public int  read(char[]  b, int off, int len) {
        if ((off < 0) || (len < 0) || (off + len > b.length)) {
            throw  new ArrayIndexOutOfBoundsException();
        }

        // End of input gives -1, but len 0 with chars left gives 0.
        if (pos >= count) {
            return  -1;
        }

        int lastChar = Math.min(count, pos + len);
	m_buffer.getChars(pos, lastChar, b, off);
        int charCount = lastChar - pos;
        pos = lastChar;
        return  charCount;
    }

    public boolean ready() {
        return m_buffer!=null;
    }

    /**
     * Without a prior mark this rewinds to the start.
     */
    public void reset() {
        pos = mark;
    }

}
