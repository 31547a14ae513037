// Stand-in for the host program Fendanex: characteristics, var[name] = text, attached to variables.
package com.fendanex.sfi;

import java.util.LinkedHashMap;
import java.util.Map;

public class Characteristic {

    private static final Map<String, Map<String, String>> chars = new LinkedHashMap<>();

    public static synchronized int setVariableChar(String var, String name, String value) {
        if (Data.getVarIndex(var) < 1) return 111;
        if (value == null || value.isEmpty()) {
            Map<String, String> m = chars.get(var);
            if (m != null) m.remove(name);
        } else {
            chars.computeIfAbsent(var, k -> new LinkedHashMap<>()).put(name, value);
        }
        return 0;
    }

    /** The reader's {@code char list}: each characteristic of the variables in the dataset. */
    public static synchronized int list() {
        for (Data.Var v : Data.getVars()) {
            Map<String, String> m = chars.get(v.name);
            if (m == null) continue;
            m.forEach((k, val) -> SFIToolkit.displayln(String.format("  %-30s %s", v.name + "[" + k + "]:", val)));
        }
        return 0;
    }
}
