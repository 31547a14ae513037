/*
 * Holds per-column state gathered while a delimited file is pre-processed: the detected original
 * type, the target type that force options can override, string widths, and first-row names,
 * labels and types. Every array is sized to Data.getMaxVars(). Each accessor throws
 * TooManyColumnsException for an index at or beyond that size. Type and width state sits in atomic
 * arrays so several parsing threads can update it, while the first-row arrays are plain arrays.
 */
package com.fendanex.plugins.imports;

import com.fendanex.sfi.Data;
import com.fendanex.sfi.SFIToolkit;

import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.function.LongBinaryOperator;

/**
 * Keeps track of column types (original + final), var (name, label)
 */

class PreProcessInfo {

    /**
     * Set once from Data.getMaxVars() and used as the upper bound in every accessor.
     */
    private int size = 0;

    AtomicIntegerArray originalTypeList;
    AtomicIntegerArray targetTypeList;
    AtomicIntegerArray stTypeSzList;
    AtomicIntegerArray tokenSzList;
    private AtomicLongArray stTypeSzTotal;
    private AtomicLongArray stTypeSzCount; //for arrays without concurrency, replace with long array and use ++, +=

    private byte[] firstRowTypes; //bytes are lighter
    int[] firstRowStrTypeSzList;
    private String[] firstRowNameList;
    private String[] firstRowLabelList;
    
    /** Keeps track of the expected number of columns.
     */
    public int colCount = 0;

    /** 
     * Whether or not to use first row (row after varRow) as var names 
     */ 
    public boolean useFirstRowVars = false;

    /** 
     * Whether or not we have first row (rowAfter varRow) for actual data 
     */ 
    public boolean hasFirstRowVars = false;
    
    public String defaultDelimiter = ",";
    
    public PreProcessInfo() {
        initializeTrackingLists();
        hasFirstRowVars = true;
        colCount = 0;
        // Callers reporting version 14.1 or later default to a comma delimiter, and older ones to
        // a tab.
        if (SFIToolkit.getCallerVersion()>=14.1) {
            defaultDelimiter = ",";
        } else {
            defaultDelimiter = "\t";
        }
   }

    private void initializeTrackingLists() {
        size = Data.getMaxVars();
        originalTypeList = new AtomicIntegerArray(size);
        targetTypeList = new AtomicIntegerArray(size);
        stTypeSzList = new AtomicIntegerArray(size);
        tokenSzList = new AtomicIntegerArray(size);

        firstRowTypes = new byte[size];
        firstRowStrTypeSzList = new int[size];
        firstRowNameList = new String[size];
        firstRowLabelList = new String[size];
        stTypeSzTotal = new AtomicLongArray(size);
        stTypeSzCount = new AtomicLongArray(size);
        // Every slot starts at type code 2, width -1, and an empty name and label. A column never
        // written returns these values.
        for (int i = 0; i < size; i++) {
            originalTypeList.set(i, 2);
            targetTypeList.set(i, 2);
            stTypeSzList.set(i, -1);
            tokenSzList.set(i, -1);
            firstRowTypes[i] = 2;
            firstRowStrTypeSzList[i] = -1;
            firstRowNameList[i] = "";
            firstRowLabelList[i] = "";
            // Total and count both start at 1, not 0, so getStTypeSzAtAvg never divides by zero.
            // The seed does enter the average: widths 10 and 20 give (1+10+20)/(1+2) = 10.
            stTypeSzTotal.set(i,1);
            stTypeSzCount.set(i,1);
        }
    }
    
    public void setForceStringAll() {
        // Fills every slot up to the array size, not just the first colCount columns.
        for (int i = 0; i < targetTypeList.length(); i++) {
            targetTypeList.set(i, 3); 
        }
    }
    
    public void setForceNumericAll() {
        for (int i = 0; i < targetTypeList.length(); i++) {
            targetTypeList.set(i, 4); 
        }    
    }

    /**
     * Reads a space-separated list of 1-based column numbers. For example, "1 3" sets target type
     * 3 on indexes 0 and 2. Tokens that are not integers, and numbers beyond the array size, are
     * skipped without any message.
     */
    public void setupForceStringAt(String colList) {
        StringTokenizer t = new StringTokenizer(colList, " ");
        while (t.hasMoreTokens()) {
            String s = t.nextToken();
            try {
                int index = Integer.parseInt(s)-1;
                setTargetTypeAt(index, 3);
            } catch (NumberFormatException ne) { 
                //Ignore.
            } catch (TooManyColumnsException e) {
                //Also ignore.
            } catch (ArrayIndexOutOfBoundsException ae) { 
                //Also ignore
            }
        }
    }

    /**
     * Same parsing as setupForceStringAt, but assigns target type 4.
     */
    public void setupForceNumberAt(String colList) {
        StringTokenizer t = new StringTokenizer(colList, " ");
        while (t.hasMoreTokens()) {
            String s = t.nextToken();
            try {
                int index = Integer.parseInt(s)-1;
                setTargetTypeAt(index, 4); 
            } catch (NumberFormatException ne) { 
                //Ignore.
            } catch (TooManyColumnsException e) {
                //Also ignore.
            } catch (ArrayIndexOutOfBoundsException ae) { 
                //Also ignore
            }
        }
    }

    public int getOriginalTypeAt(int i) throws TooManyColumnsException {
        if (i>=size) throw new TooManyColumnsException();
        return originalTypeList.get(i);
    }

    public void setOriginalTypeAt(int i, int type) throws TooManyColumnsException {
        if (i>=size) throw new TooManyColumnsException();
        originalTypeList.set(i, type) ;   
    }

    public int getTargetTypeAt(int i) throws TooManyColumnsException {
        if (i>=size) throw new TooManyColumnsException();
        return targetTypeList.get(i);
    }

    public void setTargetTypeAt(int i, int type) throws TooManyColumnsException {
        if (i>=size) throw new TooManyColumnsException();
        targetTypeList.set(i, type) ;   
    }

    public int getStTypeSzAt(int i) throws TooManyColumnsException {
        if (i>=size) throw new TooManyColumnsException();
        return stTypeSzList.get(i);
    }
    
    /* stTypeSzTotal & stTypeSzCount accumulate sizes so that an average
       can be taken, keeping results consistent when parsing concurrently
       across multiple readers.
     */
    LongBinaryOperator add = (x, y) -> x + y;
    /**
     * Adds the width to the running total and count for averaging, then overwrites stTypeSzList.
     * With concurrent callers, the stored width is whichever one was written last.
     */
    public void setStTypeSzAt(int i, int type) throws TooManyColumnsException {
        if (i>=size) throw new TooManyColumnsException();
        stTypeSzTotal.accumulateAndGet(i, type, add);
        stTypeSzCount.incrementAndGet(i);
        stTypeSzList.set(i, type); 
    }
    
    /** 
     * Keeps the largest size seen for the column.
     */
    public void setStTypeSzAtSmart(int i, int type) throws TooManyColumnsException {
        if (i>=size) throw new TooManyColumnsException();
        stTypeSzTotal.accumulateAndGet(i, type, add);
        stTypeSzCount.incrementAndGet(i);
        // Math::max keeps the largest width seen whatever the thread order. For example, 12 then 8
        // leaves 12.
        stTypeSzList.accumulateAndGet(i, type, Math::max);
    }
    
    /* This should be used when we parse with threads, otherwise whichever thread
       finishes last will fix the value. */
    public int getStTypeSzAtAvg(int i) throws TooManyColumnsException {
        if (i>=size) throw new TooManyColumnsException();
        // Integer division truncates, and both total and count include the seed of 1 set at
        // initialization.
        return (int)(stTypeSzTotal.get(i)/stTypeSzCount.get(i)) ;
    }

    public byte getFirstRowTypeAt(int i) throws TooManyColumnsException {
        if (i>=size) throw new TooManyColumnsException();
        return firstRowTypes[i];
    }


    /**
     * firstRowTypes is a plain array, so writes here carry none of the cross-thread visibility the
     * atomic arrays give.
     */
    public void setFirstRowTypeAt(int i, byte type) throws TooManyColumnsException {
        if (i>=size) throw new TooManyColumnsException();
        firstRowTypes[i] = type;
    }


    public String getFirstRowNameAt(int i) throws TooManyColumnsException {
        if (i>=size) throw new TooManyColumnsException();
        return firstRowNameList[i];
    }

    public void setFirstRowNameAt(int i, String name) throws TooManyColumnsException {
        if (i>=size) throw new TooManyColumnsException();
        firstRowNameList[i] = name;
    }

    public String getFirstRowLabelAt(int i) throws TooManyColumnsException {
        if (i>=size) throw new TooManyColumnsException();
        return firstRowLabelList[i];
    }

    public void setFirstRowLabelAt(int i, String label) throws TooManyColumnsException {
        if (i>=size) throw new TooManyColumnsException();
        firstRowLabelList[i] = label;
    }


    /**
     * Returns the same public field that callers may also set directly.
     */
    public int getColCount() {
        return colCount;
    }

    /**
     * The slot count fixed at construction; any index at or above it is rejected by the accessors.
     */
    public int getArraySize() {
        return this.size;
    }
}
