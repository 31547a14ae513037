// Stand-in for the host program Fendanex: output, commands, paths, names and the break key.
// Output goes to stdout with the markup turned into plain text.
package com.fendanex.sfi;

import com.fendanex.Fendanex;
import com.fendanex.Smcl;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SFIToolkit {

    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,31}");
    private static final Set<String> RESERVED = Set.of("_all", "_b", "byte", "_coef", "_cons", "double", "float",
            "if", "in", "int", "long", "_n", "_N", "_pi", "_pred", "_rc", "_se", "_skip", "str", "strL", "using", "with");
    private static final Map<Integer, String> MESSAGES = Map.ofEntries(
            Map.entry(1, "--Break--"), Map.entry(109, "type mismatch"), Map.entry(110, "variable already defined"),
            Map.entry(111, "variable not found"), Map.entry(198, "invalid syntax"), Map.entry(199, "unrecognized command"),
            Map.entry(601, "file not found"), Map.entry(602, "file already exists"), Map.entry(603, "file could not be opened"),
            Map.entry(677, "remote connection failed"), Map.entry(900, "no room to add more variables"),
            Map.entry(2000, "no observations"));
    private static final AtomicInteger tempCount = new AtomicInteger();

    private static void print(String text) {
        if (!Fendanex.state().quiet) Fendanex.out().print(Smcl.toText(text));
        Fendanex.out().flush();
    }

    private static void println(String text) {
        print(text + "\n");
    }

    public static void display(String s) { print(s); }
    /**
     * The style is ignored in this stub and the text is printed plainly, as with the other display
     * and displayln forms here; the host shows the text in the given style.
     */
    public static void display(String s, SmclType type) { print(s); }
    public static void displayln() { println(""); }
    public static void displayln(String s) { println(s); }
    public static void displayln(String s, SmclType type) { println(s); }
    public static void displayln(String s, DisplayMode mode) { println(s); }

    public static void error(String s) {
        if (Fendanex.state().captured) return;
        Fendanex.out().print(Smcl.toText(s));
        Fendanex.out().flush();
    }

    public static void errorln(String s) { error(s + "\n"); }

    /** Prints only when the debug setting is on; true when printed. */
    public static boolean errorDebug(String s) {
        if (!"on".equals(Fendanex.state().settings.get("debug"))) return false;
        errorln(s);
        return true;
    }

    public static boolean errorDebug(Throwable t) {
        return errorDebug(stackTraceToString(t));
    }

    public static String stackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** Prints the host's message for {@code rc} and returns {@code rc}. */
    public static int errorMsg(int rc) {
        if (rc != 0) errorln(MESSAGES.getOrDefault(rc, "error " + rc));
        return rc;
    }

    public static int executeCommand(String cmd, boolean echo) {
        if (echo) displayln(". " + cmd);
        return Fendanex.run(cmd);
    }

    /** The host's number formats: %W.Dg, %W.Df and %W.Dfc (commas), left-aligned with '-'. */
    public static String formatValue(double value, String fmt) {
        // Only %td, %tc and the %W.Df, %W.Dg and %W.De forms, with the optional '-' and 'c', are
        // formatted here; any other format gives Java's String.valueOf text, where the host
        // formats each display format it accepts. A %td or %tc with more after it is treated as
        // the plain form.
        if (Missing.isMissing(value)) return pad(".", fmt);
        if (fmt.startsWith("%td") || fmt.startsWith("%tc")) return dateTime(value, fmt.startsWith("%td"));
        Matcher m = Pattern.compile("%(-?)(\\d+)\\.(\\d+)([fge])(c?)").matcher(fmt);
        if (!m.matches()) return String.valueOf(value);
        int width = Integer.parseInt(m.group(2));
        int digits = Integer.parseInt(m.group(3));
        String text;
        if (m.group(4).equals("f")) {
            DecimalFormat df = new DecimalFormat((m.group(5).isEmpty() ? "0" : "#,##0") + (digits > 0 ? "." + "0".repeat(digits) : ""));
            text = df.format(value);
        } else if (m.group(4).equals("e")) {
            text = String.format("%." + digits + "e", value);
        } else {
            text = general(value, width);
        }
        return pad(text, fmt);
    }

    /** %td and %tc values (days or milliseconds since 01jan1960) as 02jan2020 and 02jan2020 03:04:05. */
    private static String dateTime(double value, boolean days) {
        java.time.LocalDateTime t = java.time.LocalDateTime.of(1960, 1, 1, 0, 0)
                .plus((long) value, days ? java.time.temporal.ChronoUnit.DAYS : java.time.temporal.ChronoUnit.MILLIS);
        return t.format(java.time.format.DateTimeFormatter.ofPattern(days ? "ddMMMyyyy" : "ddMMMyyyy HH:mm:ss",
                java.util.Locale.ENGLISH)).toLowerCase();
    }

    private static String general(double value, int width) {
        if (value == Math.rint(value) && Math.abs(value) < 1e15 && Long.toString((long) value).length() <= width)
            return Long.toString((long) value);
        for (int sig = Math.max(1, width - 1); sig > 0; sig--) {
            String t = new BigDecimal(value).round(new MathContext(sig)).stripTrailingZeros().toPlainString();
            if (t.startsWith("0.")) t = t.substring(1);
            else if (t.startsWith("-0.")) t = "-" + t.substring(2);
            if (t.length() <= width) return t;
        }
        return String.format("%." + Math.max(0, width - 7) + "e", value);
    }

    private static String pad(String text, String fmt) {
        Matcher m = Pattern.compile("%(-?)(\\d+)").matcher(fmt);
        if (!m.lookingAt()) return text;
        int width = Integer.parseInt(m.group(2));
        if (text.length() >= width) return text;
        String spaces = " ".repeat(width - text.length());
        return m.group(1).isEmpty() ? spaces + text : text + spaces;
    }

    /** Non-zero when the user pressed the break key since the last poll. */
    public static int pollstd() { return Fendanex.state().pollBreak(); }
    /**
     * Polls the same break flag as pollstd in this stub, with no timing of its own; in the host
     * pollstd checks at its standard interval, while pollnow checks at once.
     */
    public static int pollnow() { return Fendanex.state().pollBreak(); }

    public static void callGC() { System.gc(); }

    /** A new temporary file name; the file does not exist yet and goes when the host ends. */
    public static String getTempFile() {
        try {
            File f = File.createTempFile("St" + ProcessHandle.current().pid() + "_", ".tmp");
            f.delete();
            f.deleteOnExit();
            return f.getAbsolutePath();
        } catch (IOException e) {
            return new File(System.getProperty("java.io.tmpdir"), "St" + tempCount.incrementAndGet() + ".tmp").getAbsolutePath();
        }
    }

    public static String getTempName() {
        return String.format("__%06d", tempCount.incrementAndGet());
    }

    public static String getWorkingDir() { return Fendanex.state().workingDir; }

    public static File resolvePath(String path) {
        File f = new File(processTildePath(path));
        return f.isAbsolute() ? f : new File(getWorkingDir(), f.getPath());
    }

    public static String processTildePath(String path) {
        if (path != null && (path.equals("~") || path.startsWith("~/")))
            return System.getProperty("user.home") + path.substring(1);
        return path;
    }

    public static boolean isValidName(String name) {
        return name != null && NAME.matcher(name).matches();
    }

    public static boolean isValidVariableName(String name) {
        return isValidName(name) && !RESERVED.contains(name) && !name.matches("str\\d+");
    }

    public static double getCallerVersion() {
        return Double.parseDouble(Fendanex.state().settings.get("stata_version"));
    }

    public static String getAgentString() {
        return "Fendanex/" + Fendanex.state().settings.get("stata_version");
    }

    /** Applies the host's proxy settings (c(httpproxyhost), c(httpproxyport)) to Java. */
    public static void loadStataProxySettings() {
        String host = Fendanex.state().settings.get("httpproxyhost");
        if (host == null || host.isEmpty()) return;
        System.setProperty("http.proxyHost", host);
        System.setProperty("https.proxyHost", host);
        String port = Fendanex.state().settings.getOrDefault("httpproxyport", "80");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyPort", port);
    }
}
