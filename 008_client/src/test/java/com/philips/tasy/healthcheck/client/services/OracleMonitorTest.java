package com.philips.tasy.healthcheck.client.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleStandInJndi;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;

@Timeout(value = 120, threadMode = ThreadMode.SEPARATE_THREAD)
class OracleMonitorTest {

    @BeforeAll
    static void start() throws Exception {
        OracleStandInJndi.start("monitor", "TASY", "TASY", "tasy", "TASY_VERSAO", "TASY_VERSAO", "versao");
    }

    @AfterAll
    static void stop() throws Exception {
        OracleStandInJndi.stop();
    }

    @Test
    void listsTheUsersAndTheirGroup() {
        final OracleMonitor monitor = new OracleMonitor();
        assertEquals("tasydb-tasy\ntasydb-tasy_versao\n", monitor.getDatabase());
        assertEquals("tasydb-tasy_versao:tasydb-tasy\n", monitor.getDatabaseByTasyVersao());
    }

    @Test
    void answersTwoItemsOfTheStandIn() {
        final OracleMonitor monitor = new OracleMonitor();
        assertTrue(monitor.getVersion("tasydb-tasy").startsWith("Oracle Database 12c"));
        assertEquals(300, monitor.getOpenCursors("tasydb-tasy"));
    }
}
