/*
 * Passed to a listener, which fills command or calls abort().
 */
package com.fendanex.plugins.ui;

public class CommandEvent {
    public String command;
    public boolean bExecute;
    public boolean bAbort;

    public void abort() {
        bAbort = true;
    }
}
