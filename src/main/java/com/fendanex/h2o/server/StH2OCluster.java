/*
 * Holds the state of one H2O cluster connection and drives its lifecycle: connect polls the
 * cluster through an StH2OConnection and fills this object's status fields, and init first tries
 * that connection and, for a local address, loads the jar, starts a server process and connects
 * again. The saved preference h2olocal links the calls: init sets it to "1" after a successful
 * local start, connect reads it to reuse the stored username, and shutdown resets it to "0".
 * Credentials come from arguments, earlier fields or the saved username, with the password derived
 * from the username. clear, listTimeZones, query, setTimeZone, rapids and rmFrame all go through
 * stconn, so connect must have run first.
 */
package com.fendanex.h2o.server;

import com.fendanex.Javacall;
import com.fendanex.h2o.StH2O;
import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.util.Preference;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.UUID;

public class StH2OCluster {

    private final static String H2O_API_INTERNAL   = "3.46.0.6";

    public String     getClustername() {
        return clustername;
    }

    public void setClustername(String clustername) {
        this.clustername = clustername;
    }

    public String getUptime() {
        return uptime;
    }

    public void setUptime(String uptime) {
        this.uptime = uptime;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getDatatimezone() {
        return datatimezone;
    }

    public void setDatatimezone(String datatimezone) {
        this.datatimezone = datatimezone;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public int getNumnodes() {
        return numnodes;
    }

    public void setNumnodes(int numnodes) {
        this.numnodes = numnodes;
    }

    public String getFreemem() {
        return freemem;
    }

    public void setFreemem(String freemem) {
        this.freemem = freemem;
    }

    public int getNumcores() {
        return numcores;
    }

    public void setNumcores(int numcores) {
        this.numcores = numcores;
    }

    public int getAllowcores() {
        return allowcores;
    }

    public void setAllowcores(int allowcores) {
        this.allowcores = allowcores;
    }

    public String getHealthystatus() {
        return healthystatus;
    }

    /**
     * Builds the status text from two parts; for example, locked true and badnodes 2 give "locked,
     * 2 nodes are not healthy", while locked false and badnodes 0 give "accepting new members,
     * healthy".
     */
    public void setHealthystatus(boolean locked, int badnodes) {

        String cloudStatus = "";
        if (locked)
            cloudStatus = "locked";
        else
            cloudStatus = "accepting new members";
        if (badnodes == 0) 
            cloudStatus = cloudStatus + ", healthy";
        else
            cloudStatus = cloudStatus + ", " + badnodes + " nodes are not healthy";
        healthystatus = cloudStatus;
    }

    public String getBaseurl() {
        return baseurl;
    }

    public void setBaseurl(String baseurl) {
        this.baseurl = baseurl;
    }

    public boolean getSecurity() {
        return security;
    }

    public void setSecurity(boolean security) {
        this.security = security;
    }

    public String getRestext() {
        return restext;
    }

    public void setRestext(String restext) {
        this.restext = restext;
    }

    public String getCorext() {
        return corext;
    }

    public void setCorext(String corext) {
        this.corext = corext;
    }

    public String getSessionId() {
        return sessionid;
    }

    public void setSessionId(String sessionid) {
        this.sessionid = sessionid;
    }

    public HashMap<Integer, StH2ONode> getNodes() {
        return nodes;
    }

    public void setNodes(HashMap<Integer, StH2ONode> nodes) {
        this.nodes = nodes;
    }

    /**
     * Progress display and the version check default to on, and no jar path is recorded until a
     * local server has started.
     */
    public StH2OCluster() {
        showprogress = true;
        checkversion = true;
        h2ojar = null;
    }

    public boolean isShowprogress() {
        return showprogress;
    }

    public void setShowprogress(boolean showprogress) {
        this.showprogress = showprogress;
    }

    public boolean isCheckversion() {
        return checkversion;
    }

    public void setCheckversion(boolean checkversion) {
        this.checkversion = checkversion;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }
    
    public void setPassword(String password) {
        this.password = password;
    }

    public String getAllExtensions() {
        String res = corext + ", " + restext;
        return res.substring(0, res.length() - 2);
    }

    // get node info
    private void showNodes() {

        StH2OUtil.newline();
        StH2OUtil.textln("Node details:");
        StH2OUtil.lineln(78, 1);
        // Looks nodes up by keys 0 to numnodes - 1, so the map must use those zero-based keys,
        // while the printed labels count from 1.
        for (int i = 0; i < numnodes; i++) {
            StH2OUtil.textln("Node " + (i + 1));
            StH2ONode node = nodes.get(i);
            node.displayNodeInfo();
        }

    }

    /**
     * Prints msg with no line break first, so when connect passes ". Successful." it finishes the
     * "Connecting to ..." line before the table of cluster fields.
     */
    public void showStatus(String msg, boolean detail) {

        StH2OUtil.textln(msg, false);
        StH2OUtil.lineln(78, 1);
        StH2OUtil.text("H2O cluster uptime:        ");
        StH2OUtil.textln(uptime, true);
        StH2OUtil.text("H2O cluster timezone:      ");
        StH2OUtil.textln(timezone, true);
        StH2OUtil.text("H2O data parsing timezone: ");
        StH2OUtil.textln(datatimezone, true);
        StH2OUtil.text("H2O cluster version:       ");
        StH2OUtil.textln(version, true);
        StH2OUtil.text("H2O cluster version age:   ");
        StH2OUtil.textln(age, true);
        StH2OUtil.text("H2O cluster total nodes:   ");
        StH2OUtil.textln(numnodes + "", true);
        StH2OUtil.text("H2O cluster free memory:   ");
        StH2OUtil.textln(freemem, true);
        StH2OUtil.text("H2O cluster total cores:   ");
        StH2OUtil.textln(numcores + "", true);
        StH2OUtil.text("H2O cluster allowed cores: ");
        StH2OUtil.textln(allowcores + "", true);
        StH2OUtil.text("H2O cluster status:        ");
        StH2OUtil.textln(healthystatus, true);
        StH2OUtil.text("H2O connection url:        ");
        StH2OUtil.textln(baseurl, true);
        StH2OUtil.lineln(78, 1);
        
        // Per-node details appear only on request.
        if (detail)
            showNodes();
        
    }

    // save some info into r() macro
    public void storeStatus() {

        // Clears r() first so that only the values set below remain, and none are left over from
        // an earlier command.
        SFIToolkit.executeCommand("return clear", false);
        SFIToolkit.executeCommand("return scalar allowed_cores =" + allowcores, false);
        SFIToolkit.executeCommand("return scalar total_cores =" + numcores, false);
        SFIToolkit.executeCommand("return scalar nodes =" + numnodes, false);
        // The log directory is stored as a hidden local, and only when the server has recorded
        // one.
        if (StH2OServer.h2ologdir != null)
            SFIToolkit.executeCommand("return hidden local logdir \"" + StH2OServer.h2ologdir + "\"", false);
        // The jar path is stored only after init has started a local server with it.
        if (h2ojar != null)
            SFIToolkit.executeCommand("return local libpath \"" + h2ojar + "\"", false);
        SFIToolkit.executeCommand("return local freemem \"" + freemem + "\"", false);
        SFIToolkit.executeCommand("return local timezone \"" + timezone + "\"", false);
        SFIToolkit.executeCommand("return local datatimezone \"" + datatimezone + "\"", false);
        SFIToolkit.executeCommand("return local version \"" + version + "\"", false);
        SFIToolkit.executeCommand("return local url \"" + baseurl + "\"", false);
       
    }

    // clear H2O cluster
    public int clear() {
        
        // A DELETE on /3/DKV removes the cluster's stored objects; a null response counts as
        // failure and yields return code 198.
        if (stconn.doH2ORequest("/3/DKV", "DELETE", null, null) == null) {
            SFIToolkit.errorln("failed to clear the cluster");
            return 198;
        }
        else {
            // Drops the frame driver's cache after a successful clear so it does not keep entries
            // for frames the cluster no longer holds.
            StH2OFrameDriver.clearCache();
            return 0;
        }
    }

    // open H2O Flow
    public int openFlow() {

        String os = System.getProperty("os.name").toLowerCase();
        Runtime rt = Runtime.getRuntime();
        String urlstr = baseurl;
        
        try {
            // Chooses the launcher by operating system name: rundll32 on Windows, open on macOS,
            // and a shell chain of browsers elsewhere.
            if (os.indexOf("win") >= 0)
                rt.exec("rundll32 url.dll,FileProtocolHandler " + urlstr);
            else if (os.indexOf("mac") >= 0)
                rt.exec("open " + urlstr);
            else {
                String[] browsers = { "firefox", "mozilla", "epiphany", "konqueror", "netscape", "opera", "links",
                        "lynx" };
                StringBuffer cmd = new StringBuffer();
                // Joins the browsers with "||" so the shell tries each one in order until one
                // succeeds, for example firefox "url" || mozilla "url" ... || lynx "url".
                for (int i = 0; i < browsers.length; i++)
                    cmd.append((i == 0 ? "" : " || ") + browsers[i] + " \"" + urlstr + "\" ");
                rt.exec(new String[] { "sh", "-c", cmd.toString() });
            }
            // Success means only that the launch command was issued without an exception; whether
            // a browser actually opened is not checked.
            StH2OUtil.textln("connect to " + urlstr, true);
            return 0;
        } catch (Exception e) {
            SFIToolkit.errorln("failed to connect to " + urlstr);
            return 677;
        }

    }

    // add jar file to classpath
    private static int addJar(String jarfile) {

        try {
            // Adds the jar to the classpath through StH2O's class, so the server classes can be
            // loaded before StH2OServer.start runs; an IOException is reported as a missing file
            // with return code 603.
            Javacall.addToClasspath(StH2O.class, jarfile);
        } catch (IOException e) {
            String errmsg = "file not found; {bf:" + jarfile + "} not found";
            SFIToolkit.error("{p}" + errmsg + "{p_end}\n");
            SFIToolkit.error("{p 4 4 2}" + e.getMessage() + " {p_end}\n");
            SFIToolkit.errorDebug(e);
            return 603;
        }
        return 0;
        
    }

    // init an H2O cluster
    public int init(String ip, String port, boolean isHttps, int nthreads, String maxMem, String minMem, String clustername, String logdir, String loglevel, String logsize, String iceroot, boolean bindToLocalhost, String username, String password, String h2ojar) {
        
        int rc = 0;
        boolean isLocalIP = StH2OUtil.isLocalServer(ip);
        String h2oUsername = null;
        String h2oPassword = null;

        // Usernames and password can come from the preferences or arguments
        // The arguments take precedence. If they are set, they are used for local clusters
        if (username == null) {
            // Use the previous credentials.
            if (this.username != null) {
                h2oUsername = this.username;
                h2oPassword = this.password;
            } else {
                h2oUsername = Preference.getSavedPref("sth2o", "h2ousername", "");
                if(!h2oUsername.equals("")) h2oPassword = generatePassword(h2oUsername);
                else h2oUsername = null;
            }
        } else {
            // Username and password are sent as parameters
            h2oUsername = username;
            h2oPassword = password;
        }
        
        baseurl = StH2OUtil.getUrlByIp(ip, "" + port, isHttps);
        // The first attempt checks for an existing cluster with the 5-second limit; a return of 0
        // skips the whole start-up block below.
        rc = connect(baseurl, clustername, true, null, null, h2oUsername, h2oPassword, false);
        
        if (rc > 0) {
            // user pressed Break, don't need to return 198
            if (rc == 1) {
                StH2OUtil.textln("");
                return rc;
            }   
            // A remote address that cannot be reached is an error, and so is a local address with
            // https, because a local server is only started without https; a null ip goes on to
            // start one.
            if (ip != null) {
                if (!isLocalIP) {
                    SFIToolkit.errorln("failed to connect to the H2O cluster");
                    return 198;
                }
                else {
                    if (isHttps) {
                        SFIToolkit.errorln("local H2O cluster cannot be started when option {bf:https} is specified");
                        return 198;
                    }
                }
            }

            // Rewrites localhost as the loopback address before the server is started.
            if ("localhost".equals(ip)) ip = "127.0.0.1";
            
            // Load the h2o.jar
            rc = addJar(h2ojar);
            if(rc != 0)
                return rc;

            StH2OUtil.textln("Starting a new cluster running at " + getBaseurl() + ".", false);
            
            // The user credentials could have changed but we just save them and report them later on query
            if (username != null) {
                this.username = username;
                this.password = password;
            } else {
                loadCredentials();
            }
            rc = StH2OServer.start(ip, port, isHttps, nthreads, maxMem, minMem, clustername, logdir, loglevel, logsize, iceroot, bindToLocalhost, this.username, this.password, h2ojar);
            // A failed start clears the credentials so that a later init does not reuse values the
            // server never accepted.
            if (rc != 0) {
                // Error while starting H2O server, clear credentials
                this.username = null;
                this.password = null;
                StH2OServer.exitOnError();
                return rc;
            }

            this.h2ojar = h2ojar;
            
            // The second attempt allows 15 seconds for the new server to come up and passes
            // insecure as true.
            rc = connect(baseurl, clustername, false, null, null, this.username, this.password, true);
            if (rc != 0) {
                // When the started server cannot be reached, the connection and the process are
                // shut down and the credentials cleared; a Break (rc 1) only ends the current
                // output line before returning.
                if (StH2OServer.h2oprocess != null) {
                    if (stconn != null)
                        stconn.shutdown();
                    StH2OServer.h2oprocess.destroy();
                    StH2OServer.exitOnError();
                }
                // Account for H2O error while connecting to the started H2O server
                this.username = null;
                this.password = null;
                if (rc == 1) StH2OUtil.textln("");

                return rc;
            }
            // Marks the session as running a local server and sets h2olocal to "1", which connect
            // reads later to reuse the saved username.
            StH2O.isLocalServer = true;
            StH2OServer.deleteConfidential();
            Preference.setSavedPref("sth2o", "h2olocal", "1");
        }

        return 0;
        
    }

    // connect to an H2O cluster
    public int connect(String baseurl, String clustername, boolean checkClusterExist, String truststore, String trustpass, String username, String password, boolean insecure) {

        int rc = 0;
        long maxConnectionTime = 0;
        long t = System.currentTimeMillis();
        long t0 = t;
        
        // Checking for an existing cluster waits up to 5 seconds; waiting for a freshly started
        // one allows 15 seconds.
        if (checkClusterExist) maxConnectionTime = 5000;
        else maxConnectionTime = 15000;

        // checks whether local H2O was started by sth2o
        if ((username == null) && !(Preference.getSavedPref("sth2o", "h2olocal", "0").equals("0"))) {
            username = Preference.getSavedPref("sth2o", "h2ousername", "");
            if (username.equals("")) {
                username = null;
                password = null;
            }
            else
                password = generatePassword(username);
        }
        
        stconn = new StH2OConnection(baseurl, clustername, truststore, trustpass, username, password, insecure);
        
        StH2OUtil.text("Connecting to the H2O cluster running at " + baseurl, false);

        // Makes about one attempt per second until the time limit: polls for Break first (rc 1 is
        // returned as is, other codes become 198), then asks for cluster status, which fills this
        // object's fields on success, and prints a dot after each failed try.
        while (t - t0 < maxConnectionTime) {
            rc = SFIToolkit.pollnow();
            if (rc != 0) {
                if (rc == 1) return rc; // pressing break
                SFIToolkit.errorln("failed to connect to the H2O cluster");
                return 198;
            }
            rc = stconn.getCluster(this);
            if (rc == 0) {
                showStatus(". Successful.", false);
                if (isCheckversion()) {
                    checkH2oVersion();
                }
                return 0;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                SFIToolkit.errorln("failed to connect to the H2O cluster");
                return 198;
            }

            StH2OUtil.text(".");
            t = System.currentTimeMillis();
        }

        // Timing out completes the progress line with "not found." and returns 198.
        StH2OUtil.textln("not found.", false);
        return 198;

    }

    /**
     * Splits an entry of the form "<offset> <canonical>, <alias>, ..." into offset, canonical ID
     * and the canonical ID followed by its aliases; for example "+01:00 Europe/Paris,
     * Europe/Monaco" gives "+01:00", "Europe/Paris" and "Europe/Paris, Europe/Monaco". An empty
     * entry returns null.
     */
    private String[] getTimeZoneDetail(String timezone) {

        String[] tzs = new String[4];
        String offset = null;
        String canid = null;
        int pos = 0;

        if (timezone.equals("")) return null;

        pos = timezone.indexOf(" ");
        offset = timezone.substring(0, pos);
        canid = timezone.substring(pos).trim();
        pos = canid.indexOf(", ");

        // Without ", " there are no aliases, so the canonical ID fills both of the later slots.
        if (pos < 0) {
            tzs[0] = offset;
            tzs[1] = canid;
            tzs[2] = canid;
        } else {
            tzs[0] = offset;
            tzs[1] = canid.substring(0, pos);
            tzs[2] = tzs[1] + ", " + canid.substring(pos + 2);
        }

        return tzs;

    }

    /**
     * Strips the leading and trailing asterisks so the not-found message shows the bare text; for
     * example "*Paris*" becomes "Paris".
     */
    private String getPattern(String pattern) {
        
        if ((pattern.charAt(0) == '*') && (pattern.charAt(pattern.length() - 1) == '*')) {
            return pattern.substring(1, pattern.length() - 1);
        }

        if (pattern.charAt(0) == '*') {      
            return pattern.substring(1);
        }

        if (pattern.charAt(pattern.length() - 1) == '*') {
            return pattern.substring(0, pattern.length() - 1);
        }

        return pattern;
    }

    /**
     * Matches case-insensitively: "*x*" tests contains, "*x" endsWith, "x*" startsWith, and
     * anything else equality; "*" and "_all" match everything. A match on the first name (the
     * canonical ID) returns all names; otherwise only the matching aliases come back, and null
     * when nothing matches. For example "*monaco" against "Europe/Paris, Europe/Monaco" gives just
     * "Europe/Monaco".
     */
    private String[] getMatchedTimeZone(String tz, String pattern) {
        
        String[] tzs = tz.split(", ");

        if ((pattern.equals("*")) || (pattern.equals("_all")))
            return tzs;
            
        String pat = null;
        String res = "";

        if ((pattern.charAt(0) == '*') && (pattern.charAt(pattern.length() - 1) == '*')) {
            pat = pattern.substring(1, pattern.length() - 1).toLowerCase();
            for (int i = 0; i < tzs.length; i++) {
                if (tzs[i].toLowerCase().indexOf(pat) >= 0) {
                    if (i == 0) return tzs;
                    else {
                        if (res.length() == 0) res = tzs[i];
                        else res = res + ", " + tzs[i];
                    }
                }
            }
        }
        else if (pattern.charAt(0) == '*') {
            pat = pattern.substring(1).toLowerCase();
            for (int i = 0; i < tzs.length; i++) {
                if (tzs[i].toLowerCase().endsWith(pat)) {
                    if (i == 0) return tzs;
                    else {
                        if (res.length() == 0) res = tzs[i];
                        else res = res + ", " + tzs[i];
                    }
                }
            }
        }
        else if (pattern.charAt(pattern.length() - 1) == '*') {
            pat = pattern.substring(0, pattern.length() - 1).toLowerCase();
            for (int i = 0; i < tzs.length; i++) {
                if (tzs[i].toLowerCase().startsWith(pat)) {
                    if (i == 0) return tzs;
                    else {
                        if (res.length() == 0) res = tzs[i];
                        else res = res + ", " + tzs[i];
                    }
                }
            }
        }
        else {
            pat = pattern.toLowerCase();
            for (int i = 0; i < tzs.length; i++) {
                if (tzs[i].toLowerCase().equals(pat)) {
                    if (i == 0) return tzs;
                    else {
                        if (res.length() == 0) res = tzs[i];
                        else res = res + ", " + tzs[i];
                    }
                }
            }
        }

        if (res.equals("")) return null;
        else return res.split(", ");
  
    }

    // list all the allowed timezones
    public int listTimeZones(String pattern) {
        
        String[] tzs = null;
        
        tzs = stconn.getTimeZones();

        if (pattern == null) pattern = "*";
        String[] tz2;
        String[] tz;
        String out = null;
        int count = 0;

        // Starts at index 1, so the first entry returned by getTimeZones is never listed.
        for (int i = 1; i < tzs.length; i++) {
            tz = getTimeZoneDetail(tzs[i]);
            tz2 = getMatchedTimeZone(tz[2], pattern);
            if (tz2 != null) {
                // The header is printed just before the first match, so a search with no matches
                // prints nothing.
                if (count == 0) {
                    StH2OUtil.newline();
                    StH2OUtil.text("Standard offset", 16);
                    StH2OUtil.text("Canonical ID", 31);
                    StH2OUtil.text("Alias", 31);
                    StH2OUtil.newline();
                    StH2OUtil.lineln(78, 1);
                }
                out = String.format("%16s%31s", tz[0], tz[1]);
                StH2OUtil.text(out);

                // The first matched name shares the line with the offset and canonical ID; each
                // further alias gets its own line, indented under the Alias column.
                for (int j = 0; j < tz2.length; j++) {
                    if (j == 0) {
                        out = String.format("%31s", tz2[j]);
                        StH2OUtil.textln(out);
                    }
                    else {
                        out = String.format("%16s%31s%31s", "", "", tz2[j]);
                        StH2OUtil.textln(out);
                    }
                }
                
                ++count;
             
            }

            // Closes the table with a rule on the last entry, but only if at least one row was
            // printed.
            if ((count != 0) && (i == tzs.length - 1)) StH2OUtil.lineln(78, 1);
        }

        // An empty result is an error only for a specific pattern; "*" and "_all" return 0 even
        // when nothing is listed.
        if ((count == 0) && (!pattern.equals("*")) && (!pattern.equals("_all"))) {
            return StH2OError.notFound("timezone matching", getPattern(pattern));
        }

        return 0;

    }

    // query H2O cluster
    public int query() {

        // Refreshes this object's status fields from the cluster and passes any positive return
        // code through.
        int rc = stconn.getCluster(this);

        if (rc > 0) {
            return rc;
        }

        return 0;
    }
    
    // derive the password from the MD5 hash of the username
    private static String generatePassword(String h2oUsername) {
        String h2oPassword;
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.reset();
            m.update(h2oUsername.toString().getBytes());
            byte[] digest = m.digest();
            BigInteger bigInt = new BigInteger(1, digest);
            h2oPassword = bigInt.toString(16);
        } catch (NoSuchAlgorithmException e) {
            h2oPassword = UUID.randomUUID().toString().replace("-", "");
        }
        return h2oPassword;
    }
    
    /**
     * Reuses the saved username, or creates a random 32-hex-digit one and saves it, so later
     * sessions derive the same password from it.
     */
    private void loadCredentials() {
        String h2oUsername = Preference.getSavedPref("sth2o", "h2ousername", "");
        if (h2oUsername.equals("")) {
            UUID uniqueKey = UUID.randomUUID();
            username = uniqueKey.toString().replace("-", "");
            Preference.setSavedPref("sth2o", "h2ousername", username);
        } else {
            username = h2oUsername;
        }
        password = generatePassword(username);
    }

    /**
     * Prints nothing and leaves r() untouched when no username is saved; otherwise it shows the
     * saved username with its derived password and stores both in r().
     */
    public static void queryCredentials() {
        String h2oUsername = Preference.getSavedPref("sth2o", "h2ousername", "");
        if (!h2oUsername.equals("")) {
            String h2oPassword = generatePassword(h2oUsername);
            StH2OUtil.textln("H2O stored credentials");
            StH2OUtil.lineln(78, 1);
            StH2OUtil.text("Username: ");
            StH2OUtil.textln(h2oUsername, true);
            StH2OUtil.text("Password: ");
            StH2OUtil.textln(h2oPassword, true);
            StH2OUtil.lineln(78, 1);
            SFIToolkit.executeCommand("return clear", false);
            SFIToolkit.executeCommand("return local password \"" + h2oPassword + "\"", false);
            SFIToolkit.executeCommand("return local username \"" + h2oUsername + "\"", false);
        }
    }

    public static void clearCredentials() {
        Preference.deleteSavedPref("sth2o", "h2ousername");
        Preference.deleteSavedPref("sth2o", "h2opassword");
    }

    // set H2O cluster timezone
    public int setTimeZone(String tz) {

        return stconn.setTimeZone(tz);
    }

    // shutdown H2O cluster/local
    public int shutdown(boolean onStataExit) {

        int rc = 0;
        long maxDestroyTime = 0;
        long t = System.currentTimeMillis();
        long t0 = t;
        
        if (stconn != null) {
            rc = stconn.shutdown();
            if (rc > 0) return rc;
        }

        if (StH2OServer.h2oprocess != null) {

            // On exit from Stata, the wait for the local process is cut to 1 second; otherwise it
            // lasts up to 5.
            if (onStataExit)
                maxDestroyTime = 1000;
            else
                maxDestroyTime = 5000;

            // Polls once a second until the process has ended or the limit passes; a Break or an
            // interrupted sleep returns 198 without destroying the process.
            while (t - t0 < maxDestroyTime) {
                rc = SFIToolkit.pollnow();
                if (rc != 0) {
                    SFIToolkit.errorln("failed to shutdown the H2O cluster");
                    return 198;
                }

                if (!StH2OServer.h2oprocess.isAlive()) break;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    SFIToolkit.errorln("failed to shutdown the H2O cluster");
                    return 198;
                }
                
                t = System.currentTimeMillis();
            }

            // Destroys the process even if it has already ended, and sets h2olocal to "0" so that
            // later connects stop reusing the saved credentials.
            StH2OServer.h2oprocess.destroy();
            Preference.setSavedPref("sth2o", "h2olocal", "0");          
        }

        StH2OFrameDriver.clearCache();
        
        return 0;

    }

    // rapids
    public int rapids(String expr) {
        
        return stconn.rapids(expr);
    }

    // remove a frame
    public int rmFrame(String frname) {
        
        return stconn.rmFrame(frname);
    }
    
    private void checkH2oVersion()
    {
    	// A version mismatch only prints a note; the connection still succeeds.
    	String h2o_api_external =getVersion(); 
    	if (!h2o_api_external.equals(H2O_API_INTERNAL))
        	StH2OUtil.textln("Note: the H2O version of the remote cluster {bf:"+h2o_api_external+"} does not match the H2O version {bf:"+ 
        			H2O_API_INTERNAL +"} that Stata has integrated with.");
    }

    private String     clustername;
    private String     uptime;
    private String     timezone;
    private String     datatimezone;
    private String     version;
    private String     age;
    private int        numnodes;
    private String     freemem;
    private int        numcores;
    private int        allowcores;
    private String     healthystatus;
    private String     baseurl;
    private boolean    security;
    private String     restext;
    private String     corext;
    /**
     * Set only after init has started a local server with this jar.
     */
    private String     h2ojar;
    private String     sessionid;
    private HashMap<Integer, StH2ONode> nodes;
    private boolean    showprogress;
    private boolean    checkversion;
    private String     username;
    private String     password;
    /**
     * Replaced on each connect and used by every request method here, so it is null until connect
     * has run.
     */
    public  StH2OConnection stconn = null;
}
