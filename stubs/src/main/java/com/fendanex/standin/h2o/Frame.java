// Stand-in for an H2O cluster (the real server is not served here): a frame of typed columns
// (int, real, enum, string, time, uuid) in memory, read from CSV text, written back as CSV, and
// described as JSON with the column statistics that a client reads.
package com.fendanex.standin.h2o;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class Frame {

    /** One column. Numbers (int, real, time in epoch ms, enum level index) in num, NaN = missing;
     *  text (string, uuid) in str, null = missing. */
    public static class Col {
        public String name;
        public String type;
        public double[] num;
        public String[] str;
        public List<String> domain;

        public Col(String name, String type, int rows) {
            this.name = name;
            this.type = type;
            if (isText()) str = new String[rows];
            else num = new double[rows];
            if (type.equals("enum")) domain = new ArrayList<>();
        }

        public boolean isText() {
            return type.equals("string") || type.equals("uuid");
        }

        public int rows() {
            return isText() ? str.length : num.length;
        }

        public boolean isNA(int i) {
            return isText() ? str[i] == null : Double.isNaN(num[i]);
        }

        /** The value as text (enum: its level), null if missing. */
        public String text(int i) {
            if (isNA(i)) return null;
            if (isText()) return str[i];
            if (type.equals("enum")) return domain.get((int) num[i]);
            return fmt(num[i]);
        }

        /** A copy of rows idx (an index of -1 gives a missing value). */
        public Col select(int[] idx) {
            Col c = new Col(name, type, idx.length);
            if (domain != null) c.domain = new ArrayList<>(domain);
            for (int i = 0; i < idx.length; i++) {
                if (isText()) c.str[i] = idx[i] < 0 ? null : str[idx[i]];
                else c.num[i] = idx[i] < 0 ? Double.NaN : num[idx[i]];
            }
            return c;
        }

        public Col copy(String newname) {
            int[] all = new int[rows()];
            for (int i = 0; i < all.length; i++) all[i] = i;
            Col c = select(all);
            c.name = newname;
            return c;
        }
    }

    public final List<Col> cols = new ArrayList<>();

    public int rows() {
        return cols.isEmpty() ? 0 : cols.get(0).rows();
    }

    public int col(String name) {
        for (int j = 0; j < cols.size(); j++)
            if (cols.get(j).name.equals(name)) return j;
        return -1;
    }

    public Frame copy() {
        Frame f = new Frame();
        for (Col c : cols) f.cols.add(c.copy(c.name));
        return f;
    }

    static String fmt(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
        return Double.toString(d);
    }

    // ---- CSV in ----

    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?|[+-]?Inf(inity)?|NaN");
    private static final Pattern TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2}(\\.\\d{1,3})?)?)?");
    private static final Pattern UUID = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    static boolean isNumber(String s) {
        return NUMBER.matcher(s.trim()).matches();
    }

    static double toNumber(String s) {
        s = s.trim();
        if (s.endsWith("Inf") || s.endsWith("Infinity")) return s.startsWith("-") ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        return Double.parseDouble(s);
    }

    /** The lines of CSV text split into fields; a field in double quotes may hold the separator,
     *  quotes doubled, and line ends. A quoted field keeps a leading marker \0 so that "NA" differs from NA. */
    static List<String[]> split(String text, char sep) {
        List<String[]> rows = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false, wasQuoted = false;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (quoted) {
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    sb.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    sb.append(c);
                }
            } else if (c == '"' && sb.toString().trim().isEmpty()) {
                quoted = true;
                wasQuoted = true;
                sb.setLength(0);
            } else if (c == sep || c == '\n') {
                fields.add((wasQuoted ? "\0" : "") + (wasQuoted ? sb.toString() : sb.toString().trim()));
                sb.setLength(0);
                wasQuoted = false;
                if (c == '\n') {
                    if (!(fields.size() == 1 && fields.get(0).isEmpty())) rows.add(fields.toArray(new String[0]));
                    fields = new ArrayList<>();
                }
            } else if (c != '\r') {
                sb.append(c);
            }
        }
        return rows;
    }

    static String unmark(String s) {
        return s.startsWith("\0") ? s.substring(1) : s;
    }

    /** The separator that splits the first lines into the same number (more than one) of fields. */
    static char guessSeparator(String text) {
        String[] lines = text.split("\r?\n", 6);
        for (char sep : new char[] { ',', '\t', ';', '|', ' ' }) {
            int n = -1;
            boolean same = true;
            for (int i = 0; i < lines.length && i < 5; i++) {
                if (lines[i].isEmpty()) continue;
                int k = split(lines[i], sep).get(0).length;
                if (n < 0) n = k;
                else if (k != n) same = false;
            }
            if (same && n > 1) return sep;
        }
        return ',';
    }

    /** The type that the values of column j suggest: Numeric, Time, UUID or Enum. */
    static String guessType(List<String[]> rows, int first, int j) {
        boolean num = true, time = true, uuid = true, any = false;
        for (int i = first; i < rows.size(); i++) {
            if (j >= rows.get(i).length) continue;
            String v = rows.get(i)[j];
            if (v.isEmpty() || v.equals("NA")) continue;
            String u = unmark(v);
            any = true;
            num &= v == u && isNumber(u);
            time &= TIME.matcher(u).matches();
            uuid &= UUID.matcher(u).matches();
        }
        if (!any || num) return "Numeric";
        return time ? "Time" : uuid ? "UUID" : "Enum";
    }

    /** 1 when the first line looks like column names: no number in it while a column below holds one,
     *  or none of its names appears again in its column; else -1. */
    static int guessHeader(List<String[]> rows) {
        if (rows.isEmpty()) return -1;
        String[] first = rows.get(0);
        for (String v : first)
            if (v == unmark(v) && isNumber(v)) return -1;
        if (rows.size() == 1) return 1;
        for (int j = 0; j < first.length; j++) {
            if (guessType(rows, 1, j).equals("Numeric")) return 1;
            for (int i = 1; i < rows.size(); i++)
                if (j < rows.get(i).length && unmark(rows.get(i)[j]).equals(unmark(first[j]))) return -1;
        }
        return 1;
    }

    static long parseTime(String s, ZoneId zone) {
        LocalDateTime t;
        if (s.length() == 10) t = LocalDate.parse(s).atStartOfDay();
        else t = LocalDateTime.parse(s.replace(' ', 'T'));
        return t.atZone(zone).toInstant().toEpochMilli();
    }

    /** A frame from CSV rows: names and types (Numeric, Enum, String, Time, UUID) per column;
     *  columns in skip are left out; a field in na (per column) or empty is missing. */
    static Frame fromRows(List<String[]> rows, int first, String[] names, String[] types, Set<Integer> skip,
            List<Set<String>> na, ZoneId zone) {
        Frame f = new Frame();
        int n = rows.size() - first;
        for (int j = 0; j < names.length; j++) {
            if (skip.contains(j)) continue;
            String t = types[j].toLowerCase();
            boolean numeric = t.equals("numeric") || t.equals("int") || t.equals("real");
            Col c = new Col(names[j], numeric ? "int" : t, n);
            Map<String, Integer> levels = new HashMap<>();
            boolean integral = true;
            for (int i = 0; i < n; i++) {
                String[] row = rows.get(first + i);
                String raw = j < row.length ? row[j] : "";
                String v = unmark(raw);
                boolean missing = v.isEmpty() || (na != null && j < na.size() && na.get(j).contains(v));
                switch (c.type) {
                    case "int":
                        c.num[i] = missing || !isNumber(v) ? Double.NaN : toNumber(v);
                        integral &= Double.isNaN(c.num[i]) || c.num[i] == Math.rint(c.num[i]);
                        break;
                    case "time":
                        try {
                            c.num[i] = missing ? Double.NaN : parseTime(v, zone);
                        } catch (RuntimeException e) {
                            c.num[i] = Double.NaN;
                        }
                        break;
                    case "enum":
                        if (missing) {
                            c.num[i] = Double.NaN;
                        } else {
                            Integer k = levels.get(v);
                            if (k == null) {
                                levels.put(v, k = levels.size());
                                c.domain.add(v);
                            }
                            c.num[i] = k;
                        }
                        break;
                    default:
                        c.str[i] = missing ? null : v;
                }
            }
            if (c.type.equals("int") && !integral) c.type = "real";
            if (c.type.equals("enum")) sortDomain(c);
            f.cols.add(c);
        }
        return f;
    }

    /** Puts the levels of an enum column in sorted order, as H2O keeps them. */
    static void sortDomain(Col c) {
        List<String> sorted = new ArrayList<>(c.domain);
        java.util.Collections.sort(sorted);
        int[] map = new int[sorted.size()];
        for (int k = 0; k < map.length; k++) map[k] = sorted.indexOf(c.domain.get(k));
        for (int i = 0; i < c.num.length; i++)
            if (!Double.isNaN(c.num[i])) c.num[i] = map[(int) c.num[i]];
        c.domain = sorted;
    }

    // ---- CSV out ----

    /** CSV text: quoted names, quoted enum and string values, numbers as they are, time as epoch ms,
     *  missing values empty. */
    public String toCsv() {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < cols.size(); j++)
            sb.append(j > 0 ? "," : "").append('"').append(cols.get(j).name.replace("\"", "\"\"")).append('"');
        sb.append('\n');
        for (int i = 0; i < rows(); i++) {
            for (int j = 0; j < cols.size(); j++) {
                Col c = cols.get(j);
                if (j > 0) sb.append(',');
                String v = c.text(i);
                if (v == null) continue;
                if (c.isText() || c.type.equals("enum")) sb.append('"').append(v.replace("\"", "\"\"")).append('"');
                else sb.append(v);
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    // ---- JSON ----

    public long byteSize() {
        long size = 0;
        for (Col c : cols) {
            if (c.isText()) {
                for (String s : c.str) size += s == null ? 1 : s.length() + 1;
            } else {
                size += 8L * c.num.length;
            }
        }
        return size;
    }

    /** The column with its statistics and the values of rows [offset, offset + count). */
    Map<String, Object> colJson(Col c, int offset, int count) {
        long missing = 0, zeros = 0, posinf = 0, neginf = 0, n = 0;
        double sum = 0, sumsq = 0, min = Double.NaN, max = Double.NaN;
        for (int i = 0; i < c.rows(); i++) {
            if (c.isNA(i)) {
                missing++;
                continue;
            }
            if (c.isText()) continue;
            double v = c.num[i];
            if (v == Double.POSITIVE_INFINITY) posinf++;
            else if (v == Double.NEGATIVE_INFINITY) neginf++;
            if (v == 0) zeros++;
            if (Double.isInfinite(v)) continue;
            n++;
            sum += v;
            sumsq += v * v;
            min = Double.isNaN(min) || v < min ? v : min;
            max = Double.isNaN(max) || v > max ? v : max;
        }
        double mean = n > 0 ? sum / n : Double.NaN;
        double sigma = n > 1 ? Math.sqrt(Math.max(0, (sumsq - n * mean * mean) / (n - 1))) : Double.NaN;
        List<Object> data = new ArrayList<>();
        List<Object> strings = new ArrayList<>();
        for (int i = offset; i < Math.min(c.rows(), offset + count); i++) {
            if (c.isText()) strings.add(c.str[i]);
            else data.add(c.num[i]);
        }
        Map<String, Object> m = Json.obj("label", c.name, "type", c.type, "missing_count", missing,
                "zero_count", zeros, "positive_infinity_count", posinf, "negative_infinity_count", neginf,
                "mins", Arrays.asList(min), "maxs", Arrays.asList(max), "mean", mean, "sigma", sigma,
                "domain_cardinality", (long) (c.domain == null ? 0 : c.domain.size()));
        m.put("data", c.isText() ? null : data);
        m.put("string_data", c.isText() ? strings : null);
        m.put("domain", c.domain);
        return m;
    }

    Map<String, Object> json(String id, int offset, int count) {
        List<Object> cj = new ArrayList<>();
        for (Col c : cols) cj.add(colJson(c, offset, count));
        return Json.obj("frame_id", Json.obj("name", id), "rows", (long) rows(), "num_columns", (long) cols.size(),
                "byte_size", byteSize(), "row_offset", (long) offset, "row_count", (long) count, "columns", cj);
    }

    static Set<String> set(List<?> l) {
        Set<String> s = new HashSet<>();
        if (l != null) for (Object o : l) s.add(String.valueOf(o));
        return s;
    }
}
