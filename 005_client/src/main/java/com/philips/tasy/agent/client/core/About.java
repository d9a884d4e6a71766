/*
 * Lazily reads the agent version from the first classpath manifest that has the version attribute,
 * and caches it in a static field guarded by the class lock.
 */
package com.philips.tasy.agent.client.core;

import com.philips.tasy.agent.commons.Version;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class About {
    private static final Logger LOGGER = LoggerFactory.getLogger(About.class);
    private static Version version;

    private About() {
    }

    public static Version getVersion() {
        synchronized (About.class) {
            // A null result is not cached, so when no manifest has the attribute or reading fails,
            // each later call scans the classpath again.
            if (version == null) {
                try {
                    Enumeration<URL> resources = About.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
                    while (resources.hasMoreElements()) {
                        URL mf = resources.nextElement();
                        try (InputStream inputStream = mf.openStream()) {
                            Manifest manifest = new Manifest(inputStream);
                            String value = manifest.getMainAttributes().getValue(new Attributes.Name("Tasy-Agent-version"));
                            // A manifest without the attribute, such as one from a library jar, is
                            // skipped and the next one is tried.
                            if (value == null) {
                                continue;
                            }
                            version = Version.fromString(value);
                            break;
                        }
                    }
                } catch (IOException e) {
                    // An IOException ends the whole scan, not just the current manifest, and the
                    // method returns whatever version holds, possibly null.
                    LOGGER.warn("Exception parsing application version", e);
                }
            }
        }
        return version;

    }
}
