package com.fendanex.plugins.imports;

/**
 * Specialized exception to indicate that the file holds more columns
 * than the number of variables allowed.
 */
public class TooManyColumnsException extends Exception {

    private static final String defaultMsg = "no room to add more variables";

    /**
     * Always carries the fixed default message; no constructor takes a custom one.
     */
    public TooManyColumnsException() {
        super(defaultMsg);
    }
}
