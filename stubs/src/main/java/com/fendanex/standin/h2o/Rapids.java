// Stand-in for an H2O cluster (the real server is not served here): the Rapids expressions that
// its clients send, read and evaluated on the frame store. One handler a Rapids operator, in OPS:
// a handler gets the unevaluated arguments and evaluates those it needs with eval().
package com.fendanex.standin.h2o;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Rapids {

    /** A node of the expression: a call (op args...), a list [..], a string, a number, a name or a lambda. */
    public static class Node {
        public String op;          // call: the operator; lambda: "{"
        public List<Node> args;    // call arguments; lambda: [body]
        public List<Object> list;  // list: Double and String items
        public String str;         // string literal
        public Double num;         // number
        public String id;          // name
        public List<String> params; // lambda parameters

        @Override
        public String toString() {
            if (op != null) return "(" + op + " ...)";
            if (list != null) return list.toString();
            if (str != null) return "'" + str + "'";
            if (num != null) return Frame.fmt(num);
            return id;
        }
    }

    /** A Rapids error, sent back to the client as the reply's message. */
    public static class RapidsException extends RuntimeException {
        public RapidsException(String msg) {
            super(msg);
        }
    }

    @FunctionalInterface
    public interface Op {
        Object apply(Rapids r, List<Node> args);
    }

    public static final Map<String, Op> OPS = new HashMap<>();

    final H2OStandin server;
    final Map<String, Object> scope = new HashMap<>();

    Rapids(H2OStandin server) {
        this.server = server;
    }

    // ---- reading ----

    private String src;
    private int pos;

    public static Node read(String ast) {
        Rapids r = new Rapids(null);
        r.src = ast;
        r.pos = 0;
        Node n = r.node();
        r.skip();
        if (r.pos < ast.length()) throw new RapidsException("unexpected text after the expression: " + ast.substring(r.pos));
        return n;
    }

    private void skip() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) pos++;
    }

    private boolean isDelim(char c) {
        return Character.isWhitespace(c) || "()[]{}".indexOf(c) >= 0;
    }

    private String word() {
        int start = pos;
        while (pos < src.length() && !isDelim(src.charAt(pos))) pos++;
        if (start == pos) throw new RapidsException("expected a name at " + start + " in " + src);
        return src.substring(start, pos);
    }

    private String quoted() {
        char q = src.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < src.length() && src.charAt(pos) != q) {
            char c = src.charAt(pos++);
            if (c == '\\' && pos < src.length()) { // escapes: x and u with hex digits, or the character itself
                c = src.charAt(pos++);
                int hex = c == 'x' ? 2 : c == 'u' ? 4 : 0;
                if (hex > 0 && pos + hex <= src.length()) {
                    c = (char) Integer.parseInt(src.substring(pos, pos + hex), 16);
                    pos += hex;
                }
            }
            sb.append(c);
        }
        if (pos >= src.length()) throw new RapidsException("unterminated string in " + src);
        pos++;
        return sb.toString();
    }

    private Node node() {
        skip();
        if (pos >= src.length()) throw new RapidsException("unexpected end of " + src);
        char c = src.charAt(pos);
        Node n = new Node();
        if (c == '(') {
            pos++;
            skip();
            n.op = word();
            n.args = new ArrayList<>();
            skip();
            while (pos < src.length() && src.charAt(pos) != ')') {
                n.args.add(node());
                skip();
            }
            if (pos >= src.length()) throw new RapidsException("missing ) in " + src);
            pos++;
        } else if (c == '[') {
            pos++;
            n.list = new ArrayList<>();
            skip();
            while (pos < src.length() && src.charAt(pos) != ']') {
                char d = src.charAt(pos);
                if (d == '\'' || d == '"') {
                    n.list.add(quoted());
                } else if (d == ',') {
                    pos++;
                } else {
                    String w = word().replaceAll(",$", "");
                    for (String part : w.split(",")) {
                        if (part.isEmpty()) continue;
                        if (part.contains(":")) { // span start:count
                            String[] sc = part.split(":");
                            double start = Double.parseDouble(sc[0]);
                            double count = Double.parseDouble(sc[1]);
                            for (int k = 0; k < count; k++) n.list.add(start + k);
                        } else {
                            n.list.add(part.equalsIgnoreCase("nan") ? Double.NaN : Double.valueOf(part));
                        }
                    }
                }
                skip();
            }
            pos++;
        } else if (c == '{') {
            pos++;
            n.op = "{";
            n.params = new ArrayList<>();
            skip();
            while (src.charAt(pos) != '.') {
                n.params.add(word());
                skip();
            }
            pos++;
            n.args = new ArrayList<>();
            n.args.add(node());
            skip();
            if (src.charAt(pos) != '}') throw new RapidsException("missing } in " + src);
            pos++;
        } else if (c == '\'' || c == '"') {
            n.str = quoted();
        } else {
            String w = word();
            try {
                n.num = Double.valueOf(w);
            } catch (NumberFormatException e) {
                n.id = w;
            }
        }
        return n;
    }

    // ---- evaluating: a value is a Frame, Double, String, List (of Double or String) or a lambda Node ----

    public Object eval(Node n) {
        if (n.op != null && !n.op.equals("{")) {
            Op op = OPS.get(n.op);
            if (op == null) throw new RapidsException("Unknown operator " + n.op);
            return op.apply(this, n.args);
        }
        if (n.op != null) return n; // lambda
        if (n.list != null) return n.list;
        if (n.str != null) return n.str;
        if (n.num != null) return n.num;
        switch (n.id) {
            case "NaN": case "nan": return Double.NaN;
            case "True": case "TRUE": return 1.0;
            case "False": case "FALSE": return 0.0;
            default:
                if (scope.containsKey(n.id)) return scope.get(n.id);
                Frame f = server.frames.get(n.id);
                if (f == null) throw new RapidsException("Name lookup of '" + n.id + "' failed");
                return f;
        }
    }

    public Frame frame(Node n) {
        Object v = eval(n);
        if (!(v instanceof Frame || v instanceof Double)) throw new RapidsException("expected a frame, got " + n);
        return toFrame(v);
    }

    /** A value as a frame: a number is a 1x1 frame. */
    public Frame toFrame(Object v) {
        if (v instanceof Double) { // a number is a 1x1 frame
            Frame f = new Frame();
            Frame.Col c = new Frame.Col("C1", "real", 1);
            c.num[0] = (Double) v;
            f.cols.add(c);
            return f;
        }
        if (!(v instanceof Frame)) throw new RapidsException("expected a frame, got " + v);
        return (Frame) v;
    }

    public String string(Node n) {
        Object v = eval(n);
        if (v instanceof String) return (String) v;
        if (n.id != null) return n.id;
        throw new RapidsException("expected a string, got " + n);
    }

    public double number(Node n) {
        Object v = eval(n);
        if (v instanceof Double) return (Double) v;
        throw new RapidsException("expected a number, got " + n);
    }

    /** The name that a node gives: a string or a bare name (not looked up). */
    public static String name(Node n) {
        if (n.str != null) return n.str;
        if (n.id != null) return n.id;
        throw new RapidsException("expected a name, got " + n);
    }

    /** Column indexes that a node selects in f: a name, an index, or a list of either;
     *  negative (1-based) indexes leave those columns out. */
    public static int[] columns(Frame f, Object sel) {
        List<Object> items = sel instanceof List ? castList(sel) : Arrays.asList(sel);
        List<Integer> out = new ArrayList<>();
        boolean exclude = false;
        for (Object o : items) {
            if (o instanceof String) {
                int j = f.col((String) o);
                if (j < 0) throw new RapidsException("Column '" + o + "' not found");
                out.add(j);
            } else {
                double d = (Double) o;
                if (d < 0) {
                    exclude = true;
                    out.add((int) -d - 1);
                } else {
                    if (d >= f.cols.size()) throw new RapidsException("Column index " + (int) d + " out of range");
                    out.add((int) d);
                }
            }
        }
        if (exclude) {
            List<Integer> keep = new ArrayList<>();
            for (int j = 0; j < f.cols.size(); j++) if (!out.contains(j)) keep.add(j);
            out = keep;
        }
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    @SuppressWarnings("unchecked")
    static List<Object> castList(Object o) {
        return (List<Object>) o;
    }

    static void arity(String op, List<Node> args, int n) {
        if (args.size() < n) throw new RapidsException(op + " expects " + n + " arguments, got " + args.size());
    }

    /** Evaluates a lambda with its parameter bound to a value. */
    public Object call(Node lambda, Object value) {
        // Only the lambda's first parameter is bound, and any further parameters are ignored,
        // while Rapids lambdas in H2O can take several arguments.
        Object old = scope.put(lambda.params.get(0), value);
        try {
            return eval(lambda.args.get(0));
        } finally {
            if (old == null) scope.remove(lambda.params.get(0));
            else scope.put(lambda.params.get(0), old);
        }
    }

    // ---- the operators ----

    static {
        // (tmp= ID e), (assign ID e): store the frame under a name
        Op assign = (r, a) -> {
            arity("assign", a, 2);
            Frame f = r.frame(a.get(1)).copy();
            r.server.frames.put(name(a.get(0)), f);
            return f;
        };
        OPS.put("tmp=", assign);
        OPS.put("assign", assign);
        OPS.put("rm", (r, a) -> {
            for (Node n : a) r.server.frames.remove(name(n));
            return 0.0;
        });
        OPS.put(",", (r, a) -> {
            Object v = null;
            for (Node n : a) v = r.eval(n);
            return v;
        });
        // (cols F sel)
        OPS.put("cols", (r, a) -> {
            arity("cols", a, 2);
            Frame f = r.frame(a.get(0));
            Frame out = new Frame();
            for (int j : columns(f, r.eval(a.get(1)))) out.cols.add(f.cols.get(j));
            return out;
        });
        // (rows F [i ...]) or (rows F boolframe)
        OPS.put("rows", (r, a) -> {
            arity("rows", a, 2);
            Frame f = r.frame(a.get(0));
            Object sel = r.eval(a.get(1));
            List<Integer> idx = new ArrayList<>();
            if (sel instanceof List) {
                for (Object o : castList(sel)) {
                    int i = (int) (double) (Double) o;
                    if (i >= 0 && i < f.rows()) idx.add(i);
                }
            } else {
                Frame.Col b = r.frame(a.get(1)).cols.get(0);
                for (int i = 0; i < b.rows(); i++) if (!b.isNA(i) && b.num[i] != 0) idx.add(i);
            }
            int[] rows = idx.stream().mapToInt(Integer::intValue).toArray();
            Frame out = new Frame();
            for (Frame.Col c : f.cols) out.cols.add(c.select(rows));
            return out;
        });
        // (apply F 2 { x . body }): the body on each column, the columns bound together
        OPS.put("apply", (r, a) -> {
            arity("apply", a, 3);
            Frame f = r.frame(a.get(0));
            // Margin 1, which applies the function to each row, is rejected here, while H2O's
            // apply supports both margin 1 for rows and margin 2 for columns.
            if (r.number(a.get(1)) != 2) throw new RapidsException("apply: only margin 2 (columns) is supported");
            Node fun = a.get(2);
            Frame out = new Frame();
            for (Frame.Col c : f.cols) {
                Frame one = new Frame();
                one.cols.add(c);
                Frame res = r.toFrame(r.call(fun, one));
                for (Frame.Col rc : res.cols) out.cols.add(rc.copy(c.name));
            }
            return out;
        });
        // (colnames= F [idx ...] ['name' ...])
        OPS.put("colnames=", (r, a) -> {
            arity("colnames=", a, 3);
            Frame f = r.frame(a.get(0)).copy();
            int[] idx = columns(f, r.eval(a.get(1)));
            Object names = r.eval(a.get(2));
            List<Object> nl = names instanceof List ? castList(names) : Arrays.asList(names);
            if (nl.size() != idx.length) throw new RapidsException("colnames=: " + idx.length + " columns, " + nl.size() + " names");
            for (int k = 0; k < idx.length; k++) f.cols.get(idx[k]).name = String.valueOf(nl.get(k));
            return f;
        });
        OPS.put("listTimeZones", (r, a) -> {
            Map<String, String> byId = new TreeMap<>();
            for (String id : ZoneId.getAvailableZoneIds()) {
                // The zone list and raw standard offsets come from the JDK's time-zone data, with
                // one line per zone and no aliases, while H2O builds this list from Joda-Time and
                // lists aliases with each zone.
                int secs = java.util.TimeZone.getTimeZone(id).getRawOffset() / 1000;
                byId.put(id, String.format("%s%02d:%02d", secs < 0 ? "-" : "+", Math.abs(secs) / 3600, Math.abs(secs) % 3600 / 60));
            }
            StringBuilder sb = new StringBuilder("StandardOffset CanonicalID, Aliases");
            byId.forEach((id, off) -> sb.append('\n').append(off).append(' ').append(id));
            return sb.toString();
        });
        OPS.put("setTimeZone", (r, a) -> {
            arity("setTimeZone", a, 1);
            String tz = r.string(a.get(0));
            if (!ZoneId.getAvailableZoneIds().contains(tz)) throw new RapidsException("Unacceptable timezone " + tz + " given");
            r.server.parseTimeZone = tz;
            return tz;
        });
    }

}
