/*
 * Keeps per-column import settings in parallel arrays, all sized to Data.getMaxVars() when the
 * object is built: original and target type codes, string sizes, and the type, name and label read
 * from a first row. Callers can set target types for every column at once, or for a
 * space-separated list of 1-based column numbers. String sizes are stored two ways: as a single
 * recorded value, and as a running total and count that give an average. Every indexed accessor
 * throws TooManyColumnsException once the index reaches the array size.
 */
package com.fendanex.plugins.imports;

import com.fendanex.sfi.Data;
import com.fendanex.sfi.SFIToolkit;

import java.util.StringTokenizer;

/**
 * A class for managing all relevant info about the file.
 */
class PreProcessInfo
{
	// The maximum number of columns.
	private int size = 0;
	/**
	 * Type codes per column; initializeTrackingLists fills both with 2, and the force methods
	 * write 3 or 4 into the target list only.
	 */
	private byte[] originalTypeList;
	private byte[] targetTypeList;
	private int[] sttypeSzList;
	// Running totals and counts used for average string sizes.
	private long[] sttypeSzTotal;
	private long[] sttypeSzCount;
	// All these are parallel arrays, indexed by column.
	private byte[] firstRowTypes;
	/**
	 * Package-visible, so classes in this package can reach it directly without the size check the
	 * accessors apply.
	 */
	int[] firstRowStrTypeSzList;
	private String[] firstRowNameList;
	private String[] firstRowLabelList;
  
	public int colCount = 0;
	public boolean useFirstRowVars = false;
	public boolean hasFirstRowVars = false;
	public String defaultDelimiter = ",";

	/**
	 * The lists are sized first, so any accessor can be called right after construction; a header
	 * row is assumed present.
	 */
	public PreProcessInfo()
	{
		initializeTrackingLists();
		hasFirstRowVars = true;
		colCount = 0;
		// Comma is the default from Stata 14.1 on, tab on older versions.
		if (SFIToolkit.getCallerVersion() >= 14.1) defaultDelimiter =  ",";
		else defaultDelimiter = "\t";
	}
  
	private void initializeTrackingLists()
	{
		// Every array length and every bounds check uses this value, so the column limit follows
		// the host's variable limit.
		size = Data.getMaxVars();
		originalTypeList = new byte[size];
		targetTypeList = new byte[size];
		sttypeSzList = new int[size];
		firstRowTypes = new byte[size];
		firstRowStrTypeSzList = new int[size];
		firstRowNameList = new String[size];
		firstRowLabelList = new String[size];
		sttypeSzTotal = new long[size];
		sttypeSzCount = new long[size];
		for (int i = 0; i < originalTypeList.length; i++)
		{
			originalTypeList[i] = 2;
			targetTypeList[i] = 2;
			sttypeSzList[i] = -1;
			firstRowTypes[i] = 2;
			firstRowStrTypeSzList[i] = -1;
			firstRowNameList[i] = "";
			firstRowLabelList[i] = "";
			sttypeSzTotal[i] = 1; // Starts at 1 so the average never divides by zero.
			sttypeSzCount[i] = 1; // Starts at 1 so the average never divides by zero.
		}
	}

	public void setForceStringAll()
	{
		for (int i = 0; i < targetTypeList.length; i++) targetTypeList[i] = 3;
	}
  
	public void setForceNumericAll()
	{
		for (int i = 0; i < targetTypeList.length; i++) targetTypeList[i] = 4;
	}
  
	/**
	 * Each token is a 1-based column number shifted to a 0-based index. Bad tokens are skipped
	 * without notice: "x" fails parsing, a number above size raises TooManyColumnsException, and
	 * "0" becomes -1, which passes the size check but raises ArrayIndexOutOfBoundsException. So "2
	 * x 0 5" sets indexes 1 and 4.
	 */
	public void setupForceStringAt(String colList)
	{
		StringTokenizer t = new StringTokenizer(colList, " ");
		while (t.hasMoreTokens())
		{
			String s = t.nextToken();
			try
			{
				int index = Integer.parseInt(s) - 1;
				setTargetTypeAt(index, (byte) 3);
			}
			catch (NumberFormatException | TooManyColumnsException | ArrayIndexOutOfBoundsException e) {}
		}
	}

	/**
	 * Works like setupForceStringAt but writes 4, with the same silent skipping of bad tokens.
	 */
	public void setupForceNumberAt(String colList)
	{
		StringTokenizer t = new StringTokenizer(colList, " ");
		while (t.hasMoreTokens())
		{
			String s = t.nextToken();
			try
			{
				int index = Integer.parseInt(s) - 1;
				setTargetTypeAt(index, (byte) 4);
			}
			catch (NumberFormatException | TooManyColumnsException | ArrayIndexOutOfBoundsException e) {}
		}
	}
  
	public byte getOriginalTypeAt(int i) throws TooManyColumnsException
	{
		// Only the upper bound is checked; a negative index reaches the array and raises
		// ArrayIndexOutOfBoundsException instead.
		if (i >= size) throw new TooManyColumnsException();
		return originalTypeList[i];
	}
  
	public void setOriginalTypeAt(int i, byte type) throws TooManyColumnsException
	{
		if (i >= size) throw new TooManyColumnsException();
		originalTypeList[i] = type;
	}
  
	public byte getTargetTypeAt(int i) throws TooManyColumnsException
	{
		if (i >= size) throw new TooManyColumnsException();
		return targetTypeList[i];
	}
  
	public void setTargetTypeAt(int i, byte type) throws TooManyColumnsException
	{
		if (i >= size) throw new TooManyColumnsException();
		targetTypeList[i] = type;
	}
  
	public int getStTypeSzAt(int i) throws TooManyColumnsException
	{
		if (i >= size) throw new TooManyColumnsException();
		return sttypeSzList[i];
	}
  
	public void setStTypeSzAt(int i, int type) throws TooManyColumnsException
	{
		if (i >= size) throw new TooManyColumnsException();
		// Always overwrite the recorded size.
		sttypeSzTotal[i] = sttypeSzTotal[i] + type;
		sttypeSzCount[i]++;
		sttypeSzList[i] = type;
	}
  
	/**
	 * Keeps the largest size seen; because the slot starts at -1, the first call with any value of
	 * 0 or more replaces it, while the total and count grow on every call.
	 */
	public void setStTypeSzAtSmart(int i, int type) throws TooManyColumnsException
	{
		if (i >= size) throw new TooManyColumnsException();
		// Only set to this array if it's larger than the one there already.
		sttypeSzTotal[i] = sttypeSzTotal[i] + type;
		sttypeSzCount[i]++;
		if (type > sttypeSzList[i]) sttypeSzList[i] = type;
	}

	/**
	 * Integer division truncates, and the seeded 1/1 counts as one sample: after sizes 5 and 9 the
	 * total is 15 and the count 3, giving 5.
	 */
	public int getStTypeSzAtAvg(int i) throws TooManyColumnsException
	{
		if (i >= size) throw new TooManyColumnsException();
		return (int)(sttypeSzTotal[i]/sttypeSzCount[i]);
	}
  
	public byte getFirstRowTypeAt(int i) throws TooManyColumnsException
	{
		if (i >= size) throw new TooManyColumnsException();
		return firstRowTypes[i];
	}
  
	public void setFirstRowTypeAt(int i, byte type) throws TooManyColumnsException
	{
		if (i >= size) throw new TooManyColumnsException();
		firstRowTypes[i] = type;
	}
  
	public String getFirstRowNameAt(int i) throws TooManyColumnsException
	{
		if (i >= size) throw new TooManyColumnsException();
		return firstRowNameList[i];
	}
  
	public void setFirstRowNameAt(int i, String name) throws TooManyColumnsException
	{
		if (i >= size) throw new TooManyColumnsException();
		firstRowNameList[i] = name;
	}
  
	public String getFirstRowLabelAt(int i) throws TooManyColumnsException
	{
		if (i >= size) throw new TooManyColumnsException();
		return firstRowLabelList[i];
	}
  
	public void setFirstRowLabelAt(int i, String label) throws TooManyColumnsException
	{
		if (i >= size) throw new TooManyColumnsException();
		firstRowLabelList[i] = label;
	}
  
	public int getColCount()
	{
		return colCount;
	}
  
	/**
	 * Callers can compare a column index with this value before calling an accessor, instead of
	 * catching TooManyColumnsException.
	 */
	public int getArraySize()
	{
		return size;
	}
}
