/*
 * Holds the client's timing, flag and host settings in one shared instance backed by a properties
 * file in the JVM temp directory. getInstance builds that instance once. The constructor runs
 * load, which first fills the fields with defaults and writes them through update when the file is
 * absent, then reads the file back into the fields. Setters change only the in-memory fields, and
 * nothing reaches the file until update is called. close clears the shared instance, so the next
 * getInstance reads the file again.
 */
package com.philips.tasy.healthcheck.client.template;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ConfigController {

    private int waitTime;
    private int startTime;
    private int endTime;
    private int oracleWaitTime;
    private int jvmWaitTime;
    private int linuxWaitTime;
    private int appWaitTime;
    private int tasyWaitTime;
    private boolean threadByTool;
    private boolean productionOnly;
    private boolean resendUuid;
    /**
     * Host names in file order. load splits the stored value on commas and update joins them back,
     * so an element holding a comma comes back as two hosts after the next load.
     */
    private String[] hosts;
    /**
     * Mirror of the file's key/value pairs. update copies every field into it before storing, and
     * innerClose sets it to null.
     */
    private Properties properties;
    /**
     * Full path of the backing file, fixed for the life of the instance.
     */
    private final String configFile;
    /**
     * volatile so that a thread passing getInstance's unlocked null check sees a fully constructed
     * instance once another thread has published it.
     */
    private static volatile ConfigController configController;

    /**
     * Keys under which each field is stored in the file. load and update must use the same key for
     * a field, or its value will not survive a write and read.
     */
    static final String WAIT_TIME = "wait_time";
    static final String START_TIME = "start_time";
    static final String END_TIME = "end_time";
    static final String ORACLE_WAIT_TIME = "oracle_wait_time";
    static final String JVM_WAIT_TIME = "jvm_wait_time";
    static final String LINUX_WAIT_TIME = "linux_wait_time";
    static final String APP_WAIT_TIME = "app_wait_time";
    static final String TASY_WAIT_TIME = "tasy_wait_time";
    static final String THREAD_BY_TOOL = "thread_by_tool";
    static final String PRODUCTION_ONLY = "production_only";
    static final String RESEND_UUID = "resend_uuid";
    static final String HOSTSIP = "hosts";

    /**
     * Fallbacks used by createDefault and by load when a key is missing or not an integer. Start
     * and end times fall back to 0 instead.
     */
    static final int DEFAULT_WAIT_TIME = 1500;
    /**
     * Floor applied by the wait-time setters only. setWaitTime(3) stores 10, but a smaller number
     * read from the file by load is kept as it is.
     */
    static final int MIN_TIME_TO_WAIT = 10;
    static final int DEFAULT_ORACLE_WAIT_TIME = 10;
    static final int DEFAULT_JVM_WAIT_TIME = 10;
    static final int DEFAULT_LINUX_WAIT_TIME = 10;
    static final int DEFAULT_APP_WAIT_TIME = 10;
    static final int DEFAULT_TASY_WAIT_TIME = 10;

    private static final String SEPARATOR = ",";
    /**
     * Host list stored when none is set. It is used both when update writes a null or empty list
     * and when load reads a blank value.
     */
    private static final String DEFAULT_HOSTS = "healthcheck-api.example";

    private static final Logger LOG = Logger.getLogger(ConfigController.class.getName());

    private ConfigController() throws IOException {
        LOG.fine(new StringBuilder("Create new instance: ").append(this.getClass().getName()).append(".").toString());
        // The path is the temp directory, then the separator, then the fixed file name. For
        // example, a temp dir of /tmp gives /tmp/tasy-healthcheck.config.
        this.configFile = new StringBuilder(System.getProperty("java.io.tmpdir"))
                .append(System.getProperty("file.separator")).append("tasy-healthcheck.config").toString();
        this.properties = new Properties();
        // load must run after properties is created, because both it and createDefault fill that
        // object. An IOException from it escapes to getInstance.
        this.load();
    }

    /**
     * Double-checked locking. The unlocked check skips synchronization once the instance exists,
     * and the locked check stops two racing threads from both constructing. If construction throws
     * IOException, the error is logged and null is returned, and a later call tries again.
     */
    public static ConfigController getInstance() {
        if (ConfigController.configController == null) {
            synchronized (ConfigController.class) {
                if (ConfigController.configController == null) {
                    try {
                        ConfigController.configController = new ConfigController();
                    } catch (final IOException e) {
                        LOG.log(Level.SEVERE, e.getMessage(), e);
                    }
                }
            }
        }
        return ConfigController.configController;
    }

    /**
     * Synchronized on the class, the same lock getInstance takes, so a close cannot interleave
     * with construction. Callers still holding the old reference keep an object whose fields
     * innerClose has zeroed.
     */
    public static synchronized void close() {
        if (ConfigController.configController != null) {
            ConfigController.configController.innerClose();
        }
        ConfigController.configController = null;
    }

    /**
     * Copies every field into properties and stores them all in the config file, replacing its
     * contents. The comments argument to store is null, so no caller header is written.
     */
    public void update() throws IOException {
        final StringBuilder builderLog = new StringBuilder("Update the file config:");
        OutputStream output = null;
        try {
            // Opening the stream empties the file before any property is set. The finally block
            // closes it whichever later step throws.
            output = new FileOutputStream(this.configFile);
            this.properties.setProperty(WAIT_TIME, String.valueOf(this.waitTime));
            builderLog.append("\n- set wait time = ").append(this.waitTime);

            this.properties.setProperty(START_TIME, String.valueOf(this.startTime));
            builderLog.append("\n- set start time to ").append(this.startTime);

            this.properties.setProperty(END_TIME, String.valueOf(this.endTime));
            builderLog.append("\n- set end time to ").append(this.endTime);

            this.properties.setProperty(ORACLE_WAIT_TIME, String.valueOf(this.oracleWaitTime));
            builderLog.append("\n- set oracle wait time to ").append(this.oracleWaitTime);

            this.properties.setProperty(JVM_WAIT_TIME, String.valueOf(this.jvmWaitTime));
            builderLog.append("\n- set jvm wait time to ").append(this.jvmWaitTime);

            this.properties.setProperty(LINUX_WAIT_TIME, String.valueOf(this.linuxWaitTime));
            builderLog.append("\n- set linux wait time to ").append(this.linuxWaitTime);

            this.properties.setProperty(APP_WAIT_TIME, String.valueOf(this.appWaitTime));
            builderLog.append("\n- set application wait time to ").append(this.appWaitTime);

            this.properties.setProperty(TASY_WAIT_TIME, String.valueOf(this.tasyWaitTime));
            builderLog.append("\n- set tasy wait time to ").append(this.tasyWaitTime);

            this.properties.setProperty(THREAD_BY_TOOL, Boolean.toString(this.threadByTool));
            builderLog.append("\n- set thread by tool to ").append(this.threadByTool);

            this.properties.setProperty(PRODUCTION_ONLY, Boolean.toString(this.productionOnly));
            builderLog.append("\n- set production only to ").append(this.productionOnly);

            this.properties.setProperty(RESEND_UUID, Boolean.toString(this.resendUuid));
            builderLog.append("\n- set resend uuid to ").append(this.resendUuid);

            // A null or empty list is stored in the file as DEFAULT_HOSTS, while the in-memory
            // hosts field is left as it was.
            if ((this.hosts == null) || (this.hosts.length == 0)) {
                builderLog.append("\n- hosts is null, using default");
                this.properties.setProperty(HOSTSIP, DEFAULT_HOSTS);
            } else {
                final StringBuilder hostsBuilder = new StringBuilder();
                // Each host is trimmed and followed by a comma, then the trailing comma is
                // removed. For {" a", "b "}, the builder holds "a,b,", the last comma is at index
                // 3, and delete(3, 4) leaves "a,b".
                for (final String host : this.hosts) {
                    hostsBuilder.append(host.trim()).append(SEPARATOR);
                }

                final int lastSeparatorIndex = hostsBuilder.lastIndexOf(SEPARATOR);
                hostsBuilder.delete(lastSeparatorIndex, lastSeparatorIndex + 1);
                this.properties.setProperty(HOSTSIP, hostsBuilder.toString());
                builderLog.append("\n- set hosts to ").append(hostsBuilder.toString());
            }
            builderLog.append("\nTry to store in file: ").append(this.configFile).append(".");
            LOG.config(builderLog.toString());
            // Properties.store escapes special characters and adds a timestamp comment line,
            // writing the file in the form Properties.load reads back.
            this.properties.store(output, null);
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    public int getWaitTime() {
        return this.waitTime;
    }

    /**
     * Values below MIN_TIME_TO_WAIT are raised to it, so 0 becomes 10. The other wait-time setters
     * apply the same clamp, but start and end time do not.
     */
    public void setWaitTime(final int waitTime) {
        this.waitTime = Math.max(MIN_TIME_TO_WAIT, waitTime);
    }

    public int getStartTime() {
        return this.startTime;
    }

    /**
     * No range check here or in setEndTime: any int is kept, negatives included.
     */
    public void setStartTime(final int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return this.endTime;
    }

    public void setEndTime(final int endTime) {
        this.endTime = endTime;
    }

    public int getOracleWaitTime() {
        return this.oracleWaitTime;
    }

    public void setOracleWaitTime(final int oracleWaitTime) {
        this.oracleWaitTime = Math.max(MIN_TIME_TO_WAIT, oracleWaitTime);
    }

    public int getJvmWaitTime() {
        return this.jvmWaitTime;
    }

    public void setJvmWaitTime(final int jvmWaitTime) {
        this.jvmWaitTime = Math.max(MIN_TIME_TO_WAIT, jvmWaitTime);
    }

    public int getLinuxWaitTime() {
        return this.linuxWaitTime;
    }

    public void setLinuxWaitTime(final int linuxWaitTime) {
        this.linuxWaitTime = Math.max(MIN_TIME_TO_WAIT, linuxWaitTime);
    }

    public int getAppWaitTime() {
        return this.appWaitTime;
    }

    public void setAppWaitTime(final int appWaitTime) {
        this.appWaitTime = Math.max(MIN_TIME_TO_WAIT, appWaitTime);
    }

    public int getTasyWaitTime() {
        return this.tasyWaitTime;
    }

    public void setTasyWaitTime(final int tasyWaitTime) {
        this.tasyWaitTime = Math.max(MIN_TIME_TO_WAIT, tasyWaitTime);
    }

    public boolean isThreadByTool() {
        return this.threadByTool;
    }

    public void setThreadByTool(final boolean threadByTool) {
        this.threadByTool = threadByTool;
    }

    public boolean isProductionOnly() {
        return this.productionOnly;
    }

    public void setProductionOnly(final boolean productionOnly) {
        this.productionOnly = productionOnly;
    }

    public boolean isResendUuid() {
        return this.resendUuid;
    }

    public void setResendUuid(final boolean resendUuid) {
        this.resendUuid = resendUuid;
    }

    /**
     * Returns a copy, so changing the returned array does not alter the stored hosts.
     */
    public String[] getHosts() {
        return this.hosts.clone();
    }

    /**
     * Stores the caller's array itself, so later changes the caller makes to it show up here. Null
     * or empty is accepted and only turned into the default host when update writes.
     */
    public void setHosts(final String... hosts) {
        this.hosts = hosts;
    }

    /**
     * Makes sure the file exists and belongs to the current user, then parses each field from it.
     * A missing or non-integer numeric key makes Integer.parseInt throw NumberFormatException,
     * which is logged and replaced by that field's default. Each key has its own try, so one bad
     * value does not reset the others.
     */
    private void load() throws IOException {
        final StringBuilder builderLog = new StringBuilder("Read the file: ").append(this.configFile);
        final File file = new File(this.configFile);
        // The temp directory may be shared with other users: a file (or link) another user put
        // there first is neither read nor written through.
        if (!Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            builderLog.append("\nFile not exist, create default file.");
            // createDefault writes the file through update, so the read below finds a file. The
            // owner check is skipped for a file created here.
            this.createDefault();
        } else if (!Files.getOwner(file.toPath(), LinkOption.NOFOLLOW_LINKS).getName().equals(System.getProperty("user.name"))) {
            throw new IOException(new StringBuilder("The file ").append(this.configFile)
                    .append(" belongs to another user and is not read.").toString());
        }
        builderLog.append("\nLoad info from file:");
        InputStream input = null;
        try {
            input = new FileInputStream(this.configFile);
            // Keys are loaded into the same Properties object that update writes from, so extra
            // keys found in the file are kept and written back by later updates.
            this.properties.load(input);
            try {
                this.waitTime = Integer.parseInt((String) this.properties.get(WAIT_TIME));
                builderLog.append("\n- load wait time: ").append(this.waitTime);
            } catch (final NumberFormatException e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
                builderLog.append("\n- wait time default: ").append(DEFAULT_WAIT_TIME);
                this.waitTime = DEFAULT_WAIT_TIME;
            }
            try {
                this.startTime = Integer.parseInt((String) this.properties.get(START_TIME));
                builderLog.append("\n- load start time: ").append(this.startTime);
            } catch (final NumberFormatException e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
                builderLog.append("\n- start time default: ").append(0);
                this.startTime = 0;
            }
            try {
                this.endTime = Integer.parseInt((String) this.properties.get(END_TIME));
                builderLog.append("\n- load end time: ").append(this.endTime);
            } catch (final NumberFormatException e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
                builderLog.append("\n- end time default: ").append(0);
                this.endTime = 0;
            }
            try {
                this.oracleWaitTime = Integer.parseInt((String) this.properties.get(ORACLE_WAIT_TIME));
                builderLog.append("\n- load oracle wait time: ").append(this.oracleWaitTime);
            } catch (final NumberFormatException e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
                builderLog.append("\n- wait oracle time default: ").append(DEFAULT_ORACLE_WAIT_TIME);
                this.oracleWaitTime = DEFAULT_ORACLE_WAIT_TIME;
            }
            try {
                this.jvmWaitTime = Integer.parseInt((String) this.properties.get(JVM_WAIT_TIME));
                builderLog.append("\n- load jvm wait time: ").append(this.jvmWaitTime);
            } catch (final NumberFormatException e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
                builderLog.append("\n- wait jvm time default: ").append(DEFAULT_JVM_WAIT_TIME);
                this.jvmWaitTime = DEFAULT_JVM_WAIT_TIME;
            }
            try {
                this.linuxWaitTime = Integer.parseInt((String) this.properties.get(LINUX_WAIT_TIME));
                builderLog.append("\n- load linux wait time: ").append(this.linuxWaitTime);
            } catch (final NumberFormatException e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
                builderLog.append("\n- wait linux time default: ").append(DEFAULT_LINUX_WAIT_TIME);
                this.linuxWaitTime = DEFAULT_LINUX_WAIT_TIME;
            }
            try {
                this.appWaitTime = Integer.parseInt((String) this.properties.get(APP_WAIT_TIME));
                builderLog.append("\n- load application wait time: ").append(this.appWaitTime);
            } catch (final NumberFormatException e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
                builderLog.append("\n- wait application time default: ").append(DEFAULT_APP_WAIT_TIME);
                this.appWaitTime = DEFAULT_APP_WAIT_TIME;
            }
            try {
                this.tasyWaitTime = Integer.parseInt((String) this.properties.get(TASY_WAIT_TIME));
                builderLog.append("\n- load tasy wait time: ").append(this.tasyWaitTime);
            } catch (final NumberFormatException e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
                builderLog.append("\n- wait tasy time default: ").append(DEFAULT_TASY_WAIT_TIME);
                this.tasyWaitTime = DEFAULT_TASY_WAIT_TIME;
            }

            // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
            // misspelled flag reads as false. createDefault, by contrast, sets threadByTool and
            // productionOnly to true.
            this.threadByTool = Boolean.parseBoolean((String) this.properties.get(THREAD_BY_TOOL));
            builderLog.append("\n- load thread by tool: ").append(this.threadByTool);
            this.productionOnly = Boolean.parseBoolean((String) this.properties.get(PRODUCTION_ONLY));
            builderLog.append("\n- load production only: ").append(this.productionOnly);
            this.resendUuid = Boolean.parseBoolean((String) this.properties.get(RESEND_UUID));
            builderLog.append("\n- load resend uuid: ").append(this.resendUuid);

            String server = (String) this.properties.get(HOSTSIP);
            if ((server == null) || server.trim().isEmpty()) {
                builderLog.append("\n- host is null or empty, using default");
                server = DEFAULT_HOSTS;
            }
            // Only the whole value is trimmed before splitting, so "a , b" gives {"a ", " b"}.
            // update trims each entry when it writes them back.
            this.hosts = server.trim().split(SEPARATOR);
            builderLog.append("\n- load hosts: ").append(server);

            LOG.config(builderLog.toString());
        } finally {
            if (input != null) {
                input.close();
            }
        }
    }

    /**
     * Resets every field to its default and writes them out at once. properties is cleared first
     * so that no earlier key is stored with them.
     */
    private void createDefault() throws IOException {
        this.properties.clear();

        this.waitTime = DEFAULT_WAIT_TIME;
        this.startTime = 0;
        this.endTime = 0;
        this.oracleWaitTime = DEFAULT_ORACLE_WAIT_TIME;
        this.jvmWaitTime = DEFAULT_JVM_WAIT_TIME;
        this.linuxWaitTime = DEFAULT_LINUX_WAIT_TIME;
        this.appWaitTime = DEFAULT_APP_WAIT_TIME;
        this.tasyWaitTime = DEFAULT_TASY_WAIT_TIME;
        this.threadByTool = true;
        this.productionOnly = true;
        this.resendUuid = false;
        this.hosts = new String[] { DEFAULT_HOSTS };
        this.update();
    }

    /**
     * Zeroes every field, empties hosts and drops properties. Only close calls it, after which the
     * shared reference is cleared.
     */
    private void innerClose() {
        this.properties = null;
        this.waitTime = 0;
        this.startTime = 0;
        this.endTime = 0;
        this.oracleWaitTime = 0;
        this.jvmWaitTime = 0;
        this.linuxWaitTime = 0;
        this.appWaitTime = 0;
        this.tasyWaitTime = 0;
        this.threadByTool = false;
        this.productionOnly = false;
        this.resendUuid = false;
        this.hosts = new String[0];
    }

}
