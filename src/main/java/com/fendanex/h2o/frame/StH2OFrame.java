/*
 * Mirrors one remote H2O frame: load fetches its metadata, per-column summary statistics and a
 * window of row values from /3/Frames/<id>, and caches them in fields. The getters for rows,
 * columns, types, names and data call load for the first ten rows when their field is still unset,
 * but the statistic getters do not. summarize, describe and display turn the cache into console
 * text, a replaced dataset or host return results, and they read fields directly, so a successful
 * load must come first. The remaining methods build Rapids expressions, run them through the
 * shared cluster, and remove or rename the temporary frames they create.
 */
package com.fendanex.h2o.frame;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.Matrix;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * One instance is tied to one cluster connection and one frame id; a field holding -1 or null
 * means no successful load has filled it yet.
 */
public class StH2OFrame {

	// keys
	private String id = null;

	// data header
	private long nrows = -1;
	//nrows2 is always min(nrows, rowcount)
	private long nrows2 = -1;
	/**
	 * The is...Filled checks treat any negative count as unset, so a frame loaded with 0 columns
	 * still counts as filled.
	 */
	private int ncols = -1;
	private String[] colTypes = null;
	private String[] colNames = null;
	/**
	 * No getter triggers a load for this value, so it stays -1 until load or the setter runs.
	 */
	private long byteSize = -1;

	// from frame/summary
	private long[] naCnt = null;
	/**
	 * Per-column arrays built by load, indexed by column position and sized to ncols; they stay
	 * null until a load succeeds.
	 */
	private long[] zeroCnt = null;
	private long[] posCnt = null;
	private long[] negCnt = null;
	/**
	 * Only meaningful for enum columns; describe prints it for those and shows a blank or missing
	 * value for every other type.
	 */
	private int[] cardinality;
	/**
	 * A "NaN" statistic from the server is stored here as the host missing value, not as
	 * Double.NaN.
	 */
	private double[] means = null;
	private double[] stds = null;
	private double[] maxs = null;
	private double[] mins = null;
	// from frame/summary
	private ArrayList<ArrayList<Object>> data = null;

	//cluster
	private StH2OCluster stcluster;

	/**
	 * Default row window for lazy loads and for a negative rowcount; display prints a note when
	 * more rows than this are held.
	 */
	private static final int ROWS_TO_DISPLAY = 10;

	/**
	 * Printed for infinite numeric cells, and their lengths (8 and 9) feed the width measurement
	 * in getColWidth.
	 */
	public static final String INFINITY = "Infinity";
	public static final String MINUS_INFINITY = "-Infinity";

	/**
	 * The frame starts empty; setId must run before any load, because load builds its request path
	 * from id.
	 */
	public StH2OFrame(StH2OCluster stcluster){
		this.stcluster = stcluster;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	private boolean isNrowsFilled() {
		if (nrows < 0){
			return false;
		}
		return true;
	}

	/**
	 * The lazy load fetches ten rows plus all metadata; if the request returns null, this still
	 * returns -1.
	 */
	public long getNrows() {
		if(!isNrowsFilled()) {
			load(ROWS_TO_DISPLAY, -1);
		}
		return nrows;
	}

	public void setNrows(long nrows) {
		this.nrows = nrows;
	}

	/**
	 * Count of row values actually held in each column list of data, that is min(total rows,
	 * requested rows); it is never loaded lazily.
	 */
	public long getNrows2() {
		return nrows2;
	}

	public void setNrows2(long nrows2) {
		this.nrows2 = nrows2;
	}
	
	private boolean isNcolsFilled() {
		if (ncols < 0){
			return false;
		}
		return true;
	}
	/**
	 * Same lazy pattern as getNrows: an unset count triggers a ten-row load.
	 */
	public int getNcols() {
		if(!isNcolsFilled()) {
			load(ROWS_TO_DISPLAY, -1);
		}
		return ncols;
	}

	public void setNcols(int ncols) {
		this.ncols = ncols;
	}
	
	private boolean isColTypesFilled() {
		if (colTypes == null){
			return false;
		}
		return true;
	}
	/**
	 * Lazily loaded; holds server type strings such as "int", "real", "enum", "string", "time",
	 * "uuid" or "bad", which the display code switches on.
	 */
	public String[] getColTypes() {
		if(!isColTypesFilled()) {
			load(ROWS_TO_DISPLAY, -1);
		}
		return colTypes;
	}

	public void setColTypes(String[] colTypes) {
		this.colTypes = colTypes;
	}
	
	private boolean isColNamesFilled() {
		if (colNames == null){
			return false;
		}
		return true;
	}
	/**
	 * Lazily loaded; names are matched against caller column lists through
	 * StH2OFrameUtil.getColumnIndex.
	 */
	public String[] getColNames() {
		if(!isColNamesFilled()) {
			load(ROWS_TO_DISPLAY, -1);
		}
		return colNames;
	}

	public void setColNames(String[] colNames) {
		this.colNames = colNames;
	}

	public long getByteSize() {
		return byteSize;
	}

	public void setByteSize(long byteSize) {
		this.byteSize = byteSize;
	}

	public long[] getNaCnt() {
		return naCnt;
	}

	public void setNaCnt(long[] naCnt) {
		this.naCnt = naCnt;
	}

	public long[] getZeroCnt() {
		return zeroCnt;
	}

	public void setZeroCnt(long[] zeroCnt) {
		this.zeroCnt = zeroCnt;
	}

	public long[] getPosCnt() {
		return posCnt;
	}

	public void setPosCnt(long[] posCnt) {
		this.posCnt = posCnt;
	}

	public long[] getNegCnt() {
		return negCnt;
	}

	public void setNegCnt(long[] negCnt) {
		this.negCnt = negCnt;
	}

	public int[] getCardinality() {
		return cardinality;
	}

	public void setCardinality(int[] cardinality) {
		this.cardinality = cardinality;
	}
	public double[] getMeans() {
		return means;
	}

	public void setMeans(double[] means) {
		this.means = means;
	}

	public double[] getStds() {
		return stds;
	}

	public void setStds(double[] stds) {
		this.stds = stds;
	}

	public double[] getMaxs() {
		return maxs;
	}

	public void setMaxs(double[] maxs) {
		this.maxs = maxs;
	}

	public double[] getMins() {
		return mins;
	}

	public void setMins(double[] mins) {
		this.mins = mins;
	}

	private boolean isDataFilled() {
		if (data == null){
			return false;
		}
		return true;
	}
	/**
	 * The outer list holds one list per column and each inner list holds nrows2 cell values for
	 * that column.
	 */
	public ArrayList<ArrayList<Object>> getData() {
		if(!isDataFilled()) {
			load(ROWS_TO_DISPLAY, -1);
		}
		return data;
	}

	/**
	 * The old outer list is cleared before being replaced, so a caller still holding the list from
	 * an earlier getData sees it emptied.
	 */
	public void setData(ArrayList<ArrayList<Object>> data) {
		if (isDataFilled()) {
			this.data.clear();
		}
		this.data = data;
	}

	/**
	 * Checks only the five lazily loaded fields; the summary arrays and byteSize are not part of
	 * this test.
	 */
	public boolean isComplete() {
		if (!isNrowsFilled()) {
			return false;
		}
		if (!isNcolsFilled()) {
			return false;
		}
		if (!isColTypesFilled()) {
			return false;
		}
		if (!isColNamesFilled()) {
			return false;
		}
		if (!isDataFilled()) {
			return false;
		}
		return true;
	}

	/**
	 * varlist is a space-separated list of column names resolved by name, and null means every
	 * column in frame order; a nonzero separator draws a divider every separator rows. The table
	 * prints only when table is true, but the return matrices are always written.
	 */
	public void summarize(String varlist, int separator, boolean table) {
		String[] dispcol = null;
		int firstColWidth = 12;
		if(varlist == null) {
			dispcol = colNames;
		} else {
			dispcol = varlist.split(" ");
		}

		if(table){
			StH2OUtil.newline();
			StH2OUtil.text("Column", firstColWidth);
			StH2OUtil.vbar();
			StH2OUtil.text("Obs", 11);
			StH2OUtil.text("Mean", 12);
			StH2OUtil.text("Std. dev.", 12);
			StH2OUtil.text("Min", 11);
			StH2OUtil.text("Max", 11);
			StH2OUtil.newline();
			StH2OUtil.divider(firstColWidth, 57, 2);
		}

		//initialize matrix
		SFIToolkit.executeCommand("return clear", false);
		Matrix.createMatrix("_h2o_sum", 1, dispcol.length, Missing.getValue());
		Matrix.createMatrix("_h2o_max", 1, dispcol.length, Missing.getValue());
		Matrix.createMatrix("_h2o_min", 1, dispcol.length, Missing.getValue());
		Matrix.createMatrix("_h2o_sd", 1, dispcol.length, Missing.getValue());
		Matrix.createMatrix("_h2o_Var", 1, dispcol.length, Missing.getValue());
		Matrix.createMatrix("_h2o_mean", 1, dispcol.length, Missing.getValue());
		Matrix.createMatrix("_h2o_N", 1, dispcol.length, Missing.getValue());

		//get matrix properties

		int idx =0;
		long count = 0;
		for(int j=0; j<dispcol.length; j++){
			if(varlist == null) {
				idx = j;
			} else {
				idx = StH2OFrameUtil.getColumnIndex(colNames, dispcol[j]);
			}

			if(table){
				if(separator != 0){
					// With separator 5, dividers appear before rows 5, 10 and so on, never before
					// row 0.
					if(j % separator ==0 && j != 0){
						StH2OUtil.divider(firstColWidth, 57, 2);
					}
				}
				// String and bad columns have no numeric statistics, so they get a row showing 0
				// observations.
				if(!colTypes[idx].equals("string") && !colTypes[idx].equals("bad")){
					// Observations are total rows minus missing ones, e.g. 100 rows with 3 missing
					// gives 97; the statistics print only when this is positive, and a single
					// observation shows sd as missing.
					count = nrows - naCnt[idx];
					StH2OUtil.text(StH2OUtil.getFormatNameByWidth(colNames[idx], firstColWidth, false));
					StH2OUtil.vbar();
					StH2OUtil.text(SFIToolkit.formatValue(count, "%11.0fc"), 11, true);
					if (count > 0){
						StH2OUtil.text(SFIToolkit.formatValue(means[idx], "%9.0g"), 12, true);
						if (count == 1) {
							StH2OUtil.text(SFIToolkit.formatValue(Missing.getValue(), "%9.0g"), 12, true);
						} else {
							StH2OUtil.text(SFIToolkit.formatValue(stds[idx], "%9.0g"), 12, true);
						}
						StH2OUtil.text(SFIToolkit.formatValue(mins[idx], "%9.0g"), 11, true);
						StH2OUtil.text(SFIToolkit.formatValue(maxs[idx], "%9.0g"), 11, true);
					}
				} else {  //string is shown with 0 obs
					StH2OUtil.text(StH2OUtil.getFormatNameByWidth(colNames[idx], firstColWidth, false));
					StH2OUtil.vbar();
					StH2OUtil.text("0", 11, true);
				}
				StH2OUtil.newline();
			}

			// The sum is rebuilt as mean times count, e.g. mean 2.5 over 4 non-missing rows stores
			// 10; when count is 0 only sum and N are written, and max, min, mean, sd and Var stay
			// missing.
			if(!colTypes[idx].equals("string") && !colTypes[idx].equals("bad")) {
				count = nrows - naCnt[idx];
				if (count == 0){
					Matrix.storeMatrixAt("_h2o_sum", 0, j, means[idx] * (nrows-naCnt[idx]));
					Matrix.storeMatrixAt("_h2o_N", 0, j, nrows - naCnt[idx]);
				} else {
					Matrix.storeMatrixAt("_h2o_sum", 0, j, means[idx] * (nrows-naCnt[idx]));
					Matrix.storeMatrixAt("_h2o_max", 0, j, maxs[idx]);
					Matrix.storeMatrixAt("_h2o_min", 0, j, mins[idx]);
					// The sd and its square need at least two observations, e.g. sd 3 stores Var
					// 9.
					if (count > 1){
						Matrix.storeMatrixAt("_h2o_sd", 0, j, stds[idx]);
						Matrix.storeMatrixAt("_h2o_Var", 0, j, Math.pow(stds[idx], 2));
					}
					Matrix.storeMatrixAt("_h2o_mean", 0, j, means[idx]);
					Matrix.storeMatrixAt("_h2o_N", 0, j, nrows - naCnt[idx]);
				}
			} else { // for string column
				Matrix.storeMatrixAt("_h2o_N", 0, j, 0);
			}
		}

		// The staging matrices are copied into return results named k, sum, max, min, sd, Var,
		// mean and N, in the column order of dispcol.
		SFIToolkit.executeCommand("return scalar k =" + dispcol.length, false);
		SFIToolkit.executeCommand("return matrix sum = _h2o_sum", false);
		SFIToolkit.executeCommand("return matrix max = _h2o_max", false);
		SFIToolkit.executeCommand("return matrix min = _h2o_min", false);
		SFIToolkit.executeCommand("return matrix sd = _h2o_sd", false);
		SFIToolkit.executeCommand("return matrix Var = _h2o_Var", false);
		SFIToolkit.executeCommand("return matrix mean = _h2o_mean", false);
		SFIToolkit.executeCommand("return matrix N = _h2o_N", false);
	}

	/**
	 * Returns the length of the longest name, or 0 for an empty array.
	 */
	private int getMaxColNameWidth(String[] collist) {
		int max = 0;
		for (int i = 0; i < collist.length; i++){
			if(collist[i].length() > max) {
				max = collist[i].length();
			}
		}
		return max;
	}

	/**
	 * Works in three modes. simple lists the names across the screen, replace clears the host
	 * dataset and writes one observation per column, and the default prints a statistics table.
	 * Only the table mode reaches the return results at the end, because the other two return
	 * early.
	 */
	public void describe(String collist, boolean simple, boolean fullnames, boolean numbers, boolean replace, boolean columnlist ) {
		String[] dispcol = null;
		if(collist == null) {
			dispcol = colNames;
		} else {
			dispcol = collist.split(" ");
		}
		int maxwid = 0;
		String colvarlist = "";
		if(simple){
			maxwid = getMaxColNameWidth(dispcol);
			// Names wider than 12 characters are still given 12-character slots.
			if(maxwid > 12){
				maxwid = 12;
			}
			int linesize = (int) Scalar.getValue("c(linesize)").doubleValue();
			// With linesize 80 and maxwid 12, (80+1)/14 gives 5 slots per line. Then 23 names need
			// 5 lines, since 4 lines of 5 hold only 20. Entry (i, j) is dispcol[i + lines*j], so
			// names fill top to bottom and then left to right.
			int cols = (linesize + 1) / (maxwid + 2); //assume describe, short will be shown
			int lines = dispcol.length / cols;
			//last lines
			if (lines * cols < dispcol.length){
				lines ++;
			}
			for(int i=0; i<lines; i++){
				for(int j=0; j<cols; j++){
					if(i+lines*j<dispcol.length) {
						StH2OUtil.text(StH2OUtil.getFormatNameByWidth(dispcol[i+lines*j], maxwid + 2, true));
					}
				}
				StH2OUtil.newline();
			}
			return;
		} else {

			if (replace) {
				// The current dataset is dropped and one observation is created per listed column.
				// Variables are added in order so that the label indices 1 to 8 match them, and
				// the name variable is as wide as the longest name.
				SFIToolkit.executeCommand("clear", false);

				Data.setObsTotal(dispcol.length);
				maxwid = getMaxColNameWidth(dispcol);
				Data.addVarInt("position");
				Data.setVarLabel(1, "Index");
				Data.addVarStr("column", maxwid);
				Data.setVarLabel(2, "Name");
				Data.addVarStr("type", 9);
				Data.setVarLabel(3, "Data type");
				Data.addVarLong("missing");
				Data.setVarLabel(4, "Missing count");
				Data.addVarLong("zeros");
				Data.setVarLabel(5, "Zero count");
				Data.addVarLong("pinf");
				Data.setVarLabel(6, "Positive infinity count");
				Data.addVarLong("ninf");
				Data.setVarLabel(7, "Negative infinity count");
				Data.addVarLong("cardinality");
				Data.setVarLabel(8, "Domain cardinality");

				int idx = 0;
				long longj = 0;
				for (int j = 0; j < dispcol.length; j++) {
					if (collist == null) {
						idx = j;
					} else {
						idx = StH2OFrameUtil.getColumnIndex(colNames, dispcol[j]);
					}
					longj = j + 1;
					// Both the stored position and the observation number are 1-based, e.g. the
					// frame's third column is stored with position 3.
					Data.storeNum(1, longj, idx + 1);
					Data.storeStr(2, longj, colNames[idx]);
					Data.storeStr(3, longj, colTypes[idx]);
					Data.storeNum(4, longj, naCnt[idx]);
					Data.storeNum(5, longj, zeroCnt[idx]);
					Data.storeNum(6, longj, posCnt[idx]);
					Data.storeNum(7, longj, negCnt[idx]);
					//cardinality will be missing_value for any non-enum type
					if(colTypes[idx].equals("enum")) {
						Data.storeNum(8, longj, cardinality[idx]);
					}else {
						Data.storeNum(8, longj, Missing.getValue());
					}
				}
				return;
			}

			StH2OUtil.newline();
			// The row and column totals head the table only when the whole frame is described.
			if(collist == null) {
				StH2OUtil.text("Rows:", 15, false);
				StH2OUtil.text("" + nrows, 10, true);
				StH2OUtil.newline();
				StH2OUtil.text("Cols:", 15, false);
				StH2OUtil.text("" + ncols, 10, true);
				StH2OUtil.newline();
				StH2OUtil.newline();
			}
			StH2OUtil.lineln(78, 1);
			StH2OUtil.text("Column", 16, false, true);
			StH2OUtil.text("Type", 9, false, true);
			StH2OUtil.text("Missing", 10);
			StH2OUtil.text("Zeros", 10);
			StH2OUtil.text("+Inf", 10);
			StH2OUtil.text("-Inf", 10);
			StH2OUtil.text("Cardinality", 13);
			StH2OUtil.newline();
			StH2OUtil.lineln(78, 1);
			int idx = 0;
			// Gives the digits of ncols plus room for ". ", e.g. 250 columns gives 2+1+1+1 = 5,
			// which fits "250. ".
			int obswidth = (int) Math.log10(ncols) + 1 + 1 + 1;
			for (int j = 0; j < dispcol.length; j++) {
				if(collist == null) {
					idx = j;
				} else {
					idx = StH2OFrameUtil.getColumnIndex(colNames, dispcol[j]);
				}
				// With fullnames, a name longer than 15 is printed whole on its own line, and its
				// statistics follow on the next line after a 16-space indent.
				if (fullnames){
					if(colNames[idx].length()>15) {
						StH2OUtil.text(colNames[idx], -1, true, true);
						StH2OUtil.newline();
						StH2OUtil.text(" " , 16);
					} else {
						StH2OUtil.text(StH2OUtil.getFormatNameByWidth(colNames[idx], 15, true), 16, true, true);
					}
				}  else {
					// With numbers, the "n. " prefix takes obswidth characters and the name is
					// fitted into the remaining 15 - obswidth.
					if (numbers) {
						StH2OUtil.text(StH2OUtil.getFormatNameByWidth(idx + 1 + ". ", obswidth, true), false);
						StH2OUtil.text(StH2OUtil.getFormatNameByWidth(colNames[idx], 15 - obswidth, true), 16 - obswidth, true, true);
					} else {
						StH2OUtil.text(StH2OUtil.getFormatNameByWidth(colNames[idx], 15, true), 16, true, true);
					}

				}
				StH2OUtil.text(colTypes[idx], 9, true, true);

				StH2OUtil.text(SFIToolkit.formatValue(naCnt[idx], "%8.0g"), 10, true);
				StH2OUtil.text(SFIToolkit.formatValue(zeroCnt[idx], "%8.0g"), 10, true);
				StH2OUtil.text(SFIToolkit.formatValue(posCnt[idx], "%8.0g"), 10, true);
				StH2OUtil.text(SFIToolkit.formatValue(negCnt[idx], "%8.0g"), 10, true);
				if(colTypes[idx].equals("enum")){
					StH2OUtil.text(SFIToolkit.formatValue(cardinality[idx], "%8.0g"), 13, true);
				}else {
					StH2OUtil.text("", 13, true);
				}
				StH2OUtil.newline();
				// Names are collected space-separated in display order and returned as the local
				// columnlist.
				if(columnlist){
					if (j == 0) {
						colvarlist = colvarlist + colNames[idx];
					} else {
						colvarlist = colvarlist + " " +  colNames[idx];
					}
				}
			}
			StH2OUtil.lineln(78, 1);
		}
		// k and N come from the getters, which load the frame first if those counts are still
		// unset.
		SFIToolkit.executeCommand("return clear", false);
		SFIToolkit.executeCommand("return scalar k =" + getNcols(), false);
		SFIToolkit.executeCommand("return scalar N =" + getNrows(), false);
		if(columnlist){
			SFIToolkit.executeCommand("return local columnlist \"" + colvarlist + "\"", false);
		}
	}

	/**
	 * Get column width
	 */

	private int getColWidth(int col, int colwidth, int maxwidth){
		// Returns the larger of colwidth (the header width) and the widest loaded cell of column
		// col, capped at maxwidth. It reads data and nrows2, so load must have run.
		String type = colTypes[col];
		int wid = colwidth;
		int tmp = 0;
		// The same pattern that display uses for real cells, so measured and printed widths match,
		// e.g. 0.25 formats as ".25" and 3.0 as "3.0".
		DecimalFormat df = new DecimalFormat( "#.0######" );

		ArrayList<Object> udata = null;
		switch (type) {
			// Bad columns carry no values, so only the header width, capped, counts.
			case "bad":
				wid = colwidth > maxwidth ? maxwidth : colwidth;
				break;
			case "uuid":
				wid = colwidth;
				udata = data.get(col);
				tmp = 0;
				for(int i=0; i<nrows2; i++) {
					String sdata = (String) udata.get(i);
					// Empty cells stand for missing values and leave the running width unchanged.
					if (!sdata.equals("")) {
						tmp = sdata.length();
					}
					wid = tmp > wid ? tmp : wid;
				}
				wid = wid >  maxwidth ? maxwidth : wid;
				break;
			case "int":
				wid = colwidth;
				udata = data.get(col);
				tmp = 0;

				for(int i=0; i<nrows2; i++) {
					Object odata = udata.get(i);
					// Int cells are held as Double, so the width comes from Double's text form,
					// e.g. 42 becomes "42.0" with width 4; missing cells leave the width
					// unchanged.
					double ddata = (Double) odata;
					if ((ddata == Double.POSITIVE_INFINITY)) {
						tmp = INFINITY.length();
					} else if ((ddata == Double.NEGATIVE_INFINITY)) {
						tmp = MINUS_INFINITY.length();
					} else if (!Missing.isMissing(ddata)) {
						tmp = ("" + odata).length();
					}
					wid = tmp > wid ? tmp : wid;
				}
				wid = wid > maxwidth ? maxwidth : wid;
				break;
			case "real":
				wid = colwidth;
				udata = data.get(col);
				tmp = 0;

				for(int i=0; i<nrows2; i++) {
					Object odata = udata.get(i);
					double ddata = (Double) odata;
					if ((ddata == Double.POSITIVE_INFINITY)) {
						tmp = INFINITY.length();
					} else if ((ddata == Double.NEGATIVE_INFINITY)) {
						tmp = MINUS_INFINITY.length();
					} else if (!Missing.isMissing(ddata)) {
						tmp = df.format(odata).length();
					}
					wid = tmp > wid ? tmp : wid;
				}
				wid = wid >  maxwidth ? maxwidth : wid;
				break;
			case "time":
				// At least 19, the length of a "yyyy-MM-dd HH:mm:ss" timestamp that load produces.
				wid = colwidth > 19 ? colwidth: 19;
				wid = wid >  maxwidth ? maxwidth : wid;
				break;
			// Enum cells are already level strings after load, so they share the string
			// measurement through StH2OUtil.getStringWidth rather than length().
			case "enum":
				// handle as string
			case "string":
				wid = colwidth;
				udata = data.get(col);
				tmp = 0;
				for(int i=0; i<nrows2; i++) {
					String sdata = (String) udata.get(i);
					if (!sdata.equals("")) {
						tmp = StH2OUtil.getStringWidth(sdata);
					}
					wid = tmp > wid ? tmp : wid;
				}
				wid = wid >  maxwidth ? maxwidth : wid;
				break;
			// Unknown types keep the header width, and no cap is applied to it.
			default:
				break;
		}
		return wid;
	}

	/**
	 *  Display head with options
	 *  */
	public void display(int abbreviate, int strlen, boolean noobs, boolean hasifin) {
		// Prints the loaded rows as a listing. Columns are packed greedily into blocks that fit
		// the line, and each block gets a header line followed by nrows2 rows. A footer with the
		// total size ends the listing.
		int linesize = (int) Scalar.getValue("c(linesize)").doubleValue();
		int[] widths = new int[this.ncols];
		String cut = "";
		int j =0;
		int wid = 0;
		int k = 0;
		int i = 0;
		double ddata = 0;
		String sdata = "";
		DecimalFormat df = new DecimalFormat("#.0######");

		//handle empty frame
		if(nrows == 0){
			return;
		}

		int obswidth = 0;
		if (!noobs){
			// The observation column is as wide as the digits of nrows2, e.g. 10 held rows give 2.
			obswidth = (int) Math.log10(nrows2) + 1;
		}

		//total column width considering obs column width and one extra space separator
		int totalcolwidth = linesize - obswidth - 1;


		// override the abbreviate and strlen options more than the linesize
		// note the width of 2 for two spaces be between string col and its neighbor
		if(abbreviate > totalcolwidth - 2) {
			abbreviate = totalcolwidth - 2;
		}
		// A non-positive strlen is handled like an oversized one and widened to the full usable
		// width.
		if(strlen > totalcolwidth -2 || strlen <= 0) {
			strlen = totalcolwidth - 2;
		}

		int colnamewidth = 0;
		int strcolwidth = strlen;
		// The header width is min(name length, abbreviate), e.g. "temperature" with abbreviate 8
		// gives 8.
		for(j=0; j<ncols; j++) {
			if(abbreviate > colNames[j].length()){
				colnamewidth = colNames[j].length();
			} else {
				colnamewidth = abbreviate;
			}

			// handle string with strlen/ default len to linesize
			// handle enum/string displayed as min (obs: strlen, column name: abbreviate)
			// if strlen < namewidth, strcolwidth will grow to accomodate the column name
			if(colTypes[j].equals("string")) {
				if(strlen < colnamewidth) {
					strcolwidth = colnamewidth;
				}
				widths[j] = getColWidth(j, colnamewidth, strcolwidth);
			} else {
				widths[j] = getColWidth(j, colnamewidth, totalcolwidth-2);
			}

			// Each column costs its width plus 2 spaces. When adding it would reach totalcolwidth,
			// j is recorded as the start of a new block and the running width restarts at that
			// column's width. With a usable width of 76 and widths 30, 30, 30, the sums are 32
			// then 64, and the third column starts a new block at index 2.
			if (wid + widths[j] + 2<totalcolwidth){
				wid = wid + widths[j] +2;
			} else {
				cut = cut + " " + j;
				wid = widths[j];
			}
		}

		// The note appears only when no if/in restriction was given and more than ten rows are
		// held.
		if(!hasifin && nrows2 > ROWS_TO_DISPLAY){
			StH2OUtil.textln("(note: only the first "+ROWS_TO_DISPLAY +" observations were listed by default)");
		}
		StH2OUtil.newline();

		String tmp = null;
		cut = cut.trim();
		// With no cuts the single token ncols yields blocks [0, ncols) and [ncols, ncols), and the
		// second is skipped by the startcol == endcol check.
		if(cut.length() == 0) {
			cut = String.valueOf(ncols);
		}
		String[] cuts = cut.split(" ");

		// cuts.length + 1 blocks are walked between consecutive cut points, e.g. cuts "3 7" with
		// 10 columns gives [0,3), [3,7) and [7,10).
		for(k=0; k<cuts.length+1; k++) {
			int startcol = 0;
			int endcol = 0;
			if (k==0) {
				startcol = 0;
				endcol = Integer.parseInt(cuts[k]);
			} else if (k== cuts.length) {
				startcol = Integer.parseInt(cuts[k-1]);
				endcol = ncols;
			} else {
				startcol = Integer.parseInt(cuts[k-1]);
				endcol = Integer.parseInt(cuts[k]);
			}
			if (startcol == endcol) {
				continue;
			}
			// The header is indented by obswidth + 1 to sit over the cell values. String and uuid
			// names are formatted with the flag true, and other types with false.
			tmp = StH2OUtil.dupblnk(obswidth + 1);
			for (j = startcol; j < endcol; j++) {
				switch (colTypes[j]) {
					case "uuid":
					case "string": {
						tmp = tmp + StH2OUtil.getFormatNameByWidth(colNames[j], widths[j], true);
						break;
					}
					case "bad":
					case "time":
					case "enum":
					case "int":
					case "real": {
						tmp = tmp + StH2OUtil.getFormatNameByWidth(colNames[j], widths[j], false);
						break;
					}
					default:
						break;
				}
				if (j != endcol-1) {
					tmp = tmp + StH2OUtil.dupblnk(2);
				}
			}
			StH2OUtil.textln(tmp, true);

			// Each row starts with its 1-based number and a space, or with a single space under
			// noobs; cells are joined by two blanks, with none after the last.
			for (i = 0; i < nrows2; i++) {
				if(noobs) {
					StH2OUtil.text(" ", 1);
				} else {
					StH2OUtil.text(SFIToolkit.formatValue(i + 1, "%" + obswidth + ".0f"),  obswidth);
					StH2OUtil.text(" ", 1);
				}
				tmp = "";
				for (j = startcol; j < endcol; j++) {
					switch (colTypes[j]) {
						case "bad": {
							tmp = tmp +  StH2OUtil.getFormatValueByWidth(" ",widths[j], false);
							break;
						}
						case "uuid": {
							sdata = (String) data.get(j).get(i);
							tmp = tmp +  StH2OUtil.getFormatValueByWidth(sdata,widths[j], true);
							break;
						}
						case "string": {
							sdata = (String) data.get(j).get(i);
							tmp = tmp +  StH2OUtil.getFormatStringByWidth(sdata,widths[j], true);
							break;
						}
						case "time": {
							sdata = (String) data.get(j).get(i);
							tmp = tmp +  StH2OUtil.getFormatValueByWidth(sdata,widths[j], false);
							break;
						}
						case "enum": {
							sdata = (String) data.get(j).get(i);
							tmp = tmp +  StH2OUtil.getFormatStringByWidth(sdata,widths[j], false);
							break;
						}
						case "int": {
							ddata = (Double) data.get(j).get(i);
							// Infinities print as the text constants and missing values as ".";
							// finite real values use the same DecimalFormat as getColWidth.
							if ((ddata == Double.POSITIVE_INFINITY)) {
								tmp = tmp +  StH2OUtil.getFormatValueByWidth(INFINITY, widths[j], false);
							} else if ((ddata == Double.NEGATIVE_INFINITY)) {
								tmp = tmp +  StH2OUtil.getFormatValueByWidth(MINUS_INFINITY, widths[j], false);
							} else if (Missing.isMissing(ddata)){
								tmp = tmp +  StH2OUtil.getFormatValueByWidth(".", widths[j], false);
							} else {
								tmp = tmp +  StH2OUtil.getFormatValue(ddata, widths[j], Missing.isMissing(ddata), false);
							}
							break;
						}
						case "real": {
							ddata = (Double) data.get(j).get(i);
							if ((ddata == Double.POSITIVE_INFINITY)) {
								tmp = tmp +  StH2OUtil.getFormatValueByWidth(INFINITY, widths[j], false);
							} else if ((ddata == Double.NEGATIVE_INFINITY)) {
								tmp = tmp +  StH2OUtil.getFormatValueByWidth(MINUS_INFINITY, widths[j], false);
							} else if (Missing.isMissing(ddata)){
								tmp = tmp +  StH2OUtil.getFormatValueByWidth(".", widths[j], false);
							} else {
								tmp = tmp +  StH2OUtil.getFormatValueByWidth(df.format(ddata), widths[j], false);
							}
							break;
						}

						default:
							break;
					}
					if (j != endcol-1) {
						tmp = tmp + StH2OUtil.dupblnk(2);
					}
				}
				StH2OUtil.textln(tmp, true);
			}
			StH2OUtil.newline();
		}
		// The footer reports the frame's total rows, not just the rows listed, and uses the
		// singular form for exactly one.
		StH2OUtil.text("[", true);
		if(nrows > 1){
			StH2OUtil.text(nrows + " rows", true);
		} else {
			StH2OUtil.text(nrows + " row", true);
		}
		StH2OUtil.text(" x ", true);
		if (ncols > 1) {
			StH2OUtil.text(ncols + " columns", true);
		} else {
			StH2OUtil.text(ncols + " column", true);
		}
		StH2OUtil.textln("]", true);
	}

	/**
	 * Returns 0 on success, and also returns 0 when the reply holds no frame without touching any
	 * field. A null reply or any parse exception returns StH2OError.failedToRetrieveFrame(id). Row
	 * and column counts and byteSize are set before the column loop, so a failure inside it
	 * updates those while the other fields keep older values.
	 */
	public int load(long rowcount, long rowoffset){
		int j=0;
		int ncols=0;
		int i = 0;

		ArrayList<ArrayList<Object>> data = null;
		long maxrows = 0;
		JSONObject jsonObject = null;

		// A negative rowcount means the default window of ten.
		if (rowcount < 0) {
			rowcount = ROWS_TO_DISPLAY;
		}

		Map<String, Object> params = new LinkedHashMap<String, Object>();
		// The insertion-ordered map sends row_count before row_offset. A negative offset requests
		// a fixed ten rows from row 0, whatever rowcount is.
		if (rowoffset >= 0){
			params.put("row_count", rowcount);
			params.put("row_offset", rowoffset);
		} else {
			params.put("row_count", ROWS_TO_DISPLAY);
			params.put("row_offset", 0);
		}
		jsonObject = stcluster.stconn.doH2ORequest("/3/Frames/" + id, "GET", params, null);

		if (jsonObject == null){
			return  StH2OError.failedToRetrieveFrame(id);
		}
		try {
			JSONArray jtzs = (JSONArray) jsonObject.get("frames");
			if (jtzs == null || jtzs.size() == 0){
				return  0;
			}

			JSONObject jtz = (JSONObject) jtzs.get(0);
			long nobs = (Long) jtz.get("rows");
			JSONArray jcols = (JSONArray) jtz.get("columns");
			ncols = jcols.size();

			this.setNrows(nobs);
			// Both branches compute min(rowcount, rows), e.g. ten requested from a 3-row frame
			// gives 3; every column list below gets exactly this many entries.
			if (rowoffset >=0) {
				maxrows = (rowcount > nobs) ? nobs : rowcount;
			} else {
				maxrows = nobs > rowcount ? rowcount : nobs;
			}
			this.setNrows2(maxrows);
			this.setNcols(ncols);
			long bsize = (Long) jtz.get("byte_size");
			this.setByteSize(bsize);

			JSONArray jmaxs = null;
			JSONArray jmins = null;

			String omean = null;
			String ostd = null;
			String omax = null;
			String omin = null;

			long[] naCnt = new long[ncols];
			long[] zeroCnt = new long[ncols];
			long[] posCnt = new long[ncols];
			long[] negCnt = new long[ncols];
			int[] cardinality = new int[ncols];
			double[] means = new double[ncols];
			double[] stds = new double[ncols];
			double[] maxs = new double[ncols];
			double[] mins = new double[ncols];

			String[] coltypes = new String[ncols];
			String[] colnames = new String[ncols];

			data = new ArrayList<ArrayList<Object>>();

			for (j=0; j<ncols; j++){

				// fill the structure
				JSONObject jcol = (JSONObject) jcols.get(j);
				coltypes[j] = (String) jcol.get("type");
				colnames[j] = (String) jcol.get("label");

				naCnt[j] = (Long) jcol.get("missing_count");
				zeroCnt[j] = (Long) jcol.get("zero_count");
				// The server's long cardinality is narrowed to int.
				cardinality[j] = (int) ((Long)jcol.get("domain_cardinality")).longValue();
				jmaxs = (JSONArray) jcol.get("maxs");
				jmins = (JSONArray) jcol.get("mins");

				// Statistics are read as text so that "NaN" can be detected and stored as missing;
				// only the first element of the maxs and mins arrays is used.
				omean = jcol.get("mean").toString();
				ostd = jcol.get("sigma").toString();
				omax = jmaxs.get(0).toString();
				omin = jmins.get(0).toString();

				if (omean.equals("NaN")){
					means[j] = Missing.getValue();
				} else {
					means[j] = Double.parseDouble(omean);
				}

				if (ostd.equals("NaN")){
					stds[j] = Missing.getValue();
				} else {
					stds[j] = Double.parseDouble(ostd);
				}

				if (omax.equals("NaN")){
					maxs[j] = Missing.getValue();
				} else {
					maxs[j] = Double.parseDouble(omax);
				}

				if (omin.equals("NaN")){
					mins[j] = Missing.getValue();
				} else {
					mins[j] = Double.parseDouble(omin);
				}

				posCnt[j] = (Long) jcol.get("positive_infinity_count");
				negCnt[j] = (Long) jcol.get("negative_infinity_count");

				// load data
				ArrayList<Object> vdata = new ArrayList<Object>();  //column data
				JSONArray jdata = null;
				String sdata = null; //string data

				// Bad columns become empty strings, and types outside this switch get an empty
				// list, which display also skips.
				switch (coltypes[j]) {
					case "bad":
						for(i=0; i<maxrows; i++) {
							vdata.add("");
						}
						break;
					case "time":
						// Values are treated as epoch milliseconds and rendered in the cluster's
						// data time zone; "%.0f" rounds to whole milliseconds before parsing, e.g.
						// 1.5E12 becomes 1500000000000. A NaN value becomes "".
						DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

						formatter.setTimeZone(TimeZone.getTimeZone(stcluster.getDatatimezone()));
						jdata = (JSONArray) jcol.get("data");
						for (i = 0; i < maxrows; i++) {
							if (jdata.get(i).toString().equals("NaN")) {
								vdata.add("");
							}else {
								vdata.add(formatter.format(Long.parseLong(String.format("%.0f", Double.parseDouble(jdata.get(i).toString())))));
							}
						}
						break;
					case "enum":
						jdata = (JSONArray) jcol.get("data");
						JSONArray jdomain = (JSONArray) jcol.get("domain");
						for(i=0; i<maxrows; i++) {
							//data is either double or string
							if (jdata.get(i).toString().equals("NaN")) {
								vdata.add("");
							}else {
								// Enum cells arrive as level indexes and are replaced by the
								// matching domain string, e.g. index 2.0 picks domain entry 2.
								vdata.add((String) jdomain.get((int) ((double) jdata.get(i))));
							}
						} break;

					case "int":
					case "real":
						jdata = (JSONArray) jcol.get("data");
						for(i=0; i<maxrows; i++) {
							//data is either double or string
							if (jdata.get(i).toString().equals("Infinity")) {
								vdata.add(Double.POSITIVE_INFINITY);
							} else if (jdata.get(i).toString().equals("-Infinity")){
								vdata.add(Double.NEGATIVE_INFINITY);
							} else if (jdata.get(i).toString().equals("NaN")){
								vdata.add(Missing.getValue());
							} else {
								vdata.add((Double) jdata.get(i));
							}
						} break;

					case "string":
						jdata = (JSONArray) jcol.get("string_data");
						for(i=0; i<maxrows; i++) {
							//data is either double or string
							if (jdata.get(i) == null) {
								vdata.add("");
							}else {
								vdata.add((String) jdata.get(i));
							}
						} break;

					case "uuid":
						// Without string_data every uuid cell is empty; null, "NaN" and "(N/A)"
						// cells also become "".
						if (jcol.get("string_data") == null){
							for(i=0; i<maxrows; i++) {
								vdata.add("");
							}
						} else {
							jdata = (JSONArray) jcol.get("string_data");
							for(i=0; i<maxrows; i++) {
								//data is either double or string
								sdata = jdata.get(i) == null ? "NaN" : jdata.get(i).toString();
								if (sdata.equals("NaN") || sdata.equals("(N/A)")) {
									vdata.add("");
								}else {
									vdata.add(sdata);
								}
							}
						} break;

					default:
						break;
				}
				data.add(vdata);
			}
			// The metadata arrays and data are published only after every column parsed, and
			// setData clears the previous data list.
			this.setColNames(colnames);
			this.setColTypes(coltypes);
			this.setNaCnt(naCnt);
			this.setZeroCnt(zeroCnt);
			this.setPosCnt(posCnt);
			this.setNegCnt(negCnt);
			this.setCardinality(cardinality);

			this.setMeans(means);
			this.setStds(stds);
			this.setMaxs(maxs);
			this.setMins(mins);
			this.setData(data);
		} catch (Exception e){
			return  StH2OError.failedToRetrieveFrame(id);
		}
		return 0;
	}

	/**
	 * Sorts a copy into a new temporary frame and returns its name, or null when the Rapids call
	 * fails; the source frame is left as it was, and the caller owns the temporary frame.
	 */
	public static String sort(StH2OCluster stcluster, String frame, String[] columns, int[] orders) {
		String colexpr = StH2OUtil.getQuotedListInBracket(columns, 3, " ");
		String orderexpr = StH2OUtil.getQuotedListInBracket(orders, " ");

		String tmpfr = StH2OUtil.getTempFrame();

		String expr = null;
		expr = "(tmp= "+tmpfr+" (sort "+frame +
				" " + colexpr + " " +
				orderexpr +
				"))";

		if(stcluster.rapids(expr)>0){
			return null;
		}
		return tmpfr;
	}

	/**
	 * Copies oldname to newname with Rapids assign and then removes oldname, which renames the
	 * frame. With replace, newname is removed first, and its error code is returned if that
	 * removal fails. The result of removing oldname is not checked, and other failures print a
	 * message and return 198.
	 */
	public static int assign(StH2OCluster stcluster, String oldname, String newname, boolean replace) {
		int rc = 0;
		try {
			if (replace) {
				rc = stcluster.rmFrame(newname);
				if (rc > 0) {
					return rc;
				}
			}
			String expr = "(assign '" + newname + "' " + oldname + ")";
			if (stcluster.rapids(expr) > 0) {
				SFIToolkit.errorln("failed to rename the H2O frame");
				return 198;
			}
			stcluster.rmFrame(oldname);
		} catch (Exception e){
			SFIToolkit.errorln("failed to rename the H2O frame");
			return 198;
		}
		return 0;
	}
	/**
	 * Renames the columns at the given indices. The colnames= result passes through a temporary
	 * name and is assigned back under the frame's own name, and that temporary frame is removed
	 * afterwards. Either step's error code is returned.
	 */
	public static int rename(StH2OCluster stcluster, String frame, int[] indices, String[] newnames) {
		String expr = null;
		String tmpfr = StH2OUtil.getTempFrame();
		int rc = 0;
		expr = "(assign '" + frame +
				"' (tmp= " + tmpfr +
				" (colnames= " + frame +
				" " + StH2OUtil.getQuotedListInBracket(indices, " ") +
				" " + StH2OUtil.getQuotedListInBracket(newnames, 3, " ")+
				")))";

		if((rc = stcluster.rapids(expr))>0){
			SFIToolkit.errorln("failed to rename the column name");
			return rc;
		}
		// remove the tmp frame
		if((rc = stcluster.rmFrame(tmpfr)) > 0){
			return rc;
		}
		return 0;
	}

	/**
	 * Row indices are joined into a Rapids list, e.g. {0, 4, 9} gives "[0 4 9]". The selected rows
	 * go to a new temporary frame, whose name is returned, or null after printing a message on
	 * failure.
	 */
	public static String sliceByRow(StH2OCluster stcluster, String frame, long[] rows){
		String expr = null;
		String subh2oframe = StH2OUtil.getTempFrame();

		StringBuilder sb = new StringBuilder();
		for (Long o : rows)
			sb.append(o).append(" ");

		expr ="(tmp= "+subh2oframe+" (rows " +frame +" ["+sb.toString().trim()+"]))";

		if(stcluster.rapids(expr)>0){
			SFIToolkit.errorln("failed to get the samples");
			return null;
		}
		return subh2oframe;
	}

	/**
	 * Selects the column into tmpfr2 and its levels into tmpfr1, then downloads tmpfr1 as CSV into
	 * a temp file. The header line is skipped, and each later line loses its first and last
	 * character and maps to its 0-based position. For example, lines "\"red\"" and "\"blue\"" give
	 * red->0 and blue->1. A failed Rapids call returns null before any cleanup.
	 */
	public Map<String, Integer> levels(String column) {
		Map<String, Integer> levelmap = new HashMap<String, Integer>();
		String tmpfr1 = StH2OUtil.getTempFrame();
		String tmpfr2 = StH2OUtil.getTempFrame();
		String expr = null;
		expr = "(tmp= " + tmpfr1 +
				" (levels "+
				" (tmp= " + tmpfr2 +
				" (cols " + getId() +
				" '"+ column +
				"'))))";
		if(stcluster.rapids(expr)>0) {
			return  null;
		}

		String opts = "&hex_string=false";
		String req = "/3/DownloadDataset?frame_id=" + tmpfr1 + opts;
		String file = SFIToolkit.getTempFile();

		int rc = stcluster.stconn.doH2OExport(req, "GET", file, true, false);

		if (rc != 0) {
			// remove the tmp frame
			try {
				stcluster.rmFrame(tmpfr1);
				stcluster.rmFrame(tmpfr2);
			} catch (Exception e){
				return null;
			}
			return null;
		}
		try {
			FileReader fr = new FileReader(file);   //reads the file

			BufferedReader br = new BufferedReader(fr);  //creates a buffering character input stream
			String line;
			int count = 0;
			while((line = br.readLine()) != null) {
				if (count !=0 ) {
					levelmap.put(line.substring(1, line.length()-1), count-1);
				}
				count ++;
			}
			br.close();
			fr.close();

		}catch (IOException e){
			// remove the tmp frame
			try {
				stcluster.rmFrame(tmpfr1);
				stcluster.rmFrame(tmpfr2);
			} catch (Exception e2){
				return null;
			}
		}

		// remove the tmp frame
		try {
			stcluster.rmFrame(tmpfr1);
			stcluster.rmFrame(tmpfr2);
		} catch (Exception e){
			return null;
		}

		return levelmap;
	}

	/**
	 * Counts each level of the column with Rapids table into tmpfr1. That result is loaded with a
	 * row count equal to this column's cardinality, so every level is fetched. Column 0 holds the
	 * levels and column 1 the counts, e.g. levels a, b with counts 3 and 5 give {a=3.0, b=5.0}.
	 * The cardinality array must already be loaded.
	 */
	public Map<String, Double> table(String column) {
		Map<String, Double> tablemap = new HashMap<String, Double>();
		String tmpfr1 = StH2OUtil.getTempFrame();
		String tmpfr2 = StH2OUtil.getTempFrame();
		String expr = null;

		expr = "(tmp= " + tmpfr1 +
				" (table"+
				" (tmp= " + tmpfr2 +
				" (cols " + getId() +
				" '"+ column +
				"')) " + "True))";
		
		if(stcluster.rapids(expr)>0) {
			return  null;
		}

		StH2OFrame levelfr = new StH2OFrame(stcluster);
		levelfr.setId(tmpfr1);
		// factor column only has 1 column
		if (levelfr.load(getCardinality()[StH2OFrameUtil.getColumnIndex(getColNames(), column)], 0) != 0) {
			return null;
		}
		ArrayList<Object> levels = levelfr.getData().get(0);
		ArrayList<Object> counts = levelfr.getData().get(1);
		for (int i=0; i<levels.size(); i++) {
			tablemap.put(levels.get(i).toString(), Double.parseDouble(counts.get(i).toString()));
		}

		// remove the tmp frame
		try {
			stcluster.rmFrame(tmpfr1);
			stcluster.rmFrame(tmpfr2);
		} catch (Exception e){
			return null;
		}
		return tablemap;
	}

	public Map<Double, Double> hist(String column, int nbins) {
		Map<Double, Double> histmap = null;
		// break points are evenly spaced between the column min and max
		String tmpfr1 = StH2OUtil.getTempFrame();
		String tmpfr2 = StH2OUtil.getTempFrame();
		String expr = null;

		expr = "(tmp= " + tmpfr1 +
				" (hist"+
				" (tmp= " + tmpfr2 +
				" (cols " + getId() +
				" '"+ column +
				"'))";
		int colindex = StH2OFrameUtil.getColumnIndex(getColNames(), column);

		expr = expr + " [";
		// For min 0, max 10 and 4 bins, the nbins + 1 break points are 0, 2.5, 5, 7.5 and 10.
		for (long i = 0; i<nbins+1; i++) {
			expr = expr + (getMins()[colindex]+i*(getMaxs()[colindex] - getMins()[colindex])/nbins) + " ";
		}
		expr = expr + "]))";
		if(stcluster.rapids(expr)>0) {
			return  null;
		}
		StH2OFrame hist = new StH2OFrame(stcluster);
		hist.setId(tmpfr1);
		// The map keys are bin midpoints, 1.25, 3.75, 6.25 and 8.75 in the example, in bin order.
		// Their counts come from rows 1 to nbins of the result's "counts" column. Without that
		// column the map stays null, and null is returned after cleanup.
		if (hist.load(nbins+1, 0) != 0) {
			return null;
		}
		ArrayList<ArrayList<Object>> data = hist.getData();
		int countindex = StH2OFrameUtil.getColumnIndex(hist.getColNames(), "counts");
		if(countindex >= 0){
		histmap = new LinkedHashMap<Double, Double>();
			for (int i=0; i<nbins; i++) {
				double breaks = getMins()[colindex]+(i+0.5)*(getMaxs()[colindex] - getMins()[colindex])/nbins;
				double counts = Double.parseDouble(data.get(countindex).get(i+1).toString());
				histmap.put(breaks, counts);
			}
		}

		// remove the tmp frame
		try {
			stcluster.rmFrame(tmpfr1);
			stcluster.rmFrame(tmpfr2);
		} catch (Exception e){
			return null;
		}
		return histmap;
	}

	/**
	 * Keeps only the rows whose value is among the maxlevels most frequent levels of column, then
	 * rewrites the column and reloads this frame. Returns 0 on success or 198 when any step fails.
	 */
	public int getTopNLevels(String column, int maxlevels){
		String expr = null;
		Map<String, Double> levelmap = table(column);
		if (levelmap == null){
			return 198;
		}
		LinkedHashMap<String, Double>	sortedmap = new LinkedHashMap<String, Double>();
		// Levels are sorted by ascending count and the last maxlevels keys are kept. For example,
		// a=5, b=1, c=9 with maxlevels 2 sorts to b, a, c, and the list becomes "['a' 'c']".
		levelmap.entrySet().stream().sorted(Map.Entry.comparingByValue()).forEachOrdered(x -> sortedmap.put(x.getKey(), x.getValue()));
		String toplevels = "[";
		int size = sortedmap.size();

		Set<String> keys = sortedmap.keySet();
		int i = 0;
		for(String s : keys){
			if (i < size-maxlevels){
				i++;
				continue;
			}
			//Always except the first column
			if (i > size-maxlevels) {
				toplevels = toplevels + " ";
			}
			toplevels = toplevels + "'" +s + "'";
			i++;
		}
		toplevels = toplevels + "]";

		//get the rows
		String tmpfr = StH2OUtil.getTempFrame();
		// The rows for which the match expression is greater than 0 are copied to a temporary
		// frame.
		expr = "(tmp= " + tmpfr +
				" (rows " + getId() +
				" (> (match (cols " + getId()+" '"+column+"') " + toplevels + " 0 1) 0)))";

		if(stcluster.rapids(expr) > 0){
			return 198;
		}
		// The filtered temporary frame replaces the frame under this object's id, and the
		// temporary name is removed.
		if(StH2OFrame.assign(stcluster, tmpfr, getId(), true) > 0){
			return 198;
		}

		//set the factor
		tmpfr = StH2OUtil.getTempFrame();
		// The column is converted with as.character and then as.factor. Each step is written back
		// with := and assigned over this frame's id before the next step starts.
		expr = "(tmp= " + tmpfr +
				" (:= " + getId() +
				" (as.character " +
				" (cols " + getId() + " ['" + column + "'])) ['" + column + "'] []))";

		if (stcluster.rapids(expr) > 0) {
			return 198;
		};
		if (StH2OFrame.assign(stcluster, tmpfr, getId(), true) > 0) {
			return 198;
		}

		tmpfr = StH2OUtil.getTempFrame();
		expr = "(tmp= " + tmpfr +
				" (:= " + getId() +
				" (as.factor " +
				" (cols " + getId() + " ['" + column + "'])) ['" + column + "'] []))";
		if (stcluster.rapids(expr) > 0) {
			return 198;

		};
		if (StH2OFrame.assign(stcluster, tmpfr, getId(), true) > 0) {
			return 198;
		}
		//update metadata and data
		this.load(-1, -1);
		return 0;
	}

	/**
	 * Binds the frames row-wise (rbind) or column-wise (cbind). With frinto the result is stored
	 * under that name. Without it the result goes to a temporary frame that then replaces
	 * frames[0]. Returns the Rapids or assign error code, or 0.
	 */
	public static int bind(StH2OCluster stcluster, String[] frames, String frinto, boolean rowwise){
		String tmp = null;
		String expr = null;
		String method = "rbind";
		int rc = 0;

		if(!rowwise){
			method = "cbind";
		}
		String frlist = StH2OUtil.joinArray(frames);

		if (frinto==null){
			tmp = StH2OUtil.getTempFrame();
			expr = "(tmp= " + tmp + " (" + method + " " + frlist + "))";
		} else {
			expr = "(tmp= " + frinto + " (" + method + " " + frlist + "))";
		}
		if((rc = stcluster.rapids(expr))>0){
			return rc;
		}

		//replace
		if(frinto==null){
			if ((rc = StH2OFrame.assign(stcluster, tmp, frames[0], true)) > 0) {
				return rc;
			}
		}

		return 0;
	}
}
