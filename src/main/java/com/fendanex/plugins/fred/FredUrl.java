/*
 * Builds FRED web-service request URLs as a growing string and downloads a finished URL's response
 * into a file, mapping failures to integer return codes. Callers work through a subclass: its
 * constructor seeds fred_url with the base address, one search method appends a path ending in
 * '?', each setter appends "name=value&", rebuild() drops the last '&', and downloadXml() fetches
 * the result. Every setter appends without checking, so calling one twice repeats the parameter,
 * and calling a setter before the search method puts the parameter ahead of the '?'. The proxy
 * flag is static, so all instances share whether proxy settings have been loaded.
 */
package com.fendanex.plugins.fred;

import com.fendanex.StWebTools;
import com.fendanex.sfi.SFIToolkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class FredUrl {
    // the FRED web service's address; the system property fred.url points the code elsewhere
    public static String baseUrl() { return System.getProperty("fred.url", "https://api.stlouisfed.org/fred"); }

    /**
     * Accumulated request URL; setters only ever append to it, and rebuild() is the one method
     * here that shortens it.
     */
    public String  fred_url = "";
    /**
     * Static, so the key read by the no-argument setApi_key() is shared by every instance; after
     * it is appended, nothing here reads it again.
     */
    private static String api_key = "";
    /**
     * Shared across instances: downloadXml() loads proxy settings only while this is false, and
     * the failure paths that reset it to false make the next download reload them.
     */
    private static boolean init_proxy = false;
    
    /**
     * Fetches the key through StrUtil and returns 6113 without touching the URL when it is the
     * empty string; otherwise it appends the key as the api_key parameter and returns 0.
     */
    public int setApi_key() {
        api_key = StrUtil.getApiKey();
        if (api_key.equals("")) {
            return 6113;
        }
        else {
            this.fred_url = this.fred_url + "api_key=" + api_key +"&";
            return 0;
        }
    }
    
    /**
     * Appends the supplied key as given, with no empty check and no change to the shared static
     * key.
     */
    public void setApi_key(String apikey) {
        this.fred_url = this.fred_url + "api_key=" + apikey +"&";
    }

    public void setRealtime_start(String realtime_start) {
        this.fred_url = this.fred_url + "realtime_start=" + realtime_start +"&";
    }
    
    public void setRealtime_end(String realtime_end) {
        this.fred_url = this.fred_url + "realtime_end=" + realtime_end +"&";
    }
    
    /**
     * Like setOffset, a null argument is concatenated as the text "null", so the query then
     * carries limit=null&.
     */
    public void setLimit(Long limit) {
        this.fred_url = this.fred_url + "limit=" + limit +"&";
    }
    
    public void setOffset(Long offset) {
        this.fred_url = this.fred_url + "offset=" + offset +"&";
    }
    
    public void setSortOrder(String sort_order) {
        this.fred_url = this.fred_url + "sort_order=" + sort_order +"&";
    }
    
    public void setOrder_by(String order_by) {
        this.fred_url = this.fred_url + "order_by=" + order_by +"&";
    }
    
    /**
     * Finishes the URL: for example ".../series?series_id=GDP&" becomes
     * ".../series?series_id=GDP". Only one trailing '&' is removed, and a URL with no parameters
     * keeps its trailing '?'.
     */
    public String rebuild() {
        int nLen = 0;
        char lastChar = ' ';
        
        // Trimming first means trailing whitespace cannot hide the final '&' from the check below.
        fred_url = fred_url.trim();
        nLen = fred_url.length();
        
        // A trimmed URL of two characters or fewer is cleared, so the method returns "" for it.
        if (nLen > 2) {
            lastChar = fred_url.charAt(nLen - 1);
        }
        else {
            fred_url = "";
            return fred_url;
        }
        
        if (lastChar == '&') {
            fred_url = fred_url.substring(0, nLen - 1);
        }
        
        return fred_url;
    }
    
    /**
     * Fetches urlString and streams the body into file, returning 0 on success or a nonzero code.
     * It loops only to retry after HTTP 429, making at most four attempts before returning 6117.
     */
    public int downloadXml(String urlString, String file) {
        
        java.io.BufferedInputStream in = null;
        java.io.FileOutputStream fout = null;
        java.net.URLConnection con = null;
        java.net.URL url = null;
        
        // Attempt counter for 429 retries: attempts 1 to 3 wait and retry, and a fourth 429
        // returns 6117.
        int trytime = 1;

        // The body returns on every path except the 429 wait, which falls through to the next
        // attempt.
        while(true)
        {
            try 
            {
                // Proxy settings are loaded once and then reused for as long as the shared flag
                // stays true, not on every call.
                if (init_proxy == false) {
                    StWebTools.loadStataProxySettings();
                    init_proxy = true;
                }

                url = new java.net.URL(urlString);
                con = url.openConnection();
                // Connect and read limits are both 60 seconds; exceeding either surfaces as
                // SocketTimeoutException and returns 6114.
                con.setConnectTimeout(60000);
                con.setReadTimeout(60000);
                in = new java.io.BufferedInputStream(con.getInputStream());

                // The output file is opened only after getInputStream() succeeds, so a request
                // that fails before then leaves any existing file untouched.
                fout = new java.io.FileOutputStream(file);

                // Copies in 1024-byte chunks, writing only count bytes so a short final read adds
                // no padding.
                byte data[] = new byte[1024];
                int count;
                
                while ((count = in.read(data, 0, 1024)) != -1)
                {
                    fout.write(data, 0, count);
                }
                
                if (in != null) in.close();
                if (fout != null) fout.close();
                // init_proxy stays true on success, so later downloads reuse the loaded proxy
                // settings.
                return 0;
            }

            catch(MalformedURLException mue){
                // These handlers must come before the IOException handler because all three
                // exceptions are IOException subclasses; a malformed URL and an unresolvable host
                // both return 6111.
                init_proxy = false;
                return 6111;
            }
            catch(UnknownHostException uhe){
                init_proxy = false;
                return 6111;
            }
            catch(SocketTimeoutException ste){
                // A connect or read timeout returns 6114, the same code as an HTTP 504 below.
                init_proxy = false;
                return 6114;
            }
            catch(IOException ioe){

                // Any other I/O failure is classified by the HTTP status of the connection opened
                // above.
                HttpURLConnection httpcon = (HttpURLConnection) con; 
                InputStream instr = null;
                BufferedReader br = null;
                String line = null;
                String response = "";
                
                try {
                    int code = httpcon.getResponseCode();
                    
                    // For 400 the server's error text decides the code. A body containing "Value
                    // of frequency" gives 6110, one mentioning api_key gives 6112, and the
                    // tag_names limit text gives 6116. The checks run in that order, so a body
                    // that matches both the frequency and api_key texts returns 6110.
                    if(code == 400)
                    {
                        instr = httpcon.getErrorStream();
                        // The error stream can be null, in which case the normal input stream is
                        // read instead.
                        if(instr == null) instr = httpcon.getInputStream();
                        br = new BufferedReader( new InputStreamReader(instr));
                        while ((line = br.readLine()) != null) {
                            response += line; //re-construct the error message got from the HTTP 400 code.
                        }
                        
                        if (response.contains("Value of frequency")) {
                            if (in != null) in.close();
                            if (fout != null) fout.close();
                            init_proxy = false;
                            return 6110;
                        }
                        else if (response.contains("api_key")) {
                            if (in != null) in.close();
                            if (fout != null) fout.close();
                            init_proxy = false;
                            return 6112;
                        }
                        else if (response.contains("Variable tag_names has more than")) {
                            if (in != null) in.close();
                            if (fout != null) fout.close();
                            init_proxy = false;
                            return 6116;
                        }
                        else {
                            return 0;
                        }
                    }
                    else if(code == 429)
                    {
                        // Checked before waiting, so with trytime starting at 1, the fourth 429 in
                        // a row returns 6117 at once instead of waiting again.
                        if (trytime >= 4) {
                            init_proxy = false;
                            return 6117;
                        }
                        
                        // wait before retrying, polling for a user break and printing progress dots
                        long t = System.currentTimeMillis();
                        long t0 = t;
                        int dot = 0;
                        // Waits 30.5 seconds per retry; dot counts 10 ms sleeps, so a dot prints
                        // every 200 sleeps, about every 2 seconds plus polling time.
                        long waittime = 30500L;
                        long checkdot = 200L;
                                    
                        SFIToolkit.display("Too many requests reported by FRED server; please wait.");
                        while(true) {
                            // Elapsed time comes from the wall clock rather than from counting
                            // sleeps, so slow polls still end the wait near 30.5 seconds.
                            if ((t - t0) < waittime) {
                                try {
                                    dot++;
                                    Thread.sleep(10);
                                    // A nonzero result from pollnow() ends the download at once
                                    // and becomes the method's return value, after a newline
                                    // closes the dotted line.
                                    int rc = SFIToolkit.pollnow();

                                    if (rc != 0) {
                                        SFIToolkit.displayln("");
                                        return rc;
                                    }
                                }
                                catch(InterruptedException e) {
                                    // Interruption during the sleep returns 6117, the same code as
                                    // running out of retries.
                                    init_proxy = false;
                                    SFIToolkit.displayln("");
                                    return 6117;
                                }

                                if (dot == checkdot) {
                                    SFIToolkit.display(".");
                                    dot = 0;
                                }
                                t = System.currentTimeMillis();
                            }
                            else break;
                        }

                        // Counts the finished wait; the outer loop then reopens the connection for
                        // another attempt.
                        trytime++;
                        SFIToolkit.displayln("");
                    }
                    else if(code == 504) {
                        init_proxy = false;
                        return 6114;
                    }
                    else {
                        init_proxy = false;
                        return 6111;
                    }
                }
                catch(MalformedURLException e){
                    // Failures while reading the status or the error body also return 6111.
                    init_proxy = false;
                    return 6111;
                }
                catch(IOException e){
                    init_proxy = false;
                    return 6111;
                }
            }
        }
    }
}
