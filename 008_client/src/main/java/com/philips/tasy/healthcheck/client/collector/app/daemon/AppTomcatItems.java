package com.philips.tasy.healthcheck.client.collector.app.daemon;

import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * This class has the methods responsible for collect the item <code>Version</code> and
 * <code>NumberActiveSessions</code> for Tomcat's applications.
 */
final class AppTomcatItems {
    private final  String app;
    private final  String item;
    
    private static final String ITEM_VERSION = "version";
    private static final String ITEM_ACTIVE_SESSIONS = "active_sessions";
    private static final String WEBAPPS = "/webapps";
    private static final String MANIFEST = "/META-INF/MANIFEST.MF";
    private static final String IMPLEMENTATION_VERSION = "Implementation-Version";
    private static final Logger LOG = Logger.getLogger(AppTomcatItems.class.getName());

    /**
     * Default Constructor
     * @param app the name of WEB application 
     * @param item the applied item
     */
    AppTomcatItems(final String app, final String item){
        this.app = app;
        this.item = item;
    }

    /**
     * Search the application name from key in Mbeans objects.
     * 
     * @return the value of item or empty String if app name not be found.
     */
    String getAppTomcat() {
        String value = "";
        try {
            final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            final Set<ObjectInstance> set =
                    mbs.queryMBeans(new ObjectName(
                            "Catalina:type=Manager,context=/*,host=*"), null);
            for (final ObjectInstance oi : set) {
                final ObjectName oname = oi.getObjectName();
                // Strips the leading slash, so "/core" becomes "core". The root context "/"
                // becomes an empty name.
                final String app = oname.getKeyProperty("context").substring(1);
                if (this.app.equalsIgnoreCase(app)) {
                    value = getTomcatItems(oname);
                    // Only the first matching context is used when several hosts deploy the same
                    // name.
                    break;
                }
            }
        } catch (final Exception e) {
            LOG.warning(new StringBuilder("Can not execute search in Mbeans object to item ")
                    .append(app).append(".").append(item).toString());
            LOG.log(Level.FINEST, e.getMessage(), e);
        } 
        return value;
        
    }
    
    /**
     * Verify the item solicited e return value from Mbeans object for item or from 
     * MANIFEST.MF in folder <code>CATALINA_HOME/webapps/app</code>. 
     * @param oname Mbeans object
     * @return value the value of item
     */
    private String getTomcatItems(final ObjectName oname )
            throws IOException, AttributeNotFoundException, MBeanException,
            InstanceNotFoundException, ReflectionException {
        String value="";
        // The version comes from the manifest file and not from JMX. An unknown item name returns
        // an empty value.
        if(ITEM_VERSION.equals(item)){
            value = getVersionFromManifest(app);
        }else if (ITEM_ACTIVE_SESSIONS.equals(item)){
            final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            value = String.valueOf(mbs.getAttribute(oname,"activeSessions"));
            // A blank attribute is reported as "0".
            value = value.trim().isEmpty()?"0":value;
        }
        return value;
    }

    /**
     * Get the version of file called <code>MANIFEST.MF</code>. The code
     * doesn't search all subdirectories in <code>CATALINA_HOME/webapps</code>
     * directory, just the first level of subdirectories.
     * 
     * <p>
     * The basic tree of directories and configuration files of the Tomcat are
     * define as follows:
     * </p>
     * 
     * <pre>
     * $CATALINA_HOME/                   --- $CATALINA_HOME
     * $CATALINA_HOME/webapps            ---application home directory
     * $CATALINA_HOME/webapps/sampleCore 
     * $CATALINA_HOME/webapps/sampleCore/META-INF
     * $CATALINA_HOME/webapps/sampleCore/META-INF/MANIFEST.MF
     * ,,,,,,,
     * </pre>
     * 
     * @param app
     *            the application name used to find the value os version item.
     * @return the application version or empty.
     * @throws IOException
     *             the IOExcpetion for reading the files.
     */
    private String getVersionFromManifest(final String app) throws IOException {
        final StringBuilder appPath =
                new StringBuilder(ServerInfoFactory.getInstance()
                        .getTomcatHome())
                .append(WEBAPPS);
       
        String value = null;
        // list() returns null when webapps is missing or unreadable; the loop is then skipped and
        // an empty value is returned.
        final String[] subDirName = new File(appPath.toString()).list();
        if (subDirName != null) {
            for (String subDirectoryName : subDirName) {
                value = getFromFile(app, appPath, subDirectoryName);
                if (value != null) {
                    break;
                }
            }
        }
        // An application without a readable manifest version is reported as "".
        return (value==null)?"":value;
    }

    /**
     * This method are responsible to execute verification and read process.
     * @param app the application name
     * @param appPath the webapps path
     * @param subDirectoryName the SubPathName
     * @return the <code>VERSION</code> or null.
     * @throws IOException throw IO Exception
     */
    private String getFromFile(final String app,
            final StringBuilder appPath, final String subDirectoryName)
                    throws IOException {
        String value = null;
        // The folder name is matched ignoring case, and only one level below webapps is searched.
        if (app.equalsIgnoreCase(subDirectoryName)) {
            final File appFile = new File(new StringBuilder(appPath.toString())
                    .append('/').append(subDirectoryName).toString());
            if (appFile.isDirectory()) {
                final String filePath = new StringBuilder(appPath.toString())
                    .append('/').append(subDirectoryName).append(MANIFEST)
                        .toString();
                final File fileAppInfo = new File(filePath);
                if (fileAppInfo.exists() && fileAppInfo.isFile()) {
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(fileAppInfo);
                        final Properties prop = new Properties();
                        // The manifest is parsed as a properties file; the "Key: value" lines load
                        // because ':' is also a separator.
                        prop.load(fis);
                        value = prop.getProperty(IMPLEMENTATION_VERSION);
                    } finally {
                        // The stream is closed even when parsing fails; the IOException still
                        // reaches the caller.
                        if (fis != null) {
                            fis.close();
                        }
                    }
                }
            }
        }
        return value;
    }
}
