// Stand-in for the host program Fendanex: value labels (named value-to-text maps) and the label
// each variable carries.
package com.fendanex.sfi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ValueLabel {

    static final Map<String, Map<LabelValue, String>> labels = new ConcurrentHashMap<>();
    static final Map<String, String> varLabels = new ConcurrentHashMap<>();

    /** The value label that variable {@code var} carries, or "" if none. */
    public static String getVarValueLabel(int var) {
        String name = Data.getVarName(var);
        return name == null ? "" : varLabels.getOrDefault(name, "");
    }

    /** Puts the value label {@code lbl}'s entries into {@code into} and returns it. */
    public static Map<LabelValue, String> getValueLabels(String lbl, Map<LabelValue, String> into) {
        Map<LabelValue, String> m = labels.get(lbl);
        if (m != null) into.putAll(m);
        return into;
    }
}
