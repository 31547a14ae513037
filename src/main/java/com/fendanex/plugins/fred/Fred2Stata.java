/*
 * Fetches data from the FRED web API for a Stata plugin. Each request sets a mode and parameters
 * on a SeriesUrl, CategoryUrl, ReleaseUrl or SourceUrl object, rebuilds the URL and downloads the
 * XML reply to a file with downloadXml. It then hands that file to a FredXmlParser, which either
 * fills the Stata dataset and output or fills a Vector supplied by the caller. The entry points
 * that take String[] args turn the internal codes below into Stata messages and return codes; most
 * of them read their inputs from Stata locals such as _uniqseries, _fred and _fredlong. Static
 * state is shared across calls: FRED_DEBUG makes several methods read a fixed-name file from the
 * working directory instead of downloading, and ERR_SERIES gathers the ids of failed series while
 * a command runs. processSeries writes the _uniqseries_var local that getSeriesSummary reads back
 * through remapSeries.
 */
package com.fendanex.plugins.fred;

import com.fendanex.sfi.Characteristic;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * Holds only static members. The numeric codes 6100 to 6117 are internal results passed between
 * the URL builders, the parsers and these methods. The entry points that take String[] args
 * translate them into a message plus a Stata return code such as 198, 498, 691, 901 or 2.
 */
public class Fred2Stata {
	
	// constants
	public static final int NO_OBSERVATION = 6100;
	public static final int NO_CATEGORY  = 6101;
	public static final int NO_SOURCE = 6102;
	public static final int NO_RELEASE = 6103;
	public static final int NO_SERIES  = 6104;
	public static final int NO_VINTAGE_DATE  = 6105;
	public static final int NO_TAG = 6106;
	public static final int ERR_XML_PARSE  = 6107;
	public static final int ERR_SAVE_DATA  = 6108;
	public static final int ERR_BREAK = 6109;	
	public static final int ERR_FREQUENCY = 6110;
	public static final int ERR_IO = 6111;
	public static final int ERR_API_KEY  = 6112;
	public static final int ERR_NO_API_KEY = 6113;
	public static final int ERR_TIMEOUT = 6114;
	/**
	 * When a series returns ERR_MAX_OBS, getSeriesObservations stops at once with Stata code 901.
	 * Unlike most other fatal codes there, it does not drop the data already loaded.
	 */
	public static final int ERR_MAX_OBS = 6115;
	public static final int ERR_TOO_MANY_TAGS = 6116;
	public static final int ERR_TOO_MANY_REQUESTS = 6117;
	
	/**
	 * 0 means normal mode, and setFredDebug sets it to 1 only for an argument of exactly 1. In
	 * debug mode each request uses a fixed file name in the working directory, for example
	 * Series_GDP.xml. _getSeries, _getSeriesObservations, _getSeriesSearch and _getSeries2 then
	 * parse that file without downloading it.
	 */
	public static int FRED_DEBUG = 0;	
	/**
	 * Caps how many ids getSeries and getSeriesObservations request in one command. With 1005 ids,
	 * indexes 1000 to 1004 are never requested; they are appended straight to ERR_SERIES and
	 * reported as failures.
	 */
	public static int MAX_SERIES = 1000;
	/**
	 * Space-separated list of failed series ids, each followed by a space. It is reset at the
	 * start of getSeries and getSeriesObservations. getSeries clears it after printing it, and
	 * getSeriesSummary clears it after copying it into the _failseries local.
	 */
	public static String ERR_SERIES = "";
	
	/**
	 * Support function for get series, which gets information 
	 * of a series and passes it to the parser. This
	 * function handles options realstart/realend as 
	 * well as option vintage
	**/
	public static long _getSeries(String series_id, String realtime_start, String realtime_end, 
			boolean detail, String ssave, boolean first, boolean last, boolean vintage){
		
		// initialize variables
		SeriesUrl su = new SeriesUrl();
		FredXmlParser fxp = new FredXmlParser();
		// Becomes true when either realtime bound is given, so ParseSeries0 knows the reply was
		// requested with a realtime window.
		boolean has_real = false;
		String url = null;
		String file = null;
		long ret  = 0;
		
		// get series information
		// set mode
		su.searchSeries();
		
		// precheck
		if (FRED_DEBUG == 0) {
			if (su.setApi_key() != 0) {
				// Errors come back negated here (-ERR_NO_API_KEY, -198, or the negated download
				// code), so a positive result can carry the count that getSeries adds to its
				// total. getSeries treats any result of zero or below as a failure.
				return -ERR_NO_API_KEY;		
			}
		}
		
		// set main parameter
		// check if series id is valid
		if (series_id.length() == 0) {
			return -198;			
		}
		su.setSeries_id(series_id);
		
		// process realtime option
		if(realtime_start !=null) {
			su.setRealtime_start(realtime_start);
			has_real = true;
		}
		if(realtime_end !=null) {
			su.setRealtime_end(realtime_end);
			has_real = true;
		}
		
		// rebuild url
		url = su.rebuild();
		
		// precheck
		if (url.length() == 0) {
			return -198;				
		}
		
		// in DEBUG mode, save file to the current wkdir
		if (FRED_DEBUG == 0 ) {
			file = SFIToolkit.getTempFile();
		}
		else {			
			// Debug file names keep plain and realtime replies apart. Series GDP reads
			// Series_GDP.xml without a window and Series_GDP_real.xml with one, so both can sit in
			// the working directory together.
			if (realtime_start == null && realtime_end == null) {
				file = "Series_" + series_id + ".xml";
			}
			else {
				file = "Series_" + series_id + "_real.xml";	
			}
			file = SFIToolkit.getWorkingDir() + "/" + file ;
		}
		
		// in regular mode, retrieve xml file
		// in DEBUG, no need to download once again
		if (FRED_DEBUG == 0) {
			// downloadXml signals failure with a positive code, which is negated to keep this
			// method's sign convention. Any result that is not above zero lets parsing go ahead on
			// the file just written.
			ret = su.downloadXml(url, file);
			if (ret > 0) {
				return -ret ;
			}
		}
		
		// parse xml file and save to Stata
		ret = fxp.ParseSeries0(file, has_real, detail, ssave, 
				first, last, vintage, FRED_DEBUG);
		
		// return code
		return ret;		
	}
	
	/**
	 * Get series information and summary, detail
	**/
	public static int getSeries(String[] args) {		
		// initialize variables
		String seriesid = null;        // series id string
		String[] sids = null;
		String realstart = null;       // realtime start, realtime end
		String realend = null;       // realtime start, realtime end
		boolean detail = false;
		boolean vintage = false;
		long count = 0; 
		long totalRes = 0;
		
		// clear error series
		ERR_SERIES = "";		
		
		// precheck		
		if (args.length != 3) {
			// Exactly three arguments are expected: realtime start, realtime end and the vintage
			// flag. The ids do not come from args but from the _uniqseries local.
			return 198;
		}		
		// get series id
		seriesid = Macro.getLocal("_uniqseries");
		
		// The local is split on single spaces, one id per element. An empty local still yields one
		// empty id; _getSeries rejects it with -198, and the loop records it as failed.
		seriesid = StrUtil.removeQuotes(seriesid);		
		
		// get unique series
		sids = seriesid.split(" "); 
		
		// remove quotes
		realstart = StrUtil.removeQuotes(args[0]);
		realend   = StrUtil.removeQuotes(args[1]);
		
		// check realstart/realend date
		if (realstart.length() != 0) {
			// An empty argument leaves the bound null, and _getSeries then omits it from the URL.
			// A non-empty one is normalised by processDate, whose null result means the date was
			// not understood.
			realstart = StrUtil.processDate(realstart, false);			
			if (realstart == null) {
				SFIToolkit.errorln("option {bf:realtime()} incorrectly specified");
				SFIToolkit.errorln("{p 4 4 2}invalid start date{p_end}");
				return 198;
			}			
		}
		else {
			realstart = null;			
		}
		
		if (realend.length() != 0) {
			realend = StrUtil.processDate(realend, true);			
			if (realend == null) {
				SFIToolkit.errorln("option {bf:realtime()} incorrectly specified");
				SFIToolkit.errorln("{p 4 4 2}invalid end date{p_end}");
				return 198;
			}			
		}
		else {
			realend = null;			
		}
		
		if (realstart != null && realend != null) {
			// Runs only when both bounds are set. A false result from compareDate with a third
			// argument of 0 is reported as the start not preceding the end.
			if (!StrUtil.compareDate(realstart, realend, 0)) {
				SFIToolkit.errorln("option {bf:realtime()} incorrectly specified");
				SFIToolkit.errorln("{p 4 4 2}start date must occur before end date{p_end}");
				return 198;
			}				
		}
		
		// process vintage option
		if (StrUtil.removeQuotes(args[2]).length() != 0) {
			// Any non-empty vintage argument switches on both detail and vintage, so vintage
			// output in getSeries always comes with detailed output.
			detail = true;
			vintage = true;
		}
		
		// initialize result size
		totalRes = 0;
		count= 0;
		
		// The warning is printed once, before the loop. Ids beyond MAX_SERIES are still walked
		// below so they can appear among the series not described.
		if (sids.length > MAX_SERIES) {
			SFIToolkit.errorln("warning: not all series described");
			SFIToolkit.errorln("{p 4 4 2}(only "+ MAX_SERIES +" series can be described at once){p_end}");	
		}
		
		// Each id is upper-cased before the request. The first and last flags are true only for
		// index 0 and the final index, which tells ParseSeries0 which call opens and which closes
		// the batch.
		for(int i=0; i<sids.length; i++){			
			// process series ID
			if (i >= MAX_SERIES) {
				// catch errored series
				ERR_SERIES = ERR_SERIES + sids[i] + " ";
			}
			else {
								
			// retrieve information of a series, attached
			// clear flag is in the first pass
				count = _getSeries(sids[i].toUpperCase(),  
						realstart, realend, detail, null, i == 0, i == sids.length - 1, vintage);
				
			// parse return code 
				if (count <= 0) {
					// An invalid key, a missing key, an I/O error, too many requests or a timeout
					// ends the whole command at once with 198, 691 or 2. Any other non-positive
					// result only adds this id to ERR_SERIES, and the loop goes on to the next id.
					if (count == -ERR_API_KEY) {
						SFIToolkit.errorln("FRED key is invalid");
						return 198;
					}
					if (count == -ERR_NO_API_KEY) {
						SFIToolkit.errorln("a FRED key is required");						
						SFIToolkit.errorln("{p 4 4 2}See {helpb import fred:set fredkey} for details.{p_end}");
						return 198;
					}
					if (count == -ERR_IO) {
						SFIToolkit.errorln("I/O error");
						return 691;
					}
					if (count == -ERR_TOO_MANY_REQUESTS) {
						SFIToolkit.errorln("too many requests");
						return 691;
					}
					if (count == -ERR_TIMEOUT) {
						SFIToolkit.errorln("connection time out");
						return 2;
					}
					ERR_SERIES = ERR_SERIES + sids[i] + " ";
				}
				else {
					// Only successful counts are summed. With counts 3 and 2 plus one failed id,
					// the line shown is Total: 5.
					totalRes = totalRes + count;
				}
			}
		}		

		// total
		if (totalRes > 0) {
			SFIToolkit.displayln("{hline}");
			SFIToolkit.displayln("Total: " + totalRes);
		}
		
		// catch fail series
		if (ERR_SERIES.length() > 0) {
			// Failed ids are listed once, after the total, and the list is cleared. The method
			// still returns 0 when some ids failed, so partial failure is not a Stata error.
			SFIToolkit.displayln("\nSummary\n{hline}");
			SFIToolkit.displayln("           {text}series not described: {bf:" + 
				ERR_SERIES.trim() + "}");
			ERR_SERIES = "";
		}
		
		return 0;		
	}
	
	/**	 
	 * Support function for getSeriesObservations,
	 * which creates the variables required to
	 * store the data: series id, date, optional
	 * realtime start/end and value
	**/
	public static int _createData (boolean has_realstart, boolean has_realend) {
		// Builds the empty variable layout that the observation parser fills. series_id is str20
		// and datestr is str10, followed by the optional realtime pair and a float value. With
		// both flags set, value ends up as variable 5; with neither, as variable 3.
		int ret = 0;
		int varcount = 1; //always start with id, statadate
		Long total = 0L;
		total = Data.getObsTotal();
		// A dataset that already has observations is refused with the result of
		// SFIToolkit.errorMsg(4), and no variable is added.
		if (total > 0 ) {
			return SFIToolkit.errorMsg(4);
		}
		ret = Data.addVarStr("series_id", 20);
		// Index 1 is formatted by literal, and varcount then tracks the index of each string
		// variable just added. The indexes line up only when the dataset has no variables
		// beforehand.
		ret  += Data.setVarFormat(1, "%-20s");
		varcount++;
		
		ret += Data.addVarStr("datestr", 10);
		ret  += Data.setVarFormat(varcount, "%-10s");		
		varcount++;
		if (has_realstart) {
			ret  += Data.addVarStr("realtime_start", 10);
			ret  += Data.setVarFormat(varcount, "%-10s");
			varcount++;
		}		
		if (has_realend) {
			ret  += Data.addVarStr("realtime_end", 10);
			ret  += Data.setVarFormat(varcount, "%-10s");
			varcount++;
		}
		ret  += Data.addVarFloat("value");
		
		// Every SFI call adds its return code into ret, so a positive sum means some call failed.
		// The method then reports ERR_SAVE_DATA, and getSeriesObservations answers that by
		// dropping the variables and returning 198.
		if (ret > 0) {
			return ERR_SAVE_DATA;
		}
		else {
			return 0;
		}		
	}
	
	/**
	 * Clear current dataset 
	**/
	public static int _clearData() {
		int varcount = Data.getVarCount();
		// Dropping index 1 varcount times removes every variable, because the remaining ones shift
		// down after each drop. With 5 variables, the original variables 1 to 5 go in turn. The
		// method returns 0 whatever happens.
		for (int i = 0; i < varcount; i++){
			Data.dropVar(1);
		}
		return 0;
	}

	/**
	 * Get observations
	 * @return 0: success, otherwise failed
	**/
	public static int _getSeriesObservations(String series_id, String realtime_start, String realtime_end, 
			String observation_start, String observation_end, String frequency, 
			String aggregation_method,
			String vintage_dates, boolean vint_sep, String var_id) {
		
		// initialize variable
		SeriesUrl su = new SeriesUrl();
		FredXmlParser fxp = new FredXmlParser();		
		// Becomes true for any realtime bound and also for a vintage list, so
		// ParseSeriesObservation is told the reply carries realtime periods.
		boolean has_real = false;
		String url = null;
		String file = null;
		int  ret = 0;
		String [] vinDates = null;
		
		// get series observations
		// set mode
		su.searchObservations();
		
		// precheck
		if (FRED_DEBUG == 0) {
			if (su.setApi_key() != 0) {
				// Unlike _getSeries, this method returns positive codes: 0 is success, and any
				// other value goes unchanged to getSeriesObservations, which maps it.
				return ERR_NO_API_KEY;		
			}
		}
		
		// set main parameter
		// check if series id is valid
		if (series_id.length() == 0) {
			return 198;			
		}
		su.setSeries_id(series_id);
		
		// process realtime option
		if(realtime_start !=null) {
			su.setRealtime_start(realtime_start);
			has_real = true;
		}
		if(realtime_end !=null) {
			su.setRealtime_end(realtime_end);
			has_real = true;
		}
		// process daterange option
		if(observation_start != null) {
			su.setObservation_start(observation_start);
		}
		if (observation_end != null) {
			su.setObservation_end(observation_end);
		}
		// process aggregate option
		if (frequency != null) {
			su.setFrequency(frequency);
		}
		if (aggregation_method != null) {
			// An aggregation method of avg is not written to the URL; only the other methods are
			// set.
			if (!aggregation_method.equals("avg")) {
				su.setAggregation_method(aggregation_method);		
			}					
		}
		// process vintage option
		if (vintage_dates != null) {
			has_real = true;
			// The list arrives comma-separated and already normalised by getSeriesObservations.
			// Splitting it lets the code below send long lists in batches or one date per request.
			vinDates = vintage_dates.split(",");
		}
		
		// in DEBUg mode, save file to the current wkdir
		if (FRED_DEBUG == 0 ) {
			file = SFIToolkit.getTempFile();
		}
		else {			
			// Debug names per series, using GDP as the example: GDP.xml, GDP_vint.xml with
			// vintages, or GDP_real.xml with a realtime window. The one-request-per-date path
			// below switches to GDP_<date>.xml for each date instead.
			if (realtime_start == null && realtime_end == null) {   
				if (vintage_dates != null) {
					file = series_id + "_vint.xml";
				}
				else {
					file = series_id + ".xml";
				}				
			}
			else {
				file = series_id + "_real.xml";	
			}
			file = SFIToolkit.getWorkingDir() + "/" + file ;
		}
		
		// in regular mode, retrieve xml file
		// in DEBUG, no need to download once again
		if (!vint_sep) {
			// request vintage dates in batches of 550
			if (vinDates != null && vinDates.length > 550) {
				// Lists longer than 550 dates go out in chunks of 550. Every chunk reuses the same
				// URL base and file, and each is downloaded and parsed before the next overwrites
				// the file. With 1200 dates, itr is 2: chunk 0 takes dates 0 to 549, chunk 1 takes
				// 550 to 1099, and chunk 2 (where i equals itr) takes 1100 to 1199. The loop then
				// stops, since 3 times 550 is not below 1200.
				int itr = vinDates.length/550;
				String tmpVinDate = null;
				String tmpUrl = null;				
				tmpUrl = su.rebuild();
				for (int i = 0; i * 550 < vinDates.length; i++) {
					tmpVinDate = "";
					// A full chunk joins exactly 550 dates with commas between them and none after
					// the last.
					if (i != itr) {
						for(int j = 0; j < 550; j++){
							tmpVinDate = tmpVinDate + vinDates[i*550 + j];
							if (j != 549) {
								tmpVinDate += ",";
							}
						}
					}
					else {
						// Tail chunk from 550 times itr to the end. For an exact multiple such as
						// 1100 dates, itr is 2, but the loop ends after i = 1 because 1100 is not
						// below 1100. So this branch never builds an empty list.
						for(int j = 550 * itr; j < vinDates.length; j++){
							tmpVinDate += vinDates[j];
							if (j != vinDates.length-1) {
								tmpVinDate += ",";
							}
						}
					}
					
					try{
						// The chunk is not set through setVintage_dates. It is URL-encoded as a
						// single value and appended by hand to tmpUrl, so every chunk shares one
						// rebuilt base.
						url =  tmpUrl + "&vintage_dates=" + URLEncoder.encode(tmpVinDate, "UTF-8");
					}
					catch(UnsupportedEncodingException uee) {
						// If encoding throws, the raw comma list is appended followed by an
						// ampersand.
						url =  tmpUrl + "&vintage_dates=" + tmpVinDate + "&";
					}
					 
					// In debug mode nothing is downloaded, so every chunk parses the same saved
					// file again.
					if (FRED_DEBUG == 0) {
						ret = su.downloadXml(url, file);
						if(ret != 0) {
							return ret ;
						}
					}
					ret = fxp.ParseSeriesObservation(var_id, file, has_real, FRED_DEBUG);
					if (ret != 0) {
						return ret;
					}
				}
			}
			else {				
				// With 550 or fewer dates, or none at all, the whole list, if any, is set on the
				// SeriesUrl and sent in one request.
				if (vintage_dates != null){
					su.setVintage_dates(vintage_dates);
				}
				url = su.rebuild();
				
				// precheck
				if (url.length() == 0) {
					return 198;				
				}
				if (FRED_DEBUG == 0) {
					ret = su.downloadXml(url, file);
					if(ret != 0) {
						return ret ;
					}
				}				
				ret = fxp.ParseSeriesObservation(var_id, file, has_real, FRED_DEBUG);
				if (ret != 0) {
					return ret;
				}
			}
		}
		else {
			// One request per vintage date. Each date gets a fresh temporary file and its own
			// parse. Break is polled before every request; on Break all variables are dropped and
			// 1 is returned, which getSeriesObservations handles like ERR_BREAK.
			if (vintage_dates != null){
				String tmpUrl = su.rebuild();
				for (int i=0; i < vinDates.length; i++) {
					// check break key
					if (SFIToolkit.pollstd() != 0) {
						_clearData();
						return 1;
					}	
					
					try{
						url =  tmpUrl + "&vintage_dates=" + URLEncoder.encode(vinDates[i], "UTF-8");
					}
					catch(UnsupportedEncodingException uee) {
						url =  tmpUrl + "&vintage_dates=" + vinDates[i] + "&";
					}					
					
					if (FRED_DEBUG == 0 ) {
						file = SFIToolkit.getTempFile();
						ret = su.downloadXml(url, file);
						if(ret != 0) {
							return ret;
						}
					}
					else {			
						file = series_id + "_" + vinDates[i] + ".xml";
						file = SFIToolkit.getWorkingDir() + "/" + file ;						
					}					
					ret = fxp.ParseSeriesObservation(var_id, file, has_real, FRED_DEBUG);
					if (ret != 0) {
						return ret;
					}									
				}				
			}
			else {
				// Without vintages a single request covers the series, using the file chosen
				// above.
				url = su.rebuild();
				if (FRED_DEBUG == 0) {
					ret = su.downloadXml(url, file);
					if(ret != 0) {
						return ret ;
					}
				}				
				ret = fxp.ParseSeriesObservation(var_id, file, has_real, FRED_DEBUG);
				if (ret != 0) {
					return ret;
				}
			}
		}		
		return 0;	
	}
	
	/**
	 * Handler for _getSeriesObservations to save
	 * data to Stata. This fuction handles options realtime,
	 * daterange, aggr and vintage.
	 * @return 0: success, otherwise failed
	**/
	public static int getSeriesObservations(String[] args) {
		// initialize variables
		int ret = 0;
		String seriesid = null;
		String[] sids = null;
		String realstart = null;       // realtime start, realtime end				
		String realend = null;         // realtime start, realtime end
		boolean has_realstart = false;
		boolean has_realend = false;
		String obstart = null;         // date range: min date, max date
		String obend = null;           // date range: min date, max date
		String [] aggregate = new String [2];
		String frequency = null;       // aggregation: frequnecy and method
		String agm = null;             // aggregation: method
		String vints = null;
		String tmp = null;
		String format_tmp = null;              // for vintage option
		String [] vvints = null;
		boolean isfredlong= false;
		boolean isfred = false;
		
		// clear error series
		ERR_SERIES = "";	
				
		// precheck		
		if (args.length != 5) {
			// Five arguments: realtime start, realtime end, daterange start, daterange end and the
			// aggregate() text. The series ids come from _uniqseries, and the vintages come from
			// _uniqvintage further down.
			return 198;
		}
		// get series ids
		seriesid = Macro.getLocal("_uniqseries");
		seriesid = StrUtil.removeQuotes(seriesid);
		sids = seriesid.split(" ");	
		
		// process realtime option
		realstart = StrUtil.removeQuotes(args[0]);
		realend   = StrUtil.removeQuotes(args[1]);		
		if (realstart.length() != 0) {
			realstart = StrUtil.processDate(realstart, false);			
			if (realstart == null) {
				SFIToolkit.errorln("option {bf:realtime()} incorrectly specified");
				SFIToolkit.errorln("{p 4 4 2}invalid start date{p_end}");
				return 198;				
			}
			// Giving either realtime bound sets both flags, so _createData always creates the
			// realtime_start and realtime_end pair, even when only one date was supplied.
			has_realstart = true;
			has_realend = true;
		}
		else {
			realstart = null;			
		}		
		if (realend.length() != 0) {
			realend = StrUtil.processDate(realend, true);			
			if (realend == null) {
				SFIToolkit.errorln("option {bf:realtime()} incorrectly specified");
				SFIToolkit.errorln("{p 4 4 2}invalid end date{p_end}");
				return 198;
			}
			has_realstart = true;
			has_realend = true;
		}
		else {
			realend = null;			
		}		
		if (realstart != null && realend != null) {
			if (!StrUtil.compareDate(realstart, realend, 0)) {
				SFIToolkit.errorln("option {bf:realtime()} incorrectly specified");
				SFIToolkit.errorln("{p 4 4 2}start date must occur before end date{p_end}");
				return 198;
			}
		}
		// process daterange option
		obstart = StrUtil.removeQuotes(args[2]);
		obend   = StrUtil.removeQuotes(args[3]);		
		// daterange() follows the same rules as realtime(): an empty bound is unset, processDate
		// must accept a given bound, and when both are given the start must come first.
		if (obstart.length() != 0) {
			obstart = StrUtil.processDate(obstart, false);			
			if (obstart == null) {
				SFIToolkit.errorln("option {bf:daterange()} incorrectly specified");
				SFIToolkit.errorln("{p 4 4 2}invalid start date{p_end}");
				return 198;
			}			
		}
		else {
			obstart = null;			
		}		
		if (obend.length() != 0) {
			obend = StrUtil.processDate(obend, true);			
			if (obend == null) {
				SFIToolkit.errorln("option {bf:daterange()} incorrectly specified");
				SFIToolkit.errorln("{p 4 4 2}invalid end date{p_end}");
				return 198;
			}
		}
		else {
			obend = null;
		}		
		if (obstart != null && obend != null) {
			if (!StrUtil.compareDate(obstart, obend, 0)) {
				SFIToolkit.errorln("option {bf:daterange()} incorrectly specified");
				SFIToolkit.errorln("{p 4 4 2}start date must occur before end date{p_end}");
				return 198;
			}
		}
		// process aggregate option
		agm = StrUtil.removeQuotes(args[4]);
		// A blank aggregate() leaves both frequency and method null. Otherwise parseAggregation
		// must return a pair of frequency and method; a null result gives 198 without a message
		// from this method.
		if (agm.trim().length() == 0) {
			frequency = null;
			agm = null;
		}
		else {
			aggregate = StrUtil.parseAggregation(agm);
			if (aggregate == null) {
				return 198;
			}
			else {
				frequency = aggregate[0];
				agm = aggregate[1];
			}
		}
		// check frequency and realtime start, end and daterange
		if (realstart != null || realend != null) {
			// aggregate() is accepted only with no realtime window, or with equal start and end
			// dates, as in realtime(2020-01-01 2020-01-01). A single bound, or two different
			// dates, combined with aggregate() gives 198.
			if (realstart != null && realend != null) {
				if (!StrUtil.compareDate(realstart, realend)) {
					if (frequency != null) {
						SFIToolkit.errorln("{p}option {bf:aggregate()} cannot be specified when realtime " +
							"start date and end date in {bf:realtime()} are not equal{p_end}");
						return 198;
					}
				}	
			}
			else {
				if (frequency != null) {
					SFIToolkit.errorln("{p}option {bf:aggregate()} cannot be specified when realtime " +
						"start date and end date in {bf:realtime()} are not equal{p_end}");
					return 198;
				}
			}
		}
		// process vintage option
		vints = Macro.getLocal("_uniqvintage");
		if (vints == null) {
			vints = null;
		}
		else {
			vints = StrUtil.removeQuotes(vints);
			// _uniqvintage holds either _all, which is kept as is and resolved per series in the
			// loop, or a space-separated date list. A date list is validated, normalised and
			// joined with commas into vints, while _format_vintages receives the same dates after
			// formatDate.
			if (vints.length() != 0) {
				if (!vints.equals("_all")) {
					vints = StrUtil.removeQuotes(vints);
					vvints = vints.split(" ");
					tmp = "";
					format_tmp = "";
					for(int i=0; i<vvints.length; i++){
						vints = StrUtil.processDate(vvints[i], true);
						if (vints == null) {
							SFIToolkit.errorln("option {bf:vintage()} incorrectly specified");
							SFIToolkit.errorln("{p 4 4 2}invalid date (" + vvints[i] + "){p_end}");
							return 198;
						}
						// A date already in the comma list is skipped, so vintage(2020-01-01
						// 2020-01-01) requests that date once. The test is a substring search over
						// the list built so far.
						if(!tmp.contains(vints)) {
							if (i != vvints.length - 1) {
								tmp = tmp + vints + ",";
								format_tmp = format_tmp + StrUtil.formatDate(vints) + ",";
							}
							else {
								tmp = tmp + vints;
								format_tmp = format_tmp + StrUtil.formatDate(vints);
							}
						}						
					}
					vints = tmp;
					Macro.setLocal("_format_vintages", format_tmp);
				}
				// Any non-empty vintage value, _all included, switches both realtime columns on.
				has_realstart = true;
				has_realend = true;
			}
			else {
				vints = null;
			}	
		}		

		tmp = Macro.getLocal("_fred");
		// _fred and _fredlong must hold integers; Integer.parseInt throws NumberFormatException
		// otherwise. The two flags choose the variable names from makeVarname and, for _fredlong,
		// the single-request vintage mode.
		if (Integer.parseInt(tmp) != 0) {
			isfred = true;
		}
		tmp = Macro.getLocal("_fredlong");	
		if (Integer.parseInt(tmp) != 0) {
			isfredlong = true;
		}
		ERR_SERIES = "";
		
		// create variables to store data in stata
		ret = _createData(has_realstart, has_realend);
		// The variables must exist before any download, because ParseSeriesObservation stores into
		// them. If creation fails, whatever was partly added is dropped.
		if (ret > 0) {
			SFIToolkit.errorln("an unexpected error occurred while importing data");
			SFIToolkit.errorln("{p 4 4 2}try again later{p_end}");
			_clearData();
			return 198;
		}		
		
		Vector<String> vDates = null;
		ret = 0;
		
		if (sids.length > MAX_SERIES) {
			SFIToolkit.errorln("warning: not all series imported");
			SFIToolkit.errorln("{p 4 4 2}(only "+ MAX_SERIES +" series can be imported at once){p_end}");	
		}
		
		// Break is polled before each series. Interrupting drops all variables, including series
		// already loaded, and returns 1.
		for(int i=0; i<sids.length; i++){			
			// check break key
			if (SFIToolkit.pollstd() != 0) {
				_clearData();
				return 1;
			}	
			
			if (i >= MAX_SERIES) {
				// catch errored series
				ERR_SERIES = ERR_SERIES + sids[i] + " ";
			}
			else {
				// process series ID
				seriesid = sids[i];
				seriesid = StrUtil.removeQuotes(seriesid);
				tmp = seriesid.toUpperCase();
						
				// Three request modes. With _all, the series' vintage dates are fetched first,
				// then one request covers the window from the first date to the last; no dates
				// means NO_OBSERVATION. A date list in long format goes out as one request,
				// batched above 550 dates. Any other case, including no vintages, passes vint_sep
				// true so each vintage date is a separate request. The variable name comes from
				// makeVarname with the 1-based position of the series.
				if (vints != null && vints.equals("_all")) {
					vDates = new Vector<String>();
					_getSeriesVintageDates2(tmp, null, null, vDates);
					if (vDates.isEmpty()) ret = NO_OBSERVATION; else {
					realstart = vDates.get(0);					
					realend   = vDates.get(vDates.size() - 1);
					vDates.clear();				
					ret = _getSeriesObservations(tmp, realstart, realend,
								obstart, obend, frequency, agm, null, false, StrUtil.makeVarname(tmp, i+1, isfred, isfredlong));
					}
				}
				else if (vints != null && isfredlong) {
					ret = _getSeriesObservations(tmp, realstart, realend,
								obstart, obend, frequency, agm, vints, false, StrUtil.makeVarname(tmp, i+1, isfred, isfredlong));
				}
				else {
					ret = _getSeriesObservations(tmp, realstart, realend,
							obstart, obend, frequency, agm, vints, true, StrUtil.makeVarname(tmp, i+1, isfred, isfredlong));					
				}		
								
				// ERR_FREQUENCY, NO_OBSERVATION and any unlisted nonzero code only record the id
				// and move on. Key, I/O, rate-limit, timeout, observation-limit and Break codes
				// end the command. Of those, the rate-limit and ERR_MAX_OBS paths return without
				// dropping the loaded variables.
				if (ret == ERR_FREQUENCY) {
					SFIToolkit.errorln("option {bf:aggregate()} incorrectly specified");
					SFIToolkit.errorln("{p 4 4 2}a lower frequency cannot be aggregated to a higher frequency{p_end}");
					ERR_SERIES = ERR_SERIES + seriesid + " ";
				}
				else if(ret == ERR_IO) {						
					_clearData();
					SFIToolkit.errorln("I/O error");
					return 691;
				}				
				else if (ret == ERR_TOO_MANY_REQUESTS) {
					SFIToolkit.errorln("too many requests");
					return 691;
				}
				else if (ret == NO_OBSERVATION) {
					SFIToolkit.errorln("No observation is retrieved for series {bf:"	+ seriesid + "}");
					ERR_SERIES = ERR_SERIES + seriesid + " ";
				}
				else if(ret == ERR_API_KEY) {
					_clearData();
					SFIToolkit.errorln("FRED key is invalid");
					return 198;										
				}	
				else if(ret == ERR_NO_API_KEY) {
					_clearData();
					SFIToolkit.errorln("a FRED key is required");
					SFIToolkit.errorln("{p 4 4 2}See {helpb import fred:set fredkey} for details.{p_end}");
					return 198;					
				}
				else if(ret == ERR_TIMEOUT) {
					_clearData();
					SFIToolkit.errorln("connection time out");
					return 2;
				}
				else if(ret == ERR_MAX_OBS) {
					return 901;
				}
				else if (ret == 1 || ret == ERR_BREAK) {
					_clearData();
					return 1;
				}
				else if (ret != 0) {
					ERR_SERIES = ERR_SERIES + seriesid + " ";
				}			
			}			
		}		
		// drop data if no observation was loaded into Stata		
		if (Data.getObsTotal() == 0 && ERR_SERIES.length() > 0) {    
			// When nothing at all was loaded and some series failed, the empty variables are
			// removed and 198 is returned. If no series failed, the empty layout stays and the
			// method returns 0.
			_clearData();
			return 198;			
		}		
		// set frequency if aggregate() was specified
		if (frequency != null) {
			// The _frequency local is set only when aggregate() was given, to getUpperFrequency of
			// the requested frequency.
			Macro.setLocal("_frequency", StrUtil.getUpperFrequency(frequency));
		}		
		return 0;
	}
	
	/**
	 * Store variable label, variable notes and series summary
	 * to local macros
	 * @return 0: success, otherwise failed
	**/
	static public int getSeriesSummary (String [] args) {
		// initialize variables
		String seriesid = null;
		String orgseriesid = null;
		String mapseriesid = null;
		String orgvarnames = null;
		String mapvarnames = null;
		String[] sids = null;
		String realstart = null;
		String realend = null;
		String var_tmp = null;
		String new_var_tmp = null;
		String sid_tmp = null;
		String date_tmp = null;
		// These hold the highest and lowest getFrequencyIndex values seen. They leave through
		// getFrequencyString as the _hfreq and _lfreq locals.
		int freqmax = 0;      // highest frequency
		int freqmin = 0;      // lowest frequency
		int freqtmp = 0;
		int scount = 0;
		int varcount = 0;
		long obscount = 0;
		int  varcounter = 0;
		Vector<Series> vSeries = null;		
		boolean isfred = false;
		boolean isfredlong = false;
		
		Series series = null;
		int ret = 0;
		String series_title = null;
		String freqlist = null;
		int vsize = 0;
		
		// All work below runs only when the dataset has observations. With none, the locals are
		// written with freqlist still null and both frequency indexes at 0.
		varcount = Data.getVarCount();
		obscount = Data.getObsTotal();
		
		// if there is no data in stata, do nothing
		if (obscount > 0) {
			
			// get series id contained in the data
			seriesid = Macro.getLocal("_sortlist");
			// _sortlist gives the ids in dataset order, _uniqseries the ids as requested, and
			// _uniqseries_var the list processSeries derived from them. remapSeries takes the last
			// two plus a name and returns the id that is sent to _getSeries2.
			seriesid = StrUtil.removeQuotes(seriesid);
			orgseriesid = Macro.getLocal("_uniqseries");
			orgseriesid = StrUtil.removeQuotes(orgseriesid);
			mapseriesid = Macro.getLocal("_uniqseries_var");
			mapseriesid = StrUtil.removeQuotes(mapseriesid);
			sids = seriesid.split(" ");	
		
			var_tmp = Macro.getLocal("_fred");
			if (Integer.parseInt(var_tmp) != 0) {
				isfred = true;
			}
			var_tmp = Macro.getLocal("_fredlong");
			if (Integer.parseInt(var_tmp) != 0) {
				isfredlong = true;
			}
			
			// retrieve series metadata to the vector vSeries
			vSeries = new Vector<Series>();		
			freqlist = "";
			
			// _getSeries2 appends each series' metadata to vSeries, and the newest entry is read
			// back at size minus one. Three layouts are handled: neither flag set (wide data with
			// one variable per vintage date), _fred alone, and _fredlong. With _fredlong, metadata
			// is fetched here only when _fred is also set.
			for(int i=0; i<sids.length; i++){
				if (SFIToolkit.pollstd() != 0) {
					_clearData();
					return 1;
				}
				
				sid_tmp = StrUtil.removeQuotes(sids[i]);
				if (!isfredlong) {
					if (!isfred) {
						varcounter = 0;
						// Data variables start at index 3, and each is named for its series
						// followed by _YYYYMMDD. Variables of one series are expected to sit
						// together, so once a series has matched, the first non-matching name ends
						// the scan.
						for (int j=3; j<=varcount; j++) {
							var_tmp = Data.getVarName(j);
							if(StrUtil.sidStartWith(sid_tmp, var_tmp)) {
								varcounter++;
								// variable names end in _YYYYMMDD
								int upos = var_tmp.lastIndexOf("_");
								// The date is cut from the 8 characters after the last underscore.
								// GDP_20200115 has upos 3 and gives 2020-01-15, which serves as
								// both ends of a one-day realtime window.
								realstart = var_tmp.substring(upos + 1, upos+5);
								realstart = realstart + "-" + var_tmp.substring(upos + 5, upos+7);							
								realstart = realstart + "-" + var_tmp.substring(upos + 7, upos+9);							
								realend = realstart;
								
								// Before any entry exists, the first successful fetch seeds both
								// freqmin and freqmax; every later fetch can only widen that
								// range.
								if (vSeries.size() >= 1) {	
									_getSeries2(StrUtil.remapSeries(orgseriesid, mapseriesid, sid_tmp), realstart, realend, true, vSeries);
									vsize = vSeries.size();
									if (vsize < 1) {
										continue;
									}
									series = vSeries.get(vsize-1); 
									freqtmp = StrUtil.getFrequencyIndex(series.getFrequency());								
									if (freqmax < freqtmp) {
										freqmax = freqtmp;
									}
									if (freqmin > freqtmp) {
										freqmin = freqtmp;
									}																	
								}
								else {
									_getSeries2(StrUtil.remapSeries(orgseriesid, mapseriesid, sid_tmp), realstart, realend, true, vSeries);
									vsize = vSeries.size();
									if (vsize < 1) {
										continue;
									}
									series = vSeries.get(vsize-1);
									freqtmp = StrUtil.getFrequencyIndex(series.getFrequency());
									freqmin = freqtmp;							
									freqmax = freqtmp;									
								}
								// Each series enters freqlist once, as ID,Frequency;, on its first
								// matching variable, although metadata is fetched for every
								// vintage variable of that series.
								if (varcounter == 1) {
									freqlist = freqlist + sid_tmp + "," 
										+ series.getFrequency() + ";";
								}						
							}
							else {
								if (varcounter >= 1) {
									break;
								}							
							}
						}
					}
					else {							
						// Wide data: one request per series with no realtime window. The series at
						// index 0 seeds the frequency range, and later ones widen it.
						_getSeries2(StrUtil.remapSeries(orgseriesid, mapseriesid, sid_tmp), null, null, true, vSeries);					
						vsize = vSeries.size();
						if (vsize >= 1) {
							series = vSeries.get(vsize-1);
							freqlist = freqlist + sid_tmp + "," 
								+ series.getFrequency() + ";";
							freqtmp = StrUtil.getFrequencyIndex(series.getFrequency());		
							
							if (i == 0) {
								freqmin = freqtmp;							
								freqmax = freqtmp;
							}
							else {
								if (freqmax < freqtmp) {
									freqmax = freqtmp;
								}
								if (freqmin > freqtmp) {
									freqmin = freqtmp;
								}
							}
						}					
					}
				}
				else {
					if (isfred) {
						// In long data with _fred also set, the id from _sortlist is used
						// directly, without remapSeries.
						_getSeries2(sid_tmp, null, null, true, vSeries);					
						vsize = vSeries.size();
						if (vsize >= 1) {
							series = vSeries.get(vsize-1);
							freqlist = freqlist + sid_tmp + "," 
								+ series.getFrequency() + ";";
							freqtmp = StrUtil.getFrequencyIndex(series.getFrequency());		
							
							if (i == 0) {
								freqmin = freqtmp;							
								freqmax = freqtmp;
							}
							else {
								if (freqmax < freqtmp) {
									freqmax = freqtmp;
								}
								if (freqmin > freqtmp) {
									freqmin = freqtmp;
								}
							}
						}	
					}
				}
			}
			
			// build orginal var names
			orgvarnames = "";
			mapvarnames = "";
			scount = 0;
						
			// Outside long format, every variable from index 3 on is recorded in orgvarnames and,
			// under its final name, in mapvarnames. These two parallel space-separated lists later
			// feed reprocessFreq. Names starting with _VAR_ are renamed var_ plus their index, so
			// variable 7 becomes var_7.
			if (!isfredlong) {
			for (int j=3; j<=varcount; j++){
				 // check break key
				if (SFIToolkit.pollstd() != 0) {
					_clearData();
					return 1;
				}	
				var_tmp = Data.getVarName(j);
				orgvarnames = orgvarnames + var_tmp + " ";
				
				if (var_tmp.startsWith("_VAR_")) {
					new_var_tmp = "var_" + j;
					mapvarnames = mapvarnames + "var_" + j + " ";
					Data.renameVar(j, new_var_tmp);
				}
				else {
					new_var_tmp = var_tmp;
					mapvarnames = mapvarnames + new_var_tmp + " ";
				}
				
				if (isfred) {					
					// The search starts at scount, one past the last match, which relies on
					// vSeries and the variables sharing one order. A variable whose remapped name
					// equals a series id gets that series' metadata as characteristics and its
					// title as label.
					for (int i=scount; i<vSeries.size(); i++) {
						series = vSeries.get(i);
						if (series.getId().equals(StrUtil.remapSeries(orgseriesid, mapseriesid, var_tmp))) {						
							Characteristic.setVariableChar(new_var_tmp, "Notes", series.getNotes());
							Characteristic.setVariableChar(new_var_tmp, "Last_Updated", series.getLast_updated());
							Characteristic.setVariableChar(new_var_tmp, "Units", series.getUnits());
							Characteristic.setVariableChar(new_var_tmp, "Frequency", series.getFrequency());
							Characteristic.setVariableChar(new_var_tmp, "Date_Range", series.getObservation_start() + 
									" to " + series.getObservation_end());
							Characteristic.setVariableChar(new_var_tmp, "Seasonal_Adjustment", series.getSeasonal_adjustment());
							Characteristic.setVariableChar(new_var_tmp, "Release", series.getRelease());
							Characteristic.setVariableChar(new_var_tmp, "Source", series.getSource());
							Characteristic.setVariableChar(new_var_tmp, "Series_ID", series.getId());
							series_title = series.getTitle();
							Characteristic.setVariableChar(new_var_tmp, "Title", series_title);
							// truncated label										
							if (series_title.length() > 80) {
								series_title = series_title.substring(0, 76) + "..";										
							}
							Data.setVarLabel(j, series_title);
							scount = i + 1;
						}
					}
				}
				//saving with vintage
				else {
					// Wide vintage variables split at the last underscore into a series name and a
					// date. The first vSeries entry for that series whose realtime window contains
					// the date supplies the characteristics, and the label becomes id_date.
					int upos = var_tmp.lastIndexOf("_");
					sid_tmp = var_tmp.substring(0, upos);
					date_tmp =var_tmp.substring(upos + 1);
					for (int i=scount; i<vSeries.size(); i++) {						
						series = vSeries.get(i);
						if (series.getId().equals(StrUtil.remapSeries(orgseriesid, mapseriesid, sid_tmp))) {
							if(StrUtil.checkDateBetween(date_tmp, series.getRealtime_start(), series.getRealtime_end())) {
								Characteristic.setVariableChar(new_var_tmp, "Notes", series.getNotes());
								Characteristic.setVariableChar(new_var_tmp, "Last_Updated", series.getLast_updated());
								Characteristic.setVariableChar(new_var_tmp, "Units", series.getUnits());
								Characteristic.setVariableChar(new_var_tmp, "Frequency", series.getFrequency());
								Characteristic.setVariableChar(new_var_tmp, "Date_Range", series.getObservation_start() + 
										" to " + series.getObservation_end());
								Characteristic.setVariableChar(new_var_tmp, "Seasonal_Adjustment", series.getSeasonal_adjustment());
								Characteristic.setVariableChar(new_var_tmp, "Release", series.getRelease());
								Characteristic.setVariableChar(new_var_tmp, "Source", series.getSource());
								Characteristic.setVariableChar(new_var_tmp, "Series_ID", series.getId());
								series_title = series.getTitle();
								Characteristic.setVariableChar(new_var_tmp, "Title", series_title);
								// truncated label										
								if (series_title.length() > 80) {
									series_title = series_title.substring(0, 76) + "..";										
								}
								Data.setVarLabel(j, series.getId() + "_" +date_tmp);	
								break;
							}
							else {
								// Entries that fail either test advance scount, so later variables
								// never revisit them. A matching entry does not advance it, so the
								// next variable starts from that same entry.
								scount++;
							}										
						}
						else {
							scount++;
						}
					}
				}
			}
			}
		
			ret = 0;		
		
			// save fredlong data into dataset
			if (isfredlong && !isfred){
				// Long format gets ten metadata variables appended after the existing ones.
				// varcounter keeps the index of the last original variable, so row i stores its
				// ten values at varcounter+1 to varcounter+10, in the order the variables were
				// added.
				freqlist = "";
				freqmax = 0;
				freqmin = 0;
				ret += Data.addVarStr("title", 128);
				ret += Data.addVarStr("source", 50);
				ret += Data.addVarStr("release", 100);
				ret += Data.addVarStr("seasonal_adjustment", 50);
				ret += Data.addVarStr("obs_start", 10);
				ret += Data.addVarStr("obs_end", 10);
				ret += Data.addVarStr("frequency", 20);
				ret += Data.addVarStr("units", 50);
				ret += Data.addVarStr("last_updated", 25);
				ret += Data.addVarStrL("notes");	
				varcounter = varcount;
				varcount++;
				ret  += Data.setVarFormat(varcount, "%-128s");
				varcount++;
				ret  += Data.setVarFormat(varcount, "%-50s");
				varcount++;
				ret  += Data.setVarFormat(varcount, "%-100s");
				varcount++;
				ret  += Data.setVarFormat(varcount, "%-50s");
				varcount++;
				ret  += Data.setVarFormat(varcount, "%-10s");
				varcount++;
				ret  += Data.setVarFormat(varcount, "%-10s");
				varcount++;
				ret  += Data.setVarFormat(varcount, "%-20s");
				varcount++;
				ret  += Data.setVarFormat(varcount, "%-25s");
				varcount++;
				ret  += Data.setVarFormat(varcount, "%-50s");
				varcount++;
				String id1 = null;
				String id2 = null;
				String rstart1 = null;
				String rstart2 = null;
				String rend1 = null;
				String rend2 = null;
				String title1 = null;
				String title2 = null;
				String src1 = null;
				String src2 = null;
				String rls1 = null;
				String rls2 = null;
				String sa1 = null;
				String sa2 = null;
				String ostart1 = null;
				String ostart2 = null;
				String oend1 = null;
				String oend2 = null;
				String freq1 = null;
				String freq2 = null;
				String units1 = null;
				String units2 = null;
				String lupdate1 = null;
				String lupdate2 = null;
				String notes1 = null;
				String notes2 = null;
				
				// Rows are visited in order. A request is made only when the id or the realtime
				// window, read from variables 1, 4 and 5, differs from the previous row; otherwise
				// the cached metadata is copied. Forty consecutive rows of one series in one
				// window cost a single request.
				for (long i =1L ; i <= obscount; i++) {			
					// check break key
					if (SFIToolkit.pollstd() != 0) {
						_clearData();
						return 1;
					}
									
					id1 = Data.getStr(1, i);
					rstart1 = Data.getStr(4, i);
					rend1 = Data.getStr(5, i);
					
					if (i != 1L) {			
						// reuse metadata of the previous observation when the series and realtime period match
						if (id1.equals(id2) && rstart1.equals(rstart2) &&
								rend1.equals(rend2)) {
							title2 = title1;
							src2 = src1;
							rls2 = rls1;
							sa2 = sa1;
							ostart2 = ostart1;
							oend2 = oend1;
							freq2 = freq1;
							units2 = units1;
							lupdate2 = lupdate1;
							notes2 = notes1;
						}
						else {					
							_getSeries2(id1, 
									rstart1, rend1, 
									true, vSeries);						
							vsize = vSeries.size();
							// vsize counts every entry gathered so far, so this skips rows only
							// while no fetch has succeeded yet. A skipped row gets no metadata,
							// and id2 stays unchanged for the next row.
							if (vsize < 1) {
								continue;
							}
							series = vSeries.get(vsize-1);
							title1 = title2 = series.getTitle();
							src1 = src2 = series.getSource();
							rls1 = rls2 = series.getRelease();
							sa1 = sa2 = series.getSeasonal_adjustment();
							ostart1 = ostart2 = series.getObservation_start();
							oend1 = oend2 = series.getObservation_end();
							freq1 = freq2 = series.getFrequency();
							units1 = units2 = series.getUnits();
							lupdate1 = lupdate2 = series.getLast_updated();
							notes1 = notes2 = series.getNotes();
							
							// freqlist gains an ID,Frequency; pair for every new combination of id
							// and window. The frequency range is widened only when the id itself
							// changes.
							freqlist = freqlist + id1 + "," + freq1 + ";";
							
							freqtmp = StrUtil.getFrequencyIndex(freq1);		
							if (!id1.equals(id2)) {
								if (freqmax < freqtmp) {
									freqmax = freqtmp;
								}
								if (freqmin > freqtmp) {
									freqmin = freqtmp;
								}	
							}							
						}	
					}
					else {
						_getSeries2(id1, rstart1, rend1, 
								true, vSeries);
						vsize = vSeries.size();
						if (vsize < 1) {
							continue;
						}
						series = vSeries.get(vsize-1);
						title1 = title2 = series.getTitle();
						src1 = src2 = series.getSource();
						rls1 = rls2 = series.getRelease();
						sa1 = sa2 = series.getSeasonal_adjustment();
						ostart1 = ostart2 = series.getObservation_start();
						oend1 = oend2 = series.getObservation_end();
						freq1 = freq2 = series.getFrequency();
						units1 = units2 = series.getUnits();
						lupdate1 = lupdate2 = series.getLast_updated();
						notes1 = notes2 = series.getNotes();	
						freqlist = freqlist + id1 + "," + freq1 + ";";
						freqtmp = StrUtil.getFrequencyIndex(freq1);
						
						freqmin = freqtmp;							
						freqmax = freqtmp;
					}
					// Counting again from varcounter on every row puts the title in the first
					// added variable and the notes in the tenth.
					varcount = varcounter;
					varcount++;
					ret +=Data.storeStr(varcount, i, title2);
					varcount++;
					ret +=Data.storeStr(varcount, i, src2);
					varcount++;
					ret +=Data.storeStr(varcount, i, rls2);
					varcount++;
					ret +=Data.storeStr(varcount, i, sa2);
					varcount++;
					ret +=Data.storeStr(varcount, i, ostart2);
					varcount++;
					ret +=Data.storeStr(varcount, i, oend2);
					varcount++;
					ret +=Data.storeStr(varcount, i, freq2);
					varcount++;
					ret +=Data.storeStr(varcount, i, units2);
					varcount++;
					ret +=Data.storeStr(varcount, i, lupdate2);
					varcount++;
					ret +=Data.storeStr(varcount, i, notes2);
					varcount ++;
					
					id2 = id1;
					rstart2 = rstart1;
					rend2 = rend1;
					// Store failures only produce a debug message, and the method still returns 0.
					// Because ret keeps accumulating, once one store fails the message repeats on
					// every later row.
					if (ret > 0) {
						SFIToolkit.errorDebug("failed to retrieve metadata\n");					
					}
				}	
			}
		}
		
		if (!isfredlong) {
			if (freqlist != null && freqlist.length() > 0){
				// Wide data rewrites freqlist through reprocessFreq, using the original and
				// renamed variable lists built above. Long data keeps freqlist exactly as built.
				freqlist = StrUtil.reprocessFreq(orgvarnames, mapvarnames, freqlist, isfred);
			}
		}
		Macro.setLocal("_freqlist", freqlist);		
		
		// return highest and lowest frequency		
		Macro.setLocal("_hfreq", StrUtil.getFrequencyString(freqmax));		
		Macro.setLocal("_lfreq", StrUtil.getFrequencyString(freqmin));
		
		// Hands whatever ERR_SERIES holds, such as ids getSeriesObservations could not load, to
		// the _failseries local, then clears it.
		Macro.setLocal("_failseries", ERR_SERIES.trim());
		ERR_SERIES = "";
		return 0;
	}
	
	/**
	 * get series search tag result 
	**/
	public static int _getSeriesSearchTag (String search_text, Long limit, Long offset, 
			String order_by, String sort_order, String tag_names) {
		// initialize variables
		SeriesUrl su = new SeriesUrl();
		FredXmlParser fxp = new FredXmlParser();
		String url = null;
		String file = null;
		int ret = 0;	
		
		// get series search results, set mode
		if (tag_names == null) {
			// Without tag names the search-tag request mode is used; with tag names the
			// related-tag mode is used, which setTag_names below then fills.
			su.searchSearchTag();
			if (FRED_DEBUG == 0) {
				if (su.setApi_key() != 0) {
					return ERR_NO_API_KEY;		
				}
			}
		}
		else {
			su.searchRelatedTag();
			if (FRED_DEBUG == 0) {
				if (su.setApi_key() != 0) {
					return ERR_NO_API_KEY;		
				}
			}
		}
		
		
		// set main parameter
		// check if search text is valid
		if (search_text.length() == 0) {
			return 198;			
		}
		
		su.setSeries_Search_text(search_text);
		// A limit outside 1 to 1000 is left off the URL; getSeriesSearch passes 1000 here.
		if (limit > 0 & limit <= 1000L) {
			su.setLimit(limit);	
		}
		
		if (order_by != null) {
			order_by = order_by.toLowerCase();
			su.setOrder_by(order_by);
		} 		
		if (sort_order != null) {
			sort_order = sort_order.toLowerCase();
			// Only a non-ascending order is written to the URL; asc is left off.
			if (!sort_order.equals("asc")) {
				su.setSortOrder(sort_order);
			}
		}
		
		if (tag_names != null) {
			su.setTag_names(tag_names);
		}		
		
		// An offset of 0 is not sent.
		if (offset != 0) {
			su.setOffset(offset);
		}
		// rebuild url
		url = su.rebuild();
		// precheck
		if (url.length() == 0) {
			return 198;				
		}
		// in DEBUG mode, save file to the current wkdir
		if (FRED_DEBUG == 0 ) {
			file = SFIToolkit.getTempFile();
		}
		else {			
			file = "SeariesSearchTag.xml";
			file = SFIToolkit.getWorkingDir() + "/" + file ;
		}	
		
		// retrieve xml file
		ret = su.downloadXml(url, file);
		if(ret > 0) {
			return ret ;
		}			
		// Positive codes from the download above or from ParseTags, such as NO_TAG, go back to
		// getSeriesSearch, which turns them into messages.
		ret = fxp.ParseTags(file, 2);		
		return ret;		
	}
	
	/**
	 * Support function for command getserieseearch
	**/
	public static int _getSeriesSearch (String search_text, 
				String search_type, 
				String realtime_start, String realtime_end,
				Long limit, Long offset, 
				String order_by, String sort_order,
				String tag_names, String exclude_tag_names,
				String ssave, boolean detail) {
		// initialize constants
		SeriesUrl su = new SeriesUrl();
		FredXmlParser fxp = new FredXmlParser();
		String url = null;
		String file = null;
		int ret = 0;
		// The offset of the page being fetched in paging mode; it grows by 1000 after each page.
		Long begin_sid = 0L;
		String url_limit = null;
		int rc = 0;
		
		// get series search results, set mode
		su.searchSearch();
		// prechecking
		if (FRED_DEBUG == 0) {
			if (su.setApi_key() != 0) {
				return ERR_NO_API_KEY;		
			}
		}	
		
		// set main parameter
		// check if search text is valid
		if (search_text.length() == 0) {
			return 198;			
		}
				
		su.setSearch_text(search_text);
		// A given search_type must pass checkSearchType; a positive result gives 198 before any
		// request.
		if (search_type != null) {
			if(StrUtil.checkSearchType(search_type) > 0) {
				return 198;
			}
			else {
				su.setSearch_type(search_type);
			}
		}
		
		if (realtime_start != null) {
			su.setRealtime_start(realtime_start);
		}
		if (realtime_end != null) {
			su.setRealtime_end(realtime_end);				
		}
		
		if (limit > 0 & limit <= 1000L) {
			su.setLimit(limit);	
		}
		
		if (order_by != null) {
			order_by = order_by.toLowerCase();
			su.setOrder_by(order_by);
		}
		if (sort_order != null) {
			sort_order = sort_order.toLowerCase();
			if (!sort_order.equals("asc")) {
				su.setSortOrder(sort_order);
			}
		}
		
		if (tag_names != null) {
			su.setTag_names(tag_names);
		}
		
		if (exclude_tag_names != null) {
			su.setExclude(exclude_tag_names);
		}
		
		// in DEBUG mode, save file to the current wkdir
		if (FRED_DEBUG == 0 ) {
			file = SFIToolkit.getTempFile();
		}
		else {			
			file = "SeariesSearch_debug.xml";
			file = SFIToolkit.getWorkingDir() + "/" + file ;
		}	
		
		// A limit of 1 to 1000 means one request, honouring offset. Any other limit, such as the 0
		// passed by getSeriesSearch, pages through every match.
		if (limit > 0L & limit <= 1000L) {
			if (offset != 0) {
				su.setOffset(offset);
			}
			// rebuild url
			url = su.rebuild();
			// precheck
			if (url.length() == 0) {
				return 198;				
			}		
			// in regular mode, retrieve xml file
			// in DEBUG, no need to download once again
			if (FRED_DEBUG == 0) {
				ret = su.downloadXml(url, file);
				if(ret > 0) {
					return ret ;
				}	
			}
			ret = fxp.ParseSeries1(file, false, ssave, 0L, false, false, detail, FRED_DEBUG);
			if (ret > 0) {
				return ret;
			}
		}		
		else {
			// page through the results 1000 at a time while the parser asks for more
			do {				
				// Paging appends offset by hand to a freshly rebuilt URL, giving offsets 0, 1000,
				// 2000 over three pages. ParseSeries1 receives the page's start and the paging
				// flag, and returning -1 asks for another page. A positive result ends the method
				// with that code; any other result ends the loop with 0.
				url_limit = su.rebuild() + "&";
				offset = begin_sid;
				url_limit = url_limit + "offset=" + offset;
				// precheck
				if (url_limit.length() == 0) {
					return 198;				
				}		
				// in regular mode, retrieve xml file
				// in DEBUG, no need to download once again
				if (FRED_DEBUG == 0) {
					ret = su.downloadXml(url_limit, file);
					if(ret > 0) {
						return ret ;
					}	
				}
				
				// parse xml
				ret = fxp.ParseSeries1(file, false, ssave, begin_sid, true, false, detail, FRED_DEBUG);
				if (ret > 0) {
					return ret;
				}
				
				begin_sid = begin_sid + 1000L;
				
				// check break key
				rc = SFIToolkit.pollstd();
				// Break is polled between pages, and its nonzero value is returned unchanged.
				if (rc != 0) {
					return rc;
				}				
			}while (ret == -1);      			
		}
		return 0;
	}
	
	public static int getSeriesSearch(String[] args) {							
		// initialize variables
		String searchtext = null;
		String searchtype = null;
		String sort = null;
		String [] sortstr = null;
		int sortlen = 0;
		String orderby = null;
		String sortorder = null;
		String tags = null;
		int ret = 0;
		String ssave = null;
		boolean detail = false;
		boolean tagfilter = false;
		
		// precheck		
		if (args.length != 7) {
			// Seven arguments: search text, search-type flag, sort spec, tag names, tag-search
			// flag, detail flag and save target. An empty string means the option was not given.
			return 198;
		}
		
		// get arguments
		searchtext = StrUtil.removeQuotes(args[0]);
		searchtype = StrUtil.removeQuotes(args[1]);
		if (searchtype.length() == 0) {
			searchtype = null;
		}
		else {
			// Any non-empty type argument selects the series_id search type; its text is not
			// otherwise used.
			searchtype = "series_id";
		}
		sort = StrUtil.removeQuotes(args[2]);
		tags = StrUtil.removeQuotes(args[3]);
		if (tags.length() == 0) {
			tags = null;
		}
		
		if (StrUtil.removeQuotes(args[4]).length() != 0) {
			tagfilter = true;
		}
		if (StrUtil.removeQuotes(args[5]).length() != 0) {
			detail = true;
		}
		
		ssave = StrUtil.removeQuotes(args[6]);
		if (ssave.length() == 0) {
			ssave = null;
		}
		
		if (sort.length() == 0) {
			orderby = null;
			sortorder = null;
		}
		else {		
			// sort() takes a field or a field and an order separated by a comma; three or more
			// parts are rejected. The field is expanded from its abbreviation by getOrderByInAbbr.
			sortstr = sort.split(",");
			sortlen = sortstr.length;
			if (sortlen >=3) {
				SFIToolkit.errorln("option {bf:sort()} incorrectly specified");				
				return 198;
			}
			
			orderby = StrUtil.getOrderByInAbbr(sortstr[0].trim());

			// With no order given, popularity, last_updated and series_count sort descending and
			// every other field ascending.
			if (sortlen == 1) {
				if (orderby.equals("popularity") || orderby.equals("last_updated") ||
						orderby.equals("series_count")) {
					sortorder = "desc";	
				}
				else {
					sortorder = "asc";
				}
			}
			else {
				sortorder = sortstr[1].trim();
				// Order words are accepted from ascend or descend up to the full word, so descendi
				// means desc. The short forms desc and asc are themselves rejected here.
				if (sortorder.equals("descend") || sortorder.equals("descendi")
						|| sortorder.equals("descendin") || sortorder.equals("descending")) {
					sortorder = "desc";
				}
				else if (sortorder.equals("ascend") || sortorder.equals("ascendi")
						|| sortorder.equals("ascendin") || sortorder.equals("ascending")) {
					sortorder = "asc";
				}
				else {
					SFIToolkit.errorln("option {bf:sort()} incorrectly specified");				
					return 198;
				}
			}
			// check order by
			if (!tagfilter) {
				// The field is checked with checkOrderby category 3 for series searches and
				// category 5 for tag searches.
				if (StrUtil.checkOrderby(orderby, 3) > 0) {
					SFIToolkit.errorln("option {bf:sort()} incorrectly specified");				
					return 198;
				}
			}
			else {
				if (StrUtil.checkOrderby(orderby, 5) > 0) {
					SFIToolkit.errorln("option {bf:sort()} incorrectly specified");				
					return 198;
				}				
			}
		}
				
		if (!tagfilter) {
			if (orderby == null) {
				// Series search defaults to popularity, descending. Passing limit 0 makes
				// _getSeriesSearch page through all matches.
				orderby = "popularity";
				sortorder = "desc";
			}			
			// get procedure
			ret = _getSeriesSearch(searchtext, searchtype, null, null, 0L, 0L, 
					orderby, sortorder, tags, null, ssave, detail);
			
			// Listed positive codes get a message and a Stata code. An unlisted positive code
			// falls through, and the method returns 0.
			if (ret > 0) {
				if (ret == NO_SERIES) {
					SFIToolkit.errorln("no matching series found");
					return 498;
				}
				else if (ret == ERR_BREAK) {
					return 1;
				}
				else if (ret == ERR_API_KEY) {
					SFIToolkit.errorln("FRED key is invalid");
					return 198;										
				}
				else if (ret == ERR_NO_API_KEY) {
					SFIToolkit.errorln("a FRED key is required");
					SFIToolkit.errorln("{p 4 4 2}See {helpb import fred:set fredkey} for details.{p_end}");
					return 198;
				}
				else if (ret == ERR_IO) {
					SFIToolkit.errorln("I/O error");
					return 691;						
				}	
				else if (ret == ERR_TOO_MANY_REQUESTS) {
					SFIToolkit.errorln("too many requests");
					return 691;	
				}
				else if (ret == ERR_TIMEOUT) {
					SFIToolkit.errorln("connection time out");
					return 2;	
				}
				else if (ret == ERR_TOO_MANY_TAGS) {
					SFIToolkit.errorln("at most 5 tags can be specified in option {bf:tags()}");
					return 198;	
				}
			}					
		}
		else {
			if (orderby == null) {
				// Tag search defaults to series_count, descending, and asks for 1000 tags in one
				// request.
				orderby = "series_count";
				sortorder = "desc";
			}	
			// get procedure		
			ret = _getSeriesSearchTag(searchtext, 1000L, 0L, 
					orderby, sortorder, tags);			
			if (ret > 0) {
				if (ret == NO_TAG) {
					SFIToolkit.errorln("no tags found");
					return 498;
				}
				else if (ret == ERR_BREAK) {
					return 1;
				}
				else if (ret == ERR_API_KEY) {					
					SFIToolkit.errorln("FRED key is invalid");
					return 198;										
				}
				else if (ret == ERR_NO_API_KEY) {
					SFIToolkit.errorln("a FRED key is required");
					SFIToolkit.errorln("{p 4 4 2}See {helpb import fred:set fredkey} for details.{p_end}");
					return 198;					
				}
				else if (ret == ERR_IO) {
					SFIToolkit.errorln("I/O error");
					return 691;						
				}	
				else if (ret == ERR_TOO_MANY_REQUESTS) {
					SFIToolkit.errorln("too many requests");
					return 691;
				}
				else if (ret == ERR_TIMEOUT) {
					SFIToolkit.errorln("connection time out");
					return 2;						
				}
				else if (ret == ERR_TOO_MANY_TAGS) {
					SFIToolkit.errorln("at most 5 tags can be specified in option {bf:tags()}");
					return 198;	
				}
			}				
		}		
		return 0;
	}	
	
	/**
	 * Requests the child-category mode for category_id, downloads the reply and lets
	 * ParseCategory2 fill vCategory. It returns 198 for a negative id or an empty URL, a positive
	 * download code unchanged, and otherwise the parser's result.
	 */
	public static int _getCategoryChildren2 (Long category_id, Vector<Category> vCategory) {
		// initialize variables
		CategoryUrl cu = new CategoryUrl();
		FredXmlParser fxp = new FredXmlParser();
		String url = null;
		String file = null;
		int ret = 0;
		
		// precheck
		cu.searchChild();
		cu.setApi_key();
		// A negative id is rejected before any URL is built.
		if (category_id < 0) {
			return 198;
		}
		
		// rebuild url
		cu.setCategory_id(category_id);
		url = cu.rebuild();
		// precheck
		if (url.length() == 0) {
			return 198;				
		}
		
		// in DEBUG mode, save file to the current wkdir
		if (FRED_DEBUG == 0 ) {
			file = SFIToolkit.getTempFile();
		}
		else {			
			file = "CategoryChild_" + category_id + ".xml";
			file = SFIToolkit.getWorkingDir() + "/" + file ;
		}	
		
		// retrieve xml file
		ret = cu.downloadXml(url, file);
		if (ret > 0) {
			return ret;
		}
		ret = fxp.ParseCategory2(file, vCategory);
		return ret;		
	}	
	
	/**
	 * Same flow as _getCategoryChildren2, but in the related-category mode, with its own debug
	 * file name.
	 */
	public static int _getCategoryRelated2 (Long category_id, Vector<Category> vCategory) {
		// initialize variables
		CategoryUrl cu = new CategoryUrl();
		FredXmlParser fxp = new FredXmlParser();
		String url = null;
		String file = null;
		int ret = 0;
		
		// precheck
		cu.searchRelated();
		cu.setApi_key();		
		if (category_id < 0) {
			return 198;
		}
		
		// rebuild url
		cu.setCategory_id(category_id);
		url = cu.rebuild();
		// precheck
		if (url.length() == 0) {
			return 198;				
		}
		
		// in DEBUG mode, save file to the current wkdir
		if (FRED_DEBUG == 0 ) {
			file = SFIToolkit.getTempFile();
		}
		else {			
			file = "CategoryRelated_" + category_id + ".xml";
			file = SFIToolkit.getWorkingDir() + "/" + file ;
		}	
		
		// retrieve xml file
		ret = cu.downloadXml(url, file);
		if (ret > 0) {
			return ret;
		}
		ret = fxp.ParseCategory2(file, vCategory);
		return ret;		
	}
	
	/**
	 * Returns a long. Invalid input (a negative id, an order_by that fails checkOrderby category
	 * 1, or an empty URL) gives 0, a download failure gives its code negated, and success gives
	 * ParseSeries2's result. The limit is sent only in the range 1 to 1000.
	 */
	public static long _getCategorySeries2 (Long category_id, Long limit, Long offset,
			String order_by, String sort_order, String tag_names, Vector<Series> vSeries) {	
		// initialize variables
		CategoryUrl cu = new CategoryUrl();
		FredXmlParser fxp = new FredXmlParser();
		String url = null;
		String file = null;
		long ret = 0;
		
		// precheck
		cu.searchSeries();
		cu.setApi_key();		
		if (category_id < 0) {
			return 0;
		}
		
		// rebuild url
		cu.setCategory_id(category_id);
		
		if (limit > 0L & limit <= 1000L) {
			cu.setLimit(limit);
		}
		if (order_by != null) {
			if (StrUtil.checkOrderby(order_by, 1) > 0) {
				return 0;
			}
			cu.setOrder_by(order_by);
		}
		if (sort_order != null) {
			sort_order = sort_order.toLowerCase();
			cu.setSortOrder(sort_order);
		}
		if (tag_names != null) {
			cu.setTag_names(tag_names);
		}
		
		if (offset != 0) {
			cu.setOffset(offset);
		}		
		url = cu.rebuild();
		// precheck
		if (url.length() == 0) {
			return 0;				
		}
		
		// in DEBUG mode, save file to the current wkdir
		if (FRED_DEBUG == 0 ) {
			file = SFIToolkit.getTempFile();
		}
		else {			
			file = "CategorySeries_" + category_id + ".xml";
			file = SFIToolkit.getWorkingDir() + "/" + file ;
		}	
		
		// retrieve xml file
		ret = cu.downloadXml(url, file);
		if (ret > 0) {
			return -ret ;
		}
		
		ret = fxp.ParseSeries2(file, false, false, 0, vSeries);
		return ret;	
	}
	
	/**
	 * Uses the category tag mode, or the related-tag mode when tag_names is given. order_by must
	 * pass checkOrderby category 5. Bad input gives 198; otherwise ParseTags2's result is
	 * returned.
	 */
	public static int _getCategoryTag2 (Long category_id, String tag_names, String search_text, 
			Long limit, Long offset, String order_by, String sort_order, Vector<Tag> vTag) {
		// initialize variables
		CategoryUrl cu = new CategoryUrl();
		FredXmlParser fxp = new FredXmlParser();
		String url = null;
		String file = null;
		int ret = 0;
		
		// precheck
		if (tag_names == null) {
			cu.searchTag();
			cu.setApi_key();
		}
		else {
			cu.searchReleatedTag();
			cu.setApi_key();		
		}	
		
		if (tag_names != null) {
			cu.setTag_names(tag_names);
		}
		if (category_id < 0) {
			return 198;
		}
		cu.setCategory_id(category_id);
		if (search_text != null) {
			cu.setSearch_text(search_text);
		}
		// Here 1000 counts as the default: any other limit, such as 500, is added to the URL,
		// while 1000 is not.
		if (limit != 1000L) {
			cu.setLimit(limit);	
		}		
		if (offset != 0) {
			cu.setOffset(offset);
		}
		if (order_by != null) {
			if (StrUtil.checkOrderby(order_by, 5) > 0) {
				return 198;
			}
			cu.setOrder_by(order_by);
		}
		if (sort_order != null) {
			sort_order = sort_order.toLowerCase();
			if (!sort_order.equals("asc")) {
				cu.setSortOrder(sort_order);
			}
		}
		
		// rebuild url
		url = cu.rebuild();
		// precheck
		if (url.length() == 0) {
			return 198;				
		}
		
		// in DEBUG mode, save file to the current wkdir
		if (FRED_DEBUG == 0 ) {
			file = SFIToolkit.getTempFile();
		}
		else {			
			file = "CategoryTag_" + category_id + ".xml";
			file = SFIToolkit.getWorkingDir() + "/" + file ;
		}	
		
		// retrieve xml file
		cu.downloadXml(url, file);
		ret = fxp.ParseTags2(file, vTag);
		return ret;
	}	
	
	
    /**
     * Lists releases into vRelease through ParseRelease2. order_by must pass checkOrderby category
     * 2, and asc and a limit of 1000 are left off the URL.
     */
    public static int _getReleases2(Long limit, Long offset, String order_by, 
    		String sort_order, Vector<Release> vRelease) {
		// initialize variables
		ReleaseUrl ru = new ReleaseUrl();
		FredXmlParser fxp = new FredXmlParser();
		String url = null;
		String file = null;
		int ret = 0;		
    	
		ru.searchReleases();
		ru.setApi_key();
		
		// A limit of 1000 is omitted and any other value is sent.
		if (limit != 1000L) {
			ru.setLimit(limit);	
		}		
		if (offset != 0) {
			ru.setOffset(offset);
		}
		if (order_by != null) {
			if (StrUtil.checkOrderby(order_by, 2) > 0) {
				return 198;
			}
			ru.setOrder_by(order_by);
		}
		if (sort_order != null) {
			sort_order = sort_order.toLowerCase();
			if (!sort_order.equals("asc")) {
				ru.setSortOrder(sort_order);
			}
		}
		
		// rebuild url
		url = ru.rebuild();
		// precheck
		if (url.length() == 0) {
			return 198;				
		}
		
		// in DEBUG mode, save file to the current wkdir
		if (FRED_DEBUG == 0 ) {
			file = SFIToolkit.getTempFile();
		}
		else {			
			file = "Releases.xml";
			file = SFIToolkit.getWorkingDir() + "/" + file ;
		}	
		
		// retrieve xml file
		ret = ru.downloadXml(url, file);
		if(ret > 0) {
			return ret ;
		}	
		
		ret = fxp.ParseRelease2(file, vRelease);
		return ret;
    }    
	
    /**
     * Returns a long: 0 for a rejected order_by (checkOrderby category 6) or an empty URL, a
     * negated download code, or ParseReleaseCalendar2's result. order_by is lower-cased only after
     * the check, and include_dates_with_no_data is sent only when true.
     */
    public static long _getReleaseCalendar2(String realtime_start, String realtime_end,
    		Long limit, Long offset, String order_by, String sort_order, 
    		boolean include_dates_with_no_data, Vector<Release> vRelease) {
		// initialize variables
    	ReleaseUrl ru = new ReleaseUrl();
		FredXmlParser fxp = new FredXmlParser();
		String url = null;
		String file = null;
		long ret = 0;
		
		ru.searchCalendar();
		ru.setApi_key();
		if (realtime_start != null) {
			ru.setRealtime_start(realtime_start);
		}
		if (realtime_end != null) {
			ru.setRealtime_end(realtime_end);
		}		
		// The omitted default here is 10000, so a limit of 1000 is written to the URL for this
		// request.
		if (limit != 10000L) {
			ru.setLimit(limit);	
		}		
		if (offset != 0) {
			ru.setOffset(offset);
		}
		if (order_by != null) {
			if (StrUtil.checkOrderby(order_by, 6) > 0) {
				return 0;
			}
			order_by = order_by.toLowerCase();
			ru.setOrder_by(order_by);
		}
		if (sort_order != null) {
			sort_order = sort_order.toLowerCase();
			if (!sort_order.equals("asc")) {
				ru.setSortOrder(sort_order);
			}
		}
		if (include_dates_with_no_data) {
			ru.setInclude_dates_with_no_data(include_dates_with_no_data);	
		}
		
		// rebuild url
		url = ru.rebuild();
		// precheck
		if (url.length() == 0) {
			return 0;				
		}
		
		// in DEBUG mode, save file to the current wkdir
		if (FRED_DEBUG == 0 ) {
			file = SFIToolkit.getTempFile();
		}
		else {			
			file = "ReleaseCalendar.xml";
			file = SFIToolkit.getWorkingDir() + "/" + file ;
		}	
		
		// retrieve xml file
		ret = ru.downloadXml(url, file);
		if(ret > 0) {
			return -ret ;
		}	
		
		ret = fxp.ParseReleaseCalendar2(file, vRelease);
		return ret;
    }
    
    /**
     * Same contract as _getCategorySeries2, but keyed by release_id: 0 for invalid input, a
     * negated download code, or ParseSeries2's result. order_by is lower-cased after passing
     * checkOrderby category 1.
     */
    public static long _getReleaseSeries2(Long release_id, Long limit, Long offset,
    		String order_by, String sort_order, String tag_names, Vector<Series> vSeries) {
		// initialize variables		
    	ReleaseUrl ru = new ReleaseUrl();
		FredXmlParser fxp = new FredXmlParser();
		String url = null;
		String file = null;
		long ret = 0;
		
		ru.searchSeries();
		ru.setApi_key();
		
    	if (release_id < 0) {
    		return 0;
    	}
    	
    	ru.setRelease_id(release_id);
		
		if (limit > 0L & limit <= 1000L) {
			ru.setLimit(limit);	
		}		
		if (order_by != null) {
			if (StrUtil.checkOrderby(order_by, 1) > 0) {
				return 0;
			}
			order_by = order_by.toLowerCase();
			ru.setOrder_by(order_by);
		}
		if (sort_order != null) {
			sort_order = sort_order.toLowerCase();
			ru.setSortOrder(sort_order);
		}
		if (tag_names != null) {
			ru.setTag_names(tag_names);
		}
		
		if (offset != 0L) {
			ru.setOffset(offset);
		}

		// rebuild url
		url = ru.rebuild();
		// precheck
		if (url.length() == 0) {
			return 0;				
		}
		
		// in DEBUG mode, save file to the current wkdir
		if (FRED_DEBUG == 0 ) {
			file = SFIToolkit.getTempFile();
		}
		else {			
			file = "ReleaseSeries_" + release_id + ".xml";
			file = SFIToolkit.getWorkingDir() + "/" + file ;
		}	
		
		// retrieve xml file
		ret = ru.downloadXml(url, file);
		if(ret > 0) {
			return -ret ;
		}	
		
		ret = fxp.ParseSeries2(file, false, false, 0, vSeries);
		return ret;
    }
        
    /**
     * Uses the release tag mode, or the related-tag mode when tag_names is given. order_by must
     * pass checkOrderby category 5, and the result is ParseTags2's.
     */
    public static int _getReleaseTag2(Long release_id, String tag_names, String search_text, 
			Long limit, Long offset, String order_by, String sort_order, Vector<Tag> vTag) {
		// initialize variables
    	ReleaseUrl ru = new ReleaseUrl();
		FredXmlParser fxp = new FredXmlParser();
		String url = null;
		String file = null;
		int ret = 0;
    	
		if (tag_names == null) {
			ru.searchTag();
			ru.setApi_key();
		}
		else {
			ru.searchReleatedTag();
			ru.setApi_key();
		}		
		
		if (tag_names != null) {
			ru.setTag_names(tag_names);
		}
		if (release_id < 0) {
			return 198;
		}
		ru.setRelease_id(release_id);
		if (search_text != null) {
			ru.setSearch_text(search_text);
		}
		if (limit != 1000L) {
			ru.setLimit(limit);	
		}		
		if (offset != 0) {
			ru.setOffset(offset);
		}
		if (order_by != null) {
			if(StrUtil.checkOrderby(order_by, 5) > 0) {
				return 198;
			}
			ru.setOrder_by(order_by);
		}
		
		if (sort_order != null) {
			sort_order = sort_order.toLowerCase();
			if (!sort_order.equals("asc")) {
				ru.setSortOrder(sort_order);
			}
		}
		
		// rebuild url
		url = ru.rebuild();
		// precheck
		if (url.length() == 0) {
			return 198;				
		}		

		// in DEBUG mode, save file to the current wkdir
		if (FRED_DEBUG == 0 ) {
			file = SFIToolkit.getTempFile();
		}
		else {			
			file = "ReleaseTag_" + release_id + ".xml";
			file = SFIToolkit.getWorkingDir() + "/" + file ;
		}	
		
		// retrieve xml file
		ru.downloadXml(url, file);
		ret = fxp.ParseTags2(file, vTag);
		return ret;
	}
		
	/**
	 * Appends one series' metadata to vSeries through ParseSeries2, optionally for a realtime
	 * window. getSeriesSummary reads the newest entry at the end of the Vector. It returns 0 for
	 * an empty id or URL, and otherwise the parser's result.
	 */
	public static long _getSeries2 (String series_id, String realtime_start, String realtime_end,
			boolean has_full, Vector<Series> vSeries) {
		// initialize variables
		SeriesUrl su = new SeriesUrl();
		FredXmlParser fxp = new FredXmlParser();
		boolean has_real = false;
		String url = null;
		String file = null;
		long ret  = 0;
		
		// precheck
		su.searchSeries();
		su.setApi_key();
		
		// set main parameter
		// check if series id is valid
		if (series_id.length() == 0) {
			return 0;			
		}
		su.setSeries_id(series_id);
			
		// process realtime option
		if(realtime_start !=null) {
			su.setRealtime_start(realtime_start);
			has_real = true;
		}
		if(realtime_end !=null) {
			su.setRealtime_end(realtime_end);
			has_real = true;
		}
		// rebuild url
		url = su.rebuild();
		// precheck
		if (url.length() == 0) {
			return 0;				
		}
		// in DEBUG, save file to the current wkdir
		if (FRED_DEBUG == 0 ) {
			file = SFIToolkit.getTempFile();
		}
		else {			
			// The debug name depends on the id alone, so Series_GDP.xml is read whatever realtime
			// window was asked for.
			file = "Series_" + series_id + ".xml";
			file = SFIToolkit.getWorkingDir() + "/" + file ;
		}
		// in regular mode, retrieve xml file
		// in DEBUG, no need to download once again
		if (FRED_DEBUG == 0) {
			su.downloadXml(url, file);				
		}
			
		//has_full: 		full information required
		ret = fxp.ParseSeries2(file, has_real, has_full, FRED_DEBUG, vSeries);
		return ret;
	}
	
	/**
	 * Vector-filling counterpart of _getSeriesSearchTag: it picks the same search-tag or
	 * related-tag mode, but checks order_by with checkOrderby category 5 and lets ParseTags2 fill
	 * vTag.
	 */
	public static int _getSeriesSearchTag2(String search_text, Long limit, Long offset, 
			String order_by, String sort_order, String tag_names, Vector<Tag> vTag) {
		// initialize variables
		SeriesUrl su = new SeriesUrl();
		FredXmlParser fxp = new FredXmlParser();
		String url = null;
		String file = null;
		int ret = 0;
		
		// precheck
		if (tag_names == null) {
			su.searchSearchTag();
			su.setApi_key();
		}
		else {
			su.searchRelatedTag();
			su.setApi_key();
		}			
		if (search_text.length() == 0) {
			return 198;			
		}
		su.setSeries_Search_text(search_text);
		if (limit > 0 & limit <= 1000L) {
			su.setLimit(limit);	
		}
		
		if (order_by != null) {
			if (StrUtil.checkOrderby(order_by, 5) > 0) {
				return 198;
			}
			su.setOrder_by(order_by);
		} 		
		if (sort_order != null) {
			sort_order = sort_order.toLowerCase();
			if (!sort_order.equals("asc")) {
				su.setSortOrder(sort_order);
			}
		}
		
		if (tag_names != null) {
			su.setTag_names(tag_names);
		}			
		
		if (offset != 0) {
			su.setOffset(offset);
		}		
		// rebuild url
		url = su.rebuild();
		// precheck
		if (url.length() == 0) {
			return 198;				
		}
		
		// in DEBUG mode, save file to the current wkdir
		if (FRED_DEBUG == 0 ) {
			file = SFIToolkit.getTempFile();
		}
		else {			
			file = "SeariesSearchTag.xml";
			file = SFIToolkit.getWorkingDir() + "/" + file ;
		}	
		// retrieve xml file
		su.downloadXml(url, file);
		ret = fxp.ParseTags2(file, vTag);
		return ret;
	}	
	
	/**
	 * Returns a long: 0 for empty text, a rejected search type or a rejected order_by
	 * (checkOrderby category 3), a negated download code, or ParseSeries2's result. Unlike
	 * _getSeriesSearch, it makes a single request without paging.
	 */
	public static long _getSeriesSearch2 (String search_text, String search_type, Long limit, Long offset,
			String order_by, String sort_order, String tag_names, Vector<Series> vSeries) {
		// initialize variables
		SeriesUrl su = new SeriesUrl();
		FredXmlParser fxp = new FredXmlParser();
		String url = null;
		String file = null;
		long ret  = 0;
		
		// precheck
		su.searchSearch();
		su.setApi_key();
		if (search_text.length() == 0) {
			return 0;			
		}
		su.setSearch_text(search_text);
		if (search_type != null) {
			if (StrUtil.checkSearchType(search_type) > 0) {
				return 0;
			}
			su.setSearch_type(search_type);				
		}
		
		if (limit > 0 & limit <= 1000L) {
			su.setLimit(limit);	
		}		
		if (order_by != null) {
			if (StrUtil.checkOrderby(order_by, 3) > 0) {
				return 0;
			}
			su.setOrder_by(order_by);
		}
		if (sort_order != null) {
			sort_order = sort_order.toLowerCase();
			su.setSortOrder(sort_order);
		}
		if (tag_names != null) {
			su.setTag_names(tag_names);
		}
		if (offset != 0) {
			su.setOffset(offset);
		}		
		// rebuild url
		url = su.rebuild();
		// precheck
		if (url.length() == 0) {
			return 0;				
		}
				
		// in DEBUG mode, save file to the current wkdir
		if (FRED_DEBUG == 0 ) {
			file = SFIToolkit.getTempFile();
		}
		else {			
			file = "SeariesSearch.xml";
			file = SFIToolkit.getWorkingDir() + "/" + file ;
		}	
		// retrieve xml file
		ret = su.downloadXml(url, file);
		if(ret > 0) {
			return -ret ;
		}			
		ret = fxp.ParseSeries2(file, false, false, 0, vSeries);
		return ret;
	}
	
	/**
	 * Fills vDate with the series' vintage dates through ParseVintageDates2. getSeriesObservations
	 * takes the first and last entries as the realtime window for vintage _all, so the parser's
	 * ordering decides that window.
	 */
	public static int _getSeriesVintageDates2(String series_id, String realtime_start, String realtime_end, 
			Vector<String> vDate) {
		// initialize variables
		SeriesUrl su = new SeriesUrl();
		FredXmlParser fxp = new FredXmlParser();
		String url = null;
		String file = null;
		int ret = 0;
		
		// precheck
		su.searchVintageDates();
		su.setApi_key();
		if (series_id.length() == 0) {
			return 198;			
		}		 
		su.setSeries_id(series_id);		
		if(realtime_start !=null) {
			su.setRealtime_start(realtime_start);
		}
		if(realtime_end !=null) {
			su.setRealtime_end(realtime_end);
		}
		url = su.rebuild();
		// precheck
		if (url.length() == 0) {
			return 198;				
		}
		
		if (FRED_DEBUG == 0) {
			file = SFIToolkit.getTempFile();
		}
		else {
			file = "SeriesVintageDate" + series_id + ".xml";
			file = SFIToolkit.getWorkingDir() + "/" + file ;
		}
		su.downloadXml(url, file);
		ret = fxp.ParseVintageDates2(file, vDate);
		return ret;		
	}	
	
	/**
	 * Lists sources into vSource. order_by must pass checkOrderby category 4, and a limit of 1000
	 * and asc are left off the URL.
	 */
	public static int _getSources2(Long limit, Long offset, String order_by, 
    		String sort_order, Vector<Source> vSource) {
		// initialize variables
		SourceUrl su = new SourceUrl();
		FredXmlParser fxp = new FredXmlParser();
		String url = null;
		String file = null;
		int ret = 0;
		
		su.searchSources();
		su.setApi_key();
		
		if (limit != 1000L) {
			su.setLimit(limit);	
		}		
		if (offset != 0) {
			su.setOffset(offset);
		}
		if (order_by != null) {
			if (StrUtil.checkOrderby(order_by, 4) > 0) {
				return 198;
			}
			su.setOrder_by(order_by);
		}
		if (sort_order != null) {
			sort_order = sort_order.toLowerCase();
			if (!sort_order.equals("asc")) {
				su.setSortOrder(sort_order);
			}
		}
		
		// rebuild url
		url = su.rebuild();
		// precheck
		if (url.length() == 0) {
			return 198;				
		}
		
		if (FRED_DEBUG == 0) {
			file = SFIToolkit.getTempFile();
		}
		else {
			file = "Sources.xml";						
			file = SFIToolkit.getWorkingDir() + "/" + file ;
		}	
				
		ret = su.downloadXml(url, file);
		if(ret > 0) {
			return ret ;
		}	
		
		ret = fxp.ParseSources2(file, vSource);
		return ret;
	}	
	
	/**
	 * Lists the releases of source_id into vRelease, using the same limit, order and sort rules as
	 * _getReleases2.
	 */
	public static int _getSourceReleases2(Long source_id, Long limit, Long offset, String order_by, 
    		String sort_order, Vector<Release> vRelease){
		// initialize variables
		SourceUrl su = new SourceUrl();
		FredXmlParser fxp = new FredXmlParser();
		String url = null;
		String file = null;
		int ret = 0;
				
		su.searchReleases();
		su.setApi_key();
		su.setSource_id(source_id);	
		
		if (limit != 1000L) {
			su.setLimit(limit);	
		}		
		if (offset != 0) {
			su.setOffset(offset);
		}
		if (order_by != null) {
			if (StrUtil.checkOrderby(order_by, 2) > 0) {
				return 198;
			}
			su.setOrder_by(order_by);
		}
		if (sort_order != null) {
			sort_order = sort_order.toLowerCase();
			if (!sort_order.equals("asc")) {
				su.setSortOrder(sort_order);
			}
		}
		
		// rebuild url
		url = su.rebuild();
		// precheck
		if (url.length() == 0) {
			return 198;				
		}		
		
		if (FRED_DEBUG == 0) {
			file = SFIToolkit.getTempFile();
		}
		else {
			file = "SourceRelease_" + source_id + ".xml";						
			file = SFIToolkit.getWorkingDir() + "/" + file ;
		}	
				
		ret = su.downloadXml(url, file);
		if(ret > 0) {
			return ret ;
		}	
		
		ret = fxp.ParseRelease2(file, vRelease);
		return ret;
	}	
	
	/**
	 * Expects one argument: 1 turns debug mode on and any other integer turns it off. Non-numeric
	 * text makes Integer.parseInt throw NumberFormatException.
	 */
	public static int setFredDebug(String[] args){
		int debugmode = 0;
		// precheck	
		if (args.length != 1) {
			return 198;
		}	
		debugmode = Integer.parseInt(args[0]);
		if (debugmode == 1){
			FRED_DEBUG = 1;
		}
		else {
			FRED_DEBUG = 0;
		}
		return 0;
	}		
	
	/**
	 * Reads _uniqseries and the _fred and _fredlong flags, then converts the id list with
	 * makeSeriesIDS.
	 */
	public static int processSeries (String[] args) {
		String sids = null;
		boolean isfred = false;
		boolean isfredlong = false;
		String tmp = null;		
		sids = Macro.getLocal("_uniqseries");
		sids = StrUtil.removeQuotes(sids);
		
		tmp = Macro.getLocal("_fred");
		if (Integer.parseInt(tmp) != 0) {
			isfred = true;
		}
		tmp = Macro.getLocal("_fredlong");	
		if (Integer.parseInt(tmp) != 0) {
			isfredlong = true;
		}		
		// The converted list is stored as _uniqseries_var, the list getSeriesSummary passes to
		// remapSeries.
		sids = StrUtil.makeSeriesIDS(sids, isfred, isfredlong);	
		Macro.setLocal("_uniqseries_var", sids);
		return 0;
	}
}
