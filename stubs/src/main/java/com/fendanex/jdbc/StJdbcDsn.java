// Stand-in for the host program Fendanex: one data source name of the session, as `jdbc add` stores
// it. GetDsnArray gives its settings, always the same array: [0] name, [1] jar as given, [2] driver
// class, [3] URL, [4] user, [5] password, [6] connection properties ("k:v;k:v", "" for none), [7] the
// jar's full path.
package com.fendanex.jdbc;

public class StJdbcDsn {

    private final String[] dsn;

    public StJdbcDsn(String name, String jar, String driverClass, String url, String user, String password,
            String connProps, String jarPath) {
        dsn = new String[] { name, jar, driverClass, url, user, password, connProps, jarPath };
    }

    public String[] GetDsnArray() {
        return dsn;
    }
}
