/*
 * Settings shared by every command in one batch; labels, prefixes and silent are set after
 * construction.
 */
package com.fendanex.plugins.process;

public class TaskInfo {
    String[] exe;
    String[] labels;
    String exeName;
    int procs;
    String startPrefix;
    String donePrefix;
    boolean silent = false;
    public TaskInfo(String[] args, String exeName, int parallelTasks) {
        exe = args;
        this.exeName = exeName;
        procs = parallelTasks;
    }
}
