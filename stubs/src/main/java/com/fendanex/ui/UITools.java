// Stand-in for the host program Fendanex: UI tools; execute runs a command through the reader now.
package com.fendanex.ui;

import com.fendanex.Fendanex;

public class UITools {

    public static void execute(String cmd) {
        Fendanex.run(cmd);
    }
}
