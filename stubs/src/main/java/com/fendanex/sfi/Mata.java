// Stand-in for the host program Fendanex: Mata string matrices (set by the reader's `mata NAME = (...)`).
package com.fendanex.sfi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Mata {

    private static final Map<String, String[][]> matrices = new ConcurrentHashMap<>();

    /** The reader's `mata NAME = ("a", "b")`: a string column vector. */
    public static void putStringColumn(String name, String[] rows) {
        String[][] m = new String[rows.length][1];
        for (int i = 0; i < rows.length; i++) m[i][0] = rows[i];
        matrices.put(name, m);
    }

    public static long getMataColTotal(String name) {
        String[][] m = matrices.get(name);
        return m == null ? -1 : (m.length == 0 ? 1 : m[0].length);
    }

    public static long getMataRowTotal(String name) {
        String[][] m = matrices.get(name);
        return m == null ? -1 : m.length;
    }

    public static String getMataStringAt(String name, long row, long col) {
        String[][] m = matrices.get(name);
        return m == null ? null : m[(int) row][(int) col];
    }
}
