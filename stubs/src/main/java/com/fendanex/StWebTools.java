// Stand-in for the host program Fendanex: web tools; the proxy settings come from the c() settings.
package com.fendanex;

import com.fendanex.sfi.SFIToolkit;

public class StWebTools {

    public static void loadStataProxySettings() {
        SFIToolkit.loadStataProxySettings();
    }
}
