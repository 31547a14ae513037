/*
 * Entry points that read options from local macros and run external programs, either as parallel
 * batches or as one command polled for a break.
 */
package com.fendanex.plugins.process;

import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TaskManager {
    public static int repeatTask(String[] args) {
        int procs = getIntOpt("TM_PROC", 1);
        String binary = Macro.getLocalSafe("TM_BIN");
        // Any non-empty TM_USE_LABELS turns labels on. args then alternate command and label, so
        // {a, A, b, B} gives tasks a, b and labels A, B, and args must come in pairs.
        boolean parseLabels = "".compareTo(Macro.getLocalSafe("TM_USE_LABELS")) != 0;
        boolean silent = "".compareTo(Macro.getLocalSafe("TM_SILENT")) != 0;
        String startPrefix = Macro.getLocalSafe("TM_STARTPREFIX");
        String donePrefix = Macro.getLocalSafe("TM_DONEPREFIX");
        List<String> taskList = new ArrayList<>();
        List<String> labelList = new ArrayList<>();
        for ( int i = 0;i<args.length;i++) {
            taskList.add(args[i]);
            if (parseLabels) labelList.add(args[++i]);
        }
        String[] tasks = taskList.toArray(new String[taskList.size()]);
        String[] labels = labelList.toArray(new String[labelList.size()]);

        TaskInfo t = new TaskInfo(tasks,binary,procs);
        t.silent=silent;t.labels=labels; t.startPrefix=startPrefix; t.donePrefix=donePrefix;
        return CallableTask.doTasks(t);
    }
    /**
     * Runs args[0] and checks for a break every 100 ms, destroying the process when the poll
     * returns nonzero. Returns the last poll code; start or wait errors are printed, not thrown.
     */
    public static int shell(String[] args) {
        Process p = null;
        int rc=0;
        try {
            p = Runtime.getRuntime().exec(args[0]);
            while (p.isAlive()) {
                rc = SFIToolkit.pollnow(); if (rc != 0) p.destroy();
                p.waitFor(100 , TimeUnit.MILLISECONDS);
            }
        } catch (IOException e) {SFIToolkit.errorln(SFIToolkit.stackTraceToString(e));} catch (InterruptedException e) {SFIToolkit.errorln(SFIToolkit.stackTraceToString(e));}
        return rc;
    }
    private static int getIntOpt(String s, int opt) {
        String macro = Macro.getLocalSafe(s);
        int i = opt;
        // Empty or non-numeric macro text keeps the default.
        try { i = Integer.parseInt(macro); } catch (NumberFormatException e) {}
        return i;
    }
}
