// Stand-in for the host program Fendanex: the dataset in memory. Variables and observations are
// 1-based; type codes 1 byte, 2 int, 3 long, 4 float, 5 double, 100 str#, 101 strL. Every member
// locks the dataset, so that import workers may store while another thread grows it.
package com.fendanex.sfi;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Each Var keeps its cells in an array that can be longer than obs, the logical count of
 * observations, because setObsTotal grows arrays by doubling and clears cells past a lower total.
 * storeNum and storeStr check the variable's type and promote or widen it as needed; the Fast
 * variants skip the type checks, though storeNumFast still rounds float values. A strL cell is
 * filled in order: allocateStrL resets the cell and the connector, writeBytes appends up to the
 * given size, and readBytes reads from the connector's position. Failures come back as return
 * codes: 111 for an unknown variable, 110 for a name in use, 109 for a type mismatch and 198 for a
 * bad observation or argument. The reader stores the call's varlist and range with setParsed, and
 * the getParsed methods read them back, with an end below 1 meaning the last observation.
 */
public class Data {

    static final int MAX_STR = 2045;
    static final int MAX_VARS = 5000;
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    /** One variable: its cells are Double, String or byte[] (a binary strL). */
    public static class Var {
        public String name;
        public int type;
        public int width;
        public String format;
        public String label = "";
        Object[] cells;

        Var(String name, int type, int width) {
            this.name = name;
            this.type = type;
            this.width = width;
            this.format = defaultFormat(type, width);
            this.cells = new Object[(int) obs];
        }
    }

    private static final List<Var> vars = new ArrayList<>();
    private static long obs = 0;
    private static int[] parsedVars = new int[0];
    private static long parsedIn1 = 1, parsedIn2 = 0;

    static String defaultFormat(int type, int width) {
        switch (type) {
            case 1: case 2: return "%8.0g";
            case 3: return "%12.0g";
            case 4: return "%9.0g";
            case 5: return "%10.0g";
            default: return "%" + Math.max(9, Math.min(width, 2045)) + "s";
        }
    }

    // ---- the reader's side: clear, list, and the parsed varlist and range of a javacall ----

    public static synchronized void clear() {
        vars.clear();
        obs = 0;
    }

    public static synchronized List<Var> getVars() {
        return new ArrayList<>(vars);
    }

    public static synchronized void setParsed(int[] varIndexes, long in1, long in2) {
        parsedVars = varIndexes;
        parsedIn1 = in1;
        parsedIn2 = in2;
    }

    // ---- variables ----

    private static synchronized int addVar(String name, int type, int width) {
        if (!SFIToolkit.isValidVariableName(name)) return 198;
        if (getVarIndex(name) > 0) return 110;
        if (vars.size() >= MAX_VARS) return 900;
        vars.add(new Var(name, type, width));
        return 0;
    }

    public static int addVarByte(String name) { return addVar(name, 1, 0); }
    public static int addVarInt(String name) { return addVar(name, 2, 0); }
    public static int addVarLong(String name) { return addVar(name, 3, 0); }
    public static int addVarFloat(String name) { return addVar(name, 4, 0); }
    public static int addVarDouble(String name) { return addVar(name, 5, 0); }

    public static int addVarStr(String name, int length) {
        return addVar(name, 100, Math.max(1, Math.min(length, MAX_STR)));
    }

    public static int addVarStrL(String name) { return addVar(name, 101, 0); }

    public static synchronized int dropVar(int var) {
        if (var < 1 || var > vars.size()) return 111;
        vars.remove(var - 1);
        return 0;
    }

    public static synchronized int renameVar(int var, String name) {
        if (var < 1 || var > vars.size()) return 111;
        if (!SFIToolkit.isValidVariableName(name)) return 198;
        int other = getVarIndex(name);
        if (other > 0 && other != var) return 110;
        vars.get(var - 1).name = name;
        return 0;
    }

    public static synchronized int getVarCount() { return vars.size(); }

    public static synchronized int getVarIndex(String name) {
        for (int i = 0; i < vars.size(); i++)
            if (vars.get(i).name.equals(name)) return i + 1;
        return 0;
    }

    private static Var var(int var) {
        return var >= 1 && var <= vars.size() ? vars.get(var - 1) : null;
    }

    public static synchronized String getVarName(int var) {
        Var v = var(var);
        return v == null ? null : v.name;
    }

    public static synchronized int getType(int var) {
        Var v = var(var);
        return v == null ? -1 : v.type;
    }

    public static synchronized String getVarFormat(int var) {
        Var v = var(var);
        return v == null ? null : v.format;
    }

    /** Sets the display format; 120 (invalid %format) when a %w.d format has no room for its digits. */
    public static synchronized int setVarFormat(int var, String format) {
        Var v = var(var);
        if (v == null) return 111;
        java.util.regex.Matcher m = Pattern.compile("%-?(\\d+)\\.(\\d+)[fge]c?").matcher(format);
        if (m.matches() && Integer.parseInt(m.group(2)) >= Integer.parseInt(m.group(1))) return 120;
        v.format = format;
        return 0;
    }

    public static synchronized int setVarLabel(int var, String label) {
        Var v = var(var);
        if (v == null) return 111;
        v.label = label == null ? "" : label;
        return 0;
    }

    public static synchronized boolean isVarTypeString(int var) {
        Var v = var(var);
        return v != null && v.type >= 100;
    }

    public static synchronized boolean isVarTypeStrL(int var) {
        Var v = var(var);
        return v != null && v.type == 101;
    }

    public static synchronized int getStrVarWidth(int var) {
        Var v = var(var);
        return v == null || v.type != 100 ? 0 : v.width;
    }

    // ---- observations ----

    public static synchronized long getObsTotal() { return obs; }

    public static synchronized int setObsTotal(long total) {
        if (total < 0) return 198;
        for (Var v : vars) {
            // grow by doubling: importers add observations a few at a time
            if (total > v.cells.length) v.cells = Arrays.copyOf(v.cells, (int) Math.max(total, Math.min(2L * v.cells.length, Integer.MAX_VALUE - 8)));
            else if (total < obs) Arrays.fill(v.cells, (int) total, (int) obs, null);
        }
        obs = total;
        return 0;
    }

    private static boolean inRange(Var v, long ob) {
        return v != null && ob >= 1 && ob <= obs;
    }

    public static synchronized double getNum(int var, long ob) {
        Var v = var(var);
        if (!inRange(v, ob) || v.type >= 100) return Missing.getValue();
        Object c = v.cells[(int) ob - 1];
        return c instanceof Double ? (Double) c : Missing.getValue();
    }

    public static synchronized String getStr(int var, long ob) {
        Var v = var(var);
        if (!inRange(v, ob) || v.type < 100) return null;
        Object c = v.cells[(int) ob - 1];
        if (c instanceof byte[]) return new String((byte[]) c, StandardCharsets.UTF_8);
        return c == null ? "" : (String) c;
    }

    static boolean fits(int type, double value) {
        if (Missing.isMissing(value)) return true;
        boolean integer = value == Math.rint(value);
        switch (type) {
            case 1: return integer && value >= -127 && value <= 100;
            case 2: return integer && value >= -32767 && value <= 32740;
            case 3: return integer && value >= -2147483647 && value <= 2147483620;
            case 4: return (double) (float) value == value;
            default: return true;
        }
    }

    /** Stores a value, promoting the variable's type when the value does not fit. */
    public static synchronized int storeNum(int var, long ob, double value) {
        Var v = var(var);
        if (!inRange(v, ob)) return 198;
        if (v.type >= 100) return 109;
        while (!fits(v.type, value)) {
            v.type = v.type == 3 ? 5 : v.type + 1;
            v.format = defaultFormat(v.type, 0);
        }
        v.cells[(int) ob - 1] = value;
        return 0;
    }

    public static synchronized int storeNumFast(int var, long ob, double value) {
        Var v = var(var);
        if (!inRange(v, ob)) return 198;
        v.cells[(int) ob - 1] = v.type == 4 && !Missing.isMissing(value) ? (double) (float) value : value;
        return 0;
    }

    /** Stores a string, widening a str# variable (or making it a strL) when it is too narrow. */
    public static synchronized int storeStr(int var, long ob, String value) {
        Var v = var(var);
        if (!inRange(v, ob)) return 198;
        if (v.type < 100) return 109;
        if (value == null) value = "";
        int len = value.getBytes(StandardCharsets.UTF_8).length;
        if (v.type == 100 && len > v.width) {
            if (len > MAX_STR) v.type = 101;
            else v.width = len;
            v.format = defaultFormat(v.type, v.width);
        }
        v.cells[(int) ob - 1] = value;
        return 0;
    }

    public static synchronized int storeStrfFast(int var, long ob, String value) {
        Var v = var(var);
        if (!inRange(v, ob)) return 198;
        v.cells[(int) ob - 1] = value;
        return 0;
    }

    // ---- strL cells through a StrLConnector ----

    public static synchronized int allocateStrL(StrLConnector sc, long size, boolean binary) {
        Var v = var(sc.var);
        if (!inRange(v, sc.obs) || v.type != 101) return 198;
        v.cells[(int) sc.obs - 1] = binary ? new byte[0] : "";
        sc.binary = binary;
        sc.position = 0;
        sc.size = size;
        return 0;
    }

    /** Appends bytes to the cell, up to the size given to allocateStrL. */
    public static synchronized int writeBytes(StrLConnector sc, byte[] bytes) {
        Var v = var(sc.var);
        if (!inRange(v, sc.obs)) return 198;
        byte[] old = cellBytes(v.cells[(int) sc.obs - 1]);
        int n = sc.size < 0 ? bytes.length : (int) Math.max(0, Math.min(bytes.length, sc.size - old.length));
        byte[] all = new byte[old.length + n];
        System.arraycopy(old, 0, all, 0, old.length);
        System.arraycopy(bytes, 0, all, old.length, n);
        v.cells[(int) sc.obs - 1] = sc.binary ? all : new String(all, StandardCharsets.UTF_8);
        return 0;
    }

    /** Reads the next bytes of the cell into {@code buf}: the count read, -1 at the end. */
    public static synchronized int readBytes(StrLConnector sc, byte[] buf) {
        byte[] cell = sc.cellBytes();
        if (sc.position >= cell.length) return -1;
        int n = (int) Math.min(buf.length, cell.length - sc.position);
        System.arraycopy(cell, (int) sc.position, buf, 0, n);
        sc.position += n;
        return n;
    }

    static byte[] cellBytes(Object cell) {
        if (cell instanceof byte[]) return (byte[]) cell;
        return cell == null ? new byte[0] : ((String) cell).getBytes(StandardCharsets.UTF_8);
    }

    static synchronized Object cell(int var, long ob) {
        Var v = var(var);
        return inRange(v, ob) ? v.cells[(int) ob - 1] : null;
    }

    // ---- the varlist and range of the javacall ----

    public static synchronized int getParsedVarCount() { return parsedVars.length; }

    public static synchronized int mapParsedVarIndex(int i) {
        return i >= 1 && i <= parsedVars.length ? parsedVars[i - 1] : 0;
    }

    public static synchronized long getObsParsedIn1() { return parsedIn1; }

    public static synchronized long getObsParsedIn2() { return parsedIn2 < 1 ? obs : parsedIn2; }

    public static boolean isParsedIfTrue(long ob) { return true; }

    // ---- helpers on values and names ----

    public static int getBestType(double value) {
        for (int t = 1; t < 5; t++)
            if (fits(t, value)) return t;
        return 5;
    }

    public static int getMaxStrLength() { return MAX_STR; }

    public static int getMaxVars() { return MAX_VARS; }

    /** The host's real(): missing for "." and ".a" to ".z", null when the text is not a number. */
    public static Double getRealOfString(String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.isEmpty() || s.equals(".")) return Missing.getValue();
        if (Missing.parseIsMissing(s)) return Missing.getValue(Missing.Extended.valueOf(s.substring(1)));
        if (!NUMBER.matcher(s).matches()) return null;
        return Double.valueOf(s);
    }

    /** A valid variable name made from {@code s} without its other characters, or null when none is left. */
    public static String makeVarName(String s, boolean retainCase) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray())
            if (c < 128 && Character.isLetterOrDigit(c) || c == '_') sb.append(c);
        String name = sb.toString();
        if (name.isEmpty()) return null;
        if (Character.isDigit(name.charAt(0))) name = "_" + name;
        if (name.length() > 32) name = name.substring(0, 32);
        if (!retainCase) name = name.toLowerCase();
        return SFIToolkit.isValidVariableName(name) ? name : null;
    }

    public static boolean isValueMissing(double value) {
        return Missing.isMissing(value);
    }
}
