/*
 * Runs the jdbc plug-in's commands through the host against a live MariaDB test database and
 * checks return codes, printed text, the r() macros and the loaded data. A check that runs once
 * fails the whole class early when the driver jar or the server port is missing. Each test first
 * registers the driver and connection details through connect, then sends SQL through exec or
 * load, both of which pass the statement in a local macro. Because load clears the data first,
 * each load starts from an empty dataset.
 */
package com.fendanex.plugins.jdbc;

import com.fendanex.Fendanex;
import com.fendanex.Host;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.Missing;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The jdbc commands against the MariaDB server that .ci/start-mariadb starts on 127.0.0.1, port
 * FENDANEX_MARIADB_PORT (default 3307), with the driver jar that the build copies to target/jdbc.
 */
class JdbcJobTest {

    /**
     * Prefix for each plug-in call; the method name and its arguments follow it.
     */
    static final String J = "javacall com.fendanex.plugins.jdbc.StJdbc ";
    /**
     * Taken from the environment when set, else 3307.
     */
    static final String PORT = System.getenv().getOrDefault("FENDANEX_MARIADB_PORT", "3307");
    static final String JAR = System.getProperty("fendanex.jdbc.jar", "target/jdbc/mariadb-java-client.jar");

    @BeforeAll
    static void serverIsUp() {
        assertTrue(new File(JAR).isFile(), "driver jar " + JAR + " missing: run mvn process-test-resources");
        try (Socket s = new Socket()) {
            // Only probes the port, with a 2000 ms timeout; no SQL is sent here.
            s.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(PORT)), 2000);
        } catch (Exception e) {
            fail("no MariaDB server on 127.0.0.1:" + PORT + ": start it with .ci/start-mariadb (" + e + ")");
        }
    }

    /**
     * Loads the driver from JAR, sets the user and password as locals, then sets the connect
     * string; the password is a parameter so the errors test can force a failed login.
     */
    static void connect(String password) {
        Host.run(J + "addDriver, args(" + JAR + ")", "local j_jdbc_username fendanex", "local j_jdbc_password " + password,
                J + "setConnectString, args(org.mariadb.jdbc.Driver jdbc:mariadb://127.0.0.1:" + PORT + "/fendanex_test)");
        assertEquals(0, Host.rc);
    }

    static String exec(String sql) {
        // The statement travels inside the quoted local j_jdbc_sql_stmt, so it cannot contain a
        // double quote.
        String out = Host.run("local j_jdbc_sql_stmt \"" + sql + "\"", J + "executeSQLQuery, args(10 false)");
        assertEquals(0, Host.rc, out);
        return out;
    }

    static String load(String sql, boolean allstring) {
        // Returns the printed output without checking the return code, so callers that expect a
        // failure can still read it.
        return Host.run("clear", "local j_jdbc_sql_stmt \"" + sql + "\"", J + "importResultSet, args(10 " + allstring + " true false)");
    }

    static String r(String name) {
        return Fendanex.state().rMacros.get(name);
    }

    static int var(String name) {
        // An index of 0 or below means the variable was never created.
        int v = Data.getVarIndex(name);
        assertTrue(v > 0, name + " not loaded");
        return v;
    }

    static final String TYPES = "CREATE TABLE ty (i INT, d DECIMAL(10,2), f DOUBLE, v VARCHAR(20), tx TEXT, dt DATE, ts DATETIME, b BLOB)";
    /**
     * The second row is all NULL to check missing values; the Java escape puts backslash-zero into
     * the SQL, which MariaDB stores as a zero byte, so the blob holds x, y, a zero byte and z.
     */
    static final String ROWS = "INSERT INTO ty VALUES (7, 12.34, -2.25, 'abc', 'long text', '2020-01-02', '2020-01-02 03:04:05', 'xy\\0z'),"
            + " (NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)";

    @Test
    void connectAndLoadMapsEachColumnType() {
        // The driver class is not on the test class path, so it can only come from the jar that
        // addDriver loads.
        assertThrows(ClassNotFoundException.class, () -> Class.forName("org.mariadb.jdbc.Driver"),
                "the driver must come only through addDriver");
        connect("fendanex");
        exec("DROP TABLE IF EXISTS ty; " + TYPES + "; " + ROWS);
        String out = load("SELECT * FROM ty", false);
        assertEquals(0, Host.rc, out);
        assertTrue(out.contains("(2 observations loaded)"), out);
        // N counts the rows loaded and k the variables, one per table column.
        assertEquals("2", r("N"));
        assertEquals("8", r("k"));

        assertEquals(3, Data.getType(var("i")));
        assertEquals(7, Data.getNum(var("i"), 1));
        assertTrue(Missing.isMissing(Data.getNum(var("i"), 2)));
        assertEquals(5, Data.getType(var("d")));
        assertEquals(12.34, Data.getNum(var("d"), 1));
        assertEquals("%10.2f", Data.getVarFormat(var("d")));
        assertEquals(-2.25, Data.getNum(var("f"), 1));
        assertEquals(100, Data.getType(var("v")));
        assertEquals("abc", Data.getStr(var("v"), 1));
        assertEquals(101, Data.getType(var("tx")));
        assertEquals("long text", Data.getStr(var("tx"), 1));
        assertEquals("%td", Data.getVarFormat(var("dt")));
        // Dates load as days counted from 1960-01-01: 60 years of 365 days plus 15 leap days give
        // 21915 up to 2020-01-01, plus one.
        assertEquals(21916, Data.getNum(var("dt"), 1));
        assertEquals("%tc", Data.getVarFormat(var("ts")));
        // Datetimes are milliseconds on the same base: the day count times 86400000, plus
        // 03:04:05, which is 11045 seconds or 11045000 ms.
        assertEquals(21916 * 86400000.0 + (3 * 3600 + 4 * 60 + 5) * 1000, Data.getNum(var("ts"), 1));
        assertEquals(101, Data.getType(var("b")));
        assertEquals("xy\0z", Data.getStr(var("b"), 1), "blob bytes, no more");

        // With allstring true every column, dates and numbers included, comes back as text in its
        // database form.
        load("SELECT i, d, dt, ts FROM ty", true);
        assertEquals(0, Host.rc);
        for (String v : new String[] { "i", "d", "dt", "ts" }) assertEquals(100, Data.getType(var(v)), v);
        assertEquals("12.34", Data.getStr(var("d"), 1));
        assertEquals("2020-01-02 03:04:05", Data.getStr(var("ts"), 1));
    }

    @Test
    void insertAndLoadBack() {
        connect("fendanex");
        // Row 2 holds NULLs and dates before 1960, and row 4 a date in 1900; row 3's text has 1023
        // ASCII letters before é, which takes two bytes in UTF-8, so the 1024-byte mark falls
        // inside it.
        exec("DROP TABLE IF EXISTS src; CREATE TABLE src (n INT, x DOUBLE, s VARCHAR(10), dt DATE, ts DATETIME, tx TEXT);"
                + " INSERT INTO src VALUES (1,1.5,'a','2020-01-01','2020-01-01 00:00:01','x'), (2,NULL,NULL,'1959-12-31','1959-12-31 23:59:59',NULL),"
                + " (3,3.5,'c','1960-01-01','2024-02-29 12:00:00',CONCAT(REPEAT('a',1023),'\u00e9',REPEAT('b',1500))), (4,4.5,'d','1900-01-01','2000-01-01 00:00:00','d'),"
                + " (5,5.5,'e','2020-01-05','2020-01-05 05:05:05','e'), (6,6.5,'f','2020-01-06','2020-01-06 06:06:06','f');"
                + " DROP TABLE IF EXISTS dst; CREATE TABLE dst LIKE src");
        load("SELECT * FROM src", false);
        // Indexed by observation 1 to 6; slot 0 stays unused.
        double[][] before = new double[7][];
        for (int ob = 1; ob <= 6; ob++)
            before[ob] = new double[] { Data.getNum(1, ob), Data.getNum(2, ob), Data.getNum(4, ob), Data.getNum(5, ob) };
        String text3 = Data.getStr(6, 3);

        // one row at a time, strL included
        String out = Host.run(J + "exportResultSet n x s dt ts tx, args(dst 1 true)");
        assertEquals(0, Host.rc, out);
        assertTrue(out.contains("(6 rows inserted)"), out);
        load("SELECT * FROM dst ORDER BY n", false);
        assertEquals("6", r("N"));
        for (int ob = 1; ob <= 6; ob++) {
            double[] now = { Data.getNum(1, ob), Data.getNum(2, ob), Data.getNum(4, ob), Data.getNum(5, ob) };
            assertEquals(java.util.Arrays.toString(before[ob]), java.util.Arrays.toString(now), "row " + ob);
        }
        // The NULL in s on row 2 loads back as an empty string.
        assertEquals("", Data.getStr(3, 2));
        assertTrue(text3.equals(Data.getStr(6, 3)), "text broken where a 1 KiB chunk splits a character");

        // in batches of 2, only the rows in the range
        load("SELECT n, x, s, dt, ts FROM src", false);
        out = Host.run(J + "exportResultSet n x s dt ts in 4/6, args(dst 2 true)");
        assertEquals(0, Host.rc, out);
        load("SELECT * FROM dst ORDER BY n", false);
        // Only the three rows exported by this call are in dst, so the six rows from the first
        // export did not carry over.
        assertEquals("3", r("N"));
        for (int ob = 1; ob <= 3; ob++) {
            // Observation ob of dst is row ob + 3 of src, since the load orders by n.
            assertEquals(ob + 3, Data.getNum(1, ob));
            assertEquals(before[ob + 3][2], Data.getNum(4, ob), "date row " + (ob + 3));
            assertEquals(before[ob + 3][3], Data.getNum(5, ob), "datetime row " + (ob + 3));
        }
    }

    @Test
    void execPrintsCountsAndRows() {
        connect("fendanex");
        String out = exec("DROP TABLE IF EXISTS ex; CREATE TABLE ex (a INT, b VARCHAR(5)); INSERT INTO ex VALUES (1,'one'),(2,'two')");
        // The count covers the INSERT of two rows.
        assertTrue(out.contains("(2 rows affected)"), out);
        out = exec("SELECT b FROM ex WHERE a = 2");
        // The SELECT prints a bordered table, with a header cell b and a cell two, both padded
        // with spaces.
        assertTrue(out.matches("(?s).*\\| b +\\| two +\\|.*"), out);
        assertEquals("1", r("N"));
        // a load of statements that update rows succeeds
        out = Host.run("clear", "local j_jdbc_sql_stmt \"UPDATE ex SET b = 'uno' WHERE a = 1\"", J + "importResultSet, args(10 false false false)");
        assertEquals(0, Host.rc, out);
        assertTrue(out.contains("(1 rows affected)"), out);
    }

    @Test
    void listings() {
        connect("fendanex");
        exec("DROP TABLE IF EXISTS lst_one; CREATE TABLE lst_one (k INT, name VARCHAR(9))");
        String out = Host.run(J + "showDatabases");
        assertEquals(0, Host.rc, out);
        assertTrue(out.contains("\nfendanex_test\n"), out);
        // lst% is a SQL LIKE pattern; r(k) then counts the matching tables.
        out = Host.run(J + "showTables, args(lst% 0)");
        assertEquals(0, Host.rc, out);
        assertTrue(out.contains("\nlst_one\n"), out);
        assertEquals("1", r("k"));
        out = Host.run(J + "describeTable, args(lst_one)");
        assertEquals(0, Host.rc, out);
        // Each column prints as its name and type, and r(k) counts the two columns.
        assertTrue(out.matches("(?s).*\nk +INT\nname +VARCHAR\n.*"), out);
        assertEquals("2", r("k"));
    }

    @Test
    void errors() {
        String out = Host.run(J + "addDriver, args(no/such/driver.jar)");
        // Each failure stage has its own return code: 603 for a missing jar, 681 for a refused
        // connection, 683 for a failed load and 685 for a failed execute.
        assertEquals(603, Host.rc);
        assertTrue(out.contains("not found"), out);

        connect("wrong");
        out = load("SELECT 1", false);
        assertEquals(681, Host.rc);
        assertTrue(out.contains("connection failed") && out.contains("Access denied"), out);

        connect("fendanex");
        out = load("SELECT * FROM no_such_table", false);
        assertEquals(683, Host.rc);
        assertTrue(out.contains("no_such_table' doesn't exist"), out);
        out = Host.run("local j_jdbc_sql_stmt \"SELEC 1\"", J + "executeSQLQuery, args(10 false)");
        assertEquals(685, Host.rc);
        assertTrue(out.contains("SQL syntax"), out);
    }
}
