package com.philips.tasy.healthcheck.client.collector.app.daemon;

import com.philips.tasy.healthcheck.client.collector.HistoricCollectorThread;
import com.philips.tasy.healthcheck.client.template.ConfigController;
import com.philips.tasy.healthcheck.commons.localinfo.IServerInfo;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects the items of the applications deployed in the server.
 */
final class AppDaemonThread extends HistoricCollectorThread {
    private static final Logger LOG = Logger
            .getLogger(AppDaemonThread.class.getName());

    /**
     * Default construction.
     */
    AppDaemonThread() {
        // The wait time is read once at construction, so a configuration change takes effect only
        // when a new thread is created.
        super(AppDaemonThread.class.getSimpleName(), ConfigController
                .getInstance().getAppWaitTime());
    }

    @Override
    protected String getValue(final String key) {
        /*
         * Key format: <prefix>.<application>.<item>
         */
        String value;
        // Any failure, including an unexpected server layout, is logged and turned into an empty
        // value, so one bad key never stops the collection thread.
        try {
            LOG.finest(new StringBuilder("get value from key: ").append(key)
                    .toString());
            value = getItemApp(key);
        } catch (final Exception e) {
            LOG.warning(new StringBuilder("Can not read the key: ").append(key)
                    .toString());
            LOG.log(Level.FINEST, e.getMessage(), e);
            // An empty string marks an unreadable key, the same result as a key with the wrong
            // shape.
            value = "";
        }

        LOG.finest(new StringBuilder("add key ").append(key).append(" value ")
                .append(value).toString());
        return value;
    }

    /**
     * Search and execute the getItems in deferent Application container Apache
     * Tomcat or Oracle Weblogic
     *
     * @param key
     *            the key used to publication the item
     * @return the value of item or empty String if the item not get the value.
     */
    private String getItemApp(final String key) {
        String value = "";
        // The split uses a regex-escaped dot; "app.core.version" gives ["app", "core", "version"].
        // The first part is ignored.
        final String[] splitApp = key.split("\\.");
        // Need 3 items to execute otherwise the key is invalid.
        final int itemNameLevel = 3;
        // An application name containing a dot yields more than three parts and is skipped with an
        // empty value.
        if (splitApp.length == itemNameLevel) {
            final String app = splitApp[1];
            final String item = splitApp[2];
            final IServerInfo serverInfo = ServerInfoFactory.getInstance();
            // Tomcat is checked before WebLogic; if neither server is detected, the value stays
            // empty.
            if (serverInfo.isTomcat()) {
                final AppTomcatItems appTomcatItems =
                        new AppTomcatItems(app, item);
                value = appTomcatItems.getAppTomcat();
            } else if (serverInfo.isWeblogic()) {
                final AppWeblogicItems appWeblogicItems =
                        new AppWeblogicItems(app, item);
                value = appWeblogicItems.getAppWeblogic();
            }
        }
        return value;
    }
}
