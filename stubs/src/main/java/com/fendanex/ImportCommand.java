// Stand-in for the host program Fendanex: its commands `import delimited` and `frame`.
// `import delimited [using] "file" [, options]` does what the host's ado-file does: it turns the options
// into the locals j_* that StImportDelimited.main reads and runs that method through javacall.
// `frame create NAME`, `frame drop NAME` and `frame NAME: list` handle the named frames (DataFrame).
package com.fendanex;

import com.fendanex.sfi.Data;
import com.fendanex.sfi.DataFrame;
import com.fendanex.sfi.SFIToolkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImportCommand {

    static final String JAVACALL = "javacall com.fendanex.plugins.imports.StImportDelimited main";

    /** Options of the command: full name and the shortest abbreviation allowed. */
    private static final String[][] OPTIONS = {
            {"delimiters", "delim"}, {"varnames", "varn"}, {"case", "case"}, {"asfloat", "asfloat"},
            {"asdouble", "asdouble"}, {"encoding", "enc"}, {"emptylines", "emptyl"}, {"stripquotes", "stripq"},
            {"bindquotes", "bindq"}, {"maxquotedrows", "maxq"}, {"rowrange", "rowr"}, {"colrange", "colr"},
            {"parselocale", "parsel"}, {"decimalseparator", "decimals"}, {"groupseparator", "groups"},
            {"numericcols", "numericc"}, {"stringcols", "stringc"}, {"favorstrfixed", "favorstr"}, {"clear", "clear"}};

    // ---- import delimited ----

    public static int importCommand(String rest) {
        String[] w = rest.trim().split("\\s+", 2);
        if (w[0].length() < 5 || !"delimited".startsWith(w[0])) {
            SFIToolkit.errorln("unrecognized command:  import " + w[0]);
            return 199;
        }
        String s = w.length > 1 ? w[1].trim() : "";
        if (s.startsWith("using ")) s = s.substring(6).trim();

        // the file name: "name", `"name"' or a word
        String file;
        int end;
        if (s.startsWith("`\"")) {
            end = s.indexOf("\"'");
            if (end < 0) return invalid("unmatched quote");
            file = s.substring(2, end);
            end += 2;
        } else if (s.startsWith("\"")) {
            end = s.indexOf('"', 1);
            if (end < 0) return invalid("unmatched quote");
            file = s.substring(1, end);
            end++;
        } else {
            Matcher m = Pattern.compile("[^\\s,]*").matcher(s);
            m.lookingAt();
            file = m.group();
            end = m.end();
        }
        if (file.isEmpty()) return invalid("invalid file specification");
        String opts = s.substring(end).trim();
        if (!opts.isEmpty() && !opts.startsWith(",")) return invalid("invalid '" + opts.split("\\s+")[0] + "'");
        if (!opts.isEmpty()) opts = opts.substring(1);

        Map<String, String> locals = new LinkedHashMap<>();
        locals.put("j_filename", file.contains("://") ? file : SFIToolkit.resolvePath(file).getPath());
        boolean clear = false, asfloat = false, asdouble = false;
        for (String[] opt : options(opts)) {
            String name = fullName(opt[0]);
            String arg = opt[1];
            if (name == null) {
                SFIToolkit.errorln("option " + opt[0] + " not allowed");
                return 198;
            }
            boolean flag = name.equals("asfloat") || name.equals("asdouble") || name.equals("favorstrfixed") || name.equals("clear");
            if (flag != (arg == null)) {
                SFIToolkit.errorln("option " + name + (flag ? "() not allowed" : "() required"));
                return 198;
            }
            int rc = 0;
            switch (name) {
                case "delimiters": rc = delimiters(arg, locals); break;
                case "varnames":
                    if (arg.trim().equals("nonames")) locals.put("j_firstrow", "no");
                    else rc = number(arg, "j_varnamerow", locals);
                    break;
                case "case": rc = keyword(arg, "j_caseType", locals, "preserve", "lower", "upper"); break;
                case "encoding": locals.put("j_charset", unquote(arg)); break;
                case "emptylines": rc = keyword(arg, "j_emptylines", locals, "skip", "include"); break;
                case "stripquotes": rc = keyword(arg, "j_stripquotes", locals, "yes", "no", "default"); break;
                case "bindquotes": rc = keyword(arg, "j_bindquotes", locals, "loose", "strict", "nobind"); break;
                case "maxquotedrows":
                    if (arg.trim().equals("unlimited")) locals.put("j_max_quoted_rows", "0");
                    else rc = number(arg, "j_max_quoted_rows", locals);
                    break;
                case "rowrange": rc = range(arg, "j_vRange", locals); break;
                case "colrange": rc = range(arg, "j_hRange", locals); break;
                case "parselocale": locals.put("j_numlocale", arg.trim()); break;
                case "decimalseparator": locals.put("j_decimalsep", unquote(arg)); break;
                case "groupseparator": locals.put("j_groupsep", unquote(arg)); break;
                case "numericcols": rc = columns(arg, "j_numvars", locals); break;
                case "stringcols": rc = columns(arg, "j_strvars", locals); break;
                case "favorstrfixed": locals.put("j_favorstrfixed", "1"); break;
                case "asfloat": asfloat = true; break;
                case "asdouble": asdouble = true; break;
                case "clear": clear = true; break;
                default: break;
            }
            if (rc != 0) return rc;
        }
        if (asfloat && asdouble) return invalid("options asfloat and asdouble may not be combined");
        // Any variable in memory blocks the import here, whereas the host asks for clear only when
        // the data have changed since they were last saved.
        if (Data.getVarCount() > 0 && !clear) {
            SFIToolkit.errorln("no; dataset in memory has changed since last saved");
            return 4;
        }
        Data.clear();

        // the ado-file's own locals: the caller's j_* are out of sight while it runs
        Map<String, String> saved = new HashMap<>();
        Map<String, String> all = Fendanex.state().locals;
        for (String k : new ArrayList<>(all.keySet()))
            if (k.startsWith("j_")) saved.put(k, all.remove(k));
        int rc;
        try {
            all.putAll(locals);
            rc = Fendanex.run(JAVACALL);
        } finally {
            for (String k : locals.keySet()) all.remove(k);
            all.putAll(saved);
        }
        if (rc != 0) {
            Data.clear();
            return rc;
        }
        if (asfloat || asdouble) recast(asfloat ? 5 : 4, asfloat ? 4 : 5);
        SFIToolkit.displayln(String.format("(%,d var%s, %,d ob%s)", Data.getVarCount(), Data.getVarCount() == 1 ? "" : "s",
                Data.getObsTotal(), Data.getObsTotal() == 1 ? "" : "s"));
        return 0;
    }

    private static int invalid(String msg) {
        SFIToolkit.errorln(msg);
        return 198;
    }

    private static String fullName(String abbrev) {
        for (String[] o : OPTIONS)
            if (abbrev.startsWith(o[1]) && o[0].startsWith(abbrev)) return o[0];
        return null;
    }

    /** The options as {name, argument}; the argument is null for an option without parentheses. */
    static List<String[]> options(String s) {
        List<String[]> out = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            if (Character.isWhitespace(s.charAt(i))) { i++; continue; }
            int start = i;
            while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) i++;
            String name = s.substring(start, i);
            if (name.isEmpty()) {
                out.add(new String[] {s.substring(start).split("\\s+")[0], null});
                return out;
            }
            if (i < n && s.charAt(i) == '(') {
                int depth = 0, argStart = i + 1;
                boolean quote = false;
                for (; i < n; i++) {
                    char c = s.charAt(i);
                    if (c == '"') quote = !quote;
                    else if (!quote && c == '(') depth++;
                    else if (!quote && c == ')' && --depth == 0) break;
                }
                out.add(new String[] {name, s.substring(argStart, Math.min(i, n))});
                i++;
            } else {
                out.add(new String[] {name, null});
            }
        }
        return out;
    }

    private static String unquote(String s) {
        s = s.trim();
        if (s.startsWith("`\"") && s.endsWith("\"'")) return s.substring(2, s.length() - 2);
        return Fendanex.unquote(s);
    }

    private static int delimiters(String arg, Map<String, String> locals) {
        int comma = Fendanex.commaOutsideQuotes(arg);
        String spec = (comma < 0 ? arg : arg.substring(0, comma)).trim();
        switch (spec) {
            case "comma": spec = ","; break;
            case "tab": spec = "\t"; break;
            case "space": spec = " "; break;
            case "whitespace": spec = " \t"; break;
            default: spec = unquote(spec).replace("\\t", "\t"); break;
        }
        locals.put("j_delimiter", spec);
        if (comma >= 0) {
            for (String sub : arg.substring(comma + 1).trim().split("\\s+")) {
                if (sub.equals("collapse")) locals.put("j_sequential", "1");
                else if (sub.equals("asstring")) locals.put("j_multichardelim", "1");
                else if (!sub.isEmpty()) return invalid("delimiters(): suboption " + sub + " not allowed");
            }
        }
        return 0;
    }

    private static int keyword(String arg, String local, Map<String, String> locals, String... allowed) {
        String v = arg.trim();
        for (String a : allowed) {
            if (a.equals(v)) {
                locals.put(local, v);
                return 0;
            }
        }
        return invalid("'" + v + "' not allowed; use " + String.join(", ", allowed));
    }

    private static int number(String arg, String local, Map<String, String> locals) {
        try {
            long n = Long.parseLong(arg.trim());
            if (n < 1) return invalid("'" + arg.trim() + "' must be a positive integer");
            locals.put(local, String.valueOf(n));
            return 0;
        } catch (NumberFormatException e) {
            return invalid("'" + arg.trim() + "' invalid number");
        }
    }

    /** [start][:end] into LOCAL1 and LOCAL2. */
    private static int range(String arg, String local, Map<String, String> locals) {
        String[] p = arg.trim().split(":", -1);
        if (p.length > 2) return invalid("'" + arg + "' invalid range");
        if (!p[0].trim().isEmpty() && number(p[0], local + "1", locals) != 0) return 198;
        if (p.length > 1 && !p[1].trim().isEmpty() && number(p[1], local + "2", locals) != 0) return 198;
        return 0;
    }

    /** A numlist (1 3 5/7) or _all, as the column numbers that the plug-in reads. */
    private static int columns(String arg, String local, Map<String, String> locals) {
        String v = arg.trim();
        if (v.equals("_all")) {
            locals.put(local, v);
            return 0;
        }
        StringBuilder sb = new StringBuilder();
        for (String item : v.split("[\\s,]+")) {
            Matcher m = Pattern.compile("(\\d+)(?:/(\\d+))?").matcher(item);
            if (!m.matches()) return invalid("'" + item + "' invalid numlist");
            int a = Integer.parseInt(m.group(1));
            int b = m.group(2) == null ? a : Integer.parseInt(m.group(2));
            for (int i = Math.min(a, b); i <= Math.max(a, b); i++) sb.append(sb.length() > 0 ? " " : "").append(i);
        }
        locals.put(local, sb.toString());
        return 0;
    }

    /** asfloat/asdouble: the floating-point variables of type FROM become type TO. */
    private static void recast(int from, int to) {
        List<Data.Var> vars = Data.getVars();
        for (int j = 0; j < vars.size(); j++) {
            Data.Var v = vars.get(j);
            if (v.type != from) continue;
            v.type = to;
            v.format = to == 4 ? "%9.0g" : "%10.0g";
            for (long i = 1; i <= Data.getObsTotal(); i++) Data.storeNumFast(j + 1, i, Data.getNum(j + 1, i));
        }
    }

    // ---- frame create NAME, frame drop NAME, frame NAME: list ----

    public static int frame(String rest) {
        String[] w = rest.trim().split("\\s+");
        if (w.length == 2 && (w[0].equals("create") || w[0].equals("drop"))) {
            int rc = w[0].equals("create") ? DataFrame.allocate(w[1]) : DataFrame.free(w[1]);
            if (rc == 110) SFIToolkit.errorln("frame " + w[1] + " already defined");
            else if (rc == 111) SFIToolkit.errorln("frame " + w[1] + " not found");
            else if (rc != 0) SFIToolkit.errorln(w[1] + " invalid name");
            return rc;
        }
        // Only list is run under the frame prefix here, whereas the host runs any command given as
        // `frame NAME: command`.
        Matcher m = Pattern.compile("(\\w+)\\s*:\\s*list").matcher(rest.trim());
        if (!m.matches()) return invalid("invalid frame syntax");
        String f = m.group(1);
        if (DataFrame.get(f) == null) {
            SFIToolkit.errorln("frame " + f + " not found");
            return 111;
        }
        int k = DataFrame.getVarCount(f);
        long n = DataFrame.getObsTotal(f);
        String[][] cells = new String[(int) n + 1][k];
        int[] width = new int[k];
        for (int j = 0; j < k; j++) {
            cells[0][j] = DataFrame.getVarName(f, j + 1);
            for (long i = 1; i <= n; i++) {
                cells[(int) i][j] = DataFrame.isVarTypeString(f, j + 1) ? DataFrame.getStr(f, j + 1, i)
                        : SFIToolkit.formatValue(DataFrame.getNum(f, j + 1, i), "%12.0g").trim();
            }
            for (String[] row : cells) width[j] = Math.max(width[j], row[j].length());
        }
        int numWidth = String.valueOf(n).length() + 1;
        for (int i = 0; i <= n; i++) {
            StringBuilder sb = new StringBuilder(i == 0 ? " ".repeat(numWidth + 1) : String.format("%" + numWidth + "d.", i));
            for (int j = 0; j < k; j++) sb.append("  ").append(String.format("%-" + width[j] + "s", cells[i][j]));
            SFIToolkit.displayln(sb.toString().replaceAll("\\s+$", ""));
        }
        return 0;
    }
}
