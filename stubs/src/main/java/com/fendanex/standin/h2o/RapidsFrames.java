// Stand-in for an H2O cluster (the real server is not served here): the Rapids operators that
// transform whole frames (sort, rbind, cbind, merge, random splits, levels and types, unique,
// impute, scale) and POST /3/CreateFrame, computed on the frame store's columns.
package com.fendanex.standin.h2o;

import com.fendanex.standin.h2o.Rapids.RapidsException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RapidsFrames {

    private RapidsFrames() {}

    static List<Object> items(Object v) {
        return v instanceof List ? Rapids.castList(v) : List.of(v);
    }

    static boolean flag(Object v) {
        return v instanceof Double && (Double) v != 0;
    }

    /** Orders rows by a value: missing first, enums by level text, numbers by value. */
    static int compare(Frame.Col c, int i, int k) {
        if (c.isNA(i) || c.isNA(k)) return Boolean.compare(!c.isNA(i), !c.isNA(k));
        if (c.isText() || c.type.equals("enum")) return c.text(i).compareTo(c.text(k));
        return Double.compare(c.num[i], c.num[k]);
    }

    static Frame select(Frame f, int[] rows) {
        Frame out = new Frame();
        for (Frame.Col c : f.cols) out.cols.add(c.select(rows));
        return out;
    }

    /** Column c's values as text (one kind for all frames: numbers as their text). */
    static String key(Frame f, int[] by, int i) {
        StringBuilder sb = new StringBuilder();
        for (int j : by) sb.append(f.cols.get(j).text(i)).append('\u0001');
        return sb.toString();
    }

    /** A column holding rows of several columns one after the other, of their common type. */
    static Frame.Col stack(List<Frame.Col> parts) {
        Frame.Col first = parts.get(0);
        int n = 0;
        for (Frame.Col c : parts) {
            if (c.isText() != first.isText() || c.type.equals("enum") != first.type.equals("enum"))
                throw new RapidsException("Types mismatch in rbind: " + first.type + " and " + c.type);
            n += c.rows();
        }
        if (first.isText() || first.type.equals("enum")) {
            String[] v = new String[n];
            int k = 0;
            for (Frame.Col c : parts)
                for (int i = 0; i < c.rows(); i++) v[k++] = c.text(i);
            Frame.Col out = RapidsExpr.text(first.name, v, first.type.equals("enum"));
            if (first.isText()) out.type = first.type;
            return out;
        }
        double[] v = new double[n];
        int k = 0;
        for (Frame.Col c : parts)
            for (int i = 0; i < c.rows(); i++) v[k++] = c.num[i];
        Frame.Col out = RapidsExpr.numeric(first.name, v);
        if (first.type.equals("time")) out.type = "time";
        return out;
    }

    static void register() {
        // (sort F [cols] [1|-1 ...]): stable, missing values first
        Rapids.OPS.put("sort", (r, a) -> {
            Rapids.arity("sort", a, 3);
            Frame f = r.frame(a.get(0));
            int[] by = Rapids.columns(f, r.eval(a.get(1)));
            List<Object> dir = items(r.eval(a.get(2)));
            Integer[] idx = new Integer[f.rows()];
            for (int i = 0; i < idx.length; i++) idx[i] = i;
            Arrays.sort(idx, (i, k) -> {
                for (int m = 0; m < by.length; m++) {
                    int c = compare(f.cols.get(by[m]), i, k);
                    if (c != 0) return m < dir.size() && (Double) dir.get(m) < 0 ? -c : c;
                }
                return 0;
            });
            return select(f, Arrays.stream(idx).mapToInt(Integer::intValue).toArray());
        });
        // (rbind F G ...): rows of each frame in turn, names of the first
        Rapids.OPS.put("rbind", (r, a) -> {
            List<Frame> fs = new ArrayList<>();
            for (Rapids.Node n : a) fs.add(r.frame(n));
            Frame out = new Frame();
            for (int j = 0; j < fs.get(0).cols.size(); j++) {
                List<Frame.Col> parts = new ArrayList<>();
                for (Frame f : fs) {
                    if (f.cols.size() != fs.get(0).cols.size()) throw new RapidsException("rbind: frames differ in their number of columns");
                    parts.add(f.cols.get(j));
                }
                out.cols.add(stack(parts));
            }
            return out;
        });
        // (cbind F G ...): the columns side by side; a name seen before gets a number
        Rapids.OPS.put("cbind", (r, a) -> {
            Frame out = new Frame();
            for (Rapids.Node n : a) {
                Frame f = r.frame(n);
                if (!out.cols.isEmpty() && f.rows() != out.rows()) throw new RapidsException("cbind: frames differ in their number of rows");
                for (Frame.Col c : f.cols) {
                    String name = c.name;
                    for (int k = 0; out.col(name) >= 0; k++) name = c.name + k;
                    out.cols.add(c.copy(name));
                }
            }
            return out;
        });
        // (merge X Y allx ally [byx] [byy] 'method'): key columns, X's other columns, Y's other columns;
        // rows ordered by key
        Rapids.OPS.put("merge", (r, a) -> {
            Rapids.arity("merge", a, 6);
            Frame x = r.frame(a.get(0)), y = r.frame(a.get(1));
            boolean allx = flag(r.eval(a.get(2))), ally = flag(r.eval(a.get(3)));
            int[] bx = Rapids.columns(x, r.eval(a.get(4))), by = Rapids.columns(y, r.eval(a.get(5)));
            if (bx.length != by.length || bx.length == 0) throw new RapidsException("merge: key columns do not match");
            Map<String, List<Integer>> ykeys = new LinkedHashMap<>();
            for (int i = 0; i < y.rows(); i++) ykeys.computeIfAbsent(key(y, by, i), k -> new ArrayList<>()).add(i);
            List<int[]> pairs = new ArrayList<>();
            boolean[] yused = new boolean[y.rows()];
            for (int i = 0; i < x.rows(); i++) {
                List<Integer> m = ykeys.get(key(x, bx, i));
                if (m == null) {
                    if (allx) pairs.add(new int[] { i, -1 });
                    continue;
                }
                for (int k : m) {
                    pairs.add(new int[] { i, k });
                    yused[k] = true;
                }
            }
            if (ally)
                for (int k = 0; k < y.rows(); k++) if (!yused[k]) pairs.add(new int[] { -1, k });
            int[] xi = pairs.stream().mapToInt(p -> p[0]).toArray(), yi = pairs.stream().mapToInt(p -> p[1]).toArray();
            Frame out = new Frame();
            List<Integer> bxl = new ArrayList<>(), byl = new ArrayList<>();
            for (int j : bx) bxl.add(j);
            for (int j : by) byl.add(j);
            for (int m = 0; m < bx.length; m++) { // keys from X, or from Y on rows only Y has
                Frame.Col kx = x.cols.get(bx[m]).select(xi), ky = y.cols.get(by[m]).select(yi);
                Frame.Col k = RapidsExpr.isText(kx) ? RapidsExpr.text(kx.name, texts(kx, ky, xi), kx.type.equals("enum"))
                        : kx;
                if (!RapidsExpr.isText(kx)) for (int i = 0; i < xi.length; i++) if (xi[i] < 0) k.num[i] = ky.num[i];
                out.cols.add(k);
            }
            for (int j = 0; j < x.cols.size(); j++) if (!bxl.contains(j)) out.cols.add(x.cols.get(j).select(xi));
            for (int j = 0; j < y.cols.size(); j++) if (!byl.contains(j)) out.cols.add(y.cols.get(j).select(yi));
            int[] keys = new int[bx.length];
            for (int m = 0; m < keys.length; m++) keys[m] = m;
            Integer[] order = new Integer[out.rows()];
            for (int i = 0; i < order.length; i++) order[i] = i;
            Arrays.sort(order, (i, k) -> {
                for (int m : keys) {
                    int c = compare(out.cols.get(m), i, k);
                    if (c != 0) return c;
                }
                return 0;
            });
            return select(out, Arrays.stream(order).mapToInt(Integer::intValue).toArray());
        });
        // (h2o.runif F seed): a column of uniform random numbers in [0, 1); seed -1 picks one
        Rapids.OPS.put("h2o.runif", (r, a) -> {
            Rapids.arity("h2o.runif", a, 2);
            Frame f = r.frame(a.get(0));
            long seed = (long) r.number(a.get(1));
            Random rnd = seed == -1 ? new Random() : new Random(seed);
            double[] v = new double[f.rows()];
            for (int i = 0; i < v.length; i++) v[i] = rnd.nextDouble();
            Frame.Col c = RapidsExpr.numeric("rnd", v);
            c.type = "real";
            return RapidsExpr.one(c);
        });
        // (h2o.random_stratified_split col testfrac seed): 'test' for about testfrac of each class, else 'train'
        Rapids.OPS.put("h2o.random_stratified_split", (r, a) -> {
            Rapids.arity("h2o.random_stratified_split", a, 3);
            Frame.Col y = RapidsExpr.col(r.frame(a.get(0)), 0);
            double frac = r.number(a.get(1));
            long seed = (long) r.number(a.get(2));
            Random rnd = seed == -1 ? new Random() : new Random(seed);
            Map<String, List<Integer>> classes = new LinkedHashMap<>();
            for (int i = 0; i < y.rows(); i++) classes.computeIfAbsent(y.text(i), k -> new ArrayList<>()).add(i);
            String[] v = new String[y.rows()];
            Arrays.fill(v, "train");
            for (List<Integer> rows : classes.values()) {
                Collections.shuffle(rows, rnd);
                long ntest = Math.round(frac * rows.size());
                for (int k = 0; k < ntest; k++) v[rows.get(k)] = "test";
            }
            Frame.Col c = RapidsExpr.text("test_train_split", v, true);
            c.domain = new ArrayList<>(List.of("test", "train"));
            for (int i = 0; i < v.length; i++) c.num[i] = c.domain.indexOf(v[i]);
            return RapidsExpr.one(c);
        });
        // (levels col): the levels, one a row
        Rapids.OPS.put("levels", (r, a) -> {
            Rapids.arity("levels", a, 1);
            Frame.Col c = RapidsExpr.col(r.frame(a.get(0)), 0);
            if (c.domain == null) throw new RapidsException("levels: column " + c.name + " is not an enum");
            Frame.Col out = new Frame.Col("C1", "string", 0);
            out.str = c.domain.toArray(new String[0]);
            return RapidsExpr.one(out);
        });
        // (relevel col 'level'): the level moves first
        Rapids.OPS.put("relevel", (r, a) -> {
            Rapids.arity("relevel", a, 2);
            Frame.Col src = RapidsExpr.col(r.frame(a.get(0)), 0);
            Frame.Col c = src.copy(src.name);
            String lvl = r.string(a.get(1));
            int k = c.domain == null ? -1 : c.domain.indexOf(lvl);
            if (k < 0) throw new RapidsException("Did not find level '" + lvl + "' in the column.");
            for (int i = 0; i < c.rows(); i++)
                if (!c.isNA(i)) c.num[i] = c.num[i] == k ? 0 : c.num[i] < k ? c.num[i] + 1 : c.num[i];
            c.domain.remove(k);
            c.domain.add(0, lvl);
            return RapidsExpr.one(c);
        });
        // (setDomain col inPlace ['a' ...]): new names for the levels, in order
        Rapids.OPS.put("setDomain", (r, a) -> {
            Rapids.arity("setDomain", a, 3);
            Frame.Col src = RapidsExpr.col(r.frame(a.get(0)), 0);
            List<Object> names = items(r.eval(a.get(2)));
            if (src.domain == null || names.size() != src.domain.size())
                throw new RapidsException("setDomain: " + names.size() + " levels given, the column has "
                        + (src.domain == null ? 0 : src.domain.size()));
            Frame.Col c = src.copy(src.name);
            c.domain = new ArrayList<>();
            for (Object o : names) c.domain.add(String.valueOf(o));
            return RapidsExpr.one(c);
        });
        // (as.factor X), (as.numeric X), (as.character X): each column converted
        Rapids.OPS.put("as.factor", (r, a) -> convert(r.frame(a.get(0)), "enum"));
        Rapids.OPS.put("as.numeric", (r, a) -> convert(r.frame(a.get(0)), "numeric"));
        Rapids.OPS.put("as.character", (r, a) -> convert(r.frame(a.get(0)), "string"));
        // (unique col includeNA): the distinct values in order, missing first (as H2O sorts)
        Rapids.OPS.put("unique", (r, a) -> {
            Rapids.arity("unique", a, 1);
            Frame.Col c = RapidsExpr.col(r.frame(a.get(0)), 0);
            boolean na = a.size() > 1 && flag(r.eval(a.get(1)));
            Map<String, Integer> seen = new LinkedHashMap<>();
            for (int i = 0; i < c.rows(); i++) seen.putIfAbsent(c.text(i), i);
            List<Integer> rows = new ArrayList<>();
            Integer missing = seen.remove(null);
            rows.addAll(seen.values());
            rows.sort((i, k) -> compare(c, i, k));
            if (missing != null && na) rows.add(0, missing);
            return RapidsExpr.one(c.select(rows.stream().mapToInt(Integer::intValue).toArray()));
        });
        // (h2o.impute F col 'method' 'combine' [by] '_' values): missing values of column col
        // (in place) set to its mean, median or mode, or to the given value, over all rows or by groups;
        // by groups, the frame of group values is returned
        Rapids.OPS.put("h2o.impute", (r, a) -> {
            Rapids.arity("h2o.impute", a, 7);
            String id = Rapids.name(a.get(0));
            Frame f = r.frame(a.get(0));
            int j = (int) r.number(a.get(1));
            String method = r.string(a.get(2)), combine = r.string(a.get(3));
            int[] by = Rapids.columns(f, r.eval(a.get(4)));
            Object values = r.eval(a.get(6));
            Frame.Col c = f.cols.get(j).copy(f.cols.get(j).name);
            if (c.isText()) throw new RapidsException("Cannot impute a string column");
            Map<String, List<Integer>> groups = new LinkedHashMap<>();
            for (int i = 0; i < c.rows(); i++) groups.computeIfAbsent(by.length == 0 ? "" : key(f, by, i), k -> new ArrayList<>()).add(i);
            Frame res = new Frame();
            List<Integer> firsts = new ArrayList<>();
            List<Double> fills = new ArrayList<>();
            for (List<Integer> rows : groups.values()) {
                double fill;
                if (values instanceof List) fill = (Double) items(values).get(j);
                else fill = statistic(c, rows, c.type.equals("enum") ? "mode" : method, combine);
                for (int i : rows) if (c.isNA(i)) c.num[i] = fill;
                if (c.type.equals("int") && !Double.isNaN(fill) && fill != Math.rint(fill)) c.type = "real";
                firsts.add(rows.get(0));
                fills.add(fill);
            }
            Frame g = f.copy();
            g.cols.set(j, c);
            r.server.frames.put(id, g);
            if (by.length == 0) return fills.get(0);
            int[] fr = firsts.stream().mapToInt(Integer::intValue).toArray();
            for (int k : by) res.cols.add(f.cols.get(k).select(fr));
            res.cols.add(RapidsExpr.numeric(c.name, fills.stream().mapToDouble(Double::doubleValue).toArray()));
            return res;
        });
        // (scale F center scale): (x - center) * mult a column; True means the mean and 1/sd,
        // False none, a list the values a column
        Rapids.OPS.put("scale", (r, a) -> {
            Rapids.arity("scale", a, 3);
            Frame f = r.frame(a.get(0));
            Object center = r.eval(a.get(1)), mult = r.eval(a.get(2));
            Frame out = new Frame();
            for (int j = 0; j < f.cols.size(); j++) {
                Frame.Col c = f.cols.get(j);
                if (RapidsExpr.isText(c)) throw new RapidsException("scale: column " + c.name + " is not numeric");
                double n = 0, sum = 0, sumsq = 0;
                for (double d : c.num) if (!Double.isNaN(d)) { n++; sum += d; sumsq += d * d; }
                double mean = sum / n;
                double ctr = center instanceof List ? (Double) items(center).get(j) : flag(center) ? mean : 0;
                double sd = Math.sqrt((sumsq - 2 * ctr * sum + n * ctr * ctr) / (n - 1));
                double m = mult instanceof List ? (Double) items(mult).get(j) : flag(mult) ? 1 / sd : 1;
                double[] v = new double[c.rows()];
                for (int i = 0; i < v.length; i++) v[i] = (c.num[i] - ctr) * m;
                Frame.Col s = RapidsExpr.numeric(c.name, v);
                s.type = "real";
                out.cols.add(s);
            }
            return out;
        });

        // POST /3/CreateFrame: a frame of random columns, the types in the given fractions
        H2OStandin.ROUTES.put("POST /3/CreateFrame", (s, req) -> {
            String dest = req.get("dest");
            if (dest == null) throw new H2OStandin.H2OError(400, "dest required");
            s.frames.put(dest, create(req));
            return s.doneJob(dest, null);
        });
    }

    static String[] texts(Frame.Col kx, Frame.Col ky, int[] xi) {
        String[] v = new String[xi.length];
        for (int i = 0; i < v.length; i++) v[i] = xi[i] < 0 ? ky.text(i) : kx.text(i);
        return v;
    }

    /** Mean, median (combine: interpolate, lo, hi, average) or mode of column c's rows. */
    static double statistic(Frame.Col c, List<Integer> rows, String method, String combine) {
        List<Double> v = new ArrayList<>();
        for (int i : rows) if (!c.isNA(i)) v.add(c.num[i]);
        if (v.isEmpty()) return Double.NaN;
        Collections.sort(v);
        switch (method.toLowerCase()) {
            case "mean":
                return v.stream().mapToDouble(Double::doubleValue).average().getAsDouble();
            case "median":
                int n = v.size();
                if (n % 2 == 1) return v.get(n / 2);
                double lo = v.get(n / 2 - 1), hi = v.get(n / 2);
                return combine.equals("lo") ? lo : combine.equals("hi") ? hi : (lo + hi) / 2;
            case "mode":
                Map<Double, Integer> count = new HashMap<>();
                for (double d : v) count.merge(d, 1, Integer::sum);
                return Collections.max(count.entrySet(), Map.Entry.<Double, Integer>comparingByValue()
                        .thenComparing(Map.Entry.comparingByKey(Comparator.reverseOrder()))).getKey();
            default:
                throw new RapidsException("Unknown imputation method " + method);
        }
    }

    static Frame convert(Frame f, String to) {
        Frame out = new Frame();
        for (Frame.Col c : f.cols) {
            String[] t = new String[c.rows()];
            for (int i = 0; i < t.length; i++) t[i] = c.text(i);
            if (to.equals("enum")) {
                if (c.type.equals("enum")) {
                    out.cols.add(c);
                    continue;
                }
                Frame.Col e = RapidsExpr.text(c.name, t, true);
                if (!c.isText()) { // numeric levels in numeric order
                    List<String> lv = new ArrayList<>(e.domain);
                    lv.sort(Comparator.comparingDouble(Double::parseDouble));
                    e = e.copy(c.name);
                    for (int i = 0; i < t.length; i++) e.num[i] = t[i] == null ? Double.NaN : lv.indexOf(t[i]);
                    e.domain = lv;
                }
                out.cols.add(e);
            } else if (to.equals("string")) {
                out.cols.add(RapidsExpr.text(c.name, t, false));
            } else if (!c.isText() && !c.type.equals("enum")) {
                out.cols.add(c);
            } else { // text: numbers where the values are numbers; an enum of other levels gives their codes
                boolean numbers = true;
                for (String s : t) numbers &= s == null || Frame.isNumber(s);
                double[] v = new double[t.length];
                for (int i = 0; i < t.length; i++)
                    v[i] = t[i] == null ? Double.NaN : numbers || c.isText() ? (Frame.isNumber(t[i]) ? Frame.toNumber(t[i]) : Double.NaN) : c.num[i];
                out.cols.add(RapidsExpr.numeric(c.name, v));
            }
        }
        return out;
    }

    static String param(H2OStandin.Request req, String name, String dflt) {
        String v = req.get(name);
        return v == null || v.isEmpty() ? dflt : v;
    }

    /** A random frame from CreateFrame's parameters (H2O's defaults for those not given); the real
     *  columns take the fraction that the other types leave. */
    static Frame create(H2OStandin.Request req) {
        long rows = Long.parseLong(param(req, "rows", "10000"));
        int ncols = Integer.parseInt(param(req, "cols", "10"));
        long seed = Long.parseLong(param(req, "seed", "-1"));
        Random rnd = seed == -1 ? new Random() : new Random(seed);
        long seedTypes = Long.parseLong(param(req, "seed_for_column_types", "-1"));
        Random trnd = seedTypes == -1 ? new Random(rnd.nextLong()) : new Random(seedTypes);
        boolean randomize = Boolean.parseBoolean(param(req, "randomize", "true"));
        double value = Double.parseDouble(param(req, "value", "0"));
        String[] kinds = { "real", "categorical", "integer", "binary", "time", "string" };
        String[] dflt = { "", "0.2", "0.2", "0.1", "0", "0" };
        double[] frac = new double[kinds.length];
        frac[0] = 1;
        for (int k = 1; k < kinds.length; k++) {
            frac[k] = Double.parseDouble(param(req, kinds[k] + "_fraction", dflt[k]));
            frac[0] -= frac[k];
        }
        if (frac[0] < -1e-9) throw new H2OStandin.H2OError(400, "Fractions of the column types must add up to at most 1");
        double realRange = Double.parseDouble(param(req, "real_range", "100"));
        int factors = Integer.parseInt(param(req, "factors", "100"));
        long intRange = Long.parseLong(param(req, "integer_range", "100"));
        double ones = Double.parseDouble(param(req, "binary_ones_fraction", "0.02"));
        double missing = Double.parseDouble(param(req, "missing_fraction", "0.01"));
        boolean response = Boolean.parseBoolean(param(req, "has_response", "false"));
        int responseFactors = Integer.parseInt(param(req, "response_factors", "2"));
        Frame f = new Frame();
        int n = (int) rows;
        if (response) {
            Frame.Col y = new Frame.Col("response", responseFactors > 1 ? "enum" : "real", n);
            for (int i = 0; i < n; i++) y.num[i] = responseFactors > 1 ? rnd.nextInt(responseFactors) : rnd.nextGaussian();
            if (responseFactors > 1) for (int k = 0; k < responseFactors; k++) y.domain.add("c0.l" + k);
            f.cols.add(y);
        }
        for (int j = 0; j < ncols; j++) {
            double u = trnd.nextDouble(), cum = 0;
            int kind = 0;
            for (int k = 0; k < kinds.length; k++) {
                cum += frac[k];
                if (u < cum) {
                    kind = k;
                    break;
                }
                kind = k;
            }
            String type = new String[] { "real", "enum", "int", "int", "time", "string" }[kind];
            Frame.Col c = new Frame.Col("C" + (j + 1), type, n);
            if (type.equals("enum")) for (int k = 0; k < factors; k++) c.domain.add("c" + j + ".l" + k);
            for (int i = 0; i < n; i++) {
                boolean na = rnd.nextDouble() < missing;
                double d;
                switch (kind) {
                    case 0: d = randomize ? (2 * rnd.nextDouble() - 1) * realRange : value; break;
                    case 1: d = randomize ? rnd.nextInt(factors) : 0; break;
                    case 2: d = randomize ? rnd.nextInt((int) (2 * intRange + 1)) - intRange : value; break;
                    case 3: d = randomize ? (rnd.nextDouble() < ones ? 1 : 0) : value; break;
                    case 4: d = randomize ? 1.5e12 + rnd.nextInt(1_000_000_000) * 1000.0 : value; break;
                    default: d = 0;
                }
                if (c.isText()) c.str[i] = na ? null : Long.toString(rnd.nextLong() & 0xffffffffL, 36);
                else c.num[i] = na ? Double.NaN : d;
            }
            f.cols.add(c);
        }
        return f;
    }
}
