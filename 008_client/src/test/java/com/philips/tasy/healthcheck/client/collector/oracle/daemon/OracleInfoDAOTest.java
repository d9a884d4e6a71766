/*
 * Checks that OracleInfoDAO builds a full snapshot from an in-memory H2 database reached through
 * pools bound by OracleStandInJndi, and that OracleValidate, OracleController and
 * OracleDaemonThreadController work on it. The main user's snapshot is taken once in @BeforeAll
 * and shared by the read-only tests through a static field, while the versao user and the error
 * cases take their own. Three JNDI names are bound, the third with a failing password, and
 * @AfterAll unbinds them and closes the controllers.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.philips.tasy.healthcheck.client.database.EnDatabaseType;

import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.oracle.OracleServer;

class OracleInfoDAOTest {

    private static OracleInfo tasy;

    @BeforeAll
    static void snapshot() throws Exception {
        // Arguments come as triples of JNDI name, user and password; the third triple reuses the
        // first user with another password, so only its login fails.
        OracleStandInJndi.start("infodao", "TASY", "TASY", "tasy", "TASY_VERSAO", "TASY_VERSAO", "versao",
                "WRONG", "TASY", "not-the-password");
        // Kept static so every test using tasy sees the same values; failedVersionStepIsNotOkay
        // takes its own snapshot, so its broken table never reaches this one.
        tasy = new OracleInfoDAO().getOracleInfo("tasydb-tasy");
    }

    @AfterAll
    static void stop() throws Exception {
        OracleStandInJndi.stop();
    }

    /** The stand-in's values come through every step. */
    @Test
    void snapshotOfTheTasyUser() {
        assertFalse(tasy.isVersao());
        assertEquals(EnDatabaseType.PRODUCTION, tasy.getType());
        assertTrue(tasy.getVersion().startsWith("Oracle Database 12c"));
        // Built from this JVM's own properties as arch/name version, so the expected text follows
        // whatever machine runs the test.
        assertEquals(System.getProperty("os.arch") + "/" + System.getProperty("os.name") + " " + System.getProperty("os.version"),
                tasy.getOs());
        assertEquals("3.06.1790", tasy.getTasyVersion());
        assertEquals(2, tasy.getSessionsActive());
        assertEquals(1, tasy.getSessionsInactive());
        assertEquals(1, tasy.getSessionsSniped());
        assertEquals(300, tasy.getOpenCursors());
        assertEquals(167772160L, tasy.getJavaPoolSize());
        assertEquals("WE8ISO8859P1", tasy.getNlsCharacterset());
        assertEquals("BRAZILIAN PORTUGUESE", tasy.getNlsSessionLanguage());
        assertTrue(tasy.isConnect());
        assertTrue(tasy.getUserTablePriv(EnUserTablePrivilege.V_$SESSION));
        assertFalse(tasy.getUserTablePriv(EnUserTablePrivilege.V_$PROCESS));
        assertTrue(tasy.getUserSystemPriv(EnUserSystemPrivilege.CREATE_SESSION));
        assertFalse(tasy.getUserSystemPriv(EnUserSystemPrivilege.UNLIMITED_TABLESPACE));
        assertTrue(tasy.getLockLibraryCache().contains("ATUALIZAR_PRESCRICAO"));
        assertTrue(tasy.getLockApp().contains("PRESCR_MEDICA"));
        assertTrue(tasy.getLockLongRunningObj().contains("GERAR_CONTA_PACIENTE"));
        assertTrue(tasy.isOkay());
    }

    /** The version user gets its own grants read, and no sessions or parameters. */
    @Test
    void snapshotOfTheVersionUser() {
        // Taken here rather than in @BeforeAll since only this test needs the versao user.
        final OracleInfo versao = new OracleInfoDAO().getOracleInfo("tasydb-tasy_versao");
        assertTrue(versao.isVersao());
        assertTrue(versao.getUserSystemPrivTasyVersao(EnUserSystemPrivilegeTasyVersao.UNLIMITED_TABLESPACE));
        assertTrue(versao.getUserTablePrivTasyVersao(EnUserTablePrivilegeTasyVersao.V_$SESSTAT));
        // Zero, against 300 for the main user, shows no parameters were read for this user.
        assertEquals(0, versao.getOpenCursors());
    }

    @Test
    void validateOnTheSnapshot() {
        final OracleValidate validate = new OracleValidate(tasy);
        assertTrue(validate.isDbBlockSize());
        assertTrue(validate.isJavaPoolSize());
        // 300 open cursors were read, which does not meet OracleValidate's target.
        assertFalse(validate.isOpenCursors());
        assertTrue(validate.isSessions());
        assertFalse(validate.isRecyclebin());
        assertTrue(validate.isSecCaseSensitiveLogon());
        // a Linux OS and a 12c banner: AL32UTF8 is expected
        assertEquals("AL32UTF8", validate.getNlsCharacterset());
        // WE8ISO8859P1 was read, so the check against AL32UTF8 fails.
        assertFalse(validate.isNlsCharacterset());
        assertTrue(validate.isNlsSessionLanguage());
    }

    /** A name whose login fails is no user, and is listed with its error and hint. */
    @Test
    void jndiWithWrongPasswordIsListedWithError() throws Exception {
        final OracleController controller = OracleController.getInstance();
        // Two, not three: the name whose login fails is left out of getOracleUsers and shows up
        // only in getJndiWithError.
        assertEquals(2, controller.getOracleUsers().size());
        final java.util.List<JndiWithError> errors = controller.getJndiWithError();
        assertEquals(1, errors.size());
        assertEquals("WRONG", errors.get(0).getName());
    }

    /** A failing version step alone fails the snapshot, with its message. */
    @Test
    void failedVersionStepIsNotOkay() throws Exception {
        // A sys connection to the same named database; DB_CLOSE_DELAY=-1 keeps it in memory
        // between connections, so the pools see the rename.
        try (Connection sys = OracleServer.open("jdbc:h2:mem:infodao;DB_CLOSE_DELAY=-1" + OracleServer.SETTINGS, "sys")) {
            sys.createStatement().execute("alter table aplicacao_tasy rename to aplicacao_tasy_old");
            try {
                final OracleInfo info = new OracleInfoDAO().getOracleInfo("tasydb-tasy");
                // Other steps still give their values even though the version step failed.
                assertEquals(300, info.getOpenCursors());
                assertFalse(info.isOkay());
                assertTrue(info.getError().contains("'APLICACAO_TASY'"), info.getError());
            } finally {
                // Renamed back in finally because the database is shared by the whole class; a
                // leftover rename would fail later snapshots.
                sys.createStatement().execute("alter table aplicacao_tasy_old rename to aplicacao_tasy");
            }
        }
    }

    /** A caller interrupted while it waits for the first snapshot stops waiting. */
    @Test
    void interruptedWaitForTheSnapshotEnds() throws Exception {
        // A one-element array lets the lambda store a result; it stays null if getOracleInfo never
        // returns one.
        final OracleInfo[] info = {null};
        final Thread waiting = new Thread(() -> info[0] = OracleDaemonThreadController.getInstance().getOracleInfo("tasydb-tasy"));
        // holding the controller keeps the live thread from reading the users, so no snapshot comes
        synchronized (OracleController.getInstance()) {
            // Started while the controller is held, so the thread can only wait.
            waiting.start();
            Thread.sleep(500);
            waiting.interrupt();
            // A bounded join: if the interrupt did not end the wait, isAlive stays true and the
            // test fails rather than hangs.
            waiting.join(5000);
            assertFalse(waiting.isAlive());
        }
        assertNull(info[0]);
    }
}
