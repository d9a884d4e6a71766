/*
 * Registers a Weblogic domain's MBeans from a property set and loads one WeblogicInfo in
 * @BeforeAll, which the read-only checks share. ServerInfoFactory's instance is replaced by a
 * proxy that answers getInputArguments with a fixed list and passes every other call to the real
 * one, so the JVM checks see chosen flags. A wlst.sh written under the temp home logs each script
 * it is given, so the fix tests can read what WeblogicFix ran. A loopback socket that never
 * replies backs the location check; @AfterAll unregisters the MBeans, closes the socket and resets
 * the factory.
 */
package com.philips.tasy.healthcheck.client.collector.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.philips.tasy.healthcheck.commons.localinfo.IServerInfo;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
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

    /**
     * Static, so one directory serves the whole class as domain home, launcher folder and log
     * location; files stay between tests.
     */
    @TempDir
    static Path home;

    private static WeblogicDomain domain;
    private static WeblogicInfo info;
    // Takes connections and never answers them.
    private static ServerSocket silent;

    @BeforeAll
    static void load() throws Exception {
        Properties data = new Properties();
        data.setProperty("server.name", "ms_1");
        data.setProperty("server.listenAddress", "");
        data.setProperty("admin.listenPort", "7001");
        data.setProperty("domain.version", "12.2.1.4.0");
        data.setProperty("domain.productionModeEnabled", "true");
        data.setProperty("domain.showArchivedRealPathEnabled", "false");
        // Listed in this order; datasourceChecks expects get(0) to be the first and get(1) the
        // second.
        data.setProperty("datasources", "TASY,TASY_VERSAO");
        // The first pool gets capacity 1000, two JNDI names and a read timeout; the second gets
        // 500, one name and no timeout, so its checks fail.
        pool(data, "TASY", "1000", "philips/TASY,philips/WTASY");
        data.setProperty("datasource.TASY.property.oracle.jdbc.ReadTimeout", "14400000");
        pool(data, "TASY_VERSAO", "500", "philips/TASY");
        data.setProperty("realm.Philips WhebServidor", "DefaultAuthenticator");

        // Under <home>/../.. the fixes find the WLST launcher; this one records the permissions,
        // path and content of each script it is given.
        System.setProperty("weblogic.home", Files.createDirectories(home.resolve("wlserver/server")).toString());
        // weblogic.home is <home>/wlserver/server, so <home>/../.. is the temp dir itself, and the
        // launcher sits under it here.
        Path wlst = Files.createDirectories(home.resolve("oracle_common/common/bin")).resolve("wlst.sh");
        // Appends the octal mode and path of its second argument, then that file's content, to
        // wlst-calls.log beside the script.
        Files.write(wlst, "#!/bin/sh\n{ stat -c '%a %n' \"$2\"; cat \"$2\"; } >> \"$(dirname \"$0\")/wlst-calls.log\"\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(wlst.toFile().setExecutable(true));
        // Port 0 picks a free port. Nothing calls accept, but the OS completes connections into
        // the backlog of 50, so a client connects and then waits for a reply that never comes.
        silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        domain = new WeblogicDomain(data, home.toString());
        // 7003 is also the port the location fix writes into the user config.
        domain.registerMBeans(7003);
        ServerInfoFactory.close();
        IServerInfo serverInfo = ServerInfoFactory.getInstance();
        List<String> arguments = Arrays.asList("-Xms2g", "-Xmx2048m", "-Doracle.jdbc.useFetchSizeWithLongColumn=false", "-Doracle.jdbc.fanEnabled=true",
                "-Dphilips.location.Tasy=http://127.0.0.1:" + silent.getLocalPort() + "/Tasy");
        // -Xms2g and -Xmx2048m are the same size written two ways, which isXmsEqualsXmx must
        // accept; the location property points at the silent socket.
        ServerInfoFactory.setIntance((IServerInfo) Proxy.newProxyInstance(IServerInfo.class.getClassLoader(), new Class<?>[] { IServerInfo.class },
                (proxy, method, args) -> {
                    if ("getInputArguments".equals(method.getName())) {
                        return arguments;
                    }
                    try {
                        // invoke wraps whatever the real method throws; rethrowing the cause gives
                        // callers the original exception.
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
        silent.close();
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

    @Test
    void locationThatNeverAnswersIsOffline() {
        WeblogicValidate validate = new WeblogicValidate(info);
        // The socket accepts but never replies, so the location check must time out on its own and
        // return false; the 40-second preemptive limit fails the test rather than letting it hang.
        assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(40), validate::isPhilipsLocationTasy));
    }

    @Test
    void fixWritesServerLocationAndKeepsLinesAfterTheMarkedBlock() throws IOException {
        // A marked block for another server with a line after it; the fix must rewrite the block
        // for ms_1 and keep the trailing line.
        Path overrides = Files.createDirectories(home.resolve("bin")).resolve("setUserOverrides.sh");
        Files.write(overrides, ("# Philips - Fix Weblogic file - begin\nif [ \"${SERVER_NAME}\" = \"ms_2\" ] ; then\n  . ms_2.sh\nfi\n"
                + "# Philips - Fix Weblogic file - end\nexport USER_MEM_ARGS\n").getBytes(StandardCharsets.UTF_8));
        WeblogicFix fix = new WeblogicFix("weblogic", "welcome1");
        fix.setPhilipsLocationWhebServidor();
        assertTrue(fix.execute(), fix.getMessage());

        String config = new String(Files.readAllBytes(home.resolve("bin/setUserConfig_ms_1.sh")), StandardCharsets.UTF_8);
        // The host comes from ServerInfoFactory, and the port matches the 7003 given to
        // registerMBeans.
        assertTrue(config.contains("-Dphilips.location.WhebServidor=http://" + ServerInfoFactory.getInstance().getHost() + ":7003/WhebServidor\""), config);
        List<String> lines = Files.readAllLines(overrides);
        // Inside the block, the per-server config is sourced by absolute path with a five-space
        // indent.
        assertTrue(lines.contains("     . " + home.resolve("bin/setUserConfig_ms_1.sh")), lines.toString());
        assertTrue(lines.contains("# Philips - Fix Weblogic file - end") && lines.contains("export USER_MEM_ARGS"), lines.toString());
    }

    @Test
    void domainDatasourceAndRealmFixesRunOwnerOnlyScriptsAndRemoveThem() throws IOException {
        Path calls = home.resolve("oracle_common/common/bin/wlst-calls.log");
        // Cleared so only this test's calls are read; the home is shared by the class.
        Files.deleteIfExists(calls);
        WeblogicFix fix = new WeblogicFix("weblogic", "welcome1");
        // No start-script item: the domain edit runs on its own.
        fix.setProductionMode();
        fix.addDatasourceItem("TASY", EnWeblogicItem.DS_MAXIMUM_CAPACITY);
        fix.setSrProviderAssertion();
        assertTrue(fix.execute(), fix.getMessage());

        List<String> lines = Files.readAllLines(calls);
        assertTrue(lines.contains("cmo.setProductionModeEnabled(true)"), lines.toString());
        assertTrue(lines.contains("set('MaxCapacity', 1000)"), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("create('DefaultIdentityAsserter'")), lines.toString());
        // Lines ending in .config are the stat lines, one per script; three scripts means one each
        // for the domain, datasource and realm fixes.
        List<String> scripts = Arrays.asList(lines.stream().filter(l -> l.endsWith(".config")).toArray(String[]::new));
        assertEquals(3, scripts.size(), lines.toString());
        for (String script : scripts) {
            // 600 is owner read and write only, as stat %a prints it.
            assertTrue(script.startsWith("600 "), script);
            // substring(4) drops the mode and the space, leaving the path, which must be gone once
            // execute returns.
            assertFalse(Files.exists(Path.of(script.substring(4))), script);
        }
    }
}
