/*
 * Wraps a string in a brace-delimited tag named after the chosen output type; for example, RESULT
 * turns "42" into "{result:42}".
 */
package com.fendanex.plugins;

public enum SmclType {
    RESULT, TEXT, ERROR, INPUT;

    /**
     * A null type throws NullPointerException at the switch, and s is inserted unchanged, with no
     * escaping of braces.
     */
    public static String wrap(String s, SmclType type) {
        switch (type) {
            case RESULT:
                return String.format("{result:%s}", s);
            case TEXT:
                return String.format("{text:%s}", s);
            case ERROR:
                return String.format("{error:%s}", s);
            case INPUT:
                return String.format("{input:%s}", s);
            default:
                return s;
        }
    }
}
