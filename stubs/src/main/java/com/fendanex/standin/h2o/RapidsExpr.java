// Stand-in for an H2O cluster (the real server is not served here): the Rapids operators and
// functions that expressions use (arithmetic, comparisons, logic, math, date and string functions),
// and the column edits (append, :=, ifelse), computed row by row on the frame store's columns.
package com.fendanex.standin.h2o;

import com.fendanex.standin.h2o.Rapids.RapidsException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;

public class RapidsExpr {

    private RapidsExpr() {}

    /** A column of a value: a frame's first column, or a number or string as a constant column of n rows. */
    static Frame.Col col(Object v, int n) {
        if (v instanceof Frame) {
            Frame f = (Frame) v;
            if (f.cols.isEmpty()) throw new RapidsException("expected a column, got an empty frame");
            return f.cols.get(0);
        }
        if (v instanceof Double) {
            double[] d = new double[n];
            java.util.Arrays.fill(d, (Double) v);
            return numeric("C1", d);
        }
        if (v instanceof String) {
            Frame.Col c = new Frame.Col("C1", "string", n);
            java.util.Arrays.fill(c.str, (String) v);
            return c;
        }
        throw new RapidsException("expected a column, got " + v);
    }

    static int rows(Object... vs) {
        int n = 1;
        for (Object v : vs)
            if (v instanceof Frame) n = Math.max(n, ((Frame) v).rows());
        return n;
    }

    static boolean isText(Frame.Col c) {
        return c.isText() || c.type.equals("enum");
    }

    /** A numeric column of the values; int when they are all whole numbers. */
    static Frame.Col numeric(String name, double[] v) {
        Frame.Col c = new Frame.Col(name, "int", 0);
        c.num = v;
        for (double d : v)
            if (!Double.isNaN(d) && d != Math.rint(d)) c.type = "real";
        return c;
    }

    static Frame one(Frame.Col c) {
        Frame f = new Frame();
        f.cols.add(c);
        return f;
    }

    /** A column of text values: enum when enum is true (levels sorted), else string. */
    static Frame.Col text(String name, String[] v, boolean enumType) {
        if (!enumType) {
            Frame.Col c = new Frame.Col(name, "string", 0);
            c.str = v;
            return c;
        }
        Frame.Col c = new Frame.Col(name, "enum", v.length);
        java.util.TreeSet<String> levels = new java.util.TreeSet<>();
        for (String s : v)
            if (s != null) levels.add(s);
        c.domain = new ArrayList<>(levels);
        for (int i = 0; i < v.length; i++) c.num[i] = v[i] == null ? Double.NaN : c.domain.indexOf(v[i]);
        return c;
    }

    // ---- binary operators: on numbers they give a number; with a frame, a frame of one column each ----

    static void binary(String op, DoubleBinaryOperator f) {
        Rapids.OPS.put(op, (r, a) -> {
            Rapids.arity(op, a, 2);
            Object x = r.eval(a.get(0)), y = r.eval(a.get(1));
            if (x instanceof Double && y instanceof Double) return f.applyAsDouble((Double) x, (Double) y);
            int n = rows(x, y);
            Frame.Col cx = col(x, n), cy = col(y, n);
            Frame out = new Frame();
            int ncols = Math.max(x instanceof Frame ? ((Frame) x).cols.size() : 1, y instanceof Frame ? ((Frame) y).cols.size() : 1);
            for (int j = 0; j < ncols; j++) {
                if (x instanceof Frame && j < ((Frame) x).cols.size()) cx = ((Frame) x).cols.get(j);
                if (y instanceof Frame && j < ((Frame) y).cols.size()) cy = ((Frame) y).cols.get(j);
                double[] v = new double[n];
                boolean strings = (op.equals("==") || op.equals("!=")) && (isText(cx) || isText(cy));
                for (int i = 0; i < n; i++) {
                    int ix = cx.rows() == 1 ? 0 : i, iy = cy.rows() == 1 ? 0 : i;
                    if (strings) {
                        boolean eq = java.util.Objects.equals(cx.text(ix), cy.text(iy));
                        v[i] = op.equals("==") == eq ? 1 : 0;
                    } else {
                        if (cx.isText() || cy.isText()) throw new RapidsException("Cannot apply " + op + " to a string column");
                        v[i] = f.applyAsDouble(cx.num[ix], cy.num[iy]);
                    }
                }
                out.cols.add(numeric(x instanceof Frame ? cx.name : cy.name, v));
            }
            return out;
        });
    }

    // missing equals missing; a comparison with a missing value is false
    static double eq(double x, double y) {
        if (Double.isNaN(x) || Double.isNaN(y)) return Double.isNaN(x) && Double.isNaN(y) ? 1 : 0;
        return x == y ? 1 : 0;
    }

    // ---- unary functions of a numeric column (or a number) ----

    static void unary(String op, DoubleUnaryOperator f) {
        Rapids.OPS.put(op, (r, a) -> {
            Rapids.arity(op, a, 1);
            Object x = r.eval(a.get(0));
            if (x instanceof Double) return f.applyAsDouble((Double) x);
            Frame out = new Frame();
            for (Frame.Col c : r.frame(a.get(0)).cols) {
                if (c.isText()) throw new RapidsException("Cannot apply " + op + " to a string column");
                double[] v = new double[c.rows()];
                for (int i = 0; i < v.length; i++) v[i] = Double.isNaN(c.num[i]) ? Double.NaN : f.applyAsDouble(c.num[i]);
                out.cols.add(numeric(c.name, v));
            }
            return out;
        });
    }

    static double round(double x, int digits) {
        if (Double.isNaN(x) || Double.isInfinite(x)) return x;
        return new BigDecimal(Double.toString(x)).setScale(digits, RoundingMode.HALF_EVEN).doubleValue();
    }

    // ---- date parts of a time column (epoch ms) on the cluster's time zone ----

    static void datePart(String op, Function<ZonedDateTime, Integer> part) {
        Rapids.OPS.put(op, (r, a) -> {
            Rapids.arity(op, a, 1);
            Frame.Col c = col(r.frame(a.get(0)), 0);
            if (c.isText() || c.type.equals("enum")) throw new RapidsException(op + " expects a time column");
            ZoneId zone = ZoneId.of(r.server.parseTimeZone);
            double[] v = new double[c.rows()];
            for (int i = 0; i < v.length; i++)
                v[i] = Double.isNaN(c.num[i]) ? Double.NaN
                        : part.apply(Instant.ofEpochMilli((long) c.num[i]).atZone(zone));
            Frame.Col out = numeric(c.name, v);
            if (op.equals("dayOfWeek")) { // H2O gives the day names as levels
                String[] names = { "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" };
                out.type = "enum";
                out.domain = new ArrayList<>(List.of(names));
                for (int i = 0; i < v.length; i++) if (!Double.isNaN(v[i])) v[i] -= 1;
            }
            return one(out);
        });
    }

    // ---- string functions of a string or enum column; an enum keeps its type ----

    static void strFun(String op, int nargs, StrFun f) {
        Rapids.OPS.put(op, (r, a) -> {
            Rapids.arity(op, a, 1);
            Object x = r.eval(a.get(0));
            Object[] extra = new Object[a.size() - 1];
            for (int k = 1; k < a.size(); k++) extra[k - 1] = r.eval(a.get(k));
            if (extra.length + 1 < nargs) throw new RapidsException(op + " expects " + nargs + " arguments");
            Frame.Col c = col(x, 1);
            if (!isText(c)) throw new RapidsException(op + " expects a string or enum column");
            String[] v = new String[c.rows()];
            for (int i = 0; i < v.length; i++) v[i] = c.text(i) == null ? null : f.apply(c.text(i), extra);
            if (x instanceof String) return v[0];
            if (op.equals("strlen")) {
                double[] len = new double[v.length];
                for (int i = 0; i < v.length; i++) len[i] = v[i] == null ? Double.NaN : Double.parseDouble(v[i]);
                return one(numeric(c.name, len));
            }
            return one(text(c.name, v, c.type.equals("enum")));
        });
    }

    @FunctionalInterface
    interface StrFun {
        String apply(String s, Object[] args);
    }

    static String strip(String s, String set, boolean left) {
        int b = 0, e = s.length();
        if (left) while (b < e && set.indexOf(s.charAt(b)) >= 0) b++;
        else while (e > b && set.indexOf(s.charAt(e - 1)) >= 0) e--;
        return s.substring(b, e);
    }

    // ---- column edits ----

    /** Sets the given rows of column c from src (one value or one a row), converting to c's kind. */
    static void set(Frame.Col c, int[] rows, Frame.Col src) {
        for (int k = 0; k < rows.length; k++) {
            int i = rows[k], s = src.rows() == 1 ? 0 : k;
            if (c.isText()) {
                if (!isText(src)) throw new RapidsException("Cannot assign numbers to string column " + c.name);
                c.str[i] = src.text(s);
            } else if (c.type.equals("enum")) {
                if (!isText(src)) throw new RapidsException("Cannot assign numbers to enum column " + c.name);
                String t = src.text(s);
                if (t != null && !c.domain.contains(t)) c.domain.add(t);
                c.num[i] = t == null ? Double.NaN : c.domain.indexOf(t);
            } else {
                if (src.isText()) throw new RapidsException("Cannot assign strings to numeric column " + c.name);
                c.num[i] = src.num[s];
                if (c.type.equals("int") && !Double.isNaN(c.num[i]) && c.num[i] != Math.rint(c.num[i])) c.type = "real";
            }
        }
        if (c.type.equals("enum")) Frame.sortDomain(c);
    }

    static void register() {
        binary("+", (x, y) -> x + y);
        binary("-", (x, y) -> x - y);
        binary("*", (x, y) -> x * y);
        binary("/", (x, y) -> x / y);
        binary("^", Math::pow);
        binary("==", RapidsExpr::eq);
        binary("!=", (x, y) -> 1 - eq(x, y));
        binary(">", (x, y) -> x > y ? 1 : 0);
        binary("<", (x, y) -> x < y ? 1 : 0);
        binary(">=", (x, y) -> eq(x, y) == 1 || x > y ? 1 : 0);
        binary("<=", (x, y) -> eq(x, y) == 1 || x < y ? 1 : 0);
        binary("&", (x, y) -> x == 0 || y == 0 ? 0 : Double.isNaN(x) || Double.isNaN(y) ? Double.NaN : 1);
        binary("|", (x, y) -> (x != 0 && !Double.isNaN(x)) || (y != 0 && !Double.isNaN(y)) ? 1
                : Double.isNaN(x) || Double.isNaN(y) ? Double.NaN : 0);
        unary("not", x -> x == 0 ? 1 : 0);

        unary("acos", Math::acos);
        unary("acosh", x -> Math.log(x + Math.sqrt(x * x - 1)));
        unary("asin", Math::asin);
        unary("asinh", x -> Math.log(x + Math.sqrt(x * x + 1)));
        unary("atan", Math::atan);
        unary("atanh", x -> 0.5 * Math.log((1 + x) / (1 - x)));
        unary("cos", Math::cos);
        unary("cosh", Math::cosh);
        unary("sin", Math::sin);
        unary("sinh", Math::sinh);
        unary("tan", Math::tan);
        unary("tanh", Math::tanh);
        unary("exp", Math::exp);
        unary("expm1", Math::expm1);
        unary("log", Math::log);
        unary("log10", Math::log10);
        unary("log1p", Math::log1p);
        unary("log2", x -> Math.log(x) / Math.log(2));
        unary("sqrt", Math::sqrt);
        unary("abs", Math::abs);
        unary("ceiling", Math::ceil);
        unary("floor", Math::floor);
        unary("trunc", x -> x < 0 ? Math.ceil(x) : Math.floor(x));
        unary("sign", Math::signum);
        // (round x digits)
        Rapids.OPS.put("round", (r, a) -> {
            Rapids.arity("round", a, 2);
            int digits = (int) r.number(a.get(1));
            Object x = r.eval(a.get(0));
            if (x instanceof Double) return round((Double) x, digits);
            Frame out = new Frame();
            for (Frame.Col c : r.frame(a.get(0)).cols) {
                if (c.isText()) throw new RapidsException("Cannot apply round to a string column");
                double[] v = new double[c.rows()];
                for (int i = 0; i < v.length; i++) v[i] = round(c.num[i], digits);
                out.cols.add(numeric(c.name, v));
            }
            return out;
        });

        datePart("day", t -> t.getDayOfMonth());
        datePart("dayOfWeek", t -> t.getDayOfWeek().getValue());
        datePart("hour", t -> t.getHour());
        datePart("minute", t -> t.getMinute());
        datePart("month", t -> t.getMonthValue());
        datePart("second", t -> t.getSecond());
        datePart("week", t -> t.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
        datePart("year", t -> t.getYear());

        strFun("tolower", 1, (s, x) -> s.toLowerCase());
        strFun("toupper", 1, (s, x) -> s.toUpperCase());
        strFun("trim", 1, (s, x) -> s.trim());
        strFun("strlen", 1, (s, x) -> "" + s.length());
        strFun("lstrip", 2, (s, x) -> strip(s, (String) x[0], true));
        strFun("rstrip", 2, (s, x) -> strip(s, (String) x[0], false));
        // (substring x start end), 0-based, end exclusive; [] or no end: to the end
        strFun("substring", 2, (s, x) -> {
            int start = Math.min(s.length(), (int) (double) (Double) x[0]);
            int end = x.length < 2 || !(x[1] instanceof Double) ? s.length() : (int) (double) (Double) x[1];
            return s.substring(start, Math.max(start, Math.min(end, s.length())));
        });

        // (ifelse test yes no): yes where test is true, no where false, missing where test is missing
        Rapids.OPS.put("ifelse", (r, a) -> {
            Rapids.arity("ifelse", a, 3);
            Object t = r.eval(a.get(0)), y = r.eval(a.get(1)), n = r.eval(a.get(2));
            int rows = rows(t, y, n);
            Frame.Col ct = col(t, rows), cy = col(y, rows), cn = col(n, rows);
            if (isText(cy) != isText(cn)) throw new RapidsException("ifelse: both branches must be numeric or both text");
            String[] sv = new String[rows];
            double[] dv = new double[rows];
            for (int i = 0; i < rows; i++) {
                double c = ct.num[ct.rows() == 1 ? 0 : i];
                Frame.Col from = c != 0 ? cy : cn;
                int k = from.rows() == 1 ? 0 : i;
                if (Double.isNaN(c)) {
                    dv[i] = Double.NaN;
                } else if (isText(from)) {
                    sv[i] = from.text(k);
                } else {
                    dv[i] = from.num[k];
                }
            }
            String name = (n instanceof Frame ? cn : cy).name;
            if (!isText(cy)) return one(numeric(name, dv));
            return one(text(name, sv, cy.type.equals("enum") || cn.type.equals("enum")));
        });

        // (append F e 'name'): F with e as a new column
        Rapids.OPS.put("append", (r, a) -> {
            Rapids.arity("append", a, 3);
            Frame f = r.frame(a.get(0));
            Frame.Col src = col(r.eval(a.get(1)), f.rows());
            int n = f.rows();
            int[] all = new int[n];
            for (int i = 0; i < n; i++) all[i] = src.rows() == 1 ? 0 : i;
            if (src.rows() != 1 && src.rows() != n) throw new RapidsException("append: " + src.rows() + " rows, frame has " + n);
            Frame out = new Frame();
            out.cols.addAll(f.cols);
            out.cols.add(src.select(all).copy(Rapids.name(a.get(2))));
            return out;
        });

        // (:= F src cols rows): a copy of F with the columns (a name that is new adds one) set from src
        // in the rows ([] = all rows, which replaces the columns whole)
        Rapids.OPS.put(":=", (r, a) -> {
            Rapids.arity(":=", a, 4);
            Frame f = r.frame(a.get(0));
            Object src = r.eval(a.get(1));
            Object sel = r.eval(a.get(2));
            Object rowSel = r.eval(a.get(3));
            Frame out = new Frame();
            out.cols.addAll(f.cols);
            List<Object> names = sel instanceof List ? Rapids.castList(sel) : List.of(sel);
            List<Object> rowList = rowSel instanceof List ? Rapids.castList(rowSel) : List.of(rowSel);
            for (int k = 0; k < names.size(); k++) {
                Object name = names.get(k);
                int j = name instanceof String ? f.col((String) name) : (int) (double) (Double) name;
                Frame.Col from = src instanceof Frame ? ((Frame) src).cols.get(Math.min(k, ((Frame) src).cols.size() - 1))
                        : col(src, 1);
                if (rowList.isEmpty() && (src instanceof Frame || j < 0)) {
                    int[] all = new int[f.rows()];
                    for (int i = 0; i < all.length; i++) all[i] = from.rows() == 1 ? 0 : i;
                    String cname = j >= 0 ? f.cols.get(j).name : (String) name;
                    Frame.Col c = from.select(all).copy(cname);
                    if (j >= 0) out.cols.set(j, c);
                    else out.cols.add(c);
                    continue;
                }
                if (j < 0 || j >= f.cols.size()) throw new RapidsException("Column " + name + " not found");
                int[] rows = new int[rowList.isEmpty() ? f.rows() : rowList.size()];
                for (int i = 0; i < rows.length; i++) rows[i] = rowList.isEmpty() ? i : (int) (double) (Double) rowList.get(i);
                Frame.Col c = f.cols.get(j).copy(f.cols.get(j).name);
                set(c, rows, from);
                out.cols.set(j, c);
            }
            return out;
        });
    }
}
