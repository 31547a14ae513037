/*
 * Fills reusable arrays with a batch of lines from a CSVReader, keeping the parser's exit status
 * for each. A batch ends at end of file, when the array cap is reached, when the time budget is
 * spent (but only once more than nMin lines are in), or when total characters pass maxsz (but only
 * after 64 lines).
 */
package com.fendanex.plugins.imports;

import com.fendanex.plugins.BreakException;
import com.fendanex.plugins.csvparser.ParserStatus;

import java.io.IOException;

/**
 * Reads a batch of CSV lines at a time, bounded by elapsed time, line count and total size.
 **/
class CSVMultiLineReader {
    CSVReader reader;
    StringBuilder [] lines;
    ParserStatus [] ps;
    int nLines;
    boolean bEOF = false;
    int nMax, nMin, maxsz;
    long duration = 1;
        
    CSVMultiLineReader(CSVReader r, int procs) {
	this(r, procs, Long.MAX_VALUE);
    }
    
    CSVMultiLineReader(CSVReader r, int procs, long max) {
	reader = r;
	nMax = 2048*procs;
	nMin = procs;
	maxsz = 50*1024*1024;
	lines = new StringBuilder[nMax];
	ps = new ParserStatus[nMax];
        duration = ImportDelimitedUtil.getProcDurationLimit(procs);
	// Only the batch cap shrinks; the arrays keep their full 2048*procs length. For example, max
	// 100 with 4 procs gives nMax 100.
	if (max < nMax) nMax = (int) max;
    }
    
    int read() throws IOException, BreakException, BindStrictRowCountException {
        long start= System.nanoTime();
	boolean bRead = true;
	int i = 0, sz = 0;
	do {
	    lines[i] = new StringBuilder();
	    bRead = reader.readLine(lines[i]);
            ps[i] = reader.getParser().getExitStatus();
            if (!bRead) {
                bEOF = true;
                break;
            }
	    // A failed read is not counted, so nLines excludes the slot whose status was stored at end
	    // of file.
	    sz +=lines[i++].length();
	} while ((System.nanoTime() - start <= duration || i <= nMin) && (i != nMax) && (sz <= maxsz || i < 64));

	nLines = i;

	return nLines;
    }
}
