/*
 * Checks OracleMonitor and its two HTML pages against a database that OracleStandInJndi starts
 * once for the whole class and stops at the end. The test expects the monitor to list two users,
 * tasydb-tasy and tasydb-tasy_versao, from these start arguments. The page tests build each
 * servlet request and response as a dynamic proxy backed by plain maps and a byte buffer. The
 * gzip-compressed body that the pages write is unpacked before it is searched. Several tests
 * change shared state (the running database, the configured hosts), so each one puts that state
 * back in a finally block.
 */
package com.philips.tasy.healthcheck.client.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleStandInJndi;
import com.philips.tasy.healthcheck.client.template.ConfigController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;

/**
 * Each test runs on a thread of its own, so a call that blocks on a socket or pool still fails the
 * test after 120 seconds instead of hanging the build.
 */
@Timeout(value = 120, threadMode = ThreadMode.SEPARATE_THREAD)
class OracleMonitorTest {

    @BeforeAll
    static void start() throws Exception {
        OracleStandInJndi.start("monitor", "TASY", "TASY", "tasy", "TASY_VERSAO", "TASY_VERSAO", "versao");
    }

    @AfterAll
    static void stop() throws Exception {
        OracleStandInJndi.stop();
    }

    @Test
    void listsTheUsersAndTheirGroup() {
        final OracleMonitor monitor = new OracleMonitor();
        // getDatabase gives one newline-terminated line per user: the user lowercased behind
        // "tasydb-", here tasy and then tasy_versao.
        assertEquals("tasydb-tasy\ntasydb-tasy_versao\n", monitor.getDatabase());
        // Each line is a version user, a colon, then the users grouped under it, so
        // tasydb-tasy_versao groups tasydb-tasy.
        assertEquals("tasydb-tasy_versao:tasydb-tasy\n", monitor.getDatabaseByTasyVersao());
    }

    /** A version user whose database has no TASY user is listed as a group without members. */
    @Test
    void listsAGroupWithoutMembers() throws Exception {
        // The shared database is replaced by one that holds only the version user, so the group
        // line has nothing after the colon.
        OracleStandInJndi.stop();
        OracleStandInJndi.start("monitor-versao", "TASY_VERSAO", "TASY_VERSAO", "versao");
        try {
            assertEquals("tasydb-tasy_versao:\n", new OracleMonitor().getDatabaseByTasyVersao());
        } finally {
            // Restarting the full database here lets the tests that run afterwards still find both
            // users.
            OracleStandInJndi.stop();
            // a new database name, so the new pools do not meet the stopped ones' names
            OracleStandInJndi.start("monitor-again", "TASY", "TASY", "tasy", "TASY_VERSAO", "TASY_VERSAO", "versao");
        }
    }

    @Test
    void commandListGivesThePathsOfTheRequestedPrefix() {
        // The first argument is the path prefix and the second is the database whose commands are
        // listed.
        final String list = new OracleMonitor().getCommandList("oracle_monitor", "tasydb-tasy");
        // The list is passed as the failure message, so a mismatch prints the whole answer.
        assertTrue(list.startsWith("/oracle_monitor\n/oracle_monitor/group\n/oracle_monitor/tasydb-tasy\n"), list);
        // Item paths that take an argument show it as a name in braces, here {priv}.
        assertTrue(list.contains("\n/oracle_monitor/tasydb-tasy/user_sys_privs/{priv}\n"), list);
    }

    /** A fix the database refuses (H2 runs no alter system) is not shown as a success. */
    @Test
    void pageShowsNoSuccessForARefusedFix() throws Exception {
        // Each checked item is posted as "database@item" with the value "on", next to the
        // credentials used for the fix and the pressed fix button.
        final Map<String, String> form = new HashMap<>();
        form.put("tasydb-tasy@open_cursors", "on");
        form.put("edt_user", "sys");
        form.put("edt_pass", "sys");
        form.put("btn_fix", "Fix items");
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new HtmlOracleMonitor().doPost(request(form), response(bytes));
        // The page compresses its body with gzip, so it is unpacked before the text can be
        // searched.
        final String page = new String(new GZIPInputStream(new ByteArrayInputStream(bytes.toByteArray())).readAllBytes(),
                StandardCharsets.UTF_8);
        // The statement the fix tried is still shown, which proves the item was acted on even
        // though it was refused.
        assertTrue(page.contains("alter system set open_cursors=1000"), page);
        assertFalse(page.contains("Success!"), page);
    }

    /** On the uuid page, a Resend that no server takes (nothing listens on the host) is an error, not a done item. */
    @Test
    void uuidResendThatNoServerTakesIsAnError() {
        final HtmlUuid page = new HtmlUuid();
        // The page has one Resend button per database, named btn_send_ followed by the database.
        assertTrue(page.getBody().contains("name=\"btn_send_tasydb-tasy\""));
        // ConfigController is a singleton that other tests share, so its hosts are kept here and
        // restored in the finally block.
        final String[] hosts = ConfigController.getInstance().getHosts();
        ConfigController.getInstance().setHosts("localhost:1");
        try {
            final Map<String, String> form = new HashMap<>();
            form.put("btn_send_tasydb-tasy", "Resend");
            assertThrows(ServletException.class, () -> page.doPost(request(form), response(new ByteArrayOutputStream())));
        } finally {
            ConfigController.getInstance().setHosts(hosts);
        }
    }

    @Test
    void answersTwoItemsOfTheStandIn() {
        final OracleMonitor monitor = new OracleMonitor();
        // Only the start of the banner is checked.
        assertTrue(monitor.getVersion("tasydb-tasy").startsWith("Oracle Database 12c"));
        // 300 is the open_cursors value that the database started in start() reports, below the
        // 1000 that the fix test sets.
        assertEquals(300, monitor.getOpenCursors("tasydb-tasy"));
    }

    /** A posted form to a page, with the request attributes the page sets. */
    private static HttpServletRequest request(final Map<String, String> form) {
        // Attributes live only as long as this one request, so a page that sets an attribute can
        // read it back during the same call.
        final Map<String, Object> attributes = new HashMap<>();
        return (HttpServletRequest) Proxy.newProxyInstance(OracleMonitorTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    // Only these five request methods answer; every other call returns null.
                    switch (method.getName()) {
                    case "getParameter":
                        return form.get(args[0]);
                    case "getParameterMap":
                        return form;
                    case "getAttribute":
                        return attributes.get(args[0]);
                    case "setAttribute":
                        return attributes.put((String) args[0], args[1]);
                    case "getRequestURL":
                        // A fixed URL, for pages that build links or redirects from the request
                        // address.
                        return new StringBuffer("http://localhost/healthcheck-client/oracle");
                    default:
                        return null;
                    }
                });
    }

    /** A response whose body goes into the bytes. */
    private static HttpServletResponse response(final ByteArrayOutputStream bytes) {
        // Only write(int) is overridden, so every byte the page writes lands in the caller's
        // buffer in order.
        final ServletOutputStream out = new ServletOutputStream() {
            @Override
            public void write(final int b) {
                bytes.write(b);
            }
        };
        // getOutputStream is the only response method that answers, so headers, status and content
        // type set by the page are dropped.
        return (HttpServletResponse) Proxy.newProxyInstance(OracleMonitorTest.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> "getOutputStream".equals(method.getName()) ? out : null);
    }
}
