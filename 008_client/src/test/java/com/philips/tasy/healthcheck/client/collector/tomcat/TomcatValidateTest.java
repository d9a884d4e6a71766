/*
 * Builds TomcatInfo values with one group of fields varied and checks each TomcatValidate verdict
 * at its boundaries. The two validate overloads fill either the memory sizes or the version and
 * JMX fields, zeroing the rest, and info passes them on in TomcatInfo's constructor order.
 * jetty.server.version is set for the class and cleared after it, and ServerInfoFactory is closed
 * at the end.
 */
package com.philips.tasy.healthcheck.client.collector.tomcat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TomcatValidateTest {

    @BeforeAll
    static void server() {
        System.setProperty("jetty.server.version", "test");
    }

    @AfterAll
    static void noServer() {
        System.clearProperty("jetty.server.version");
        ServerInfoFactory.close();
    }

    @Test
    void memoryLimits() {
        // xms 1024 passes and 1023 fails; xmx 8192 passes and 8193 fails.
        assertTrue(validate(1024, 8192, 512, 1024).isXms());
        assertTrue(validate(1024, 8192, 512, 1024).isXmx());
        assertFalse(validate(1023, 8193, 511, 1025).isXms());
        assertFalse(validate(1023, 8193, 511, 1025).isXmx());
        // MaxPermSize passes at 512 and 1024 and fails at 511 and 1025, with the metaspace size
        // beside it at 1024 or 512.
        assertTrue(validate(1024, 8192, 512, 1024).isMaxPermSize());
        assertTrue(validate(1024, 8192, 1024, 512).isMaxPermSize());
        assertFalse(validate(1024, 8192, 511, 1024).isMaxPermSize());
        assertFalse(validate(1024, 8192, 1025, 1024).isMaxPermSize());
        // MaxMetaspaceSize passes at 512 and fails at 511 and 1025.
        assertTrue(validate(1024, 8192, 512, 512).isMaxMetaspaceSize());
        assertFalse(validate(1024, 8192, 512, 1025).isMaxMetaspaceSize());
        assertFalse(validate(1024, 8192, 512, 511).isMaxMetaspaceSize());
    }

    @Test
    void xmsEqualsXmxNeedsAValue() {
        assertTrue(validate(2048, 2048, 0, 0).isXmsEqualsXmx());
        assertFalse(validate(1024, 2048, 0, 0).isXmsEqualsXmx());
        // Both zero counts as unset, so equal values alone do not pass.
        assertFalse(validate(0, 0, 0, 0).isXmsEqualsXmx());
    }

    @Test
    void versions() {
        // Tomcat 7.0 and 8.5 pass and 9.0 fails; Java 1.7 passes and 17 fails.
        assertTrue(validate("1.8.0_202", "Apache Tomcat/7.0.109", true, 0, 0).isTomcatVerion());
        assertTrue(validate("1.8.0_202", "Apache Tomcat/8.5.99", true, 0, 0).isTomcatVerion());
        assertFalse(validate("1.8.0_202", "Apache Tomcat/9.0.1", true, 0, 0).isTomcatVerion());
        assertTrue(validate("1.7.0_80", "", true, 0, 0).isJavaVerion());
        assertFalse(validate("17.0.2", "", true, 0, 0).isJavaVerion());
    }

    @Test
    void jmxChecksNeedJmxRemote() {
        // With JMX remote on and both ports 8686, all three JMX checks pass.
        TomcatValidate remote = validate("", "", true, 8686, 8686);
        assertTrue(remote.isJmxSSLDisabled());
        assertTrue(remote.isJmxPort());
        assertTrue(remote.isJmxPortEqualsJmxRmiPort());

        // With remote off, every JMX check fails, even the SSL one; ports that are both 0 fail the
        // equality check even with remote on.
        TomcatValidate local = validate("", "", false, 8686, 8687);
        assertFalse(local.isJmxSSLDisabled());
        assertFalse(local.isJmxPort());
        assertFalse(local.isJmxPortEqualsJmxRmiPort());
        assertFalse(validate("", "", true, 0, 0).isJmxPortEqualsJmxRmiPort());
    }

    private static TomcatValidate validate(final int xms, final int xmx, final int maxPermSize, final int maxMetaspaceSize) {
        // Versions empty, JMX off, ports 0.
        return new TomcatValidate(info("", "", maxPermSize, maxMetaspaceSize, xms, xmx, false, 0, 0));
    }

    private static TomcatValidate validate(final String javaVersion, final String tomcatVersion, final boolean jmxRemote,
            final int jmxPort, final int jmxRmiPort) {
        // Memory sizes all 0.
        return new TomcatValidate(info(javaVersion, tomcatVersion, 0, 0, 0, 0, jmxRemote, jmxPort, jmxRmiPort));
    }

    private static TomcatInfo info(final String javaVersion, final String tomcatVersion, final int maxPermSize,
            final int maxMetaspaceSize, final int xms, final int xmx, final boolean jmxRemote, final int jmxPort,
            final int jmxRmiPort) {
        // Arguments follow TomcatInfo's constructor order; fixed values such as pt, BR and UTF-8
        // are not checked here.
        return new TomcatInfo(true, null, "tomcat", javaVersion, tomcatVersion, maxPermSize, maxMetaspaceSize, xms, xmx,
                "pt", "BR", "", false, false, false, "UTF-8", "", "", "", "", "", "", jmxRemote, false, false, false,
                "localhost", jmxPort, jmxRmiPort);
    }
}
