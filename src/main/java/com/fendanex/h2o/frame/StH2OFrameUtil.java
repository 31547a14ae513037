/*
 * Static, stateless helpers for matching and rewriting column names and types held in string
 * arrays, for moving frames between H2O and the host data set through the sfi Data and SFIToolkit
 * classes. Most name lookups go through getColumnIndex, a case-sensitive linear scan. Other
 * helpers build, join and pick from arrays, expand hyphenated name ranges, sanitize names and
 * split parenthesised option groups. getColumnFractions turns up to six optional per-type
 * fractions into a full set summing to one. The parsing helpers report errors through
 * SFIToolkit.errorln and return null.
 */
package com.fendanex.h2o.frame;

import com.fendanex.sfi.Data;
import com.fendanex.sfi.SFIToolkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class StH2OFrameUtil {

	
	/**
	 * Both constants describe the same year-month-day hour:minute:second layout, the first in the
	 * sfi display-format notation and the second as a Java date pattern.
	 */
	public final static String DATETIME_STATA = "%tcCCYY-NN-DD_HH:MM:SS";
	public final static String DATETIME_H2O = "yyyy-MM-dd HH:mm:ss";

	/**
	 * The result is a HashSet, so duplicate names collapse and array order is not kept.
	 */
	public static Set<String> getCommonCols(String[] arr1, String[] arr2) {
		Set<String> set1 = new HashSet<String>(Arrays.asList(arr1));
		Set<String> set2 = new HashSet<String>(Arrays.asList(arr2));
		set1.retainAll(set2);
		return set1;
	}

	/**
	 * Each side's own key columns are removed before intersecting, so a name is returned only if
	 * it is a non-key in both; e.g. arr1 {id,x,y} by1 {id}, arr2 {id,x,z} by2 {id} gives {x}.
	 */
	public static Set<String> getRemainCommonCols(String[] arr1, String[] arr2, String[] by1, String[] by2) {
		Set<String> set1 = new HashSet<String>(Arrays.asList(arr1));
		Set<String> set2 = new HashSet<String>(Arrays.asList(arr2));
		Set<String> setby1 = new HashSet<String>(Arrays.asList(by1));
		Set<String> setby2 = new HashSet<String>(Arrays.asList(by2));
		set1.removeAll(setby1);
		set2.removeAll(setby2);
		set1.retainAll(set2);
		return set1;
	}

	/**
	 * Only arr1's length is walked: arr2 must be at least as long, and any extra arr2 entries are
	 * ignored.
	 */
	public static boolean compareArr(String[] arr1, String[] arr2) {

		for (int i = 0; i < arr1.length; i++) {
			if (!arr1[i].equals(arr2[i])) {
				return false;
			}
		}

		return true;
	}

	/**
	 * "int" and "real" are treated as interchangeable, and every other type must match exactly;
	 * colTypes2 must be at least as long as colTypes1.
	 */
	public static boolean compareColTypes(String[] colTypes1, String[] colTypes2) {

		for (int i = 0; i < colTypes1.length; i++) {
			if ((colTypes1[i].equals("int")) || (colTypes1[i].equals("real"))) {
				if (!((colTypes2[i].equals("int")) || (colTypes2[i].equals("real")))) {
					return false;
				}
			} else {
				if (!colTypes1[i].equals(colTypes2[i]))
					return false;
			}
		}

		return true;
	}

	/**
	 * Returns the first exact, case-sensitive match, or -1 when the name is absent.
	 */
	public static int getColumnIndex(String[] colNames, String col) {

		for (int i = 0; i < colNames.length; i++) {
			if (colNames[i].equals(col)) {
				return i;
			}
		}

		return -1;
	}

	public static boolean isValidColumn(String[] colNames, String col) {

		if (getColumnIndex(colNames, col) >= 0) {
			return true;
		}

		return false;
	}

	/**
	 * Unlike getColumnIndex, this returns every matching position, and it returns null rather than
	 * an empty array when nothing matches.
	 */
	public static int[] getColumnIndices(String[] colNames, String col) {

		List<Integer> indices = new ArrayList<Integer>();

		for (int i = 0; i < colNames.length; i++) {
			if (colNames[i].equals(col)) {
				indices.add(i);
			}
		}

		if (indices.size() == 0) {
			return null;
		}

		return indices.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * Unknown names map to -1, and repeated spaces yield empty tokens that also give -1; e.g.
	 * colNames {a,b,c} and cols "c a" give "[2 0]".
	 */
	public static String getColumnListIndex(String[] colNames, String cols) {
		String[] carr = cols.split(" ");

		String res = "[";

		for (int i = 0; i < carr.length; i++) {
			if (i == 0) {
				res = res + getColumnIndex(colNames, carr[i]);
			} else {
				res = res + " " + getColumnIndex(colNames, carr[i]);
			}
		}

		res = res + "]";

		return res;
	}

	public static String[] appendToArr(String[] arr, String str) {

		String[] res = new String[arr.length + 1];

		for (int i = 0; i < arr.length; i++) {
			res[i] = arr[i];
		}

		res[arr.length] = str;

		return res;
	}

	public static String[] concateArrs(String[] arr1, String[] arr2) {

		String[] res = new String[arr1.length + arr2.length];

		for (int i = 0; i < arr1.length; i++) {
			res[i] = arr1[i];
		}

		for (int i = 0; i < arr2.length; i++) {
			res[arr1.length + i] = arr2[i];
		}

		return res;
	}

	/**
	 * Every entry of indices must be a valid position in arr.
	 */
	public static String[] getSubArr(String[] arr, int[] indices) {
		String[] res = new String[indices.length];

		for (int i = 0; i < indices.length; i++) {
			res[i] = arr[indices[i]];
		}

		return res;
	}

	/**
	 * When arr1 is not longer, every arr1 position is kept; e.g. arr1 {a,b} and arr2 {a,b,c} give
	 * {0,1}.
	 */
	public static int[] getKeepIndex(String[] arr1, String[] arr2) {
		int ndiff = arr1.length - arr2.length;

		int[] res = null;

		if (ndiff <= 0) {
			res = new int[arr1.length];

			for (int i = 0; i < arr1.length; i++) {
				res[i] = i;
			}

			return res;
		}

		// now arr1.length > arr2.length
		res = new int[ndiff];
		int count = 0;
		int idx = 0;
		for (int i = 0; i < arr1.length; i++) {
			idx = getColumnIndex(arr2, arr1[i]);
			if (idx < 0) {
				res[count] = i;
				count++;
			}
		}

		return res;
	}

	/**
	 * The result holds 1-based positions within the chosen list, not within colNames, joined by
	 * spaces, or null when no type matches. Every listed name must exist in colNames, since an
	 * index of -1 cannot be used on colTypes. E.g. types {int,real,int} for {a,b,c} with varlist
	 * "c b" and colType "int" give "1".
	 */
	public static String getColumnTypeIndices(String[] colNames, String[] colTypes, String varlist,
			String colType) {

		String[] cols = null;

		if (varlist == null) {
			cols = colNames;
		} else {
			cols = varlist.split(" ");
		}

		String res = "";
		int idx = -1;

		for (int i = 0; i < cols.length; i++) {
			idx = getColumnIndex(colNames, cols[i]);

			if (colTypes[idx].equals(colType)) {
				res = res + " " + (i + 1);
			}
		}

		if (res.length() == 0) {
			return null;
		}

		return res.trim();

	}
	
	
	// splits a name into its prefix and its trailing digits; null if there are no trailing digits
	private static String[] parseVariableSuffixWithNumber(String str) {
		String[] res = new String[2];

		int i = -1;
		i = str.length()-1;

		// Walks backward while single characters parse as digits, so i ends on the last non-digit
		// or at -1.
		while (i >= 0) {
			String ch = str.substring(i, i + 1);
			
			try {
				Integer.parseInt(ch);
				i--;
			}catch(Exception ex) {
				break;
			}
		}
		
		// No trailing digit returns null; e.g. "x10" gives {"x","10"} and "123" gives {"","123"}.
		if(i == str.length()-1) {
			return null;
		}
		
		res[0] = str.substring(0, i+1);
		res[1] = str.substring(i+1);
		
		return res;

	}

	// convert varlist with - to normal colNames
	public static String getNewVarlist(String varlist) {

		String res = "";

		String s = null;
		String s1 = null;
		String s2 = null;
		int pos = 0;
		int num1 = 0;
		int num2 = 0;

		// Tokens that are valid names pass through unchanged; any other token must be a range such
		// as "v1-v3", and any bad token aborts the whole list with null.
		String[] cols = varlist.split(" ");

		for (int i = 0; i < cols.length; i++) {
			s = cols[i];

			if (SFIToolkit.isValidName(s)) {
				res = res + " " + s;
			} else {
				pos = s.indexOf("-");
				if (pos < 0) {
					SFIToolkit.errorln("column {bf:" + s + "} not found");
					return null;
				}

				if (pos == s.length() - 1) {
					SFIToolkit.errorln(s + " invalid name");
					return null;
				}

				s1 = s.substring(0, pos);
				s2 = s.substring(pos + 1);

				if (!SFIToolkit.isValidName(s1)) {
					SFIToolkit.errorln(s1 + " invalid name");
					return null;
				}
				if (!SFIToolkit.isValidName(s2)) {
					SFIToolkit.errorln(s2 + " invalid name");
					return null;
				}

				
				String[] twoparts1 = parseVariableSuffixWithNumber(s1);
				if(twoparts1 == null) {
					SFIToolkit.errorln("illegal names specified");
					return null;
				}
				s1 = twoparts1[0];
				num1 = Integer.parseInt(twoparts1[1]);
				
				String[] twoparts2 = parseVariableSuffixWithNumber(s2);
				if(twoparts2 == null) {
					SFIToolkit.errorln("illegal names specified");
					return null;
				}
				
				s2 = twoparts2[0];
				num2 = Integer.parseInt(twoparts2[1]);
				
				// Both ends must share the same prefix, and the start number must not exceed the
				// end.
				if(!s1.equals(s2)) {
					SFIToolkit.errorln("illegal names specified");
					return null;
				}
				
				if(num1 > num2) {
					SFIToolkit.errorln("illegal names specified");
					return null;
				}
								
				// Numbers are zero-padded to the start's digit width, so "v08-v10" gives "v08 v09
				// v10" and "v1-v3" gives "v1 v2 v3".
				for(int j = num1; j <= num2; j++) {
					res = res + " " + s1 + String.format("%0" + twoparts1[1].length() + "d", j);
				}
				
			}
		}

		return res.trim();
	}

	public static String makeColName(String str, boolean retainCase) {
		
		if(SFIToolkit.isValidName(str)) {
			if(retainCase) {
				return str;
			}else {
				return str.toLowerCase();
			}
		}
		
		// An invalid name starting with a digit is given a leading underscore before
		// Data.makeVarName adjusts it.
		char chr = str.charAt(0);
		
		if(chr >= '0' && chr <= '9') {
			return Data.makeVarName("_"+str, retainCase);
		}
		else {
			return Data.makeVarName(str, retainCase);
		}

	}

	/**
	 * Each argument is a decimal string, with null meaning unspecified. The defaults are real 0.5,
	 * categorical 0.2, integer 0.2, binary 0.1, time 0 and string 0. The result is in that order,
	 * or null after an error message.
	 */
	public static double[] getColumnFractions(String realFraction, String catFraction, String intFraction, String binFraction, String timeFraction, String strFraction) {
		double[] fractions = {0.5, 0.2, 0.2, 0.1, 0.0, 0.0};
		double[] indicator = {0, 0, 0, 0, 0, 0};
		
		double sum = 0.0;
		
		double realfrac = 0.0;
		double catfrac = 0.0;
		double intfrac = 0.0;
		double binfrac = 0.0;
		double timefrac = 0.0;
		double strfrac = 0.0;
		
		int count = 0;
		
		double remain = 0.0;
		double sumRemain = 0.0;
		
		if(realFraction != null) {
			realfrac = Double.parseDouble(realFraction);
			count ++;
			indicator[0] = 1;
		}else {
			sumRemain += fractions[0];
		}
		
		if(catFraction != null) {
			catfrac = Double.parseDouble(catFraction);
			count ++;
			indicator[1] = 1;
		}else {
			sumRemain += fractions[1];
		}
		
		if(intFraction != null) {
			intfrac = Double.parseDouble(intFraction);
			count ++;
			indicator[2] = 1;
		}else {
			sumRemain += fractions[2];
		}
		
		if(binFraction != null) {
			binfrac = Double.parseDouble(binFraction);
			count ++;
			indicator[3] = 1;
		}else {
			sumRemain += fractions[3];
		}
		
		if(timeFraction != null) {
			timefrac = Double.parseDouble(timeFraction);
			count ++;
			indicator[4] = 1;
		}else {
			sumRemain += fractions[4];
		}
		
		if(strFraction != null) {
			strfrac = Double.parseDouble(strFraction);
			count ++;
			indicator[5] = 1;
		}else {
			sumRemain += fractions[5];
		}
		
		sum = realfrac + catfrac + intfrac + binfrac + timefrac + strfrac;
		
		// A tolerance of 1e-6 either side of 1 absorbs rounding in the user-given decimals.
		if(sum >= 1.000001) {
			SFIToolkit.errorln("sum of real, categorical, integer, binary, time, and string column fractions cannot add up to a number greater than 1");
			return null;
		}else if(sum < 0.999999) {
			
			if(count == 6) {
				SFIToolkit.errorln("sum of real, categorical, integer, binary, time, and string column fractions add up to a number less than 1");
				return null;
			}
			
			// unspecified types with all-zero defaults share the remainder equally
			if(sumRemain == 0) {
				for(int i = 0; i < fractions.length; i ++) {
					if(indicator[i] == 0) {
						fractions[i] = 1.0;
					}
				}
				// E.g. when only the time and string fractions are unspecified, their defaults sum
				// to 0, so each gets weight 1 and half of the remainder.
				sumRemain = fractions.length - count;
			}
			
			// distribute the remainder over the unspecified types in proportion to their defaults
			remain = 1 - sum;		
			// E.g. with only catFraction "0.4", remain is 0.6 and sumRemain is 0.8, giving real
			// 0.375, integer 0.15, binary 0.075, time 0 and string 0.
			for(int i = 0; i < fractions.length; i ++) {
				if(indicator[i] == 0) {
					if(i == 0) {
						realfrac = remain*fractions[i]/sumRemain;
					}else if(i == 1) {
						catfrac = remain*fractions[i]/sumRemain;
					}else if(i == 2) {
						intfrac = remain*fractions[i]/sumRemain;
					}else if(i == 3) {
						binfrac = remain*fractions[i]/sumRemain;
					}else if(i == 4) {
						timefrac = remain*fractions[i]/sumRemain;
					}else {
						strfrac = remain*fractions[i]/sumRemain;
					}
				}
			}
						
		}
		
		// The defaults are overwritten here, so when the given values already sum to 1 within
		// tolerance, the unspecified types get 0 rather than their defaults.
		fractions[0] = realfrac;
		fractions[1] = catfrac;
		fractions[2] = intfrac;
		fractions[3] = binfrac;
		fractions[4] = timefrac;
		fractions[5] = strfrac;
		
		
		
		return fractions;
	}
	
	/**
	 * Turns space-separated numbers into their reciprocals, e.g. "2 4" gives "0.5 0.25"; a zero
	 * yields "Infinity".
	 */
	public static String getInverse(String str) {
		String[] arr = str.split(" ");
		String res = "";
		
		for (int i = 0; i < arr.length; i++) {
			if (i == 0) {
				res = res + 1.0 / Double.parseDouble(arr[i]);
			} else {
				res = res + " " + 1.0 / Double.parseDouble(arr[i]);
			}
		}
		
		return res;
	}
	
	
	/**
	 * Collects the text inside each parenthesised group, e.g. "a(x y) b(z)" gives {"x y","z"}. A
	 * ')' inside simple "..." quoting or compound `"..."' quoting is kept as text, and a group
	 * without a closing ')' is not returned.
	 */
	public static String[] parseParentheses(String str) {
		Vector<String> v = new Vector<>();
		Object[] arr = null;
		boolean hasDoubleQuote = false;// compound quoting
		boolean hasQuote = false;// simple quoting

		String tmp = "";
		int pos = str.indexOf("(");
		for (int i = pos + 1; i < str.length(); i++) {
			char chr = str.charAt(i);

			if (chr == '`') {
				if (i < str.length() - 1 && str.charAt(i + 1) == '"') {
					hasDoubleQuote = true;
				}
				tmp = tmp + chr;

			} else if (chr == '"') {// quoting starts
				// Compound quoting ends
				if (i < str.length() - 1 && str.charAt(i + 1) == '\'') {
					hasDoubleQuote = false;
					tmp = tmp + chr;
				} else {
					if (!hasDoubleQuote) {// simple quote outside compound quoting
						if (hasQuote) {
							hasQuote = false;
						} else {
							hasQuote = true;
						}
					}
					tmp = tmp + chr;
				}

			} else if (chr == ')') {
				if (hasDoubleQuote || hasQuote) {
					tmp = tmp + chr;
				} else {
					v.add(tmp);
					tmp = "";

					// continue after the next opening parenthesis
					str = str.substring(i + 1);
					pos = str.indexOf("(");
					i = pos;
				}

			} else {
				tmp = tmp + chr;
			}

		}

		arr = v.toArray();
		return Arrays.copyOf(arr, arr.length, String[].class);
	}
	
	/**
	 * "proper" capitalizes the first character and lowercases the rest, and needs a non-empty col;
	 * any other cases value returns col unchanged.
	 */
	public static String getColNameByCase(String col, String cases) {
		
		if(cases.equals("upper")) {
			return col.toUpperCase();
		}else if(cases.equals("lower")) {
			return col.toLowerCase();
		}else if(cases.equals("proper")) {
			return col.substring(0, 1).toUpperCase() + col.substring(1).toLowerCase();
		}else {
			return col;
		}
				
	}
}
