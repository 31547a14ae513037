// Stand-in for the host program Fendanex: thrown when a host date value cannot be converted.
package com.fendanex.sfi;

public class SIFDateTimeException extends Exception {
    public SIFDateTimeException(String msg) {
        super(msg);
    }
}
