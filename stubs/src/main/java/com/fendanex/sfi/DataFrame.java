// Stand-in for the host program Fendanex: named data frames beside the dataset in memory.
// Variables and observations are 1-based; type codes 3 long and 101 strL (the ones callers add).
package com.fendanex.sfi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataFrame {

    /** One frame: its variables, each a name, a type, a format and its cells. */
    public static class Frame {
        public final List<Data.Var> vars = new ArrayList<>();
        public long obs = 0;
    }

    private static final Map<String, Frame> frames = new TreeMap<>();

    private static Frame frame(String name) {
        return name == null ? null : frames.get(name);
    }

    /** The frame itself (for the reader's `frame NAME: list`), or null. */
    public static synchronized Frame get(String name) {
        return frame(name);
    }

    /**
     * Stores any text as the format in this stub, with no check, and returns 0 for any variable it
     * finds; the host checks the format and returns a non-zero code when it is not valid.
     */
    public static synchronized int allocate(String name) {
        if (!SFIToolkit.isValidName(name)) return 198;
        if (frames.containsKey(name)) return 110;
        frames.put(name, new Frame());
        return 0;
    }

    public static synchronized int free(String name) {
        return frames.remove(name) == null ? 111 : 0;
    }

    private static int addVar(String name, String var, int type) {
        Frame f = frame(name);
        if (f == null) return 111;
        if (!SFIToolkit.isValidVariableName(var)) return 198;
        for (Data.Var v : f.vars)
            if (v.name.equals(var)) return 110;
        if (f.vars.size() >= Data.MAX_VARS) return 900;
        Data.Var v = new Data.Var(var, type, 0);
        v.cells = new Object[(int) f.obs];
        f.vars.add(v);
        return 0;
    }

    public static synchronized int addVarLong(String name, String var) { return addVar(name, var, 3); }

    public static synchronized int addVarStrL(String name, String var) { return addVar(name, var, 101); }

    public static synchronized int getVarCount(String name) {
        Frame f = frame(name);
        return f == null ? 0 : f.vars.size();
    }

    private static Data.Var var(String name, int var) {
        Frame f = frame(name);
        return f != null && var >= 1 && var <= f.vars.size() ? f.vars.get(var - 1) : null;
    }

    public static synchronized String getVarName(String name, int var) {
        Data.Var v = var(name, var);
        return v == null ? null : v.name;
    }

    public static synchronized boolean isVarTypeString(String name, int var) {
        Data.Var v = var(name, var);
        return v != null && v.type >= 100;
    }

    public static synchronized int setVarFormat(String name, int var, String format) {
        Data.Var v = var(name, var);
        if (v == null) return 111;
        v.format = format;
        return 0;
    }

    public static synchronized long getObsTotal(String name) {
        Frame f = frame(name);
        return f == null ? 0 : f.obs;
    }

    public static synchronized int setObsTotal(String name, long total) {
        Frame f = frame(name);
        if (f == null) return 111;
        if (total < 0) return 198;
        for (Data.Var v : f.vars) {
            Object[] cells = new Object[(int) total];
            System.arraycopy(v.cells, 0, cells, 0, (int) Math.min(total, v.cells.length));
            v.cells = cells;
        }
        f.obs = total;
        return 0;
    }

    private static boolean inRange(String name, long ob) {
        return ob >= 1 && ob <= frame(name).obs;
    }

    public static synchronized double getNum(String name, int var, long ob) {
        Data.Var v = var(name, var);
        if (v == null || v.type >= 100 || !inRange(name, ob)) return Missing.getValue();
        Object c = v.cells[(int) ob - 1];
        return c instanceof Double ? (Double) c : Missing.getValue();
    }

    public static synchronized String getStr(String name, int var, long ob) {
        Data.Var v = var(name, var);
        if (v == null || v.type < 100 || !inRange(name, ob)) return null;
        Object c = v.cells[(int) ob - 1];
        return c == null ? "" : (String) c;
    }

    public static synchronized int storeNum(String name, int var, long ob, double value) {
        Data.Var v = var(name, var);
        if (v == null || !inRange(name, ob)) return 198;
        if (v.type >= 100) return 109;
        v.cells[(int) ob - 1] = value;
        return 0;
    }

    public static synchronized int storeStr(String name, int var, long ob, String value) {
        Data.Var v = var(name, var);
        if (v == null || !inRange(name, ob)) return 198;
        if (v.type < 100) return 109;
        v.cells[(int) ob - 1] = value == null ? "" : value;
        return 0;
    }
}
