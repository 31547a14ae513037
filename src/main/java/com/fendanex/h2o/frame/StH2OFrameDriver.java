/*
 * Implements the frame commands that a host session runs against an H2O cluster. Each public
 * method checks names against a process-wide cache of known frames, sends REST requests or Rapids
 * expressions through the given StH2OCluster, and then patches or reloads the cached StH2OFrame so
 * later commands see the new shape. Column and row commands act on the frame named by curframe and
 * fail early when it is null. Server-side intermediates live in temporary frames from
 * StH2OUtil.getTempFrame and are removed afterwards, and commands that overwrite an existing frame
 * first copy it to a temporary id so it can be restored if the work step fails. Methods return 0
 * on success or a positive return code after printing an error, and several post results back to
 * the host with return commands.
 */
package com.fendanex.h2o.frame;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OJob;
import com.fendanex.h2o.StH2OParser;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.DateTime;
import com.fendanex.sfi.LabelValue;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.SIFDateTimeException;
import com.fendanex.sfi.StrLConnector;
import com.fendanex.sfi.ValueLabel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Static-only command layer: every method reads and writes the two shared static fields, so all
 * commands in one process share a single view of which frames exist and which one is current.
 */
public class StH2OFrameDriver {

	// Cached H2O frames to help maintain the status of the H2O frames
	// on the H2O server.  Note that these frames may not have yet had
	// any data or metadata retrieved.
	public static Map<String, StH2OFrame> h2oframes = 
			new HashMap<String, StH2OFrame>();
	
	// Currently selected H2O frame
	public static String curframe = null;
	
	/**
	 * A private constructor keeps the class from being instantiated; all state lives in the static
	 * fields.
	 */
	private StH2OFrameDriver() {}
	
	/**
	 * Renames oldname to newname on the cluster and moves its cache entry. All three checks run
	 * before any server call, so a failed validation leaves both the cluster and the cache
	 * untouched. The cache is changed only after StH2OFrame.assign returns 0, and the same
	 * StH2OFrame object is re-keyed rather than reloaded, so its cached metadata carries over to
	 * the new id.
	 */
	public static int assignfr(StH2OCluster stcluster, String oldname, 
			String newname) {
		
		if (! h2oframes.containsKey(oldname))
			return StH2OError.frameNotFound(oldname);
		
		if (! SFIToolkit.isValidName(newname))
			return StH2OError.invalidName(newname);
		
		if (h2oframes.containsKey(newname))
			return StH2OError.alreadyExist("H2O frame", newname);
		
		int rc = StH2OFrame.assign(stcluster, oldname, newname, false);
		if (rc > 0)
			return rc;
		
		// The entry object is reused: its id is updated, it is stored under newname and then
		// removed from oldname, so exactly one key points at it when this finishes.
		StH2OFrame frame = h2oframes.get(oldname);
		frame.setId(newname);
		h2oframes.put(newname, frame);
		h2oframes.remove(oldname);
		// curframe follows the rename; without this a current frame that was renamed would point
		// at a key that no longer exists.
		if (oldname.equals(curframe))
			curframe = newname;
		
		return 0;
	}
	
	/**
	 * Binds frames side by side (column-wise). With frinto null the result overwrites frames[0] in
	 * place; otherwise it is written to a new frame frinto. Row counts are checked from the cache
	 * before any server call, and the combined column names and types are built as space-joined
	 * strings so duplicate names can be detected once the bind has succeeded.
	 */
	public static int cbindfr(StH2OCluster stcluster, String[] frames, String frinto) {
	
		int rc = 0;
		
		if (frinto != null) {
			if (h2oframes.containsKey(frinto))
				return StH2OError.alreadyExist("H2O frame", frinto);
			
			if (! SFIToolkit.isValidName(frinto))
				return StH2OError.invalidName(frinto);
		}
		
		// frames is expected to hold at least one id; frames[0] is the reference whose row count
		// every other frame must match.
		if (! h2oframes.containsKey(frames[0]))
			return StH2OError.frameNotFound(frames[0]);
			
		StH2OFrame frame0 = h2oframes.get(frames[0]);
		// Row counts come from the cached StH2OFrame, so they are only as current as the last load
		// of each frame.
		long nrows = frame0.getNrows();
		String newCols = StH2OUtil.joinArray(frame0.getColNames());
		String newTypes = StH2OUtil.joinArray(frame0.getColTypes());
		
		for(int i=1;i<frames.length;i++) {
			if (! h2oframes.containsKey(frames[i]))
				return StH2OError.frameNotFound(frames[i]);
			
			StH2OFrame framei = h2oframes.get(frames[i]);
			
			// Any mismatch stops the command before the bind is sent, for example 100 rows against
			// 99.
			if (framei.getNrows() != nrows) {
				SFIToolkit.errorln("number of rows must be the same in all the H2O frames to be appended");
				return 198;
			}
			
			newCols = newCols + " " + 
					StH2OUtil.joinArray(framei.getColNames());
			newTypes = newTypes + " " + 
					StH2OUtil.joinArray(framei.getColTypes());
		}
		
		rc = StH2OFrame.bind(stcluster, frames, frinto, false);
		if (rc > 0)
			return rc;

		// Compares the number of combined names with the number of distinct ones. For frames with
		// columns "a b" and "b c", newCols is "a b b c": 4 names but 3 unique, so the cached names
		// and types are not kept, because the server renames duplicates and the local list would
		// no longer match.
		int nnewcols = newCols.split(" ").length;
		int nunique = StH2OUtil.getUnique(newCols).length;

		// A new destination gets a fresh cache entry with its id and column count; names and types
		// are filled in only when they are known to be unique.
		if (frinto != null) {
			StH2OFrame dest = new StH2OFrame(stcluster);
			dest.setId(frinto);
			if (nnewcols == nunique) {
				dest.setColNames(newCols.split(" "));
				dest.setColTypes(newTypes.split(" "));
			}
			dest.setNcols(nnewcols);
			h2oframes.put(frinto, dest);
		} else {
			// In-place binding reuses the entry for frames[0]; cached row data is dropped because
			// it no longer covers the new columns.
			StH2OFrame dest = h2oframes.get(frames[0]);
			if (nnewcols == nunique) {
				dest.setColNames(newCols.split(" "));
				dest.setColTypes(newTypes.split(" "));
			} else {
				dest.setColNames(null);
				dest.setColTypes(null);				
			}
			dest.setNcols(nnewcols);
			dest.setData(null);
			h2oframes.replace(frames[0], dest);
		}

		return 0;
	}

	/**
	 * Makes frameid the current frame. With force, an id missing from the cache is looked up on
	 * the server through a full load and is cached only if that load returns 0; without force an
	 * unknown id fails. A cached frame whose metadata is not yet complete, such as a stub added by
	 * dirfr, is loaded before it becomes current.
	 */
	public static int changefr(StH2OCluster stcluster, String frameid,
			boolean force) {

		StH2OFrame curfr;
		
		if (! h2oframes.containsKey(frameid)) {
			if (force) {
				curfr = new StH2OFrame(stcluster);
				curfr.setId(frameid);
				// load(-1, -1) fetches the frame's full metadata; a nonzero result here is
				// reported as frame-not-found and nothing is cached.
				if (curfr.load(-1, -1) != 0)
					return StH2OError.frameNotFound(frameid);
				else
					h2oframes.put(frameid, curfr);
									
			} else {
				return StH2OError.frameNotFound(frameid);
			}
		} else {
			curfr = h2oframes.get(frameid);
			if (! curfr.isComplete())
				curfr.load(-1, -1);
		}
		
		// curframe is set only after the frame is known to the cache, so later commands can look
		// it up with h2oframes.get.
		curframe = frameid;
		return 0;
	}
	
	/**
	 * Copies oldname into newname on the cluster. With replace, an existing newname is first
	 * removed on the server; without it the command fails. The copy is made by a Rapids apply of
	 * an identity lambda over oldname with margin 2, stored in a temporary frame and assigned to
	 * newname. The cache entry comes from a fresh load of newname rather than from oldname's
	 * entry.
	 */
	public static int copyfr(StH2OCluster stcluster, String oldname, 
			String newname, boolean replace) {
		
		int rc = 0;
		
		if (! h2oframes.containsKey(oldname))
			return StH2OError.frameNotFound(oldname);
	
		if (! SFIToolkit.isValidName(newname))
			return StH2OError.invalidName(newname);
		
		boolean bexist = false;
		if (h2oframes.containsKey(newname)) {
			if (! replace)
				return StH2OError.alreadyExist("H2O frame", newname);
			bexist = true;
		}

		// The old target is removed before the copy so the assign below writes to a free id.
		if (bexist) {
			rc = stcluster.rmFrame(newname);
			if (rc > 0)
				return rc;
		}
		
		String expr = null;
		String tmpfr = StH2OUtil.getTempFrame();
		// For oldname a, newname b and a temp id t1, the expression reads (assign 'b'(tmp= t1
		// (apply a 2 { x . x }))).
		expr = "(assign '" + newname + "'" + "(tmp= " + tmpfr + " (apply " +
				oldname + " 2 { x . x })))";
		rc = stcluster.rapids(expr);
		if (rc > 0)
			return rc;
		
		StH2OFrame newfr = new StH2OFrame(stcluster);
		newfr.setId(newname);
		// Loading from the server gives the new entry its own names, types and counts instead of
		// sharing oldname's StH2OFrame object.
		newfr.load(-1, -1);
		
		// replace keeps the existing key and put adds a new one; either way the key ends up
		// mapping to the freshly loaded entry.
		if (bexist)
			h2oframes.replace(newname, newfr);
		else
			h2oframes.put(newname, newfr);
		
		// The temporary frame created for the apply is removed last; a failure here is returned
		// even though newname already exists and is cached.
		rc = stcluster.rmFrame(tmpfr);
		if (rc > 0)
			return rc;
		
		return 0;
	}
	
	/**
	 * Builds the CreateFrame request, posts it and waits for the returned job; the job's poll
	 * result is the return code. A LinkedHashMap keeps the parameters in insertion order.
	 * fractions must have at least six entries as produced by StH2OFrameUtil.getColumnFractions;
	 * entries 1 to 5 fill the categorical, integer, binary, time and string fractions, and entry 0
	 * is not read here.
	 */
	private static int createfr_wrk(StH2OCluster stcluster, String frameid, 
			long rows, int cols, String seed, String seed_for_column_types, 
			boolean randomize, long value, double [] fractions,
			long real_range, int factors, long integer_range,
			double binary_ones_fraction, double missing_fraction,
			boolean has_response, int response_factors) {
		
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("dest", frameid);
		params.put("rows", rows);
		params.put("cols", cols);
		// Seeds arrive as strings and are sent as longs; a null seed is left out so the server
		// picks one. Text that is not a long makes Long.parseLong throw NumberFormatException out
		// of this method.
		if (seed != null)
			params.put("seed", Long.parseLong(seed));
		if (seed_for_column_types != null)
			params.put("seed_for_column_types", 
					Long.parseLong(seed_for_column_types));
		// Booleans are sent as the strings "true" and "false" rather than as JSON booleans.
		if (randomize)
			params.put("randomize", "true");
		else
			params.put("randomize", "false");
		params.put("value", value);
		params.put("real_range", real_range);
		params.put("categorical_fraction", fractions[1]);
		params.put("factors", factors);
		params.put("integer_fraction", fractions[2]);
		params.put("integer_range", integer_range);
		params.put("binary_fraction", fractions[3]);
		params.put("binary_ones_fraction", binary_ones_fraction);
		params.put("time_fraction", fractions[4]);
		params.put("string_fraction", fractions[5]);
		params.put("missing_fraction", missing_fraction);
		// response_factors is sent only when a response column is requested.
		if (has_response) {
			params.put("has_response", "true");
			params.put("response_factors", response_factors);
		} else {
			params.put("has_response", "false");
		}
		
		JSONObject jobObject = null;
		jobObject = stcluster.stconn.doH2ORequest("/3/CreateFrame", 
				"POST", params, null);
		// A null reply means the request itself failed; the job is never polled in that case.
		if (jobObject == null)
			return 198;
	
		StH2OJob job = new StH2OJob(stcluster, jobObject);
		return job.poll();
	}
	
	/**
	 * Creates a random frame on the cluster and caches it. The name is checked for validity and
	 * absence from the cache, the fraction options are turned into a numeric array, and the worker
	 * runs the create job. On failure a partly created frame is removed on a best-effort basis. On
	 * success the frame is loaded so the cache holds server-reported metadata, and with current it
	 * becomes the working frame.
	 */
	public static int createfr(StH2OCluster stcluster, String frameid, 
			long rows, int cols, String seed, String seed_for_column_types,
			boolean randomize, long value, String real_fraction,
			long real_range, String categorical_fraction, int factors,
			String integer_fraction, long integer_range, 
			String binary_fraction, double binary_ones_fraction,
			String time_fraction, String string_fraction, 
			double missing_fraction, boolean has_response, 
			int response_factors, boolean current)
	{
		int rc = 0;
		
		if (! SFIToolkit.isValidName(frameid))
			return StH2OError.invalidName(frameid);
		
		if (h2oframes.containsKey(frameid))
			return StH2OError.alreadyExist("H2O frame", frameid);
		
		double [] fractions = StH2OFrameUtil.getColumnFractions(
				real_fraction, categorical_fraction, integer_fraction, 
				binary_fraction, time_fraction, string_fraction);
		
		// getColumnFractions returns null for fractions it cannot accept; no server call has been
		// made at that point.
		if (fractions == null)
			return 198;
	
		rc = createfr_wrk(stcluster, frameid, rows, cols, seed, 
				seed_for_column_types, randomize, value, fractions, 
				real_range, factors, integer_range, binary_ones_fraction,
				missing_fraction, has_response, response_factors);
		if (rc > 0) {
			// Cleanup runs inside try/catch so an exception while removing the partial frame
			// cannot replace the job's return code.
			try {
				stcluster.rmFrame(frameid);
			} catch (Exception e) {}
			SFIToolkit.errorln("failed to create the new H2O frame");
			return rc;
		}
		
		StH2OFrame newfr = new StH2OFrame(stcluster);
		newfr.setId(frameid);		
		// Loading after creation gives the cache the real row count, names and types; if it fails
		// the frame exists on the cluster but is not cached.
		rc = newfr.load(-1, -1);
		if (rc > 0)
			return rc;

		h2oframes.put(frameid, newfr);

		if (current)
			setAsCurrent(frameid);

		return 0;
	}

	/**
	 * Lists every frame on the cluster as a table of name, rows, columns and size, and posts the
	 * names as the return local h2oframes. Ids not yet in the cache are added as empty StH2OFrame
	 * stubs, so later commands accept them; their metadata is fetched only when something calls
	 * load. An empty list returns 0 without printing a table or posting results.
	 */
	public static int dirfr(StH2OCluster stcluster, boolean fullnames) {
		
		JSONObject jsonObject = null; 
		String frnames = "";
		
		jsonObject = stcluster.stconn.doH2ORequest("/3/Frames", 
				"GET", null, null);
		if (jsonObject == null) {
			SFIToolkit.errorln("failed to retrieve all the H2O frames");
			return 198;
		}
		
		try {
			// Any missing field or unexpected JSON type throws inside this try and is reported as
			// a single retrieval failure.
			JSONArray jframes = (JSONArray) jsonObject.get("frames");
			int nf = jframes.size();
			if (nf <= 0)
				return 0;
			
			StH2OUtil.newline();
			StH2OUtil.text("Name", 40, false, true);
			StH2OUtil.vbar();
			StH2OUtil.text("Rows", 12);
			StH2OUtil.text("Cols", 12);
			StH2OUtil.text("Size", 12);
			StH2OUtil.newline();
			// The divider widths (40, 36) match the 40-wide name column followed by three 12-wide
			// number columns.
			StH2OUtil.divider(40, 36, 2);
			
			for(int i=0;i<nf;i++) {
				JSONObject frobj = (JSONObject) jframes.get(i);
				JSONObject idobj = (JSONObject) frobj.get("frame_id");
				String name = (String) idobj.get("name");
				// json-simple parses JSON integers as Long, so these casts expect whole-number
				// fields.
				long frsize = (Long) frobj.get("byte_size");
				long frrows = (Long) frobj.get("rows");
				long frcols = (Long) frobj.get("columns");

				if (fullnames) {
					// With fullnames, a name longer than 38 characters is printed whole on its own
					// line and the next line is padded to width 42, so the numbers still line up
					// under their headings; shorter names, or any name without fullnames, are
					// formatted into the 40-wide column.
					if (name.length() > 38) {
						StH2OUtil.text(name, true);
						StH2OUtil.newline();
						StH2OUtil.text(StH2OUtil.getFormatNameByWidth(" ", 42, true), 
								true);
					} else {
						StH2OUtil.text(StH2OUtil.getFormatNameByWidth(name, 40, true), 
								true);
						StH2OUtil.vbar();
					}
				} else {
					StH2OUtil.text(StH2OUtil.getFormatNameByWidth(name, 40, true), 
							true);
					StH2OUtil.vbar();
				}

				StH2OUtil.text(SFIToolkit.formatValue(frrows, "%12.0fc"), 
						12, true);
				StH2OUtil.text(SFIToolkit.formatValue(frcols,"%12.0fc"), 
						12, true);
				StH2OUtil.text(StH2OUtil.getMemSize(frsize), 12, true);
				StH2OUtil.newline();
				
				// Names are collected space-separated in server order for the return local.
				if (i == 0)
					frnames += name;
				else
					frnames += " " + name;
				// Only unknown ids get a stub, so an entry that already holds loaded metadata is
				// not overwritten.
				if (! h2oframes.containsKey(name)) {
					StH2OFrame newfr = new StH2OFrame(stcluster);					
					newfr.setId(name);					
					h2oframes.put(name, newfr);
				}
				
			}

			StH2OUtil.textln("\nTotal: " + nf);
			
		} catch (Exception e) {
			SFIToolkit.errorln("failed to retrieve all the H2O frames");
			return 198;
		}

		// return clear runs first so results left by an earlier command are not mixed with this
		// list.
		SFIToolkit.executeCommand("return clear", false);
		SFIToolkit.executeCommand("return local h2oframes \"" + frnames + 
				"\"", false);

		return 0;
	}

	/**
	 * Writes frameid, or a subset of its columns, to a local CSV file. With collist, a temporary
	 * frame holding only those columns is built by name and downloaded instead; without it the
	 * frame is downloaded directly. The download goes through the DownloadDataset endpoint with
	 * hex_string=false, and any nonzero result becomes return code 198.
	 */
	private static int exportfr_wrk(StH2OCluster stcluster, String frameid, 
			String collist, String file) {
		int rc = 0;
		String tmpfr = null;

		if (collist != null) {
			tmpfr = StH2OUtil.getTempFrame();
			// Column names are split on single spaces and quoted by getQuotedListInBracket with
			// style 3 and space separators before being placed in the cols call.
			String varquote = StH2OUtil.getQuotedListInBracket(collist.split(" "), 
					3, " ");
			String expr = "(tmp= " + tmpfr + " (cols " + frameid + " " + 
					varquote + "))"; 
			rc = stcluster.rapids(expr);
			if (rc > 0)
				return rc;
		} else {
			// With no column subset the source frame is downloaded as is, and nothing needs
			// removing afterwards.
			tmpfr = frameid;
		}
		
		String opts = "&hex_string=false";
		String req = "/3/DownloadDataset?frame_id=" + tmpfr + opts;
		rc = stcluster.stconn.doH2OExport(req, "GET", file, true, false);
		if (rc != 0) {
			SFIToolkit.errorln("failed to save to the csv file");
			return 198;
		}

		// Only the temporary column subset is removed; the source frame is never dropped here.
		if (collist != null)
			stcluster.rmFrame(tmpfr);
		
		return 0;
	}
	
	/**
	 * Exports the current frame to a CSV file under the syntax [columns] [if] [in] using file. The
	 * file name gets a .csv ending when needed, an existing file is deleted only with replace, the
	 * if/in filter is applied on the server into temporary frames, and exportfr_wrk performs the
	 * column subset and download. The temporaries are removed on both success and failure.
	 */
	public static int exportfr(StH2OCluster stcluster, 
			String lhs, boolean replace) {
		
		int rc = 0, rc2 = 0;
		StH2OFrame curfr;
		if (curframe == null)
			return StH2OError.noCurrentFrameSet();
		
		// The parser is allowed if, in and using clauses; the file name comes from usestr and the
		// columns from colstr.
		StH2OParser parser = new StH2OParser(lhs);
		parser.ifable = true;
		parser.inable = true;
		parser.usable = true;
		rc = parser.parseSyntax();
		if (rc > 0)
			return rc;
		
		String savefile = parser.usestr;
		// Each doubled backslash is turned into a slash before splitting, so only the last path
		// part is tested for the .csv ending; for example out becomes out.csv while data/out.csv
		// is left unchanged.
		savefile = savefile.replace("\\\\", "/");
		String[] dirs = savefile.split("/");
		if (! dirs[dirs.length-1].endsWith(".csv"))
			savefile += ".csv";
		
		File f = new File(savefile);
		boolean bexist = false;
		// An existing file needs replace; deleting it up front means a failed export with replace
		// leaves no file rather than the old one.
		if (f.exists()) {
			bexist = true;
			if (! replace) {
				SFIToolkit.errorln("file " + savefile + " already exists");
				return 602;
			} else {
				try {
					if (! f.delete()) {
						SFIToolkit.errorln("failed to replace the existing file");
						return 608;						
					}
				} catch (SecurityException e) {
					SFIToolkit.errorln("failed to replace the existing file");
					return 608;
				}
			}
		}

		curfr = h2oframes.get(curframe);
		String[] colNames = curfr.getColNames();
		String collist = null;
		// getVarlist expands abbreviations and ranges against the cached names and returns a map
		// holding rc and the expanded varlist.
		if (! parser.colstr.equals("")) {
			Map<String, Object> result = 
					StH2OParser.getVarlist(colNames, parser.colstr, null);
			rc = (int) result.get("rc");
			if (rc > 0)
				return rc;
			collist = (String) result.get("varlist");
		} 

		long nrows = curfr.getNrows();	
		// parseObs checks the in range against the cached row count and fills parser.nobs, which
		// stays null when no range was given.
		rc = parser.parseObs(nrows);
		if (rc > 0)
			return rc;
		
		String tmpfr0 = null, tmpfr = null;
		String expr = "";
		// A second temp id is needed only when both in and if are present; generateIfInExpression
		// uses it for an intermediate frame.
		if (parser.nobs != null && ! parser.ifstr.equals(""))
			tmpfr0 = StH2OUtil.getTempFrame();
		expr = parser.generateIfInExpression(curframe, tmpfr0, colNames, 
				parser.ifstr, parser.nobs);
		// A null expression means the parser already printed an error and left its code in
		// retcode.
		if (expr == null)
			return parser.retcode;
		// An empty expression means no if or in, so the current frame is exported directly with no
		// temporary copy.
		if (! expr.equals("")) {
			tmpfr = StH2OUtil.getTempFrame();
			// Wrapping as (tmp= id ...) gives the filtered rows a name that exportfr_wrk can
			// download and that can be removed afterwards.
			expr = "(tmp= " + tmpfr + expr + ")";
			rc = stcluster.rapids(expr);
			if (rc > 0) {
				SFIToolkit.errorln("failed to save to the csv file");
				if (tmpfr0 != null) {
					rc2 = stcluster.rmFrame(tmpfr0);
					if (rc2 > 0)
						// all the called methods have printed out the error message
						return rc2; 
				}
				return rc;
			}
		} else {
			tmpfr = curframe;
		}
		
		rc = exportfr_wrk(stcluster, tmpfr, collist, savefile);
		if (rc > 0) {
			// On export failure the temporaries are removed only if a filter created them; the
			// first removal error is returned in place of the export error.
			if (! parser.ifstr.equals("") || parser.nobs != null) {
				rc2 = stcluster.rmFrame(tmpfr);
				if (rc2 > 0)
					// all the called methods have printed out the error message
					return rc2; 
				if (tmpfr0 != null) {
					rc2 = stcluster.rmFrame(tmpfr0);
					if (rc2 > 0)
						// all the called methods have printed out the error message
						return rc2; 
				}
			}
			return 198;
		}

		if (! parser.ifstr.equals("") || parser.nobs != null) {
			rc = stcluster.rmFrame(tmpfr);
			if (rc > 0)
				// all the called methods have printed out the error message
				return rc; 
			if (tmpfr0 != null) {
				rc2 = stcluster.rmFrame(tmpfr0);
				if (rc2 > 0)
					// all the called methods have printed out the error message
					return rc2; 
			}
		}
		
		// With replace and no existing file, a note says the file was not found before the saved
		// message.
		if (! bexist && replace)
			StH2OUtil.textln("(file {bf:" + savefile + "} not found)");
		StH2OUtil.textln("file {bf:" + savefile + "} saved");
		
		return 0;
	}
	
	/**
	 * Starts an import of a path or collection of files by posting the path, wrapped in brackets,
	 * to ImportFilesMulti, with an optional file pattern. On success it returns the
	 * destination_frames reply as a quoted bracket list ready for parsesetup; on failure it prints
	 * a debug message and returns null, leaving the user-facing error to the caller.
	 */
	private static String lazyimport(StH2OCluster stcluster, String path,
			String pattern) {
		
		String res = null;
		JSONObject jsonObject = null;
		// A path such as /d/x.csv is sent as "[/d/x.csv]".
		String paths = "[" + path + "]";

		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("paths", paths);
		if (pattern != null)
			params.put("pattern", pattern);
		
		jsonObject = stcluster.stconn.doH2ORequest("/3/ImportFilesMulti", 
				"POST", params, null);
		if (jsonObject == null) {
			SFIToolkit.errorDebug("failed to import a single file or collection of files\n");
			return null;
		}

		try {
			JSONArray jfr = (JSONArray) jsonObject.get("destination_frames");
			
			res = StH2OUtil.getQuotedListInBracket(jfr);
				
		} catch (Exception e) {
			SFIToolkit.errorDebug("failed to import a single file or collection of files\n");
			return null;
		}
		
		return res;
	}

	/**
	 * Asks the ParseSetup endpoint to infer parse settings for the source frames, then copies the
	 * fields the Parse request needs into an ordered map. Column types can be overridden by name
	 * from coltypes, NA strings are repeated once per column, and skipped columns and source frame
	 * names are rewritten as bracket lists. Returns null on any request or JSON failure.
	 */
	private static Map<String, Object> parsesetup(StH2OCluster stcluster, 
			String sourceframes, int header, byte separator, String[] nastring, 
			int[] skipcols, Map<String, String> coltypes) {

		Map<String, Object> res = new LinkedHashMap<String, Object>();
		JSONObject jsonObject = null;

		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("source_frames", sourceframes);
		params.put("check_header", header);
		// A separator of 0 is left out so the server detects the separator itself.
		if (separator != 0)
			params.put("separator", (long) separator);				

		jsonObject = stcluster.stconn.doH2ORequest("/3/ParseSetup", "POST", 
				params, null);
		if (jsonObject == null) {
			SFIToolkit.errorDebug("failed to setup the parser\n");
			return null;
		}

		try {
			// Each copied field is cast to the JSON type the reply is expected to have; a mismatch
			// or missing field throws and makes the method return null.
			res.put("destination_frame", 
					(String) jsonObject.get("destination_frame"));
			res.put("parse_type", (String) jsonObject.get("parse_type"));
			res.put("separator", (Long) jsonObject.get("separator"));
			res.put("single_quotes", 
					((Boolean) jsonObject.get("single_quotes")).booleanValue());
			res.put("check_header", (Long) jsonObject.get("check_header"));
			res.put("number_columns", (Long) jsonObject.get("number_columns"));
			res.put("chunk_size", (Long) jsonObject.get("chunk_size"));
			// delete_on_done is always sent as the string true.
			res.put("delete_on_done", "true");

			JSONArray jcoltypes = (JSONArray) jsonObject.get("column_types");
			JSONArray jcolnames = (JSONArray) jsonObject.get("column_names");
			if (jcolnames != null) {
				res.put("column_names", 
						StH2OUtil.getQuotedListInBracket(jcolnames));
				if (coltypes != null) {
					// Every override is matched against every returned name; a name that is not in
					// the file is ignored, and a matching name has its inferred type replaced in
					// place in the reply's array.
					for(Map.Entry<String, String> entry: coltypes.entrySet()) {
						for(int j=0;j<jcolnames.size();j++){ 
							if (jcolnames.get(j).toString().equals(entry.getKey()))
								jcoltypes.set(j, entry.getValue());
						}
					}
				}
			}
			
			res.put("column_types", 
					StH2OUtil.getQuotedListInBracket(jcoltypes));
				
			if (skipcols != null) {
				String skips = StH2OUtil.getQuotedListInBracket(skipcols, ",");
				res.put("skipped_columns", skips);			
			}
			
			// NA strings apply to every column: with NA strings NA and - and three columns, the
			// same bracketed pair (style 2, comma-separated) is written three times inside an
			// outer bracket, one per column.
			if (nastring != null) {
				int column_number = jcoltypes.size();
				String natmp = "[";
				for(int index=0; index < column_number; index ++)
				{
					String tmp = StH2OUtil.getQuotedListInBracket(nastring, 
							2, ",");
					if (index == 0) {
						natmp = natmp + tmp;
					} else {
						natmp = natmp + "," + tmp;
					}
				}
				natmp = natmp+"]";
				res.put("na_strings", natmp);
			}
			
			// source_frames is rebuilt from the reply's objects as a JSON-style list of quoted
			// names, for example ["a","b"].
			JSONArray jsources = (JSONArray) jsonObject.get("source_frames");
			String tmp = "[";
			for(int i=0;i<jsources.size();i++){
				JSONObject srcobj = (JSONObject) jsources.get(i); 
				if (i>0) tmp+=",";
				tmp += "\"" + (String) srcobj.get("name") + "\"";
			}
			tmp += "]";
			res.put("source_frames", tmp);
			
		} catch (Exception e) {
			SFIToolkit.errorDebug("failed to setup the parser\n");
			return null;
		}
		
		return res;
	}
	
	/**
	 * Posts the parse request and polls the job. A job exception message is printed to the user;
	 * otherwise only a debug message is printed. After a successful parse, any column name that is
	 * not a valid host variable name is replaced with one made by StH2OFrameUtil.makeColName, and
	 * all columns are renamed in one call.
	 */
	private static int parse(StH2OCluster stcluster, 
			Map<String, Object> params, boolean upload) {
		
		JSONObject jobObject = null;
		int rc = 0;
		
		jobObject = stcluster.stconn.doH2ORequest("/3/Parse", "POST", 
				params, null);
		if (jobObject == null) {
			SFIToolkit.errorDebug("failed to parse the file\n");
			return 198;
		}
		
		StH2OJob job = new StH2OJob(stcluster, jobObject);
		rc = job.poll();
		if (rc != 0) {
			// The job's own exception text is more useful than the generic message, so it is shown
			// with errorln instead of the debug output.
			if (job.getException() != null)
				SFIToolkit.errorln(job.getException());
			else
				SFIToolkit.errorDebug("failed to parse the file\n");
			return 198;
		}
		
		// column_names is present only when parsesetup found names; without it no renaming is
		// attempted.
		if (params.get("column_names") != null) {
			String[] colNames = 
					StH2OUtil.getUnquotedList(params.get("column_names").toString());
			if (colNames != null) {
				String[] newNames = new String[colNames.length];
				int[] indices = new int[colNames.length];
				boolean rename = false;
				// Every index is passed to rename: columns with valid names keep them, so one call
				// covers the whole frame.
				for (int i=0;i<colNames.length;i++) {
					if (! SFIToolkit.isValidVariableName(colNames[i])) {
						newNames[i] = StH2OFrameUtil.makeColName(colNames[i], true);
						rename = true;
					} else {
						newNames[i] = colNames[i];
					}
					indices[i] = i;
				}
				if (rename) {
					rc = StH2OFrame.rename(stcluster, 
							params.get("destination_frame").toString(), 
							indices, newNames);
					if (rc != 0) {
						SFIToolkit.errorDebug("failed to rename the columns of the frame");
						return 198;
					}
				}
			}
		}
		
		return 0;
	}

	/**
	 * Chains the three steps of a server-side import: lazyimport registers the files, parsesetup
	 * infers the settings, and parse writes the result. The inferred destination name is replaced
	 * with destframe so the parsed frame gets the caller's id. No column-type overrides are used
	 * here.
	 */
	private static int importfr_wrk(StH2OCluster stcluster, String path,
			int header, byte separator, String [] nastring, 
			String pattern, int[] skipcols, String destframe) {
	
		String sourceframes = lazyimport(stcluster, path, pattern);
		if (sourceframes == null)
			return 198;
		
		Map<String, Object> params = parsesetup(stcluster, sourceframes,
				header, separator, nastring, skipcols, null);
		if (params == null)
			return 198;

		params.replace("destination_frame", destframe);
		
		return parse(stcluster, params, false);
	}
	
	
	/**
	 * Imports a file or directory that the cluster reads itself, into destframe. Local paths are
	 * checked and made absolute, the delimiter, skip list and NA strings are converted to the
	 * forms parsesetup expects, and an existing destframe is backed up to a temp frame before the
	 * import. On failure a new frame is removed or the backup is copied back; on success the
	 * backup is dropped, the frame is loaded and cached, and k and N are posted.
	 */
	public static int importfr(StH2OCluster stcluster, String path, int header,
			String delimiter, String nastring, String pattern, String skipcols, 
			String destframe, boolean current, boolean replace) {
		
		int rc = 0;
		
		if (! SFIToolkit.isValidName(destframe)) {
			SFIToolkit.errorln("invalid H2O frame name specified");
			return 198;
		}
		
		boolean exist = false;
		if (h2oframes.containsKey(destframe)) {
			exist = true;
			if (! replace)
				return StH2OError.alreadyExist("H2O frame", destframe);
		}
		
		// Only paths that isLocalPath accepts are checked here; other paths are passed to the
		// cluster unchanged.
		if (StH2OUtil.isLocalPath(path)) {
			String absolutePath = SFIToolkit.resolvePath(path).getAbsolutePath();
			Path f = Paths.get(absolutePath);
			
			if (! Files.exists(f)) {
				SFIToolkit.errorln("{bf:" + path + "} not found");
				return 601;
			}
			
			// A directory must contain at least one file; a single file must pass the extension
			// check before anything is sent.
			if (Files.isDirectory(f)) {
				if (! StH2OUtil.containAnyFiles(f)) {
					SFIToolkit.errorln("no file found in {bf:" + path + "}");
					return 601;
				}
			} else {
				// check that the file format is supported
				rc = StH2OUtil.checkFileExtension(absolutePath);
				if (rc != 0) {
					SFIToolkit.errorln("failed to import the file; unsupported format");
					return rc;
				}
			}
			
			path = absolutePath;
		}
		
		byte sep = 0;
		// One character becomes the separator byte directly; a two-byte delimiter is accepted only
		// in the one escape form checked below, which is mapped to a single separator byte;
		// anything longer is rejected.
		if (delimiter != null) {
			byte [] seps = delimiter.getBytes();
			if (seps.length > 2) {
				SFIToolkit.errorln("invalid delimiter specified");
				return 198;
			}
			if (seps.length == 2) {
				if (seps[0] != 92 || seps[1] != 't') {
					SFIToolkit.errorln("invalid delimiter specified");
					return 198;				
				} else {
					sep = Byte.parseByte(9+"");
				}
			} else {
				sep = seps[0];
			}
		}
		
		int [] skipIndex = null;
		// skipcols holds one-based numbers separated by single spaces, turned into zero-based
		// indices: "2 5" becomes {1, 4}. A token that is not an integer makes parseInt throw.
		if (skipcols != null) {
			String [] skips = skipcols.split(" ");
			skipIndex = new int[skips.length];
			for(int i=0;i<skips.length;i++) {
				skipIndex[i] = Integer.parseInt(skips[i]) - 1;
			}
		}
		
		String[] nas = null;
		if (nastring != null) {
			nas = StH2OUtil.parseQuotedStr(nastring.trim());
		}
			
		// if destframe exists, create a temp frame to make sure that if
		// the wrk step failed, the existing frame will not be lost
		String tmpfr = StH2OUtil.getTempFrame();
		// The backup must be taken before the work step because parsing into destframe overwrites
		// it.
		if (exist) {
			rc = StH2OFrame.assign(stcluster, destframe, tmpfr, false);
			if (rc > 0)
				return rc;
		}
					
		rc = importfr_wrk(stcluster, path, header, sep, nas, pattern, 
				skipIndex, destframe);
		// On failure a newly created frame is removed with errors ignored, or the backup is
		// assigned back over destframe; a failed restore returns its own code instead of the
		// import error.
		if (rc > 0) {
			if (! exist) {
				try {
					stcluster.rmFrame(destframe);
				} catch (Exception e) {}
			} else {
				rc = StH2OFrame.assign(stcluster, tmpfr, destframe, false);
				if (rc > 0)
					return rc;
			}
			SFIToolkit.errorln("failed to import the file");
			return 198;
		}

		// The backup is dropped only after the import succeeded, and the result of that removal is
		// ignored.
		if (exist) {
			stcluster.rmFrame(tmpfr);
		}
		
		// get the newly imported frame information
		StH2OFrame newfr = new StH2OFrame(stcluster);
		newfr.setId(destframe);
		if (newfr.load(-1, -1) > 0)
			return 198;
		
		if (exist)
			h2oframes.replace(destframe, newfr);
		else
			h2oframes.put(destframe, newfr);
		
		if (current)
			setAsCurrent(destframe);

		// k and N are read from the freshly loaded entry, so they report the server's counts for
		// the imported frame.
		SFIToolkit.executeCommand("return clear", false);
		SFIToolkit.executeCommand("return scalar k =" + newfr.getNcols(), 
				false);
		SFIToolkit.executeCommand("return scalar N =" + newfr.getNrows(), 
				false);
		
		return 0;
	}

	/**
	 * Renames the columns at indices to newnames in frameid by building a colnames= result in a
	 * temp frame and assigning it back over frameid. The index and name lists must be the same
	 * length and in matching order.
	 */
	private static int mergefr_rename(StH2OCluster stcluster, String frameid, 
			int[] indices, String[] newnames) {
		
		String expr = null;
		String tmpfr = StH2OUtil.getTempFrame();
		int rc = 0;
		
		// For indices {3, 7} and names v_x, v_y this builds (tmp= t (colnames= fr [3 7] [...] ))
		// with the names quoted by getQuotedListInBracket in style 3.
		expr = "(tmp= " + tmpfr + " (colnames= " + frameid + " " + 
					StH2OUtil.getQuotedListInBracket(indices, " ") + " " +
					StH2OUtil.getQuotedListInBracket(newnames, 
							3, " ") +
					"))" ;
		rc = stcluster.rapids(expr);
		if (rc > 0) {
			SFIToolkit.errorln("failed to rename the column name");
			return rc;
		}
		
		rc = StH2OFrame.assign(stcluster, tmpfr, frameid, true);
		if (rc > 0)
			return rc;
		
		return 0;
	}
	
	/**
	 * Merges two frames into a new frame frinto. The merge columns are either every column name
	 * the two frames share, or the explicit onx and ony lists, turned into index lists for each
	 * side. After the merge, columns that share a name but are not merge columns get the x and y
	 * suffixes, which is done only when explicit merge columns were given. The cache entry for
	 * frinto is added without names, so they are fetched later.
	 */
	public static int mergefr(StH2OCluster stcluster, String frames, boolean allx,
			boolean ally, String onx, String ony, String method, String suffix,
			String frinto) {

		if (! SFIToolkit.isValidName(frinto))
			return StH2OError.invalidName(frinto);
				
		if (h2oframes.containsKey(frinto))
			return StH2OError.alreadyExist("H2O frame", frinto);
		
		// frames is split on single spaces and must hold exactly two ids, the x and y frames in
		// that order.
		String[] frs = frames.split(" ");
		if (frs.length != 2) {
			SFIToolkit.errorln("two frames are required to merge on");
			return 198;
		}
		
		if (! h2oframes.containsKey(frs[0]))
			return StH2OError.frameNotFound(frs[0]);
		StH2OFrame frx = h2oframes.get(frs[0]);
		if (! h2oframes.containsKey(frs[1]))
			return StH2OError.frameNotFound(frs[1]);
		StH2OFrame fry = h2oframes.get(frs[1]);

		String suffixx = null, suffixy = null;
		// Without suffix the pair defaults to _x and _y; a given suffix must hold exactly two
		// space-separated parts.
		if (suffix == null) {
			suffixx = "_x";
			suffixy = "_y";
		} else {
			String [] suffixs = suffix.split(" ");
			if (suffixs.length != 2) {
				SFIToolkit.errorln("two suffixes are required");
				return 198;
			}
			suffixx = suffixs[0];
			suffixy = suffixs[1];
		}
		
		Set<String> res = new HashSet<String>();
		String byxstr = "", byystr = "";
		String byxs[] = null, byys[] = null;
		
		String[] colNamesX = frx.getColNames();
		String[] colNamesY = fry.getColNames();
		// Without onx and ony, every common name becomes a merge column.
		if (onx == null && ony == null) {
			// get common names
			res = StH2OFrameUtil.getCommonCols(colNamesX, colNamesY);
			if (res.size() == 0) {
				SFIToolkit.errorln("no common columns to merge on");
				return 198;
			}
			byxstr = "[";
			byystr = "[";
			// Both index lists are filled in the same pass over one set, so the i-th entry of each
			// list refers to the same column name; for common names a and c at x indices 0 and 2
			// and y indices 1 and 0, the lists read [ 0 2] and [ 1 0].
			Iterator<String> i = res.iterator();
			while (i.hasNext()) {
				String col = i.next().toString();
				byxstr += " " + StH2OFrameUtil.getColumnIndex(colNamesX, col);
				byystr += " " + StH2OFrameUtil.getColumnIndex(colNamesY, col);
			}
			byxstr += "]";
			byystr += "]";
		} else {
			byxs = onx.split(" ");
			byys = ony.split(" ");
			int idx = -1;
			byxstr = "[";
			// Explicit columns are looked up by exact name; the first unknown name ends the
			// command before any merge is sent.
			for(int i=0;i<byxs.length;i++) {
				idx = StH2OFrameUtil.getColumnIndex(colNamesX, byxs[i]);
				if (idx < 0)
					return StH2OError.notFound("column", byxs[i]);
				byxstr += " " + idx;
			}
			byystr = "[";
			for(int i=0;i<byys.length;i++) {
				idx = StH2OFrameUtil.getColumnIndex(colNamesY, byys[i]);
				if (idx < 0)
					return StH2OError.notFound("column", byys[i]);
				byystr += " " + idx;
			}
			byxstr += "]";
			byystr += "]";
		}		
		
		// For frames a and b with allx true, ally false and method auto, this builds (tmp= out
		// (merge a b True False [ 0] [ 1] 'auto')).
		String expr = null;
		expr = "(tmp= " + frinto;
		expr += " (merge " + frs[0] + " " + frs[1];
		if (allx) expr += " True";
		else expr += " False";
		if (ally) expr += " True";
		else expr += " False";
		expr += " " + byxstr;
		expr += " " + byystr;
		expr += " " + "'" + method + "'";
		expr += "))";

		// Any Rapids failure is reported as a merge failure with return code 198, not the code
		// Rapids returned.
		int rc = stcluster.rapids(expr);
		if (rc > 0) {
			SFIToolkit.errorln("failed to merge the two frames");
			return 198;
		}

		// For common column names that are not on/by columns, rename them 
		// by appending suffixes.
		// get the new frame information first
		StH2OFrame newfr = new StH2OFrame(stcluster);
		newfr.setId(frinto);		
		// getRemainCommonCols gives the shared names that are not merge columns; those appear
		// twice in the merged frame.
		if (onx != null && ony != null) {
			Set<String> remain = StH2OFrameUtil.getRemainCommonCols(colNamesX, 
					colNamesY, byxs, byys);
			String colname = null;
			String[] newnames = null;
			int[] indices = null;
			if (remain.size() > 0) {
				String[] colNamesNew = newfr.getColNames();
				Iterator<String> i = remain.iterator();
				while (i.hasNext()) {
					colname = i.next().toString();
					indices = StH2OFrameUtil.getColumnIndices(colNamesNew, colname);
					newnames = new String[2];
					newnames[0] = colname + suffixx;
					newnames[1] = colname + suffixy;
					// A rename runs only when the name is found in exactly two positions, so one
					// name gets the x suffix and the other the y suffix; its return code is not
					// checked.
					if (indices != null && indices.length == 2)
						mergefr_rename(stcluster, frinto, indices, newnames);
				}
			}
		}
		
		// Column names are left null so a later load fetches the names the merge and the renames
		// actually produced.
		newfr.setColNames(null);
		h2oframes.put(frinto, newfr);

		return 0;
	}
	
	/**
	 * Writes the selected host variables to a UTF-8 CSV file: a header of variable names, then one
	 * line per observation in the inclusive range obsstart to obsend that passes the parsed if
	 * condition. Date-formatted numbers become date-time text in the cluster's data time zone;
	 * numbers with value labels are written as quoted labels when uselabel is set, or as integers
	 * otherwise; plain numbers use Java's default double text; str and strL values are quoted with
	 * inner quotes doubled; missing values become empty fields. On IOException the partial file is
	 * deleted and 198 is returned.
	 */
	private static int putfr_to_csv(StH2OCluster stcluster, String csv, 
			int[] varIndex, long obsstart, long obsend, boolean uselabel) {
	
		File csvfile = new File(csv);
		
		try {
			double val = 0;
			String varvlabel = "";
			String vlabel = null;
			Map<Integer, Map<LabelValue,String>> vlabels = new HashMap<>();
			Writer csvWriter = new OutputStreamWriter(new FileOutputStream(csv), "UTF-8");
			int[] varType = new int[varIndex.length];
			String[] varFmt = new String[varIndex.length];
			StrLConnector dsc = null;
			// strL values are read in chunks of up to 8192 bytes.
			byte[] bytes = new byte[8192];
			String vstrl = null;
			// Date-time cells are written in the form year-month-day hour:minute:second, 24-hour
			// clock.
			DateTimeFormatter dtfmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"); 
			Map<LabelValue,String> map = new TreeMap<>();
		
			// set header
			for (int j=0; j < varIndex.length; j++)
			{
				csvWriter.append(Data.getVarName(varIndex[j]));
				if (j != varIndex.length -1) {
					csvWriter.append(",");
				} else {
					csvWriter.append("\n");
				}
				varType[j] = Data.getType(varIndex[j]);
				varFmt[j] = Data.getVarFormat(varIndex[j]);
				// load value labels to support option uselabel
				varvlabel = ValueLabel.getVarValueLabel(varIndex[j]);
				// Value labels are fetched for every variable, but only variables that have a
				// label name are entered in vlabels.
				map = ValueLabel.getValueLabels(varvlabel, new TreeMap<>());
				if (varvlabel.length() != 0) { 
					vlabels.put(varIndex[j], map);
				}
			}
			
			for (long i=obsstart; i<=obsend;i++)
			{
				// isParsedIfTrue applies the command's if condition, so unselected observations
				// produce no line at all.
				if (Data.isParsedIfTrue(i))
				{
					for (int j=0; j < varIndex.length; j++)
					{
						// varType and varFmt were read once per variable with the header, so the
						// inner loop does no metadata calls; codes 1 to 5 are handled as numeric,
						// 100 as str and 101 as strL, and any other code leaves the cell empty.
						switch (varType[j]) {
						// numeric storage types
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
							// A format starting with %t or %-t marks a date or time;
							// DateTime.getLocalDateTime converts the value under that format, and
							// a conversion error writes an empty cell rather than stopping the
							// export.
							if (varFmt[j].startsWith("%t") || varFmt[j].startsWith("%-t")) {
								val = Data.getNum(varIndex[j], i);
								if (Missing.isMissing(val)) {
									csvWriter.append("");
								} else {
									try {
										csvWriter.append(DateTime.getLocalDateTime(val, varFmt[j])
												.atZone(ZoneId.of(stcluster.getDatatimezone()))
												.format(dtfmt));
									} catch (SIFDateTimeException e) {
										csvWriter.append("");
									}																
								}
							} else {
								// A labeled value with uselabel is written as its label in quotes;
								// a value without a label falls back to the integer. For a label
								// mapping 2 to male, 2 becomes "male" and 3 becomes 3.
								if (vlabels.containsKey(varIndex[j]) && uselabel) {
									val = Data.getNum(varIndex[j], i);
									if (Missing.isMissing(val)) {
										csvWriter.append("");
									} else {
										// The value is truncated to int before lookup, so 2.7 is
										// looked up as 2.
										vlabel = vlabels.get(varIndex[j]).
												get(new LabelValue(Integer.parseInt(""+(int)val)));
										if (vlabel == null) {
											csvWriter.append(""+Integer.parseInt(""+(int)val));
										} else {
											csvWriter.append("\""+vlabel+"\"");
										}
									}
								} else {
									// With a label but no uselabel the integer is written, keeping
									// codes such as 2 rather than 2.0; unlabeled values use Java's
									// double text, so 3 becomes 3.0 and 2.5 stays 2.5.
									val = Data.getNum(varIndex[j], i);
									if (Missing.isMissing(val)) 
										csvWriter.append("");
									else if (vlabels.containsKey(varIndex[j]) && !uselabel)
										csvWriter.append(""+Integer.parseInt(""+(int)val));
									else
										csvWriter.append(""+val);
								}
							}
							break;
						// str
					    case 100:
							// CSV quoting doubles inner quotes: a"b is written as "a""b".
							csvWriter.append("\"" + Data.getStr(varIndex[j], i).replace("\"", "\"\"") + "\"");
							break;
						// strL
					    case 101:
					    	try{
				    			vstrl = "";
				    			dsc = new StrLConnector(varIndex[j], i);
				    			int nread;
				    			// Data.readBytes returns a negative count at the end of the value;
				    			// each chunk is decoded as UTF-8 and appended.
				    			while ((nread = Data.readBytes(dsc, bytes)) >= 0) {
				    				if (vstrl == null) vstrl = "";
				    				vstrl = vstrl + new String(bytes, 0, nread, "UTF-8");
				    			}
								csvWriter.append("\"" + vstrl.replace("\"", "\"\"") + "\"");
			    			}
			    			catch (IOException e) {
			    				// A read error ends this cell with nothing written, but the
			    				// separator is still added below, so the line keeps its column
			    				// count.
			    				break;
			    			}
					    	break;
						default:
							break;
						}
						if (j != varIndex.length -1) {
							csvWriter.append(",");
						} else {
							csvWriter.append("\n");
						}									
					}
				}
			}
		       
			// flush and close run only on success; the catch deletes any partial file so no
			// half-written CSV is left for upload.
			csvWriter.flush();
			csvWriter.close();
			
		} catch (IOException e) {
			SFIToolkit.errorDebug("failed to write data to a .csv file");
			if (csvfile.exists())
				csvfile.delete();
			return 198;
		}
		
		return 0;
	}
	
	/**
	 * Uploads the CSV with the header flag set to 1, the separator left for the server to detect,
	 * no NA strings or skipped columns, and the given type overrides. The temporary CSV is deleted
	 * whether or not the upload worked.
	 */
	private static int putfr_wrk (StH2OCluster stcluster, String csv, 
			String frinto, Map<String, String> coltypes) {
		
		int rc = 0;
		File csvfile = new File(csv);
		
		rc = uploadfr_wrk(stcluster, csv, 1, (byte) 0, null, null, coltypes, frinto);
		if (rc > 0) {
			if (csvfile.exists())
				csvfile.delete();
			return 198;
		}
		
		if (csvfile.exists())
			csvfile.delete();
		
		return 0;
	}

	/**
	 * Sends the host data selected by the command's varlist, if and in to an H2O frame. The data
	 * is written to a temporary CSV, column types are chosen from labels, string storage and date
	 * formats and may be overridden by coltypes, and the CSV is uploaded into frinto. An existing
	 * frinto needs replace and is backed up first, then restored if the upload fails. The new
	 * frame is loaded, cached and optionally made current.
	 */
	public static int putfr(StH2OCluster stcluster, String frinto, 
			boolean uselabel, String coltypes, boolean current, boolean replace) {
		
		if (! SFIToolkit.isValidName(frinto))
			return StH2OError.invalidName(frinto);
		
		boolean exist = false;
		if (h2oframes.containsKey(frinto)) {
			exist = true;
			if (! replace)
				return StH2OError.alreadyExist("H2O frame", frinto);
		}
		
		int rc = 0;
		// The parsed variable count and observation range come from the varlist and in range
		// already parsed for this command.
		int parseVariables = Data.getParsedVarCount();
		long obsStart = Data.getObsParsedIn1();
		long obsEnd = Data.getObsParsedIn2();
		String csvf = SFIToolkit.getTempFile();
		int varidx = -1;
		String varfmt = null;
		String varname = null;
		int [] varIndex = new int[parseVariables];
		// Parsed variable positions are one-based; mapParsedVarIndex turns each into the dataset
		// index used by the Data calls.
		for (int j=1; j <= parseVariables; j++)
		{
			varIndex[j-1] = Data.mapParsedVarIndex(j);
		} 
		
		// By default, enum is used if a variable has a value label;
		// time is used if a variable is in timestamp fmt;
		// string is used for string and strl
		// The settings can be overridden by option coltypes().
		Map<String, String> customizedColTypes = new HashMap<>();
		// Later rules win: a string variable becomes string even if it has a value label, and a
		// date or time format makes the column time even if it is labeled.
		for (int i = 0; i < varIndex.length; i ++) {
			varidx = varIndex[i];
			varfmt = Data.getVarFormat(varidx);
			varname = Data.getVarName(varidx);
			if (ValueLabel.getVarValueLabel(varidx).length() != 0) {
				customizedColTypes.put(varname, "enum");
			}
			if (Data.isVarTypeString(varidx)) {
				customizedColTypes.put(varname, "string");
			}
			if (varfmt.startsWith("%t") || varfmt.startsWith("%-t")) {
				customizedColTypes.put(varname, "time");
			}
		}

		// set column types
		if (coltypes != null) { 
			// coltypes is a list of "vars:type" specs separated by semicolons; "x y: e; z: n"
			// makes x and y enum and z numeric. Every listed variable must be among those being
			// sent.
			String[] colTypeSpecs = coltypes.split(";");
			for (int i=0; i < colTypeSpecs.length; i++) {
				// Each spec is split on the colon; a spec with no colon makes the [1] access
				// throw.
				String var = colTypeSpecs[i].split(":")[0].trim();
				String type = colTypeSpecs[i].split(":")[1].trim();
				// verify if all the variables specified for each type are loaded into the H2O frame
				String[] vars = var.split(" ");
				for(int k=0; k<vars.length; k++) {
					boolean found = false;
					for (int j=0; j < varIndex.length; j++){
						if (Data.getVarName(varIndex[j]).equals(vars[k])) {
							found = true;
							break;
						}
					}
					// A listed variable that is not being sent stops the command before the CSV is
					// written.
					if (! found) {
						SFIToolkit.errorln("variable {bf:" + vars[k] + "} specified in option {bf:coltype()} " +
								"not found in the destination H2O frame");
						SFIToolkit.errorln("{p 4 4 2}" + "Variables specified in option {bf:coltype()} " +
						"must be loaded into the H2O frame.{p_end}");
						return 111;
					}
						
					// map the type abbreviations (n, s, t, e, u)
					// to the H2O column types
					if (type.equals("n"))
						customizedColTypes.put(vars[k], "numeric");
					else if (type.equals("s"))
						customizedColTypes.put(vars[k], "string");
					else if (type.equals("t"))
						customizedColTypes.put(vars[k], "time");
					else if (type.equals("e"))
						customizedColTypes.put(vars[k], "enum");
					else if (type.equals("u"))
						customizedColTypes.put(vars[k], "uuid");
				}
			}
		}

		// The CSV is written before the existing frame is backed up, so a write failure leaves the
		// cluster untouched.
		rc = putfr_to_csv(stcluster, csvf, varIndex, obsStart, obsEnd, uselabel);
		if (rc > 0) {
			SFIToolkit.errorln("failed to save data to H2O frame");
			return rc;
		}
		
		String tmpfr = StH2OUtil.getTempFrame();
		if (exist) {
			rc = StH2OFrame.assign(stcluster, frinto, tmpfr, false);
			if (rc > 0)
				return rc;
		}
		
		// A null map tells parsesetup to keep the server's inferred types, so an empty override
		// map is sent as null.
		rc = putfr_wrk(stcluster, csvf, frinto, 
				customizedColTypes.size() > 0 ? customizedColTypes : null);
		// Cleanup mirrors importfr: a new frame is removed with errors ignored, and an existing
		// frame is restored from the backup.
		if (rc > 0) {
			// remove the partially created frame, or restore 
			// the old frame from the temp frame if it already existed
			if (! exist) {
				try {
					stcluster.rmFrame(frinto);
				} catch (Exception e) {}
			} else {
				rc = StH2OFrame.assign(stcluster, tmpfr, frinto, false);
				if (rc > 0)
					return rc;
			}
			SFIToolkit.errorln("failed to save data to H2O frame");
			return 198;
		}

		if (exist) {
			stcluster.rmFrame(tmpfr);
		}
		
		// get the newly imported frame information
		StH2OFrame newfr = new StH2OFrame(stcluster);
		newfr.setId(frinto);
		// The cache gets server-reported metadata; if this load fails the frame exists on the
		// cluster but is not cached.
		rc = newfr.load(-1, -1);
		if (rc > 0)
			return rc;

		if (exist)
			h2oframes.replace(frinto, newfr);
		else 
			h2oframes.put(frinto, newfr);

		if (current)
			setAsCurrent(frinto);
		
		return 0;
	}

	/**
	 * Prints the current frame's name and posts it as the return local currentframe; fails when
	 * none is set.
	 */
	public static int pwffr(StH2OCluster stcluster) {
		
		if (curframe == null)
			return StH2OError.noCurrentFrameSet();
		
		StH2OUtil.text("  (current H2O frame is ");
		StH2OUtil.text(curframe, true);
		StH2OUtil.text(")");
		StH2OUtil.newline();
		
	    SFIToolkit.executeCommand("return clear", false);
	    SFIToolkit.executeCommand("return local currentframe \"" + curframe + "\"", false);
		
		return 0;
	}

	/**
	 * Appends frames row-wise, into frinto or in place over frames[0]. Every frame must have the
	 * same column count, names and types as the first one, checked from the cache before the bind
	 * is sent. The row total is summed during the checks, for example 100 + 250 = 350, and written
	 * to the cache after the bind so no reload is needed.
	 */
	public static int rbindfr(StH2OCluster stcluster, String [] frames, 
			String frinto) {
		
		int rc = 0;
		long nrows = 0;
		int ncols = 0;
		
		if (frinto != null) {
			if (h2oframes.containsKey(frinto))
				return StH2OError.alreadyExist("H2O frame", frinto);
			
			if (! SFIToolkit.isValidName(frinto))
				return StH2OError.invalidName(frinto);
		}
		
		if (! h2oframes.containsKey(frames[0]))
			return StH2OError.frameNotFound(frames[0]);
			
		StH2OFrame frame0 = h2oframes.get(frames[0]);
		nrows = frame0.getNrows();
		ncols = frame0.getNcols();
		String[] colNames0 = frame0.getColNames();
		String[] colTypes0 = frame0.getColTypes();
		
		for(int i=1;i<frames.length;i++) {
			if (! h2oframes.containsKey(frames[i]))
				return StH2OError.frameNotFound(frames[i]);
	
			StH2OFrame framei = h2oframes.get(frames[i]);
			
			// Column count is compared first so the name and type comparisons work on arrays of
			// equal length.
			if (framei.getNcols() != ncols) {
				SFIToolkit.errorln("number of columns must be the same in all the H2O frames to be appended");
				return 198;
			}

			if (! StH2OFrameUtil.compareArr(framei.getColNames(), colNames0)) {
				SFIToolkit.errorln("column names must match between H2O frames " +
						"{bf:" + frames[0] + "} and {bf:" + frames[i] + "}");
				return 198;
			}
				
			if (! StH2OFrameUtil.compareColTypes(framei.getColTypes(), colTypes0)) {
				SFIToolkit.errorln("column types must match between H2O frames " +
						"{bf:" + frames[0] + "} and {bf:" + frames[i] + "}");
				return 198;
			}
			
			nrows += framei.getNrows();
		}
			
		// The last argument is true here where cbindfr passes false; StH2OFrame.bind uses it to
		// choose the binding direction.
		rc = StH2OFrame.bind(stcluster, frames, frinto, true);
		if (rc > 0)
			return rc;
	
		// A new frame's entry reuses the first frame's names and the summed counts; its types are
		// left unset.
		if (frinto != null) {
			StH2OFrame dest = new StH2OFrame(stcluster);
			dest.setId(frinto);
			dest.setNrows(nrows);
			dest.setNcols(ncols);
			dest.setColNames(colNames0);
			h2oframes.put(frinto, dest);
		} else {
			// Updated in place: names and types already match, so only the row count changes, and
			// cached data is dropped.
			StH2OFrame dest = h2oframes.get(frames[0]);
			dest.setNrows(nrows);
			dest.setData(null);
			h2oframes.replace(frames[0], dest);
		}

		return 0;
	}
	
	/**
	 * Removes a cached frame from the cluster and then from the cache, clearing curframe when it
	 * was current. If the server removal fails the cache keeps the entry.
	 */
	public static int removefr(StH2OCluster stcluster, String frameid) {

		if (! h2oframes.containsKey(frameid))
			return StH2OError.frameNotFound(frameid);
		
		int rc = 0;
		if ((rc = stcluster.rmFrame(frameid)) > 0)
			return rc;
		
		h2oframes.remove(frameid);			
		if (frameid.equals(curframe))
			curframe = null;
		
		return 0;
	}

	/**
	 * Splits frameid into frinto[0..nbounds] by random numbers or stratified sampling. Existing
	 * targets need replace and are copied to backups before the split runs; the backups are
	 * removed once the split succeeds. Every output frame is then loaded and cached. A stratify
	 * column must be int or enum.
	 */
	public static int splitfr(StH2OCluster stcluster, String frameid, 
			String[] frinto, double [] bounds, String stratify, long seed, 
			boolean replace) {
		
		if (! h2oframes.containsKey(frameid))
			return StH2OError.notFound("H2O frame", frameid);
		
		if (stratify != null) {
			StH2OFrame  frame = h2oframes.get(frameid);
			String []colNames = frame.getColNames();
			int index = 
					StH2OFrameUtil.getColumnIndex(colNames, stratify);
			if (index < 0)
				return StH2OError.notFound("column", stratify);
			
			if (! frame.getColTypes()[index].equals("int") && 
					! frame.getColTypes()[index].equals("enum")) {
				SFIToolkit.errorln("only column with integer or enum type allowed " +
						"in option {bf:stratify()");
				return 198;
			}
		}
		
		boolean exist = false;
		Map<String, String> existFrames = new HashMap<String, String>();
		int nbounds = bounds.length;
		// frinto must hold one name more than bounds has entries; each existing target gets its
		// own backup id in existFrames.
		for(int i=0; i<(nbounds+1);i++) {
			if (h2oframes.containsKey(frinto[i])) {
				exist = true;
				// if exists, there might be data loss in the original frame;
				// save the original one in a temp frame before proceeding
				existFrames.put(frinto[i], StH2OUtil.getTempFrame());
				if (! replace)
					return StH2OError.alreadyExist("H2O frame", frinto[i]);
			}
		}
		
		int rc = 0;
		// Backups are made from each existing target to its temp id before anything is written to
		// the targets.
		if (exist) {
			Iterator<Map.Entry<String, String>> iter = existFrames.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				rc = StH2OFrame.assign(stcluster, entry.getKey(), entry.getValue(), false);
				if (rc > 0)
					return rc;
			}
		}
		
		// Without stratify, one column of uniform random numbers is drawn with the given seed, and
		// each output takes the rows whose draw falls in its interval. For bounds {0.6, 0.8} the
		// three frames get draws <= 0.6, draws above 0.6 and <= 0.8, and draws above 0.8; the
		// random column is removed in the same expression.
		if (stratify == null) {
			String tmpfr = StH2OUtil.getTempFrame();
			String splitExpr = 
					"(," + "   (tmp= " + tmpfr + " (h2o.runif " + frameid + " " + seed + "))";
			for(int i=0; i<(nbounds+1);i++) {
				if (i == 0) {
					splitExpr += "  (assign " + frinto[i] + " (rows " + frameid + " (<= " + tmpfr + " " + bounds[i] + ")))";
				} else if (i == nbounds) {
					splitExpr += "  (assign " + frinto[i] + " (rows " + frameid + " (> " + tmpfr + " " + bounds[(i-1)] + ")))";
				} else {
					splitExpr += "  (assign " + frinto[i] + " (rows " + frameid + " (& (> " + tmpfr + " " + bounds[(i-1)] + ")" + " " + "(<= " + tmpfr + " " + bounds[i] + "))))";
				}
			}
			splitExpr += "  (rm " + tmpfr + "))";
			rc = stcluster.rapids(splitExpr);
			if (rc > 0)
				return rc;
		} else {
			String tmpfr = StH2OUtil.getTempFrame();
			// With stratify, the split takes a test fraction of 1 minus the last bound, so bounds
			// {0.75} gives 0.25. The result frame holds a test_train_split column whose values
			// train and test pick the rows for frinto[0] and frinto[1]; only two outputs are
			// written in this branch.
			String splitExpr = 
				"(tmp= " + tmpfr + " (h2o.random_stratified_split (cols " + frameid + " '" + stratify + "') " + (1.0 - bounds[nbounds-1]) + " " + seed + "))";
			rc = stcluster.rapids(splitExpr);
			if (rc > 0)
				return rc;

			String tmpfr1 = StH2OUtil.getTempFrame();
			String tmpfr2 = StH2OUtil.getTempFrame();
			// Rows marked train are assigned to frinto[0]; the mask and row subset go into two
			// temp frames that are removed next.
			splitExpr = 
				"(assign '" + frinto[0] + "' (tmp= " + tmpfr1 + "(rows " + frameid + " (tmp= " + tmpfr2 + " (== (cols " + tmpfr + " 'test_train_split') 'train')))))";
			rc = stcluster.rapids(splitExpr);
			if (rc > 0) {
				stcluster.rmFrame(tmpfr);
				return rc;
			}
			// Each intermediate is removed as soon as it has been used; on any failure the split
			// frame tmpfr is removed too before returning.
			if ((rc = stcluster.rmFrame(tmpfr1)) > 0) {
				stcluster.rmFrame(tmpfr);
				return rc;
			}
			if ((rc = stcluster.rmFrame(tmpfr2)) > 0) {
				stcluster.rmFrame(tmpfr);
				return rc;
			}

			String tmpfr3 = StH2OUtil.getTempFrame();
			String tmpfr4 = StH2OUtil.getTempFrame();
			// Same pattern for rows marked test, written to frinto[1].
			splitExpr = "(assign '" + frinto[1] + "' (tmp= " + tmpfr3 + "(rows " + frameid + " (tmp= " + tmpfr4 + " (== (cols " + tmpfr + " 'test_train_split') 'test')))))";
			rc = stcluster.rapids(splitExpr);
			if (rc > 0) {
				stcluster.rmFrame(tmpfr);
				return rc;
			}
			if ((rc = stcluster.rmFrame(tmpfr3)) > 0) {
				stcluster.rmFrame(tmpfr);
				return rc;
			}
			if ((rc = stcluster.rmFrame(tmpfr4)) > 0) {
				stcluster.rmFrame(tmpfr);
				return rc;
			}
			
			if ((rc = stcluster.rmFrame(tmpfr)) > 0)
				return rc;
		}

		// remove the backup copies of the existing frames
		if (exist) {
			Iterator<Map.Entry<String, String>> iter = existFrames.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				// Backup removals ignore their return codes, because the split itself has already
				// succeeded.
				stcluster.rmFrame(entry.getValue());
			}
		}
		
		// load the information of the new frames
		for(int i=0; i<(nbounds+1);i++) {
			StH2OFrame newfr = new StH2OFrame(stcluster);
			newfr.setId(frinto[i]);		
			if (newfr.load(-1, -1) > 0)
				return 198;

			// Targets that had backups already have cache keys and are replaced; new targets are
			// added.
			if (existFrames.containsKey(frinto[i]))
				h2oframes.replace(frinto[i], newfr);
			else
				h2oframes.put(frinto[i], newfr);
		}
			
		return 0;
	}
	
	/**
	 * Sends a local file's contents to the cluster with PostFile, then parses the uploaded raw
	 * frame as a one-element bracket list through parsesetup and parse, writing the result to
	 * destframe. coltypes overrides inferred types by column name and may be null. Each step
	 * returns 198 on failure.
	 */
	private static int uploadfr_wrk(StH2OCluster stcluster, String path, int header,
			byte separator, String [] nastring, int[] skipcols, 
			Map<String, String> coltypes, String destframe)
	{
				
		JSONObject jsonObject = null;
		String res = null;

		jsonObject = stcluster.stconn.doH2ORequest("/3/PostFile", "POST", 
				null, path);
		if (jsonObject == null) {
			SFIToolkit.errorDebug("failed to post the file\n");
			return 198;
		}
		
		try {
			// The reply's destination_frame is the raw uploaded frame, not the parsed result.
			res = (String) jsonObject.get("destination_frame");
		} catch (Exception e) {
			SFIToolkit.errorDebug("failed to post the file\n");
			return 198;
		}

		Map<String, Object> params2 = parsesetup(stcluster, 
				"[" + res + "]", header, separator, nastring, skipcols,
				coltypes);
		if (params2 == null) 
			return 198;
		
		params2.replace("destination_frame", destframe);
		
		return parse(stcluster, params2, true);
	}
	
	/**
	 * Uploads a single local file into destframe. Unlike importfr, the file is read and sent by
	 * this process, so the path must exist locally and must not be a directory. Delimiter, skip
	 * and NA handling, the backup of an existing frame, and the restore on failure follow
	 * importfr.
	 */
	public static int uploadfr(StH2OCluster stcluster, String path, int header,
			String delimiter, String nastring, String skipcols, 
			String destframe, boolean current, boolean replace) {
	
		int rc = 0;
		
		if (! SFIToolkit.isValidName(destframe))
			return StH2OError.invalidName(destframe);
		
		boolean exist = false;
		if (h2oframes.containsKey(destframe)) {
			exist = true;
			if (! replace)
				return StH2OError.alreadyExist("H2O frame", destframe);
		}
		
		// The path is resolved with SFIToolkit.resolvePath before the existence check and then
		// used in absolute form for the upload.
		File f = SFIToolkit.resolvePath(path);
		if (! f.exists()) {			
			SFIToolkit.errorln("file " + path + " not exist");
			return 601;
		}
		
		path = SFIToolkit.resolvePath(path).getAbsolutePath();
		Path fpath = Paths.get(path);
		if (Files.isDirectory(fpath)) {
			SFIToolkit.errorln("a file required");
			return 100;
		}

		// check that the file format is supported
		rc = StH2OUtil.checkFileExtension(path);
		if (rc != 0) {
			SFIToolkit.errorln("failed to import the file; unsupported format");
			return rc;
		}

		// Same delimiter rule as importfr: one character is used directly, a two-byte escape form
		// becomes one separator byte, and anything longer is rejected.
		byte sep = 0;
		if (delimiter != null) {
			byte [] seps = delimiter.getBytes();
			if (seps.length > 2) {
				SFIToolkit.errorln("invalid delimiter specified");
				return 198;
			}
			if (seps.length == 2) {
				if (seps[0] != 92 || seps[1] != 't') {
					SFIToolkit.errorln("invalid delimiter specified");
					return 198;				
				} else {
					sep = Byte.parseByte(9+"");
				}
			} else {
				sep = seps[0];
			}
		}
		
		int [] skipIndex = null;
		if (skipcols != null) {
			String [] skips = skipcols.split(" ");
			skipIndex = new int[skips.length];
			for(int i=0;i<skips.length;i++) {
				skipIndex[i] = Integer.parseInt(skips[i]) - 1;
			}
		}
		
		String[] nas = null;
		if (nastring != null) {
			nas = StH2OUtil.parseQuotedStr(nastring.trim());
		}
		
		// if destframe exists, create a temp frame to make sure that if
		// the wrk step failed, the existing frame will not be lost
		String tmpfr = StH2OUtil.getTempFrame();
		// The existing frame is copied to a temp id so a failed parse cannot lose it.
		if (exist) {
			rc = StH2OFrame.assign(stcluster, destframe, tmpfr, false);
			if (rc > 0)
				return rc;
		}
					
		// No type overrides are passed; the server's inferred column types are kept.
		rc = uploadfr_wrk(stcluster, path, header, sep, nas, skipIndex, null, 
				destframe);
		if (rc > 0) {
			if (! exist) {
				try {
					stcluster.rmFrame(destframe);
				} catch (Exception e) {}
			} else {
				rc = StH2OFrame.assign(stcluster, tmpfr, destframe, false);
				if (rc > 0)
					return rc;
			}
			SFIToolkit.errorln("failed to upload the file");
			return 198;
		}

		if (exist) {
			stcluster.rmFrame(tmpfr);
		}
		
		// get the newly imported frame information
		StH2OFrame newfr = new StH2OFrame(stcluster);
		newfr.setId(destframe);
		if (newfr.load(-1, -1) > 0)
			return 198;
		
		if (exist)
			h2oframes.replace(destframe, newfr);
		else
			h2oframes.put(destframe, newfr);
		
		if (current)
			setAsCurrent(destframe);

		SFIToolkit.executeCommand("return clear", false);
		SFIToolkit.executeCommand("return scalar k =" + newfr.getNcols(), 
				false);
		SFIToolkit.executeCommand("return scalar N =" + newfr.getNrows(), 
				false);
		
		return 0;
	}
	
	/**
	 * Describes the current frame, optionally limited to a column list. The list is expanded
	 * against the cached names before the frame is loaded, and an incomplete entry is loaded
	 * before describe runs.
	 */
	public static int describefr(StH2OCluster stcluster, String collist,
			boolean simple, boolean fullnames, boolean numbers, 
			boolean replace, boolean columnlist) {
		
		if (curframe == null)
			return StH2OError.noCurrentFrameSet();
		
		int rc = 0;
		StH2OFrame curfr = h2oframes.get(curframe);
		String[] colNames = curfr.getColNames();
		if (collist != null) {
			Map<String, Object> result = 
					StH2OParser.getVarlist(colNames, collist, null);
			rc = (int) result.get("rc");
			if (rc > 0)
				return rc;
			collist = (String) result.get("varlist");
		}
		
		// A frame last changed by a command that cleared cached names or types is loaded again
		// here so describe sees full metadata.
		if (! curfr.isComplete())
			if (curfr.load(-1, -1) > 0)
				return 198;
		
		curfr.describe(collist, simple, fullnames, numbers, 
				replace, columnlist);

		return 0;
	}
	
	/**
	 * Drops the listed columns from the current frame. The list is expanded against the cached
	 * names, turned into negative column indices, selected into a temp frame, and assigned back
	 * over the current frame. The cache is then patched to the remaining names and types instead
	 * of being reloaded.
	 */
	public static int dropfr(StH2OCluster stcluster, String collist) {
		
		int rc = 0;
		if (curframe == null)
			return StH2OError.noCurrentFrameSet();
		
		StH2OFrame curfr = h2oframes.get(curframe);
		String[] colNames = curfr.getColNames();
		String[] colTypes = curfr.getColTypes();
		
		Map<String, Object> result = 
				StH2OParser.getVarlist(colNames, collist, null);

		rc = (int) result.get("rc");
		if (rc > 0)
			return rc;
			
		String cols2drop = (String) result.get("varlist");
		String[] cols = cols2drop.split(" ");
		String colstr = "[";
		int colidx = -1;
		// Each zero-based index i is written as -(i+1), so columns 0 and 2 give [ -1 -3]; the cols
		// call uses these negative entries to leave those columns out.
		for(int i=0;i<cols.length;i++) {
			colidx = StH2OFrameUtil.getColumnIndex(colNames, cols[i]);
			colstr += " " + (-1 * (colidx + 1));
		}
		colstr += "]";
		
		// rapids expr
		String tmpfr = StH2OUtil.getTempFrame();
		String expr = "(tmp= " + tmpfr + " " +
				"(cols " + curframe + " " +
				colstr + 
				"))";
		
		if ((rc = stcluster.rapids(expr)) > 0) {
			SFIToolkit.errorln("failed to drop the specified columns");
			return rc;
		}
		
		// Assigning the temp back over curframe makes the drop visible under the current id.
		if ((rc = StH2OFrame.assign(stcluster, tmpfr, curframe, true)) > 0)
			return rc;
		
		// update the cached frame information in Stata
		int[] keepIdx = StH2OFrameUtil.getKeepIndex(colNames, cols);
		// getKeepIndex gives the positions that remain, in order, so names and types stay aligned
		// after subsetting.
		String[] newColNames = 
				StH2OFrameUtil.getSubArr(colNames, keepIdx);
		String[] newColTypes = 
				StH2OFrameUtil.getSubArr(colTypes, keepIdx);
		
		curfr.setNcols(newColNames.length);
		curfr.setColNames(newColNames);
		curfr.setColTypes(newColTypes);
		curfr.setData(null);
		h2oframes.replace(curframe, curfr);
		
		return 0;
	}

	/**
	 * Adds a new column to the current frame from an expression. The name must be valid and not
	 * already present; the parser turns the expression into a Rapids expression using the cached
	 * names and types, which is appended under the new name. Cached types are cleared because the
	 * new column's type is decided on the server.
	 */
	public static int generatefr(StH2OCluster stcluster, String colname,
			String expression) {
		
		int rc = 0;
		int ncols = 0;
		
		if (curframe == null)
			return StH2OError.noCurrentFrameSet();
		
		if (! SFIToolkit.isValidName(colname))
			return StH2OError.invalidName(colname);
		
		StH2OFrame curfr = h2oframes.get(curframe);
		String[] colNames = curfr.getColNames();
		ncols = curfr.getNcols();
		
		if (StH2OFrameUtil.isValidColumn(colNames, colname)) {
			return StH2OError.alreadyExist("column", colname);
		}
		
		StH2OParser parser = new StH2OParser(expression);
		parser.ifable = false;
		parser.inable = false;
		parser.usable = false;
		rc = parser.parseSyntax();
		if (rc > 0)
			return rc;		
		
		// The parser is allowed no if, in or using clause, so the whole input is the expression in
		// colstr.
		String genexpr = parser.buildExpression(
				null, parser.colstr, curframe, null, 
				colNames, curfr.getColTypes(), null);
		if (genexpr == null)
			// error has already printed out by parser
			return parser.retcode;
		// The built expression is passed through StH2OUtil.encodeStr before being placed in the
		// Rapids call.
		genexpr = StH2OUtil.encodeStr(genexpr);
		
		String expr = null;
		String tmpfr = StH2OUtil.getTempFrame();
		// For frame f, column z and temp t, the call reads (assign 'f' (tmp= t (append f EXPR
		// 'z'))), so the frame keeps its id and the temp is removed afterwards.
		expr = "(assign '" + curframe + "' " + 
				"(tmp= " + tmpfr + " (append " + 
				curframe + " " + genexpr + " " + 
				"'" + colname + "'" + ")))";
		if ((rc = stcluster.rapids(expr)) > 0) {
			SFIToolkit.errorln("failed to generate the new column on the H2O cluster");
			return rc;
		}
		
		if ((rc = stcluster.rmFrame(tmpfr)) > 0)
			return rc;
		
		String[] newColNames = 
				StH2OFrameUtil.appendToArr(colNames, colname);
		// The cache gets the appended name and one more column; types and data are cleared.
		curfr.setNcols(ncols+1);
		curfr.setColNames(newColNames);
		curfr.setColTypes(null);
		curfr.setData(null);
		h2oframes.replace(curframe, curfr);
		
		return 0;
	}
	
	/**
	 * Sorts the current frame by the listed columns. Each token may start with - for descending or
	 * + for ascending, and a bare name is ascending. Every column must exist and must not be a
	 * string column. StH2OFrame.sort returns the sorted frame's id or null, and that frame is
	 * assigned back over the current frame.
	 */
	public static int sortfr(StH2OCluster stcluster, String collist) {

		if (curframe == null)
			return StH2OError.noCurrentFrameSet();
		
		StH2OFrame curfr = h2oframes.get(curframe);
		String[] colNames = curfr.getColNames();
		String[] colTypes = curfr.getColTypes();
		String[] colstosort = collist.split(" ");
		int [] orders = new int[colstosort.length];
		int colidx = -1;
		
		// For "-price +age weight" the orders become {-1, 1, 1} and the names price, age, weight;
		// a lone + or - is a syntax error.
		for(int i=0;i<colstosort.length;i++) {
			String col = colstosort[i];
			if (col.equals("+") || col.equals("-")) {
				SFIToolkit.errorln("invalid syntax");
				return 198;
			}
			// An empty token, which a doubled space would produce, skips the prefix and column
			// checks.
			if (! col.equals("")) {
				if (col.charAt(0) == '-') {
					orders[i] = -1;
					colstosort[i] = col.substring(1);
				} else if (col.charAt(0) == '+') {
					orders[i] = 1;
					colstosort[i] = col.substring(1);
				} else {
					orders[i] = 1;
					colstosort[i] = col;
				}
				colidx = StH2OFrameUtil.getColumnIndex(colNames, colstosort[i]);
				if (colidx < 0)
					return StH2OError.notFound("column", colstosort[i]);
				else {
					if (colTypes[colidx].equals("string")) {
						SFIToolkit.errorln("string column is not supported");
						return 198;
					}
				}
			}
		}
		
		String sortframe = StH2OFrame.sort(stcluster, curframe,
				colstosort, orders);
		if (sortframe == null) {
			SFIToolkit.errorln("failed to sort");
			return 198;
		}
		
		int rc = 0;
		if ((rc = StH2OFrame.assign(stcluster, sortframe, 
				curframe, true)) > 0)
			return rc;

		// Row order changed, so cached data is dropped; names and types stay valid.
		curfr.setData(null);

		return 0;
	}

	/**
	 * Builds and runs an h2o.impute call for one column of the current frame. The arguments are
	 * the frame, the column index, method and combine as quoted strings, the group-by index list,
	 * a '_' placeholder and either '_' or a vector of per-column values. With grouping, the result
	 * is held in a temp frame that is removed afterwards.
	 */
	private static int imputefr_wrk(StH2OCluster stcluster, String colname, 
			int colidx, String method, String combine, String bystr, 
			String value) {
		
		StH2OFrame curfr = h2oframes.get(curframe);
		String[] colTypes = curfr.getColTypes();
		String expr = "(h2o.impute " + curframe + " " + colidx + " '" +
				method + "' '" + combine + "'";
		expr += " " + bystr;
		expr += " " + "'_'";

		// A given value must be an existing level for an enum column, or parse as a double
		// otherwise; it is placed at the target column's position in a vector with nan everywhere
		// else.
		if (value != null) {
			String valstr = "";
			// Enum values are sent as level codes from levels(colname); with 3 columns, colidx 1
			// and level code 2, the vector reads [nan 2 nan].
			if (colTypes[colidx].equals("enum")) {
				Map<String, Integer> levelmap = curfr.levels(colname);
				if (levelmap == null) {
					SFIToolkit.errorln("failed to impute the missing value");
					return 198;
				} else {
					if (! levelmap.containsKey(value)) {
						SFIToolkit.errorln("level " + value + " not found " +
								"in the impute column");
						return 198;
					}
					for(int i=0;i<curfr.getNcols();i++) {
						if (i == colidx)
							valstr += " " + levelmap.get(value);
						else
							valstr += " " + "nan";
					}
					
					valstr = "[" + valstr.trim() + "]";
				}
			} else {
				try {
					// For a numeric column, value 5 with 3 columns and colidx 1 gives [nan 5.0
					// nan], because the parsed double is written with Java's default text.
					double val = Double.parseDouble(value);
					for(int i=0;i<curfr.getNcols();i++) {
						if (i == colidx)
							valstr += " " + val;
						else
							valstr += " " + "nan";
					}
					
					valstr = "[" + valstr.trim() + "]";
				
				} catch (Exception e) {
					SFIToolkit.errorln("invalid imputation value specified in option {bf:value()}");
					return 198;
				}
			}							

			expr += " " + valstr;
		} else {
			expr += " " + "'_'";
		}
		
		expr += ")";
		
		String tmpfr = null;
		// Only a grouped call is wrapped in tmp= and its temp removed; an ungrouped call runs
		// bare.
		if (! bystr.equals("[]")) {
			tmpfr = StH2OUtil.getTempFrame();
			expr = "(tmp= " + tmpfr + " " + expr + ")";
		}
		
		int rc = stcluster.rapids(expr);
		if (rc > 0) {
			SFIToolkit.errorln("failed to impute the missing value");
			return 198;
		}
		
		if (! bystr.equals("[]")) {
			if ((rc = stcluster.rmFrame(tmpfr)) > 0)
				return rc;
		}
			
		return 0;
	}
	
	/**
	 * Imputes missing values in one column of the current frame, optionally grouped by other
	 * columns. Names are checked against the cached columns, the group columns become a zero-based
	 * index list such as [3 5], or [] without grouping, and imputefr_wrk builds the Rapids call.
	 * Cached data is dropped afterwards.
	 */
	public static int imputefr(StH2OCluster stcluster, String colname,
			String method, String combine, String by, String value) {
		
		if (curframe == null)
			return StH2OError.noCurrentFrameSet();
		
		StH2OFrame curfr = h2oframes.get(curframe);
		String[] colNames = curfr.getColNames();
		
		int colidx = StH2OFrameUtil.getColumnIndex(colNames, colname);
		if (colidx < 0)
			return StH2OError.notFound("column", colname);
		
		// parse by
		String bystr = null;
		if (by != null) {
			bystr = "[";
			String[] groupby = by.split(" ");
			for(int i=0;i<groupby.length;i++) {
				int idx = StH2OFrameUtil.getColumnIndex(colNames, groupby[i]);	
				if (idx < 0)
					return StH2OError.notFound("column", groupby[i]);
				
				if (i == 0)
					bystr += idx;
				else
					bystr += " " + idx;
			}
			bystr += "]";
		} else {
			bystr = "[]";
		}

		int rc = imputefr_wrk(stcluster, colname, colidx, method, combine, 
				bystr, value);
		if (rc > 0)	
			return rc;
		
		curfr.setData(null);

		return 0;
	}
	
	/**
	 * Keeps either a column list or the rows chosen by if/in in the current frame, but not both at
	 * once. Rows are filtered into a temp frame, columns are selected into another, and the result
	 * is assigned back over the current frame. Afterwards cached names and types are cleared for a
	 * column keep, and the row count is set to -1 for a row keep.
	 */
	public static int keepfr(StH2OCluster stcluster, String lhs) {
		
		int rc = 0, rc2 = 0;
		long nrows;
		StH2OFrame curfr;
		if (curframe == null)
			return StH2OError.noCurrentFrameSet();
		
		StH2OParser parser = new StH2OParser(lhs);
		parser.ifable = true;
		parser.inable = true;
		parser.usable = false;
		rc = parser.parseSyntax();
		if (rc > 0)
			return rc;
		
		// At least one of a column list, if or in is required.
		if (parser.colstr.equals("") && parser.ifstr.equals("") && parser.nobs == null) {
			SFIToolkit.errorln("collist, if exp, or in range required");
			return 100;
		}
		
		// A column list together with if or in is rejected as invalid syntax.
		if (! parser.colstr.equals("")) {
			if (! parser.ifstr.equals("") || parser.nobs != null) {
				SFIToolkit.errorln("invalid syntax");
				return 198;
			}
		}
		
		curfr = h2oframes.get(curframe);
		String[] colNames = curfr.getColNames();
		String collist = null;
		if (! parser.colstr.equals("")) {
			Map<String, Object> result = 
					StH2OParser.getVarlist(colNames, parser.colstr, null);
			rc = (int) result.get("rc");
			if (rc > 0)
				return rc;
			collist = (String) result.get("varlist");
		} 

		nrows = curfr.getNrows();	
		rc = parser.parseObs(nrows);
		if (rc > 0)
			return rc;
		
		String tmpfr0 = null, tmpfr = null, tmpfr3 = null;
		String expr = "";
		// As in exportfr, the extra temp id is needed only when if and in are combined.
		if (parser.nobs != null && ! parser.ifstr.equals(""))
			tmpfr0 = StH2OUtil.getTempFrame();
		expr = parser.generateIfInExpression(curframe, tmpfr0, colNames, 
				parser.ifstr, parser.nobs);
		if (expr == null)
			// error has been printed by parser
			return parser.retcode;
		if (! expr.equals("")) {
			tmpfr = StH2OUtil.getTempFrame();
			expr = "(tmp= " + tmpfr + expr + ")";
			rc = stcluster.rapids(expr);
			if (rc > 0) {
				SFIToolkit.errorln("failed to keep the observations or columns");
				if (tmpfr0 != null) {
					rc2 = stcluster.rmFrame(tmpfr0);	
					if (rc2 > 0)
						return rc2;
				}
			
				return rc;
			}
		} else {
			tmpfr = curframe;
		}
		
		// collist
		if (collist != null) {
			// Column selection is applied to the already filtered frame, or to the current frame
			// when there is no filter.
			tmpfr3 = StH2OUtil.getTempFrame();
			String varquote = StH2OUtil.getQuotedListInBracket(collist.split(" "), 
					3, " ");
			expr = "(tmp= " + tmpfr3 + " (cols " + tmpfr + " " + varquote + "))"; 
			rc = stcluster.rapids(expr);
			if (rc > 0) {
				if (tmpfr0 != null) {
					rc2 = stcluster.rmFrame(tmpfr0);
					
					if (rc2 > 0)
						return rc2;
				}
				
				return rc;
			}
		} else {
			tmpfr3 = tmpfr;
		}
		
		// copy to curframe
		if ((rc = StH2OFrame.assign(stcluster, tmpfr3, curframe, true)) > 0) {
			// If the assign fails, only the combined-filter temp is removed here.
			if (tmpfr0 != null) {
				rc2 = stcluster.rmFrame(tmpfr0);
				if (rc2 > 0)
					return rc2;
			}
			
			return rc;
		}
		
		// Cleared names and types, or a row count of -1, mark metadata that a later load must
		// fetch from the server.
		if (collist != null) {
			curfr.setColNames(null);
			curfr.setColTypes(null);
		}
		
		if (! parser.ifstr.equals("") || parser.nobs != null) {
			curfr.setNrows(-1);
			if (tmpfr0 != null) {
				rc2 = stcluster.rmFrame(tmpfr0);
				if (rc2 > 0)
					return rc2;
			}
		}
		
		curfr.setData(null);
		
		return 0;
	}
		
	/**
	 * Prints the levels of one enum column of the current frame and posts their count as r and the
	 * list as the local levels. The levels are computed on the server into a temp frame,
	 * downloaded as CSV to a local temp file, and read back line by line. Each level is wrapped in
	 * compound quotes unless bclean is set, and levels are joined with separator.
	 */
	public static int levelsfr(StH2OCluster stcluster, String colname, 
			boolean bclean, String separator) {
	
		if (curframe == null)
			return StH2OError.noCurrentFrameSet();
		
		// Exactly one column name is accepted.
		if (colname.split(" ").length > 1) {
			SFIToolkit.errorln("too many columns specified");
			return 103;
		}
		
		StH2OFrame curfr = h2oframes.get(curframe);
		String[] colNames = curfr.getColNames();
		String[] colTypes = curfr.getColTypes();
		
		int colidx = StH2OFrameUtil.getColumnIndex(colNames, colname);
		if (colidx < 0)
			return StH2OError.notFound("column", colname);
		
		if (! colTypes[colidx].equals("enum")) {
			SFIToolkit.errorln("only enum column allowed");
			return 198;
		}
				
		String tmpfr1 = StH2OUtil.getTempFrame();
		String tmpfr2 = StH2OUtil.getTempFrame();
		String expr = null;
		String levels = "";
		int nlevels = 0;
		// The inner temp holds the selected column and the outer one its levels; both are removed
		// once the CSV has been read.
		expr = "(tmp= " + tmpfr1 + 
			" (levels  (tmp= " + tmpfr2 + 
			" (cols " + curframe + " " +
			"'" + colname + "'))" +
			"))";
		if (stcluster.rapids(expr) > 0) {
			SFIToolkit.errorln("failed to get levels");
			return 198;
		}
		
		// export data as csv to local file
		String opts = "&hex_string=false";
		String req = "/3/DownloadDataset?frame_id=" + tmpfr1 + opts;
		String file =  SFIToolkit.getTempFile();

		int rc = stcluster.stconn.doH2OExport(req, "GET", file, true, false);
		if (rc != 0) {
			try {
				stcluster.rmFrame(tmpfr1);
				stcluster.rmFrame(tmpfr2);
			} catch (Exception e) {
				SFIToolkit.errorln("failed to get levels");
				return 198;
			}
			SFIToolkit.errorln("failed to get levels");
			return 198;
		}

		try {

			FileReader fr = new FileReader(file);
			BufferedReader br = new BufferedReader(fr);

			String line;
			int count = 0;
			while( (line = br.readLine()) != null) {
				if (count != 0) {
					if (nlevels == 0) {
						if (bclean)
							levels += line.substring(1, line.length() - 1);
						else
							levels += "`\"" + line.substring(1, line.length() - 1) + "\"'";
					} else {
						if (bclean)
							levels += separator + line.substring(1, line.length() - 1);
						else
							levels += separator + "`\"" + line.substring(1, line.length() - 1) + "\"'";
					}
					nlevels++;		
				}
				count ++;
			}

			br.close();
			fr.close();

		} catch (IOException e) {
			try {
				stcluster.rmFrame(tmpfr1);
				stcluster.rmFrame(tmpfr2);
			} catch (Exception e1) {
				SFIToolkit.errorln("failed to get levels");
				return 198;
			}
		}

		try {
			stcluster.rmFrame(tmpfr1);
			stcluster.rmFrame(tmpfr2);
		} catch (Exception e) {
			SFIToolkit.errorln("failed to get levels");
			return 198;
		}

		StH2OUtil.textln(levels);
		SFIToolkit.executeCommand("return clear", false);
		SFIToolkit.executeCommand("return scalar r =" + nlevels, false);
		 // The local is posted only when at least one level was read; the count is posted either
		 // way.
		 if (! levels.equals(""))
			SFIToolkit.executeCommand("return local levels \"" + 
				levels.trim() + "\"", false);
		
		return 0;
	}
	
	/**
	 * Sets the reference level of an enum column in the current frame. The level must be one of
	 * the column's existing levels, checked from levels(colname). The relevelled column is written
	 * back into the frame at its own index through :=, and the result is assigned over the current
	 * frame.
	 */
	public static int relevelfr(StH2OCluster stcluster, String colname,
			String reflevel) {
	
		if (curframe == null)
			return StH2OError.noCurrentFrameSet();
		
		StH2OFrame curfr = h2oframes.get(curframe);
		String[] colNames = curfr.getColNames();
		String[] colTypes = curfr.getColTypes();
		
		int colidx = StH2OFrameUtil.getColumnIndex(colNames, colname);
		if (colidx < 0)
			return StH2OError.notFound("column", colname);
		
		if (! colTypes[colidx].equals("enum")) {
			SFIToolkit.errorln("only enum column allowed");
			return 198;
		}
		
		Map<String, Integer> levels = curfr.levels(colname);
		if (levels == null) {
			SFIToolkit.errorln("failed to get levels");
			return 198;
		}
		if (! levels.containsKey(reflevel)) {
			SFIToolkit.errorln("column {bf:" + colname + "} does not contain " +
					"level {bf:" + reflevel + "}");
			return 198;
		}
		
		String tmpfr = StH2OUtil.getTempFrame();
		String expr = null;
		// For frame f, column index 2 and level low this builds (tmp= t (:= f (relevel (cols f 2)
		// 'low') 2 [])); the empty [] selects every row.
		expr = "(tmp= " + tmpfr + " (:= " + curframe + " (relevel " +
				" " + "(cols " + curframe + " " + colidx + ")" + " " + 
				"'" + reflevel + "'" + ") " + colidx + " []))";
		
		if (stcluster.rapids(expr) > 0) {
			SFIToolkit.errorln("failed to set the reference level");
			return 198;
		}
		
		if (StH2OFrame.assign(stcluster, tmpfr, curframe, true) > 0)
			return 198;
		
		curfr.setData(null);
		
		return 0;
	}
	
	/**
	 * Replaces the level labels of an enum column in the current frame. The new labels are parsed
	 * from a quoted list and must match the column's cardinality exactly, so each existing level
	 * is renamed by position. setDomain runs with False, the result is written back at the
	 * column's index, and the frame is assigned over the current frame.
	 */
	public static int setlevelfr(StH2OCluster stcluster, String colname,
			String levels) {
		
		if (curframe == null)
			return StH2OError.noCurrentFrameSet();
		
		StH2OFrame curfr = h2oframes.get(curframe);
		String[] colNames = curfr.getColNames();
		String[] colTypes = curfr.getColTypes();
		
		int colidx = StH2OFrameUtil.getColumnIndex(colNames, colname);
		if (colidx < 0)
			return StH2OError.notFound("column", colname);
		
		if (! colTypes[colidx].equals("enum")) {
			SFIToolkit.errorln("only enum column allowed");
			return 198;
		}

		String[] lvls = StH2OUtil.parseQuotedStr(levels.trim());		
		// The cardinality comes from the cached entry, so it reflects the frame as of its last
		// load.
		if (lvls.length != curfr.getCardinality()[colidx]) {
			SFIToolkit.errorln("number of levels specified must be equal to " +
					"number of categories in column {bf:" + colname + "}");
			return 198;
		}
		
		String tmpfr = StH2OUtil.getTempFrame();
		String expr = null;
		expr = "(tmp= " + tmpfr + " (:= " + curframe + " (setDomain " +
				" " + "(cols " + curframe + " " + colidx + ")" + " False " + 
				StH2OUtil.getQuotedListInBracket(lvls,3," ")+
				") " + colidx + " []))";
		
		if (stcluster.rapids(expr) > 0) {
			SFIToolkit.errorln("failed to assign new levels");
			return 198;
		}
		
		if (StH2OFrame.assign(stcluster, tmpfr, curframe, true) > 0)
			return 198;
		
		curfr.setData(null);
		
		return 0;
	}
	
	/**
	 * Lists values of the current frame, optionally limited to columns, an if condition and an in
	 * range. Filtering and column selection run on the server into temp frames, the result is
	 * loaded into a local StH2OFrame, and display prints it. All temporaries created here are
	 * removed afterwards.
	 */
	public static int listfr(StH2OCluster stcluster, String lhs, 
			int abbreviate, int strlen, boolean noobs) {

		int rc = 0, rc2 = 0;
		long nrows, rowcount, rowoffset;
		if (curframe == null)
			return StH2OError.noCurrentFrameSet();
	
		StH2OParser parser = new StH2OParser(lhs);
		parser.ifable = true;
		parser.inable = true;
		parser.usable = false;
		rc = parser.parseSyntax();
		if (rc > 0)
			return rc;
	
		StH2OFrame curfr = h2oframes.get(curframe);
		String[] colNames = curfr.getColNames();
		String collist = null;
		
		if (! parser.colstr.equals("")) {
			Map<String, Object> result = 
					StH2OParser.getVarlist(colNames, parser.colstr, null);
			rc = (int) result.get("rc");
			if (rc > 0)
				return rc;
			collist = (String) result.get("varlist");
		} 

		nrows = curfr.getNrows();	
		rc = parser.parseObs(nrows);
		if (rc > 0)
			return rc;
		
		String tmpfr0 = null, tmpfr = null, tmpfr3 = null;
		String expr = "";
		// rowcount and rowoffset are passed to load. With in alone the server has already cut the
		// range, so the load starts at offset 0 and takes nobs[1] - nobs[0] rows, for example 10
		// for a range stored as {10, 20}; with if, or with no filter, both are -1.
		if (parser.nobs != null && ! parser.ifstr.equals("")) {
			tmpfr0 = StH2OUtil.getTempFrame();
			rowcount = -1;
			rowoffset = -1;
		} else if (parser.nobs != null) {
			rowoffset = 0;
			rowcount = parser.nobs[1] - parser.nobs[0];
		} else {
			rowcount = -1;
			rowoffset = -1;
		}
		
		expr = parser.generateIfInExpression(curframe, tmpfr0, colNames, 
				parser.ifstr, parser.nobs);
		
		if (expr == null)
			return parser.retcode;
		
		if (! expr.equals("")) {
			tmpfr = StH2OUtil.getTempFrame();
			expr = "(tmp= " + tmpfr + expr + ")";
			rc = stcluster.rapids(expr);
			if (rc > 0) {
				SFIToolkit.errorln("failed to list the values");
				if (tmpfr0 != null) {
					rc2 = stcluster.rmFrame(tmpfr0);
					if (rc2 > 0)
						return rc2;
				}

				return rc;
			}
		} else {
			tmpfr = curframe;
		}
		
		// collist
		if (collist != null) {
			tmpfr3 = StH2OUtil.getTempFrame();
			String varquote = StH2OUtil.getQuotedListInBracket(collist.split(" "), 
					3, " ");
			expr = "(tmp= " + tmpfr3 + " (cols " + tmpfr + " " + varquote + "))"; 
			rc = stcluster.rapids(expr);
			if (rc > 0) {
				if (tmpfr0 != null) {
					rc2 = stcluster.rmFrame(tmpfr0);
					if (rc2 > 0)
						return rc2;
				}
				
				return rc;
			}
		} else {
			tmpfr3 = tmpfr;
		}
		
		StH2OFrame stfr = new StH2OFrame(stcluster);
		stfr.setId(tmpfr3);
		stfr.load(rowcount, rowoffset);
		// The last display flag is true only when an if or in filter was applied.
		if (parser.ifstr.equals("") && parser.nobs == null)
			stfr.display(abbreviate, strlen, noobs, false);
		else
			stfr.display(abbreviate, strlen, noobs, true);
			
		// The column temp is removed first, then the row filter temps; the first failing removal's
		// code is returned.
		if (collist != null) {
			if ((rc = stcluster.rmFrame(tmpfr3)) > 0) {
				if (tmpfr0 != null) {
					rc2 = stcluster.rmFrame(tmpfr0);
					if (rc2 > 0)
						return rc2;
				}
				
				return rc;
			}
		}
		
		if (! parser.ifstr.equals("") || parser.nobs != null) {
			if ((rc = stcluster.rmFrame(tmpfr)) > 0)
				return rc;
			if (tmpfr0 != null) {
				rc2 = stcluster.rmFrame(tmpfr0);
				if (rc2 > 0)
					return rc2;
			}
		}
		
		return 0;
	}

	// display syntax error for renamefr
	private static int renamefr_syntax_error() {
		// Prints the three accepted forms and returns 198, so each caller can return its result
		// directly.
		SFIToolkit.errorln("syntax error");
		SFIToolkit.errorln("    Syntax is");
		SFIToolkit.errorln("        {bf:h2oframe rename}   {it:oldname}    {it:newname}");
		SFIToolkit.errorln("        {bf:h2oframe rename}  {it:(oldnames)} {it:(newnames)}");
		SFIToolkit.errorln("        {bf:h2oframe rename}   {it:oldnames}            {bf:,} {{bf:upper}|{bf:lower}|{bf:proper}}");
		return 198;
	}
	
	// display error when the case-changed name already exists
	private static int renamefr_case_error(String oldname, String newname) {
		// Returns 110 after explaining that the case-changed name already exists.
		SFIToolkit.errorln("1 column already exists");
		SFIToolkit.errorln("{p 4 4 2}You requested that " + "column {bf:" + 
				oldname + "} be renamed {bf:" + newname + "}.  {bf:" + newname + 
				"} is already an existing column in current H2O frame.{p_end}");
		return 110;
	}
	
	/**
	 * Renames columns of the current frame in one of three forms: one old name and one new name,
	 * parenthesised lists of old and new names paired by position, or a list of old names with a
	 * case option such as upper, lower or proper. Every old name must exist, and no new name may
	 * collide with an existing column. After StH2OFrame.rename succeeds, the cached names are
	 * patched in place.
	 */
	public static int renamefr(StH2OCluster stcluster, String names, String cases) {
	
		if (curframe == null)
			return StH2OError.noCurrentFrameSet();
		
		if (names == null)
			return renamefr_syntax_error();

		names = names.trim();
		
		StH2OFrame curfr = h2oframes.get(curframe);
		String[] colNames = curfr.getColNames();
		String[] pnames = null;
		String[] oldNames = null, newNames = null;
		int[] indices = null;
		int colidx = -1;
		
		// The list form is recognised by a leading parenthesis and cannot be combined with a case
		// option.
		if (names.charAt(0) == '(') {	
			if (cases != null)
				return renamefr_syntax_error();
			
			// parse parentheses in the first two arguments, if any
			pnames = StH2OFrameUtil.parseParentheses(names);
			// Exactly two parenthesised groups are required, for the old and the new names.
			if (pnames.length != 2)
				return renamefr_syntax_error();

			oldNames = StH2OUtil.parseQuotedStr(pnames[0]);
			newNames = StH2OUtil.parseQuotedStr(pnames[1]);
			if (oldNames.length != newNames.length) {
				SFIToolkit.errorln("corresponding oldnames and newnames mismatch");
				SFIToolkit.errorln("    You specified or implied " + oldNames.length
						+ " oldnames and " + newNames.length + " newnames.");
				return 198;
			}
			
			indices = new int[oldNames.length];
			for (int i=0;i<oldNames.length;i++) {
				colidx = StH2OFrameUtil.getColumnIndex(colNames, oldNames[i]);
				if (colidx < 0)
					return StH2OError.notFound("column", oldNames[i]);
				indices[i] = colidx;
			}

			// New names are checked against the names before renaming, so swapping two names in
			// one call is rejected.
			for (int i=0;i<newNames.length;i++) {
				if (! SFIToolkit.isValidName(newNames[i]))
					return StH2OError.invalidName(newNames[i]);
				if (StH2OFrameUtil.getColumnIndex(colNames, 
						newNames[i]) >= 0)
					return StH2OError.alreadyExist("column", newNames[i]);
			}
					
		} else {
			pnames = StH2OUtil.parseQuotedStr(names);
			if (pnames.length < 1)
				return renamefr_syntax_error();
			
			if (cases == null) {
				// Without a case option the plain form needs exactly two names.
				if ((pnames.length > 2) || (pnames.length == 1))
					return renamefr_syntax_error();
				// pnames.length must == 2 at this point
				colidx = StH2OFrameUtil.getColumnIndex(colNames, pnames[0]);
				if (colidx < 0)
					return StH2OError.notFound("column", pnames[0]);
				if (! SFIToolkit.isValidName(pnames[1]))
					return StH2OError.invalidName(pnames[1]);
				if (StH2OFrameUtil.getColumnIndex(colNames, 
						pnames[1]) >= 0)
					return StH2OError.alreadyExist("column", pnames[1]);
				indices = new int[1];
				newNames = new String[1];
				indices[0] = colidx;
				newNames[0] = pnames[1];
			} else {
				indices = new int[pnames.length];
				newNames = new String[pnames.length];
				for (int i=0;i<pnames.length;i++) {
					colidx = StH2OFrameUtil.getColumnIndex(colNames, pnames[i]);
					if (colidx < 0)
						return StH2OError.notFound("column", pnames[i]);
					// With a case option each name is converted by getColNameByCase; a result
					// equal to an existing column name gets the dedicated error.
					newNames[i] = StH2OFrameUtil.getColNameByCase(pnames[i], cases);
					if (StH2OFrameUtil.getColumnIndex(colNames,
							newNames[i]) >= 0)
						return renamefr_case_error(pnames[i], newNames[i]);
					indices[i] = colidx;
				}
			}
		}
		
		int rc = StH2OFrame.rename(stcluster, curframe, indices, newNames);
		if (rc > 0)
			return rc;

		// update the cached frame info in Stata
		for(int i=0;i<indices.length;i++)
			colNames[indices[i]] = newNames[i];
		
		// The patched names array is written back and cached data is dropped; types are unchanged
		// by a rename.
		curfr.setColNames(colNames);
		curfr.setData(null);
		h2oframes.replace(curframe, curfr);
		
		return 0;
	}

	/**
	 * Replaces values of an existing column in the current frame from an expression, optionally
	 * only where an if condition holds and within an in range. Both the condition and the
	 * replacement are built by the parser against the cached names, and the range is written as a
	 * start and length slice. The result is assigned back to the current frame's id and the temp
	 * is removed.
	 */
	public static int replacefr(StH2OCluster stcluster, String colname, 
			String expression) {
	
		int rc = 0;
		long nrows = 0;
		
		if (curframe == null)
			return StH2OError.noCurrentFrameSet();

		StH2OParser parser = new StH2OParser(expression);
		parser.ifable = true;
		parser.inable = true;
		parser.usable = false;
		rc = parser.parseSyntax();
		if (rc > 0)
			return rc;
		
		StH2OFrame curfr = h2oframes.get(curframe);
		String[] colNames = curfr.getColNames();
		
		int colidx = StH2OFrameUtil.getColumnIndex(colNames, colname);
		if (colidx < 0)
			return StH2OError.notFound("column", colname);

		nrows = curfr.getNrows();
		rc = parser.parseObs(nrows);
		if (rc > 0)
			return rc;
		
		String ifexpr = null;
		// parser.nobs holds the in range after parseObs, or null when none was given.
		long[] ins = parser.nobs;
		if (! parser.ifstr.equals("")) {
			ifexpr = parser.buildExpression(null, parser.ifstr, curframe, 
					null, colNames, null, ins);
			if (ifexpr == null)
				// error has already printed out by parser
				return parser.retcode;
		}

		String repexpr = parser.buildExpression(colname, parser.colstr, curframe, 
				null, colNames, curfr.getColTypes(), ins);
		if (repexpr == null)
			// error has been printed by parser
			return parser.retcode;
			
		String expr = "";
		String tmpfr = StH2OUtil.getTempFrame();
		expr = "(assign '" + curframe + "' " + 
				"(tmp= " + tmpfr + " (:= " + curframe;
		// With if, the new value is (ifelse COND NEW OLD), where OLD is the existing column, cut
		// to the same row slice when a range is given; the result is written into the column by
		// index.
		if (ifexpr != null) {
			expr += " (ifelse " + ifexpr;
			expr += " " + repexpr;
			if (ins != null)
				expr += " (rows (cols " + curframe + " " + 
						"'" + colname + "') " + "[" + ins[0] + ":" + 
						(ins[1] - ins[0]) + "]" + ")";
			else
				expr += " (cols " + curframe + " " + 
						"'" + colname + "')";
			expr += ")";
			expr += " " + colidx;
		} else 
			expr += " " + repexpr + " " + "'" + colname + "'";
		// The row slice is start:length; a range stored as {10, 20} gives [10:10], and [] means
		// every row.
		if (ins != null)
			expr += " " + "[" + ins[0] + ":" + (ins[1] - ins[0]) + "]";
		else
			expr += " " + "[]";
		expr += ")))";

		if ((rc = stcluster.rapids(expr)) > 0) {
			SFIToolkit.errorln("failed to replace the column content on the H2O cluster");
			return rc;
		}
		
		if ((rc = stcluster.rmFrame(tmpfr)) > 0)
			return rc;
			
		curfr.setData(null);
		h2oframes.replace(curframe, curfr);
			
		return 0;
	}
	
	/**
	 * Centers and scales the listed columns, or the whole current frame. center() and scale()
	 * values must give one value per column. nocenter or noscale sends False, given values are
	 * sent as a bracketed list, and otherwise True is sent. Scale values pass through
	 * StH2OFrameUtil.getInverse before being sent. The result is assigned back over the current
	 * frame.
	 */
	public static int scalefr(StH2OCluster stcluster, String collist, 
			boolean nocenter, String center, boolean noscale, String scale) {
		
		if (curframe == null)
			return StH2OError.noCurrentFrameSet();

		StH2OFrame curfr = h2oframes.get(curframe);
		String[] colNames = curfr.getColNames();

		String[] centerValues = null;
		String[] scaleValues = null;
		int rc = 0;
		
		if (collist != null) {
			Map<String, Object> result = 
					StH2OParser.getVarlist(colNames, collist, null);
			rc = (int) result.get("rc");
			if (rc > 0)
				return rc;
			collist = (String) result.get("varlist");
			if (center != null) {
				centerValues = center.split(" ");
				// With a column list, the value count must match the expanded list, so
				// abbreviations and ranges count after expansion.
				if (centerValues.length != collist.split(" ").length) {
					SFIToolkit.errorln("number of values specified in {bf:center()} must equal " +
							"number of columns to center");
					return 198;
				}
			}
			if (scale != null) {
				scaleValues = scale.split(" ");
				if (scaleValues.length != collist.split(" ").length) {
					SFIToolkit.errorln("number of values specified in {bf:scale()} must equal " +
							"number of columns to scale");
					return 198;
				}
			}
		} else {
			if (center != null) {
				centerValues = center.split(" ");
				if (centerValues.length != colNames.length) {
					SFIToolkit.errorln("number of values specified in {bf:center()} must equal " +
							"number of columns to center");
					return 198;
				}
			}
			if (scale != null) {
				scaleValues = scale.split(" ");
				if (scaleValues.length != colNames.length) {
					SFIToolkit.errorln("number of values specified in {bf:scale()} must equal " +
							"number of columns to scale");
					return 198;
				}
			}
		}
		
		String tmpfr = null;
		String expr = null;
		tmpfr = StH2OUtil.getTempFrame();
		// scale
		if (collist !=  null) {
			// With a subset, the scaled columns are written back into the frame at their indices
			// through :=, so the other columns stay as they are.
			String colIdx = StH2OFrameUtil.getColumnListIndex(
					colNames, collist);
			expr = "";
			expr += "(tmp= " + tmpfr;
			expr += " (:= " + curframe;
			expr += " (scale ";
			expr += " (cols " + curframe + " " + colIdx + ")";
			if (nocenter) {
				expr += " False";
			} else if (center != null ) {
				expr += " [" + center + "]";
			} else {
				expr += " True";
			}
			
			if (noscale) {
				expr += " False";
			} else if (scale != null ) {
				expr += " [" + StH2OFrameUtil.getInverse(scale) + "]";
			} else {
				expr += " True";
			}
			expr += ")";
			expr += " " + colIdx + "[]))";
		} else {
			expr = "";
			expr += "(tmp= " + tmpfr;
			// Without a subset, scale runs on the whole frame and its result replaces the frame
			// directly.
			expr += " (scale " + curframe;
			if (nocenter) {
				expr += " False";
			} else if (center != null ) {
				expr += " [" + center + "]";
			} else {
				expr += " True";
			}
			
			if (noscale) {
				expr += " False";
			} else if (scale != null ) {
				expr += " [" + StH2OFrameUtil.getInverse(scale) + "]";
			} else {
				expr += " True";
			}
			expr += "))";
		}
		
		rc = stcluster.rapids(expr);
		if (rc > 0)
			return rc;
		if ((rc = StH2OFrame.assign(stcluster, tmpfr, curframe, true)) > 0)
			return rc;
		curfr.setData(null);
		
		return 0;
	}

	/**
	 * Shows summary statistics for the current frame, optionally limited to columns and to rows
	 * selected by if/in. When a filter applies, the rows go to a temp frame that is loaded,
	 * summarised and removed; otherwise the current frame is loaded if its metadata is incomplete
	 * and summarised directly.
	 */
	public static int summarizefr(StH2OCluster stcluster, String lhs, 
			int separator, boolean table) {
		
		int rc = 0, rc2 = 0;
		long nrows;
		StH2OFrame curfr;
		if (curframe == null)
			return StH2OError.noCurrentFrameSet();
		
		StH2OParser parser = new StH2OParser(lhs);
		parser.ifable = true;
		parser.inable = true;
		parser.usable = false;
		rc = parser.parseSyntax();
		if (rc > 0)
			return rc;
		
		curfr = h2oframes.get(curframe);
		String[] colNames = curfr.getColNames();
		String collist = null;
		if (! parser.colstr.equals("")) {
			Map<String, Object> result = 
					StH2OParser.getVarlist(colNames, parser.colstr, null);
			rc = (int) result.get("rc");
			if (rc > 0)
				return rc;
			collist = (String) result.get("varlist");
		} 

		nrows = curfr.getNrows();	
		rc = parser.parseObs(nrows);
		if (rc > 0)
			return rc;
		
		String tmpfr0 = null, tmpfr = null;
		String expr = "";
		if (parser.nobs != null && ! parser.ifstr.equals(""))
			tmpfr0 = StH2OUtil.getTempFrame();

		expr = parser.generateIfInExpression(curframe, tmpfr0, colNames, 
				parser.ifstr, parser.nobs);
		if (expr == null)
			// error has been printed by parser
			return parser.retcode;
		
		if (! expr.equals("")) {
			tmpfr = StH2OUtil.getTempFrame();
			expr = "(tmp= " + tmpfr + expr + ")";
			rc = stcluster.rapids(expr);
			if (rc > 0) {
				SFIToolkit.errorln("failed to get the summary statistics");
				if (tmpfr0 != null) {
					rc2 = stcluster.rmFrame(tmpfr0);
					if (rc2 > 0)
						return rc2;
				}
				return rc;
			} 
			
			// A filtered temp frame is loaded in full here so summarize has its metadata; its load
			// result is not used.
			StH2OFrame stfr = new StH2OFrame(stcluster);
			stfr.setId(tmpfr);
			stfr.load(-1, -1);
			stfr.summarize(collist, separator, table);
			
			if ((rc = stcluster.rmFrame(tmpfr)) > 0)
				return rc;
			
			if (tmpfr0 != null) {
				rc = stcluster.rmFrame(tmpfr0);
				if (rc > 0)
					return rc;
			}
		} else {
			if (! curfr.isComplete())
				if (curfr.load(-1, -1) > 0)
					return 198;
			curfr.summarize(collist, separator, table);
		}
		
		return 0;
	}

	/**
	 * Checks the generate() names for a conversion: they must expand to as many names as there are
	 * columns to convert, and none may already exist in the frame. Returns 0 when no new names
	 * were given.
	 */
	private static int convertfr_precheck(String[] colNames, 
			String[] convertNames, String newNames, String convertType) {
		
		String[] newCols = null;
		if (newNames != null) {
			String cols2convert = StH2OFrameUtil.getNewVarlist(newNames);
			if (cols2convert == null)
				return 198;
			newCols = cols2convert.split(" ");
			if (convertNames.length != newCols.length) {
				if (convertType.equals("enum"))
					SFIToolkit.errorln("number of columns in {it:columnlist} must be equal to number " +
						"of columns in option {bf:generate()}");
				else if (convertType.equals("numeric"))
					SFIToolkit.errorln("number of columns in {it:columnlist} must be equal to number " +
							"of columns in option {bf:generate()}");
				else
					SFIToolkit.errorln("number of columns in {it:columnlist} must be equal to number " +
							"of columns in option {bf:generate()}");
				return 198;
			}
			for(int i=0;i<newCols.length;i++) {
				if (StH2OFrameUtil.isValidColumn(colNames, newCols[i])) {
					return StH2OError.alreadyExist("column", newCols[i]);
				}
			}			
		}
		return 0;
	}
	
	/**
	 * Sorts the columns to convert into three space-joined lists: res[0] holds columns that need
	 * converting, res[1] columns already of the target type, and res[2] the new names that pair
	 * with res[0]. For numeric, int and real both count as already numeric. For example,
	 * converting a (int) and b (enum) to numeric with new names a2 b2 gives res[0] = b, res[1] =
	 * a, res[2] = b2.
	 */
	private static String[] convertfr_get_columns(String[] convertCols, 
			String[] newCols, String[] colNames, String[] colTypes, 
			String convertType) {
		
		String[] res = new String[3];
		int colidx = -1;
		for(int i=0;i<3;i++)
			res[i] = "";
		for(int i=0;i<convertCols.length;i++) {
			colidx = StH2OFrameUtil.getColumnIndex(colNames, convertCols[i]);
			if (convertType.equals("numeric")) {
				if (colTypes[colidx].equals("int") || colTypes[colidx].equals("real")) {
					res[1] += " " + convertCols[i];
				} else {
					res[0] += " " + convertCols[i];
					if (newCols != null)
						res[2] += " " + newCols[i];
				}
			} else {
				if (colTypes[colidx].equals(convertType))
					res[1] += " " + convertCols[i];
				else {	
					res[0] += " " + convertCols[i];
					if (newCols != null)
						res[2] += " " + newCols[i];
				}
			}
		}
		
		for(int i=0;i<3;i++)
			res[i] = res[i].trim();
		
		return res;
	}
	
	/**
	 * Prints one note per column that was already of the target type, such as x already enum; no
	 * replace, naming replace or generate according to the mode. An empty list prints nothing.
	 */
	private static int convertfr_info(String noConvert, String convertType, 
			boolean replace) {
		
		if (noConvert.equals(""))
			return 0;
		
		String[] s = noConvert.split(" ");
		for(int i=0;i<s.length;i++) {
			StH2OUtil.text(s[i], true);
			StH2OUtil.text(" already " + convertType + ";");
			StH2OUtil.text(" no ");
			if (replace)
				StH2OUtil.text("replace", true);
			else 
				StH2OUtil.text("generate", true);
			StH2OUtil.newline();
		}
		return 0;
	}
	
	/**
	 * Converts columns of the current frame to enum on the server. Without new names, all listed
	 * columns are converted at once and written back in place through :=. With new names, each
	 * converted column is appended under its new name in a separate call, and the frame is
	 * reassigned after each one so the next append sees it.
	 */
	private static int toenumfr_wrk(StH2OCluster stcluster, String [] colNames, 
			String[] newNames) {
		
		String tmp = "";
		String expr = "";
		int rc = 0;
		
		if (newNames == null) {
			tmp = StH2OUtil.getTempFrame();
			String colnamesq = 
					StH2OUtil.getQuotedListInBracket(colNames, 
							3, " ");
			// The same quoted name list selects the source columns and gives the target positions,
			// so each converted column overwrites itself.
			expr = "(tmp= " + tmp + " (:= " + curframe + " (as.factor " + 
					" (cols " + curframe + " " + colnamesq + ")) " + 
					colnamesq + " []))";
			if ((rc = stcluster.rapids(expr)) > 0)
				return rc;
			
			if ((rc = StH2OFrame.assign(stcluster, tmp, 
					curframe, true)) > 0)
				return rc;
		} else {
			for(int i=0;i<colNames.length;i++) {	
				tmp = StH2OUtil.getTempFrame();
				expr = "(tmp= " + tmp + " (append " + curframe + " (as.factor " +
						" (cols " + curframe + " " + "'" + colNames[i] + "'))" + 
						" " + "'" + newNames[i] + "'))";
				
				if ((rc = stcluster.rapids(expr)) > 0)
					return rc;
				
				if ((rc = StH2OFrame.assign(stcluster, tmp, 
						curframe, true)) > 0)
					return rc;
			}
		}
		
		return 0;
	}
	
	/**
	 * Converts columns of the current frame to enum, in place or into new columns from generate().
	 * Columns already of type enum are skipped and reported. On success the cache is patched: in
	 * place, the converted columns' types become enum; with new columns, names and enum types are
	 * appended and the column count grows.
	 */
	public static int toenumfr(StH2OCluster stcluster, String colnames,
			String newnames, boolean replace) {
		
		int rc = 0;
		
		if (curframe == null) 
			return StH2OError.noCurrentFrameSet();
		
		StH2OFrame curfr = h2oframes.get(curframe);
		String[] curfrNames = curfr.getColNames();
		String[] curfrTypes = curfr.getColTypes();
		Map<String, Object> result = 
				StH2OParser.getVarlist(curfrNames, colnames, null);
		rc = (int) result.get("rc");
		if (rc > 0)
			return rc;
		
		String cols2enum = (String) result.get("varlist");
		String[] convertcols = cols2enum.split(" ");
		
		String[] newcols = null;
		if (newnames != null) {
			rc = convertfr_precheck(curfrNames, convertcols, newnames, "enum");
			if (rc > 0)
				return rc;
			newcols = StH2OFrameUtil.getNewVarlist(newnames).split(" ");
		}
		
		String[] convert = convertfr_get_columns(convertcols, newcols, 
				curfrNames, curfrTypes, "enum");
		// When every column is already enum, only the notes are printed and nothing is sent.
		if (convert[0].equals(""))
			// no columns to convert, only display information
			return convertfr_info(convert[1], "enum", replace);

		String[] src = convert[0].split(" ");
		// A null dest tells the worker to convert in place.
		String[] dest = convert[2].equals("") ? null : convert[2].split(" ");
		rc = toenumfr_wrk(stcluster, src, dest);
		if (rc > 0) {
			SFIToolkit.errorln("failed to convert the columns to categorical");
			return rc;
		}
		// update the cached frame info
		if (replace) {
			// only need to update column types
			for (int i=0;i<src.length;i++)
				curfrTypes[StH2OFrameUtil.getColumnIndex(curfrNames, src[i])] = 
				"enum";
			// Types are patched in place, so the cache needs no reload for an in-place conversion.
			curfr.setColTypes(curfrTypes);
			curfr.setData(null);
		} else {
			// need to update column names, types and count 
			// as well
			String[] addColNames = 
					StH2OFrameUtil.concateArrs(curfrNames, dest);
			String[] newColTypes = new String[dest.length];
			for(int i=0;i<dest.length;i++)
				newColTypes[i] = "enum";

			String[] addColTypes = 
					StH2OFrameUtil.concateArrs(curfrTypes, newColTypes);
			curfr.setColNames(addColNames);
			curfr.setColTypes(addColTypes);
			curfr.setNcols(curfr.getNcols() + dest.length);
			curfr.setData(null);
		}
		
		h2oframes.replace(curframe, curfr);
		
		return convertfr_info(convert[1], "enum", replace);
	}

	/**
	 * Numeric counterpart of toenumfr_wrk, using as.numeric: in place through := when newNames is
	 * null, otherwise one append and reassignment per column.
	 */
	private static int tonumericfr_wrk(StH2OCluster stcluster, String [] colNames, 
			String[] newNames) {
		
		String tmp = "";
		String expr = "";
		int rc = 0;
		
		if (newNames == null) {
			tmp = StH2OUtil.getTempFrame();
			String colnamesq = 
					StH2OUtil.getQuotedListInBracket(colNames, 
							3, " ");
			expr = "(tmp= " + tmp + " (:= " + curframe + " (as.numeric " + 
					" (cols " + curframe + " " + colnamesq + ")) " + 
					colnamesq + " []))";
			if ((rc = stcluster.rapids(expr)) > 0)
				return rc;
			
			if ((rc = StH2OFrame.assign(stcluster, tmp, 
					curframe, true)) > 0)
				return rc;
			
		} else {
			for(int i=0;i<colNames.length;i++) {	
				tmp = StH2OUtil.getTempFrame();
				expr = "(tmp= " + tmp + " (append " + curframe + " (as.numeric " +
						" (cols " + curframe + " " + "'" + colNames[i] + "'))" + 
						" " + "'" + newNames[i] + "'))";
				if ((rc = stcluster.rapids(expr)) > 0)
					return rc;
				
				if ((rc = StH2OFrame.assign(stcluster, tmp, 
						curframe, true)) > 0)
					return rc;
			}
		}
		
		return 0;
	}
	
	/**
	 * Converts columns of the current frame to numeric, in place or into new columns. int and real
	 * columns count as already numeric and are only reported. Cached types are cleared instead of
	 * patched, because the server decides whether each result is int or real.
	 */
	public static int tonumericfr(StH2OCluster stcluster, String colnames,
			String newnames, boolean replace) {

		int rc = 0;

		if (curframe == null)
			return StH2OError.noCurrentFrameSet();

		StH2OFrame curfr = h2oframes.get(curframe);
		String[] curfrNames = curfr.getColNames();
		String[] curfrTypes = curfr.getColTypes();
		Map<String, Object> result = 
				StH2OParser.getVarlist(curfrNames, colnames, null);
		rc = (int) result.get("rc");
		if (rc > 0)
			return rc;

		String cols2num = (String) result.get("varlist");
		String[] convertcols = cols2num.split(" ");

		String[] newcols = null;
		if (newnames != null) {
			rc = convertfr_precheck(curfrNames, convertcols, newnames,
					"numeric");
			if (rc > 0)
				return rc;
			newcols = StH2OFrameUtil.getNewVarlist(newnames).split(" ");
		}

		String[] convert = convertfr_get_columns(convertcols, newcols,
				curfrNames, curfrTypes, "numeric");
		if (convert[0].equals(""))
			return convertfr_info(convert[1], "numeric", replace);

		String[] src = convert[0].split(" ");
		String[] dest = convert[2].equals("") ? null : convert[2].split(" ");
		rc = tonumericfr_wrk(stcluster, src, dest);
		if (rc > 0) {
			SFIToolkit.errorln("failed to convert the columns to numeric");
			return rc;
		}

		// update the cached frame info
		if (replace) {
			// only need to update column types
			curfr.setColTypes(null);			
			// In place only the types change, so names and the column count are left as they are.
			curfr.setData(null);
		} else {
			// need to update column names, types and count
			// as well
			String[] addColNames = StH2OFrameUtil.concateArrs(curfrNames, dest);
			curfr.setColNames(addColNames);
			curfr.setColTypes(null);
			// New columns are appended to the cached names and counted; their types are fetched on
			// a later load.
			curfr.setNcols(curfr.getNcols() + dest.length);
			curfr.setData(null);
		}

		h2oframes.replace(curframe, curfr);

		return convertfr_info(convert[1], "numeric", replace);
	}
	
	/**
	 * String counterpart of the other conversion workers, using as.character; when newNames is
	 * given, one temp id is used for every column's append.
	 */
	private static int tostringfr_wrk(StH2OCluster stcluster, String [] colNames, 
			String[] newNames) {
		
		String tmp = "";
		String expr = "";
		int rc = 0;
		
		if (newNames == null) {
			tmp = StH2OUtil.getTempFrame();
			String colnamesq = 
					StH2OUtil.getQuotedListInBracket(colNames, 
							3, " ");
			expr = "(tmp= " + tmp + " (:= " + curframe + " (as.character " + 
					" (cols " + curframe + " " + colnamesq + ")) " + 
					colnamesq + " []))";
			if ((rc = stcluster.rapids(expr)) > 0)
				return rc;
			
			if ((rc = StH2OFrame.assign(stcluster, tmp, 
					curframe, true)) > 0)
				return rc;
			
		} else {
			tmp = StH2OUtil.getTempFrame();
			for(int i=0;i<colNames.length;i++) {	
				expr = "(tmp= " + tmp + " (append " + curframe + " (as.character " +
						" (cols " + curframe + " " + "'" + colNames[i] + "'))" + 
						" " + "'" + newNames[i] + "'))";
				if ((rc = stcluster.rapids(expr)) > 0)
					return rc;
				
				if ((rc = StH2OFrame.assign(stcluster, tmp, 
						curframe, true)) > 0)
					return rc;
			}
		}
		
		return 0;
	}
	
	/**
	 * Converts columns of the current frame to string, in place or into new columns. Columns
	 * already of type string are only reported. As with enum, the cached types are patched to
	 * string or extended with string entries, so no reload is needed.
	 */
	public static int tostringfr(StH2OCluster stcluster, String colnames,
			String newnames, boolean replace) {
		
		int rc = 0;
		
		if (curframe == null) 
			return StH2OError.noCurrentFrameSet();
		
		StH2OFrame curfr = h2oframes.get(curframe);
		String[] curfrNames = curfr.getColNames();
		String[] curfrTypes = curfr.getColTypes();
		Map<String, Object> result = 
				StH2OParser.getVarlist(curfrNames, colnames, null);
		rc = (int) result.get("rc");
		if (rc > 0)
			return rc;
		
		String cols2str = (String) result.get("varlist");
		String[] convertcols = cols2str.split(" ");
		
		String[] newcols = null;
		if (newnames != null) {
			rc = convertfr_precheck(curfrNames, convertcols, newnames, "string");
			if (rc > 0)
				return rc;
			newcols = StH2OFrameUtil.getNewVarlist(newnames).split(" ");
		}
		
		String[] convert = convertfr_get_columns(convertcols, newcols, 
				curfrNames, curfrTypes, "string");
		if (convert[0].equals(""))
			return convertfr_info(convert[1], "string", replace);

		String[] src = convert[0].split(" ");
		String[] dest = convert[2].equals("") ? null : convert[2].split(" ");
		rc = tostringfr_wrk(stcluster, src, dest);
		if (rc > 0) {
			SFIToolkit.errorln("failed to convert the columns to string");
			return rc;
		}

		// update the cached frame info
		if (replace) {
			// only need to update column types
			for (int i=0;i<src.length;i++)
				curfrTypes[StH2OFrameUtil.getColumnIndex(curfrNames, src[i])] = 
				"string";
			curfr.setColTypes(curfrTypes);
			curfr.setData(null);
		} else {
			// need to update column names, types and count 
			// as well
			String[] addColNames = 
					StH2OFrameUtil.concateArrs(curfrNames, dest);
			String[] newColTypes = new String[dest.length];
			for(int i=0;i<dest.length;i++)
				newColTypes[i] = "string";

			String[] addColTypes = 
					StH2OFrameUtil.concateArrs(curfrTypes, newColTypes);
			curfr.setColNames(addColNames);
			curfr.setColTypes(addColTypes);
			curfr.setNcols(curfr.getNcols() + dest.length);
			curfr.setData(null);
		}
		
		h2oframes.replace(curframe, curfr);
		
		return convertfr_info(convert[1], "string", replace);
	}
	
	/**
	 * Prints the distinct values held in the one-column frame frameid and posts their count as r
	 * and their text as the local uniques. The whole frame is fetched through /3/Frames with
	 * row_count set to Integer.MAX_VALUE, and the output depends on the column type. Each value is
	 * followed by separator except on the frame's last row, and missing values are shown only when
	 * missing is set. Errors are printed here and not returned.
	 */
	private static void uniquefr_wrk(StH2OCluster stcluster, String frameid, 
			boolean bclean, boolean missing, String separator) {
		
		long i = 0,nrows=0,nmiss=0;
		String macval = null,sval = null;
		long nlevels = 0;
		double dval;
		JSONObject jsonObject = null; 
		
		// get column info first
		String req = "/3/Frames/" + frameid;
		// all rows: without row_count the server sends the first 100 only
		jsonObject = stcluster.stconn.doH2ORequest(req, "GET", 
				new LinkedHashMap<String, Object>(Map.of("row_count", Integer.MAX_VALUE)), null);
		if(jsonObject == null) {
			SFIToolkit.errorln("failed to get all distinct values");
			return;
		}

		try {
			JSONObject jtz;
			JSONArray jtzs = (JSONArray) jsonObject.get("frames");
			// An empty or missing frames array leaves nlevels 0 and macval null, so only r is
			// posted.
			if((jtzs != null) && (jtzs.size() != 0)) {
				jtz = (JSONObject)jtzs.get(0);
				nrows = (Long) jtz.get("rows");
				JSONArray jcols = (JSONArray) jtz.get("columns");
				JSONObject jcol = (JSONObject) jcols.get(0);
				String coltype = (String) jcol.get("type");
				JSONArray jdata=null;

				switch (coltype) 
				{
					// A column of type bad holds no usable values, so the count is 1 with missing
					// and 0 without.
					case "bad":
						if (missing && ! bclean)
							StH2OUtil.textln("`\"\"'");
						else
							StH2OUtil.textln("");
						if (missing)
							nlevels = 1;
						else
							nlevels = 0;
						break;

					// int and real values arrive as doubles; int values are cast so 3.0 prints as
					// 3, and real values keep Java's double text. NaN rows are only counted, and
					// with missing one "." is appended at the end.
					case "int":
					case "real":
						// double value
						jdata = (JSONArray) jcol.get("data");
						nmiss = 0;
						macval = "";
						for(i=0;i<nrows;i++) {
							int inti = (int) i;
							if(jdata.get(inti).toString().equals("NaN")) {
								nmiss++;
							} else {
								if(i != nrows - 1) {
									if (coltype.equals("int")) {
										dval = ((Double)jdata.get(inti)).doubleValue();
										int intd = (int) dval;
										sval = intd + separator;
									} else {
										sval = ((Double)jdata.get(inti)).doubleValue() + separator;
									}
								} else {
									if (coltype.equals("int")) {
										dval = ((Double)jdata.get(inti)).doubleValue();
										int intd = (int) dval;
										sval = "" + intd;
									} else {
										sval = "" + ((Double)jdata.get(inti)).doubleValue();
									}
								}
								StH2OUtil.text(sval);
								macval += sval;
							}
						}
						if (nmiss > 0) {
							if (missing) {
								StH2OUtil.text(separator + ".");
								macval += separator + ".";
							}
						}
						StH2OUtil.newline();
						// The level count is the number of rows in the unique frame, less one when
						// a missing value was found but not requested.
						if (missing)
							nlevels = nrows;
						else if (nmiss > 0)
							nlevels = nrows -1;
						else
							nlevels = nrows;
						break;
					
					// uuid values are read as longs and written with the same separator and
					// missing rules as numbers.
					case "uuid":
						// long value
						jdata = (JSONArray) jcol.get("data");
						nmiss = 0;
						macval = "";
						for(i=0;i<nrows;i++) {
							int inti = (int) i;
							if(jdata.get(inti).toString().equals("NaN")) {
								nmiss++;
							} else {
								if(i != nrows - 1) {
									sval = ((Long)jdata.get(inti)).longValue() + separator;
								} else {
									sval = "" + ((Long)jdata.get(inti)).longValue();
								}							
								StH2OUtil.text(sval);
								macval += sval;
							}
						}
						if (nmiss > 0) {
							if (missing) {
								StH2OUtil.text(separator + ".");
								macval += separator + ".";
							}
						}
						StH2OUtil.newline();
						if (missing)
							nlevels = nrows;
						else if (nmiss > 0)
							nlevels = nrows -1;
						else
							nlevels = nrows;
						break;
						
					// For time, enum and string columns, missing_count decides whether an empty
					// compound-quoted string `""' is printed first, ahead of the other values.
					case "time":
						jdata = (JSONArray) jcol.get("data");
						macval = "";
						nmiss = (Long) jcol.get("missing_count");
						if (nmiss > 0) {
							if (missing) {
								StH2OUtil.text("`\"\"'");
								macval += "`\"\"'" + separator;
							}
						}
						for(i=0;i<nrows;i++) {
							int inti = (int) i;
							if(jdata.get(inti).toString().equals("NaN")) 
								continue;
							else {
								if(i != nrows - 1) {
									if (bclean)
										sval = ((String)jdata.get(inti)) + separator;
									else
										sval = "`\"" + ((String)jdata.get(inti)) + "\"'" + separator;
								} else {
									if (bclean)
										sval = "" + ((String)jdata.get(inti));
									else
										sval = "`\"" + ((String)jdata.get(inti)) + "\"'";
								}							
								StH2OUtil.text(sval);
								macval += sval;
							}
						}
						StH2OUtil.newline();
						if (missing)
							nlevels = nrows;
						else if (nmiss > 0)
							nlevels = nrows -1;
						else
							nlevels = nrows;
						break;
						
					case "enum":
						// enum
						jdata = (JSONArray) jcol.get("data");
						JSONArray jdomain = (JSONArray) jcol.get("domain");
						macval = "";
						nmiss = (Long) jcol.get("missing_count");
						if (nmiss > 0) {
							if (missing) {
								StH2OUtil.text("`\"\"'");
								macval += "`\"\"'" + separator;
							}
						}
						for(i=0;i<nrows;i++) {
							int inti = (int) i;
							if(jdata.get(inti).toString().equals("NaN")) 
								continue;
							
							if(i != nrows - 1) {
								// enum rows hold level codes as doubles; each is truncated to an
								// index into domain, so code 2.0 prints the third label.
								if (bclean)
									sval = ((String)jdomain.get((int)((Double)jdata.get(inti)).doubleValue())) + separator;
								else
									sval = "`\"" + ((String)jdomain.get((int)((Double)jdata.get(inti)).doubleValue())) + "\"'" + separator;
							} else {
								if (bclean)
									sval = "" + ((String)jdomain.get((int)((Double)jdata.get(inti)).doubleValue()));
								else
									sval = "`\"" + ((String)jdomain.get((int)((Double)jdata.get(inti)).doubleValue())) + "\"'";
							}
							StH2OUtil.text(sval);
							macval += sval;
						}
						StH2OUtil.newline();
						if (missing)
							nlevels = nrows;
						else if (nmiss > 0)
							nlevels = nrows -1;
						else
							nlevels = nrows;
						break;
						
					case "string":
						// String values come from string_data and are written without a NaN check.
						jdata = (JSONArray) jcol.get("string_data");
						macval = "";
						nmiss = (Long) jcol.get("missing_count");
						if (nmiss > 0) {
							if (missing) {
								StH2OUtil.text("`\"\"'");
								macval += "`\"\"'" + separator;
							}
						}
						for(i=0;i<nrows;i++) {
							int inti = (int) i;
							if(i != nrows - 1) {
								if (bclean) {
									sval = ((String)jdata.get(inti)) + separator;
								} else {
									sval = "`\"" + ((String)jdata.get(inti)) + "\"'" + separator;
								}
							} else {
								if (bclean) {
									sval = "" + (String)jdata.get(inti);
								} else {
									sval = "`\"" + (String)jdata.get(inti) + "\"'";
								}
							}
							StH2OUtil.text(sval);
							macval += sval;
						}
						StH2OUtil.newline();
						if (missing)
							nlevels = nrows;
						else if (nmiss > 0)
							nlevels = nrows -1;
						else
							nlevels = nrows;
						break;
						
					default:
				}
			}
		} catch(Exception e) {
			SFIToolkit.errorln("failed to get all distinct values");
			return;
		}
		
		// Results are posted after printing; on any exception or failed request the method returns
		// before this point.
		SFIToolkit.executeCommand("return clear", false);
		SFIToolkit.executeCommand("return scalar r =" + nlevels, false);
		if (macval != null)
			SFIToolkit.executeCommand("return local uniques \"" + macval + "\"", false);
	}
	
	/**
	 * Lists the distinct values of one non-string column of the current frame, optionally after an
	 * if/in filter. Rows are filtered into a temp frame, the unique values of the column go into
	 * another temp frame, and uniquefr_wrk prints them and posts the results. All temporaries are
	 * removed afterwards.
	 */
	public static int uniquefr(StH2OCluster stcluster, 
			String lhs, boolean bclean, boolean missing, 
			String separator) {
		
		int rc = 0, rc2 = 0;
		long nrows;
		StH2OFrame curfr;
		if (curframe == null)
			return StH2OError.noCurrentFrameSet();
		
		curfr = h2oframes.get(curframe);
		String[] colNames = curfr.getColNames();
		String[] colTypes = curfr.getColTypes();

		StH2OParser parser = new StH2OParser(lhs);
		parser.ifable = true;
		parser.inable = true;
		parser.usable = false;
		rc = parser.parseSyntax();
		if (rc > 0)
			return rc;
		
		// A column is required, and after expansion it must be exactly one name.
		if (parser.colstr.equals("")) {
			SFIToolkit.errorln("column name required");
			return 198;
		}
		
		Map<String, Object> result = 
				StH2OParser.getVarlist(colNames, parser.colstr, null);
		rc = (int) result.get("rc");
		if (rc > 0)
			return rc;
		
		String colname = (String) result.get("varlist");
		if (colname.split(" ").length > 1) {
			SFIToolkit.errorln("too many columns specified");
			return 103;
		}

		int colidx = StH2OFrameUtil.getColumnIndex(colNames, colname);
		if (colidx < 0)
			return StH2OError.notFound("column", colname);
		
		// String columns are rejected before any server call.
		if (colTypes[colidx].equals("string")) {
			SFIToolkit.errorln("string columns are not supported");
			return 198;
		}

		nrows = curfr.getNrows();	
		rc = parser.parseObs(nrows);
		if (rc > 0)
			return rc;
		
		String tmpfr0 = null, tmpfr = null, tmpfr3 = null;
		String expr = "";
		if (parser.nobs != null && ! parser.ifstr.equals(""))
			tmpfr0 = StH2OUtil.getTempFrame();
		expr = parser.generateIfInExpression(curframe, tmpfr0, colNames, 
				parser.ifstr, parser.nobs);
		if (expr == null)
			// error has been printed by parser
			return parser.retcode;
		if (! expr.equals("")) {
			tmpfr = StH2OUtil.getTempFrame();
			expr = "(tmp= " + tmpfr + expr + ")";
			rc = stcluster.rapids(expr);
			if (rc > 0) {
				SFIToolkit.errorln("failed to get all distinct values");
				if (tmpfr0 != null) {
					rc2 = stcluster.rmFrame(tmpfr0);
					if (rc2 > 0)
						return rc2;
				}
				return rc;
			}
		} else {
			tmpfr = curframe;
		}

		tmpfr3 = StH2OUtil.getTempFrame();
		// For column x of frame t this builds (tmp= u (unique (cols t 'x') True)); the True
		// argument is passed to unique as given.
		expr = "(tmp= " + tmpfr3 + " " + 
					"(unique " + 
					"(cols " + tmpfr + " '" + colname + "'" + ")" + 
					" True))";
		rc = stcluster.rapids(expr);
		if (rc > 0) {
			if (tmpfr0 != null) {
				rc2 = stcluster.rmFrame(tmpfr0);
				if (rc2 > 0)
					return rc2;
			}
			
			return rc;
		}
		
		// uniquefr_wrk reports its own errors and returns nothing, so removal of the temporaries
		// goes ahead either way.
		uniquefr_wrk(stcluster, tmpfr3, bclean, missing, separator);
		
		if ((rc = stcluster.rmFrame(tmpfr3)) > 0) {
			if (tmpfr0 != null) {
				rc2 = stcluster.rmFrame(tmpfr0);
				if (rc2 > 0)
					return rc2;
			}
			
			return rc;
		}

		if (! parser.ifstr.equals("") || parser.nobs != null) {
			if ((rc = stcluster.rmFrame(tmpfr)) > 0)
				return rc;
			if (tmpfr0 != null) {
				rc2 = stcluster.rmFrame(tmpfr0);
				if (rc2 > 0)
					return rc2;
			}
		}
		
		return 0;
	}
	
	/**
	 * Loads frameid into the host dataset by downloading it to a temporary CSV and running import
	 * delimited on that file. The temp file is deleted on every path. Afterwards each column
	 * listed in timecols gets a %tc display format, and its values are rebased from the CSV's
	 * epoch milliseconds to the host's clock.
	 */
	private static int getfr_wrk(StH2OCluster stcluster, String frameid,
			String catcols, String timecols, String vcase, boolean asfloat,
			boolean asdouble) {
		
		int rc = 0;
		// export data as csv to a local temp file first
		String tempfile = SFIToolkit.getTempFile();
		File f = new File(tempfile);
		rc = exportfr_wrk(stcluster, frameid, null, tempfile);
		if (rc > 0) {
			if (f.exists())
				f.delete();
			
			return rc;
		}
		
		// read the csv and load it into Stata
		String cmd = "qui import delimited \"" + tempfile + "\"";
		cmd += ", case(" + vcase +")";
		if (asfloat) cmd += " asfloat";
		if (asdouble) cmd += " asdouble";
		if (catcols != null) cmd += " stringcols(" + catcols + ")";
		cmd += " varnames(1)";
		rc = SFIToolkit.executeCommand(cmd, false);
		if (rc > 0) {
			if (f.exists())
				f.delete();
			
			return 198;
		}

		// delete temp file
		if (f.exists())
			f.delete();
		
		// change the timestamp variable fmt to %tc
		if (timecols != null) {
			String [] indices = timecols.split(" ");
			// timecols holds space-separated indices from getColumnTypeIndices, used directly as
			// variable indices for the host data.
			for(int i=0; i<indices.length; i++) {
				int var = Integer.parseInt(indices[i]);
				Data.setVarFormat(var, "%tcCCYY-NN-DD_HH:MM:SS");
				// the csv holds epoch-1970 ms; %tc counts ms from 1960 on the data time zone's clock
				for (long obs = 1; obs <= Data.getObsTotal(); obs++) {
					// Missing values are left as they are; every other value is converted from an
					// instant to a local date-time in the cluster's data time zone and measured
					// from the %tc origin in milliseconds.
					double v = Data.getNum(var, obs);
					if (! Missing.isMissing(v))
						Data.storeNum(var, obs, java.time.Duration.between(java.time.LocalDateTime.of(1960, 1, 1, 0, 0),
								java.time.LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli((long) v),
								ZoneId.of(stcluster.getDatatimezone()))).toMillis());
				}
			}
		}

		return 0;
	}
	
	/**
	 * Loads an H2O frame, named in the using clause, into the host dataset, optionally limited to
	 * columns and to rows selected by if/in. Enum and time columns are found from the cached
	 * types, filtering and column selection run on the server into temp frames, and getfr_wrk
	 * downloads and imports the result. All temporaries are removed, and k and N are posted from
	 * the loaded dataset.
	 */
	public static int getfr(StH2OCluster stcluster, String lhs, String vcase,
			boolean asfloat, boolean asdouble) {

		int rc = 0, rc2 = 0;
		long nrows;
		
		StH2OParser parser = new StH2OParser(lhs);
		parser.ifable = true;
		parser.inable = true;
		parser.usable = true;
		rc = parser.parseSyntax();
		if (rc > 0)
			return rc;
	
		String frameId = parser.usestr;
		// using is required here; it names the source frame, which must already be in the cache.
		if (frameId.equals("")) {
			SFIToolkit.errorln("an H2O frame name required");
			return 198;
		}
		
		if (! h2oframes.containsKey(frameId))
			return StH2OError.frameNotFound(frameId);

		StH2OFrame frame = h2oframes.get(frameId);
		String[] colNames = frame.getColNames();
		String[] colTypes = frame.getColTypes();
		String collist = null;
		String catcols = null;
		String timecols = null;

		if (! parser.colstr.equals("")) {
			Map<String, Object> result = 
					StH2OParser.getVarlist(colNames, parser.colstr, frameId);
			rc = (int) result.get("rc");
			if (rc > 0)
				return rc;
			collist = (String) result.get("varlist");
			// Enum and time columns are located within the selected list, so their indices refer
			// to positions among the columns that will be loaded.
			catcols = StH2OFrameUtil.getColumnTypeIndices(colNames, colTypes, 
					collist, "enum");
			timecols = StH2OFrameUtil.getColumnTypeIndices(colNames, colTypes, 
					collist, "time");
		} else {
			catcols = StH2OFrameUtil.getColumnTypeIndices(colNames, colTypes, 
					null, "enum");
			timecols = StH2OFrameUtil.getColumnTypeIndices(colNames, colTypes, 
					null, "time");
		}

		nrows = frame.getNrows();	
		rc = parser.parseObs(nrows);
		if (rc > 0)
			return rc;

		String tmpfr0 = null, tmpfr = null, tmpfr3 = null;
		String expr = "";
		if (parser.nobs != null && ! parser.ifstr.equals(""))
			tmpfr0 = StH2OUtil.getTempFrame();

		expr = parser.generateIfInExpression(frameId, tmpfr0, colNames, 
				parser.ifstr, parser.nobs);
		if (expr == null)
			// error has been printed by parser
			return parser.retcode;
		// The host dataset is cleared only after parsing and validation have passed, so the import
		// starts from an empty dataset.
		SFIToolkit.executeCommand("clear", false);
		if (! expr.equals("")) {
			tmpfr = StH2OUtil.getTempFrame();
			expr = "(tmp= " + tmpfr + expr + ")";
			rc = stcluster.rapids(expr);
			if (rc > 0) {
				SFIToolkit.errorln("failed to load the H2O frame");
				if (tmpfr0 != null) {
					rc2 = stcluster.rmFrame(tmpfr0);
					if (rc2 > 0)
						return rc2;
				}
				return rc;
			}
		} else {
			tmpfr = frameId;
		}

		// collist
		if (collist != null) {
			tmpfr3 = StH2OUtil.getTempFrame();
			String varquote = StH2OUtil.getQuotedListInBracket(collist.split(" "), 
					3, " ");
			expr = "(tmp= " + tmpfr3 + " (cols " + tmpfr + " " + varquote + "))"; 
			rc = stcluster.rapids(expr);
			if (rc > 0) {
				// the called methods already printed out the error messages
				if (tmpfr0 != null) {
					rc2 = stcluster.rmFrame(tmpfr0);
					if (rc2 > 0)
						return rc2;
				}
				return rc;
			}
		} else {
			tmpfr3 = tmpfr;
		}
		
		rc = getfr_wrk(stcluster, tmpfr3, catcols, timecols, vcase, 
				asfloat, asdouble);
		if (rc > 0) {
			SFIToolkit.errorln("failed to load the H2O frame");
			
			if (collist != null) {
				rc2 = stcluster.rmFrame(tmpfr3);
				if (rc2 > 0)
					return rc2;
			}
			
			if (! parser.ifstr.equals("") || parser.nobs != null) {
				rc2 = stcluster.rmFrame(tmpfr);
				if (rc2 > 0)
					return rc2;
				if (tmpfr0 != null) {
					rc2 = stcluster.rmFrame(tmpfr0);
					if (rc2 > 0)
						return rc2;
				}
			}
			
			return rc;
		}
			
		if (collist != null) {
			rc = stcluster.rmFrame(tmpfr3);
			if (rc > 0) {
				if (tmpfr0 != null) {
					rc2 = stcluster.rmFrame(tmpfr0);
					if (rc2 > 0)
						return rc2;
				}
				
				return rc;
			}
		}
		
		if (! parser.ifstr.equals("") || parser.nobs != null) {
			if ((rc = stcluster.rmFrame(tmpfr)) > 0)
				return rc;
			if (tmpfr0 != null) {
				rc2 = stcluster.rmFrame(tmpfr0);
				if (rc2 > 0)
					return rc2;
			}
		}

	    // k and N are taken from the host dataset after the import rather than from the frame's
	    // cached counts.
	    SFIToolkit.executeCommand("return clear", false);
	    SFIToolkit.executeCommand("return scalar k =" + 
				Data.getVarCount(), false);
	    SFIToolkit.executeCommand("return scalar N =" + 
	    		Data.getObsTotal(), false);
		
		return 0;
	}
	
	/**
	 * Sets curframe and prints a note naming the new working frame; used by the commands that
	 * offer a current option.
	 */
	private static void setAsCurrent(String frame) {
		
		curframe = frame;
		
		StH2OUtil.textln("(current working H2O frame is {bf:" + 
				frame + "})");
		
	}
	
	/**
	 * Empties the cache and clears the current frame; frames on the cluster are left untouched and
	 * can be found again with dirfr.
	 */
	public static void clearCache() {
		// clear all cached frames, if any
		h2oframes.clear();
		curframe = null;
	}
	
}
