/*
 * Decides how many worker threads an import may use and how long each batch read may run. getProcs
 * returns the smallest of several caps: the caller's limit, MAX_PROCS, a Mac-specific cap, a saved
 * preference, and the processor count the host reports.
 */
package com.fendanex.plugins.imports;

import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.util.Preference;

class ImportDelimitedUtil {

    final static int MAX_PROCS = 4;  
    final static int MAX_APPLE_SILICON = 4; 
    final static int MAX_APPLE_INTEL = 4;
    
    static int getProcs() { return getProcs(MAX_PROCS); }
    static int getProcs(int limit) {
        int platformLimit = limit;
        String mach = Macro.getGlobalSafe("c(machine_type)");
        if (mach.startsWith("Mac")) {
            if (mach.contains("Apple Silicon")) {
                platformLimit = Math.min(MAX_APPLE_SILICON, limit);
            } else {
                platformLimit = Math.min(MAX_APPLE_INTEL, limit);
            }
        }

        String sPrefMaxProcs = Preference.getSavedPref("import_delimited", "mp_max_procs", "");
        if (!sPrefMaxProcs.isEmpty()) {
            try {
                int n = Integer.parseInt(sPrefMaxProcs);
                // A valid preference replaces the Mac cap rather than adding to it. The overall
                // minimum below still applies MAX_PROCS and limit.
                platformLimit = Math.min(limit, n);
            } catch (Exception e) {
                SFIToolkit.errorln("mp_max_procs preference invalid");
            }
        }

        int overallLimit = Math.min(platformLimit, Math.min(MAX_PROCS, limit));

        int procs = 1;
        try {
            int cProcs = Integer.parseInt(Macro.getGlobal("c(processors)"));
            procs = cProcs;
        } catch (Exception e) {
            /** Worst case is we will just have one proc. 
                We should still try to proceed, since this limit is only used for optimization. 
            **/
            SFIToolkit.errorln("An error occurred while parsing processor info; will continue using 1 processor.");
            SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n");
        }

        // If the processor count can't be parsed, procs stays 1, so the result is 1 whatever the
        // other limits are.
        return Math.min(procs, overallLimit);
    }

    static int getProcDurationLimit(int procs) {
        //in nanoseconds
        return 200000 * procs;
    }
}
