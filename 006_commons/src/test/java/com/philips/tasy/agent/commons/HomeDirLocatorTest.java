/*
 * Plugs a fake JNDI into InitialContext through the INITIAL_CONTEXT_FACTORY system property. In
 * this fake, java:comp/env is empty and AGENT_HOME is bound only at the root. The test checks that
 * HomeDirLocator then takes the home folder from that root binding.
 */
package com.philips.tasy.agent.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.junit.jupiter.api.Test;

class HomeDirLocatorTest {

    /** A java:comp/env without AGENT_HOME, which the root context binds. */
    public static class RootBindingFactory implements InitialContextFactory {
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            // The env context has no bindings, so a lookup of AGENT_HOME there throws
            // NameNotFoundException. Only the root lookup succeeds.
            return context(Map.of("java:comp/env", context(Collections.emptyMap()), "AGENT_HOME", "/tmp/jndi-home"));
        }
    }

    /**
     * A dynamic proxy implementing Context: lookup answers from the map and throws
     * NameNotFoundException for unknown names, as real JNDI does. Every other method returns null.
     */
    private static Context context(Map<String, Object> bindings) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
            (proxy, method, args) -> {
                if (!method.getName().equals("lookup")) {
                    return null;
                }
                if (!bindings.containsKey(args[0])) {
                    throw new NameNotFoundException(String.valueOf(args[0]));
                }
                return bindings.get(args[0]);
            });
    }

    @Test
    void jndiRootBindingCountsWhenTheEnvContextLacksTheName() {
        // InitialContext reads this property to choose its factory, so the lookups made inside
        // getHomeDir go to the fake above.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, RootBindingFactory.class.getName());
        try {
            assertEquals(new File("/tmp/jndi-home"), HomeDirLocator.getHomeDir().getFile());
        } finally {
            // The property is JVM-wide, so it is cleared even when the assertion fails; otherwise
            // later tests would get the fake context too.
            System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        }
    }
}
