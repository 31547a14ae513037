// Stand-in for the host program Fendanex: its `set NAME value[, permanently]` command. The value becomes the
// c() setting NAME; with permanently it is also saved as a preference (section set_w), which outlives the session.
package com.fendanex;

import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.util.Preference;

public class SetCommand {

    public static int set(String rest) {
        String[] parts = Fendanex.splitOptions(rest);
        String opts = parts[1].trim();
        boolean permanently = !opts.isEmpty();
        if (permanently && (opts.length() < 4 || !"permanently".startsWith(opts))) {
            SFIToolkit.errorln("option " + opts + " not allowed");
            return 198;
        }
        String[] w = parts[0].trim().split("\\s+", 2);
        if (w[0].isEmpty()) return 198;
        String value = w.length < 2 ? "" : Fendanex.unquote(w[1]);
        if (value.isEmpty()) Fendanex.state().settings.remove(w[0]);
        else Fendanex.state().settings.put(w[0], value);
        if (permanently) Preference.setSavedPref("set_w", w[0], value);
        return 0;
    }
}
