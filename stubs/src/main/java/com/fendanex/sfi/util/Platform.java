// Stand-in for the host program Fendanex: which operating system the host runs on.
package com.fendanex.sfi.util;

public class Platform {

    private static final String OS = System.getProperty("os.name").toLowerCase();

    public static boolean isWindows() { return OS.startsWith("windows"); }
    public static boolean isMac() { return OS.startsWith("mac"); }
    public static boolean isUnix() { return !isWindows() && !isMac(); }
    public static boolean isSolaris() { return OS.contains("sunos") || OS.contains("solaris"); }
}
