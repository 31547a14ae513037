// Stand-in for the host program Fendanex: its `return` command as a plug-in runs it to set r()
// results (return clear, return scalar NAME = VALUE, return [hidden] local NAME "text",
// return matrix NAME = MATNAME).
package com.fendanex;

import com.fendanex.sfi.Matrix;
import com.fendanex.sfi.SFIToolkit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReturnCommand {

    private static final Pattern SCALAR = Pattern.compile("scalar\\s+(\\w+)\\s*=\\s*(\\S+)\\s*");
    private static final Pattern LOCAL = Pattern.compile("(?:hidden\\s+)?local\\s+(\\w+)\\s*(.*)");
    private static final Pattern MATRIX = Pattern.compile("matrix\\s+(\\w+)\\s*=\\s*(\\w+)\\s*");

    public static int run(String rest) {
        rest = rest.trim();
        if (rest.equals("clear")) {
            Fendanex.state().clearResults();
            Matrix.clearR();
            return 0;
        }
        Matcher m = SCALAR.matcher(rest);
        if (m.matches()) {
            try {
                Fendanex.state().rScalars.put(m.group(1), Double.valueOf(m.group(2)));
                return 0;
            } catch (NumberFormatException e) {
                SFIToolkit.errorln(m.group(2) + " invalid name");
                return 198;
            }
        }
        m = LOCAL.matcher(rest);
        if (m.matches()) {
            Fendanex.state().rMacros.put(m.group(1), Fendanex.unquote(m.group(2)));
            return 0;
        }
        m = MATRIX.matcher(rest);
        if (m.matches()) {
            int rc = Matrix.returnMatrix(m.group(1), m.group(2));
            if (rc != 0) SFIToolkit.errorln("matrix " + m.group(2) + " not found");
            return rc;
        }
        SFIToolkit.errorln("invalid syntax");
        return 198;
    }
}
