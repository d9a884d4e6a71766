/*
 * Starts an embedded Tomcat with naming enabled that serves src/main/webapp with target/classes on
 * its class path, then drives the app's pages and its REST collect service over HTTP. @BeforeAll
 * points java.io.tmpdir and catalina.home into a JUnit temp dir and writes a starting setenv.sh
 * there; @AfterAll stops Tomcat, restores those properties and reloads the logging defaults. One
 * server and one temp dir serve every test, so saved config and written files persist across
 * tests. request posts a form when given one and unzips gzip replies; collect posts a JSON
 * template and parses the serialized string that comes back.
 */
package com.philips.tasy.healthcheck.client.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;
import com.philips.tasy.healthcheck.commons.template.MonitorTemplate;
import com.philips.tasy.healthcheck.commons.template.MonitorTool;
import com.philips.tasy.healthcheck.commons.template.TemplateController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.apache.catalina.core.StandardContext;
import org.apache.catalina.loader.VirtualWebappLoader;
import org.apache.catalina.startup.Constants;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web app as Tomcat runs it: web.xml, the Startup listener, the pages and the collector REST service.
 */
class HealthCheckWebAppTest {

    private static final String CTX = "/healthcheck-client";

    /**
     * Static, so the class shares one base dir with Tomcat; files written by one test remain for
     * the next.
     */
    @TempDir
    static Path base;

    private static Tomcat tomcat;
    private static int port;
    /**
     * java.io.tmpdir as it was, restored in stop.
     */
    private static String tmpDir;

    @BeforeAll
    static void start() throws Exception {
        tmpDir = System.getProperty("java.io.tmpdir");
        // The app saves its config file under java.io.tmpdir, which is why the config test reads
        // it from base/temp.
        System.setProperty("java.io.tmpdir", Files.createDirectories(base.resolve("temp")).toString());
        System.setProperty("catalina.home", base.toString());
        Files.createDirectories(base.resolve("bin"));
        // A one-line setenv.sh, so the fix test can check that this line stays first and that a
        // backup is made.
        Files.write(base.resolve("bin/setenv.sh"), "CATALINA_OPTS=\"-Dbefore=1\"\n".getBytes(StandardCharsets.UTF_8));
        ServerInfoFactory.close();
        // Port 0 finds a free port; the socket is closed at once so Tomcat can bind it, though
        // another process could take it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        tomcat = new Tomcat();
        tomcat.setBaseDir(base.toString());
        tomcat.setPort(port);
        tomcat.getEngine().setName("Catalina");
        // Naming gives the app a java:comp/env context; no datasources are declared there, so
        // lookups fail, which the log test relies on.
        tomcat.enableNaming();
        StandardContext context = new StandardContext();
        context.setPath(CTX);
        // Relative to the working directory, so the tests must run from the module folder.
        context.setDocBase(new File("src/main/webapp").getAbsolutePath());
        // target/classes plays WEB-INF/classes, so the app finds its own MANIFEST.MF first.
        VirtualWebappLoader loader = new VirtualWebappLoader(HealthCheckWebAppTest.class.getClassLoader());
        loader.setVirtualClasspath(new File("target/classes").getAbsolutePath());
        context.setLoader(loader);
        ContextConfig config = new ContextConfig();
        // No global default web.xml, so only the app's own web.xml sets up servlets.
        config.setDefaultWebXml(Constants.NoDefaultWebXml);
        context.addLifecycleListener(config);
        tomcat.getHost().addChild(context);
        tomcat.start();
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        System.setProperty("java.io.tmpdir", tmpDir);
        System.clearProperty("catalina.home");
        // Tomcat sets catalina.base from the base dir during start, so it is cleared too.
        System.clearProperty("catalina.base");
        ServerInfoFactory.close();
        // The log page sets the JVM's log levels: back to the defaults for the next tests.
        LogManager.getLogManager().readConfiguration();
    }

    @Test
    void mainPageListsLinksAndFooter() throws IOException {
        // A null form sends a GET.
        String page = request("/", null);

        for (String link : new String[] {"status", "oracle", "tomcat", "weblogic", "log"}) {
            assertTrue(page.contains("href=\"http://localhost:" + port + CTX + "/" + link + "\""), link);
        }
        assertTrue(page.contains("Listen port: " + port + "<br>"), page);
        assertTrue(page.contains("Server name: Tomcat:" + port + "<br>"), page);
        // If project.version is unset, the concatenation expects the text null.
        assertTrue(page.contains("Tasy health check version: " + System.getProperty("project.version") + "<br>"), page);
    }

    @Test
    void statusShowsTheCollectorEvents() throws Exception {
        String page = "";
        // Polls up to 100 times, 100 ms apart, for about 10 seconds, until the event appears.
        for (int i = 0; i < 100 && !page.contains("Get client UUID"); i++) {
            Thread.sleep(100);
            page = request("/status", null);
        }
        assertTrue(page.contains("Get client UUID"), page);
        assertTrue(page.contains("Offline"), page);
    }

    @Test
    void configSavesRaisesWaitTimeAndRefreshes() throws IOException {
        // %3A encodes a colon, so hosts is localhost:1.
        String page = request("/config", "edt_wait_time=3&edt_oracle_wait_time=20&edt_start_time=5&edt_end_time=6"
                + "&edt_hosts=localhost%3A1&btn_updateConfig=Update");

        // A wait time of 3 comes back as 10, while the oracle wait time of 20 is kept.
        assertTrue(page.contains("name=\"edt_wait_time\" value=\"10\""), page);
        assertTrue(page.contains("name=\"edt_oracle_wait_time\" value=\"20\""), page);
        String file = new String(Files.readAllBytes(base.resolve("temp/tasy-healthcheck.config")), StandardCharsets.ISO_8859_1);
        assertTrue(file.contains("wait_time=10"), file);
        assertTrue(file.contains("start_time=5"), file);
        // The saved file escapes the colon, giving localhost\:1.
        assertTrue(file.contains("hosts=localhost\\:1"), file);

        // Refresh ignores the posted 99 and shows the saved values.
        page = request("/config", "edt_wait_time=99&btn_refresh=Refresh");
        assertTrue(page.contains("name=\"edt_wait_time\" value=\"10\""), page);
        assertTrue(page.contains("name=\"edt_end_time\" value=\"6\""), page);

        // A non-number keeps the typed text on the page and shows the parse error with its quotes
        // HTML-escaped.
        page = request("/config", "edt_wait_time=abc&edt_hosts=localhost%3A2&btn_updateConfig=Update");
        assertTrue(page.contains("name=\"edt_wait_time\" value=\"abc\""), page);
        assertTrue(page.contains("Can not update the config: For input string: &quot;abc&quot;"), page);
    }

    @Test
    void logCapturesRecordsAndClears() throws IOException {
        String filter = "com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleController";
        // Capture starts at INFO for the OracleController logger.
        request("/log", "cmb_level=INFO&edt_filter=" + filter + "&btn_start=Start");
        // Without datasources the Oracle users can't be listed, which OracleController logs.
        request("/uuid", null);

        String page = request("/log", "cmb_level=INFO&edt_filter=" + filter + "&btn_refresh=Refresh");
        // The captured records include the logger name and the failed lookup.
        assertTrue(textArea(page).contains(filter), page);
        assertTrue(textArea(page).contains("NameNotFoundException"), page);

        // The posted text area content old is dropped; Clear empties the capture.
        page = request("/log", "cmb_level=INFO&edt_filter=" + filter + "&txt_log=old&btn_clear=Clear");
        assertEquals("", textArea(page));
    }

    @Test
    void logKeepsEveryRecordAndTheOtherLoggers() throws IOException {
        Logger other = Logger.getLogger("test.other");
        other.setLevel(Level.WARNING);
        request("/log", "cmb_level=INFO&edt_filter=test.capture&btn_start=Start");
        // Starting a capture must leave other loggers' levels as they were.
        assertEquals(Level.WARNING, other.getLevel());

        Logger capture = Logger.getLogger("test.capture");
        capture.info("first record");
        // 200 long records: the first and the last must both still be shown, so no records are
        // lost once the handler's buffers fill.
        for (int i = 0; i < 200; i++) {
            capture.info("a record long enough to fill the buffers of the log handler, number " + i);
        }
        String page = request("/log", "cmb_level=INFO&edt_filter=test.capture&btn_refresh=Refresh");
        assertTrue(textArea(page).contains("first record"), page);
        assertTrue(textArea(page).contains("number 199"), page);
    }

    @Test
    void tomcatPageChecksAndFixWritesSetenv() throws IOException {
        String page = request("/tomcat", null);
        // Expects the running embedded Tomcat's version, 7.0.109, next to the 7.0 or 8.5 target.
        assertTrue(page.contains("<td>Tomcat version</td><td>Apache Tomcat/7.0.109</td><td>7.0 or 8.5</td>"), page);

        // Checkbox names are the options themselves, URL-encoded: -XX%3A%2BUseG1GC is
        // -XX:+UseG1GC.
        page = request("/tomcat", "-Duser.language=on&-XX%3A%2BUseG1GC=on&-Dphilips.location.WhebServidor=on&btn_fix=Fix");
        assertTrue(page.contains("Success!"), page);
        String philips = new String(Files.readAllBytes(base.resolve("bin/setenvPhilips.sh")), StandardCharsets.UTF_8);
        // Each chosen option becomes its own JAVA_OPTS line, and the location uses this server's
        // port.
        assertTrue(philips.contains("JAVA_OPTS=\"$JAVA_OPTS -Duser.language=pt\""), philips);
        assertTrue(philips.contains("JAVA_OPTS=\"$JAVA_OPTS -XX:+UseG1GC\""), philips);
        assertTrue(philips.contains(":" + port + "/WhebServidor\""), philips);
        String setenv = new String(Files.readAllBytes(base.resolve("bin/setenv.sh")), StandardCharsets.UTF_8);
        // The original first line stays first, and the new script is sourced by absolute path.
        assertTrue(setenv.startsWith("CATALINA_OPTS=\"-Dbefore=1\"") && setenv.contains(". " + base.resolve("bin/setenvPhilips.sh")), setenv);
        try (Stream<Path> files = Files.list(base.resolve("bin"))) {
            // The fix makes exactly one setenv.sh backup.
            assertEquals(1, files.filter(f -> f.getFileName().toString().startsWith("setenv.sh.bkp.")).count());
        }
    }

    @Test
    void otherPagesAnswer() throws IOException {
        assertTrue(request("/oracle", null).contains("<title>" + HtmlOracleMonitor.TITLE + "</title>"));
        assertTrue(request("/weblogic", null).contains("The application is running in"));
        assertTrue(request("/test", null).contains("<title>" + HtmlTester.TITLE + "</title>"));
        assertTrue(request("/uuid", null).contains("<title>" + HtmlUuid.TITLE + "</title>"));
    }

    @Test
    void collectAnswersEachKey() throws Exception {
        // The jvm tool asks for a JMX attribute, a system property and a missing one; linux runs
        // shell commands; application names this app's context.
        String template = "{\"config\":{\"wait_time\":60,\"hosts\":[\"localhost:1\"]},\"tools\":["
                + "{\"id\":2,\"name\":\"jvm\",\"items\":[{\"key\":\"jmx[\\\"java.lang:type=Memory\\\",HeapMemoryUsage.used]\",\"historic\":true},"
                + "{\"key\":\"java.version\"},{\"key\":\"no.such.property\"}]},"
                + "{\"id\":5,\"name\":\"linux\",\"items\":[{\"key\":\"echo collected\"}]},"
                + "{\"id\":7,\"name\":\"application\",\"items\":[{\"key\":\"app.healthcheck-client.active_sessions\"},"
                + "{\"key\":\"app.healthcheck-client\"}]}]}";

        MonitorTemplate answer = collect("sync", template);
        MonitorTool jvm = answer.getTools().get(0);
        // Heap used, read through JMX, must be positive.
        assertTrue(Long.parseLong(value(jvm, "jmx[\"java.lang:type=Memory\",HeapMemoryUsage.used]")) > 0);
        assertEquals(System.getProperty("java.version"), value(jvm, "java.version"));
        // A missing system property gives an empty value, not an error.
        assertEquals("", value(jvm, "no.such.property"));
        // trim drops the line end that the echo output carries.
        assertEquals("collected", value(answer.getTools().get(1), "echo collected").trim());
        MonitorTool application = answer.getTools().get(2);
        assertTrue(Integer.parseInt(value(application, "app.healthcheck-client.active_sessions")) >= 0);
        // The bare app key gives an empty value, while its active_sessions key gives a count.
        assertEquals("", value(application, "app.healthcheck-client"));

        String linuxOnly = "{\"config\":{\"wait_time\":60},\"tools\":[{\"id\":5,\"name\":\"linux\",\"items\":[{\"key\":\"echo async\"}]}]}";
        // async answers in the same shape as sync.
        assertEquals("async", value(collect("async", linuxOnly).getTools().get(0), "echo async").trim());

        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + CTX + "/rest/collect/async").openConnection();
        // A read timeout of 15 seconds fails the test instead of hanging if the service stalls.
        connection.setReadTimeout(15000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        try (OutputStream out = connection.getOutputStream()) {
            // An unknown tool name makes the service answer 500.
            out.write(linuxOnly.replace("linux", "no_such_tool").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(500, connection.getResponseCode());
    }

    private static String value(final MonitorTool tool, final String key) {
        // Reads the first value recorded for the key.
        return tool.getItem(key).getValues().get(0).getValue();
    }

    private static MonitorTemplate collect(final String mode, final String template) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + CTX + "/rest/collect/" + mode).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(template.getBytes(StandardCharsets.UTF_8));
        }
        // Checked before the body is read, so a failed collect shows its status.
        assertEquals(200, connection.getResponseCode());
        try (ObjectInputStream in = new ObjectInputStream(connection.getInputStream())) {
            // The reply is a Java-serialized String holding the template JSON, which
            // TemplateController parses back.
            return TemplateController.createMonitorTemplate((String) in.readObject());
        }
    }

    private static String textArea(final String page) {
        // Starts after the > that closes the first textarea tag, skipping its attributes; only the
        // first textarea is read.
        int start = page.indexOf('>', page.indexOf("<textarea")) + 1;
        return page.substring(start, page.indexOf("</textarea>", start));
    }

    private static String request(final String path, final String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + CTX + path).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request; the path becomes the failure message.
        assertEquals(200, connection.getResponseCode(), path);
        InputStream in = connection.getInputStream();
        // HttpURLConnection does not unzip replies itself, so gzip bodies are wrapped here.
        if ("gzip".equals(connection.getContentEncoding())) {
            in = new GZIPInputStream(in);
        }
        try (InputStream body = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            body.transferTo(bytes);
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
