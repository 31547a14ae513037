/*
 * Tests StH2O's cluster jobs (init, query, shutdown and connect) by running them as host commands
 * and checking the printed text, the return code in Host.rc, and the result macros and scalars.
 * Each test takes its own free port, so no two tests share a server. A test that starts an
 * H2OStandin server stops it in a finally block, so a failed assertion still frees the port.
 */
package com.fendanex.h2o;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendanex.Fendanex;
import com.fendanex.Host;
import com.fendanex.standin.h2o.H2OStandin;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/** The cluster jobs of StH2O against the H2O stand-in. */
class StH2OClusterTest {

    /**
     * Port 0 lets the system pick an unused port. The try block closes the socket before the
     * number is returned, so the server or the jar can bind to it.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static String init(int port, String jar) {
        return Host.run("javacall com.fendanex.h2o.StH2O init, args(127.0.0.1 " + port + " " + jar + ")");
    }

    @Test
    void initConnectsToARunningClusterAndQueryShowsItsNodes() throws IOException {
        int port = freePort();
        H2OStandin server = H2OStandin.start(new String[] { "-ip", "127.0.0.1", "-port", "" + port, "-name", "c1" });
        try {
            // A server already answers on this port, so init must join it without needing the jar;
            // the missing nosuch.jar proves this, and the check below confirms no new cluster was
            // started.
            String out = init(port, "nosuch.jar");
            assertEquals(0, Host.rc, out);
            assertTrue(out.contains(". Successful."), out);
            assertFalse(out.contains("Starting a new cluster"), out);
            assertFalse(out.contains("does not match"), out);
            // On joining, init leaves the cluster URL in the url macro and the node count in the
            // nodes scalar, which is 1 for this single server.
            assertEquals("http://127.0.0.1:" + port, Fendanex.state().rMacros.get("url"));
            assertEquals(1.0, Fendanex.state().rScalars.get("nodes"));

            // With the option true, query prints the node details, including each node's ip:port.
            out = Host.run("javacall com.fendanex.h2o.StH2O query, args(true)");
            assertEquals(0, Host.rc, out);
            assertTrue(out.contains("Node details:"), out);
            assertTrue(out.contains("IP:                        127.0.0.1:" + port), out);
        } finally {
            server.stop();
        }
    }

    @Test
    void initNotesAnotherVersion() throws IOException {
        int port = freePort();
        // A server that reports a different version still gets joined with return code 0; only a
        // note is printed.
        H2OStandin server = H2OStandin.start(new String[] { "-port", "" + port, "-version", "3.40.0.1" });
        try {
            String out = init(port, "nosuch.jar");
            assertEquals(0, Host.rc, out);
            assertTrue(out.contains("Note: the H2O version of the remote cluster 3.40.0.1 does not match"), out);
        } finally {
            server.stop();
        }
    }

    @Test
    void initStartsTheJarAndShutdownEndsIt() throws IOException {
        // The test needs exactly one file ending in -h2o.jar in the target directory, and it fails
        // at once otherwise.
        File[] jars = new File("target").listFiles((d, n) -> n.endsWith("-h2o.jar"));
        assertNotNull(jars);
        assertEquals(1, jars.length);
        int port = freePort();
        String out = init(port, jars[0].getPath());
        assertEquals(0, Host.rc, out);
        assertTrue(out.contains("Starting a new cluster running at http://127.0.0.1:" + port), out);
        assertTrue(out.contains(". Successful."), out);
        // The connection succeeds only if something listens on the port, which shows that the jar
        // started a cluster.
        new Socket("127.0.0.1", port).close();

        out = Host.run("javacall com.fendanex.h2o.StH2O shutdown");
        assertEquals(0, Host.rc, out);
        // After shutdown the port refuses connections, so opening the socket throws an
        // IOException.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
        Host.run("javacall com.fendanex.h2o.StH2O query");
        // With the cluster gone, query fails with return code 198.
        assertEquals(198, Host.rc);
    }

    @Test
    void nothingAnswering() throws IOException {
        int port = freePort();
        // Nothing listens on a fresh free port, so connect fails with code 198 and prints both
        // lines of the message.
        String out = Host.run("javacall com.fendanex.h2o.StH2O connect, args(http://127.0.0.1:" + port + ")");
        assertEquals(198, Host.rc, out);
        assertTrue(out.contains("not found.\nfailed to connect to the H2O cluster"), out);

        // a local address with nothing there: the jar that would start one is not found
        out = init(port, "nosuch.jar");
        // Here init tries to start a new local cluster from the jar, and a missing jar gives code
        // 603.
        assertEquals(603, Host.rc, out);
        assertTrue(out.contains("file not found; nosuch.jar not found"), out);
    }
}
