// Stand-in for the host program Fendanex: host matrices, kept by name; `return matrix` moves one into r().
package com.fendanex.sfi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Matrix {

    static final Map<String, double[][]> matrices = new ConcurrentHashMap<>();
    static final Map<String, double[][]> rMatrices = new ConcurrentHashMap<>();

    public static int createMatrix(String name, int rows, int cols, double init) {
        if (rows < 1 || cols < 1) return 198;
        double[][] m = new double[rows][cols];
        for (double[] row : m) java.util.Arrays.fill(row, init);
        matrices.put(name, m);
        return 0;
    }

    /** Stores a value at 0-based (row, col). */
    public static int storeMatrixAt(String name, int row, int col, double value) {
        double[][] m = matrices.get(name);
        if (m == null) return 111;
        if (row < 0 || row >= m.length || col < 0 || col >= m[0].length) return 503;
        m[row][col] = value;
        return 0;
    }

    /** The host's `return matrix NAME = MATNAME`: moves the matrix into r(NAME). */
    public static int returnMatrix(String rname, String name) {
        double[][] m = matrices.remove(name);
        if (m == null) return 111;
        rMatrices.put(rname, m);
        return 0;
    }

    /** r(NAME), or null. */
    public static double[][] getRMatrix(String rname) {
        return rMatrices.get(rname);
    }

    public static void clearR() {
        rMatrices.clear();
    }
}
