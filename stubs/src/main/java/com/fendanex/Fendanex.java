// Stand-in for the host program Fendanex: its command reader. It reads commands, one a line, from
// a file or standard input, runs those it knows (local, global, set, mata, cd, javacall, list,
// return list, ...), prints what the host would show, and keeps the host's state.
package com.fendanex;

import com.fendanex.sfi.Data;
import com.fendanex.sfi.Mata;
import com.fendanex.sfi.SFIToolkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Fendanex {

    /** The host's state: macros, c() settings, r() results, the working directory, the break key. */
    public static class State {
        public final Map<String, String> locals = new ConcurrentHashMap<>();
        public final Map<String, String> globals = new ConcurrentHashMap<>();
        public final Map<String, String> settings = new ConcurrentHashMap<>();
        public final Map<String, Double> scalars = new ConcurrentHashMap<>();
        public final Map<String, Double> rScalars = new ConcurrentHashMap<>();
        public final Map<String, String> rMacros = new ConcurrentHashMap<>();
        public final Map<String, String> returnMacros = new ConcurrentHashMap<>();
        public volatile String workingDir = System.getProperty("user.dir");
        public volatile boolean quiet;
        /** Under capture: error messages are not shown either. */
        public volatile boolean captured;
        volatile boolean breakPressed;

        State() {
            settings.put("stata_version", "18");
            settings.put("machine_type", System.getProperty("os.arch").contains("aarch64") ? "Linux (64-bit ARM)" : "PC (64-bit x86-64)");
            settings.put("processors", String.valueOf(Runtime.getRuntime().availableProcessors()));
            settings.put("linesize", "80");
            settings.put("locale_ui", "en_US");
            settings.put("java_home", System.getProperty("java.home"));
            settings.put("type", "float");
        }

        /** 1 once after the break key was pressed, else 0. */
        public int pollBreak() {
            if (!breakPressed) return 0;
            breakPressed = false;
            return 1;
        }

        void clearResults() {
            rScalars.clear();
            rMacros.clear();
            returnMacros.clear();
        }
    }

    private static final State state = new State();
    private static final Object lock = new Object();
    private static final java.util.concurrent.atomic.AtomicInteger running = new java.util.concurrent.atomic.AtomicInteger();
    private static final List<Runnable> commandListeners = new CopyOnWriteArrayList<>();
    private static final ExecutorService queue = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "host command queue");
        t.setDaemon(true);
        return t;
    });

    /** True while the reader runs a command. */
    public static boolean isBusy() {
        return running.get() > 0;
    }

    public static State state() {
        return state;
    }

    public static PrintStream out() {
        return System.out;
    }

    /** Runs after each command that the reader runs, off the event thread. */
    public static void addCommandListener(Runnable listener) {
        commandListeners.add(listener);
    }

    /** A command handed back to the host: echoed, then run by the reader after what runs now. */
    public static void queue(String cmd, boolean echo) {
        queue.submit(() -> {
            if (echo) out().println(". " + cmd);
            report(run(cmd));
        });
    }

    public static void main(String[] args) throws IOException {
        try {
            sun.misc.Signal.handle(new sun.misc.Signal("INT"), sig -> {
                if (state.breakPressed) System.exit(1);
                state.breakPressed = true;
            });
        } catch (IllegalArgumentException e) {
            // no break key on this platform
        }
        try (BufferedReader in = args.length > 0 ? new BufferedReader(new FileReader(args[0]))
                : new BufferedReader(new InputStreamReader(System.in))) {
            String line;
            while ((line = in.readLine()) != null) {
                String cmd = line.trim();
                if (cmd.isEmpty() || cmd.startsWith("*") || cmd.startsWith("//")) continue;
                out().println(". " + cmd);
                report(run(cmd));
            }
        }
    }

    static void report(int rc) {
        if (rc != 0) out().println("r(" + rc + ");");
        out().flush();
    }

    /** Runs one command and returns its return code. */
    public static int run(String cmd) {
        int rc;
        running.incrementAndGet();
        try {
            synchronized (lock) {
                rc = runPrefixed(cmd.trim());
            }
        } finally {
            running.decrementAndGet();
        }
        for (Runnable r : commandListeners) r.run();
        return rc;
    }

    private static int runPrefixed(String cmd) {
        String[] w = cmd.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "quietly": case "qui": case "quiet":
                return runQuiet(true, rest);
            case "noisily": case "noi":
                return runQuiet(false, rest);
            case "capture": case "cap": {
                boolean was = state.captured;
                state.captured = true;
                try {
                    // The command's return code is dropped here and nothing sets _rc, whereas the
                    // host keeps that code in _rc after capture.
                    runQuiet(true, rest);
                    return 0;
                } finally {
                    state.captured = was;
                }
            }
            default:
                return runCommand(w[0], rest);
        }
    }

    private static int runQuiet(boolean quiet, String cmd) {
        boolean was = state.quiet;
        state.quiet = quiet;
        try {
            return runPrefixed(cmd);
        } finally {
            state.quiet = was;
        }
    }

    private static int runCommand(String name, String rest) {
        switch (name) {
            case "local":
                return setMacro(state.locals, rest);
            case "global":
                return setMacro(state.globals, rest);
            case "set":
                return SetCommand.set(rest);
            case "mata":
                return mata(rest);
            case "cd":
                return cd(rest);
            case "javacall":
                return javacall(rest);
            case "list":
                return list();
            case "graph":
                return GraphCommand.graph(rest);
            case "translate":
                return GraphCommand.translate(rest);
            case "table": return com.fendanex.collect.CollectCommand.table(rest);
            case "collect": return com.fendanex.collect.CollectCommand.collect(rest);
            case "jdbc": return JdbcCommand.jdbc(rest);
            case "clear":
                Data.clear();
                return 0;
            case "char":
                if (rest.trim().equals("list")) return com.fendanex.sfi.Characteristic.list();
                break;
            case "import": return ImportCommand.importCommand(rest);
            case "frame": return ImportCommand.frame(rest);
            case "return":
                if (rest.trim().equals("list")) return returnList();
                return ReturnCommand.run(rest);
            default:
                break;
        }
        SFIToolkit.errorln("unrecognized command:  " + name);
        return 199;
    }

    // ---- macros, Mata, cd ----

    static String unquote(String s) {
        s = s.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") && s.indexOf('"', 1) == s.length() - 1)
            return s.substring(1, s.length() - 1);
        return s;
    }

    private static int setMacro(Map<String, String> map, String rest) {
        String[] w = rest.trim().split("\\s+", 2);
        if (w[0].isEmpty()) return 198;
        // The text after the name is stored as it stands, so `local x = 1+1` keeps "= 1+1",
        // whereas the host evaluates an expression after an equals sign.
        if (w.length < 2 || unquote(w[1]).isEmpty()) map.remove(w[0]);
        else map.put(w[0], unquote(w[1]));
        return 0;
    }

    private static int mata(String rest) {
        Matcher m = Pattern.compile("(\\w+)\\s*=\\s*\\((.*)\\)\\s*").matcher(rest);
        if (!m.matches()) return 3000;
        List<String> rows = new ArrayList<>();
        Matcher q = Pattern.compile("\"([^\"]*)\"").matcher(m.group(2));
        while (q.find()) rows.add(q.group(1));
        Mata.putStringColumn(m.group(1), rows.toArray(new String[0]));
        return 0;
    }

    private static int cd(String rest) {
        File dir = SFIToolkit.resolvePath(unquote(rest));
        if (!dir.isDirectory()) {
            SFIToolkit.errorln("unable to change to " + unquote(rest));
            return 170;
        }
        try {
            state.workingDir = dir.getCanonicalPath();
        } catch (IOException e) {
            state.workingDir = dir.getAbsolutePath();
        }
        SFIToolkit.displayln(state.workingDir);
        return 0;
    }

    // ---- javacall CLASS METHOD [varlist] [in f/l] [, args(...)] ----

    /** Words of {@code s}: blanks separate them, double quotes group (and are dropped). */
    static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(s);
        while (m.find()) out.add(m.group(1) != null ? m.group(1) : m.group(2));
        return out;
    }

    private static int javacall(String rest) {
        String[] parts = splitOptions(rest);
        List<String> w = words(parts[0]);
        if (w.size() < 2) {
            SFIToolkit.errorln("invalid syntax");
            return 198;
        }
        List<String> args = new ArrayList<>();
        Matcher a = Pattern.compile("args\\((.*)\\)\\s*$").matcher(parts[1].trim());
        if (a.find()) args = words(a.group(1));
        // An `if` qualifier is not parsed here: the word "if" is taken as a variable pattern and
        // fails with 111, whereas the host's javacall accepts an if condition.
        int rc = parseVarlistIn(w.subList(2, w.size()));
        if (rc != 0) return rc;

        Method method;
        try {
            Class<?> c = Javacall.loader().loadClass(w.get(0));
            method = c.getMethod(w.get(1), String[].class);
            if (!Modifier.isStatic(method.getModifiers())) throw new NoSuchMethodException();
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            SFIToolkit.errorln("class " + w.get(0) + " not found");
            return 5002;
        } catch (NoSuchMethodException e) {
            SFIToolkit.errorln("method " + w.get(1) + "(String[]) not found in class " + w.get(0));
            return 5002;
        }
        state.clearResults();
        try {
            Object r = method.invoke(null, (Object) args.toArray(new String[0]));
            // Any public static method taking String[] is run here, and a result that is not an
            // Integer gives 0, whereas the host requires the method to return int.
            return r instanceof Integer ? (Integer) r : 0;
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            SFIToolkit.errorln("Java exception in " + w.get(0) + "." + w.get(1) + ": " + t);
            SFIToolkit.errorDebug(t);
            return 5100;
        } catch (IllegalAccessException e) {
            SFIToolkit.errorln(e.toString());
            return 5100;
        }
    }

    /** The command before its first comma outside quotes, and the options after it ("" when none). */
    static String[] splitOptions(String rest) {
        int comma = commaOutsideQuotes(rest);
        return comma < 0 ? new String[] { rest, "" } : new String[] { rest.substring(0, comma), rest.substring(comma + 1) };
    }

    /** Options such as {@code jar("a.jar") url(jdbc:x) clear}: the name and its text ("" for a bare word),
     *  without the simple or compound quotes around it. */
    static Map<String, String> options(String options) {
        Map<String, String> opts = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)(?:\\(\\s*(?:`\"(.*?)\"'|\"([^\"]*)\"|([^)]*))\\s*\\))?").matcher(options);
        while (m.find()) opts.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4).trim() : "");
        return opts;
    }

    static int commaOutsideQuotes(String s) {
        boolean inQuote = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') inQuote = !inQuote;
            else if (c == ',' && !inQuote) return i;
        }
        return -1;
    }

    /** The varlist and the `in f/l` range that Data.getParsed* hand on. */
    private static int parseVarlistIn(List<String> w) {
        List<Integer> vars = new ArrayList<>();
        long in1 = 1, in2 = 0;
        for (int i = 0; i < w.size(); i++) {
            String word = w.get(i);
            if (word.equals("in") && i + 1 < w.size()) {
                String[] range = w.get(++i).split("/");
                try {
                    in1 = obsNumber(range[0]);
                    in2 = range.length > 1 ? obsNumber(range[1]) : in1;
                } catch (NumberFormatException e) {
                    SFIToolkit.errorln("'" + w.get(i) + "' invalid observation number");
                    return 198;
                }
                if (in1 < 1 || in2 > Data.getObsTotal() || in1 > in2) {
                    SFIToolkit.errorln("observation numbers out of range");
                    return 198;
                }
                continue;
            }
            Pattern p = Pattern.compile(word.equals("_all") ? ".*" : word.replace("*", ".*").replace("?", "."));
            boolean found = false;
            for (int v = 1; v <= Data.getVarCount(); v++) {
                if (p.matcher(Data.getVarName(v)).matches() && !vars.contains(v)) {
                    vars.add(v);
                    found = true;
                }
            }
            if (!found) {
                SFIToolkit.errorln("variable " + word + " not found");
                return 111;
            }
        }
        Data.setParsed(vars.stream().mapToInt(Integer::intValue).toArray(), in1, in2);
        return 0;
    }

    private static long obsNumber(String s) {
        if (s.equals("f")) return 1;
        if (s.equals("l")) return Data.getObsTotal();
        long n = Long.parseLong(s);
        return n < 0 ? Data.getObsTotal() + n + 1 : n;
    }

    // ---- list, return list ----

    private static int list() {
        List<Data.Var> vars = Data.getVars();
        long n = Data.getObsTotal();
        String[][] cells = new String[(int) n + 1][vars.size()];
        int[] width = new int[vars.size()];
        for (int j = 0; j < vars.size(); j++) {
            cells[0][j] = vars.get(j).name;
            for (long i = 1; i <= n; i++) {
                double v = Data.getNum(j + 1, i);
                // a float shows the digits that a float holds
                if (vars.get(j).type == 4 && !com.fendanex.sfi.Missing.isMissing(v)) v = Double.parseDouble(Float.toString((float) v));
                cells[(int) i][j] = vars.get(j).type >= 100 ? Data.getStr(j + 1, i)
                        : SFIToolkit.formatValue(v, vars.get(j).format).trim();
            }
            for (String[] row : cells) width[j] = Math.max(width[j], row[j].length());
        }
        int numWidth = String.valueOf(n).length() + 1;
        for (int i = 0; i <= n; i++) {
            StringBuilder sb = new StringBuilder(i == 0 ? " ".repeat(numWidth + 1) : String.format("%" + numWidth + "d.", i));
            for (int j = 0; j < vars.size(); j++) {
                boolean right = i > 0 && vars.get(j).type < 100;
                sb.append("  ").append(String.format("%" + (right ? "" : "-") + width[j] + "s", cells[i][j]));
            }
            SFIToolkit.displayln(sb.toString().replaceAll("\\s+$", ""));
        }
        return 0;
    }

    private static int returnList() {
        Map<String, Double> scalars = new TreeMap<>(state.rScalars);
        Map<String, String> macros = new TreeMap<>(state.rMacros);
        if (!scalars.isEmpty()) {
            SFIToolkit.displayln("scalars:");
            scalars.forEach((k, v) -> SFIToolkit.displayln(String.format("%22s =  %s", "r(" + k + ")", SFIToolkit.formatValue(v, "%12.0g").trim())));
        }
        if (!macros.isEmpty()) {
            SFIToolkit.displayln("macros:");
            macros.forEach((k, v) -> SFIToolkit.displayln(String.format("%22s : \"%s\"", "r(" + k + ")", v)));
        }
        return 0;
    }
}
