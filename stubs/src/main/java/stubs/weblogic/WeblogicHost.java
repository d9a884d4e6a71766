/*
 * Stand-in Weblogic server (no Weblogic server can be had): a plain host that lets the health
 * check run as it does on Weblogic. It lays out the stand-in folders under the -Dweblogic.home
 * it is given (<home>/../.. holds oracle_common/common/bin/wlst.sh, a script that only records
 * its calls, and user_projects/domains/<domain>/bin), registers the domain's com.bea MBeans and
 * binds its data sources in JNDI (WeblogicDomain), then serves the given web apps in an embedded
 * Jetty on loopback, each with its WebAppComponentRuntime MBean.
 *
 * Usage: java -Dweblogic.home=DIR [-Dstubs.weblogic.data=FILE] stubs.weblogic.WeblogicHost [--port N] CONTEXT=WAR...
 */
package stubs.weblogic;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.naming.Context;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;

public final class WeblogicHost {

    private WeblogicHost() {
    }

    public static void main(String[] args) throws Exception {
        String weblogicHome = System.getProperty("weblogic.home");
        if (weblogicHome == null) {
            System.err.println("Set -Dweblogic.home to the stand-in folder (e.g. target/weblogic/wlserver/server).");
            System.exit(2);
        }
        int port = 7003;
        Map<String, String> apps = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[++i]);
            } else {
                String[] app = args[i].split("=", 2);
                apps.put(app[0].replaceAll("^/", ""), app[1]);
            }
        }

        File home = new File(weblogicHome).getAbsoluteFile();
        File base = home.getParentFile().getParentFile();
        if (!home.isDirectory() && !home.mkdirs()) {
            throw new IOException("Can not create " + home);
        }
        installWlst(new File(base, "oracle_common/common/bin/wlst.sh"));

        // Set before the domain is built, so every new InitialContext() reaches the stand-in tree.
        if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null) {
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY, WeblogicContextFactory.class.getName());
        }
        File domainHome = new File(base, "user_projects/domains/" + ManagementFactory.getPlatformMBeanServer().getDefaultDomain());
        File bin = new File(domainHome, "bin");
        if (!bin.isDirectory() && !bin.mkdirs()) {
            throw new IOException("Can not create " + bin);
        }
        WeblogicDomain domain = new WeblogicDomain(WeblogicDomain.load(), domainHome.getPath());
        domain.bindDataSources(WeblogicContextFactory.ROOT);

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        // Opened first, so the port is known (also when 0 asks for a free one) before the MBeans
        // and the web apps see it.
        connector.open();
        domain.registerMBeans(connector.getLocalPort());

        ContextHandlerCollection contexts = new ContextHandlerCollection();
        for (Map.Entry<String, String> app : apps.entrySet()) {
            WebAppContext webapp = new WebAppContext();
            webapp.setContextPath("/" + app.getKey());
            webapp.setWar(app.getValue());
            AtomicInteger sessions = new AtomicInteger();
            webapp.getSessionHandler().addEventListener(new HttpSessionListener() {
                @Override
                public void sessionCreated(HttpSessionEvent se) {
                    sessions.incrementAndGet();
                }

                @Override
                public void sessionDestroyed(HttpSessionEvent se) {
                    sessions.decrementAndGet();
                }
            });
            domain.registerApplication(app.getKey(), version(app.getValue()), sessions::get);
            contexts.addHandler(webapp);
        }
        server.setHandler(contexts);
        server.setStopAtShutdown(true);
        server.start();
        System.out.println("Weblogic stand-in: server " + domain.getServerName() + " of domain " + domain.getDomainName() + " (" + domainHome
                + ") on http://127.0.0.1:" + connector.getLocalPort() + "/");
        server.join();
    }

    private static void installWlst(File wlst) throws IOException {
        if (!wlst.getParentFile().isDirectory() && !wlst.getParentFile().mkdirs()) {
            throw new IOException("Can not create " + wlst.getParentFile());
        }
        try (InputStream in = WeblogicHost.class.getResourceAsStream("/stubs/weblogic/wlst.sh")) {
            Files.copy(in, wlst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (!wlst.setExecutable(true)) {
            throw new IOException("Can not make " + wlst + " executable");
        }
    }

    // The web app's Implementation-Version, as Weblogic takes a versioned app's version from its manifest.
    private static String version(String war) throws IOException {
        File file = new File(war);
        if (!file.isFile()) {
            return null;
        }
        try (JarFile jar = new JarFile(file)) {
            Manifest manifest = jar.getManifest();
            return manifest == null ? null : manifest.getMainAttributes().getValue("Implementation-Version");
        }
    }
}
