/*
 * Reads a delimited text file or URL so its columns can become dataset variables. The constructor
 * opens a decoding reader, and the setters configure the shared CSVParser, its Tokenizer and a
 * PreProcessInfo. preProcessFile then scans the rows once to choose a delimiter, decide whether
 * the first row holds variable names, and infer each column's type and storage size.
 * getVariableNames turns that PreProcessInfo into names and labels, and readLine keeps reading
 * rows from the same reader. defineParseMethod must install the number parser before any token is
 * classified, and reset reopens the source so it can be read again from the start.
 */
package com.fendanex.plugins.imports;

import com.fendanex.plugins.BreakException;
import com.fendanex.plugins.csvparser.CSVParser;
import com.fendanex.plugins.csvparser.Tokenizer;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.UnsupportedCharsetException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.apache.tika.parser.txt.CharsetDetector;
import org.apache.tika.parser.txt.CharsetMatch;

public class CSVReader {

	
		
	/**
	 * Codes for applyVarnameCase: UPPER and LOWER change the case of a name, and any other value
	 * leaves the name unchanged.
	 */
	public static final int CASE_TYPE_PRESERVE = 1;
	public static final int CASE_TYPE_LOWER = 2;
	public static final int CASE_TYPE_UPPER = 3;
	public static final int CASE_TYPE_DEFAULT = CASE_TYPE_LOWER;
	
	/**
	 * Codes for firstRowType, which preProcessFile checks after its scan: YES and NO fix the
	 * decision, and any other value lets the scan's type evidence decide.
	 */
	public static final int FIRSTROW_TYPE_AUTO = 1;
	public static final int FIRSTROW_TYPE_YES = 2;
	public static final int FIRSTROW_TYPE_NO = 3;
	public static final int FIRSTROW_TYPE_DEFAULT = FIRSTROW_TYPE_AUTO;
	
	/**
	 * Per-column type codes kept in PreProcessInfo. The original type records what the data looked
	 * like, and the target type records what the column becomes; the FORCE codes set by the caller
	 * are not overwritten during inference.
	 */
	public static final byte TYPE_DEFAULT = 0x0;
	public static final byte TYPE_STRING = 0x1;
	public static final byte TYPE_NUMERIC = 0x2;
	public static final byte TYPE_FORCESTRING = 0x3;
	public static final byte TYPE_FORCENUMERIC = 0x4;

	

	
	private int caseType;
	private int firstRowType = FIRSTROW_TYPE_AUTO;
	
	/**
	 * Both default to -1; preProcessFile passes them to the parser and checks vRange1 <= 1 to
	 * decide whether the first row is treated as data.
	 */
	private long vRange1 = -1, vRange2 = -1;
	private long varRowOverride = -1;

	
	/**
	 * Scanning stops once the row count exceeds this value, so the default scans the whole file.
	 */
	private long maxToPreProcess = Long.MAX_VALUE;
	
	private CSVParser parser;
	private PreProcessInfo preInfo;
	private String fileName;
	private String sCharset;
	private BufferedReader bin = null;
	private int maxVars;
	/**
	 * getLocale with an empty string returns the JVM default locale.
	 */
	private java.util.Locale numberParseLocale = getLocale("");
	private boolean useLocaleParsing = false;
	DecimalFormat decimalFormat;
    DecimalFormatSymbols symbols;
    ParseNumber numberParser;

	
	/**
	 * Proxy settings are loaded before reset because reset may open a URL; once the constructor
	 * returns, the stream is open and positioned past any byte-order mark.
	 */
	public CSVReader(String filename,String charset) throws UnsupportedEncodingException,UnsupportedCharsetException, IOException {
		parser = new CSVParser();
		preInfo = new PreProcessInfo();
		fileName = filename;
		sCharset = charset;
        maxVars = Data.getMaxVars();
		//inheriting the proxy settings
		SFIToolkit.loadStataProxySettings();
		reset();
	}

	private static byte[] toByteArray(InputStream in) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		// read bytes from the input stream and store them in buffer
		if( (len=in.read(buffer)) != -1) {
			// write bytes from the buffer into output stream
			os.write(buffer, 0, len);
		}
		return os.toByteArray();
	}

	/**
	 * Tries the path as a URL first and falls back to a local file when the URL is malformed. Any
	 * IOException along either path leaves the empty string as the result; otherwise the
	 * detector's best match is returned as a Charset display name.
	 */
	public static String getBestCharset(String filepath) {
		String result = "";
		InputStream in = null;
		Charset charset = null;
		CharsetDetector detector = new CharsetDetector();
    	try {
    		in = new URL(filepath).openStream();
    		detector.setText(toByteArray(in));
    		CharsetMatch match = detector.detect();
    		charset = Charset.forName(match.getName());
			result = charset.displayName();
			in.close();
    	} catch(MalformedURLException e) {
    		filepath = SFIToolkit.processTildePath(filepath);
    		try {
				in = new FileInputStream(filepath);
				detector.setText(toByteArray(in));
				CharsetMatch match = detector.detect();
				charset = Charset.forName(match.getName());
				result = charset.displayName();
				in.close();
			} catch (IOException e1) {}
		} catch(IOException e) {}
		return result;
	}


	/**
	 * Closes any earlier reader and reopens the same source. Because the decoder ignores malformed
	 * and unmappable input, bad bytes are dropped rather than raising errors, and an unknown
	 * charset name makes Charset.forName throw.
	 */
	public void reset() throws UnsupportedEncodingException, IOException {
	    close();
	    Reader in = null;
	    Charset charset = Charset.forName(sCharset);
	    CharsetDecoder decoder = charset.newDecoder();
	    decoder=decoder.onMalformedInput(CodingErrorAction.IGNORE).onUnmappableCharacter(CodingErrorAction.IGNORE);
    		//getting the url/file as input stream to initialize the bufferedreader
    		try {
    			in = new InputStreamReader(new URL(fileName).openStream(),decoder);
    		}
    		catch(MalformedURLException e) {
    			//opening local file
    			fileName = SFIToolkit.processTildePath(fileName);
    			in = new InputStreamReader(new FileInputStream(fileName),decoder);
    		}
	    if(in!=null) {
			bin = new BufferedReader(in);
			// The parser is reset together with the reader so that no state from an earlier pass
			// carries over into the new one.
			parser.reset();

			// jump over the byte-order mark if necessary
			bin.mark(1);
			char[] possibleBOM = new char[1];
			bin.read(possibleBOM);
			if (possibleBOM[0] != 0xFEFF)
				bin.reset();
	    }
	}

	public void close() {
		if (bin != null) {
			try {
				bin.close();
			}
			catch (IOException exc) {
			}
		}
	}
	

	
	public CSVParser getParser() {
		return parser;
	}

    /**
     * Sets the "skipEmptyLines" property of the parser. If true the parser avoids returning empty lines.
     *
     * @param skip
     *            the value of 'skipEmptyLines' parameter
     */
    public void setSkipEmptyLines(boolean skip) {
        parser.setSkipEmptyLines(skip);
    }
    
    /**
     * Sets the delimiters for the parser.
     *
     * @param delimiters
     *            delimiters for separating fields of the file
     */
    public void setDelimiters(String delimiters) {
        parser.setDelimiters(delimiters);
    }

    /**
     * Sets the "treatSequentialDelimitersAsOne" property of the parser. If true the parser treats sequential
     * delimiters as one and avoids returning empty fields.
     *
     * @param  treatAsOne
     *             the value of 'treatSequentialDelimitersAsOne' parameter
     */
    public void setTreatSequentialDelimitersAsOne(boolean treatAsOne) {
        parser.setTreatSequentialDelimitersAsOne(treatAsOne);
    }
    
    public void setMultiCharDelimiter(boolean useMulti) {
    	parser.getTokenizer().setUseMultiCharDelimiter(useMulti);
    }
    
    public void setBindType(int type) {
    	parser.getTokenizer().setQuoteBinding(type);
    }
    
    public void setStripQuoteType(int type) {
    	parser.getTokenizer().setStripQuotes(type);
    }
    
    public void setHRange(int c1, int c2) {
    	parser.getTokenizer().setRange(c1,c2);
    }
    
    public void setQuotedLineMax(long maxRows) {
    	parser.setQuotedLineMax(maxRows);
    }
    
    public void setVarRow(long row) {
    	varRowOverride = row;
    }
    
    public void setVRange(long r1, long r2) {
    	vRange1 = r1;
    	vRange2 = r2;
    }
    
    
    public void setMaxToPreProcess(long max) {
    	maxToPreProcess = max;
    }
    
    /**
     * The TreeSet yields ascending order, so {3, 1, 2} becomes "1 2 3", and an empty set gives "".
     */
    public static String convertSetToString(TreeSet<Integer> set) {
    	StringBuilder sb = new StringBuilder();
    	for (Integer i : set) {
    		sb.append(i);
    		sb.append(" ");
    	}

    	return sb.toString().trim();
    }

    /**
     * Column numbers arrive 1-based and are stored 0-based, so column 1 sets the target type at
     * index 0.
     */
    public void setForceStringVars(Set<Integer> colList) {
    	for (Integer col : colList) {
    		try {
				preInfo.setTargetTypeAt(col-1, TYPE_FORCESTRING);
			} catch (TooManyColumnsException e) {
				// shouldn't happen
			}
    	}
    }
    
    public void setForceNumberVars(Set<Integer> colList) {
    	for (Integer col : colList) {
    		try {
				preInfo.setTargetTypeAt(col-1, TYPE_FORCENUMERIC);
			} catch (TooManyColumnsException e) {
				// shouldn't happen
			}
    	}
    }
    
    /**
     * The literal "_all" forces every column; any other string is handed to PreProcessInfo to
     * parse as a column list.
     */
    public void setForceNumberVars(String colList) {
    	if ("_all".equals(colList))
    		preInfo.setForceNumericAll();
    	else
    		preInfo.setupForceNumberAt(colList);
    }
    
    public void setForceStringVars(String colList) {
    	if ("_all".equals(colList))
    		preInfo.setForceStringAll();
    	else
    		preInfo.setupForceStringAt(colList);
    }

    public void setCaseType(int caseType) {
    	this.caseType = caseType;
    }
    
    public void setFirstRowType(int type) {
    	firstRowType = type;
    }
	
	/**
	 * decimalFormat and symbols are only created by setNumLocale, so that method must run before
	 * this one and before setDecimalSep.
	 */
	public void setGroupSep(char c) {
		useLocaleParsing = true;
		symbols.setGroupingSeparator(c);
		decimalFormat.setDecimalFormatSymbols(symbols);
	}
	
	public void setDecimalSep(char c) {
		useLocaleParsing = true;
		symbols.setDecimalSeparator(c);
		decimalFormat.setDecimalFormatSymbols(symbols);
	}
	
	/**
	 * Replacing the locale rebuilds both the format and its symbols, so separators set earlier are
	 * discarded; set them again after this call.
	 */
	public void setNumLocale(Locale locale) {
		useLocaleParsing = true;
		numberParseLocale = locale;
		decimalFormat =(DecimalFormat) NumberFormat.getInstance(numberParseLocale);
		symbols = DecimalFormatSymbols.getInstance(numberParseLocale);
	}
	
	public void disableNumLocaleParsing() {
		useLocaleParsing = false;
	}
	
    public void setTokenSizeLimit(int size) {
    	getTokenizer().limitTokenSize(size);
    }
    
    public Tokenizer getTokenizer() {
    	return parser.getTokenizer();
    }
    
    public PreProcessInfo getPreProcessInfo() {
    	return preInfo;
    }

    /**
     * Reads from the same reader that preProcessFile consumes, so it continues from wherever the
     * scan stopped; call reset first to start from the top.
     */
    public boolean readLine(StringBuilder b) throws IOException, BreakException, BindStrictRowCountException {
    	return parser.readLine(bin,b);
    }
    
    public String applyVarnameCase(String name) {
    	if(caseType==CASE_TYPE_UPPER) {
    		name = name.toUpperCase();
    	}
    	else if(caseType==CASE_TYPE_LOWER) {
    		name = name.toLowerCase();
    	}
    	return name;
    }
    
    /**
     * Row 0 holds the variable names and row 1 holds the raw first-row text used as labels. With
     * lower case, "Price" becomes "price", while an empty or invalid name in the third column
     * becomes "v3".
     */
    public String[][] getVariableNames() throws TooManyColumnsException {
    	String names[][] = new String[2][preInfo.colCount];
    	for(int i=0; i<preInfo.colCount; i++) {
    		String name;
    		if(preInfo.useFirstRowVars) {
	        	name = applyVarnameCase( preInfo.getFirstRowNameAt(i) );
	        	if(name.isEmpty()||!SFIToolkit.isValidVariableName(name)){
	        		name = makeIndexedName(i);
	        	}
    		}
    		else {
    			name = makeIndexedName(i);
    		}
    		names[0][i] = name;
    		names[1][i] = preInfo.getFirstRowLabelAt(i);
    	}
    	return names;
    }

    
    /**
     * Returns 0 when the scan completes, or the nonzero code from SFIToolkit.pollstd if polling
     * interrupts it.
     */
    public int preProcessFile() throws IOException, TooManyColumnsException, BreakException, BindStrictRowCountException {

    	int rowcnt = 0;
    	boolean typesAllowVariableRow = false;
    	StringBuilder b = new StringBuilder();
    	Tokenizer t = parser.getTokenizer();
		int rc;
        // The number parser depends on the locale settings, so it is rebuilt at the start of every
        // scan.
        defineParseMethod();
    	preInfo.hasFirstRowVars = true; 
    	preInfo.colCount = 0;
    	// A positive variable-row override replaces the start of the row range before the first
    	// line is read.
    	if(varRowOverride>0) {
    		vRange1 = varRowOverride ;
    		parser.setVRange(vRange1 ,vRange2);
    	}
    	while (parser.readLine(bin,b)) {
        	int index, colNum = 0;
        	String s = b.toString();
        	
    		if((rc=SFIToolkit.pollstd())!=0) return rc;
    		
    		// The check runs before the increment, so with maxToPreProcess = 2 rows 1, 2 and 3 are
    		// scanned and the fourth row stops the loop.
    		if(rowcnt>maxToPreProcess) break;
    		
    		rowcnt++;
    		
        	// The first row picks the delimiter when none was set and records header names. When
        	// any header cell forms a valid name, the row is skipped for type inference; otherwise
        	// it is typed like data.
        	if(rowcnt==1) {
        		if (parser.getDelimiters().isEmpty()) {
        			findBestDelimiter(s,t,preInfo);
        			parser.setDelimiters(preInfo.defaultDelimiter);
        		}
        		getRow1VarInfo(s,t,preInfo);
        		parser.setVRange(vRange1 ,vRange2);
        		if(preInfo.hasFirstRowVars) {
        			b.setLength(0);
        			continue;
        		}
        	}
        		
        	t.setString(s);
        	while (t.hasMoreTokens()) {
        		index = colNum++;
				// Column counts above Data.getMaxVars abort the scan. For very wide rows, pollnow
				// runs every 5000 columns.
				if (colNum > maxVars)
        		   throw new TooManyColumnsException();
				if(colNum % 5000 == 0) {
					SFIToolkit.pollnow();
				}
        		String tok = t.nextToken();
        		byte type = preInfo.getOriginalTypeAt(index);
        		// Columns start as numeric until a nonempty token fails to parse. From then on the
        		// column is string, and its size tracks token lengths.
        		if( type==TYPE_NUMERIC ) {
        			if(!tok.isEmpty()) {
			        		Double d = null;
			        		d = numberParser.parse(tok.trim());
			        		if (d != null) {
				        			int oldsz = preInfo.getStTypeSzAt(index);
				        			// 5 is the storage type code for double
				        			if(oldsz != 5) {
					        				// Once the recorded size code is 5, further numbers in
					        				// the column no longer change it.
					        				int sz = Data.getBestType(d);
					        				preInfo.setStTypeSzAtSmart(index,sz ); // no check for big long in a csv file
				        			}
				           	  }
				           	  else {
				        			preInfo.setOriginalTypeAt(index,TYPE_STRING); //have to trade off a bit of memory with processing power to have both
				        			if (preInfo.getTargetTypeAt(index) != TYPE_FORCENUMERIC && preInfo.getTargetTypeAt(index) != TYPE_FORCESTRING) {
				        				preInfo.setTargetTypeAt(index,TYPE_STRING); //forced types keep their setting
                                    }
								int len = tok.length();
				        			preInfo.setStTypeSzAtSmart(index, len );
                                }
        			}
        			
        		}
        		else { // string
        			int sz = tok.length();
	        		preInfo.setStTypeSzAtSmart(index, sz);
		        	}
        	}
        	b.setLength(0);
        	if(preInfo.colCount<colNum) {
        		preInfo.colCount = colNum;
        	}
        }
    	
    	// The first row is a usable header when at least one column has a non-numeric first cell
    	// but a non-string body. For example, "price" over 1.5 and 2 qualifies, while an all-text
    	// file does not.
    	for(int i=0; i<preInfo.colCount ; i++) {
    		if(preInfo.getFirstRowTypeAt(i)==TYPE_STRING &&
    		   preInfo.getOriginalTypeAt(i)!=TYPE_STRING) {
    			typesAllowVariableRow=true;
    			break;
    		}
    	}
    	
    	if(firstRowType==FIRSTROW_TYPE_NO) {
    		preInfo.useFirstRowVars = false;
    	}
    	else if(firstRowType==FIRSTROW_TYPE_YES) {
    		preInfo.useFirstRowVars = true;
    	}
    	else {
	    	preInfo.useFirstRowVars = typesAllowVariableRow && preInfo.hasFirstRowVars ;
    	}
    	
    	// When there is no header and the range starts at row 1, the first row is data. Any column
    	// whose first cell was non-numeric then becomes string, unless the caller forced its type.
    	if(!preInfo.useFirstRowVars && vRange1<=1) {
    		// this is only done when there aren't any variable names
    		// so that the first row variables get removed
    		for(int i=0; i<preInfo.getColCount() ; i++) {
    			byte type = preInfo.getTargetTypeAt(i);
        		if(preInfo.getFirstRowTypeAt(i)==TYPE_STRING &&
        				type != TYPE_FORCENUMERIC &&
        				type != TYPE_FORCESTRING) {
        			preInfo.setOriginalTypeAt(i,TYPE_STRING);
        			preInfo.setTargetTypeAt(i,TYPE_STRING);
        		}
        	}
    	}

    	return 0;
    }  
    
    

    /**
     * Indexes are 0-based, so index 0 gives "v1", shaped by the current case rule.
     */
    public String makeIndexedName(int index) {
    	return applyVarnameCase("v" + (index+1));
    }
    
	/**
	 * Underscores become hyphens so that "de_DE" parses as the language tag "de-DE". A tag that
	 * commons-lang LocaleUtils does not list as available throws IllformedLocaleException.
	 */
	public static java.util.Locale getLocale(String s) throws java.util.IllformedLocaleException {
		java.util.Locale l = null;
        if (null == s || s.isEmpty()) {
        	l = java.util.Locale.getDefault();
        } else {
	        s = s.replace("_", "-");
	        l = java.util.Locale.forLanguageTag(s);
	        if (!org.apache.commons.lang3.LocaleUtils.isAvailableLocale(l)) {
		        	throw new java.util.IllformedLocaleException();
	        }
        } 
        return l;
	}
    
    interface ParseNumber {
		public abstract Double parse(String tok);
	}
    
    /**
     * Both parsers return null for a token that is not a number, and callers treat that null as
     * string evidence. Missing-value tokens are converted through Data.getRealOfString in either
     * mode.
     */
    private void defineParseMethod() {
    	if( useLocaleParsing ) {
    		numberParser =
    				(c) -> {  // the whole token must be consumed for it to count as a number
    	    				Double d = null;
    	    				int toklen = c.length();
    	    				if(toklen>0) {
    	    					if(Missing.parseIsMissing( c )) {
    	    						d = Data.getRealOfString(c);
    	    					}
    	    					else {
    	    						// The token counts only when the parse consumes every
    	    						// character. With a German locale, "1.234,5" gives 1234.5,
    	    						// while "12abc" stops at position 2 of 5 and yields null.
    	    						ParsePosition pos = new ParsePosition(0);
    	    		        		Number number = decimalFormat.parse(c.toUpperCase() , pos);
	    	    		        	if (pos.getIndex() == toklen && pos.getErrorIndex() == -1) {
	    	    		        		d = number.doubleValue();
	    	    		        	}
    	    					}
    	    				}
    	    				return d;
    	    		};
    	}
    	else {
    		numberParser =  
    	    			(tok) -> { 
    	    				Double d = null;
    	    				int toklen = tok.length();
    	    				if(toklen>0) {
    	    					if(Missing.parseIsMissing( tok )) {
    	    						d = Data.getRealOfString(tok);
    	    					}
    	    					else {
						    	try{   //pretty expensive for lots of data
						    		// Double.parseDouble accepts Java type suffixes such as "1.5f"
						    		// or "2d", so tokens ending in F or D are routed to
						    		// Data.getRealOfString instead.
						    		char lc = tok.charAt(toklen-1);
							    	if(lc=='F' || lc =='f' || lc =='D' || lc =='d')
								    		d = Data.getRealOfString(tok);
							    	else 
								    		d = Double.parseDouble(tok);
						    	}
						    	catch (IllegalArgumentException e){
						    		// NumberFormatException is a subclass of
						    		// IllegalArgumentException, so text that does not parse as a
						    		// number ends up here.
						    		d = Data.getRealOfString(tok);
						        }
    	    					}
    	    				}
    	    				return d;
    	    			};
    	}
    }
    
    /**
     * Each cell that forms a valid name via Data.makeVarName is stored as that name, and any other
     * cell gets an indexed name. The raw cell is kept as the label. A nonempty cell that fails
     * numeric parsing marks its column's first-row type as string.
     */
    private void getRow1VarInfo(String s,Tokenizer t,PreProcessInfo info) throws IOException, TooManyColumnsException {
    	int index = 0;
    	t.setString(s);
    	info.hasFirstRowVars = false;
    	while (t.hasMoreTokens()) { 
    		String tok = t.nextToken();
    		String name = Data.makeVarName(tok,true);
    		if(name!=null && SFIToolkit.isValidVariableName(name))  {
        			info.setFirstRowNameAt(index,name);
        			info.hasFirstRowVars = true;
        	}
    		else {
    			info.setFirstRowNameAt(index,makeIndexedName(index));
    		}
    		if(!tok.isEmpty()) {
    			Double d = numberParser.parse(tok.trim());
    			if(d==null) {
                    info.setFirstRowTypeAt(index,TYPE_STRING);
                }
    		}
    		info.setFirstRowLabelAt(index,tok);
    		index++;
    	}
    	// The header's width also counts toward colCount, so a header wider than every data row
    	// still defines the column count.
    	if(index > info.colCount) {
    		info.colCount = index;
    	}
    }
    
    
    /**
     * Null arguments are skipped, so the result is null only when every value is null.
     */
    private static Integer max(Integer... vals) {
        Integer ret = null;
        for (Integer val : vals) {
            if (ret == null || (val != null && val > ret))
                ret = val;
        }
        return ret;
    }
    
    /**
     * Counts candidate delimiters in the first line, ignoring characters inside quotes unless
     * quote binding is off. Callers at version 16 or later also weigh colon, semicolon and pipe,
     * and the if-chain checks tab first and comma last. Older callers choose tab whenever one
     * appears, else comma, and otherwise leave defaultDelimiter unchanged.
     */
    private void findBestDelimiter(String s,Tokenizer t,PreProcessInfo info) throws IOException {
        FastStringReader r = new FastStringReader(s);
    	boolean inquote = false;
    	double cv = SFIToolkit.getCallerVersion();
    	int pipe=0, space=0, semicolon=0, colon=0, comma=0, tab=0;
    	int iChar;
        while ((iChar = r.read()) >= 0) {
           // quote binding 0 means quotes are not bound
           if (iChar == '\"' && t.getQuoteBinding() != Tokenizer.QUOTEBIND_NONE )
        	   inquote = !inquote;
        	if (!inquote) {
        		if (iChar == '\t') tab++;
        		if (iChar == ',') comma++;
        		if (cv >= 16) {
        			if (iChar == ':') colon++;
        			if (iChar == ';') semicolon++;
        			if (iChar == '|') pipe++;
        		}
        	}
        }
        //delimiters checks from this point
        if (cv >= 16) {
        	Integer max = max(tab,comma,colon,semicolon,space,pipe);
        	if (max != null) {
	        	if (max == tab)
	        		info.defaultDelimiter = "\t";
	        	else if (max == colon)
	        		info.defaultDelimiter = ":";
	        	else if(max == semicolon)
	        		info.defaultDelimiter = ";";
	        	else if(max == pipe)
	        		info.defaultDelimiter = "|";
	        	else if(max == comma)
	        		info.defaultDelimiter = ",";
        	}
        }
        else {
        	if (tab+comma > 0) {
        		if (tab > 0)
        			info.defaultDelimiter = "\t";
        		else if(comma > 0)
        			info.defaultDelimiter = ",";
        	}
        }
    }
    
    /**
     * Prints each column's target type code on its own line through SFIToolkit.display.
     */
    private void echoTypeList(PreProcessInfo info) throws TooManyColumnsException {
    	int count = 0;
    	for(int i=0; i<info.colCount; i++) {
    		SFIToolkit.display(info.getTargetTypeAt(i)+"\n");
        }
    }  
    
}
