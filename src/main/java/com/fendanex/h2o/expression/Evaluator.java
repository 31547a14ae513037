/*
 * Evaluates a postfix list of expression tokens, folding constant parts into numbers or
 * single-quoted strings and turning the rest into parenthesized prefix text over h2o frame
 * columns. evaluate walks the tokens with a stack: operands are pushed, and each operator or
 * function call pops its operands and pushes either a computed value or a text fragment that
 * combines them. Numeric pairs go to evaBasicOpOnNumeric, pairs with a quoted literal go to
 * evaBasicOpOnString, and function calls go to evaFnOp, which uses h2oFnMap both to accept a name
 * and to pick the name it emits. Column references inside generated text are checked against the
 * supplied column names through checkColName. Failures make evaluate return null, and the static
 * globalrc holds a return code for the failures that set one; evaluate resets it to 0 when it
 * starts.
 */
package com.fendanex.h2o.expression;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.frame.StH2OFrameUtil;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * All members are static, so the only state shared between calls is h2oFnMap and globalrc, which
 * callers read after evaluate returns null.
 */
public class Evaluator {
	/**
	 * Global return code
	 */
	public static int globalrc = 0;

	/******************************************************************************************
	                                  * Static block *
	 ******************************************************************************************/
	private static Map<String, String> h2oFnMap = null;
	
	static {
		// Maps each accepted function name to the operator name written into generated text; most
		// map to themselves. evaFnOp rejects any name missing from these keys before its switch,
		// so a new function needs both an entry here and a case there.
		h2oFnMap = new HashMap<String, String>();
		// trigonometrical function
		h2oFnMap.put("acos", "acos");
		h2oFnMap.put("acosh", "acosh");
		h2oFnMap.put("asin", "asin");
		h2oFnMap.put("asinh", "asinh");
		h2oFnMap.put("atan", "atan");
		h2oFnMap.put("atanh", "atanh");
		h2oFnMap.put("cos", "cos");
		h2oFnMap.put("cosh", "cosh");
		h2oFnMap.put("sin", "sin");
		h2oFnMap.put("sinh", "sinh");
		h2oFnMap.put("tan", "tan");
		h2oFnMap.put("tanh", "tanh");

		// exp function
		h2oFnMap.put("exp", "exp");
		h2oFnMap.put("expm1", "expm1");

		// log function
		h2oFnMap.put("log", "log");
		h2oFnMap.put("log10", "log10");
		h2oFnMap.put("log1p", "log1p");
		h2oFnMap.put("log2", "log2");

		// mathematical function
		h2oFnMap.put("sqrt", "sqrt");
		h2oFnMap.put("abs", "abs");
		// The emitted name differs from the key here, so ceil on a column is written with ceiling.
		h2oFnMap.put("ceil", "ceiling");
		h2oFnMap.put("round", "round");
		h2oFnMap.put("floor", "floor");
		h2oFnMap.put("trunc", "trunc");

		h2oFnMap.put("sign", "sign");

		// date/time function
		h2oFnMap.put("day", "day");
		h2oFnMap.put("dow", "dayOfWeek");
		h2oFnMap.put("hour", "hour");
		h2oFnMap.put("minute", "minute");
		h2oFnMap.put("month", "month");
		h2oFnMap.put("second", "second");
		h2oFnMap.put("week", "week");
		h2oFnMap.put("year", "year");

		// strings function
		h2oFnMap.put("lstrip", "lstrip");
		// nchar on a column is emitted as strlen; on a literal evaFnOp computes the length itself.
		h2oFnMap.put("nchar", "strlen");
		h2oFnMap.put("rstrip", "rstrip");
		h2oFnMap.put("substring", "substring");
		h2oFnMap.put("tolower", "tolower");
		h2oFnMap.put("toupper", "toupper");
		h2oFnMap.put("trim", "trim");
	}


	/******************************************************************************************
	                                * Private methods *
	 ******************************************************************************************/
	// get the function name between the quotes
	private static String getFn(String expstr) {
		// Takes the text between the first and last single quote, so a function-name token such as
		// 'round' gives round; the token is expected to carry quotes on both sides.
		String res = null;
		int pos1 = expstr.indexOf("'")+1;
		int pos2 = expstr.lastIndexOf("'");
		res = expstr.substring(pos1, pos2);
		return res;
	}

	// basic operators for numeric values
	private static Object evaBasicOpOnNumeric(Object op, Object obj1, Object obj2) {
		// evaluate calls this only when both operands are numbers or StMissing values. Arithmetic
		// returns a Double, comparisons return Integer 1 or 0, and the logical operators return 1,
		// 0 or Double.NaN.
		double dval1 = 0.;
		double dval2 = 0.;
		if (op==Operators.ADD) {
			// Operands are re-parsed from their text, so any token whose toString is numeric
			// works: 2 and 3.5 give 5.5.
			return Double.parseDouble(obj1.toString()) + Double.parseDouble(obj2.toString());
		}
		else if (op==Operators.SUB) {
			return Double.parseDouble(obj1.toString()) - Double.parseDouble(obj2.toString());
		}
		else if (op==Operators.MUL) {
			return Double.parseDouble(obj1.toString()) * Double.parseDouble(obj2.toString());
		}
		else if (op==Operators.DIV) {
			// Division by zero yields NaN instead of an infinity, so 1/0 folds to a missing value.
			if (Double.compare(Double.parseDouble(obj2.toString()), 0)==0) {
				return Double.NaN;
			}
			else {
				return Double.parseDouble(obj1.toString()) / Double.parseDouble(obj2.toString());
			}
		}
		else if (op==Operators.POW) {
			return java.lang.Math.pow(Double.parseDouble(obj1.toString()), Double.parseDouble(obj2.toString()));
		}
		else if (op==Operators.EQUAL) {
			// Two StMissing values compare by their stored values, so two different missing codes
			// are unequal here.
			if (Tokens.isStMissing(obj1) && Tokens.isStMissing(obj2)) {
				dval1 = ((StMissing)obj1).getValue();
				dval2 = ((StMissing)obj2).getValue();
				if (dval1 == dval2) {
					return 1;
				}
				else {
					return 0;
				}
			}
			else if (Tokens.isStMissing(obj1)) {
				// A StMissing against a number can match only when that number is NaN, which is
				// given the value of Missing.getValue() before comparing; any non-NaN number makes
				// the result 0.
				dval2 = Double.parseDouble(obj2.toString());
				if (Double.isNaN(dval2)) {
					dval1 = ((StMissing)obj1).getValue();
					dval2 = Missing.getValue();
					if (dval1 == dval2) {
						return 1;
					}
					else {
						return 0;
					}
				}
				else {
					return 0;
				}
			}
			else if (Tokens.isStMissing(obj2)) {
				dval1 = Double.parseDouble(obj1.toString());
				if (Double.isNaN(dval1)) {
					dval1 = Missing.getValue();
					dval2 = ((StMissing)obj2).getValue();
					if (dval1 == dval2) {
						return 1;
					}
					else {
						return 0;
					}
				}
				else {
					return 0;
				}
			}
			else {
				// With plain numbers, two NaNs count as equal and one NaN never equals a number.
				dval1 = Double.parseDouble(obj1.toString());
				dval2 = Double.parseDouble(obj2.toString());
				// in Stata, missing equals missing, Here we ignore value differences among missing values
				if (Double.isNaN(dval1) && Double.isNaN(dval2)) {
					return 1;
				}
				else if (Double.isNaN(dval1)) {
					return 0;
				}
				else if (Double.isNaN(dval2)) {
					return 0;
				}
				else {
					// Non-missing values count as equal when they differ by less than 1e-16.
					return (java.lang.Math.abs(dval1-dval2) < 1e-16) ? 1 : 0;
				}
			}
		}
		else if (op==Operators.NOT_EQUAL ||
				op==Operators.NOT_COMPLEMENT_EQUAL) {
			// Mirrors the EQUAL branch with every result inverted; NOT_COMPLEMENT_EQUAL shares
			// this branch.
			if (Tokens.isStMissing(obj1) && Tokens.isStMissing(obj2)) {
				dval1 = ((StMissing)obj1).getValue();
				dval2 = ((StMissing)obj2).getValue();
				if (dval1 != dval2) {
					return 1;
				}
				else {
					return 0;
				}
			}
			else if (Tokens.isStMissing(obj1)) {
				dval2 = Double.parseDouble(obj2.toString());
				if (Double.isNaN(dval2)) {
					dval1 = ((StMissing)obj1).getValue();
					dval2 = Missing.getValue();
					if (dval1 != dval2) {
						return 1;
					}
					else {
						return 0;
					}
				}
				else {
					return 1;
				}
			}
			else if (Tokens.isStMissing(obj2)) {
				dval1 = Double.parseDouble(obj1.toString());
				if (Double.isNaN(dval1)) {
					dval1 = Missing.getValue();
					dval2 = ((StMissing)obj2).getValue();
					if (dval1 != dval2) {
						return 1;
					}
					else {
						return 0;
					}
				}
				else {
					return 1;
				}
			}
			else {
				dval1 = Double.parseDouble(obj1.toString());
				dval2 = Double.parseDouble(obj2.toString());
				// in Stata, missing equals missing, Here we ignore value differences among missing values
				if (Double.isNaN(dval1) && Double.isNaN(dval2)) {
					return 0;
				}
				else if (Double.isNaN(dval1)) {
					return 1;
				}
				else if (Double.isNaN(dval2)) {
					return 1;
				}
				else {
					return (java.lang.Math.abs(dval1-dval2) > 1e-16) ? 1 : 0;
				}
			}
		}
		else if (op==Operators.GREATER_THAN) {
			// Ordering uses the same missing-value rules: a StMissing against a non-NaN number
			// gives 0 on either side, and two missings compare by stored value.
			if (Tokens.isStMissing(obj1) && Tokens.isStMissing(obj2)) {
				dval1 = ((StMissing)obj1).getValue();
				dval2 = ((StMissing)obj2).getValue();
				if (dval1 > dval2) {
					return 1;
				}
				else {
					return 0;
				}
			}
			else if (Tokens.isStMissing(obj1)) {
				dval2 = Double.parseDouble(obj2.toString());
				if (Double.isNaN(dval2)) {
					dval1 = ((StMissing)obj1).getValue();
					dval2 = Missing.getValue();
					if (dval1 > dval2) {
						return 1;
					}
					else {
						return 0;
					}
				}
				else {
					return 0;
				}
			}
			else if (Tokens.isStMissing(obj2)) {
				dval1 = Double.parseDouble(obj1.toString());
				if (Double.isNaN(dval1)) {
					dval1 = Missing.getValue();
					dval2 = ((StMissing)obj2).getValue();
					if (dval1 > dval2) {
						return 1;
					}
					else {
						return 0;
					}
				}
				else {
					return 0;
				}
			}
			else {
				// A NaN in either operand makes the Java comparison false, so the result is 0.
				dval1 = Double.parseDouble(obj1.toString());
				dval2 = Double.parseDouble(obj2.toString());
				if (dval1 > dval2) {
					return 1;
				}
				else {
					return 0;
				}
			}
		}
		else if (op==Operators.LESS_THAN) {
			if (Tokens.isStMissing(obj1) && Tokens.isStMissing(obj2)) {
				dval1 = ((StMissing)obj1).getValue();
				dval2 = ((StMissing)obj2).getValue();
				if (dval1 < dval2) {
					return 1;
				}
				else {
					return 0;
				}
			}
			else if (Tokens.isStMissing(obj1)) {
				dval2 = Double.parseDouble(obj2.toString());
				if (Double.isNaN(dval2)) {
					dval1 = ((StMissing)obj1).getValue();
					dval2 = Missing.getValue();
					if (dval1 < dval2) {
						return 1;
					}
					else {
						return 0;
					}
				}
				else {
					return 0;
				}
			}
			else if (Tokens.isStMissing(obj2)) {
				dval1 = Double.parseDouble(obj1.toString());
				if (Double.isNaN(dval1)) {
					dval1 = Missing.getValue();
					dval2 = ((StMissing)obj2).getValue();
					if (dval1 < dval2) {
						return 1;
					}
					else {
						return 0;
					}
				}
				else {
					return 0;
				}
			}
			else {
				dval1 = Double.parseDouble(obj1.toString());
				dval2 = Double.parseDouble(obj2.toString());
				if (dval1 < dval2) {
					return 1;
				}
				else {
					return 0;
				}
			}
		}
		else if (op==Operators.GREATER_THAN_OR_EQUAL) {
			if (Tokens.isStMissing(obj1) && Tokens.isStMissing(obj2)) {
				dval1 = ((StMissing)obj1).getValue();
				dval2 = ((StMissing)obj2).getValue();
				if (dval1 >= dval2) {
					return 1;
				}
				else {
					return 0;
				}
			}
			else if (Tokens.isStMissing(obj1)) {
				dval2 = Double.parseDouble(obj2.toString());
				if (Double.isNaN(dval2)) {
					dval1 = ((StMissing)obj1).getValue();
					dval2 = Missing.getValue();
					if (dval1 >= dval2) {
						return 1;
					}
					else {
						return 0;
					}
				}
				else {
					return 0;
				}
			}
			else if (Tokens.isStMissing(obj2)) {
				dval1 = Double.parseDouble(obj1.toString());
				if (Double.isNaN(dval1)) {
					dval1 = Missing.getValue();
					dval2 = ((StMissing)obj2).getValue();
					if (dval1 >= dval2) {
						return 1;
					}
					else {
						return 0;
					}
				}
				else {
					return 0;
				}
			}
			else {
				// Unlike > and <, this branch treats two NaNs as equal and returns 1; one NaN
				// gives 0.
				dval1 = Double.parseDouble(obj1.toString());
				dval2 = Double.parseDouble(obj2.toString());
				if (Double.isNaN(dval1) && Double.isNaN(dval2)) {
					return 1;
				}
				else if (Double.isNaN(dval1)) {
					return 0;
				}
				else if (Double.isNaN(dval2)) {
					return 0;
				}
				else {
					return (dval1 >= dval2) ? 1 : 0;
				}
			}
		}
		else if (op==Operators.LESS_THAN_OR_EQUAL) {
			if (Tokens.isStMissing(obj1) && Tokens.isStMissing(obj2)) {
				dval1 = ((StMissing)obj1).getValue();
				dval2 = ((StMissing)obj2).getValue();
				if (dval1 <= dval2) {
					return 1;
				}
				else {
					return 0;
				}
			}
			else if (Tokens.isStMissing(obj1)) {
				dval2 = Double.parseDouble(obj2.toString());
				if (Double.isNaN(dval2)) {
					dval1 = ((StMissing)obj1).getValue();
					dval2 = Missing.getValue();
					if (dval1 <= dval2) {
						return 1;
					}
					else {
						return 0;
					}
				}
				else {
					return 0;
				}
			}
			else if (Tokens.isStMissing(obj2)) {
				dval1 = Double.parseDouble(obj1.toString());
				if (Double.isNaN(dval1)) {
					dval1 = Missing.getValue();
					dval2 = ((StMissing)obj2).getValue();
					if (dval1 <= dval2) {
						return 1;
					}
					else {
						return 0;
					}
				}
				else {
					return 0;
				}
			}
			else {
				dval1 = Double.parseDouble(obj1.toString());
				dval2 = Double.parseDouble(obj2.toString());
				if (Double.isNaN(dval1) && Double.isNaN(dval2)) {
					return 1;
				}
				else if (Double.isNaN(dval1)) {
					return 0;
				}
				else if (Double.isNaN(dval2)) {
					return 0;
				}
				else {
					return (dval1 <= dval2) ? 1 : 0;
				}
			}
		}
		else if (op==Operators.LOGICAL_AND) {
			// A zero operand decides the result before missing values are checked: 0 & NaN gives
			// 0, 2 & NaN gives NaN, and 2 & 3 gives 1.
			dval1 = Double.parseDouble(obj1.toString());
			dval2 = Double.parseDouble(obj2.toString());
			if (dval1==0 || dval2==0) {
				return 0;
			}
			else {
				if (Double.isNaN(dval1) || Double.isNaN(dval2)) {
					return Double.NaN;
				}
				else {
					return 1;
				}
			}
		}
		else if (op==Operators.LOGICAL_OR) {
			// Examples: NaN | 5 gives 1, 0 | NaN gives NaN, and 0 | 0 gives 0.
			dval1 = Double.parseDouble(obj1.toString());
			dval2 = Double.parseDouble(obj2.toString());
			// any nonzero, nonmissing operand is true
			if ((dval1!=0 && !Double.isNaN(dval1)) || (dval2!=0 && !Double.isNaN(dval2))) {
				return 1;
			}
			else {
				if (Double.isNaN(dval1) || Double.isNaN(dval2)) {
					return Double.NaN;
				}
				else {
					return 0;
				}
			}
		}
		else {	// others operators not defined yet
			// Any other operator is left unevaluated as prefix text built from the operator's text
			// and both operands.
			String expr = " (";
			expr += op.toString();
			expr += " "+obj1.toString();
			expr += " "+obj2.toString();
			expr += ")";
			return expr;
		}
	}

	// basic operators for string
	private static Object evaBasicOpOnString(Object op, Object obj1, Object obj2,
			String workframe, String tmpframe, String[] colnames) {
		// Handles operand pairs where at least one side is a single-quoted literal. Literals keep
		// their quotes, so branches that combine them strip the first and last character and add
		// quotes again. Each branch returns a folded value, returns prefix text, or prints an
		// error, sets globalrc and returns null.
		long ival = 0L;
		String sval1 = null;
		String sval2 = null;
		String sval = null;
		double dval = 0.;
		if (op==Operators.ADD) {
			sval1 = String.valueOf(obj1);
			sval2 = String.valueOf(obj2);
			// Concatenation example: 'ab' + 'cd' gives 'abcd'.
			if (sval1.trim().startsWith("'") && sval2.trim().startsWith("'")) {
				// string+string
				sval = sval1.substring(1, sval1.length()-1) +
						sval2.substring(1, sval2.length()-1);
				sval = "'" + sval + "'";
				return sval;
			}
			else if (sval1.trim().startsWith("'") && Tokens.isVariable(obj2)) {
				// With a column on one side the call still ends in null: with the column error
				// when the name is not found, otherwise with the type mismatch below.
				if (checkColName(sval2, workframe, tmpframe, colnames)>0) {
					return null;
				}
			}
			else if (sval2.trim().startsWith("'") && Tokens.isVariable(obj1)) {
				if (checkColName(sval1, workframe, tmpframe, colnames)>0) {
					return null;
				}
			}
			SFIToolkit.errorln("type mismatch");
			globalrc = 109;
			return null;
		}
		else if (op==Operators.SUB) {
			// Subtraction, division, power and the logical operators always fail on text with
			// return code 109.
			SFIToolkit.errorln("type mismatch");
			globalrc = 109;
			return null;
		}
		else if (op==Operators.MUL) {
			sval1 = String.valueOf(obj1);
			sval2 = String.valueOf(obj2);
			// The repeat count is the floor of the number; a missing, NaN or non-positive count
			// yields the empty literal ''. Example: 'ab' * 2.7 repeats twice and gives 'abab'.
			if (sval1.trim().startsWith("'") &&
					(Tokens.isNumber(obj2) || Tokens.isStMissing(obj2))) {
				if (Tokens.isStMissing(obj2)) {
					return "''";
				}
				dval = Double.parseDouble(obj2.toString());
				if (Double.isNaN(dval)) {
					return "''";
				}
				ival =(long) java.lang.Math.floor(dval);
				if (ival<=0L) {
					return "''";
				}
				sval = "";
				// string*numeric
				for (long i=0L; i<ival; i++) {
					sval += sval1.substring(1, sval1.length()-1);
				}
				sval = "'" + sval + "'";
				return sval;
			}
			else if ((Tokens.isNumber(obj1) || Tokens.isStMissing(obj1)) &&
					sval2.trim().startsWith("'")) {
				if (Tokens.isStMissing(obj1)) {
					return "''";
				}
				dval = Double.parseDouble(obj1.toString());
				if (Double.isNaN(dval)) {
					return "''";
				}
				ival = (long)java.lang.Math.floor(dval);
				if (ival<=0L) {
					return "''";
				}
				sval = "";
				// numeric*string
				for (long i=0L; i<ival; i++) {
					sval += sval2.substring(1, sval2.length()-1);
				}
				sval = "'" + sval + "'";
				return sval;
			}
			else if (sval1.trim().startsWith("'") && Tokens.isVariable(obj2)) {
				if (checkColName(sval2, workframe, tmpframe, colnames)>0) {
					return null;
				}
			}
			else if (sval2.trim().startsWith("'") && Tokens.isVariable(obj1)) {
				if (checkColName(sval1, workframe, tmpframe, colnames)>0) {
					return null;
				}
			}
			SFIToolkit.errorln("type mismatch");
			globalrc = 109;
			return null;
		}
		else if (op==Operators.DIV) {
			SFIToolkit.errorln("type mismatch");
			globalrc = 109;
			return null;
		}
		else if (op==Operators.POW) {
			SFIToolkit.errorln("type mismatch");
			globalrc = 109;
			return null;
		}
		else if (op==Operators.EQUAL) {
			sval1 = String.valueOf(obj1);
			sval2 = String.valueOf(obj2);
			// Two literals compare by their full quoted text, so 'a' == 'a' gives 1; a literal
			// against a number or missing value is a type mismatch.
			if (sval1.trim().startsWith("'") && sval2.trim().startsWith("'")) {
				// string+string
				if (sval1.equals(sval2)) {
					return 1;
				}
				else {
					return 0;
				}
			}
			else if (sval1.trim().startsWith("'") && (Tokens.isNumber(obj2) || Tokens.isStMissing(obj2))) {
				SFIToolkit.errorln("type mismatch");
				globalrc = 109;
				return null;
			}
			else if ((Tokens.isNumber(obj1) || Tokens.isStMissing(obj1)) && sval2.trim().startsWith("'")) {
				SFIToolkit.errorln("type mismatch");
				globalrc = 109;
				return null;
			}
			else if (sval1.trim().startsWith("'") && Tokens.isVariable(obj2)) {
				if (checkColName(sval2, workframe, tmpframe, colnames)>0) {
					return null;
				}
			}
			else if (sval2.trim().startsWith("'") && Tokens.isVariable(obj1)) {
				if (checkColName(sval1, workframe, tmpframe, colnames)>0) {
					return null;
				}
			}
			// return the original expression
			String expr = " (";
			// Once any column check passes, the comparison is returned as prefix text so h2o can
			// evaluate it per row.
			expr += op.toString();
			expr += " "+obj1.toString();
			expr += " "+obj2.toString();
			expr += ")";
			return expr;
		}
		else if (op==Operators.NOT_EQUAL ||
				op==Operators.NOT_COMPLEMENT_EQUAL) {
			sval1 = String.valueOf(obj1);
			sval2 = String.valueOf(obj2);
			if (sval1.trim().startsWith("'") && sval2.trim().startsWith("'")) {
				// string+string
				if (sval1.equals(sval2)) {
					return 0;
				}
				else {
					return 1;
				}
			}
			else if (sval1.trim().startsWith("'") && (Tokens.isNumber(obj2) || Tokens.isStMissing(obj2))) {
				SFIToolkit.errorln("type mismatch");
				globalrc = 109;
				return null;
			}
			else if ((Tokens.isNumber(obj1) || Tokens.isStMissing(obj1)) && sval2.trim().startsWith("'")) {
				SFIToolkit.errorln("type mismatch");
				globalrc = 109;
				return null;
			}
			else if (sval1.trim().startsWith("'") && Tokens.isVariable(obj2)) {
				if (checkColName(sval2, workframe, tmpframe, colnames)>0) {
					return null;
				}
			}
			else if (sval2.trim().startsWith("'") && Tokens.isVariable(obj1)) {
				if (checkColName(sval1, workframe, tmpframe, colnames)>0) {
					return null;
				}
			}
			// return the original expression
			String expr = " (";
			expr += "!=";
			expr += " "+obj1.toString();
			expr += " "+obj2.toString();
			expr += ")";
			return expr;
		}
		else if (op==Operators.GREATER_THAN) {
			sval1 = String.valueOf(obj1);
			sval2 = String.valueOf(obj2);
			// Two literals are ordered with String.compareTo on the quoted text; a literal against
			// a column is checked for the column and then reported as a type mismatch.
			if (sval1.trim().startsWith("'") && sval2.trim().startsWith("'")) {
				// string+string
				if (sval1.compareTo(sval2)>0) {
					return 1;
				}
				else {
					return 0;
				}
			}
			else if (sval1.trim().startsWith("'") && Tokens.isVariable(obj2)) {
				if (checkColName(sval2, workframe, tmpframe, colnames)>0) {
					return null;
				}
			}
			else if (sval2.trim().startsWith("'") && Tokens.isVariable(obj1)) {
				if (checkColName(sval1, workframe, tmpframe, colnames)>0) {
					return null;
				}
			}
			SFIToolkit.errorln("type mismatch");
			globalrc = 109;
			return null;
		}
		else if (op==Operators.LESS_THAN) {
			sval1 = String.valueOf(obj1);
			sval2 = String.valueOf(obj2);
			if (sval1.trim().startsWith("'") && sval2.trim().startsWith("'")) {
				// string+string
				if (sval1.compareTo(sval2)<0) {
					return 1;
				}
				else {
					return 0;
				}
			}
			else if (sval1.trim().startsWith("'") && Tokens.isVariable(obj2)) {
				if (checkColName(sval2, workframe, tmpframe, colnames)>0) {
					return null;
				}
			}
			else if (sval2.trim().startsWith("'") && Tokens.isVariable(obj1)) {
				if (checkColName(sval1, workframe, tmpframe, colnames)>0) {
					return null;
				}
			}
			SFIToolkit.errorln("type mismatch");
			globalrc = 109;
			return null;
		}
		else if (op==Operators.GREATER_THAN_OR_EQUAL) {
			sval1 = String.valueOf(obj1);
			sval2 = String.valueOf(obj2);
			if (sval1.trim().startsWith("'") && sval2.trim().startsWith("'")) {
				// string+string
				if (sval1.compareTo(sval2)>=0) {
					return 1;
				}
				else {
					return 0;
				}
			}
			else if (sval1.trim().startsWith("'") && Tokens.isVariable(obj2)) {
				if (checkColName(sval2, workframe, tmpframe, colnames)>0) {
					return null;
				}
			}
			else if (sval2.trim().startsWith("'") && Tokens.isVariable(obj1)) {
				if (checkColName(sval1, workframe, tmpframe, colnames)>0) {
					return null;
				}
			}
			SFIToolkit.errorln("type mismatch");
			globalrc = 109;
			return null;
		}
		else if (op==Operators.LESS_THAN_OR_EQUAL) {
			sval1 = String.valueOf(obj1);
			sval2 = String.valueOf(obj2);
			if (sval1.trim().startsWith("'") && sval2.trim().startsWith("'")) {
				// string+string
				if (sval1.compareTo(sval2)<=0) {
					return 1;
				}
				else {
					return 0;
				}
			}
			else if (sval1.trim().startsWith("'") && Tokens.isVariable(obj2)) {
				if (checkColName(sval2, workframe, tmpframe, colnames)>0) {
					return null;
				}
			}
			else if (sval2.trim().startsWith("'") && Tokens.isVariable(obj1)) {
				if (checkColName(sval1, workframe, tmpframe, colnames)>0) {
					return null;
				}
			}
			SFIToolkit.errorln("type mismatch");
			globalrc = 109;
			return null;
		}
		else if (op==Operators.LOGICAL_AND) {
			SFIToolkit.errorln("type mismatch");
			globalrc = 109;
			return null;
		}
		else if (op==Operators.LOGICAL_OR) {
			SFIToolkit.errorln("type mismatch");
			globalrc = 109;
			return null;
		}
		else {	// others operators not defined yet
			String expr = " (";
			expr += op.toString();
			expr += " "+obj1.toString();
			expr += " "+obj2.toString();
			expr += ")";
			return expr;
		}
	}

	// To handle the function
	private static Object evaFnOp(String fn, String argstr, String workframe, String tmpframe, String[] colnames) {
		// Splits on commas followed by an even number of single quotes, that is, commas outside
		// quoted literals: 'a,b',2,3 gives three arguments.
		String[] args = argstr.split(",(?=(?:[^']*'[^']*')*[^']*$)");
		int nargs = args.length;
		Object obj = null;
		String expr = null;
		double val = 0.;
		double digit = 0.;
		String sval = null;
		String sarg = null;
		int start = 0;
		int end = 0;
		int sgn = 0;

		// The map is the allow-list; an unknown name prints an error and returns null without
		// setting globalrc.
		if (!h2oFnMap.containsKey(fn)) {
			SFIToolkit.errorln("function {bf:"+fn+"()} not supported");
			return null;
		}

		switch (fn) {
		case "acos":
		case "acosh":
		case "asin":
		case "asinh":
		case "atan":
		case "atanh":
		case "cos":
		case "cosh":
		case "sin":
		case "sinh":
		case "tan":
		case "tanh":
		case "exp":
		case "expm1":
		case "log":
		case "log10":
		case "log1p":
		case "log2":
		case "abs":
		case "sqrt":
		case "ceil":
		case "floor":
		case "trunc":
		case "sign":
			// Each of these takes exactly one argument; otherwise whatever
			// StH2OError.invalidArgument returns becomes this call's result.
			if (nargs!=1) {
				return StH2OError.invalidArgument(fn);
			}
			// first check if it is a string
			if (args[0].toString().trim().startsWith("'")) {
				SFIToolkit.errorln("type mismatch");
				globalrc = 109;
				return null;
			}

			try {
				// The whole argument text is parsed, so a numeric constant is folded now; text
				// that does not parse, such as a column expression, falls through to the catch
				// block.
				val = Double.parseDouble(argstr);
				if (fn.equals("acos")) {
					return java.lang.Math.acos(val);
				}
				else if (fn.equals("acosh")) {
					// acosh uses ln(x+sqrt(x*x-1)) and asinh uses ln(x+sqrt(x*x+1)); acosh(1)
					// gives 0.
					return java.lang.Math.log(val+java.lang.Math.sqrt(val*val-1.));
				}
				else if (fn.equals("asin")) {
					return java.lang.Math.asin(val);
				}
				else if (fn.equals("asinh")) {
					return java.lang.Math.log(val+java.lang.Math.sqrt(val*val+1.));
				}
				else if (fn.equals("atan")) {
					return java.lang.Math.atan(val);
				}
				else if (fn.equals("atanh")) {
					// atanh(x) is computed as 0.5*ln((1+x)/(1-x)); atanh(0) gives 0.
					return 0.5*java.lang.Math.log((1+val)/(1-val));
				}
				else if (fn.equals("cos")) {
					return java.lang.Math.cos(val);
				}
				else if (fn.equals("cosh")) {
					return java.lang.Math.cosh(val);
				}
				else if (fn.equals("sin")) {
					return java.lang.Math.sin(val);
				}
				else if (fn.equals("sinh")) {
					return java.lang.Math.sinh(val);
				}
				else if (fn.equals("tan")) {
					return java.lang.Math.tan(val);
				}
				else if (fn.equals("tanh")) {
					return java.lang.Math.tanh(val);
				}
				else if (fn.equals("exp")) {
					return java.lang.Math.exp(val);
				}
				else if (fn.equals("expm1")) {
					return java.lang.Math.expm1(val);
				}
				else if (fn.equals("log") || fn.equals("ln")) {
					return java.lang.Math.log(val);
				}
				else if (fn.equals("log10")) {
					return java.lang.Math.log10(val);
				}
				else if (fn.equals("log1p") || fn.equals("ln1p")) {
					return java.lang.Math.log1p(val);
				}
				else if (fn.equals("log2")) {
					// Base-2 log through natural logs: log2(8) is ln 8 / ln 2, which is 3.
					return java.lang.Math.log(val)/java.lang.Math.log(2.);
				}
				else if (fn.equals("abs")) {
					return java.lang.Math.abs(val);
				}
				else if (fn.equals("sqrt")) {
					return java.lang.Math.sqrt(val);
				}
				else if (fn.equals("ceil")) {
					return java.lang.Math.ceil(val);
				}
				else if (fn.equals("floor")) {
					return java.lang.Math.floor(val);
				}
				else if (fn.equals("int") || fn.equals("trunc")) {
					// trunc drops the fraction toward zero: 2.7 gives 2 and -2.7 gives -2.
					if (val>0) {
						return java.lang.Math.floor(val);
					}
					else if (val<0) {
						return java.lang.Math.ceil(val);
					}
					else {
						return 0;
					}
				}
				else if (fn.equals("sign")) {
					return java.lang.Math.signum(val);
				}
			}
			catch (Exception e) {
				// first check if it is a variable
				if (checkColName(args[0].toString(), workframe, tmpframe, colnames)>0) {
					return null;
				}
				// The argument text is appended right after the mapped name, so a column argument,
				// whose text begins with a space, gives prefix text such as (sin (cols f 'x')).
				expr = " (";
				expr += h2oFnMap.get(fn);
				expr += args[0].toString();
				expr += ")";
				obj = expr;
			}
			break;
		case "round":
			// support two arguments;
			if (nargs<=0 || nargs>2) {
				return StH2OError.invalidArgument(fn);
			}
			// first check if it is a string
			if (args[0].toString().trim().startsWith("'")) {
				SFIToolkit.errorln("type mismatch");
				globalrc = 109;
				return null;
			}
			if (nargs==1) {
				try {
					val = Double.parseDouble(argstr);
					digit = 0.;
				}
				catch (Exception e) {
					// first check if it is a variable
					if (checkColName(args[0].toString(), workframe, tmpframe, colnames)>0) {
						return null;
					}
					// One-argument round on a column is emitted with a digit count of 0.
					expr = " (";
					expr += h2oFnMap.get(fn);
					expr += " "+args[0].toString();
					expr += " 0)";
					obj = expr;
					return obj;
				}
			}
			else {
				try {
					digit = Double.parseDouble(args[1]);
					if (digit <0.) {
						return StH2OError.invalidArgument(fn);
					}
				}
				catch (Exception e) {
					return StH2OError.invalidArgument(fn);
				}
				try {
					val = Double.parseDouble(args[0]);
				}
				catch (Exception e) {
					// first check if it is a variable
					if (checkColName(args[0].toString(), workframe, tmpframe, colnames)>0) {
						return null;
					}
					// The digit count is written as a double, so round(x,2) on a column emits 2.0
					// as its last argument.
					expr = " (";
					expr += h2oFnMap.get(fn);
					expr += " "+args[0].toString();
					expr += " "+digit+")";
					obj = expr;
					return obj;
				}
			}
			// NaN is returned unchanged; otherwise rounding works on the absolute value and the
			// sign is restored at the end, so -2.5 rounds like 2.5 and gives -2.
			if (Double.isNaN(val)) {
				return val;
			}
			sgn = (val<0) ? -1 : 1;
			val = java.lang.Math.abs(val);
			// A fractional digit count is first rounded to the nearest integer, so 1.6 becomes 2.
			if ((int)digit != digit) {
				digit = java.lang.Math.round(digit);
			}
			// Scale factor 10 to the power of the digit count, e.g. 100 for two digits.
			double p10 = (int)java.lang.Math.pow(10.,(int)digit);
			// With no digits, halves go to the even neighbour: 2.5 gives 2, 3.5 gives 4, and 2.6
			// gives 3.
			if (digit==0) {
				// round half to even
				if (val%1.>0.5 || (val%1.==0.5 && java.lang.Math.floor(val)%2.!=0.)) {
					val = java.lang.Math.ceil(val);
				}
				else {
					val = java.lang.Math.floor(val);
				}
			}
			else {
				// With digits, halves round away from zero: 1.2345 with 2 digits gives
				// floor(123.45+0.5)/100, which is 1.23.
				val = java.lang.Math.floor(val*p10+0.5)/p10;
			}
			return sgn*val;
		case "day":
		case "dow":
		case "hour":
		case "minute":
		case "month":
		case "second":
		case "week":
		case "year":
			// Date parts are never computed here; a quoted literal is an invalid argument, and any
			// other argument is checked for columns and emitted as prefix text with the mapped
			// name.
			if (nargs!=1) {
				return StH2OError.invalidArgument(fn);
			}
			// first check if it is a string
			if (args[0].toString().trim().startsWith("'")) {
				return StH2OError.invalidArgument(fn);
			}

			if (checkColName(args[0].toString(), workframe, tmpframe, colnames)>0) {
				return null;
			}
			expr = " (";
			expr += h2oFnMap.get(fn);
			expr += " "+args[0].toString();
			expr += " )";
			obj = expr;
			break;
		case "lstrip":
		case "rstrip":
			if (nargs<=0 || nargs>2) {
				return StH2OError.invalidArgument(fn);
			}
			// The optional second argument must be a quoted literal; its quotes are stripped, and
			// it is removed at most once from the start for lstrip or from the end for rstrip.
			sval = args[0].toString().trim();
			if (nargs==2) {
				sarg = args[1].toString().trim();
				if (!sarg.startsWith("'")) {
					return StH2OError.invalidArgument(fn);
				}
				sarg = sarg.substring(1, sarg.length()-1);
			}
			if (!sval.startsWith("'")) {
				if (checkColName(args[0].toString(), workframe, tmpframe, colnames)>0) {
					return null;
				}
				// For a column, an absent second argument is emitted as ' ', a single space.
				expr = " (";
				expr += h2oFnMap.get(fn);
				expr += args[0].toString();
				if (nargs==2) {
					expr += " "+args[1].toString()+")";
				}
				else {
					expr += " ' ')";
				}
				obj = expr;
				break;
			}
			sval = sval.substring(1, sval.length()-1);
			if (fn.equals("lstrip")) {
				if (nargs==1) {
					// Without a second argument a literal loses all leading whitespace; with one,
					// lstrip('xxab','x') gives 'xab'.
					return "'"+sval.stripLeading()+"'";
				}
				if (sval.startsWith(sarg)) {
					return "'"+sval.substring(sarg.length())+"'";
				}
				else {
					return "'"+sval+"'";
				}
			}
			else {
				if (nargs==1) {
					return "'"+sval.stripTrailing()+"'";
				}
				// rstrip('abyy','y') removes one trailing y and gives 'aby'.
				if (sval.endsWith(sarg)) {
					return "'"+sval.substring(0,sval.length()-sarg.length())+"'";
				}
				else {
					return "'"+sval+"'";
				}
			}
		case "nchar":
		case "tolower":
		case "toupper":
		case "trim":
			if (nargs!=1) {
				return StH2OError.invalidArgument(fn);
			}
			// Literals are computed here: nchar returns an Integer length of the unquoted text,
			// e.g. 3 for 'abc', and the other three return a string quoted again.
			sval = args[0].toString().trim();
			if (sval.startsWith("'")) {
				// string
				sval = sval.substring(1, sval.length()-1);
				if (fn.equals("nchar")) {
					return sval.length();
				}
				else if (fn.equals("tolower")) {
					return "'"+sval.toLowerCase()+"'";
				}
				else if (fn.equals("toupper")) {
					return "'"+sval.toUpperCase()+"'";
				}
				else {
					return "'"+sval.trim()+"'";
				}
			}
			else {
				// For a column the mapped name is emitted, so nchar is written as strlen.
				if (checkColName(args[0].toString(), workframe, tmpframe, colnames)>0) {
					return null;
				}
				expr = " (";
				expr += h2oFnMap.get(fn);
				expr += " "+args[0].toString();
				expr += " )";
				obj = expr;
				break;
			}
		case "substring":
			// The second argument is a 1-based start of at least 1 and the third a character count
			// of at least 1, or NaN for the rest of the text; the int cast drops any fraction.
			if (nargs!=3) {
				return StH2OError.invalidArgument(fn);
			}
			try {
				val = Double.parseDouble(args[1]);
				if (Double.isNaN(val)) {
					return StH2OError.invalidArgument(fn);
				}
				start = (int)val;
				if (start<1) {
					return StH2OError.invalidArgument(fn);
				}
			}
			catch (Exception e) {
				return StH2OError.invalidArgument(fn);
			}
			try {
				val = Double.parseDouble(args[2]);
				if (Double.isNaN(val)) {
					end = -1;			// sentinel: up to the end
				}
				else {
					end = (int)val;
					if (end<1) {
						return StH2OError.invalidArgument(fn);
					}
				}
			}
			catch (Exception e) {
				return StH2OError.invalidArgument(fn);
			}
			sval = args[0].toString().trim();
			if (sval.startsWith("'")) {
				// string
				sval = sval.substring(1, sval.length()-1);
				// substring('hello',2,3) takes indices 1 up to 4 and gives 'ell'; when
				// start+count-1 exceeds the length, the text from the start position on is
				// returned.
				if (end<0) {
					return "'"+sval.substring(java.lang.Math.min(start-1, sval.length()))+"'";
				}
				else {
					if (start+end-1>sval.length()) {
						return "'"+sval.substring(start-1)+"'";
					}
					else {
						return "'"+sval.substring(start-1,start+end-1)+"'";
					}
				}
			}
			else {
				// build the h2o expression with zero-based bounds
				if (checkColName(args[0].toString(), workframe, tmpframe, colnames)>0) {
					return null;
				}
				// The h2o form uses zero-based bounds with an exclusive end: start 2 and count 3
				// are written as 1 4, and an open end as [].
				if (end<0) {
					expr = " (";
					expr += h2oFnMap.get(fn);
					expr += " " + args[0].toString();
					expr += " "+(start-1)+" [])";
					obj = expr;
				}
				else {
					expr = " (";
					expr += h2oFnMap.get(fn);
					expr += " " + args[0].toString();
					expr += " "+(start-1) + " " +(start+end-1)+")";
					obj = expr;
				}
				break;
			}
		default:
			SFIToolkit.errorln("invalid expression");
			return null;
		}
		return obj;
	}

	// check column name in certain frame
	private static int checkColNameInFrame(String s, String frameid,  String[] colnames) {
		// Finds the first reference of the form (cols <frameid> '<name>') in s and looks the name
		// up in colnames. Text without such a reference, or without the closing quote and
		// parenthesis, passes with 0; an unknown name returns the code from StH2OError.notFound.
		String scols = "(cols "+frameid+" '";
		int pos1 = s.indexOf(scols);
		if (pos1<0) {
			return 0;
		}
		scols = s.substring(pos1+scols.length());
		int pos2 = scols.indexOf("')");
		if (pos2<0) {
			return 0;
		}
		String scol = scols.substring(0, pos2);
		// Only the first reference to this frame is checked, since indexOf stops at the first
		// match.
		int idx = StH2OFrameUtil.getColumnIndex(colnames,scol);
		if (idx<0) {
			return StH2OError.notFound("column", scol);
		}
		return 0;
	}

	// check column name in both frames
	private static int checkColName(String s, String workframe, String tmpframe, String[] colnames) {
		// The temporary frame is checked first when one is given, then the working frame; a
		// nonzero code is also stored in globalrc, and callers treat a positive result as failure.
		int rc = 0;
		// first check tmpframe
		if (tmpframe != null) {
			rc = checkColNameInFrame(s, tmpframe, colnames);
			if (rc!=0) {
				globalrc = rc;
				return rc;
			}
		}
		// check workframe
		rc = checkColNameInFrame(s, workframe, colnames);
		if (rc!=0) {
			globalrc = rc;
		}
		return rc;
	}

	// check column type
	private static int checkColType(String colName, String[] colNames, String[] colTypes, boolean checkNumeric, boolean checkStr) {
		// Returns 198 and sets globalrc when a known column has the wrong kind: int or real for a
		// numeric check, string or enum for a text check. A null or unknown name passes, and
		// checkNumeric wins when both flags are set.
		if (colName==null) {
			return 0;
		}
		int idx = StH2OFrameUtil.getColumnIndex(colNames, colName);
		if (idx>=0) {
			String colType = colTypes[idx];
			if (checkNumeric) {
				if (!colType.equals("int") && !colType.equals("real")) {
					globalrc = 198;
					return 198;
				}
			}
			else if (checkStr) {
				if (!colType.equals("string") && !colType.equals("enum")) {
					globalrc = 198;
					return 198;
				}
			}
		}
		return 0;
	}


	/******************************************************************************************
                                   * Public methods *
	 ******************************************************************************************/
	/** Evaluate the compiled expression
	 * @return The evaluated expression */
	public static String evaluate(LinkedList<Object> exp, String workframe, String tmpframe,
			String repcolname, String[] colnames, String[] coltypes, long[] ins) {
		// exp holds tokens in postfix order and res serves as the operand stack: each operand is
		// pushed, and each operator replaces its operands with one result, so after the last token
		// the first entry is the result. For x 1 and a binary operator, the stack holds the column
		// text and 1, then one prefix text combining them.
		String expr = "";
		double dval = 0.;
		LinkedList<Object> res = new LinkedList<Object>();
		// Reset here so that a code from an earlier call does not carry over into this one.
		globalrc = 0;
		// evaluate the expression
		for (int i=0; i<exp.size(); i++) {
			Object o = exp.get(i);
			if (Tokens.isNumber(o)) {
				// A lone constant is the whole expression, so it must fit the type of the column
				// being replaced when one is named.
				if (exp.size()==1) {
					// when the replaced column is not numeric, report a type mismatch
					if (checkColType(repcolname, colnames, coltypes, true, false)!=0) {
						SFIToolkit.errorln("type mismatch");
						globalrc = 109;
						return null;
					}
				}
				res.add(o);
			}
			else if (Tokens.isStMissing(o)) {
				res.add(o);
			}
			else if (Tokens.isVariable(o)) {
				if (exp.size()==1) {
					// A lone column reference must exist in colnames; references inside larger
					// expressions are checked later, when their text is combined.
					if (!StH2OFrameUtil.isValidColumn(colnames, o.toString())) {
						SFIToolkit.errorln("column {bf:"+o.toString()+"} not found");
						globalrc = 111;
						return null;
					}
				}
				// transform the variable format for h2o
				if (ins!=null) {
					// With a row range, the reference is sliced as [start:count], the count being
					// ins[1]-ins[0]: ins of 10 and 25 gives [10:15]. A given temporary frame takes
					// precedence over the working frame.
					if (tmpframe != null) {
						expr = " (rows (cols "+tmpframe+" '"+o.toString() +"') [" +
								ins[0]+":"+(ins[1]-ins[0]) +"])";
					}
					else {
						expr = " (rows (cols "+workframe+" '"+o.toString() +"') [" +
								ins[0]+":"+(ins[1]-ins[0]) +"])";
					}
				}
				else {
					if (tmpframe != null) {
						expr = " (cols "+tmpframe+" '"+o.toString() +"')";
					}
					else {
						expr = " (cols "+workframe+" '"+o.toString() +"')";
					}
				}
				res.add(new Variable(expr));
			}
			else if (Tokens.isString(o)) {
				if (exp.size()==1) {
					// when the replaced column is not a string, report a type mismatch
					if (checkColType(repcolname, colnames, coltypes, false, true)!=0) {
						SFIToolkit.errorln("type mismatch");
						globalrc = 109;
						return null;
					}
				}
				// String literals are pushed inside single quotes; the rest of the code recognises
				// literal text by that leading quote.
				res.add("'"+o+"'");
			}
			else if (Tokens.isGroup(o)) {
				int ires = res.size();
				// join the grouped arguments into one comma-separated value
				String ogroup = o.toString();
				// The group token's text minus its first and last character is the argument count
				// n; the top n stack entries are joined with commas in push order and replaced by
				// that single entry. A join that parses as a number, as with one numeric argument,
				// is pushed as a Double; otherwise the text is pushed with a leading space.
				int nargs = Integer.parseInt(ogroup.substring(1, ogroup.length()-1));
				String ogstr = "";
				for (int j=0; j<nargs; j++) {
					if (j==0) {
						ogstr += res.get(ires-nargs+j).toString();
					}
					else {
						ogstr += ","+res.get(ires-nargs+j).toString();
					}
				}
				// Removing from the end each time keeps the indices of the entries still to be
				// removed valid.
				for (int j=0; j<nargs; j++) {
					res.remove(ires-j-1);
				}
				try {
					res.add(Double.parseDouble(ogstr));
				}
				catch (Exception e) {
					res.add(" "+ogstr);
				}
			}
			else {
				int ires = res.size();
				// handle the operator and function
				if (o==Operators.NEG) {
					// Unary minus folds numbers and missing values, turning a missing value into a
					// plain NaN; other operands become text multiplying by -1, and a quoted
					// literal is a type mismatch.
					Object ores = res.get(ires-1);
					if (Tokens.isNumber(ores) || Tokens.isStMissing(ores)) {
						dval = Double.parseDouble(ores.toString());
						if (Double.isNaN(dval)) {
							res.set(ires-1, Double.NaN);
						}
						else {
							res.set(ires-1, -1.*dval);
						}
					}
					else {
						if (ores.toString().trim().startsWith("'")) {
							// strings;
							SFIToolkit.errorln("type mismatch");
							globalrc = 109;
							return null;
						}
						expr = " (";
						expr += "* -1";
						expr += ores.toString();
						expr += ")";
						res.set(ires-1, expr);
					}
					continue;
				}
				else if (o==Operators.COMPLEMENT ||
						o==Operators.NOT) {
					// Logical not maps 0 to 1 and any other number to 0, keeps NaN, and wraps
					// non-numeric operands in not text.
					Object ores = res.get(ires-1);
					if (Tokens.isNumber(ores) || Tokens.isStMissing(ores)) {
						dval = Double.parseDouble(ores.toString());
						if (Double.isNaN(dval)) {
							res.set(ires-1, Double.NaN);
						}
						else {
							res.set(ires-1, (dval==0) ? 1 : 0);
						}
					}
					else {
						// string;
						if (ores.toString().trim().startsWith("'")) {
							SFIToolkit.errorln("type mismatch");
							globalrc = 109;
							return null;
						}
						expr = " (";
						expr += "not ";
						expr += ores.toString();
						expr += ")";
						res.set(ires-1, expr);
					}
					continue;
				}
				else if (o.toString().equals("<Fn>")) {
					// Below the argument entry sits the function name, pushed as a quoted literal;
					// getFn strips the quotes, the argument entry is popped and the name's slot
					// takes the result.
					Object ores1 = res.get(ires-2);
					Object ores2 = res.get(ires-1);
					res.remove(ires-1);	// remove the arguments
					// A null result aborts the whole evaluation.
					Object oexpr = evaFnOp(getFn(ores1.toString()), ores2.toString(), workframe, tmpframe, colnames);
					if (oexpr==null) {
						return null;
					}
					res.set(ires-2, oexpr);
					continue;
				}

				Object ores1 = res.get(ires-2);
				Object ores2 = res.get(ires-1);

				// Binary operators take the top two entries: two numeric-or-missing values are
				// folded, a quoted literal on either side goes to the string rules, and anything
				// else is emitted as prefix text.
				if ((Tokens.isNumber(ores1) || Tokens.isStMissing(ores1)) &&
						(Tokens.isNumber(ores2) || Tokens.isStMissing(ores2))) {
					res.remove(ires-1);
					res.set(ires-2, evaBasicOpOnNumeric(o, ores1, ores2));
					continue;
				}
				else if (ores1.toString().trim().startsWith("'") || ores2.toString().trim().startsWith("'")) {
					Object strobj = evaBasicOpOnString(o, ores1, ores2, workframe, tmpframe, colnames);
					if (strobj==null) {
						return null;
					}
					res.remove(ires-1);
					res.set(ires-2, strobj);
					continue;
				}
				else {
					expr = " (";
					// NOT_COMPLEMENT_EQUAL is written as != so both not-equal operators produce
					// the same text.
					expr += (o==Operators.NOT_COMPLEMENT_EQUAL) ? "!=" : o.toString();
					if (Tokens.isNumber(ores1) || Tokens.isStMissing(ores1)) {
						expr += " "+ores1.toString();
					}
					else if (Tokens.isString(ores1)) {
						expr += " "+ores1;
					}
					else {
						// Other operands are column or expression text, appended without a
						// separator because that text begins with a space; a reference to an
						// unknown column aborts with null.
						if (checkColName(ores1.toString(), workframe, tmpframe, colnames)>0) {
							return null;
						}
						expr += ores1;
					}

					if ( (Tokens.isNumber(ores2) || Tokens.isStMissing(ores2))) {
						expr += " "+ores2.toString();
					}
					else if (Tokens.isString(ores2)) {
						expr += " "+ores2;
					}
					else {	// variable
						if (checkColName(ores2.toString(), workframe, tmpframe, colnames)>0) {
							return null;
						}
						expr += ores2;
					}
					expr += ")";
					res.remove(ires-1);
					res.set(ires-2, expr);
					continue;
				}
			}
		}

		// The first stack entry is the result, trimmed of the leading space that generated text
		// carries.
		return res.get(0).toString().trim();
	}
}
