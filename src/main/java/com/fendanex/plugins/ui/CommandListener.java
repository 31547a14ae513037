/*
 * Callback through which ActionPanel buttons get the command to run or copy.
 */
package com.fendanex.plugins.ui;

public interface CommandListener {
    void onCommand(CommandEvent e);
}
