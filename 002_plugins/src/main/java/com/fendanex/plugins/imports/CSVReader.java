package com.fendanex.plugins.imports;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;
import com.fendanex.plugins.BreakException;
import com.fendanex.plugins.csvparser.CSVParser;
import com.fendanex.plugins.csvparser.Tokenizer;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.UnsupportedCharsetException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.IllformedLocaleException;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.LocaleUtils;

public class CSVReader {
	// <editor-fold defaultstate="collapsed" desc="Constants">
	
	public final static int CASE_TYPE_PRESERVE=1;
	public final static int CASE_TYPE_LOWER=2;
	public final static int CASE_TYPE_UPPER=3;
	public final static int CASE_TYPE_DEFAULT=CASE_TYPE_LOWER;
	
	public final static int FIRSTROW_TYPE_AUTO=1;
	public final static int FIRSTROW_TYPE_YES=2;
	public final static int FIRSTROW_TYPE_NO=3;
	public final static int FIRSTROW_TYPE_DEFAULT=FIRSTROW_TYPE_AUTO;
	
	public final static byte TYPE_DEFAULT=0;
	public final static byte TYPE_STRING=1;
	public final static byte TYPE_NUMERIC=2;
	public final static byte TYPE_FORCESTRING=3;
	public final static byte TYPE_FORCENUMERIC=4;
	
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Instance Members">
	
	private int caseType;
	private int firstRowType = FIRSTROW_TYPE_AUTO;	
	private long vRange1 = -1, vRange2 = -1;
	private long varRowOverride = -1;
	private long maxToPreProcess = Long.MAX_VALUE;
	private CSVParser parser;
	private PreProcessInfo preInfo;
	private String fileName;
	private String sCharset;
	private BufferedReader bin = null;
	private int maxVars;
	
	private Locale numberParseLocale = getLocale("");
	private boolean useLocaleParsing = false;
	DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getInstance(numberParseLocale);
	DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(numberParseLocale);
	ParseNumber numberParser;
	
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Constructor and class initialization">	
	public CSVReader(String filename, String charset) 
			throws UnsupportedEncodingException, UnsupportedCharsetException, IOException {
		parser = new CSVParser();
		preInfo  = new PreProcessInfo();
		fileName = filename;
		sCharset = charset;
		maxVars = Data.getMaxVars();

		SFIToolkit.loadStataProxySettings(); 

		reset();
	}
	
	public static String getBestCharsetName(String filepath) {
		String result = "";
		Charset charset = getBestCharset(filepath);
		// A failed detection yields "", not null.
		if(charset!=null)
			result = charset.displayName();
		return result;
	}
	
	public static Charset getBestCharset(String filepath){
		Charset charset = null;
		//try as url
		try {
			URL url = new URL(filepath);
			try {
				URLConnection conn = url.openConnection();
				conn.setRequestProperty("User-Agent", SFIToolkit.getAgentString());

				try (InputStream in = conn.getInputStream()) {
					charset = getBestCharset(in);
				} catch (IOException ex) { }
			} catch (IOException ex) { }
		} 
		//try as file		
		catch (MalformedURLException ex) {
			// A missing file returns null without a message; other IO errors are logged to the
			// debug channel.
			filepath = SFIToolkit.processTildePath(filepath);
			try (InputStream in = new FileInputStream(filepath)) {
				charset = getBestCharset(in);
			} catch (FileNotFoundException ex1) {
			} catch (IOException ioe) {
				SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(ioe) + "\n");
			}
		}
		return charset;
	}
	
	public static Charset getBestCharset(InputStream in) {
		CharsetDetector detector = new CharsetDetector();
		Charset charset = null;
		// Closing the buffered stream also closes the stream passed in.
		try (BufferedInputStream bis = new BufferedInputStream(in)) {
			detector.setText(bis);
			CharsetMatch match = detector.detect();
			try {
				charset = Charset.forName(match.getName());
			} catch (UnsupportedCharsetException ex) {}
		} catch (IOException ex) { }
		return charset;
	}

// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Reset method">
	/**
	 * Reset to the start of file
	 * @throws java.io.UnsupportedEncodingException
	 * @throws java.nio.charset.UnsupportedCharsetException
	 * @throws java.io.IOException
	 */
	public void reset() throws UnsupportedEncodingException, IOException {
		Reader in = null;
		close();

		// Malformed or unmappable bytes are dropped silently instead of failing the read.
		Charset charset = Charset.forName(sCharset);
		CharsetDecoder decoder = charset.newDecoder()
				.onMalformedInput(CodingErrorAction.IGNORE)
				.onUnmappableCharacter(CodingErrorAction.IGNORE);
		// The name is tried as a URL first; only a MalformedURLException makes it fall back to a
		// local path.
		try { 
			URL url = new URL(fileName);            
			URLConnection conn = url.openConnection();
			conn.setRequestProperty("User-Agent", SFIToolkit.getAgentString());
			in = new InputStreamReader(conn.getInputStream(), decoder);
		} catch (MalformedURLException ex) {
			fileName = SFIToolkit.processTildePath(fileName);
			in = new InputStreamReader(new FileInputStream(fileName), decoder);
		}

		if (in != null) {
			bin = new BufferedReader(in);
			parser.reset();
			//test for BOM and remove
			bin.mark(1);
			/** BOM as decoded char U+FEFF */
			final char UTF8_BOM = (char) 0xFEFF;
			char[] possibleBOM = new char[1];
			bin.read(possibleBOM);
			if (possibleBOM[0] != UTF8_BOM) {
				bin.reset(); //no BOM
			}
		}
	}
	
	public void close() {
		if (bin != null) {
			try {
				bin.close();
			} catch (IOException ex) { }
		}
	}
		
// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Calls to parser">

	public CSVParser getParser() {
		return parser;
	}
	
	public void setSkipEmptyLines(boolean skip) {
		parser.setSkipEmptyLines(skip);
	}
	
	public void setDelimiters(String delimiters) {
		parser.setDelimiters(delimiters);
	}
	
	public void setTreatSequentialDelimitersAsOne(boolean treatAsOne) {
		parser.setTreatSequentialDelimitersAsOne(treatAsOne);
	}
	
// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Calls to tokenizer">
	/**
	 * 
	 * @param useMulti sets use of multichar delimiter. 
	 */
	public void setMultiCharDelimiter(boolean useMulti) {		
		parser.getTokenizer().setUseMultiCharDelimiter(useMulti);
	}
	
	/**
	 * 
	 * @param type quote binding type
	 */
	public void setBindType(int type) {
		parser.getTokenizer().setQuoteBinding(type);
	}
	
	/**
	 * 
	 * @param type quote stripping type
	 */
	public void setStripQuoteType(int type) {
		parser.getTokenizer().setStripQuotes(type);
	}
	
	public void setHRange(int c1, int c2) {
		parser.getTokenizer().setRange(c1, c2);
	}
	
	/**
	 * Lines with quotes over this max rows will be bound w/o looking. 
	 * @param maxRows max rows
	 */
	public void setQuotedLineMax(long maxRows) {
		parser.setQuotedLineMax(maxRows);
	}
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="args">
	
	public void setVarRow(long row) {
		varRowOverride = row; //value > 0: specific row
	}

	public void setVRange(long r1, long r2) {
		vRange1 = r1;  //start row
		vRange2 = r2;  //end row
	}

	public void setMaxToPreProcess(long max) {
		maxToPreProcess = max;
	}
	
	public static String convertSetToString(TreeSet<Integer> set) {
		StringBuilder sb = new StringBuilder();
		// TreeSet order makes the result ascending: {3,1,2} gives "1 2 3".
		for (Integer i : set) {
			sb.append(i);
			sb.append(" ");
		}
		return sb.toString().trim();
	}
	
	public void setForceStringVars(Set<Integer> colList) {
		for (Integer col : colList) {
			try {				
				// Columns are 1-based here and 0-based in PreProcessInfo; a column that raises
				// TooManyColumnsException is skipped.
				preInfo.setTargetTypeAt(col - 1, TYPE_FORCESTRING);
			} catch (TooManyColumnsException ex) { } //ignore this
		}
	}
	
	public void setForceNumberVars(Set<Integer> colList) {
		for (Integer col : colList) {
			try {				
				preInfo.setTargetTypeAt(col - 1, TYPE_FORCENUMERIC);
			} catch (TooManyColumnsException ex) { } //ignore this
		}
	}
	
	public void setForceNumberVars(String colList) {
		if ("_all".equals(colList)) {
			preInfo.setForceNumericAll();
		} else {
			preInfo.setupForceNumberAt(colList);
		}
	}
	
	public void setForceStringVars(String colList) {
		if ("_all".equals(colList)) {
			preInfo.setForceStringAll();
		} else {
			preInfo.setupForceStringAt(colList);
		}
	}
	
	public void setCaseType(int caseType) {
		this.caseType = caseType;
	}	
    
    public void setFirstRowType(int type) {
        firstRowType = type;
    }
	
	/**
	 * Enables strict number parsing with supplied GroupSeparator.
	 * @param c 
	 */
	public void setGroupSep(char c){
		useLocaleParsing = true;
		symbols.setGroupingSeparator(c);
		decimalFormat.setDecimalFormatSymbols(symbols);
	}	
	
	/**
	 * Enables strict number parsing with supplied DecimalChar.
	 * @param c 
	 */
	public void setDecimalSep(char c){
		useLocaleParsing = true;
		symbols.setDecimalSeparator(c);
		decimalFormat.setDecimalFormatSymbols(symbols);
	}	
	
	/**
	 * Enables strict number parsing with a supplied Locale.
	 * @param locale 
	 */
	public void setNumLocale(Locale locale){
		// This replaces the format and symbols, so separators set earlier are lost; call it before
		// setGroupSep or setDecimalSep.
		useLocaleParsing = true;
		numberParseLocale = locale;
		decimalFormat = (DecimalFormat)NumberFormat.getInstance(numberParseLocale);
		symbols = DecimalFormatSymbols.getInstance(numberParseLocale);
	}	
	
	/**
	 * Disables strict number parsing.
	 */
	public void disableNumLocaleParsing(){
		useLocaleParsing = false;
	}	
	
	public void setTokenSizeLimit(int size) {
		getTokenizer().limitTokenSize(size);
	}	
	
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Calls to getter objects">
	public Tokenizer getTokenizer() {
		return parser.getTokenizer();
	}
	
	public PreProcessInfo getPreProcessInfo() {
		return preInfo;
	}
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Read operation methods">
	/**
	 * Read file based on start and end row.
	 * The BOM is removed in reset() before reading any data.
	 * @param b    buffer storage passed in for reuse.
	 * @return false if at end of file.
	 * @throws java.io.IOException
	 * @throws com.fendanex.plugins.BreakException
	 * @throws BindStrictRowCountException
	 */
	public boolean readLine(StringBuilder b) throws IOException, BreakException, BindStrictRowCountException {
		return parser.readLine(bin, b);
	}
	
	/**
	 * Until setCaseType is called the field is 0, which, like CASE_TYPE_PRESERVE, leaves names
	 * unchanged.
	 */
	public String applyVarnameCase(String name) {
		if(this.caseType==CASE_TYPE_UPPER)
			name = name.toUpperCase();
		else if(this.caseType == CASE_TYPE_LOWER)
			name = name.toLowerCase();
		return name;
	}
	
	public String[][] getVariableNames() throws TooManyColumnsException {
		// Row 0 holds the variable names and row 1 the raw first-row text used as labels.
		String[][] names = new String[2][preInfo.colCount];
		for (int i = 0; i < preInfo.colCount; i++) {
			String name;
			if (preInfo.useFirstRowVars) {
				name = applyVarnameCase(preInfo.getFirstRowNameAt(i));
				// Names that are empty or invalid after case conversion fall back to the indexed
				// name.
				if (name.isEmpty() || ! SFIToolkit.isValidVariableName(name)) {
					name = makeIndexedName(i);
				}
			} else {
				name = makeIndexedName(i);
			}
			names[0][i] = name;
			names[1][i] = preInfo.getFirstRowLabelAt(i);
		}
		return names;
	}

	/**
	 * Read file and parse out names,types and sizes
	 * @return 0 for successful, anything else is a Stata return code
	 * @throws java.io.IOException
	 * @throws TooManyColumnsException
	 */
	public int preProcessFile() throws IOException, TooManyColumnsException, BreakException, BindStrictRowCountException {

		int rowcnt = 0, rc;
        boolean typesAllowVariableRow = false;
		StringBuilder b = new StringBuilder();
		Tokenizer t = parser.getTokenizer();
		defineParseMethod();
		preInfo.hasFirstRowVars = true;
		preInfo.colCount = 0; //clear

		// A positive variable-row override replaces the start of the row range, so the header is
		// read from that row rather than from row 1.
		if (varRowOverride > 0) {
			vRange1 = varRowOverride;
			parser.setVRange(vRange1, vRange2);
		}
		while (parser.readLine(bin, b)) {
			int colNum = 0;
			String s = b.toString();
			if ((rc = SFIToolkit.pollstd()) != 0) {
				return rc;//user break clicked
			}
			// Checked before the increment: with maxToPreProcess=2, three rows are examined and
			// the fourth ends the loop.
			if (rowcnt > maxToPreProcess) {
				break; //at max
			}

			rowcnt++;
			if (rowcnt == 1) {
				// The delimiter is guessed only from the first row, and only when none was set, so
				// later rows are split the same way.
				if (parser.getDelimiters().isEmpty()) { //user didn't set this
					findBestDelimiter(s, t, preInfo);
					parser.setDelimiters(preInfo.defaultDelimiter);
				}
				getRow1VarInfo(s, t, preInfo);
				parser.setVRange(vRange1, vRange2);
				// A first row holding at least one valid name is kept out of type inference here;
				// whether it becomes names or data is settled after the loop.
				if(preInfo.hasFirstRowVars) {
					b.setLength(0);
					continue; // got first row info, continue
				}
			}
			
			t.setString(s);//set the string buffer			
			while (t.hasMoreTokens()) {
				int index = colNum++;
				// if at max vars then it can't be imported
				if (colNum > maxVars) {
					throw new TooManyColumnsException();
				}
				if (colNum % 5000 == 0) {
					SFIToolkit.pollnow();
				}
				String tok = t.nextToken();
				byte type = preInfo.getOriginalTypeAt(index);
				
				// An empty token leaves the type and size untouched, so blank cells never demote a
				// numeric column.
				if (type == TYPE_NUMERIC) {
					if (!tok.isEmpty()) {
						Double d = null;
						d = numberParser.parse(tok.trim());
						if(d!=null){
							Double val = d;
							int oldsz = preInfo.getStTypeSzAt(index);
							// Size 5 is never replaced by a smaller numeric type.
							if (oldsz != 5) { //size 5 is kept as is
								int sz = Data.getBestType(val);
								preInfo.setStTypeSzAtSmart(index, sz);
							}
						} else {
							preInfo.setOriginalTypeAt(index, TYPE_STRING);
							// Forced columns keep their forced target even when a token fails to
							// parse; only the original type records the failure.
							if (preInfo.getTargetTypeAt(index) != TYPE_FORCENUMERIC
									&& preInfo.getTargetTypeAt(index) != TYPE_FORCESTRING) { //only override non-forced cols
								preInfo.setTargetTypeAt(index, TYPE_STRING);
							}
							// add tok str size to array
							preInfo.setStTypeSzAtSmart(index, tok.getBytes("UTF-8").length);
						}
					}
				} else {
					// add tok str size to array
					preInfo.setStTypeSzAtSmart(index, tok.getBytes("UTF-8").length);
				}
			}
			b.setLength(0); //reset string buffer len
			if (preInfo.colCount < colNum) {
				preInfo.colCount = colNum; //for each row do set to max
			}
		}

		// check first row vars against the column types
		for (int i = 0; i < preInfo.colCount; i++) {
			// A first-row name is only worth using when at least one column is text in the header
			// but not in the body.
			if(preInfo.getFirstRowTypeAt(i)==TYPE_STRING && preInfo.getOriginalTypeAt(i) !=TYPE_STRING ){
				typesAllowVariableRow = true;
				break;
			}
		}   
        if(firstRowType==FIRSTROW_TYPE_NO)
            preInfo.useFirstRowVars = false;
        else if(firstRowType==FIRSTROW_TYPE_YES)
            preInfo.useFirstRowVars = true;
        else {//FIRSTROW_TYPE_AUTO
            preInfo.useFirstRowVars = typesAllowVariableRow&&preInfo.hasFirstRowVars;
        }
        // With a range starting after row 1, the first row is not data, so its types must not
        // affect the columns.
        if(preInfo.useFirstRowVars|| vRange1>1) //we can leave types as is
            return 0;        
       
        //change headers that don't make sense to string if 1st row fits 
        for(int i=0;i<preInfo.getColCount();i++){
            byte type = preInfo.getTargetTypeAt(i);
            if( preInfo.getFirstRowTypeAt(i)==TYPE_STRING 
                    && type!= TYPE_FORCENUMERIC 
                    && type!= TYPE_FORCESTRING ){
                preInfo.setOriginalTypeAt(i,TYPE_STRING);
                preInfo.setTargetTypeAt(i,TYPE_STRING);
                preInfo.setStTypeSzAtSmart(i, preInfo.firstRowStrTypeSzList[i]);
            }
        }
        
		return 0;
	}
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="helpers">
	/**
	 * @param index - counting from 0;
	 * @return prepared name based on case.
	 */
	public String makeIndexedName(int index){
		String result;
		// Index 0 gives "v1", or "V1" with upper case.
		result = "v"+(index+1);
		return applyVarnameCase(result);
	}
		
	public static Locale getLocale(String s) throws IllformedLocaleException {
		Locale l = null;
		// Null or empty means the default locale; "en_US" becomes tag "en-US". Tags not installed
		// throw IllformedLocaleException.
		if (null != s && !s.isEmpty()) {
			s = s.replace("_", "-"); //input is lang_COUNTRY, language tags use '-'
			l = Locale.forLanguageTag(s);
			if (!LocaleUtils.isAvailableLocale(l)) {
				throw new IllformedLocaleException();
			}
		} else {
			l = Locale.getDefault();
		}
		return l;
	}

	/**
	 * Runs at the start of preProcessFile, so later changes to useLocaleParsing apply only to the
	 * next preprocessing pass.
	 */
	private void defineParseMethod(){
		if(useLocaleParsing){
			// Strict parsing needs the whole token consumed: "12abc" stops at index 2 and is not a
			// number.
			numberParser = new ParseNumber(){
				@Override
				public Double parse(String tok){				
					Double d = null;
					int toklen = tok.length();
					if(toklen<=0)
						return d;
					if( Missing.parseIsMissing(tok) ){
						d = Data.getRealOfString(tok);
						return d;
					}
					//try to parse the number strictly with the set format
					//toUpperCase called on tok for special Stata missing values that have alpha chars
					ParsePosition pos = new ParsePosition(0); // parse position
					Number number = decimalFormat.parse(tok.toUpperCase(), pos); // Parse the string
					if (pos.getIndex() == toklen && pos.getErrorIndex() == -1) {
						d = number.doubleValue(); // valid Number up to the end of the string
						return d;
					}else{
						//might be a string but test for missing values which are valid for user                       
						if( isSpecialMissing(tok) ){ 
							return Missing.getValue();
						}
					}
					return d;
				}
			};
		
		}else{ //legacy parse method
			numberParser = new ParseNumber(){
				@Override
				public Double parse(String tok){
					Double d = null;
					int toklen = tok.length();
					if(toklen<=0) 
						return d;
					if( Missing.parseIsMissing(tok) ){ 
						d = Data.getRealOfString(tok);
						return d;
					}
					try {
						char lc = tok.charAt(toklen-1);
						// Double.parseDouble would accept "1.5f" or "2d", so suffixed tokens go
						// through the Stata conversion instead.
						if(lc=='F' || lc=='f' || lc=='D' || lc=='d') { //f/d suffixed strings
							d = Data.getRealOfString(tok);
							return d;
						}else {
							d = Double.parseDouble(tok);
						}
						// NaN and infinite results are stored as missing, never as a non-finite
						// value.
						if( isSpecialMissing(tok) ){ 
							return Missing.getValue();
						}      
					} catch (IllegalArgumentException ex) {
						d = Data.getRealOfString(tok);
					}
					return d;
				}
			};
		}
	}
	
	private void getRow1VarInfo(String s, Tokenizer t, PreProcessInfo info) throws IOException, TooManyColumnsException {
		int index = 0;
		t.setString(s);
		// True once at least one token is a valid name; invalid tokens get placeholder names such
		// as "v3" for index 2.
		info.hasFirstRowVars = false; //clear
		while (t.hasMoreTokens()) {
			String tok = t.nextToken();			
			String name = Data.makeVarName(tok, true);
			if (name == null || ! SFIToolkit.isValidVariableName(name)) {
				info.setFirstRowNameAt(index, makeIndexedName(index));
			} else {
				info.setFirstRowNameAt(index, name);
				info.hasFirstRowVars = true;
			}
            //find the best type to use afterwards
            if(!tok.isEmpty()){
				Double d = numberParser.parse(tok.trim());
				// Only a non-empty token that does not parse marks the header as text, sized in
				// UTF-8 bytes ("é" counts 2).
				if(d == null){
					info.setFirstRowTypeAt(index, TYPE_STRING);
					info.firstRowStrTypeSzList[index]=(tok.getBytes("UTF-8").length);
				}
			}
			info.setFirstRowLabelAt(index, tok);
			index++;
		}
		// Only widens colCount, never shrinks it.
		if (index > info.colCount) {
			info.colCount = index;
		}
	}

	interface ParseNumber {
		public Double parse(String tok);
	}
	
	/**
	 * Returns null for no arguments; the first value is taken as the starting maximum.
	 */
	private static Integer max(Integer... vals) {
		Integer ret = null;
		for (Integer val : vals) {
			if (ret == null) {
				ret = val;
			} else {
				if (val != null && val > ret) {
					ret = val;
				}
			}
		}
		return ret;
	}
	
	private void findBestDelimiter(String s, Tokenizer t, PreProcessInfo info) throws IOException {
		FastStringReader r = new FastStringReader(s);
		boolean inquote = false;
		double cv = SFIToolkit.getCallerVersion();
		int iChar, pipe = 0, space = 0, semicolon = 0, colon = 0, comma = 0, tab = 0;
		while ((iChar = r.read()) >= 0) {
			// With quote binding off, quotes do not hide delimiters, so commas inside quotes are
			// counted.
			if (iChar == '"' && t.getQuoteBinding() != Tokenizer.QUOTEBIND_NONE) {
				inquote = !inquote;
			}
			if (!inquote) {
				if (iChar == '\t') {
					tab++;
				}
				if (iChar == ',') {
					comma++;
				}
				if (cv >= 16) {
					if (iChar == ':') {
						colon++;
					}
					if (iChar == ';') {
						semicolon++;
					}
					if (iChar == '|') {
						pipe++;
					}
				}
			}
		}
		if (cv >= 16) {
			// space is never counted. Ties go to tab, colon, semicolon, pipe, then comma:
			// "a;b,c;d" gives ';'. With no candidates all counts are 0, and tab is chosen.
			Integer max = max(tab, comma, colon, semicolon, space, pipe);
			if (max != null) {
				if (max == tab) {
					info.defaultDelimiter = "\t";
				} else if (max == colon) {
					info.defaultDelimiter = ":";
				} else if (max == semicolon) {
					info.defaultDelimiter = ";";
				} else if (max == pipe) {
					info.defaultDelimiter = "|";
				} else if (max == comma) {
					info.defaultDelimiter = ",";
				}
			}
		} else if (tab + comma > 0) { //legacy mode, just tab or comma
			if (tab > 0) {
				info.defaultDelimiter = "\t";
			} else if (comma > 0) {
				info.defaultDelimiter = ",";
			}
		}
	}
	
	private void echoTypeList(PreProcessInfo info) throws TooManyColumnsException {
		int count = 0;
		for (int i = 0; i < info.colCount; i++) {
			SFIToolkit.display(info.getTargetTypeAt(i)+"\n");
		}
	}
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Tests and checks">
	public static boolean isSpecialMissing(Double d) {
		// True for NaN and both infinities.
		return !(Double.isFinite(d));
	}
	
	public static boolean isSpecialMissing(String tok){		
		boolean isMissing=false;
		try{
			double val = Double.parseDouble(tok);
			isMissing = isSpecialMissing(val);
		}catch(NumberFormatException nfe){}
		return isMissing;
	}
	// </editor-fold>
}
