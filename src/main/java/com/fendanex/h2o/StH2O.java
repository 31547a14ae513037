package com.fendanex.h2o;

import com.fendanex.h2o.frame.StH2OFrameDriver;
import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;

import java.io.File;

/**
 * The entry class that the host calls: one method a job,
 * {@code javacall com.fendanex.h2o.StH2O METHOD [varlist] [in f/l], args(...)}.
 * Options come as positional args (a missing or empty one is not given; flags are
 * true/false); free text such as "[cols] [if] [in] [using frame]" comes in the local
 * macro {@code lhs}. Each method returns the host's return code.
 */
public class StH2O {

    /**
     * Used by init when no port is given; kept as text because the port is checked and passed on
     * as a string.
     */
    public static final String DEFAULT_PORT = "54321";
    public static final String DEFAULT_JAR = "h2o.jar";

    // true when this session started the local cluster
    public static boolean isLocalServer = false;

    // the cluster of this session
    public static StH2OCluster stcluster = new StH2OCluster();

    /**
     * Only static job methods; no instances.
     */
    private StH2O() {}

    // ---- arguments ----

    private static String arg(String[] args, int i) {
        // A missing index, a null and a blank string all mean "not given"; otherwise the value
        // comes back trimmed, so " 8080 " gives "8080".
        if (i >= args.length || args[i] == null || args[i].trim().isEmpty())
            return null;
        return args[i].trim();
    }

    /**
     * The default also replaces an empty or blank argument, not just a missing one.
     */
    private static String arg(String[] args, int i, String dflt) {
        String s = arg(args, i);
        return s == null ? dflt : s;
    }

    /**
     * Boolean.parseBoolean is false for null and for anything but "true" in any case, so an absent
     * flag is false.
     */
    private static boolean flag(String[] args, int i) {
        return Boolean.parseBoolean(arg(args, i));
    }

    /**
     * A non-numeric value makes Integer.parseInt throw NumberFormatException, which is not caught
     * here.
     */
    private static int num(String[] args, int i, int dflt) {
        String s = arg(args, i);
        return s == null ? dflt : Integer.parseInt(s);
    }

    private static String lhs() {
        // A null from the macro is treated like an empty lhs.
        String s = Macro.getLocal("lhs");
        return s == null ? "" : s.trim();
    }

    // frame jobs need a connected cluster
    private static boolean notConnected() {
        if (stcluster.stconn != null)
            return false;
        // The message is printed here, so callers only return 198.
        SFIToolkit.errorln("H2O cluster not connected");
        return true;
    }

    // a memory size such as 4g or 512m, as MB with an m suffix for java; "" on error
    private static String memSize(String size, String option) {
        // null in gives null out: the option was not given and stays unset, unlike "" which marks
        // a failed conversion.
        if (size == null) return null;
        long mb = StH2OUtil.getMemSize(size, "MB", option);
        // A negative size from getMemSize is the failure signal; a result of 512 gives "512m".
        return mb < 0 ? "" : mb + "m";
    }

    // ---- cluster jobs ----

    /**
     * args: [ip [port [h2ojar [name [nthreads [maxmem [minmem [https [bindlocal
     * [logdir [loglevel [logsize [iceroot [username [password]]]]]]]]]]]]]]]
     */
    public static int init(String[] args) {
        // The index of each argument must match the order the host passes them in.
        String ip = arg(args, 0, StH2OUtil.DEFAULT_IP);
        String port = arg(args, 1, DEFAULT_PORT);
        String h2ojar = arg(args, 2, DEFAULT_JAR);
        String name = arg(args, 3);
        int nthreads = num(args, 4, -1);
        // Either may be "" here; that is checked below, after all arguments are read.
        String maxmem = memSize(arg(args, 5), "max_mem_size");
        String minmem = memSize(arg(args, 6), "min_mem_size");
        boolean https = flag(args, 7);
        boolean bindlocal = flag(args, 8);
        String logdir = arg(args, 9);
        String loglevel = arg(args, 10, "INFO");
        String logsize = arg(args, 11);
        String iceroot = arg(args, 12);
        String username = arg(args, 13);
        String password = arg(args, 14);

        if (!StH2OUtil.isValidIp(ip)) {
            SFIToolkit.errorln("invalid IP address {bf:" + ip + "}");
            return 198;
        }
        // The regex admits 1 to 5 digits, which also keeps parseInt from overflowing; the bound
        // then rejects 65536 to 99999.
        if (!port.matches("\\d{1,5}") || Integer.parseInt(port) > 65535) {
            SFIToolkit.errorln("invalid port {bf:" + port + "}");
            return 198;
        }
        // A failed memory size returns 198 without another message here.
        if ("".equals(maxmem) || "".equals(minmem))
            return 198;
        // The log size becomes whole MB with an MB suffix, such as "512MB", unlike the m suffix of
        // the memory sizes.
        if (logsize != null) {
            long mb = StH2OUtil.getMemSize(logsize, "MB", "logsize");
            if (mb < 0) return 198;
            logsize = mb + "MB";
        }

        int rc = stcluster.init(ip, port, https, nthreads, maxmem, minmem, name, logdir, loglevel, logsize,
                iceroot, bindlocal, username, password, h2ojar);
        // Status is stored only after a successful start.
        if (rc == 0)
            stcluster.storeStatus();
        return rc;
    }

    /** args: url [name [truststore [trustpass [username [password [insecure]]]]]] */
    public static int connect(String[] args) {
        String url = arg(args, 0);
        // The null check comes first so getUrlByAddr is never given null; the message then shows
        // "null".
        if (url == null || StH2OUtil.getUrlByAddr(url) == null) {
            SFIToolkit.errorln("invalid URL {bf:" + url + "}");
            return 198;
        }
        int rc = stcluster.connect(url, arg(args, 1), true, arg(args, 2), arg(args, 3), arg(args, 4),
                arg(args, 5), flag(args, 6));
        if (rc == 0)
            stcluster.storeStatus();
        else if (rc != 1)
            SFIToolkit.errorln("failed to connect to the H2O cluster");
        return rc;
    }

    /** args: [detail] */
    public static int query(String[] args) {
        if (notConnected()) return 198;
        // Status is refreshed from the cluster before it is shown and stored, so a failed query
        // shows nothing.
        int rc = stcluster.query();
        if (rc != 0) {
            SFIToolkit.errorln("failed to connect to the H2O cluster");
            return rc;
        }
        stcluster.showStatus("H2O cluster status", flag(args, 0));
        stcluster.storeStatus();
        return 0;
    }

    public static int shutdown(String[] args) {
        if (notConnected()) return 198;
        int rc = stcluster.shutdown(false);
        if (rc == 0) {
            StH2OUtil.textln("H2O cluster at " + stcluster.getBaseurl() + " shut down");
            // With the connection dropped, every later frame job fails the connection check until
            // init or connect succeeds again.
            stcluster.stconn = null;
            isLocalServer = false;
        }
        return rc;
    }

    public static int clear(String[] args) {
        if (notConnected()) return 198;
        return stcluster.clear();
    }

    public static int flow(String[] args) {
        if (notConnected()) return 198;
        return stcluster.openFlow();
    }

    /** args: [pattern] */
    public static int listtimezones(String[] args) {
        if (notConnected()) return 198;
        return stcluster.listTimeZones(arg(args, 0));
    }

    /** args: timezone */
    public static int settimezone(String[] args) {
        if (notConnected()) return 198;
        if (arg(args, 0) == null) {
            SFIToolkit.errorln("timezone required");
            return 198;
        }
        int rc = stcluster.setTimeZone(arg(args, 0));
        // On success the status is queried again so the stored values reflect the new time zone;
        // rc then holds the query's result.
        if (rc == 0 && (rc = stcluster.query()) == 0)
            stcluster.storeStatus();
        return rc;
    }

    public static int querycredentials(String[] args) {
        // Credential jobs work without a connected cluster and always return 0.
        StH2OCluster.queryCredentials();
        return 0;
    }

    public static int clearcredentials(String[] args) {
        StH2OCluster.clearCredentials();
        return 0;
    }

    // ---- frames in and out ----

    // the frame name that a file gives when none is given: its name without the extension
    private static String frameOf(String path, String dest) {
        // An explicit frame name wins.
        if (dest != null) return dest;
        String name = new File(path).getName();
        // The name is cut at its first dot, so "data.csv.gz" gives "data"; a leading dot (index 0)
        // keeps the whole name, so ".hidden" stays ".hidden".
        return name.indexOf('.') > 0 ? name.substring(0, name.indexOf('.')) : name;
    }

    /** args: path [header(-1/0/1) [delimiter [nastrings [pattern [skipcols [frame [current [replace]]]]]]]] */
    public static int importfile(String[] args) {
        if (notConnected()) return 198;
        String path = arg(args, 0);
        if (path == null) {
            SFIToolkit.errorln("file name required");
            return 198;
        }
        // Header defaults to 0; the frame argument sits at index 6 here but at index 5 in upload,
        // which has no pattern argument.
        return StH2OFrameDriver.importfr(stcluster, path, num(args, 1, 0), arg(args, 2), arg(args, 3),
                arg(args, 4), arg(args, 5), frameOf(path, arg(args, 6)), flag(args, 7), flag(args, 8));
    }

    /** args: path [header(-1/0/1) [delimiter [nastrings [skipcols [frame [current [replace]]]]]]] */
    public static int upload(String[] args) {
        if (notConnected()) return 198;
        String path = arg(args, 0);
        if (path == null) {
            SFIToolkit.errorln("file name required");
            return 198;
        }
        return StH2OFrameDriver.uploadfr(stcluster, path, num(args, 1, 0), arg(args, 2), arg(args, 3),
                arg(args, 4), frameOf(path, arg(args, 5)), flag(args, 6), flag(args, 7));
    }

    /** [varlist] [in f/l], args: frame [uselabel [coltypes [current [replace]]]] */
    public static int put(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.putfr(stcluster, arg(args, 0), flag(args, 1), arg(args, 2), flag(args, 3),
                flag(args, 4));
    }

    /** local lhs: [cols] [if] [in] using frame; args: [case(preserve|lower|upper) [asfloat [asdouble]]] */
    public static int get(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.getfr(stcluster, lhs(), arg(args, 0, "preserve"), flag(args, 1), flag(args, 2));
    }

    /** local lhs: [cols] [if] [in] using file; args: [replace] */
    public static int export(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.exportfr(stcluster, lhs(), flag(args, 0));
    }

    /** args: [fullnames] */
    public static int dir(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.dirfr(stcluster, flag(args, 0));
    }

    /** args: frame [force] */
    public static int change(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.changefr(stcluster, arg(args, 0), flag(args, 1));
    }

    public static int pwf(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.pwffr(stcluster);
    }

    /** args: [cols [simple [fullnames [numbers [replace [columnlist]]]]]] */
    public static int describe(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.describefr(stcluster, arg(args, 0), flag(args, 1), flag(args, 2), flag(args, 3),
                flag(args, 4), flag(args, 5));
    }

    /** local lhs: [cols] [if] [in]; args: [abbreviate(8) [strlen(0: fit the line) [noobs]]] */
    public static int list(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.listfr(stcluster, lhs(), num(args, 0, 8), num(args, 1, 0), flag(args, 2));
    }

    /** local lhs: [cols] [if] [in]; args: [separator [table]] (table: show the table; the default) */
    public static int summarize(String[] args) {
        if (notConnected()) return 198;
        // Unlike flag, table stays on only for exactly "true" or an absent argument, so "false"
        // and also "TRUE" turn it off.
        return StH2OFrameDriver.summarizefr(stcluster, lhs(), num(args, 0, 5), arg(args, 1, "true").equals("true"));
    }

    /** args: frame newframe [replace] */
    public static int copy(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.copyfr(stcluster, arg(args, 0), arg(args, 1), flag(args, 2));
    }

    /** args: frame newname */
    public static int rename(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.assignfr(stcluster, arg(args, 0), arg(args, 1));
    }

    /** args: frame */
    public static int remove(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.removefr(stcluster, arg(args, 0));
    }

    // ---- expressions ----

    /** local lhs: exp; args: newcol */
    public static int generate(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.generatefr(stcluster, arg(args, 0), lhs());
    }

    /** local lhs: exp [if] [in]; args: col */
    public static int replace(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.replacefr(stcluster, arg(args, 0), lhs());
    }

    // ---- frame transforms ----

    /** args: cols */
    public static int drop(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.dropfr(stcluster, arg(args, 0, ""));
    }

    /** local lhs: cols | [if] [in] */
    public static int keep(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.keepfr(stcluster, lhs());
    }

    /** args: "old new" | "(olds) (news)" | olds [case(upper|lower|proper)] */
    public static int renamecols(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.renamefr(stcluster, arg(args, 0, ""), arg(args, 1));
    }

    /** args: "[+|-]col ..." */
    public static int sort(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.sortfr(stcluster, arg(args, 0, ""));
    }

    // the frame names of a list, at least two
    private static String[] frames(String list) {
        // arg has trimmed the list, so split yields no leading empty name; null or a single name
        // fails with the message.
        String[] frs = list == null ? new String[0] : list.split("\\s+");
        if (frs.length < 2) {
            SFIToolkit.errorln("at least two frames required");
            return null;
        }
        return frs;
    }

    /** args: "frame1 frame2 ..." [into] */
    public static int append(String[] args) {
        if (notConnected()) return 198;
        String[] frs = frames(arg(args, 0));
        if (frs == null) return 198;
        return StH2OFrameDriver.rbindfr(stcluster, frs, arg(args, 1));
    }

    /** args: "frame1 frame2 ..." [into] */
    public static int cbind(String[] args) {
        if (notConnected()) return 198;
        String[] frs = frames(arg(args, 0));
        if (frs == null) return 198;
        return StH2OFrameDriver.cbindfr(stcluster, frs, arg(args, 1));
    }

    /** args: "framex framey" into [allx [ally [onx [ony [method(auto|radix|hash) [suffixes]]]]]] */
    public static int merge(String[] args) {
        if (notConnected()) return 198;
        // The into frame is args[1] but is passed last; allx starts at index 2.
        return StH2OFrameDriver.mergefr(stcluster, arg(args, 0, ""), flag(args, 2), flag(args, 3), arg(args, 4),
                arg(args, 5), arg(args, 6, "auto"), arg(args, 7), arg(args, 1));
    }

    /**
     * args: frame "into1 into2 ..." "fraction1 ..." [stratify [seed [replace]]]; one fraction
     * a frame but the last, which gets the rest; a stratified split makes two frames
     */
    public static int split(String[] args) {
        if (notConnected()) return 198;
        // An absent argument splits to one empty string, so a missing into list fails the length
        // check below.
        String[] into = arg(args, 1, "").split("\\s+");
        String[] fracs = arg(args, 2, "").split("\\s+");
        // n new frames need n-1 fractions, such as three frames with "0.6 0.2".
        if (into.length < 2 || fracs.length != into.length - 1) {
            SFIToolkit.errorln("one fraction required for each new frame but the last");
            return 198;
        }
        double[] bounds = new double[fracs.length];
        double sum = 0;
        try {
            for (int i = 0; i < fracs.length; i++)
                bounds[i] = sum += Double.parseDouble(fracs[i]);
        } catch (NumberFormatException e) {
            SFIToolkit.errorln("invalid fraction");
            return 198;
        }
        // A sum of 1 or more would leave nothing for the last frame.
        if (sum >= 1) {
            SFIToolkit.errorln("fractions must sum to less than 1");
            return 198;
        }
        if (arg(args, 3) != null && into.length != 2) {
            SFIToolkit.errorln("option stratify() allows two new frames only");
            return 198;
        }
        // The seed defaults to -1; a non-numeric seed makes Long.parseLong throw, which is not
        // caught here.
        String seed = arg(args, 4, "-1");
        return StH2OFrameDriver.splitfr(stcluster, arg(args, 0, ""), into, bounds, arg(args, 3),
                Long.parseLong(seed), flag(args, 5));
    }

    /**
     * args: frame [rows [cols [seed [seedcoltypes [randomize [value [realfrac [realrange [catfrac
     * [factors [intfrac [intrange [binfrac [binones [timefrac [strfrac [missingfrac [response
     * [responsefactors [current]]]]]]]]]]]]]]]]]]]] (H2O's defaults)
     */
    public static int create(String[] args) {
        if (notConnected()) return 198;
        // Randomize is true when its argument is absent and otherwise follows flag; each
        // Long.parseLong and Double.parseDouble here throws on a non-numeric argument, uncaught.
        return StH2OFrameDriver.createfr(stcluster, arg(args, 0), Long.parseLong(arg(args, 1, "10000")),
                num(args, 2, 10), arg(args, 3, "-1"), arg(args, 4, "-1"), arg(args, 5) == null || flag(args, 5),
                Long.parseLong(arg(args, 6, "0")), arg(args, 7), Long.parseLong(arg(args, 8, "100")),
                arg(args, 9), num(args, 10, 100), arg(args, 11), Long.parseLong(arg(args, 12, "100")),
                arg(args, 13), Double.parseDouble(arg(args, 14, "0.02")), arg(args, 15), arg(args, 16),
                Double.parseDouble(arg(args, 17, "0.01")), flag(args, 18), num(args, 19, 2), flag(args, 20));
    }

    // ---- levels and types ----

    /** args: col [clean [separator]] */
    public static int levels(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.levelsfr(stcluster, arg(args, 0, ""), flag(args, 1), arg(args, 2, " "));
    }

    /** args: col level */
    public static int relevel(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.relevelfr(stcluster, arg(args, 0, ""), arg(args, 1, ""));
    }

    /** args: col "level1 level2 ..." */
    public static int setlevels(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.setlevelfr(stcluster, arg(args, 0, ""), arg(args, 1, ""));
    }

    /** args: cols [newnames]: new columns of those names, else the columns are replaced */
    public static int toenum(String[] args) {
        if (notConnected()) return 198;
        // The last argument is true exactly when no new names are given.
        return StH2OFrameDriver.toenumfr(stcluster, arg(args, 0, ""), arg(args, 1), arg(args, 1) == null);
    }

    /** args: cols [newnames]: new columns of those names, else the columns are replaced */
    public static int tonumeric(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.tonumericfr(stcluster, arg(args, 0, ""), arg(args, 1), arg(args, 1) == null);
    }

    /** args: cols [newnames]: new columns of those names, else the columns are replaced */
    public static int tostring(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.tostringfr(stcluster, arg(args, 0, ""), arg(args, 1), arg(args, 1) == null);
    }

    // ---- values ----

    /** local lhs: col [if] [in]; args: [clean [missing [separator]]] */
    public static int unique(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.uniquefr(stcluster, lhs(), flag(args, 0), flag(args, 1), arg(args, 2, " "));
    }

    /** args: col [method(mean|median|mode) [combine(interpolate|lo|hi|average) [by [value]]]] */
    public static int impute(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.imputefr(stcluster, arg(args, 0, ""), arg(args, 1, "mean"),
                arg(args, 2, "interpolate"), arg(args, 3), arg(args, 4));
    }

    /** args: cols [nocenter [center [noscale [scale]]]] */
    public static int scale(String[] args) {
        if (notConnected()) return 198;
        return StH2OFrameDriver.scalefr(stcluster, arg(args, 0), flag(args, 1), arg(args, 2), flag(args, 3),
                arg(args, 4));
    }
}
