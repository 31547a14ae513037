/*
 * Shared base for the frame tests. Before any test of a subclass runs, it starts an H2OStandin
 * server on a free port and joins it with StH2O init, and setup fails if the return code is not 0.
 * The static server lets the tests read its frames directly, and it is stopped after the last
 * test.
 */
package com.fendanex.h2o;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fendanex.Host;
import com.fendanex.standin.h2o.H2OStandin;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** The frame tests' cluster: the H2O stand-in on a free port, joined with StH2O init. */
abstract class ConnectedCluster {

    /**
     * Ends in a space so that the job name and its options can be appended directly.
     */
    static final String CALL = "javacall com.fendanex.h2o.StH2O ";

    static H2OStandin server;

    @BeforeAll
    static void connect() throws IOException {
        int port = StH2OClusterTest.freePort();
        server = H2OStandin.start(new String[] { "-port", "" + port });
        Host.run(CALL + "init, args(127.0.0.1 " + port + ")");
        assertEquals(0, Host.rc);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }
}
