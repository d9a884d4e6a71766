package com.philips.tasy.healthcheck.client.collector.app.daemon;

import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.io.IOException;
import java.lang.management.ManagementFactory;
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

final class AppWeblogicItems {
    private final  String app;
    private final  String item;
    
    private static final String ITEM_VERSION = "version";
    private static final String ITEM_ACTIVE_SESSIONS = "active_sessions";
    private static final String SUFFIX_WEBLOGIC = "-weblogic"; 
    private static final Logger LOG = Logger.getLogger(AppWeblogicItems.class.getName());
    
    /**
     * Default Constructor
     * @param app the name of Web application
     * @param item the applied Items
     */
    AppWeblogicItems(final String app, final String item){
        this.app = app;
        this.item = item;
    }
    
    
    /**
     * Search the application name from key in Mbeans objects.
     * 
     * @return the value of item or empty String if app name not be found.
     */
    String getAppWeblogic() {
        String value = "";
        try {
            final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            // Only components of this server's runtime are queried, by its server name.
            final String componentMBeanType =
                    "com.bea:ServerRuntime=" +
            ServerInfoFactory.getInstance().getServerName()+
            ",Name=*,ApplicationRuntime=*,Type=WebAppComponentRuntime";
            final ObjectName objectName = new ObjectName(componentMBeanType);
            final Set<ObjectInstance> set =
                    mbs.queryMBeans(objectName, null);
            for (final ObjectInstance oi : set) {
                final ObjectName oname = oi.getObjectName();
                String application = oname.getKeyProperty("ApplicationRuntime");
                // A runtime name like "core-weblogic_2.1" splits on "_" into ["core-weblogic",
                // "2.1"].
                final String[] splitApp = application.split("_");
                // Normalize the name removing the suffix -weblogic
                // from the app name.
                application = splitApp[0];
                // After this, "core-weblogic" is compared as "core".
                if (application.contains(SUFFIX_WEBLOGIC)) {
                    application = application.replace(SUFFIX_WEBLOGIC, "");
                }
                if (this.app.equalsIgnoreCase(application)) {
                    // The split parts are passed on so the version can be taken from the runtime
                    // name.
                    value = getWeblogicItems(oi.getObjectName(), splitApp);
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
     * the application runtime name. 
     * @param oname Mbeans object
     * @param appNickName the application runtime name split by "_"
     * @return value the value of item
     */
    private String getWeblogicItems(final ObjectName oname,
            final String[] appNickName)
            throws IOException, AttributeNotFoundException, MBeanException,
            InstanceNotFoundException, ReflectionException {
        String value="";
        final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        // A version exists only when exactly one "_" is present; a name like "a_b_c" or one with
        // no "_" gives an empty version.
        if(ITEM_VERSION.equals(item) && appNickName.length ==2){
            // The version is the part after "_" in the application runtime name
            // format: name_version (appNickName[0]_appNickName[1]) 
            value = appNickName[1];
        }else if (ITEM_ACTIVE_SESSIONS.equals(item)){
            value = String.valueOf(mbs.getAttribute(oname,"OpenSessionsCurrentCount"));
            // A blank session count is reported as "0".
            value = value.trim().isEmpty()?"0":value;
        }
        return value;    
    }
}
