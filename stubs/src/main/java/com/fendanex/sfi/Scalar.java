// Stand-in for the host program Fendanex: scalars; type 3 is an r() scalar, type 5 a c() value.
package com.fendanex.sfi;

import com.fendanex.Fendanex;

public class Scalar {

    /**
     * Always returns 0 in this stub, whatever the name; the host returns a non-zero code when it
     * cannot set the scalar.
     */
    public static int setValue(String name, double value, int type) {
        if (type == 3) Fendanex.state().rScalars.put(name, value);
        else Fendanex.state().scalars.put(name, value);
        return 0;
    }

    public static Double getValue(String name) {
        if (name.startsWith("c(") && name.endsWith(")")) {
            String v = Fendanex.state().settings.get(name.substring(2, name.length() - 1));
            try {
                return v == null ? null : Double.valueOf(v);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (name.startsWith("r(") && name.endsWith(")"))
            return Fendanex.state().rScalars.get(name.substring(2, name.length() - 1));
        return Fendanex.state().scalars.get(name);
    }

    public static String getString(String name, int type) {
        return type == 5 ? Fendanex.state().settings.get(name) : null;
    }
}
