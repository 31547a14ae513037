// Stand-in for the host program Fendanex: its `jdbc` command (the host's command layer over the jdbc
// plug-in), for the forms that the jdbc screens hand on:
//   jdbc add NAME, jar(FILE) driverclass(CLASS) url(URL) [user(..) password(..) connprops(k:v;k:v)]
//   jdbc remove NAME
//   jdbc connect NAME
//   jdbc load, table("T") | exec("SQL") [clear allstring rows(#)]
// `jdbc add` keeps the session's data source names (com.fendanex.jdbc.StJdbcDsnUtil), replacing one of
// the same name; the jar is looked for in the working directory, then in the directories of the global
// S_ADO (separated by ";"), as the host looks along its ado-path. `jdbc connect` and `jdbc load` call
// StJdbc as the host does: addDriver, setConnectString with the user and password locals, importResultSet.
package com.fendanex;

import com.fendanex.jdbc.StJdbcDsn;
import com.fendanex.jdbc.StJdbcDsnUtil;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class JdbcCommand {

    /** The reader's `jdbc SUBCOMMAND ...`. */
    public static int jdbc(String rest) {
        String[] parts = Fendanex.splitOptions(rest);
        List<String> w = Fendanex.words(parts[0]);
        String sub = w.isEmpty() ? "" : w.get(0);
        List<String> names = w.subList(Math.min(1, w.size()), w.size());
        Map<String, String> opts = Fendanex.options(parts[1]);
        switch (sub) {
            case "add":
                return names.size() == 1 ? add(names.get(0), opts) : syntaxError();
            case "remove":
                return names.size() == 1 ? remove(names.get(0)) : syntaxError();
            case "connect":
                return names.size() == 1 ? connect(names.get(0)) : syntaxError();
            case "load":
                return names.isEmpty() ? load(opts) : syntaxError();
            default:
                SFIToolkit.errorln("unrecognized command:  jdbc " + sub);
                return 199;
        }
    }

    private static int syntaxError() {
        SFIToolkit.errorln("invalid syntax");
        return 198;
    }

    private static StJdbcDsn find(String name) {
        for (StJdbcDsn dsn : StJdbcDsnUtil.m_dsnList)
            if (dsn.GetDsnArray()[0].equals(name)) return dsn;
        return null;
    }

    private static int add(String name, Map<String, String> opts) {
        for (String required : new String[] { "jar", "driverclass", "url" }) {
            if (opts.get(required) == null || opts.get(required).isEmpty()) {
                SFIToolkit.errorln("option " + required + "() required");
                return 198;
            }
        }
        String jar = opts.get("jar");
        File file = SFIToolkit.resolvePath(jar);
        for (String dir : Macro.getGlobalSafe("S_ADO").split(";")) {
            if (file.isFile() || dir.isBlank()) continue;
            file = new File(SFIToolkit.resolvePath(dir.trim()), jar);
        }
        if (!file.isFile()) {
            SFIToolkit.errorln("file " + jar + " not found along the ado-path");
            return 601;
        }
        StJdbcDsn dsn = new StJdbcDsn(name, jar, opts.get("driverclass"), opts.get("url"), opts.getOrDefault("user", ""),
                opts.getOrDefault("password", ""), opts.getOrDefault("connprops", ""), file.getAbsolutePath());
        StJdbcDsn old = find(name);
        if (old != null) StJdbcDsnUtil.m_dsnList.set(StJdbcDsnUtil.m_dsnList.indexOf(old), dsn);
        else StJdbcDsnUtil.m_dsnList.add(dsn);
        return 0;
    }

    private static int remove(String name) {
        if (!StJdbcDsnUtil.m_dsnList.remove(find(name))) return notFound(name);
        return 0;
    }

    private static int notFound(String name) {
        SFIToolkit.errorln("data source name " + name + " not found");
        return 111;
    }

    private static int connect(String name) {
        StJdbcDsn dsn = find(name);
        if (dsn == null) return notFound(name);
        String[] d = dsn.GetDsnArray();
        int rc = call("addDriver", d[7]);
        if (rc != 0) return rc;
        Macro.setLocal("j_jdbc_username", d[4]);
        Macro.setLocal("j_jdbc_password", d[5]);
        try {
            return d[6].isEmpty() ? call("setConnectString", d[2], d[3]) : call("setConnectString", d[2], d[3], d[6]);
        } finally {
            Fendanex.state().locals.remove("j_jdbc_username");
            Fendanex.state().locals.remove("j_jdbc_password");
        }
    }

    private static int load(Map<String, String> opts) {
        String sql = opts.containsKey("exec") ? opts.get("exec") : opts.containsKey("table") ? "SELECT * FROM " + opts.get("table") : null;
        if (sql == null || sql.isEmpty()) {
            SFIToolkit.errorln("option table() or exec() required");
            return 198;
        }
        if (opts.containsKey("clear")) Data.clear();
        if (Data.getVarCount() > 0) {
            SFIToolkit.errorln("no; dataset in memory has changed since last saved");
            return 4;
        }
        Macro.setLocal("j_jdbc_sql_stmt", sql);
        try {
            return call("importResultSet", opts.getOrDefault("rows", "0"), String.valueOf(opts.containsKey("allstring")), "true", "false");
        } finally {
            Fendanex.state().locals.remove("j_jdbc_sql_stmt");
        }
    }

    /** Calls StJdbc.METHOD(args) through the plug-ins' class loader, as javacall does. */
    private static int call(String method, String... args) {
        String cls = "com.fendanex.plugins.jdbc.StJdbc";
        Fendanex.state().clearResults();
        try {
            Method m = Javacall.loader().loadClass(cls).getMethod(method, String[].class);
            return (Integer) m.invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            SFIToolkit.errorln("Java exception in " + cls + "." + method + ": " + e.getCause());
            SFIToolkit.errorDebug(e.getCause());
            return 5100;
        } catch (ReflectiveOperationException e) {
            SFIToolkit.errorln(e.toString());
            return 5002;
        }
    }
}
