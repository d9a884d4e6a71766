package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.philips.tasy.healthcheck.client.database.EnDatabaseType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OracleInfoDAOTest {

    private static OracleInfo tasy;

    @BeforeAll
    static void snapshot() throws Exception {
        OracleStandInJndi.start("infodao", "TASY", "TASY", "tasy", "TASY_VERSAO", "TASY_VERSAO", "versao",
                "WRONG", "TASY", "not-the-password");
        tasy = new OracleInfoDAO().getOracleInfo("tasydb-tasy");
    }

    @AfterAll
    static void stop() throws Exception {
        OracleStandInJndi.stop();
    }

    /** The stand-in's values come through every step but the OS one (dbms_utility, not on H2). */
    @Test
    void snapshotOfTheTasyUser() {
        assertFalse(tasy.isVersao());
        assertEquals(EnDatabaseType.PRODUCTION, tasy.getType());
        assertTrue(tasy.getVersion().startsWith("Oracle Database 12c"));
        assertEquals("", tasy.getOs());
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
        final OracleInfo versao = new OracleInfoDAO().getOracleInfo("tasydb-tasy_versao");
        assertTrue(versao.isVersao());
        assertTrue(versao.getUserSystemPrivTasyVersao(EnUserSystemPrivilegeTasyVersao.UNLIMITED_TABLESPACE));
        assertTrue(versao.getUserTablePrivTasyVersao(EnUserTablePrivilegeTasyVersao.V_$SESSTAT));
        assertEquals(0, versao.getOpenCursors());
    }

    @Test
    void validateOnTheSnapshot() {
        final OracleValidate validate = new OracleValidate(tasy);
        assertTrue(validate.isDbBlockSize());
        assertTrue(validate.isJavaPoolSize());
        assertFalse(validate.isOpenCursors());
        assertTrue(validate.isSessions());
        assertFalse(validate.isRecyclebin());
        assertTrue(validate.isSecCaseSensitiveLogon());
        // no OS read on the stand-in and a 12c banner: AL32UTF8 is expected
        assertEquals("AL32UTF8", validate.getNlsCharacterset());
        assertFalse(validate.isNlsCharacterset());
        assertTrue(validate.isNlsSessionLanguage());
    }

    /** A name whose login fails is no user, and is listed with its error and hint. */
    @Test
    void jndiWithWrongPasswordIsListedWithError() throws Exception {
        final OracleController controller = OracleController.getInstance();
        assertEquals(2, controller.getOracleUsers().size());
        final java.util.List<JndiWithError> errors = controller.getJndiWithError();
        assertEquals(1, errors.size());
        assertEquals("WRONG", errors.get(0).getName());
    }
}
