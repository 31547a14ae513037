package com.fendanex.plugins.imports;

/**
 * Specialized exception to indicate the use of strict data mode
 * and an embedded end of line was encountered.
 */
public class BindStrictRowCountException extends Exception {

    private static final String defaultMsg = "Unmatched quote exceeded %d lines while processing data";
    private static final String formatMsg  = "Unmatched quote exceeded %d lines while processing row %d";

    public BindStrictRowCountException(long limit, long row) {
        super(formatMsg(limit, row));
    }

    private static String formatMsg(long limit, long row) {
        String msg = defaultMsg;
        // Any negative row means the row is unknown and gives the message with only the limit; row
        // zero and above are named.
        if (row > -1)
            msg = String.format(formatMsg, limit, row);
        else
            msg = String.format(defaultMsg, limit);
        return msg;
    }
}
