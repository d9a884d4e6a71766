/*
 * Binds one Oracle UCP pool per JNDI name in a static map and serves them through a proxy Context
 * that JNDI builds once this class is the initial context factory. start opens the H2 database,
 * fills the map, points the factory property here, sets catalina.home and closes the controllers;
 * stop undoes each of these. The state is static, so only one start may be active at a time, and
 * each start needs its stop.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import com.philips.tasy.healthcheck.client.database.DatabaseUtil;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

import stubs.oracle.OracleServer;

/**
 * Test helper: the Oracle stand-in in memory, with its users' UCP pools under java:/comp/env/jdbc/
 * of a plain naming context (what Tomcat's context.xml gives the health check).
 */
public final class OracleStandInJndi implements InitialContextFactory {

    private static final String PREFIX = "java:/comp/env/jdbc/";
    /**
     * JNDI name to pool; a TreeMap, so list gives names in sorted order, and a repeated name
     * replaces its pool.
     */
    private static final Map<String, Object> BOUND = new TreeMap<>();
    /**
     * Kept open while the pools are bound, and used to run the final shutdown.
     */
    private static Connection keeper;
    /**
     * catalina.home as it was before start, or null if it was unset.
     */
    private static String catalinaHome;

    /** Makes the stand-in database and binds a pool for each name, as user/password pairs. */
    public static void start(final String database, final String... jndiUserPassword) throws Exception {
        keeper = OracleServer.open("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1" + OracleServer.SETTINGS, "sys");
        // Steps by three, so the argument count must be a multiple of three.
        for (int i = 0; i < jndiUserPassword.length; i += 3) {
            final PoolDataSource pool = PoolDataSourceFactory.getPoolDataSource();
            pool.setConnectionFactoryClassName("stubs.oracle.OracleDriver");
            pool.setURL("jdbc:oracle-standin:mem:" + database);
            pool.setUser(jndiUserPassword[i + 1]);
            pool.setPassword(jndiUserPassword[i + 2]);
            // The loop index keeps pool names distinct within one database, e.g. infodao0,
            // infodao3 and infodao6.
            pool.setConnectionPoolName(database + i);
            BOUND.put(jndiUserPassword[i], pool);
        }
        // From here on, new InitialContext() creates this class and calls getInitialContext.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, OracleStandInJndi.class.getName());
        // the health check runs on Tomcat here
        catalinaHome = System.setProperty("catalina.home", System.getProperty("java.io.tmpdir"));
        // Called in start and stop, so each test class begins and ends with OracleController,
        // OracleDaemonThreadController, DatabaseUtil and ServerInfoFactory closed.
        reset();
    }

    public static void stop() throws Exception {
        reset();
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        if (catalinaHome == null) {
            System.clearProperty("catalina.home");
        } else {
            System.setProperty("catalina.home", catalinaHome);
        }
        BOUND.clear();
        // SHUTDOWN drops the in-memory data even with DB_CLOSE_DELAY=-1.
        keeper.createStatement().execute("shutdown");
    }

    private static void reset() {
        OracleController.close();
        OracleDaemonThreadController.close();
        DatabaseUtil.close();
        ServerInfoFactory.close();
    }

    @Override
    public Context getInitialContext(final Hashtable<?, ?> environment) {
        // A new proxy for each context; only lookup and list do work, and any other Context method
        // returns null.
        return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Context.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "lookup":
                        // lookup(Name) lands here too and is turned into text by String.valueOf;
                        // the prefix is dropped by its length, so .../jdbc/X looks up X.
                        final Object object = BOUND.get(String.valueOf(args[0]).substring(PREFIX.length()));
                        if (object == null) {
                            throw new NameNotFoundException(String.valueOf(args[0]));
                        }
                        return object;
                    case "list":
                        // Ignores its argument and lists every bound name.
                        return names();
                    default:
                        return null;
                    }
                });
    }

    private static NamingEnumeration<NameClassPair> names() {
        final Iterator<String> names = BOUND.keySet().iterator();
        return new NamingEnumeration<NameClassPair>() {
            @Override
            public boolean hasMore() {
                return names.hasNext();
            }

            @Override
            public NameClassPair next() {
                return new NameClassPair(names.next(), PoolDataSource.class.getName());
            }

            @Override
            public boolean hasMoreElements() {
                return hasMore();
            }

            @Override
            public NameClassPair nextElement() {
                return next();
            }

            @Override
            public void close() {
            }
        };
    }
}
