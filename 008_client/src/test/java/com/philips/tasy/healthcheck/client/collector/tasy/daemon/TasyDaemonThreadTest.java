/*
 * Binds one pool, exhausts it so that one wait fails, and expects TasyDaemonThread to report that
 * failure as the count 1; the binding lives from @BeforeAll to @AfterAll.
 */
package com.philips.tasy.healthcheck.client.collector.tasy.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleStandInJndi;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;

import oracle.ucp.jdbc.PoolDataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TasyDaemonThreadTest {

    @BeforeAll
    static void start() throws Exception {
        OracleStandInJndi.start("tasypool", "TASY", "TASY", "tasy");
    }

    @AfterAll
    static void stop() throws Exception {
        OracleStandInJndi.stop();
    }

    /** The failure total of the waits for a connection counts them, as the success total does. */
    @Test
    void waitingForConnectionFailureTotalIsACount() throws Exception {
        final PoolDataSource pool = (PoolDataSource) new InitialContext().lookup("java:/comp/env/jdbc/TASY");
        // One connection and a wait timeout of 1 make the second getConnection fail while the
        // first is held, giving exactly one failed wait.
        pool.setMaxPoolSize(1);
        pool.setConnectionWaitTimeout(1);
        try (Connection held = pool.getConnection()) {
            assertThrows(SQLException.class, pool::getConnection);
        }
        // Compared as text, so the count must come out as 1, not 1.0.
        assertEquals("1", new TasyDaemonThread().getValue("TASY.WaitingForConnectionFailureTotal"));
    }
}
