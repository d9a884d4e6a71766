package com.philips.tasy.healthcheck.client.services;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleStandInJndi;
import com.philips.tasy.healthcheck.client.template.ConfigController;

import java.lang.reflect.Proxy;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HtmlUuidTest {

    @BeforeAll
    static void start() throws Exception {
        OracleStandInJndi.start("uuid", "TASY", "TASY", "tasy");
    }

    @AfterAll
    static void stop() throws Exception {
        OracleStandInJndi.stop();
    }

    /** A Resend that no server takes (nothing listens on the host) is an error, not a done item. */
    @Test
    void resendThatNoServerTakesIsAnError() {
        final HtmlUuid page = new HtmlUuid();
        assertTrue(page.getBody().contains("name=\"btn_send_tasydb-tasy\""));
        final String[] hosts = ConfigController.getInstance().getHosts();
        ConfigController.getInstance().setHosts("localhost:1");
        try {
            final HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {HttpServletRequest.class},
                    (proxy, method, args) -> "getParameter".equals(method.getName())
                            && "btn_send_tasydb-tasy".equals(args[0]) ? "Resend" : null);
            final ServletOutputStream out = new ServletOutputStream() {
                @Override
                public void write(final int b) {
                }
            };
            final HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {HttpServletResponse.class},
                    (proxy, method, args) -> "getOutputStream".equals(method.getName()) ? out : null);
            assertThrows(ServletException.class, () -> page.doPost(req, resp));
        } finally {
            ConfigController.getInstance().setHosts(hosts);
        }
    }
}
