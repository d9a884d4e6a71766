package com.philips.tasy.healthcheck.client.collector.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.philips.tasy.healthcheck.commons.localinfo.IServerInfo;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.weblogic.WeblogicDomain;

/**
 * WeblogicLoadInfo reads the stand-in Weblogic's MBeans (and the JVM arguments the server info
 * gives), and WeblogicValidate judges them against its targets.
 */
class WeblogicValidateTest {

    @TempDir
    static Path home;

    private static WeblogicDomain domain;
    private static WeblogicInfo info;

    @BeforeAll
    static void load() throws Exception {
        Properties data = new Properties();
        data.setProperty("server.name", "ms_1");
        data.setProperty("server.listenAddress", "");
        data.setProperty("admin.listenPort", "7001");
        data.setProperty("domain.version", "12.2.1.4.0");
        data.setProperty("domain.productionModeEnabled", "true");
        data.setProperty("domain.showArchivedRealPathEnabled", "false");
        data.setProperty("datasources", "TASY,TASY_VERSAO");
        pool(data, "TASY", "1000", "philips/TASY,philips/WTASY");
        data.setProperty("datasource.TASY.property.oracle.jdbc.ReadTimeout", "14400000");
        pool(data, "TASY_VERSAO", "500", "philips/TASY");
        data.setProperty("realm.Philips WhebServidor", "DefaultAuthenticator");

        System.setProperty("weblogic.home", home.toString());
        domain = new WeblogicDomain(data, home.toString());
        domain.registerMBeans(7003);
        ServerInfoFactory.close();
        IServerInfo serverInfo = ServerInfoFactory.getInstance();
        List<String> arguments = Arrays.asList("-Xms2g", "-Xmx2048m", "-Doracle.jdbc.useFetchSizeWithLongColumn=false", "-Doracle.jdbc.fanEnabled=true");
        ServerInfoFactory.setIntance((IServerInfo) Proxy.newProxyInstance(IServerInfo.class.getClassLoader(), new Class<?>[] { IServerInfo.class },
                (proxy, method, args) -> {
                    if ("getInputArguments".equals(method.getName())) {
                        return arguments;
                    }
                    try {
                        return method.invoke(serverInfo, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));

        info = new WeblogicLoadInfo().getWeblogicInfo();
    }

    private static void pool(Properties data, String ds, String maxCapacity, String jndis) {
        String prefix = "datasource." + ds + ".";
        data.setProperty(prefix + "InitialCapacity", "1");
        data.setProperty(prefix + "MinCapacity", "1");
        data.setProperty(prefix + "MaxCapacity", maxCapacity);
        data.setProperty(prefix + "StatementCacheType", "LRU");
        data.setProperty(prefix + "StatementCacheSize", "100");
        data.setProperty(prefix + "InactiveConnectionTimeoutSeconds", "14400");
        data.setProperty(prefix + "HighestNumWaiters", "14400");
        data.setProperty(prefix + "ConnectionReserveTimeoutSeconds", "10");
        data.setProperty(prefix + "StatementTimeout", "14400");
        data.setProperty(prefix + "JNDINames", jndis);
        data.setProperty(prefix + "url", "jdbc:none");
    }

    @AfterAll
    static void unload() throws Exception {
        domain.unregisterMBeans();
        System.clearProperty("weblogic.home");
        ServerInfoFactory.close();
    }

    @Test
    void domainAndJvmChecks() {
        assertTrue(info.isOkay(), info.getError());
        WeblogicValidate validate = new WeblogicValidate(info);
        assertTrue(validate.isWeblogicVerion());
        assertTrue(validate.isProductionMode());
        assertFalse(validate.isArchivedRealPathEnabled());
        assertTrue(validate.isListenAddress());
        assertTrue(validate.isXms());
        assertTrue(validate.isXmsEqualsXmx());
        assertFalse(validate.isOracleJdbcUseFetchSize());
        assertTrue(validate.isOracleJdbcFanEnable());
    }

    @Test
    void datasourceChecks() {
        assertEquals(2, info.getDatasources().size());
        WeblogicDatasourceValidate tasy = new WeblogicDatasourceValidate(info.getDatasources().get(0));
        assertTrue(tasy.isMaxCapacity());
        assertTrue(tasy.isReadTimeOut());
        assertTrue(tasy.isJndis());

        // The version user needs its own JNDI name, and has no read timeout property.
        WeblogicDatasourceValidate versao = new WeblogicDatasourceValidate(info.getDatasources().get(1));
        assertFalse(versao.isMaxCapacity());
        assertFalse(versao.isReadTimeOut());
        assertFalse(versao.isJndis());
        assertTrue(versao.isStatementCacheType());
    }

    @Test
    void securityChecks() {
        assertEquals(1, info.getSecurities().size());
        WeblogicSecurityValidate security = new WeblogicSecurityValidate(info.getSecurities().get(0));
        assertTrue(security.isRealmName());
        assertTrue(security.isDefaultAuthenticator());
        assertFalse(security.isDefaultIdentityAsserter());
    }
}
