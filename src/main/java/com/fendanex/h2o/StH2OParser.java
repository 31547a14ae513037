/*
 * Parses a space-separated command tail into a column list, an `if` condition, an `in` observation
 * range and a `using` target, then helps turn those pieces into expression strings and expanded
 * column lists. The caller sets the ifable, inable and usable flags before calling parseSyntax,
 * and the flags decide which clauses are accepted. parseObs must run after parseSyntax, once the
 * frame's row count is known, to resolve the range. generateIfInExpression then combines that
 * range with the condition, which is compiled through ExpressionParser and Evaluator. getVarlist
 * expands abbreviations, wildcards and ranges against a given column list. Errors are printed as
 * they are found, and the method returns a nonzero code.
 */
package com.fendanex.h2o;

import com.fendanex.h2o.expression.Evaluator;
import com.fendanex.h2o.expression.ExpressionParser;
import com.fendanex.sfi.SFIToolkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class StH2OParser {
/**
 * Set only by buildExpression, and so indirectly by generateIfInExpression, when they return null.
 */
public int retcode = 0;
public boolean ifable = false;
public boolean inable = false;
public boolean usable = false;
public String ifstr = "";
/**
 * Two-element [first, last] range. parseIn stores it as one-based, with negative values counting
 * from the end. parseObs then rewrites it in place so that it holds a zero-based start and an
 * exclusive end.
 */
public long[] nobs = null;
public String usestr = "";
public String colstr = "";
/**
 * Raw text handed to the constructor; parseSyntax treats null as an empty command.
 */
private String token;
    
public StH2OParser(String s){ token = s; }

/**
 * Accepts `n`, `a/b`, `f/b`, `a/l` and `f/l`. A single number n gives [n, n], and `l` is stored as
 * -1 so that parseObs maps it to the last row. Example: "f/l" gives [1, -1], and "-3/l" gives [-3,
 * -1].
 */
private int parseIn(String in)
{
	long[] res = new long[2];
	int pos = in.indexOf("/");
	if (pos >= 0) {
		// Rejects a leading or trailing slash before splitting, so an empty side never reaches
		// Long.parseLong.
		if (in.substring(0,1).equals("/") ||
				in.substring(in.length()-1).equals("/")) {
			SFIToolkit.errorln("'/' invalid observation number");
			return(198);
		}
		
		// Lowercasing both sides is what makes "F" and "L" accepted as well as "f" and "l".
		String begin = in.substring(0, pos).toLowerCase();
		String end = in.substring(pos+1).toLowerCase();
		
		if (begin.equals("f") || begin.equals("F")) {
			res[0] = 1L;
			if (end.equals("l")) res[1] = -1L;
			else try {
				res[1] = Long.parseLong(end);
			}
			catch (Exception e) {
				SFIToolkit.errorln("'"+end+"' invalid observation number");
				return(198);
			}
		}
		else if (end.equals("l") || end.equals("L")) {
			res[1] = -1L;
			try {
				res[0] = Long.parseLong(begin);
			}
			catch (Exception e) {
				SFIToolkit.errorln("'"+begin+"' invalid observation number");
				return(198);
			}
		}
		else {
			try {
				res[0] = Long.parseLong(begin);
			}
			catch (Exception e) {
				SFIToolkit.errorln("'"+begin+"' invalid observation number");
				return(198);
			}
			try {
				res[1] = Long.parseLong(end);
			}
			catch (Exception e) {
				SFIToolkit.errorln("'"+end+"' invalid observation number");
				return(198);
			}
		}	
	}
	else {
		try {
			res[0] = res[1] = Long.parseLong(in);
		}
		catch (Exception e) {
			SFIToolkit.errorln("'"+in+"' invalid observation number");
			return(198);
		}
	}
	
	// Zero is refused on either side because positions are one-based and negatives count from the
	// end, which leaves 0 with no meaning.
	if (res[0] == 0L || res[1] == 0L) {
		SFIToolkit.errorln("'0' invalid observation number");
		return(198);
	}
	nobs = res;
	return(0);
}

/**
 * Negative positions are resolved as value+nrow+1, so -1 becomes nrow. Example with nrow 10: [3,
 * 5] passes the checks and becomes [2, 5], which is zero-based rows 2, 3 and 4, that is,
 * observations 3 to 5.
 */
public int parseObs(long nrow) 
{
	if (nobs == null) return(0);
		
	if (nobs[0] < 0) nobs[0] = nobs[0]+nrow+1;
	if (nobs[0] > nrow || nobs[0] < 1) {
			SFIToolkit.errorln("observation numbers out of range");
		return(198);
	}
	if (nobs[1] < 0) nobs[1] = nobs[1]+nrow+1;
	if (nobs[1] > nrow) {
			SFIToolkit.errorln("observation numbers out of range");
		return(198);
	}
	if (nobs[0] > nobs[1]) {
			SFIToolkit.errorln("observation numbers out of range");
		return(198);
	}
	 
	// Only the start is shifted. The end stays one-based, which makes it the exclusive end of a
	// zero-based range, and the difference end-start is the row count.
	nobs[0] = nobs[0]-1;
	return(0);
}

/**
 * Tokens come from splitting on single spaces, so runs of spaces yield empty tokens, which every
 * branch skips. In each branch `i` is moved to the last token a clause consumed, so the outer
 * loop's increment continues just after that clause.
 */
public int parseSyntax()
{
	if (token == null) return(0);
	String[] tokens = token.trim().split(" ");
	int i=0,j=0,startj=0,pos=0,rc=0;
	
	if (usable) {
		if (tokens.length == 0) {
			SFIToolkit.errorln("using required");
			return(100);
		}
		else if (tokens.length == 1) usestr = tokens[0];
		else {
			for (i=0;i<tokens.length;i++) {
				if (tokens[i].equals("if")) {
					if (!ifable) {
					SFIToolkit.errorln("if not allowed");
						return(101);
					}
					if (!ifstr.equals("")) {
						SFIToolkit.errorln("invalid syntax");
						return(198);
					}					
					if (i == tokens.length-1) {
						SFIToolkit.errorln("if not found");
						return(111);
					}
					// The condition runs from the token after `if` up to the next `in` or `using`.
					// In this branch a second `if` is a syntax error.
					startj = i+1;
					for (j=startj;j<tokens.length;j++) {
						if (tokens[j].equals("if") && !ifable) {
							SFIToolkit.errorln("if not allowed");
							return(101);
						}
						else if (j == startj) {
							if (tokens[j].equals("if") ||
								tokens[j].equals("in") ||
								tokens[j].equals("using")) {
							SFIToolkit.errorln("if not found");
								return(111);
							}
							else if (tokens[j].equals("")) continue;
							else ifstr = ifstr+" "+tokens[j];
						}
						else {
							if (tokens[j].equals("if")) {
								SFIToolkit.errorln("invalid syntax");
								return(198);
							}
							else if (tokens[j].equals("in") ||
									 tokens[j].equals("using")) {
								// Setting i to j-1 makes the outer i++ land on the `in` or `using`
								// keyword, so that keyword is handled next.
								i = j-1;
								break;
							}
							else if (tokens[j].equals("")) continue;
							else ifstr = ifstr+" "+tokens[j];
						}
						i = j;
					}
					if (ifstr.equals("")) {
						SFIToolkit.errorln("if not found");
						return(111);
					}
				}
				else if (tokens[i].equals("in")) {
					if (!inable) {
						SFIToolkit.errorln("in not allowed");
						return(101);
					}
					// A second `in` clause is rejected. Only the first non-empty token after `in`
					// is read as the range.
					if (nobs != null) {
						SFIToolkit.errorln("invalid syntax");
						return(198);
					}
					if (i == tokens.length-1) {
						SFIToolkit.errorln("'' invalid observation number");
						return(198);
					}
					for (j=i+1;j<tokens.length;j++) {
						if (tokens[j].equals("in") && !inable) {
							SFIToolkit.errorln("in not allowed");
							return(101);
						}
						else if (tokens[j].equals("if") || 
								 tokens[j].equals("in") || 
								 tokens[j].equals("using")) {
							SFIToolkit.errorln("'"+tokens[j]+"' invalid observation number");
							return(198);
						}
						else if (tokens[j].equals("")) continue;
						else {
							rc = parseIn(tokens[j]);
							if (rc != 0) return(rc);
							i = j;
							break;
						}
					}
				}
				else if (tokens[i].equals("using")) {
					if (!usestr.equals("")) {
						SFIToolkit.errorln("invalid syntax");
						return(198);
					}
					if (i == tokens.length-1) {
						SFIToolkit.errorln("invalid file specification");
						return(198);
					}
					// Moves i to the first non-empty token after `using`. If every later token is
					// empty, i stays on `using` itself.
					for (j=i+1;j<tokens.length;j++) {
						if (tokens[j].equals("")) continue;
						i = j;
						break;
					}
					// A quoted target can contain spaces. Tokens are joined with single spaces
					// until one ends in a quote, and a quote in the middle of a token is an error.
					// A token like "\"a.csv\"" is unquoted in one step.
					if (tokens[i].startsWith("\"")) {
						if (tokens[i].endsWith("\"") && !tokens[i].equals("\"")) {
							usestr = tokens[i].substring(1,tokens[i].length()-1);
							continue;
						}
						usestr = tokens[i].substring(1);
						for (j=i+1;j<tokens.length;j++) {
							if (tokens[j].endsWith("\"")) {
								usestr = usestr+" "+tokens[j].substring(0, tokens[j].length()-1);
								break;
							}
							pos = tokens[j].indexOf("\"");
							if (pos >= 0) {
								SFIToolkit.errorln("invalid '"+tokens[j].substring(pos+1)+"'");
								return(198);
							}
							usestr = usestr+" "+tokens[j];
						}
						i = j;
						continue;
					}
					else usestr = tokens[i];
				}
				else {
					if (tokens[i].equals("")) continue;
					// Bare names are taken as columns only before any `if`, `in` or `using`
					// clause. Example: "a in 1/2 b" fails on b.
					if (!ifstr.equals("") ||
						nobs != null ||
						!usestr.equals("")) {
							SFIToolkit.errorln("invalid '"+tokens[i]+"'");
						return(198);
					}
					colstr = colstr+" "+tokens[i];
				}
			}
		}
		// Without a `using` keyword, a single bare name is taken as the target. Example: "data if
		// x>1" sets usestr "data" and leaves colstr empty. Two or more names fail.
		if (usestr.equals("")) {
			if (colstr.equals("")) {
				SFIToolkit.errorln("using required");
				return(100);
				}
			else {
				String[] cols = colstr.trim().split(" ");
				if (cols.length != 1) {
					SFIToolkit.errorln("using required");
					return(100);
				}
				usestr = cols[0];
				colstr = "";
			}
		}
	}
	else {
		if (tokens.length == 0) return(0);
		else if (tokens.length == 1) {
			if (tokens[0].equals("using")) {
				SFIToolkit.errorln("using not allowed");
				return(101);
			}
			if (tokens[0].equals("if")) {
				SFIToolkit.errorln("invalid syntax");
				return(198);
			}
			if (tokens[0].equals("in")) {
				SFIToolkit.errorln("'' invalid observation number");
				return(198);
			}
			// i is still 0 here, so this appends the lone token as the column list.
			colstr = colstr+" "+tokens[i];
		}
		else {
			for (i=0;i<tokens.length;i++) {
				if (tokens[i].equals("if")) {
					if (!ifable) {
					SFIToolkit.errorln("if not allowed");
						return(101);
					}
					if (!ifstr.equals("")) {
						SFIToolkit.errorln("invalid syntax");
						return(198);
					}					
					if (i == tokens.length-1) {
						SFIToolkit.errorln("if not found");
						return(111);
					}
					startj = i+1;
					for (j=startj;j<tokens.length;j++) {
						// In this branch `using` anywhere inside the condition or range is refused
						// with code 101.
						if (tokens[j].equals("using")) {
							SFIToolkit.errorln("using not allowed");
							return(101);
						}
						if (tokens[j].equals("if") && !ifable) {
							SFIToolkit.errorln("if not allowed");
							return(101);
						}
						else if (j == startj) {
							if (tokens[j].equals("if") ||
								tokens[j].equals("in")) {
							SFIToolkit.errorln("if not found");
								return(111);
							}
							else if (tokens[j].equals("")) continue;
							else ifstr = ifstr+" "+tokens[j];
						}
						else {
							if (tokens[j].equals("if")) {
								SFIToolkit.errorln("invalid syntax");
								return(198);
							}
							else if (tokens[j].equals("in")) {
								i = j-1;
								break;
							}
							else if (tokens[j].equals("")) continue;
							else ifstr = ifstr+" "+tokens[j];
						}
						i = j;
					}
					if (ifstr.equals("")) {
						SFIToolkit.errorln("if not found");
						return(111);
					}
				}
				else if (tokens[i].equals("in")) {
					if (!inable) {
						SFIToolkit.errorln("in not allowed");
						return(101);
					}
					if (nobs != null) {
						SFIToolkit.errorln("invalid syntax");
						return(198);
					}
					if (i == tokens.length-1) {
						SFIToolkit.errorln("'' invalid observation number");
						return(198);
					}
					for (j=i+1;j<tokens.length;j++) {
						if (tokens[j].equals("using")) {
							SFIToolkit.errorln("using not allowed");
							return(101);
						}
						else if (tokens[j].equals("in") && !inable) {
							SFIToolkit.errorln("in not allowed");
							return(101);
						}
						else if (tokens[j].equals("if") || 
								 tokens[j].equals("in")) {
							SFIToolkit.errorln("'"+tokens[j]+"' invalid observation number");
							return(198);
						}
						else if (tokens[j].equals("")) continue;
						else {
							rc = parseIn(tokens[j]);
							if (rc != 0) return(rc);
							i = j;
							break;
						}
					}
				}
				else if (tokens[i].equals("using")) {
					SFIToolkit.errorln("using not allowed");
					return(101);
				}
				else {
					if (tokens[i].equals("")) continue;
					if (!ifstr.equals("") ||
						nobs != null) {
							SFIToolkit.errorln("invalid '"+tokens[i]+"'");
						return(198);
					}
					colstr = colstr+" "+tokens[i];
				}
			}
		}
	}

	// Pieces are built with leading spaces and trimmed only here, so the outputs are never read
	// before the method finishes.
	ifstr = ifstr.trim();
	usestr = usestr.trim();
	colstr = colstr.trim();
	return(0);
}

/**
 * Compiles the expression to a postfix list and evaluates it into a string for the given frames.
 * On any failure it returns null and sets retcode, so callers must test for null before using the
 * result.
 */
public String buildExpression(String repcolname,String expression,
						      String workframe,String tmpframe,
						      String[] colnames,String[] coltypes,long[] ins)
{
	LinkedList<Object> expr = null;
	
	try {
		expr = new ExpressionParser().parsePostfix(expression);
	}
	catch (Exception e) {
		SFIToolkit.errorln("invalid expression");
		retcode = 198;
		return(null);
	}
	
	String res = Evaluator.evaluate(expr,workframe,tmpframe,repcolname,colnames,coltypes,ins);
	// Prefers the Evaluator's own code and falls back to 198 when it left none.
	if (res == null) retcode = Evaluator.globalrc != 0 ? Evaluator.globalrc : 198;
	return(res);    
}

/**
 * ins must already be resolved by parseObs. Its pair [start, end) is written as start:count.
 * Example: with ins [2, 5] and no condition, the result is " (rows W [2:3])".
 */
public String generateIfInExpression(String workframe,String tmpframe,String[] colnames, 
		                             String ifexpr,long[] ins)
{
	String expr = "";
	if (ins != null) {
		if (!ifexpr.equals("")) {
	        // With both a range and a condition, the row subset is wrapped in a `tmp=` form that
	        // names tmpframe. The condition is then applied to that form. Example: "(rows (tmp= T
	        // (rows W [2:3])) E)".
	        expr = expr+" (tmp= "+tmpframe;
	        expr = expr+" (rows "+workframe+" ["+ins[0]+":"+(ins[1]-ins[0])+"])";
	        expr = expr+")";
		}
		else expr = expr+" (rows "+workframe+" ["+ins[0]+":"+(ins[1]-ins[0])+"])";
	}
	if (!ifexpr.equals("")) {
		// The condition is built without a replacement column, column types or range. A null
		// result has already set retcode, and that null is passed up.
		String buildexpr = buildExpression(null,ifexpr,workframe,tmpframe,colnames,null,null);
		if (buildexpr == null) return(null);
		if (ins != null) expr = " (rows "+expr.trim()+" "+buildexpr+")";
		else expr = expr+" (rows "+workframe+" "+buildexpr+")";
	}
	return(expr);
}

/**
 * Linear search for an exact, case-sensitive name. It returns the first index, or -1.
 */
static private int getVarIndex(String[] varlist,String var)
{
	for (int i=0;i<varlist.length;i++) {
		if (varlist[i].equals(var)) return(i);
	}
	return(-1);
}

/**
 * Both names are known to exist when this runs. The range is inclusive and follows column order.
 * Example: with [a, b, c], "a-c" gives " a b c", and "c-a" fails with 111.
 */
static private String getVarBetween(String[] varlist,String startVar,String endVar,Map<String,Object> result)
{
	int idx1 = getVarIndex(varlist, startVar);
	int idx2 = getVarIndex(varlist, endVar);
	if (idx1 > idx2) {
		SFIToolkit.errorln("columns out of order");
        result.replace("rc", 111);
		return(null);
	}
	String res = "";
	for (int i=idx1;i<=idx2;i++) res = res+" "+varlist[i];
	return(res);
}

/**
 * matches() must cover the whole name, so a pattern acts as a full-name match. Results keep the
 * list's order.
 */
static private String getMatches(String[] varlist,String pattern)
{
	String res = "";
	Pattern p = Pattern.compile(pattern,Pattern.CANON_EQ);
	for (int i=0;i<varlist.length;i++) {
		if (p.matcher(varlist[i]).matches()) {
			if (res.equals("")) res = res+varlist[i];
			else res = res+" "+varlist[i];
		}
 	}
	return(res);
}

/**
 * Removes later repeats and keeps each word's first position. Example: "a b a c b" becomes "a b
 * c". Removing at i and then decrementing i rechecks the word that shifts into that slot.
 */
static private String getUniqueList(String str)
{
	String[] words = str.split(" ");
    List<String> uniqueWords = new ArrayList<String>(Arrays.asList(words));
    for (int i = 1; i < uniqueWords.size(); ++i) {
        for (int j = 0; j < i; ++j) {
            if (uniqueWords.get(i).equals(uniqueWords.get(j))) {
                uniqueWords.remove(i);
                i--;
                break;
            }
        }
    }
    
    String res = "";
    for (int i=0;i<uniqueWords.size();i++) {
    	if (i==0) res = res+uniqueWords.get(i);
    	else res = res+" "+uniqueWords.get(i);
    }
    return(res);
}

/**
 * Splits at the first '-'. Input ending in '-' is refused, and a leading '-' fails as an empty
 * start name. Wildcards and '~' are not allowed on either side.
 */
static private String parseVarBetween(String[] varlist,String frame,String str,Map<String,Object> result)
{
	String startVar = null;
	String endVar = null;
	int pos = str.indexOf("-");
	if (pos == str.length()-1) {
		SFIToolkit.errorln("nothing found where name expected");
        result.replace("rc", 198);
		return(null);
	}

	startVar = str.substring(0,pos);
	endVar = str.substring(pos+1);
	if (startVar.indexOf("*") >= 0 ||
		startVar.indexOf("?") >= 0 ||
		startVar.indexOf("~") >= 0||
		startVar.equals("")) {
		SFIToolkit.errorln("- invalid name");
        result.replace("rc", 198);
		return(null);
	}
	if (endVar.indexOf("*") >= 0 ||
		endVar.indexOf("?") >= 0 ||
		endVar.indexOf("~") >= 0) {
		SFIToolkit.errorln(endVar+" invalid name");
        result.replace("rc", 198);
		return(null);
	}
	if (getVarIndex(varlist,startVar)<0) {
		StH2OError.varNotFound(startVar,frame);
        result.replace("rc", 111);
		return(null);
	}
	if (getVarIndex(varlist,endVar)<0) {
		StH2OError.varNotFound(endVar,frame);
        result.replace("rc", 111);
		return(null);
	}
	String between = getVarBetween(varlist,startVar,endVar,result);
	if (between  == null) return(null);
	return(between);
}

static private String parseVarTilde(String[] varlist,String frame,String str,Map<String,Object> result)
{
	String pattern = null;
	if (str.indexOf("*") >= 0 ||
		str.indexOf("?") >= 0) {
		SFIToolkit.errorln(str+": may not combine ~ and *-or-? notation");
        result.replace("rc", 198);
		return(null);
	}
	// '~' stands for any run of word characters. The pattern must match exactly one column.
	// Example: "p~e" matches "price" only if no other column fits.
	pattern = str.replace("~","\\w*");
	String match = getMatches(varlist,pattern);
	if (match.equals("")) {
		StH2OError.varNotFound(str,frame);
        result.replace("rc", 111);
		return(null);
	}
	if (match.split(" ").length >= 2) {
		SFIToolkit.errorln(str+" ambiguous abbreviation");
        result.replace("rc", 111);
		return(null);
	}
	return(match);
}

/**
 * A name with no '*' or '?' is read as an abbreviation: at least one more word character must
 * follow, and the match must be unique. An exact name never gets here because getVarlist checks
 * exact matches first.
 */
static private String parseVarWildcard(String[] varlist,String frame,String str,Map<String,Object> result)
{
	String pattern = null;
	String res = "";
	if (str.indexOf("*") < 0 &&
		str.indexOf("?") < 0) {
		pattern = str+"\\w+";
		String matches = getMatches(varlist,pattern);
		if (matches.equals("")) {
			StH2OError.varNotFound(str,frame);
	        result.replace("rc", 111);
			return(null);
		}
		if (matches.split(" ").length >= 2) {
			SFIToolkit.errorln("{bf:"+str+"} ambiguous abbreviation");
	        result.replace("rc", 111);
			return(null);
		}
		res = res+" "+matches;
	}
	else {
		// '*' matches any run of word characters and '?' matches exactly one. Every match is kept,
		// in column order.
		pattern = str.replace("*","\\w*").replace("?","\\w");
		String match = getMatches(varlist,pattern);
		if (match.equals("")) {
			StH2OError.varNotFound(str,frame);
	        result.replace("rc", 111);
			return(null);
		}
		String[] matches = match.split(" ");
		for (int j=0;j<matches.length;j++) res = res+" "+matches[j];
	}
	return(res.trim());
}

/**
 * Returns a map with "rc" and "varlist". On the first failing token it returns with rc set and
 * varlist still null. On success rc stays 0 and varlist is a space-joined list with duplicates
 * removed. Example: with columns [a, b, c, price], "a-c pr* b" gives "a b c price".
 */
static public Map<String,Object> getVarlist(String[] varlist,String input,String frame)
{
	Map<String,Object> result = new HashMap<String,Object>()
	                            {{put("rc",0); put("varlist",null);}};

	String res = "";
	String str = null;
	int pos = 0;

	String[] vars = input.split(" ");
	for (int i=0;i<vars.length;i++) {
		str = vars[i];
		if (!str.equals("")) {
			// An exact column name wins before any pattern rule, so names that contain '-' or '~'
			// are still found directly.
			if (getVarIndex(varlist,str) >= 0) res = res+" "+str;
			else {
				pos = str.indexOf("-");
				if (pos >= 0) {
					String between = parseVarBetween(varlist,frame,str,result);
					if (between == null) return(result);
					res = res+" "+between;
				}
				else if (str.indexOf("~") >= 0) {
					String tilde = parseVarTilde(varlist,frame,str,result);
					if (tilde == null) return(result);
					res = res+" "+tilde;
				}
				else {
					String wildcard = parseVarWildcard(varlist,frame,str,result);
					if (wildcard == null) return(result);
					res = res+" "+wildcard;
				}
			}
		}
	}
	
	result.replace("varlist",getUniqueList(res.trim()));
	return(result);
}
}
