/*
 * Per-process settings copied from a TaskInfo, where empty prefixes keep the defaults.
 * task.startPrefix must be non-null, while donePrefix may be null.
 */
package com.fendanex.plugins.process;

class JobInfo { String exe;
                String label;
                boolean silent = false;
                String startPrefix="starting - ";
                String donePrefix="     ...   ";
                public JobInfo(TaskInfo task) {
                    silent = task.silent;
                    if (!task.startPrefix.isEmpty()) startPrefix=task.startPrefix;
                    if (task.donePrefix != null && !task.donePrefix.isEmpty()) donePrefix=task.donePrefix;
                }
}
