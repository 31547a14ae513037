package com.fendanex.plugins.imports;

public class FastStringReader  {

/**
 * A fast stripped down String based reader replacement
 * for when efficient speed is essential and excess 
 * synchronization is pointless.  
 */ 
	 private String m_buffer;
	    private int pos;
	    private int mark;
	    private int count;
	    public FastStringReader(String buffer) {
		m_buffer = buffer;
		count = buffer.length();
		pos = 0;
		mark = -0;
	    }
	    public void mark(int charLimit) {
		mark = pos;
	    }
	    public int read() {
		if (pos < count) {
		    return m_buffer.charAt(pos++) & 0xffff;
		}
		return -1;
	    }
	    public int read(char[] b, int off, int len) {
		if ((off < 0) || (len < 0) || (off + len > b.length))
		    throw new ArrayIndexOutOfBoundsException();
		if (pos >= count)
		    return -1;  // EOF
		int lastChar = Math.min(count, pos + len);
		m_buffer.getChars(pos, lastChar, b, off);
		int charCount = lastChar - pos;
		pos = lastChar;
		return charCount; 
	    }
	    public boolean ready() {
		return (m_buffer != null);
	    }
	    public void reset() {
		pos = mark;
	    }
}
