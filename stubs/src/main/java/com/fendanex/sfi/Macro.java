// Stand-in for the host program Fendanex: macros. Type 2 is return(), 3 is r(), 5 is c().
package com.fendanex.sfi;

import com.fendanex.Fendanex;

public class Macro {

    public static String getLocal(String name) {
        return Fendanex.state().locals.get(name);
    }

    public static String getLocalSafe(String name) {
        String v = getLocal(name);
        return v == null ? "" : v;
    }

    /**
     * Always returns 0 in this stub and stores any name, even one that is not a valid macro name;
     * the host returns a non-zero code when it cannot set the macro.
     */
    public static int setLocal(String name, String value) {
        Fendanex.state().locals.put(name, value);
        return 0;
    }

    /** A global, or "c(name)" for a c() setting. */
    public static String getGlobal(String name) {
        if (name.startsWith("c(") && name.endsWith(")"))
            return Fendanex.state().settings.get(name.substring(2, name.length() - 1));
        return Fendanex.state().globals.get(name);
    }

    public static String getGlobal(String name, int type) {
        switch (type) {
            case 2: return Fendanex.state().returnMacros.get(name);
            case 3: return Fendanex.state().rMacros.get(name);
            case 5: return Fendanex.state().settings.get(name);
            default: return getGlobal(name);
        }
    }

    public static String getGlobalSafe(String name) {
        String v = getGlobal(name);
        return v == null ? "" : v;
    }

    public static String getGlobalSafe(String name, int type) {
        String v = getGlobal(name, type);
        return v == null ? "" : v;
    }

    public static int setGlobal(String name, String value) {
        Fendanex.state().globals.put(name, value);
        return 0;
    }

    public static int setGlobal(String name, String value, int type) {
        switch (type) {
            case 2: Fendanex.state().returnMacros.put(name, value); return 0;
            case 3: Fendanex.state().rMacros.put(name, value); return 0;
            default: return setGlobal(name, value);
        }
    }
}
