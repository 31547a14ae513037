/*
 * Reads XML result files from a web data service and turns them into host output: formatted lines
 * built with markup such as {hline}, {col n}, {right:…} and {browse}, rows stored in the host
 * dataset through Data, or objects collected into caller-supplied vectors. Each parser builds a
 * DOM, walks the element children of the root element and reads attributes or text from each one.
 * The mode argument decides where files come from: mode 0 downloads to a temporary file that
 * cleanup deletes afterwards, while other modes read a named file from the working directory and
 * keep it. ParseSeries0 and ParseSeries1 share two static fields, so a run spanning several calls
 * or pages must begin with first set or begin_sid 0, which resets them. Display parsers return
 * integer status codes; the long-returning series parsers return counts, or negative codes on
 * failure.
 */
package com.fendanex.plugins.fred;

import com.fendanex.sfi.Data;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.ui.UITools;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FredXmlParser {

	/**
	 * Space-separated series ids gathered by ParseSeries1 across pages. Before any reset it is
	 * trimmed and written to the global macro fred_series, then set back to empty so the next run
	 * starts with a clean list.
	 */
	private static String FRED_SERIES = "";		
	/**
	 * Running series counter shared by ParseSeries0 and ParseSeries1. It is static, so it survives
	 * across calls and instances. The value 1 marks the first series of a run, which triggers the
	 * header or dataset creation, and in load mode the value is also the dataset row being
	 * written.
	 */
	private static long FRED_SERIES_COUNT=0;
	
	// 0: success
	// >0: failure
	// appends series id, release id, release name and release link to relret
	private static int ParseSeriesRelease(String series_id,String file, int mode, Vector<String> relret) {
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
		Document document = null;
		NodeList nodeList = null;
		Node node = null;
		File xmlf = null;

		String rid = null;
		String rname = null;
		String rlink = null;
		
		try {
			xmlf = new File (file);
	    	// A missing file gives 6103 before any parsing. With a mode other than 0, this happens
	    	// whenever no SeriesRelease file was placed in the working directory.
	    	if (!  xmlf.exists() ) 
	    		return 6103;
	    	factory = DocumentBuilderFactory.newInstance();
	    	// With this parser feature on, any document that carries a DOCTYPE declaration fails
	    	// to parse with a SAXException, which becomes 6107 below. Every parser in this class
	    	// sets the same feature before creating its DocumentBuilder.
	    	factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    	builder = factory.newDocumentBuilder();
	        document = builder.parse( xmlf);
	    	// Only direct children of the root element are examined. Whitespace text nodes between
	    	// elements are skipped by the ELEMENT_NODE test.
	    	nodeList = document.getDocumentElement ().getChildNodes();	 	   	    
	    	for ( int i=0; i<nodeList.getLength(); i++ ) {
	    		node = nodeList.item(i);
	    		if ( node.getNodeType()==Node.ELEMENT_NODE ) {
                  // The first element appends series_id, so every later element fails this test
                  // and only the first release is recorded. The four entries sit flat in the
                  // vector so that indexOf(series_id) plus 1, 2 and 3 reach release id, name and
                  // link. If the caller's vector already holds the id, nothing is added.
                  if (  !  (  relret.contains( series_id) ) ) {
      			    // Each release element must carry id and name attributes; only link may be
      			    // absent.
      			    rid = node.getAttributes().getNamedItem("id").getNodeValue(); 
      			    rname= node.getAttributes().getNamedItem("name").getNodeValue();
      			    relret.add( series_id );
      			    relret.add( rid );
      			    relret.add( rname );
      			    // A missing link is stored as an empty string, so the entry keeps four slots.
      			    // Callers rely on index+3 holding the link and test it for being blank.
      			    if (  node.getAttributes().getNamedItem("link")!=null  ) {
      			    	rlink = node.getAttributes().getNamedItem("link").getNodeValue();
      			    	relret.add( rlink );
      			    }     // if rlink
      			    else  // rlink is null
      			    	relret.add( "" );
                  }     // if release not found
	    			
	    		}     // get release id, name and link
	    	}    		
	    	// In mode 0 the file is a temporary download, and it is removed here only after a
	    	// successful parse.
	    	if ( mode == 0 ) {
	    		if ( xmlf.exists() )
	    			xmlf.delete();
	    	}
	    	return 0;
		} catch (ParserConfigurationException pce) {
	    	return 6107;
		} catch (SAXException sxe) {
	    	return 6107;
		} catch (IOException ioe) {
	    	return 6107;
		}    // try
		
	}    //  end ParseSeriesRelease
	
	
	
	// 0: success
	// >0: failure
	// appends the release id and all source names and links of the release to sourret
	// each 2 elements of the source string form an item: source name and source link
	private static int ParseSeriesSource(Long release_id,String file, int mode, Vector<String> sourret) {
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
		Document document = null;
		NodeList nodeList = null;
		Node node = null;
		File xmlf = null;

		String str = null;
		String slink = null;
		
		try {
			xmlf = new File (file);
	    	// Returns 6102 when the source file is absent, which in working-directory mode means
	    	// no ReleaseSource file was prepared beforehand.
	    	if (!  xmlf.exists() ) 
	    		return 6102;
	    	factory = DocumentBuilderFactory.newInstance();
	    	factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    	builder = factory.newDocumentBuilder();
	        document = builder.parse( xmlf);
	    	nodeList = document.getDocumentElement ().getChildNodes();	 
	    	
	    	// The sources of one release are packed into a single string of name;link; pairs. For
	    	// example, source A with link L and source B with no link give "A;L;B;;".
	    	str = "";
	    	for ( int i=0; i<nodeList.getLength(); i++ ) {
	    		node = nodeList.item(i);
	    		if ( node.getNodeType()==Node.ELEMENT_NODE ) {
			    		
  			        // Each source element must have a name attribute; the name is written first so
  			        // that even positions after splitting are names.
  			        str += (  node.getAttributes().getNamedItem("name").getNodeValue() + ";");
  			        // When there is no link, an empty field is written instead, for example "B;;".
  			        // This keeps the pairs aligned for the split in the callers.
  			        if (  node.getAttributes().getNamedItem("link")!=null  ) {
  			        	slink = node.getAttributes().getNamedItem("link").getNodeValue() ;
  					    str += (slink+";");
  				   }    // have source link
  				   else
	    	      	    str += ";";
	    	   
	    	    	    			
	    		}     // get source name and link
	    	}    
	    	// release_id+"" turns the Long into its decimal text, the same key ParseSeriesExtra
	    	// later tests with sourret.contains. A release shared by several series is therefore
	    	// stored once. A file with no source elements still stores the id, paired with an
	    	// empty string.
	    	if (  !  (  sourret.contains( release_id+"") ) )  {
	  	    	 sourret.addElement( release_id+"" );		    	 
	  	    	 sourret.addElement( str );	
	    	}    // if source not found 
	    	if ( mode == 0 ) {
	    		if ( xmlf.exists() )
	    			xmlf.delete();
	    	}
	    	return 0;
		} catch (ParserConfigurationException pce) {
	    	return 6107;
		} catch (SAXException sxe) {
	    	return 6107;
		} catch (IOException ioe) {
	    	return 6107;
		}    // try
		
	}    //  end ParseSeriesSource
	
	
	
	/**
	 * Fills relret with the release of one series and sourret with that release's sources,
	 * downloading in mode 0 or reading working-directory files otherwise. Returns 0 on success or
	 * when the series is already cached, 6103 when the release step fails and 6102 when the source
	 * step fails. The callers in this class ignore the return value and look the data up in the
	 * vectors instead.
	 */
	public static int ParseSeriesExtra(String series_id,int mode, Vector<String> relret, Vector<String> sourret  ) {
		SeriesUrl su = new SeriesUrl(); 
		String url = null,file=null;
		Long release_id=(long) 0;
		int ret=0,index=0;
		// This cache check means a series already present in relret costs no download. The callers
		// create fresh vectors per call, so the caching spans only the series of one parse.
		if (  ! (  relret.contains( series_id )  )  )  {         // release data not parsed
			su.searchRelease();
			su.setApi_key();
			su.setSeries_id( series_id );
			// The release URL is assembled by the SeriesUrl builder after the search type, API key
			// and series id are set; rebuild returns the final string.
			url = su.rebuild();
			// In mode 0 a fresh temp file receives the download. Other modes expect
			// SeriesRelease_<id>.xml in the working directory and never download, so that file
			// must already exist.
			if ( mode == 0 )
				file = SFIToolkit.getTempFile();
			else {
				file = "SeriesRelease_" + series_id + ".xml";
				file = SFIToolkit.getWorkingDir() + "/" + file;
			}
			if ( mode == 0 )     // mode 0: download to a temp file; otherwise read the file in the working directory
			     su.downloadXml (url,file);
			ret = ParseSeriesRelease( series_id,file,mode,relret  );
	        if (ret >  0 ) 
			     return 6103;
	           
	        // relret:(0)SERIES_ID,(1)RELEASE_ID,(2)RELEASE_TITLE,(3)RELEASE_LINK (set in ParseSeriesRelease)           
	        index = relret.indexOf(series_id);
	        if ( index < 0 )
	        	return 6103;
	        // The release id text must be a decimal integer, or parseLong throws
	        // NumberFormatException. The id is then used both in the second URL and as the sourret
	        // key.
	        release_id = Long.parseLong ( relret.get (index+1) );
				    	 
	        // Sources are cached per release id, so two series of the same release cause only one
	        // source request within the same vectors.
	        if ( ! ( sourret.contains (release_id+"") )  )  {     // if source data not parsed
	           ReleaseUrl ru = new ReleaseUrl();
			   ru.searchSources();
			   ru.setApi_key();
			   ru.setRelease_id( release_id );
			   url = ru.rebuild();
			   if ( mode == 0 )
		    	  	file = SFIToolkit.getTempFile();
			   else {
				   // Working-directory mode reads ReleaseSource_<release id>.xml, named after the
				   // numeric release id rather than the series id.
				   file = "ReleaseSource_" + release_id + ".xml";
				   file = SFIToolkit.getWorkingDir() + "/" + file;
			   }
			   if ( mode == 0 )
				   ru.downloadXml (url,file);
			   ret = ParseSeriesSource( release_id, file, mode,sourret );
	           if (ret >  0 ) 
			        return 6102;
	        }
	    }     // if not parsed
	    return 0;
	    
	}    // end ParseSeriesExtra
	

	
	/**
	 * Fetches the vintage dates of one series and prints them to the output, five per line. Null
	 * bounds leave the realtime parameters off the request. Returns the number of dates printed, 0
	 * for a file with no elements, -6105 for a missing file and -6107 for parse failures.
	 */
	public long ParseSeriesVintageDates(
			String series_id,
			String realtime_start,
            String realtime_end,
            int mode
			) {
		SeriesUrl su = new SeriesUrl();
        String url=null;
        String file=null;
        DocumentBuilderFactory factory = null;
	    DocumentBuilder builder = null;
	    Document document = null;
	    NodeList nodeList = null;
	    Node node = null;
	    File xmlf = null;
	    
	    int size =0;
	    String str=null;
	    long count = 0;
	    String vdates=null;
	    
        su.searchVintageDates();
		su.setApi_key();
		su.setSeries_id(series_id);
		if (  realtime_start != null  )
		    su.setRealtime_start( realtime_start );
		if (  realtime_end != null  )
		    su.setRealtime_end( realtime_end );
		url = su.rebuild(); 		  
		if ( mode == 0 )     // download to a temp file
		    file = SFIToolkit.getTempFile();
		else {
			file = "VintageDate_" + series_id + ".xml";
			file = SFIToolkit.getWorkingDir() + "/" + file;
		}
		if ( mode == 0 )     // download to a temp file
		     su.downloadXml (url,file);
		try {
		    xmlf = new File ( file );
		    // The missing-file code is negative here because this method returns a count, so
		    // positive values are reserved for results.
		    if (  ! (xmlf.exists()) )
			      return -6105;

		    factory = DocumentBuilderFactory.newInstance();
		    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        builder = factory.newDocumentBuilder();
	        document = builder.parse( xmlf);
	        nodeList =document.getDocumentElement ().getChildNodes();	 	   
	        size = nodeList.getLength();
	        count = 0;

	        // This loop only checks whether any element exists; it stops at the second element so
	        // large files are not fully scanned.
	        for ( int i=0; i<size; i++ ) {
		          node = nodeList.item(i);
		          if ( node.getNodeType()==Node.ELEMENT_NODE ) 
			           count++;
		          if ( count >=2 )
			           break;
	        }	    
	        // An empty result prints nothing and returns 0, after deleting the temp file in mode
	        // 0.
	        if ( count ==0 ) {
		          cleanup(xmlf,mode);
		          return 0;
		    }    // if no element nodes
	        
	        // display vertical lists of Vintage dates
	        count = 0;
            // Each output line starts with {col 21}. ParseSeries0 prints its "Vintage dates:"
            // label without a newline, so the first line continues right after that label.
            str = "{col 21}";
            for ( int i=0; i<size; i++ ) {
                node = nodeList.item(i);
                if ( node.getNodeType()==Node.ELEMENT_NODE ) {
                    vdates = node.getTextContent();
                    str += ("  "+vdates);
                    // count holds the number of dates already added before this one, so the line
                    // is flushed after the 5th, 10th, 15th date and so on. With 12 dates, lines
                    // are printed when count is 4 and 9, and the remaining 2 dates go out after
                    // the loop.
                    if (  count!=0 && (count+1)%5 ==0 ) {
                    	SFIToolkit.displayln( str);
                    	str = "{col 21}";
                    }    // if output current line
                    count ++;
                } 		    
            }
            // A partial last line is printed only if at least one date was added after the last
            // flush, so no empty {col 21} line appears.
            if (  !  ( str.equals("{col 21}") )  ) 
        		SFIToolkit.displayln( str);

	        cleanup(xmlf,mode);
            // The return value is the number of date elements printed, for example 12 in the trace
            // above.
            return count;   
        }    // try
		catch (ParserConfigurationException pce) {
	    	return -6107;
		} catch (SAXException saxe) {
	    	return -6107;
		} catch (IOException ioe) {
	    	return -6107;
		}    
		
	}    // end of ParseSeriesVintageDates
	
	
	
	/**
	 * Lists the series of one result file, either briefly or in detail, and displays them when
	 * ssave is null or stores them in the dataset otherwise. first and last bracket a sequence of
	 * calls that share FRED_SERIES_COUNT, so the header and dataset are created once and rows
	 * continue from file to file. Returns the number of series in this file, 0 for a missing or
	 * empty file, -6109 on user break, -6108 when a positive sum of dataset return codes was
	 * collected, and -6107 on parse failure.
	 */
	public long ParseSeries0(String file,boolean has_real, boolean detail, 
			String ssave, 
			boolean first, 
			boolean last,
			boolean vintage,     // display vertical lists of vintage dates (Stata mode)
			int mode
			) {
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
		Document document = null;
		NodeList nodeList = null;
		Node node = null;
		File xmlf = null;
		int size=0;
		long count = 0;
		
        String str=null, strheader=null;
        String sid=null,stitle=null,ssa=null,srelstart=null,srelend=null,sobstart=null;
        String sobsend=null,sfreq=null,sunits=null,supdated=null,snotes=null;
        int ret=0,i=0;
        long obscount=0;
        int varcount=0;

        // relret - each series' release id, name and link
	    // sourret - each release's source names and links
        Vector<String> relret = new Vector<String>();   // (0)SERIES_ID;(1)RELEASE_ID;(2)RELEASE_TITLE;(3)RELEASE_LINK
	    Vector<String> sourret = new Vector<String>();   // (0)RELEASE_ID;(1)SOURCE_NAME;SOURCE_LINK;...
	    String sources = null,releases=null,sourcesurl=null,releasesurl=null;
	    int index=0;
	    
        try {
        	// Only the first call of a sequence resets the counter; later calls keep counting from
        	// where the previous file stopped.
        	if ( first ) 
        		FRED_SERIES_COUNT=0;
        	
			xmlf = new File ( file );
			// A missing file is treated as an empty page rather than an error. When it is the last
			// call, the counter is still reset so the next sequence starts at zero.
			if (  ! (xmlf.exists()) )  {
				if ( last )                                     // reset the counter after the last call
					FRED_SERIES_COUNT = 0;
				return 0;
			}    // if no content
			factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            builder = factory.newDocumentBuilder();
            document = builder.parse( xmlf);
            nodeList =document.getDocumentElement ().getChildNodes();	 	   
            size = nodeList.getLength();
            // This is an emptiness probe that stops at the second element. count is reset to 0
            // afterwards before the real counting starts.
            for (  i=0; i<size; i++ ) {
            	node = nodeList.item(i);
            	if ( node.getNodeType()==Node.ELEMENT_NODE ) 
	        	    count++;
	        	if ( count >=2 )
	        		break;
            }	    
	        if ( count ==0 ) {
	        	cleanup(xmlf,mode);
	        	if ( last )                                  // reset the counter after the last call
					FRED_SERIES_COUNT = 0;
	        	return 0;
	        }    // if no element nodes
		   
          
           count = 0;
           if (  ! detail   )  {                   // breif mode
	           for (  i=0; i< size; i++ ) {
		          node = nodeList.item(i);
		          if ( node.getNodeType()==Node.ELEMENT_NODE ) {
		    	      sid =node.getAttributes().getNamedItem("id").getNodeValue() ; 
		        	  // Without real-time data, a line shows id, observation range and frequency;
		        	  // with real-time data, it shows id, realtime range and units. The id is
		        	  // abbreviated to 17 characters so it ends before column 20.
		        	  if (  !  has_real ) {   // vintage data
		        		 str = StrUtil.getAbbrev( sid, 17 ) + "{col 20}";
		        		 sobstart= node.getAttributes().getNamedItem("observation_start").getNodeValue() ;
		     	         sobsend= node.getAttributes().getNamedItem("observation_end").getNodeValue() ;
		     	         str += (sobstart+" to "+sobsend + "{col 46}");    
		     	         sfreq= node.getAttributes().getNamedItem("frequency").getNodeValue();
		     	         str += sfreq;		
		        	  }    // if vintage data
		        	  else {    // real time data
		        		 str = StrUtil.getAbbrev( sid, 17) + "{col 20}";
		        		 srelstart= node.getAttributes().getNamedItem("realtime_start").getNodeValue() ;
		     	         srelend= node.getAttributes().getNamedItem("realtime_end").getNodeValue() ;
		     	         str += (srelstart+" to "+srelend + "{col 46}");  
		     	         sunits= node.getAttributes().getNamedItem("units").getNodeValue();
		     	         str += sunits;		
		        	  }    // if real time data
		        	  // The shared counter is raised before the display or load branch, so a value
		        	  // of 1 identifies the first series of the whole call sequence, not just of
		        	  // this file.
		        	  FRED_SERIES_COUNT ++;
                      count ++;
                      if (  ssave==null  ) {             // display in stata mode
                    	  // The header, with columns matching the has_real choice above, is
                    	  // printed once per sequence, before the first series line.
                    	  if ( FRED_SERIES_COUNT == 1 ) {
                    		 SFIToolkit.displayln( "{hline}");
                    		 // output header
                    		 if (  !  has_real  ) {
                    			 strheader = "Series ID{col 20}";
                    			 strheader += "Data range{col 46}";
                    			 strheader += "Frequency";
                    		 }    // export vintage series data
                    		 else {
                    			 strheader = "Series ID{col 20}";
                    			 strheader += "Real time{col 46}";
                    			 strheader += "Units";
                    		 }    // for export real time series data
                             strheader += "\n{hline}";
                    		 SFIToolkit.displayln( strheader);        
                    	  }     // output the header on the first series

		        		  SFIToolkit.displayln( str );
		        		  // A nonzero pollstd result means the user asked to break. The method
		        		  // deletes the temp file and returns -6109 at once, without resetting the
		        		  // counter even when last is set.
		        		  if (  SFIToolkit.pollstd()  !=  0 ) {
				              cleanup(xmlf,mode);
				              return -6109;
		        		  }    // abort
                      }    // display in stata mode
                      else {    // load in stata mode
		        		   // The four string variables are created on the first series of the
		        		   // sequence. Their numbers 1 to 4 follow the addVarStr order, which is
		        		   // why setVarFormat uses the same running varcount.
		        		   if ( FRED_SERIES_COUNT == 1 ) {
		        			   if (  !  has_real  ) {
		        				   ret = Data.addVarStr( "series_id", 20 );
						           ret += Data.addVarStr( "obs_start", 10 );
							       ret += Data.addVarStr( "obs_end",10  );
							       ret += Data.addVarStr( "frequency",20 );
							       
							       varcount=1;
							       ret += Data.setVarFormat(varcount, "%-20s");
							       varcount++;
							       ret += Data.setVarFormat(varcount, "%-10s");
							       varcount++;
							       ret += Data.setVarFormat(varcount, "%-10s");
							       varcount++;
							       ret += Data.setVarFormat(varcount, "%-20s");
							       varcount++;
							       
		        			   }    //  vintage series data
		        			   else {    // real time series data
		        				   ret = Data.addVarStr( "series_id", 20 );
						           ret += Data.addVarStr( "real_start", 10 );
							       ret += Data.addVarStr( "real_end", 10  );
							       ret += Data.addVarStr( "units", 50  );
							       
							       varcount=1;
							       ret += Data.setVarFormat(varcount, "%-20s");
							       varcount++;
							       ret += Data.setVarFormat(varcount, "%-10s");
							       varcount++;
							       ret += Data.setVarFormat(varcount, "%-10s");
							       varcount++;
							       ret += Data.setVarFormat(varcount, "%-50s");
							       varcount++;
							       
		        			   }    // real time series data
		        			   // Setting the total to 1 makes row 1 exist before the first
		        			   // storeStr call writes into it.
		        			   ret += Data.setObsTotal(1);
	        	          }    // if first observation
		        		  
		        		  //store data
		        		  varcount=1;
		   		          // The row number is the shared counter, so the third series of a
		   		          // sequence lands in row 3 even if it came from the second file.
		   		          // Afterwards setObsTotal(obscount+1) grows the dataset to one row past
		   		          // the row just written.
		   		          obscount = FRED_SERIES_COUNT ;
		   		          
		   		          // The stored values come from the attributes read above for the same
		   		          // has_real branch, so the variable order matches the order of creation.
		   		          if (  !  has_real ) {
		   		              ret += Data.storeStr( varcount, obscount, sid );
		   		              varcount ++;
				              ret += Data.storeStr( varcount, obscount, sobstart );
				              varcount ++;
					          ret += Data.storeStr( varcount, obscount, sobsend );
					          varcount ++;
					          ret += Data.storeStr( varcount, obscount, sfreq );
					          varcount ++;
		   		          }    // vintage series data
		   		          else {
		   		        	  ret += Data.storeStr( varcount, obscount, sid );
		   		              varcount ++;
				              ret += Data.storeStr( varcount, obscount, srelstart );
				              varcount ++;
					          ret += Data.storeStr( varcount, obscount, srelend );
					          varcount ++;
					          ret += Data.storeStr( varcount, obscount, sunits );
					          varcount ++;
		   		          }    // real time series data
		   		          
		   		          ret += Data.setObsTotal(obscount+1);
                       }    // load in stata mode
                     }    // if ID node
                  }     // for s
           }    // end of breif mode
           else {    // detailed mode
        	  // Detailed mode reads every descriptive attribute and looks up releases and sources
        	  // for each series.
        	  for (  i=0; i< size; i++ ) {
		          node = nodeList.item(i);
		          if ( node.getNodeType()==Node.ELEMENT_NODE ) {
		    	      sid =node.getAttributes().getNamedItem("id").getNodeValue() ;				        	  
		    	      srelstart="";
		    	      srelend="";
		    	      // The realtime bounds are read only in real-time mode and stay empty
		    	      // otherwise; they feed the header line, the stored variables and the vintage
		    	      // date request.
		    	      if (  has_real  ) {     // real time mode
		    	    	 srelstart= node.getAttributes().getNamedItem("realtime_start").getNodeValue();				     	         
			     	     srelend= node.getAttributes().getNamedItem("realtime_end").getNodeValue();				     	         
		    		  }
		    	      stitle=node.getAttributes().getNamedItem("title").getNodeValue();
		    	      
		    	      //display sources/releases					        	 
		    	      if ( ! ( relret.contains(sid) )   ) 	 
		    	    	 ParseSeriesExtra( sid,mode,relret,sourret );
	                  // get source names from sourret buffer
		    	      sourcesurl="";
					  releasesurl="";
					  sources="";
					  releases="";
					  
					  // get source-release list
					  index = relret.indexOf(sid);
					  // When the series was found, the release name sits at index+2 and its link
					  // at index+3. A blank link shows the plain name; otherwise it becomes a
					  // {browse "link":name} markup link.
					  if (  index >=0   ) {
						  releases = relret.get( index +2 );
						  if (  relret.get( index +3 ).trim().length()==0  )    // no available link
						      releasesurl = releases;
						  else
						      releasesurl = "{browse \"" + relret.get( index +3 ) + "\"" + ":" + releases + "}";
	        	          
						  // get source-release list
				          index = sourret.indexOf( relret.get( index +1 ) );
				          if (  index >=0 ) {
				        	  // get all sources
				        	  str = sourret.get( index +1 ) ;    //sources buffer:((1)source_name, (2)source_link; (1)source_name, (2)source_link; ) 
				              // A split limit of -1 keeps trailing empty fields. For example,
				              // "A;L;B;;" yields 5 fields, 5/2 gives 2 pairs (A,L) and (B,""), and
				              // B is shown without a link. An empty source string yields 1 field
				              // and therefore 0 pairs.
				              String[] sourvec = str.split(";", -1);
				              sources = "" ;
				              // sources keeps only the names, for the dataset, while sourcesurl
				              // holds the clickable form for the display; both are joined with ",
				              // ".
				              for (  int j=0; j< sourvec.length/2; j++   ) {
				            	  if (  j!=0  ) {
				            		  sources += ", ";
				            		  sourcesurl += ", ";
				            	  }
				            	  sources +=  sourvec[ 2*j ];
				            	  if (  sourvec[ 2*j +1 ].length()==0   )    // no available link
					        	      sourcesurl += sourvec[ 2*j ];
					        	  else
					        	      sourcesurl += ( "{browse \"" + sourvec[ 2*j +1 ] + "\"" + ":" + sourvec[ 2*j ] + "}");						        		
				              }
					     }    // if find sources						  
	                  }    // if find release id
	           
		    	      // seasonal_adjustment, the observation range, frequency, units and
		    	      // last_updated must be present on every series element; only notes is
		    	      // optional and defaults to empty.
		    	      ssa= node.getAttributes().getNamedItem("seasonal_adjustment").getNodeValue() ;
		    	      sobstart= node.getAttributes().getNamedItem("observation_start").getNodeValue() ;
				      sobsend= node.getAttributes().getNamedItem("observation_end").getNodeValue() ;
				      sfreq= node.getAttributes().getNamedItem("frequency").getNodeValue() ;   
				      sunits= node.getAttributes().getNamedItem("units").getNodeValue() ;
				      supdated= node.getAttributes().getNamedItem("last_updated").getNodeValue() ;
				      snotes="";
				      if (  node.getAttributes().getNamedItem("notes")!=null  ) 
				          snotes= node.getAttributes().getNamedItem("notes").getNodeValue() ;

				       FRED_SERIES_COUNT ++;
                       count ++;                       
                       if (  ssave==null  ) {             // display in stata mode
                     	  SFIToolkit.displayln( "{hline}");
   	                      // In real-time mode the realtime window is right-aligned on the series
   	                      // id line.
   	                      str = sid;	
       		              if (  has_real  ) {     // real time mode
  		                      str += ("{right:" + srelstart+" to "+srelend + "}" );
  	      	              }
  	      	              SFIToolkit.displayln( str+"\n{hline}");
                          
                          str = "Title:{col 23}";
                          SFIToolkit.displayln( str + stitle);
                             
                          str = "Source:{col 23}";
                          SFIToolkit.displayln( str + sourcesurl); 		        			 
                             
                          str = "Release:{col 23}";
                          SFIToolkit.displayln( str + releasesurl); 		        			 
                             
                          str = "Seasonal adjustment:{col 23}";
                          SFIToolkit.displayln( str + ssa); 
        				  
                          str = "Date range:{col 23}";
                          SFIToolkit.displayln(  str + sobstart+" to "+sobsend );
        				   
                          str = "Frequency:{col 23}";
                          SFIToolkit.displayln( str + sfreq);	
           		         
                          str ="Units:{col 23}";
 	        	          SFIToolkit.displayln( str + sunits);
     					 
 	        		      str = "Last updated:{col 23}";
                          SFIToolkit.displayln( str + supdated);
			              
                          str = "Notes:{col 23}";
                          // Notes longer than 55 characters are cut to their first 55 characters
                          // followed by "...", so one long note cannot take up many lines.
                          if (  snotes.length()>55 )      		        			 
                              SFIToolkit.displayln( str +  snotes.substring(0,55) + "..." );
                          else 
                              SFIToolkit.displayln( str + snotes);
     		        				        		      
		        		  // The vintage request is bounded by the series' realtime window in
		        		  // real-time mode, and unbounded otherwise. Its returned count or error
		        		  // code is not used here.
		        		  if (  vintage  ) {
		        			  str = "Vintage dates:{col 21}";
		        			  SFIToolkit.display(str);
		        			  if (  has_real  ) 
		        				  ParseSeriesVintageDates(sid,srelstart,srelend,mode);
		        			  else
		        				  ParseSeriesVintageDates(sid,null,null,mode);
		        	      }    // output vintage dates
		        		  if (  SFIToolkit.pollstd()  !=  0 ) {
				              cleanup(xmlf,mode);
				              return -6109;
		        		  }    // abort
                       }    // display in Stata mode
                       else {    // load in Stata mode
        		          // create stata dataset in the first time
        		          if (  FRED_SERIES_COUNT ==1  ) {
        	            	  ret = Data.addVarStr( "series_id", 20 );
        	            	  if (  has_real  ) {
        	            		  ret += Data.addVarStr( "real_start", 21 );
					    	      ret += Data.addVarStr( "real_end",21 );
        	            	  }
					          ret += Data.addVarStr( "title",128 );
					          ret += Data.addVarStr( "source", 50 );
					          ret += Data.addVarStr( "release",100 );
					          ret += Data.addVarStr( "seasonal_adjustment", 50 );
					          ret += Data.addVarStr( "obs_start", 10 );
					          ret += Data.addVarStr( "obs_end",10  );
						      ret += Data.addVarStr( "frequency",20 );
						      ret += Data.addVarStr( "units", 50 );
						      ret += Data.addVarStr( "last_updated",25 );
						      ret += Data.addVarStrL( "notes" );
						       
						      varcount=1;
						      ret += Data.setVarFormat(varcount, "%-20s");
						      varcount++;
        	            	  if (  has_real  ) {
        	            		  ret += Data.setVarFormat(varcount, "%-10s");
						          varcount++;
						          ret += Data.setVarFormat(varcount, "%-10s");
						          varcount++;
        	            	  }
						      ret += Data.setVarFormat(varcount, "%-128s");
						      varcount++;
						      ret += Data.setVarFormat(varcount, "%-50s");
						      varcount++;
						      ret += Data.setVarFormat(varcount, "%-100s");
						      varcount++;
						      ret += Data.setVarFormat(varcount, "%-50s");
						      varcount++;
						      ret += Data.setVarFormat(varcount, "%-10s");
						      varcount++;
						      ret += Data.setVarFormat(varcount, "%-10s");
						      varcount++;
						      ret += Data.setVarFormat(varcount, "%-20s");
						      varcount++;
						      ret += Data.setVarFormat(varcount, "%-50s");
						      varcount++;
						      ret += Data.setVarFormat(varcount, "%-25s");
						      varcount++;
		    		    	  
						      ret += Data.setObsTotal(1);
        		          }    // if the first observation
        		          //store data
        		          varcount=1;
     		   		      // As in brief mode, the row is the shared counter and the total is
     		   		      // raised to one past it after the row is filled.
     		   		      obscount = FRED_SERIES_COUNT ;
     		   		          
  	        		      ret += Data.storeStr( varcount, obscount, sid );
  	        		      varcount ++;
  	        		      if (  has_real  ) {
  	        		    	  ret += Data.storeStr( varcount, obscount, srelstart );
  	        		    	  varcount ++;
  	        		    	  ret += Data.storeStr( varcount, obscount, srelend );
  	        		    	  varcount ++;
  	        		      }
 	        		      ret += Data.storeStr( varcount, obscount, stitle );
 	        		      varcount ++;
 	        		      ret += Data.storeStr( varcount, obscount, sources );
 	        		      varcount ++;
 	        		      ret += Data.storeStr( varcount, obscount, releases );
 	        		      varcount ++;
 	        		      ret += Data.storeStr( varcount, obscount, ssa );
 	        		      varcount ++;
 	        		      ret += Data.storeStr( varcount, obscount, sobstart );
 	        		      varcount ++;
				          ret += Data.storeStr( varcount, obscount, sobsend );
				          varcount ++;
					      ret += Data.storeStr( varcount, obscount, sfreq );
					      varcount ++;
					      ret += Data.storeStr( varcount, obscount, sunits );
					      varcount ++;
					      ret += Data.storeStr( varcount, obscount, supdated );
					      varcount ++;
					      ret += Data.storeStr( varcount, obscount, snotes );
					      varcount ++;
		   		          
		   		          ret += Data.setObsTotal(obscount+1);
        		         }    // load in Stata mode
                     }    // if get series node
		          }     // for i
	          }    // else detail mode
    	     
           // The temp file is removed (mode 0) before the status is worked out. The last call of a
           // sequence resets the counter for the next run.
           cleanup(xmlf,mode);
           if (  last   ) 
        	   FRED_SERIES_COUNT = 0;
          
	       // ret is only added to in load mode. A positive sum turns the whole call into -6108;
	       // otherwise the number of series in this file is returned.
	       if ( ret>0 )
	    	   return -6108; 
           return count;
		}    // try
		catch (ParserConfigurationException pce) {
	    	return -6107;
		} catch (SAXException sxe) {
	    	return -6107;
		} catch (IOException ioe) {
	    	return -6107;
		}    // try
		
	}    // end ParseSeries0
	
	
	/**
	 * Lists one page of series results, with begin_sid 0 marking the first page. The first page
	 * resets the counter and the id list and creates the header or dataset; later pages append to
	 * them. Returns 0 for the final page, -1 when the page holds 1000 or more series so the caller
	 * can fetch more, 6104 for a missing file or an empty first page, 6109 on user break, 6108 on
	 * load errors and 6107 on parse failure.
	 */
	public int ParseSeries1(String file,boolean has_real, String ssave, 
			Long begin_sid,   // 0 for the first page of results
			boolean nolimit,  // no 1000-series message
			boolean ischild,  // be called by children function
			boolean detail,   // display details
			int mode
			) {
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
		Document document = null;
		NodeList nodeList = null;
		Node node = null;
		File xmlf = null;
		int size=0,i=0,count=0;
		
        String str=null, sid=null,stitle=null,ssa=null;
        String sobstart=null, sobsend=null,sfreq=null;
        String sunits=null,supdated=null,snotes=null;
        int ret=0;
        long obscount=0;
        int varcount=0;

        // relret - each series' release id, name and link
	    // sourret - each release's source names and links
        Vector<String> relret = new Vector<String>();   //(0)SERIES_ID,(1)RELEASE_ID,(2)RELEASE_TITLE,(3)RELEASE_LINK
	    Vector<String> sourret = new Vector<String>();   //(0)RELEASE_ID,(1)SOURCE_NAME;SOURCE_LINK;...
	    String sources = null,releases=null,sourcesurl=null,releasesurl=null;
	    int index=0;
        
	    try {
			xmlf = new File ( file );
			if ( !  xmlf.exists() )
			    return 6104;
			factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        builder = factory.newDocumentBuilder();
	        document = builder.parse( xmlf);
	        nodeList =document.getDocumentElement ().getChildNodes();	 	   
	        size = nodeList.getLength();
	        for (  i=0; i<size; i++ ) {
	        	node = nodeList.item(i);
	        	if ( node.getNodeType()==Node.ELEMENT_NODE ) 
	        	    count++;
	        	if ( count >=2 )
	        		break;
	        }	    
	        // An empty first page is an error (6104) for a direct call but returns 0 when ischild
	        // is set. An empty later page falls through and just prints the running total.
	        if ( count ==0 && begin_sid == 0 /*also not search with parent*/  )  { 
	        	cleanup(xmlf,mode);
	        	if (  !  ischild )      // be called directly by user
	        	    return 6104;
	        	else
	        		return 0;
	        }    // if no element nodes
		   
           // initialize counter, series list and datasets for loading data
           if ( ! detail ) {    // breif mode               
	           // The setup runs only on the first page. Later pages rely on the counter, the id
	           // list and the dataset variables left by the earlier pages.
	           if ( begin_sid == 0 ) {
	        	   FRED_SERIES_COUNT=0;
	        	   FRED_SERIES="";
	        	   // create stata dataset for loading data
		           if (  ssave != null  ) {     // load in stata mode
		        		   // Brief load mode creates five string variables; the running varcount
		        		   // in setVarFormat matches their creation order 1 to 5.
		        		   ret = Data.addVarStr( "series_id", 20 );
		        		   ret += Data.addVarStr( "title", 128 );
		        		   ret += Data.addVarStr( "obs_start", 10 );
		        		   ret += Data.addVarStr( "obs_end",10  );
		        		   ret += Data.addVarStr( "frequency",20 );
		        		       
					       varcount=1;
					       ret += Data.setVarFormat(varcount, "%-20s");
					       varcount++;	
					       ret += Data.setVarFormat(varcount, "%-128s");
					       varcount++;	
					       ret += Data.setVarFormat(varcount, "%-10s");
					       varcount++;	
					       ret += Data.setVarFormat(varcount, "%-10s");
					       varcount++;	
					       ret += Data.setVarFormat(varcount, "%-20s");
					       varcount++;
					       		        		       
		        		   ret += Data.setObsTotal(1);
		           }    // load in stata mode
		           else {    // display in stata mode
		        	   SFIToolkit.displayln( "{hline}");
                	   //display the series list header
		        	   str = "Series ID{col 20}";
		        	   str += "Title{col 43}";
		        	   str += "Data range{col 69}";
		        	   str += "Frequency\n{hline}";
		        	   SFIToolkit.displayln( str); 
		           }    // display header in stata mode
	           }    // if not search with parent
	           
	           count = 0;
	           for (  i=0; i< size; i++ ) {
		          node = nodeList.item(i);
		          if ( node.getNodeType()==Node.ELEMENT_NODE ) {
		    	      sid =node.getAttributes().getNamedItem("id").getNodeValue() ; 
		    	      // The id is abbreviated to 17 characters so it ends before column 20.
		    	      str = StrUtil.getAbbrev( sid, 17) + "{col 20}";
		    	      stitle=node.getAttributes().getNamedItem("title").getNodeValue();
		    	      // A title longer than 21 characters is cut to 18 characters plus "...",
		    	      // which is 21 characters in all. For example, a 30-character title shows its
		    	      // first 18 characters followed by "...".
		    	      if ( stitle.length() > 21 /*truncate the title to fit before column 43*/ )
		    	    	  str += (stitle.substring(0,18)+"..." +  "{col 43}");
		    	      else
		    	    	  str += ( stitle+ "{col 43}");
		    	      sobstart= node.getAttributes().getNamedItem("observation_start").getNodeValue() ;
		     	      sobsend= node.getAttributes().getNamedItem("observation_end").getNodeValue() ;
		     	      str += (sobstart+" to "+sobsend + "{col 69}");
		     	      sfreq= node.getAttributes().getNamedItem("frequency").getNodeValue() ;		     	         
		     	      str += sfreq;		
		    	
		        	  FRED_SERIES_COUNT ++;
                      count ++;
                      // Each id is followed by a space. The trailing space is removed by trim()
                      // before the list is published.
                      FRED_SERIES += sid +" ";
		        	  if (  ssave==null  ) {             // display in stata mode
		        		  SFIToolkit.displayln( str );
		        		  if (  SFIToolkit.pollstd()  !=  0 ) {
				              cleanup(xmlf,mode);
				              return 6109;
		        		  }    // abort
                      }    // display in stata mode
                      else {    // load in stata mode
		        		  varcount=1;
		   		          // The row index is the shared counter, so rows from page two continue
		   		          // after the last row of page one.
		   		          obscount = FRED_SERIES_COUNT ;
		   		          ret += Data.storeStr( varcount, obscount, sid );
		   		          varcount ++;
		   		          ret += Data.storeStr( varcount, obscount, stitle );
		   		          varcount ++;
			              ret += Data.storeStr( varcount, obscount, sobstart );
			              varcount ++;
				          ret += Data.storeStr( varcount, obscount, sobsend );
				          varcount ++;
					      ret += Data.storeStr( varcount, obscount, sfreq );
					      varcount ++;
		   		          
		   		          ret += Data.setObsTotal(obscount+1);
                       }    // load in stata mode
                     }    // if ID node
                  }     // for s
           }    // end of breif mode
           else {    // detailed mode
                 
        	   // Detailed setup also happens only on the first page. Its 11 variables have no
        	   // realtime pair, because this method reads no realtime attributes.
        	   if ( begin_sid ==0 ) {   // begin series
        		 // initialize counter
        		   FRED_SERIES_COUNT=0;
        		   FRED_SERIES="";
        		   
        		   // create stata dataset for loading data
		           if (  ssave != null  ) {     // load in stata mode
		        		     ret = Data.addVarStr( "series_id", 20 );
		        		     ret += Data.addVarStr( "title", 128 );
		        		     ret += Data.addVarStr( "source", 50 );
		        		     ret += Data.addVarStr( "release", 100 );
		        		     ret += Data.addVarStr( "seasonal_adjustment", 50 );
		        		     ret += Data.addVarStr( "obs_start", 10 );
		        		     ret += Data.addVarStr( "obs_end",10  );
		        		     ret += Data.addVarStr( "frequency",20 );
		        		     ret += Data.addVarStr( "units", 50 );
		        		     ret += Data.addVarStr( "last_updated",25 );
		        		     ret += Data.addVarStrL( "notes" );
		        		       
						     varcount=1;
						     ret += Data.setVarFormat(varcount, "%-20s");
						     varcount++;
						     ret += Data.setVarFormat(varcount, "%-128s");
						     varcount++;
						     ret += Data.setVarFormat(varcount, "%-50s");
						     varcount++;
						     ret += Data.setVarFormat(varcount, "%-100s");
						     varcount++;
						     ret += Data.setVarFormat(varcount, "%-50s");
						     varcount++;
						     ret += Data.setVarFormat(varcount, "%-10s");
						     varcount++;
						     ret += Data.setVarFormat(varcount, "%-10s");
						     varcount++;
						     ret += Data.setVarFormat(varcount, "%-20s");
						     varcount++;
						     ret += Data.setVarFormat(varcount, "%-50s");
						     varcount++;
						     ret += Data.setVarFormat(varcount, "%-25s");
						     varcount++;
		    		    	  
						     ret += Data.setObsTotal(1);
	    		    	  
		           }    // if load in stata mode
        	   }
        	   
        	   count = 0;
        	   
        	   for (  i=0; i< size; i++ ) {
		          node = nodeList.item(i);
		          if ( node.getNodeType()==Node.ELEMENT_NODE ) {
		    	      sid =node.getAttributes().getNamedItem("id").getNodeValue() ;
		    	      stitle=node.getAttributes().getNamedItem("title").getNodeValue();
		    	      
		    	      //display sources/releases
		    	      if ( ! ( relret.contains(sid) )   ) 	 
		    	    	 ParseSeriesExtra( sid,mode,relret,sourret );	    	    	 

		    	      sourcesurl="";
					  releasesurl="";
					  releases="";
					  sources="";
					  // get source-release list
					  index = relret.indexOf( sid );
					  if (  index >=0   ) {
						  releases = relret.get( index +2 );
						  if (  relret.get( index +3 ).trim().length()==0  )    // no available link
						      releasesurl = releases;
						  else
						      releasesurl = "{browse \"" + relret.get( index +3 ) + "\"" + ":" + releases + "}";
	        	          
						  // get source-release list
				          index = sourret.indexOf( relret.get( index +1 ) );
				          if (  index >=0 ) {
				        	  // get all sources
				        	  str = sourret.get( index +1 ) ;    //sources buffer:((1)source_name, (2)source_link; (1)source_name, (2)source_link; )
		    		    	  
				              // A split limit of -1 keeps the empty link field of a source that
				              // has no link, so the pairs stay aligned; see the "A;L;B;;" example
				              // in ParseSeries0.
				              String[] sourvec = str.split(";", -1);
				              sources = "" ;
				              for ( int j=0; j< sourvec.length/2; j++   ) {
				            	  if (  j!=0  ) {
				            		  sources += ", ";
				            		  sourcesurl += ", ";
				            	  }
					        	  sources += sourvec[ 2*j ];
					        	  if (  sourvec[ 2*j +1 ].length()==0   )    // no available link
					        		  sourcesurl += sourvec[ 2*j ];
					        	  else
					        		  sourcesurl += ( "{browse \"" + sourvec[ 2*j +1 ] + "\"" + ":" + sourvec[ 2*j ] + "}");
			    			  }
					     }    // if find sources						  
	                  }    // if find release id
		    	      ssa= node.getAttributes().getNamedItem("seasonal_adjustment").getNodeValue() ;
		    	      sobstart= node.getAttributes().getNamedItem("observation_start").getNodeValue() ;
				      sobsend= node.getAttributes().getNamedItem("observation_end").getNodeValue() ;
				      sfreq= node.getAttributes().getNamedItem("frequency").getNodeValue() ;   
				      sunits= node.getAttributes().getNamedItem("units").getNodeValue() ;
				      supdated= node.getAttributes().getNamedItem("last_updated").getNodeValue() ;
				      snotes="";
				      if (  node.getAttributes().getNamedItem("notes")!=null  ) 
				          snotes= node.getAttributes().getNamedItem("notes").getNodeValue() ;

				      // increase counter
				      FRED_SERIES_COUNT ++;
				      count ++;
				      FRED_SERIES+=(sid +" ");
				    
                      // The detailed display block has the same layout as in ParseSeries0, without
                      // the realtime window and without vintage dates.
                      if (  ssave==null  ) {       // display in stata mode
                    	  SFIToolkit.displayln( "{hline}");
                    	  str = sid;
                    	  SFIToolkit.displayln( str +"\n{hline}" );
                          
                    	  str = "Title:{col 23}";
                    	  SFIToolkit.displayln( str + stitle);
                             
                    	  str = "Source:{col 23}";
                    	  SFIToolkit.displayln( str + sourcesurl); 		        			 
                             
                    	  str = "Release:{col 23}";
                    	  SFIToolkit.displayln( str + releasesurl); 		        			 
                             
                    	  str = "Seasonal adjustment:{col 23}";
                    	  SFIToolkit.displayln( str + ssa); 
        				    
                    	  str = "Data range:{col 23}";
                    	  SFIToolkit.displayln(  str + sobstart+" to "+sobsend );
        				   
                    	  str = "Frequency:{col 23}";
                    	  SFIToolkit.displayln( str + sfreq);	
           		         
                    	  str ="Units:{col 23}";
                    	  SFIToolkit.displayln( str + sunits);
     					 
                    	  str = "Last updated:{col 23}";
                    	  SFIToolkit.displayln( str + supdated);
			              
                    	  str = "Notes:{col 23}";
                    	  if (  snotes.length()>55 )      		        			 
                    		  SFIToolkit.displayln( str +  snotes.substring(0,55) + "..." );
                    	  else 
                    		  SFIToolkit.displayln( str + snotes);
     						    
                    	  // detect user's break and give his break option
                    	  if (  SFIToolkit.pollstd()  !=  0 ) {
                    		  cleanup(xmlf,mode);
                    		  return 6109;
                    	  }    // abort
                      }    // display in stata mode
                      else {    // load data in stata mode
		        		  varcount=1;
		   		          obscount = FRED_SERIES_COUNT ;
		   		          ret += Data.storeStr( varcount, obscount, sid );
		   		          varcount ++;
		   		          ret += Data.storeStr( varcount, obscount, stitle );
		   		          varcount ++;
		   		          ret += Data.storeStr( varcount, obscount, sources );
	        		      varcount ++;
	        		      ret += Data.storeStr( varcount, obscount, releases );
	        		      varcount ++;		   		        
		   		          ret += Data.storeStr( varcount, obscount, ssa );
		   		          varcount ++;
		   		          ret += Data.storeStr( varcount, obscount, sobstart );
		   		          varcount ++;
			              ret += Data.storeStr( varcount, obscount, sobsend );
			              varcount ++;
				          ret += Data.storeStr( varcount, obscount, sfreq );
				          varcount ++;
					      ret += Data.storeStr( varcount, obscount, sunits );
					      varcount ++;
					      ret += Data.storeStr( varcount, obscount, supdated );
					      varcount ++;
					      ret += Data.storeStr( varcount, obscount, snotes );
					      varcount ++;
		   		          
		   		          ret += Data.setObsTotal(obscount+1);		   		          
                      }     // load data in stata mode
                  }    // if ID node
              }    // for s   	   
        	   
           }    // else detail mode
           
           cleanup(xmlf,mode);
        	   
           // Fewer than 1000 series means this is the last page. The total is reported, the id
           // list is published and cleared, and 0 is returned.
           if (  count < 1000  )  {   
        	  // store the series list in a global macro - remember to trim the string
        	  if ( ssave==null  ) {
        		  // The total line is printed for a first page that had series, for any later page
        		  // and for child calls. It shows the running counter, so it covers all pages so
        		  // far.
        		  if (  (count >=1 && begin_sid==0) || begin_sid !=0   ||  ischild  ) {
        		      SFIToolkit.displayln( "{hline}");
        		      SFIToolkit.displayln( "Total: " + FRED_SERIES_COUNT  );
        		  }    // display totol count
        	  }    // display in Stata
        	  else {    // load data in Stata mode
        		  // display count
        		  SFIToolkit.displayln( "("+FRED_SERIES_COUNT +" series added to "+ ssave +")" );
        		  // When any dataset call reported a positive status, the file named by ssave is
        		  // erased through a host command and 6108 is returned; fred_series is not set in
        		  // that case.
        		  if ( ret >0 ) {
	              	   UITools.execute( "capture quietly erase " + ssave );
	              	   return 6108;
        	      }   
        	  }
        	  // An empty list leaves the global macro untouched. Clearing FRED_SERIES afterwards
        	  // keeps a later run from inheriting these ids.
        	  FRED_SERIES = FRED_SERIES.trim();
        	  if (  FRED_SERIES.length()>0  )
        	     Macro.setGlobal( "fred_series", FRED_SERIES );
        	  
        	  FRED_SERIES="";
        	  return 0; 
           }    // if count <1000

           // A page of exactly 1000 series reports "Total: 1000" and publishes the list unless
           // nolimit is set. With nolimit, FRED_SERIES is kept, so the next page's ids are
           // appended to it.
           if (  count == 1000  && !nolimit  ) {
        	   if (  ssave==null  ) {
        		  SFIToolkit.displayln( "{hline}");
                  str = "Total: 1000";
                  SFIToolkit.displayln( str +"\n" );
               }    // output msg in Stata
        	   else {
        		   // display count
        		   SFIToolkit.displayln( "("+1000  +" series added to "+ ssave +")" );
        		   if ( ret >0 ) {
	              	    UITools.execute( "capture quietly erase " + ssave);
	                    return 6108;
        	       }        		      
        	   }
               FRED_SERIES = FRED_SERIES.trim();
        	   if (  FRED_SERIES.length() > 0  )
        	      Macro.setGlobal( "fred_series", FRED_SERIES.trim() );
        	   FRED_SERIES="";
           }    // skip msg if nolimit
           // -1 tells the caller that the page limit was reached and another page with a nonzero
           // begin_sid can follow.
           return -1;    // 1000 or more series in this page
	    }     // try
		catch (ParserConfigurationException pce) {
			return 6107;
		} catch (SAXException sxe) {
			return 6107;
		} catch (IOException ioe) {
			return 6107;
		}    // try
		
	}    //  end  ParseSeries1
	
    
	/**
	 * Appends one dataset row per observation element, after the rows the dataset already holds,
	 * so calls for several series stack their rows. The variables must already exist. Returns 0 on
	 * success, 6100 for a missing file or a file with no observations, 6115 when growing the
	 * dataset returns 901, 6108 on store errors and 6107 on parse or read failure.
	 */
	public int ParseSeriesObservation(
			String series_id,
			String file,
			boolean has_real,
			int mode
			) {
		DocumentBuilderFactory factory = null;
	    DocumentBuilder builder = null;
	    Document document = null;
	    NodeList nodeList = null;
	    Node node = null;
	    File xmlf = null;
        
        long obscount = 0;
        long count = 0;
        int ret=0,varcount=0;
        
		try {
		   xmlf = new File ( file );
 	       if (  !  xmlf.exists()  ) 
	    	   return 6100;
		   // Starting from the current total means the first observation of this file goes to row
		   // total+1. For example, with 40 existing rows it goes to row 41.
		   obscount = Data.getObsTotal();
		   factory = DocumentBuilderFactory.newInstance();
		   factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	       builder = factory.newDocumentBuilder();
	       document = builder.parse( xmlf);
	       nodeList =document.getDocumentElement ().getChildNodes();	 	   
	       for ( int i=0; i<nodeList.getLength(); i++ ) {
		        	node = nodeList.item(i);
		        	if ( node.getNodeType()==Node.ELEMENT_NODE ) {
		        		ret = 0;
		        		varcount = 1;
					    // The dataset grows by exactly one row per observation, before that row is
					    // written.
					    obscount++;
					    ret = Data.setObsTotal(obscount);
					    if ( ret == 901 ) {
						    cleanup(xmlf,mode);
						    return 6115;
					    }                           
					    // The columns are series id in 1 and date in 2, then realtime start and
					    // end in 3 and 4 only when has_real is set. The value follows in column 3
					    // without real-time data, or in column 5 with it.
					    ret += Data.storeStr( 1,obscount, series_id );
					    String date = node.getAttributes().getNamedItem("date").getNodeValue();
					    varcount += 1;
					    ret += Data.storeStr( varcount,obscount, date);
					    
					    if (  has_real  ) {
						    String realtime_start = node.getAttributes().getNamedItem("realtime_start").getNodeValue();
						    varcount += 1;
						    ret += Data.storeStr( varcount,obscount, realtime_start);
						      
						    String realtime_end = node.getAttributes().getNamedItem("realtime_end").getNodeValue();
						    varcount += 1;
							ret += Data.storeStr( varcount,obscount, realtime_end);						        	  
		        	    }    // has real time node
							      
						String value = node.getAttributes().getNamedItem("value").getNodeValue();
		        		// A "." value leaves the numeric cell unset, so it stays missing. Any
		        		// other value must be numeric text for Float.valueOf. The column index
		        		// advances in both branches so the layout holds.
		        		if ( ! (  value.trim().equals(".") )  ) {  // stata missing value
		        			varcount += 1;
		        			ret += Data.storeNum(varcount,obscount,Float.valueOf(value));
		        		}
		        		else 
		        			varcount += 1;
		        		count ++;
		        	}     // get an observation
		      }     // for loop of observation(s) 
		      
		      // The store results are checked once, after the loop, and any nonzero value is
		      // reported as 6108.
		      if ( ret !=0 ) {     // error in loading
		    	 cleanup(xmlf,mode);
			     return 6108;
		      }
		      // A file without observation elements counts as an invalid series and returns the
		      // same code as a missing file.
		      if ( count == 0 ) {    // no observation loaded, invalid series
		    	 cleanup(xmlf,mode);
				 return 6100; 
              }    // no observation loaded
		    
		      cleanup(xmlf,mode);
		      return 0;
		      
		    }     // try
		catch (ParserConfigurationException pce) {
			return 6107;
		} catch (SAXException saxe) {
	    	return 6107;
		} catch (IOException ioe) {
			// Only read errors print a stack trace to the output before returning 6107.
			SFIToolkit.displayln( SFIToolkit.stackTraceToString(ioe) + "\n");
			return 6107;
		}    // try
			
	}    // end ParseSeriesObservation
	
	
	/**
	 * Prints an ID, Name and Link block for each source element. Returns 0 when at least one was
	 * shown, 6102 when the file is missing or holds no sources, 6109 on break and 6107 on parse
	 * failure. It calls cleanup with mode 0, so the file is deleted whichever way it was obtained.
	 */
	public int ParseSources(String file) {
		DocumentBuilderFactory factory = null;
	    DocumentBuilder builder = null;
	    Document document = null;
	    NodeList nodeList = null;
	    Node node = null;
	    File xmlf = null;
	    int size=0,count=0;
		
        String str=null;
        try {
        	xmlf = new File(file);
        	if ( ! (xmlf.exists() ) ) // no xml file
        		return 6102;
        	factory = DocumentBuilderFactory.newInstance();
        	factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        	builder = factory.newDocumentBuilder();
        	document = builder.parse( xmlf);
        	nodeList =document.getDocumentElement ().getChildNodes();	 	   
        	size = nodeList.getLength();
        	//parse xml content
        	for ( int i=0; i<size; i++ ) {
        		node = nodeList.item(i);
        		if ( node.getNodeType()==Node.ELEMENT_NODE ) {
        			// The opening rule line is printed only before the first block; each block
        			// then ends with its own rule line.
        			if (  count == 0  )
        			     SFIToolkit.displayln( "{hline}");
        			str = "ID:{col 16}";
        			str += node.getAttributes().getNamedItem("id").getNodeValue() ;
        			SFIToolkit.displayln( str );

        			str = "Name:{col 16}";
        			str +=node.getAttributes().getNamedItem("name").getNodeValue() ;
        			SFIToolkit.displayln( str );
        			
        			str = "Link:{col 16}";
        			// Link is optional; when it is absent, the label is printed with nothing after
        			// it.
        			if (  node.getAttributes().getNamedItem("link")!=null  ) 
        			    str +=node.getAttributes().getNamedItem("link").getNodeValue() ;
        		    SFIToolkit.displayln( str );
        			
        			count++;
        			SFIToolkit.displayln(  "{hline}");
        			  
        			// detect user's break and give his break option
        			if (  SFIToolkit.pollstd()  !=  0 ) {
        				cleanup(xmlf,0);
        				return 6109;
        			}
        		}
        	}
        	// The total line appears only when more than one source was shown.
        	if (  count>1  )  {
        		str = "Total: " + count;
        		SFIToolkit.displayln( str );
        	}    // total count
        		    		
        	cleanup(xmlf,0);
        	if (  count != 0  ) 
        	    return 0;
        	// do not have the record of id
        	return 6102;
        }    // try
        catch (ParserConfigurationException pce) {
	    	return 6107;
		} catch (SAXException saxe) {
	    	return 6107;
		} catch (IOException ioe) {
	    	return 6107;
		}
        
	}   // end ParseSources
	
	
	/**
	 * Prints a table of tags. type 1 shows name, group_id and notes; any other type shows name,
	 * notes and series_count. Returns 0 after printing the total, 6106 for a missing or empty
	 * file, 6109 on break and 6107 on parse failure. The file is deleted through cleanup with mode
	 * 0.
	 */
	public int ParseTags(String file,int type) {     // get tags related to search params
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
		Document document = null;
		NodeList nodeList = null;
		Node node = null;
		File xmlf=null;

		String str=null;
		int count=0,size=0;
		
		try {
		    xmlf = new File ( file );
		    if ( !  (xmlf.exists() ) )  
		    	return 6106;		    
		    factory = DocumentBuilderFactory.newInstance();
		    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        builder = factory.newDocumentBuilder();
	        document = builder.parse( xmlf);
	        nodeList =document.getDocumentElement ().getChildNodes();	 	    		   
	        size=nodeList.getLength();
	        for (  int i=0; i<size; i++ ) {
	        	node = nodeList.item(i);
	        	if ( node.getNodeType()==Node.ELEMENT_NODE ) 
	                count++;
	        	if ( count >=2 )
	        		break;
	        }	    
	        // With no tag elements, nothing is printed and 6106 is returned.
	        if ( count ==0 ) {
	        	cleanup(xmlf,0);
	        	return 6106;
	        }    // if no element nodes
		   
           count=0;
           SFIToolkit.displayln(  "{hline}");
           if ( type ==1   ) {      // display all tags list 
        	   str = "Name{col 25}Group_id{right:Description}";
               SFIToolkit.displayln( str );
               SFIToolkit.displayln(  "{hline}");
           }    // display all tags
           else {  // display tags list for search tags
        	   str =  "Tag{col 26}Description{right:Series count}";
        	   SFIToolkit.displayln( str + "\n{hline}");
           }    // display tag related to search by tags
           
           for ( int i=0; i<size; i++ ) {     // parse xml content and output
		          node = nodeList.item(i);
		          if ( node.getNodeType()==Node.ELEMENT_NODE ) {
		        	  // The attributes named in each branch must exist on every tag element.
		        	  if ( type ==1   ) {     // display all tags and group_id in columns
		        		  str = node.getAttributes().getNamedItem("name").getNodeValue() ; 
		        		  str += "{col 25}" + node.getAttributes().getNamedItem("group_id").getNodeValue();
		        		  str += ( "{right:" + node.getAttributes().getNamedItem("notes").getNodeValue() + "}");
		        		  SFIToolkit.displayln( str );
		        	  }    // display all tags
		        	  else {     // get tags for search params
		        		 str = node.getAttributes().getNamedItem("name").getNodeValue() ; 
		        		 str += "{col 26}";
		        		 str += node.getAttributes().getNamedItem("notes").getNodeValue();
		        		 str += "{right:" ;
		        		 str += (node.getAttributes().getNamedItem("series_count").getNodeValue()+"}");
		        		 
		        		 SFIToolkit.displayln( str );
		        	  }    // display tag related to search tags
		        	  count++;
		          }
		          
		          // detect user's break and give his break option
      			  if (  SFIToolkit.pollstd()  !=  0 ) {
      				 cleanup(xmlf,0);
      				 return 6109;
      			  }
           } // for i
           SFIToolkit.displayln(  "{hline}");
           // The total counts only element nodes, so it equals the number of lines printed above.
           str = "Total: " + count;
           SFIToolkit.displayln( str );
        	   
           cleanup(xmlf,0);
           return 0;
		}     // try
		catch (ParserConfigurationException pce) {
			return 6107; 
		} catch (SAXException saxe) {
			return 6107;
		} catch (IOException ioe) {
			return 6107;
		}    // try
		
	}      // end ParseTags

	
	
	 /////////////////      parsers that fill buffers instead of displaying      ////////////////////
	
	//  parse xml files from server and load to buffer Vector<Category>
    public int ParseCategory2(String file, Vector<Category> vCategory) {       
    	DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
		Document document = null;
		NodeList nodeList = null;
		Node node = null;
		File xmlf=null;
		int size=0;
    	Long cid=(long) -1;
    	String sname=null;
    	
    	try {
		    xmlf = new File ( file );
		    if ( !  (xmlf.exists() ) )  
		    	return 6101;	    
		    factory = DocumentBuilderFactory.newInstance();
		    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        builder = factory.newDocumentBuilder();
	        document = builder.parse( xmlf);
	        nodeList =document.getDocumentElement ().getChildNodes();	 	    		   
	        size=nodeList.getLength();
	        for (  int i=0; i<size; i++ ) {
	        	node = nodeList.item(i);
	        	if ( node.getNodeType()==Node.ELEMENT_NODE ) {
	        		cid = Long.parseLong( node.getAttributes().getNamedItem("id").getNodeValue());
	        		sname = node.getAttributes().getNamedItem("name").getNodeValue();
	        		// A null vector still lets the file be parsed and deleted, but nothing is
	        		// collected.
	        		if ( vCategory != null ) {
	        			Category category = new Category();
	        			category.setId( cid );
	        			category.setName(sname);
	        		    vCategory.add(category);
	        		    category = null;	
	        		}
	        	}
	        }
	        
	        cleanup(xmlf,0);
		    return 0;
    	}   // try
    	catch (ParserConfigurationException pce) {
			return 6107; 
		} catch (SAXException sxe) {
			return 6107;
		} catch (IOException ioe) {
			return 6107;
		}    // try
    	
    }   // end ParseCategory2
    
    
    //  parse xml files from server and load to buffer Vector<Release>
    public int ParseRelease2(String file, Vector<Release> vRelease) {
    	DocumentBuilderFactory factory = null;
	    DocumentBuilder builder = null;
	    Document document = null;
	    NodeList nodeList = null;
	    Node node = null;
	    File xmlf=null;
	    int size=0;
        String rid=null,rname=null;
                		
        try {
           xmlf = new File(file);
    	   if ( ! xmlf.exists() )
    		   return 6103;
    	   factory = DocumentBuilderFactory.newInstance();
    	   factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
       	   builder = factory.newDocumentBuilder();
       	   document = builder.parse( xmlf);
           nodeList = document.getDocumentElement ().getChildNodes();	 
     	   
     	   size = nodeList.getLength();
     	   for ( int i=0; i<size; i++ ) {
     		  node = nodeList.item(i);
     		  if ( node.getNodeType()==Node.ELEMENT_NODE ) {     			
    	    		 rid = node.getAttributes().getNamedItem("id").getNodeValue();
    	    		 rname = node.getAttributes().getNamedItem("name").getNodeValue();
    	    		 if ( vRelease != null ) {
    	    			 Release release = new Release();
    	    			 release.setId( Long.parseLong(rid) );
    	    			 release.setName(rname);
    	    		     vRelease.add(release);
    	    		     release = null;	
    	    		 }
    	     }    // if return data
           }    // for i loop
           cleanup(xmlf,0);
           return 0;
        }   // try
        catch (ParserConfigurationException pce) {
			return 6107; 
		} catch (SAXException sxe) {
			return 6107;
		} catch (IOException ioe) {
			return 6107;
		}    // try
		 	
    }   // end ParseRelease2
    
    
    /**
     * Collects releases with their dates and returns the count attribute of the root element, 0
     * when that attribute is absent. This is not the number of elements parsed. A missing file and
     * every parse failure also return 0, so 0 cannot tell empty apart from failure.
     */
    public long ParseReleaseCalendar2(String file, Vector<Release> vRelease) {
    	DocumentBuilderFactory factory = null;
   	    DocumentBuilder builder = null;
   	    Document document = null;
   	    NodeList nodeList = null;
   	    Node node = null;
   	    File xmlf=null;
   	    int size=0;
        String rid=null,rname=null,rdate=null;
        long count = 0;  
                   		
        try {
           xmlf = new File(file);
       	   if ( ! xmlf.exists() )
       		   return 0;
       	   factory = DocumentBuilderFactory.newInstance();
       	   factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
          	   builder = factory.newDocumentBuilder();
          	   document = builder.parse( xmlf);
          	   
          	   // The count attribute is parsed with Integer.parseInt, so it must be a decimal
          	   // value within int range.
          	   if (  document.getDocumentElement ().getAttributes ().getNamedItem("count") != null  )
          		   count = Integer.parseInt ( document.getDocumentElement ().getAttributes ().getNamedItem("count").getNodeValue() );
        
          	   nodeList = document.getDocumentElement ().getChildNodes();	 
        
          	   size = nodeList.getLength();
          	   for ( int i=0; i<size; i++ ) {
        		  node = nodeList.item(i);
        		  if ( node.getNodeType()==Node.ELEMENT_NODE ) {							    		
       	    		 rid = node.getAttributes().getNamedItem("release_id").getNodeValue();
            		 rname = node.getAttributes().getNamedItem("release_name").getNodeValue();
            		 // The release date is the element's text content, while id and name come from
            		 // the release_id and release_name attributes.
            		 rdate = node.getTextContent();
           	    		 
                     if ( vRelease != null ) {
           	    	     Release release = new Release();
           	    	     release.setId( Long.parseLong(rid) );
           	    	     release.setName(rname);
           	    	     release.setRelease_date(rdate);
           	    	     vRelease.add(release);
           	    	     release = null;	
           	         }
        	    }    // if return data
              }    // for i loop
              cleanup(xmlf,0);
              return count;
          }   // try
           catch (ParserConfigurationException pce) {
   			   return 0; 
   		} catch (SAXException sxe) {
   			   return 0;
   		} catch (IOException ioe) {
   			   return 0;
   		}    // try
            		 	
    }      // end ParseReleaseCalendar2
    
    
    /**
     * Builds Series objects and returns the root element's count attribute, or 0 when it is
     * absent, on a missing file or on parse failure. When has_full is set, each series costs a
     * release and source lookup through ParseSeriesExtra in the given mode. The result file is
     * deleted only when mode is 0.
     */
    public long ParseSeries2(String file,boolean has_real, boolean has_full, 
			int mode,
			Vector<Series> vSeries
			) {
		DocumentBuilderFactory factory = null;
	    DocumentBuilder builder = null;
	    Document document = null;
	    NodeList nodeList = null;
	    Node node = null;
	    File xmlf=null;
	    
	    int size=0;
        String sid=null,stitle=null,ssa=null;
        String srelstart=null,srelend=null,sobsstart=null,sobsend=null;
        String sfreq=null,sunits=null,supdated=null,snotes=null;
        long count = 0;

        // relret - each series' release id, name and link
	    // sourret - each release's source names and links
        Vector<String> relret = new Vector<String>();   // (0)SERIES_ID;(1)RELEASE_ID,(2)RELEASE_TITLE,(3)RELEASE_LINK
	    Vector<String> sourret = new Vector<String>();   //(0)RELEASE_ID;(1)SOURCE_NAME;SOURCE_LINK;...
	    String sources = null,releases=null;
	    int index=0;

        try {
           xmlf = new File ( file );
           if (  ! (xmlf.exists()) )         
	    	   return 0;
           factory = DocumentBuilderFactory.newInstance();
           factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
           builder = factory.newDocumentBuilder();
           document = builder.parse( xmlf);
           
           if (  document.getDocumentElement ().getAttributes ().getNamedItem("count") != null  )
      		   count = Integer.parseInt ( document.getDocumentElement ().getAttributes ().getNamedItem("count").getNodeValue() );
                                   
           nodeList =document.getDocumentElement ().getChildNodes();	 	   
	       size = nodeList.getLength();
              
	       for (  int i=0; i< size; i++ ) {
		       node = nodeList.item(i);
		       if ( node.getNodeType()==Node.ELEMENT_NODE ) {
		    	   // set basic info
		    	   sid =node.getAttributes().getNamedItem("id").getNodeValue() ; 
		    	   stitle=node.getAttributes().getNamedItem("title").getNodeValue();                        	  
		    	         
		    	   // get sources & releases
		    	   if (  has_full   ) { 	  
		    	       
				       if ( ! ( relret.contains(sid) )   ) 	 
		  	    		    ParseSeriesExtra( sid,mode,relret,sourret );
	                  // get source names from sourret buffer
		    	       
					   // get source-release list
					   index = relret.indexOf(sid);
					   sources="";
					   releases="";
					   if (  index >=0   ) {
						   releases = relret.get( index +2 );
						   
						   // get source-release list
				           index = sourret.indexOf( relret.get( index +1 ) );
				           
				           if (  index >=0 ) {
					        	// get all sources
					        	sources = sourret.get( index +1 ) ;    //sources buffer:((1)source_name, (2)source_link; (1)source_name, (2)source_link; ) 
					            // Only the names, at even positions of the split, are kept and
					            // joined with ", "; links are dropped. A split limit of -1 keeps
					            // the pairs aligned when a link is empty.
					            String[] sourvec = sources.split(";", -1);
					            sources = "" ;
					            for (  int j=0; j< sourvec.length/2; j++   ) {
					            	  if (  j!=0  ) {
					            		   sources += ", ";
					            	  }
					            	  sources +=  sourvec[ 2*j ];
					            	 					             				
					          }
					     }    // if find sources						  
	                   }    // if find release id
	           
		    	   }    // if set sources & releases
		    	  
		    	   // other info
		    	   ssa= node.getAttributes().getNamedItem("seasonal_adjustment").getNodeValue() ;
		    	   srelstart="";
		    	   srelend="";
		    	   // The realtime fields stay empty strings unless has_real is set, so Series
		    	   // objects always get a non-null value for them.
		    	   if (  has_real  ) {     // real time mode
		    	          srelstart= node.getAttributes().getNamedItem("realtime_start").getNodeValue();				     	         
			     	      srelend= node.getAttributes().getNamedItem("realtime_end").getNodeValue();				      
			 	   }
		    	   
		    	   sobsstart= node.getAttributes().getNamedItem("observation_start").getNodeValue() ;
				   sobsend= node.getAttributes().getNamedItem("observation_end").getNodeValue() ;
				   sfreq= node.getAttributes().getNamedItem("frequency").getNodeValue() ;   
				   sunits= node.getAttributes().getNamedItem("units").getNodeValue() ;
				   supdated= node.getAttributes().getNamedItem("last_updated").getNodeValue() ;
				   snotes="";
				      if (  node.getAttributes().getNamedItem("notes")!=null  ) 
				          snotes= node.getAttributes().getNamedItem("notes").getNodeValue() ;
			         
                       if ( vSeries !=null ) {
                    	   Series series = new Series();
        		    	   series.setId(sid);
		            	   series.setTitle(stitle);
        		    	   if ( has_full ) {
        		    	       series.setSource(sources);
  		    	               series.setRelease(releases);
        		    	   }
  			               series.setSeasonal_adjustment(ssa);
  			               series.setRealtime_start(srelstart);
  			               series.setRealtime_end(srelend);
  			               series.setObservation_start(sobsstart);
  			               series.setObservation_end(sobsend);
  			               series.setFrequency(sfreq);
  			               series.setUnits(sunits);
  			               series.setLast_updated(supdated);
  			               series.setNotes(snotes);
  			               vSeries.add(series);
  			               series = null;
 	        		    
                       }     // set buffer
		    	   
                }     // if ID node
           }     // for s
	       cleanup(xmlf,mode);        	  
	       return count; 
           
	    }    // try
		catch (ParserConfigurationException pce) {
			return 0;
		} catch (SAXException sxe) {
			return 0;
		} catch (IOException ioe) {
			return 0;
		}    // try
		
	}    // end ParseSeries2
	
    
 /**
  * Builds Source objects with numeric id and name; the id text must parse as a long. Returns 0,
  * 6102 for a missing file or 6107 on parse failure, and deletes the file afterwards.
  */
 public int ParseSources2(String file, Vector<Source> vSource) {
	    DocumentBuilderFactory factory = null;
        DocumentBuilder builder = null;
        Document document = null;
        NodeList nodeList = null;
        Node node = null;
        File xmlf=null;
        int size=0;
        String sid=null,sname=null;
        
        try {
        	xmlf = new File(file);
	    	if ( ! xmlf.exists() )
	    		return 6102;    	    	    	
	    	factory = DocumentBuilderFactory.newInstance();
	    	factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        	builder = factory.newDocumentBuilder();
        	document = builder.parse( xmlf);
        	nodeList =document.getDocumentElement ().getChildNodes();	 	 	   
        	size = nodeList.getLength();
        	//parse xml content
        	for ( int i=0; i<size; i++ ) {
        		node = nodeList.item(i);
        		if ( node.getNodeType()==Node.ELEMENT_NODE ) {
        		    sid = node.getAttributes().getNamedItem("id").getNodeValue() ;
        		    sname = node.getAttributes().getNamedItem("name").getNodeValue() ;        		    
        			if ( vSource != null ) {
        				Source source = new Source();
        		        source.setId(Long.parseLong(sid) );
        		        source.setName( sname);
        		        
        		        vSource.add(source);
        		        source = null;
        			}     // set buffer
        		}     // if element node
        	}     // for get source id & name
        		    		
        	cleanup(xmlf,0);
        	return 0;
        }    // try
        catch (ParserConfigurationException pce) {
	    	return 6107; 
		} catch (SAXException saxe) {
	    	return 6107; 
		} catch (IOException ioe) {
	    	return 6107;
		}    // try
        
	}     // end ParseSources2
	
 
 /**
  * Appends the text of each element, one vintage date, to vDate in document order. Unlike the
  * other buffer parsers there is no null check, so vDate must be non-null whenever the file has
  * elements. Returns 0, 6105 for a missing file or 6107 on parse failure.
  */
 public int ParseVintageDates2(String file, Vector<String> vDate) {
	 DocumentBuilderFactory factory = null;
	    DocumentBuilder builder = null;
	    Document document = null;
	    NodeList nodeList = null;
	    Node node = null;
	    File xmlf = null;
	    
	    int size =0;
	    String str=null;
	  
	    try {
		    xmlf = new File ( file );
		    if (  ! (xmlf.exists()) )
			      return 6105;

		    factory = DocumentBuilderFactory.newInstance();
		    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        builder = factory.newDocumentBuilder();
	        document = builder.parse( xmlf);
	        nodeList =document.getDocumentElement ().getChildNodes();	 	   
	        size = nodeList.getLength();
	        
	        // parse xml content
	        for ( int i=0; i<size; i++ ) {
	        	node = nodeList.item(i);
	        	if ( node.getNodeType()==Node.ELEMENT_NODE ) {
	        		str = node.getTextContent();
	        		vDate.add(str);
	        	}
	        }     // for i
	        cleanup(xmlf,0);
            return 0;   
        }    // try
		catch (ParserConfigurationException pce) {
	    	return 6107; 
		} catch (SAXException saxe) {
	    	return 6107; 
		} catch (IOException ioe) {
	    	return 6107; 
		}    
	
 }   // end ParseVintageDates2

 
 /**
  * Builds Tag objects from name, group_id and notes, all three required on each element. Returns
  * 0, 6106 for a missing file or 6107 on parse failure.
  */
 public int ParseTags2(String file, Vector<Tag> vTag) {
 	    DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
		Document document = null;
		NodeList nodeList = null;
		Node node = null;
		File xmlf=null;

		String sname=null,sgid=null,snotes=null;
		int size=0;
		
		try {
		    xmlf = new File ( file );
		    if ( !  (xmlf.exists() ) )  
		    	return 6106;		    
		    factory = DocumentBuilderFactory.newInstance();
		    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        builder = factory.newDocumentBuilder();
	        document = builder.parse( xmlf);
	        nodeList =document.getDocumentElement ().getChildNodes();	 	    		   
	        size=nodeList.getLength();
	        for ( int i=0; i< size; i++ ) {     // parse xml content and output
		          node = nodeList.item(i);
		          if ( node.getNodeType()==Node.ELEMENT_NODE ) {
		        	  sname = node.getAttributes().getNamedItem("name").getNodeValue();
			    	  sgid = node.getAttributes().getNamedItem("group_id").getNodeValue();
			    	  snotes = node.getAttributes().getNamedItem("notes").getNodeValue();
			    			  
			    	  if ( vTag !=null ) {
			    		  Tag tag = new Tag();		    		  
			    		  tag.setName(sname);
			    		  tag.setGroup_id( sgid );
			    		  tag.setNotes( snotes );
	        		      
		    		      vTag.add(tag);
		    		      tag = null;
	    		       }     // for search tags result
		          }     // get node
	        }     // for 
	        cleanup(xmlf,0);
	        return 0;
		}     // try
		catch (ParserConfigurationException pce) {
			return 6107; 
		} catch (SAXException saxe) {
			return 6107;
		} catch (IOException ioe) {
			return 6107;
		}    // try	
 }     // end ParseTags2
 
 
	
	/**
	 * Deletes the file only in mode 0, the temporary-download mode. Files read from the working
	 * directory in other modes are kept for reuse. Methods that pass 0 directly delete their input
	 * in every case.
	 */
	public void cleanup(File file,int mode) {
		if (  mode ==0  ) {
			if ( file.exists() )
			    file.delete();
		}
	}
	
	
}
