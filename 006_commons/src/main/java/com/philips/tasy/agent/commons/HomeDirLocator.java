/*
 * Finds the agent's home directory from JNDI, then Java system properties, then environment
 * variables, each keyed by the names in HOME_NAMES, and falls back to .agent under user.home. Each
 * result pairs the directory with a text naming its source, so callers can log where it came from.
 */
package com.philips.tasy.agent.commons;

import java.io.File;
import java.util.Optional;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public final class HomeDirLocator {
    private static final String[] HOME_NAMES = new String[]{"AGENT_HOME"};

    private HomeDirLocator() {
    }

    /**
     * For each name, the java:comp/env subcontext is tried first and then the root of the initial
     * context, and the first value that is not blank wins, trimmed. A NamingException from
     * creating the context or from the root lookup moves on to the next name.
     */
    private static Optional<FileAndDescription> checkJndi() {
        FileAndDescription result = null;

        for (String name : HOME_NAMES) {
            try {
                InitialContext iniCtxt = new InitialContext();
                String value = null;
                try {
                    Context env = (Context) iniCtxt.lookup("java:comp/env");
                    value = (String) env.lookup(name);
                } catch (NamingException ignore) {
                    // not under java:comp/env, the root context is tried below
                }
                // Blank means null or only whitespace, so a value such as "  " is skipped and the
                // root context is tried next.
                if (!isStringEmpty(value)) {
                    result = new FileAndDescription(new File(value.trim()), "JNDI/java:comp/env/" + name);
                    break;
                }

                value = (String) iniCtxt.lookup(name);
                if (!isStringEmpty(value)) {
                    result = new FileAndDescription(new File(value.trim()), "JNDI/" + name);
                    break;
                }
            } catch (NamingException ignore) {
                // not found
            }
        }

        return Optional.ofNullable(result);
    }

    private static Optional<FileAndDescription> checkSysProps() {
        FileAndDescription result = null;
        for (String name : HOME_NAMES) {
            String sysProp = System.getProperty(name);
            // Any non-null property is taken, even an empty or blank one, which gives a File on
            // the empty path after trimming.
            if (sysProp != null) {
                result = new FileAndDescription(new File(sysProp.trim()), String.format("System.getProperty(\"%s\")", name));
                break;
            }
        }
        return Optional.ofNullable(result);
    }

    private static Optional<FileAndDescription> checkEnv() {
        FileAndDescription result = null;
        for (String name : HOME_NAMES) {
            String env = System.getenv().get(name);
            if (env != null) {
                // Only this source is made absolute, so a relative value resolves against the
                // JVM's working directory. The JNDI and property paths are kept as given.
                result = new FileAndDescription(new File(env.trim()).getAbsoluteFile(),
                        String.format("System.getenv().get(\"%s\")", name));
                break;
            }
        }
        return Optional.ofNullable(result);
    }

    /**
     * Tries to locate the agent's home directory by using JNDI, Java system properties and envs in this order. If all fails, it fallbacks to the given {@code .agent}
     * directory inside user's home directory.
     *
     * @return agent's home directory location.
     */
    public static FileAndDescription getHomeDir() {
        // orElse evaluates its argument first, so every source is consulted on each call even when
        // JNDI already found a value. The result is still the first one present, in the order
        // JNDI, property, environment, user home.
        return
            checkJndi().orElse(
                checkSysProps().orElse(
                checkEnv().orElse(fromUserHome())));
    }

    private static FileAndDescription fromUserHome() {
        // The fallback is returned without checking that the directory exists.
        File legacyHome = new File(new File(System.getProperty("user.home")), ".agent");
        return new FileAndDescription(legacyHome, "$user.home/.agent");
    }

    private static boolean isStringEmpty(String tested) {
        // An empty string passes allMatch vacuously, so "" counts as blank too.
        return tested == null ? true : tested.chars().allMatch(Character::isWhitespace);
    }

    /**
     * The home directory found and where it was found.
     */
    public static final class FileAndDescription {
        private final File file;
        private final String description;

        public FileAndDescription(File file, String description) {
            this.file = file;
            this.description = description;
        }

        public File getFile() {
            return file;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return file + " (" + description + ")";
        }
    }
}
