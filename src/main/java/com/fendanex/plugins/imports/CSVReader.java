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
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.IllformedLocaleException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.IntBinaryOperator;

import org.apache.commons.lang3.LocaleUtils;

class CSVReader {

	public final static int CASE_TYPE_PRESERVE = 1;
	public final static int CASE_TYPE_LOWER = 2;
	public final static int CASE_TYPE_UPPER = 3;
	public final static int CASE_TYPE_DEFAULT = CASE_TYPE_LOWER;

	public final static int FIRSTROW_TYPE_AUTO = 1;
	public final static int FIRSTROW_TYPE_YES = 2;
	public final static int FIRSTROW_TYPE_NO = 3;
	public final static int FIRSTROW_TYPE_DEFAULT = FIRSTROW_TYPE_AUTO;

	public final static byte TYPE_DEFAULT = 0;
	public final static byte TYPE_STRING = 1;
	public final static byte TYPE_NUMERIC = 2;
	public final static byte TYPE_FORCESTRING = 3;
	public final static byte TYPE_FORCENUMERIC = 4;
	public final static String DEFAULT_CHARSET = "UTF-8";

	private int caseType;
	private int firstRowType = FIRSTROW_TYPE_AUTO;

	private long vRange1 = -1;
	private long vRange2 = -1;
	private long varRowOverride = -1;
	private long maxToPreProcess = Long.MAX_VALUE;

	private CSVParser parser;
	private PreProcessInfo preInfo;
	private String fileName;
	private String sCharset;
	private BufferedReader bin = null;

	private int maxVars;
	private boolean useLocaleParsing = false;
	private long step;
	DecimalFormat decimalFormat;
	DecimalFormatSymbols symbols;
	int procs;
	private boolean bFullScan = false;

	public CSVReader(String filename, String charset)
			throws UnsupportedEncodingException, UnsupportedCharsetException, IOException {
		parser = new CSVParser();
		preInfo = new PreProcessInfo();
		fileName = filename;
		sCharset = charset;
		maxVars = Data.getMaxVars();
		procs = ImportDelimitedUtil.getProcs();

		SFIToolkit.loadStataProxySettings();
		reset();
	}

	public static String getBestCharsetName(String filepath) {
		String result = "";
		Charset charset = getBestCharset(filepath);
		if(charset != null) {
			result = charset.displayName();
		}
		return result;
	}

	public static Charset getBestCharset(String filepath) {
		Charset charset = Charset.forName(DEFAULT_CHARSET);
		try {
			URL url = new URL(filepath);
			try {
				// is URL
				URLConnection conn = url.openConnection();
				conn.setRequestProperty("User-Agent", SFIToolkit.getAgentString());
				try(InputStream in = conn.getInputStream()) {
					// Once a stream opens, the UTF-8 default is replaced by the detection result,
					// which can be null.
					charset = getBestCharset(in);
				}
				catch (IOException e) {
				}
			} catch (IOException e) {
			}
		} catch (MalformedURLException e) {
			// is local file
			filepath = SFIToolkit.processTildePath(filepath);
			try(InputStream in = new FileInputStream(filepath)) {
				charset = getBestCharset(in);
			} catch (IOException e1) {
			}
		}
		return charset;
	}

	public static Charset getBestCharset(InputStream in) {
		CharsetDetector detector = new CharsetDetector();
		Charset charset = null;

		// Closing the buffered wrapper also closes the caller's stream.
		try (BufferedInputStream bis = new BufferedInputStream(in)) {
			detector.setText(bis);
			CharsetMatch match = detector.detect();
			try {
				charset = Charset.forName(match.getName());
			} catch (UnsupportedCharsetException e) {
			}
		} catch (IOException e1) {
		}
		return charset;
	}

	public void reset() throws UnsupportedEncodingException, IOException {
		// Closing first lets reset() be called repeatedly, as delimiter detection does, without
		// leaving the old reader open.
		close();

		Reader in = null;
		Charset charset = Charset.forName(sCharset);
		CharsetDecoder decoder = charset.newDecoder();
		// Malformed or unmappable bytes are dropped instead of throwing, so a wrong charset gives
		// lossy text rather than an error.
		decoder = decoder.onMalformedInput(CodingErrorAction.IGNORE).onUnmappableCharacter(CodingErrorAction.IGNORE);

		try {
			// The name is tried as a URL first; a MalformedURLException means a local path.
			URL url = new URL(fileName);
			URLConnection conn = url.openConnection();

			conn.setRequestProperty("User-Agent", SFIToolkit.getAgentString());
			in = new InputStreamReader(conn.getInputStream(), decoder);
		} catch (java.net.MalformedURLException e) {
			// The expanded path is stored back, so later resets open the same file.
			fileName = SFIToolkit.processTildePath(fileName);
			in = new InputStreamReader(new FileInputStream(fileName), decoder);
		}

		if (in != null) {
			bin = new BufferedReader(in);
			parser.reset();
			// A leading U+FEFF byte order mark is consumed so it does not become part of the first
			// token. One char of mark is enough because only one char is read.
			bin.mark(1);
			char[] possibleBOM = new char[1];
			bin.read(possibleBOM);
			if (possibleBOM[0] != '\uFEFF') {
				// reset only if there is NO BOM
				bin.reset();
			}
		}

	}

	public void close() {
		if (bin != null) {
			try {
				bin.close();
			} catch (IOException e) {
			}
		}
	}

	public CSVParser getParser() {
		return parser;
	}

	public void setFullScan(boolean bFullScan) {
		this.bFullScan = bFullScan;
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
		parser.getTokenizer().setRange(c1, c2);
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

	public static String convertSetToString(TreeSet<Integer> set) {
		StringBuilder sb = new StringBuilder();
		for (Integer i : set) {
			sb.append(i);
			sb.append(" ");
		}
		// The trim drops the trailing space; an empty set gives "".
		return sb.toString().trim();
	}

	public void setForceStringVars(Set<Integer> colList) {
		for (Integer col : colList) {
			try {
				// Column numbers here are 1-based; type slots are 0-based.
				preInfo.setTargetTypeAt(col - 1, TYPE_FORCESTRING);
			} catch (TooManyColumnsException e) {
				// Just bail on setting encase this is called too soon before preprocessing.
			}
		}
	}

	public void setForceNumberVars(Set<Integer> colList) {
		for (Integer col : colList) {
			try {
				preInfo.setTargetTypeAt(col - 1, TYPE_FORCENUMERIC);
			} catch (TooManyColumnsException e) {
				// Just bail on setting encase this is called too soon before preprocessing.
			}
		}
	}

	public void setForceNumberVars(String colList) {
		if("_all".equals(colList)) {
			preInfo.setForceNumericAll();
		}
		else {
			preInfo.setupForceNumberAt(colList);
		}
	}

	public void setForceStringVars(String colList) {
		if("_all".equals(colList)) {
			preInfo.setForceStringAll();
		}
		else {
			preInfo.setupForceStringAt(colList);
		}
	}

	public void setCaseType(int caseType) {
		this.caseType = caseType;
	}

	public void setFirstRowType(int type) {
		firstRowType = type;
	}

	public void setDecimalFormat(DecimalFormat df) {
		// flag local support
		useLocaleParsing = true;
		decimalFormat = df;
	}

	public void disableNumLocaleParsing() {
		// disable local parsing support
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

	public boolean readLine(StringBuilder b) throws IOException, BreakException, BindStrictRowCountException {
		return parser.readLine(bin, b);
	}

	public String applyVarnameCase(String name) {
		if (caseType == CASE_TYPE_UPPER) {
			name = name.toUpperCase();
		} else if (caseType == CASE_TYPE_LOWER) {
			name = name.toLowerCase();
		}
		return name;
	}

	public String[][] getVariableNames() throws TooManyColumnsException {
		// Row 0 holds variable names, row 1 the raw first-row tokens used as labels.
		String[][] names = new String[2][preInfo.colCount];
		for (int i = 0; i < preInfo.colCount; i++) {
			String name;
			if (preInfo.useFirstRowVars) {
				name = applyVarnameCase(preInfo.getFirstRowNameAt(i));
				// Empty or invalid header names fall back to v1, v2, and so on.
				if (name.isEmpty() || !SFIToolkit.isValidVariableName(name)) {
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

	class ThreadedTypeProcessor {
		// returning a value from the consumer could end with producer thread blocked
		private volatile int threadRC;
		private volatile boolean bProduceDone = false;
		Tokenizer tokenizer;
		long rows;
		final int stepFactor = 2;
		final int maxSteps = 8;

		public ThreadedTypeProcessor(Tokenizer t, long rowcnt) {
			rows = rowcnt;
			tokenizer = t;
		}

		int processFile(ForkJoinPool pool) {
			threadRC = 0;
			// The bounded queue makes the producer block in put() when the consumer falls 100
			// batches behind, which caps the number of lines held in memory.
			BlockingQueue<CSVMultiLineReader> queue = new LinkedBlockingQueue<>(100);

			Thread producer = new Thread(new Runnable() {
				public void run() {
					while (threadRC == 0) {
						CSVMultiLineReader mlr = new CSVMultiLineReader(CSVReader.this, procs, maxToPreProcess);
						try {
							int nLines = mlr.read();
							if (nLines == 0) {
								// normal EOF path
								bProduceDone = true;
								break;
							} else {
								if (!bFullScan && rows >= maxToPreProcess) {
									// The batch that hits end of file is never skipped, so the
									// last lines are always typed.
									if (!mlr.bEOF) {
										// past the current sampling window: double the step, or skip these lines
										if (rows > (step * maxToPreProcess)) {
											// Past the first maxToPreProcess rows, whole batches
											// are skipped until rows exceeds step *
											// maxToPreProcess. Then one batch is sampled and step
											// doubles. With maxToPreProcess 1000, batches are
											// sampled just after rows 2000, 4000, 8000 and so on.
											// Reading stops once step reaches 512 (above 2^8 =
											// 256), near 512000 rows.
											if(step > Math.pow(stepFactor, maxSteps)) {
												break;
											}
											step *= 2;
										} else {
											rows = rows + nLines;
											continue;
										}
									}
								}

								rows = rows + nLines;
								queue.put(mlr);
							}
						} catch (IOException | BreakException | BindStrictRowCountException e) {
							// single threaded behavior for reading.
							threadRC = StImportDelimited.handleExceptions(e);
						} catch (InterruptedException e) {
							// display the error, but don't change rc because we cancelled
							SFIToolkit.errorln(SFIToolkit.stackTraceToString(e));
						} catch (RejectedExecutionException e) {
							// in case the pool has shutdown.
							threadRC = 5100;
						}
					}

					// end queue reader
					bProduceDone = true;
				}
			});

			Thread consumer = new Thread(new Runnable() {
				public void run() {
					boolean bDone = false;
					while (threadRC == 0) {
						// The done flag is read before poll(), so a batch queued just before the
						// producer finished is still drained. The consumer exits only when a poll
						// after completion finds the queue empty.
						if (bProduceDone) {
							bDone = true;
						}
						CSVMultiLineReader mlr = queue.poll();

						if (mlr != null) {
							int nLines = mlr.nLines;
							List<Future<Integer>> futures = new ArrayList<>();
							// get all line processing done
							for (int n = 0; n < nLines; n++) {
								// Each line gets its own Tokenizer copy because tokenizers hold
								// parse state and the lines run in parallel.
								futures.add(
										pool.submit(new CallableTypeProcessor(mlr.lines[n], new Tokenizer(tokenizer))));
							}

							// ensure all lines are processed
							for (Future<Integer> fut : futures) {
								try {
									// Results are awaited in submission order. The first nonzero
									// rc ends the consumer and, through threadRC, the producer.
									int rc = fut.get();
									if (rc != 0) {
										threadRC = rc;
										return;
									}
								} catch (InterruptedException | ExecutionException e) {
									SFIToolkit.errorln(SFIToolkit.stackTraceToString(e));
									threadRC = 5100;
									return;
								}
							}
						} else {
							if (bDone) {
								break;
							} else {
								if (threadRC != 0) {
									break;
								}
							}
						}
					}
				}
			});

			producer.start();
			consumer.start();

			// wait for both producer and consumer to finish
			while (consumer.isAlive() || producer.isAlive()) {
				if (threadRC != 0) {
					// Clearing the queue frees a producer blocked in put() so it can loop and see
					// threadRC.
					queue.clear();
				}
				int rc = 0;
				try {
					synchronized (this) {
						// check for a user break
						this.wait(0, 500000);
						rc = SFIToolkit.pollstd();
						if (rc != 0)
							threadRC = rc;
					}
				} catch (InterruptedException e) {
				}
			}

			return threadRC;
		}

		class CallableTypeProcessor implements Callable<Integer> {
			int n;
			Tokenizer t;
			StringBuilder sb;

			CallableTypeProcessor(StringBuilder sb, Tokenizer t) {
				this.sb = sb;
				this.t = t;
			}

			public Integer call() {
				Integer rc = 0;
				try {
					// need to create new Decimal format for each thread.
					_preProcessTypes(sb, new Tokenizer(t), getDecimalFormat());
				} catch (IOException | TooManyColumnsException e) {
					rc = StImportDelimited.handleExceptions(e);
				}
				return rc;
			}
		}
	}

	/**
	 * Returns null when tok is not a number. df may be null and is ignored when locale parsing is
	 * off.
	 */
	interface ParseNumber {
		public abstract Double parse(String tok, DecimalFormat df);
	}

	public int preProcessFile() throws IOException, TooManyColumnsException, BreakException, BindStrictRowCountException {
		long rowcnt = 0;
		step = 2;
		boolean typesAllowVariableRow = false;
		StringBuilder b = new StringBuilder();
		Tokenizer t = parser.getTokenizer();
		int rc;

		define_numberParser();

		// getRow1VarInfo sets this false, then true again if any first-row token makes a valid
		// name.
		preInfo.hasFirstRowVars = true;
		preInfo.colCount = 0;

		// setup vrange correctly
		if (varRowOverride > 0) {
			vRange1 = varRowOverride;
			parser.setVRange(vRange1, vRange2);
		} else {
			if (firstRowType == FIRSTROW_TYPE_NO) {
				parser.setVRange(vRange1, vRange2);
			} // else don't change vRange
		}

		// need to findBestDelimiter before reading first line
		rc = new BestDelimiter(parser, preInfo).findBestDelimiter();
		if (rc != 0)
			return rc;

		// read first line for variable names.
		boolean bRead = parser.readLine(bin, b);
		if (bRead) {
			rowcnt++;
			// get first line info only if we read one
			getRow1VarInfo(b, t, preInfo);
			parser.setVRange(vRange1, vRange2);

			if (!preInfo.hasFirstRowVars || firstRowType == FIRSTROW_TYPE_NO) {
				// if row 1 was var names, skip it... if names were made up, process it.
				// if type is forced no to row 1, it must be processed
				_preProcessTypes(b, t, getDecimalFormat());
			} else {
				// clear row one so we don't process it again while processing remaining lines
				b.setLength(0);
			}
		}

		if (bRead) {
			ForkJoinPool pool = null;
			try {
				pool = new ForkJoinPool(procs);
				// rows starts at 1 when row 1 was read, so the sampling limit counts that row.
				ThreadedTypeProcessor tp = new ThreadedTypeProcessor(t, rowcnt);
				rc = tp.processFile(pool);
				if (rc != 0)
					return rc;
			} finally {
				pool.shutdown();
			}
		}

		// In auto mode row 1 counts as names only if some column is text in row 1 but not text in
		// the data, such as a header "price" above numbers.
		for (int i = 0; i < preInfo.colCount; i++) {
			if ((preInfo.getFirstRowTypeAt(i) == TYPE_STRING) && (preInfo.getOriginalTypeAt(i) != TYPE_STRING)) {
				typesAllowVariableRow = true;
				break;
			}
		}

		if (firstRowType == FIRSTROW_TYPE_NO) {
			preInfo.useFirstRowVars = false;
		} else if (firstRowType == FIRSTROW_TYPE_YES) {
			preInfo.useFirstRowVars = true;
		} else {
			preInfo.useFirstRowVars = typesAllowVariableRow && preInfo.hasFirstRowVars;
		}

		// if row1 is not varnames and row 1 is defined as a string, set the size
		for (int i = 0; i < preInfo.getColCount(); i++) {
			int type = preInfo.getTargetTypeAt(i);

			// always set max length for forced strings so truncated data is used.
			if ((type == TYPE_STRING) || (type == TYPE_FORCESTRING)) {
				// String columns are sized to the widest token in bytes, including forced strings.
				preInfo.stTypeSzList.set(i, preInfo.tokenSzList.get(i));
			}

			// row 1 is data and the variable range starts at row 1.
			if ((!preInfo.useFirstRowVars) && (vRange1 <= 1)) {
				// Forced types keep their setting even when row 1 is text.
				if ((preInfo.getFirstRowTypeAt(i) == TYPE_STRING) && (type != TYPE_FORCENUMERIC) && (type != TYPE_FORCESTRING)) {
					// force row 1 type to string
					preInfo.setOriginalTypeAt(i, TYPE_STRING);
					preInfo.setTargetTypeAt(i, TYPE_STRING);
					preInfo.setStTypeSzAtSmart(i, preInfo.firstRowStrTypeSzList[i]);
				}
			}
		}

		return 0;
	}

	/**
	 * A forced target type is never replaced; any other value becomes b. (FORCENUMERIC, STRING)
	 * stays FORCENUMERIC, while (NUMERIC, STRING) gives STRING.
	 */
	IntBinaryOperator targetTypeList_set_condition = (a, b) -> {
		return (a != TYPE_FORCENUMERIC && a != TYPE_FORCESTRING) ? b : a;
	};

	ParseNumber numberParser;

	private void _preProcessTypes(StringBuilder b, Tokenizer t, DecimalFormat df)
			throws IOException, TooManyColumnsException {
		int colNum = 0;
		t.setString(b);

		while (t.hasMoreTokens()) {
			int index = colNum++;

			// Bail if we are using too many columns before we get more.
			if (colNum > maxVars) {
				throw new TooManyColumnsException();
			}

			String tok = t.nextToken();

			// Plain old java in java 7 uses the "platform default" charset which is os
			// specific and it can also be overloaded by a system property
			int utf8Len = tok.getBytes("UTF-8").length;

			int type = preInfo.getOriginalTypeAt(index);

			if (type == TYPE_NUMERIC) {
				if (!tok.isEmpty()) {
					Double d = null;
					// The numeric test uses the trimmed token; the stored sizes use the untrimmed
					// one.
					d = numberParser.parse(tok.trim(), df);
					if (d != null) {
						Double val = d;
						int oldsz = preInfo.getStTypeSzAt(index);

						if (oldsz != 5) {
							// only check if we don't already have the biggest thing.
							int sz = Data.getBestType(val);
							preInfo.setStTypeSzAtSmart(index, sz);
						}
					} else {
						// this could capture character data into originalTypeList but that's ok.
						// this is mainly a way to skip null checking in other areas.
						preInfo.originalTypeList.set(index, TYPE_STRING);
						// if any conversion to string happens, set the field for all.
						preInfo.targetTypeList.accumulateAndGet(index, TYPE_STRING,
								targetTypeList_set_condition);
						// if strings are used in a fallback way, set the size
						// only needed to support old object and support targeted strings
						// only works because this never decreases.
						preInfo.setStTypeSzAtSmart(index, utf8Len);
					}
				}

			} else {
				// non-numeric columns track their string size
				preInfo.setStTypeSzAtSmart(index, utf8Len);
			}
			// store the max size of the token in bytes.
			preInfo.tokenSzList.accumulateAndGet(index, utf8Len, Math::max);
		}

		// The builder is emptied for reuse by the caller.
		b.setLength(0);
		// colCount is shared by all worker threads; the lock keeps the compare-and-raise atomic.
		synchronized (preInfo) {
			if (preInfo.colCount < colNum) {
				preInfo.colCount = colNum;
			}
		}
	}

	public String makeIndexedName(int index) {
		// Index 0 gives "v1" (or "V1" in upper case mode).
		return applyVarnameCase("v" + (index + 1));
	}

	public static Locale getLocale(String s) throws IllformedLocaleException {
		Locale l = null;
		if (null != s && !s.isEmpty()) {
			// "en_US" becomes the language tag "en-US". A locale that is not available is
			// rejected, and null or empty gives the default locale.
			s = s.replace("_", "-");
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
	 * Defines the parser to use for parsing numbers. It returns null if number is
	 * not valid.
	 */
	private void define_numberParser() {
		if (useLocaleParsing) {
			numberParser = (tok, df) -> {
				Double d = null;
				int toklen = tok.length();
				if (toklen <= 0) {
					return d;
				}

				if (Missing.parseIsMissing(tok)) {
					d = Data.getRealOfString(tok);
					return d;
				}

				ParsePosition pos = new ParsePosition(0);
				Number number = df.parse(tok.toUpperCase(), pos);

				// The whole token must be consumed, so "12abc" is rejected rather than read as 12.
				if (pos.getIndex() == toklen && pos.getErrorIndex() == -1) {
					d = number.doubleValue();
					return d;
				} else if (isSpecialMissing(tok)) {
					return Missing.getValue();
				}
				return null;
			};
		} else {
			numberParser = (tok, df) -> {
				Double d = null;
				int toklen = tok.length();
				if (toklen <= 0) {
					return d;
				}

				if (Missing.parseIsMissing(tok)) {
					d = Data.getRealOfString(tok);
					return d;
				}

				try {
					char lc = tok.charAt(toklen - 1);
					// Double.parseDouble accepts Java suffixes, reading "1.5f" as 1.5. Such tokens
					// are routed to Data.getRealOfString instead.
					if (lc == 'F' || lc == 'f' || lc == 'D' || lc == 'd') {
						d = Data.getRealOfString(tok);
					} else {
						d = Double.parseDouble(tok);
						// parseDouble accepts "NaN" and "Infinity"; both become missing.
						if (isSpecialMissing(d)) {
							d = Missing.getValue();
						}
					}
				} catch (IllegalArgumentException e) {
					d = Data.getRealOfString(tok);
				}

				return d;
			};
		}
	}

	/*
	 * This method exists because Java DecimalFormat is NOT thread safe, to work
	 * around this, each caller gets its own clone.
	 */
	DecimalFormat getDecimalFormat() {
		if (decimalFormat != null) {
			return (DecimalFormat) decimalFormat.clone();
		}
		// This is null when no locale format was set.
		return decimalFormat;
	}

	private void getRow1VarInfo(StringBuilder sb, Tokenizer t, PreProcessInfo info)
			throws IOException, TooManyColumnsException {
		int index = 0;
		t.setString(sb);
		info.hasFirstRowVars = false;

		while (t.hasMoreTokens()) {
			String tok = t.nextToken();
			// Tokens that cannot form a valid name get the indexed name for their position.
			String name = Data.makeVarName(tok, true);
			if ((name != null) && SFIToolkit.isValidVariableName(name)) {
				info.setFirstRowNameAt(index, name);
				info.hasFirstRowVars = true;
			} else {
				info.setFirstRowNameAt(index, makeIndexedName(index));
			}

			if (!tok.isEmpty()) {
				Double d = numberParser.parse(tok.trim(), getDecimalFormat());
				if (d == null) {
					info.setFirstRowTypeAt(index, TYPE_STRING);
					// used for sort only.
					info.firstRowStrTypeSzList[index] = tok.getBytes("UTF-8").length;
				}
			}
			info.setFirstRowLabelAt(index, tok);
			index++;
		}

		// colCount only grows, so a short first row never shrinks it.
		if (index > info.colCount) {
			info.colCount = index;
		}
	}

	@SuppressWarnings("unused")
	private void echoTypeList(PreProcessInfo info) throws TooManyColumnsException {
		int count = 0;
		for (int i = 0; i < info.colCount; i++) {
			SFIToolkit.display(info.getTargetTypeAt(i) + "\n");
		}
	}

	public String getPrintableDelimiters() {
		String s = getParser().getDelimiters();

		s = s.replace("\t", "\\t");
		s = s.replace("\r", "\\r");
		s = s.replace("\n", "\\n");

		return s;
	}

	/*
	 * True for NaN and infinite values.
	 */
	public static boolean isSpecialMissing(Double d) {
		return !Double.isFinite(d);
	}

	public static boolean isSpecialMissing(String tok) {
		try {
			return isSpecialMissing(Double.parseDouble(tok));
		} catch (NumberFormatException nfe) {
			return false;
		}
	}

	/**
	 * Counts candidate delimiters outside quotes over sampled lines and installs the most frequent
	 * one.
	 */
	class BestDelimiter {
		int tab, comma, pipe;
		int semicolon = 0;
		int colon = 0;
		PreProcessInfo info;
		CSVParser parser;
		double cv;
		long max_search_rows;

        public BestDelimiter(CSVParser parser, PreProcessInfo info) {
			comma = tab = pipe = 0;
			this.parser = parser;
			this.info = info;
			cv = SFIToolkit.getCallerVersion();

			// Callers at version 17 or later sample up to 50 non-empty lines; earlier callers
			// sample only the first.
			if(cv >= 17) {
				max_search_rows = 50;
			} else {
				max_search_rows = 1;
			}
        }

		private int findBestDelimiter() throws IOException, BreakException, BindStrictRowCountException, UnsupportedEncodingException {
			int rc = 0;
			Tokenizer t = parser.getTokenizer();
			long rowcnt = 0;
			StringBuilder b = new StringBuilder();
			long maxRowsForDelim = Math.min(max_search_rows, maxToPreProcess);

			if (parser.getDelimiters().isEmpty()) {
				while (parser.readLine(bin, b)) {
					// Empty lines are skipped and not counted toward the sample.
					if (b.length() == 0) {
						continue;
					}
					_findBestDelimiter(b, t);
					rowcnt++;
					if (rowcnt >= maxRowsForDelim) {
						break;
					}
				}

				// DON'T NEED FORKJOIN POOL here b/c delimiters are checked before threads
				if(cv >= 17) {
					Integer max = countMax(comma, tab, colon, semicolon, pipe);
					// cheap to just set as we go instead if trying to determine max
					int bSet = 0;
					//if you can't determine the delimiter, then it doesn't matter what you pick!
					//this makes it so you don't have to determine ahead of time and lets you set
					//it in the preprocess step.
					if(null != max) {
						// Later checks overwrite earlier ones, so ties go to comma, then tab,
						// pipe, colon, semicolon. When every count is 0, all match and comma is
						// chosen.
						if(max == semicolon) { info.defaultDelimiter = ";"; bSet++; }
						if(max == colon) { info.defaultDelimiter = ":"; bSet++; }
						if(max == pipe) { info.defaultDelimiter = "|"; bSet++; }
						if(max == tab) { info.defaultDelimiter = "\t"; bSet++; }
						if(max == comma) { info.defaultDelimiter = ","; bSet++; }
					}
					parser.setDelimiters(info.defaultDelimiter);
				} else if (cv >= 16 ) {
					Integer max = countMax(comma, tab, colon, semicolon, pipe);
					if(null != max) {
						// At version 16 ties go to tab first, then colon, semicolon, pipe, comma.
						if(max == tab) {info.defaultDelimiter= "\t"; }
						else if(max == colon) {info.defaultDelimiter = ":"; }
						else if(max == semicolon) {info.defaultDelimiter = ";";}
						else if(max == pipe) {info.defaultDelimiter = "|"; }
						else if(max == comma) { info.defaultDelimiter = ","; }
					}
					parser.setDelimiters(info.defaultDelimiter);
				} else {
					// Before version 16 only tab and comma count, and any tab wins. With neither,
					// the default delimiter is left unchanged.
					if (tab + comma > 0) {
						if (tab > 0) {
							info.defaultDelimiter = "\t";
						} else if (comma > 0) {
							info.defaultDelimiter = ",";
						}
					}
					parser.setDelimiters(info.defaultDelimiter);
				}

				// reset after checking
				CSVReader.this.reset();
			}
			return rc;
		}

		private Integer countMax(Integer ... vals) {
			Integer ret = null;
			for(Integer val: vals) {
				if(ret == null || (val != null && val > ret)) ret = val;
			}
			return ret;
		}

		private void _findBestDelimiter(StringBuilder b, Tokenizer t) throws IOException {
			FastStringReader r = new FastStringReader(b);
			boolean inquote = false;
			int iChar;
			while ((iChar = r.read()) >= 0) {
				// toggle quote switch
				if (iChar == 0x22 && t.getQuoteBinding() != Tokenizer.QUOTEBIND_NONE) {
					inquote = !inquote;
				}
				if (!inquote) {
					if (iChar == '\t')
						tab++;
					if (iChar == ',')
						comma++;

					// colons, semicolons and pipes are counted from version 16 on.
					if(cv >= 16) {
						if (iChar == ':')
							colon++;
						if (iChar == ';')
							semicolon++;
						if (iChar == '|')
							pipe++;
					}
				}
			}
		}

	}

}
