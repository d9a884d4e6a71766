/*
 * Part of the stand-in Weblogic host (no Weblogic server can be had): hands out the host's one
 * in-memory JNDI tree. The host names it in java.naming.factory.initial, so a plain
 * new InitialContext() in the hosted web app reaches the tree, as it does on Weblogic.
 */
package stubs.weblogic;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

public final class WeblogicContextFactory implements InitialContextFactory {

    static final WeblogicContext ROOT = new WeblogicContext("");

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        // The environment, provider URL and credentials included, is ignored here. Every caller
        // gets the same tree, unlike Weblogic's factory, which connects by them.
        return ROOT;
    }
}
