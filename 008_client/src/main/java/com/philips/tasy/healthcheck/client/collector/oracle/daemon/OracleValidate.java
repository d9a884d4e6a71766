/*
 * Checks instance settings held in an OracleInfo against fixed expected values. Each setting has a
 * pair of methods: isX reports whether the actual value passes, and getX returns the expected
 * value as display text. A check is either case-insensitive string equality, exact numeric
 * equality, or a minimum threshold, and thresholds are shown with a ">=" prefix. The expected
 * character set depends on the reported OS and version. The static validadeJndi turns Oracle error
 * text into a hint.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

/**
 * Holds no state beyond the OracleInfo, so every check reads the current value from it on each
 * call.
 */
public final class OracleValidate {

    private static final String CURSOR_SHARING = "EXACT";
    private static final int DB_BLOCK_SIZE = 8192;
    private static final int JAVA_POOL_SIZE = 160;
    private static final int JOB_QUEUE_PROCESSES = 20;
    private static final String NLS_CHARACTERSET_WE8ISO8859P1 = "WE8ISO8859P1";
    private static final String NLS_CHARACTERSET_WE8MSWIN1252 = "WE8MSWIN1252";
    private static final String NLS_CHARACTERSET_AL32UTF8 = "AL32UTF8";
    private static final String NLS_NCHAR_CHARACTERESET = "AL16UTF16";
    private static final String NLS_SESSION_DATE_LANGUAGE = "BRAZILIAN PORTUGUESE";
    /**
     * Session language expects the same text as session date language.
     */
    private static final String NLS_SESSION_LANGUAGE = NLS_SESSION_DATE_LANGUAGE;
    private static final int OPEN_CURSORS = 1000;
    private static final int OPTIMIZER_INDEX_CACHE = 70;
    private static final int OPTIMIZER_INDEX_COST_ADJ = 1;
    private static final String OPTIMIZER_MODE = "ALL_ROWS";
    private static final int PROCESSES = 500;
    private static final int SESSIONS = 500;
    private static final String RECYCLEBIN = "OFF";
    private static final String FILE_SYSTEM_IO = "SETALL";
    private static final String USE_LARGE_PAGES = "TRUE";
    /**
     * KILO is 1024, the factor for one binary unit step: 8192 / KILO gives "8 k", and bytes / KILO
     * / KILO gives megabytes.
     */
    private static final int KILO = 1024;
    private final OracleInfo oracleInfo;

    /**
     * Package-private, so instances are only created within this package.
     */
    OracleValidate(final OracleInfo oracleInfo) {
        this.oracleInfo = oracleInfo;
    }

    public boolean isCursorSharing() {
        return CURSOR_SHARING.equalsIgnoreCase(this.oracleInfo.getCursorSharing());
    }

    public String getCursorSharing() {
        return CURSOR_SHARING;
    }

    /**
     * Exact match: a block size of 16384 fails even though it is larger.
     */
    public boolean isDbBlockSize() {
        return DB_BLOCK_SIZE == this.oracleInfo.getDbBlockSize();
    }

    public String getDbBlockSize() {
        return new StringBuilder().append((DB_BLOCK_SIZE / KILO)).append(" k").toString();
    }

    public boolean isJavaPoolSize() {
        // Minimum check in megabytes, e.g. 167772160 bytes / 1024 / 1024 = 160, which passes.
        return this.oracleInfo.getJavaPoolSize() / KILO / KILO >= JAVA_POOL_SIZE;
    }

    public String getJavaPoolSize() {
        return new StringBuilder(">=").append(JAVA_POOL_SIZE).append(" mb").toString();
    }

    public boolean isJobQueueProcesses() {
        return this.oracleInfo.getJobQueueProcesses() >= JOB_QUEUE_PROCESSES;
    }

    public String getJobQueueProcesses() {
        return new StringBuilder(">=").append(JOB_QUEUE_PROCESSES).toString();
    }

    /**
     * Branch order decides the result. A non-Windows OS with "10" in the version expects
     * WE8ISO8859P1, a non-Windows OS with "12" expects AL32UTF8, and anything else, including any
     * OS containing "WIN", expects WE8MSWIN1252. contains matches substrings, so a version
     * containing both "10" and "12" takes the first branch. The OS test is case-sensitive.
     */
    public boolean isNlsCharacterset() {
        if (!this.oracleInfo.getOs().contains("WIN") && this.oracleInfo.getVersion().contains("10")) {
            return NLS_CHARACTERSET_WE8ISO8859P1.equalsIgnoreCase(this.oracleInfo.getNlsCharacterset());
        } else if (!this.oracleInfo.getOs().contains("WIN") && this.oracleInfo.getVersion().contains("12")) {
            return NLS_CHARACTERSET_AL32UTF8.equalsIgnoreCase(this.oracleInfo.getNlsCharacterset());
        } else {
            return NLS_CHARACTERSET_WE8MSWIN1252.equalsIgnoreCase(this.oracleInfo.getNlsCharacterset());
        }
    }

    /**
     * Repeats the branch logic of isNlsCharacterset so the displayed value matches the check; the
     * two must be changed together.
     */
    public String getNlsCharacterset() {
        if (!this.oracleInfo.getOs().contains("WIN") && this.oracleInfo.getVersion().contains("10")) {
            return NLS_CHARACTERSET_WE8ISO8859P1;
        } else if (!this.oracleInfo.getOs().contains("WIN") && this.oracleInfo.getVersion().contains("12")) {
            return NLS_CHARACTERSET_AL32UTF8;
        } else {
            return NLS_CHARACTERSET_WE8MSWIN1252;
        }
    }

    public boolean isNlsNcharCharacterset() {
        return NLS_NCHAR_CHARACTERESET.equalsIgnoreCase(this.oracleInfo.getNlsNcharCharacterset());
    }

    public String getNlsNcharCharacterset() {
        return NLS_NCHAR_CHARACTERESET;
    }

    public boolean isNlsSessionDateLanguage() {
        return NLS_SESSION_DATE_LANGUAGE.equalsIgnoreCase(this.oracleInfo.getNlsSessionDateLanguage());
    }

    public String getNlsSessionDateLanguage() {
        return NLS_SESSION_DATE_LANGUAGE;
    }

    public boolean isNlsSessionLanguage() {
        return NLS_SESSION_LANGUAGE.equalsIgnoreCase(this.oracleInfo.getNlsSessionLanguage());
    }

    public String getNlsSessionLanguage() {
        return NLS_SESSION_LANGUAGE;
    }

    public boolean isOpenCursors() {
        return this.oracleInfo.getOpenCursors() >= OPEN_CURSORS;
    }

    public String getOpenCursors() {
        return new StringBuilder(">=").append(OPEN_CURSORS).toString();
    }

    public boolean isOptimizerIndexCaching() {
        // Exact equality, so 80 fails even though it is above 70.
        return this.oracleInfo.getOptimizerIndexCaching() == OPTIMIZER_INDEX_CACHE;
    }

    public String getOptimizerIndexCaching() {
        return String.valueOf(OPTIMIZER_INDEX_CACHE);
    }

    public boolean isOptimizerIndexCostAdj() {
        // Exact equality with 1; any other value fails.
        return this.oracleInfo.getOptimizerIndexCostAdj() == OPTIMIZER_INDEX_COST_ADJ;
    }

    public String getOptimizerIndexCostAdj() {
        return String.valueOf(OPTIMIZER_INDEX_COST_ADJ);
    }

    public boolean isOptimizerMode() {
        return OPTIMIZER_MODE.equalsIgnoreCase(this.oracleInfo.getOptimizerMode());
    }

    public String getOptimizerMode() {
        return OPTIMIZER_MODE;
    }

    public boolean isProcesses() {
        return this.oracleInfo.getProcesses() >= PROCESSES;
    }

    public String getProcesses() {
        return new StringBuilder(">=").append(PROCESSES).toString();
    }

    public boolean isSessions() {
        // Threshold check: 500 or more sessions pass.
        return this.oracleInfo.getSessions() >= SESSIONS;
    }

    public String getSessions() {
        return new StringBuilder(">=").append(SESSIONS).toString();
    }

    public boolean isRecyclebin() {
        return RECYCLEBIN.equalsIgnoreCase(this.oracleInfo.getRecyclebin());
    }

    public String getRecyclebin() {
        return RECYCLEBIN;
    }

    public boolean isFileSystemIO() {
        return FILE_SYSTEM_IO.equalsIgnoreCase(this.oracleInfo.getFileSystemIO());
    }

    public String getFileSystemIO() {
        return FILE_SYSTEM_IO;
    }

    public boolean isUseLargePages() {
        return USE_LARGE_PAGES.equalsIgnoreCase(this.oracleInfo.getUseLargePages());
    }

    public String getUseLargePages() {
        return USE_LARGE_PAGES;
    }

    /**
     * Inverted: passes when case-sensitive logon is off. There is no matching getter for an
     * expected value.
     */
    public boolean isSecCaseSensitiveLogon() {
        return !this.oracleInfo.isSecCaseSensitiveLogon();
    }

    /**
     * Matches by substring, and ORA-01017 is tested before ORA-01045, so the first match wins.
     * Unknown errors return "", and a null argument throws NullPointerException.
     */
    public static String validadeJndi(final String error) {

        if (error.contains("ORA-01017")) {
            return "Check the configuration of connection, above all username and user password.";
        }

        if (error.contains("ORA-01045")) {
            // The grant text contains the literal word user_name, not the name of the connecting
            // user.
            return new StringBuilder("grant create session to ").append("user_name").append(";").toString();
        }

        return "";

    }

}
