// Placeholder, not project code: StJdbc.startLoadGUI names the load screen StJdbcLoadUI, which
// 001_fendanex holds but which is left out of the build until its own issue (the jdbc screens)
// brings it in. Delete this file when 001_fendanex/.../jdbc/StJdbcLoadUI.java is built.
package com.fendanex.plugins.jdbc;

import com.fendanex.sfi.SFIToolkit;

class StJdbcLoadUI {

    static void init(String[] args) {
        SFIToolkit.errorln("the jdbc load screen is not in this build");
    }
}
