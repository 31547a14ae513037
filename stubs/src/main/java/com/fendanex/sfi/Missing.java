// Stand-in for the host program Fendanex: the host's missing values. System missing is a large
// finite sentinel; .a to .z follow it, so that any value at or above the sentinel is missing.
package com.fendanex.sfi;

public class Missing {

    public enum Extended { a, b, c, d, e, f, g, h, i, j, k, l, m, n, o, p, q, r, s, t, u, v, w, x, y, z }

    private static final double SYSMISS = Double.longBitsToDouble(0x7fe0000000000000L);

    public static double getValue() {
        return SYSMISS;
    }

    public static double getValue(Extended e) {
        return Double.longBitsToDouble(0x7fe0000000000000L + ((long) (e.ordinal() + 1) << 40));
    }

    public static boolean isMissing(double value) {
        return value >= SYSMISS || Double.isNaN(value);
    }

    /** True when the token is "." or ".a" to ".z". */
    public static boolean parseIsMissing(String s) {
        if (s == null) return false;
        s = s.trim();
        return s.equals(".") || (s.length() == 2 && s.charAt(0) == '.' && s.charAt(1) >= 'a' && s.charAt(1) <= 'z');
    }
}
