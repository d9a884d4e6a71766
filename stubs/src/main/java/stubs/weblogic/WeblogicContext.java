/*
 * Part of the stand-in Weblogic host (no Weblogic server can be had): the server's JNDI tree, kept
 * in memory. Names are split on "/" into subcontexts (e.g. "philips/TASY"); like Weblogic's, each
 * context is an EventContext, which the health check uses to tell subcontexts from data sources.
 * Only the operations the host and the health check use are supported.
 */
package stubs.weblogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.event.EventContext;
import javax.naming.event.NamingListener;

public final class WeblogicContext implements EventContext {

    private final String path;
    private final Map<String, Object> bindings = Collections.synchronizedMap(new TreeMap<>());

    WeblogicContext(String path) {
        this.path = path;
    }

    private static String[] split(String name) {
        String trimmed = name.startsWith("/") ? name.substring(1) : name;
        int slash = trimmed.indexOf('/');
        return slash < 0 ? new String[] { trimmed, "" } : new String[] { trimmed.substring(0, slash), trimmed.substring(slash + 1) };
    }

    private WeblogicContext child(String first, String name) throws NamingException {
        Object next = bindings.get(first);
        if (next == null) {
            throw new NameNotFoundException(name);
        }
        if (!(next instanceof WeblogicContext)) {
            throw new NotContextException(first);
        }
        return (WeblogicContext) next;
    }

    @Override
    public Object lookup(String name) throws NamingException {
        if (name.isEmpty()) {
            return this;
        }
        String[] parts = split(name);
        if (parts[1].isEmpty()) {
            Object value = bindings.get(parts[0]);
            if (value == null) {
                throw new NameNotFoundException(name);
            }
            return value;
        }
        return child(parts[0], name).lookup(parts[1]);
    }

    /** Binds the object, creating the missing subcontexts on the way. */
    @Override
    public void bind(String name, Object obj) throws NamingException {
        String[] parts = split(name);
        if (parts[1].isEmpty()) {
            if (bindings.putIfAbsent(parts[0], obj) != null) {
                throw new NameAlreadyBoundException(name);
            }
            return;
        }
        if (!bindings.containsKey(parts[0])) {
            bindings.put(parts[0], new WeblogicContext(getNameInNamespace().isEmpty() ? parts[0] : getNameInNamespace() + "/" + parts[0]));
        }
        child(parts[0], name).bind(parts[1], obj);
    }

    @Override
    public void rebind(String name, Object obj) throws NamingException {
        try {
            unbind(name);
        } catch (NameNotFoundException e) {
            // Nothing bound yet.
        }
        bind(name, obj);
    }

    @Override
    public void unbind(String name) throws NamingException {
        String[] parts = split(name);
        if (parts[1].isEmpty()) {
            // Removing a name that is not bound throws NameNotFoundException here, whereas the
            // JNDI Context contract makes unbind succeed when only the last atomic name is
            // unbound; rebind catches that exception for this reason.
            if (bindings.remove(parts[0]) == null) {
                throw new NameNotFoundException(name);
            }
            return;
        }
        child(parts[0], name).unbind(parts[1]);
    }

    @Override
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        Object target = lookup(name);
        if (!(target instanceof WeblogicContext)) {
            throw new NotContextException(name);
        }
        List<NameClassPair> pairs = new ArrayList<>();
        for (Binding binding : ((WeblogicContext) target).snapshot()) {
            pairs.add(new NameClassPair(binding.getName(), binding.getClassName()));
        }
        return new Enumeration<>(pairs);
    }

    @Override
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        Object target = lookup(name);
        if (!(target instanceof WeblogicContext)) {
            throw new NotContextException(name);
        }
        return new Enumeration<>(((WeblogicContext) target).snapshot());
    }

    private List<Binding> snapshot() {
        List<Binding> list = new ArrayList<>();
        synchronized (bindings) {
            for (Map.Entry<String, Object> entry : bindings.entrySet()) {
                list.add(new Binding(entry.getKey(), entry.getValue()));
            }
        }
        return list;
    }

    @Override
    public Context createSubcontext(String name) throws NamingException {
        WeblogicContext context = new WeblogicContext(getNameInNamespace().isEmpty() ? name : getNameInNamespace() + "/" + name);
        bind(name, context);
        return context;
    }

    @Override
    public void destroySubcontext(String name) throws NamingException {
        // This throws NameNotFoundException for an unbound name and removes a context even when it
        // still holds bindings, whereas the JNDI contract makes destroySubcontext succeed for an
        // unbound last name and throw ContextNotEmptyException for a context that is not empty.
        if (!(lookup(name) instanceof WeblogicContext)) {
            throw new NotContextException(name);
        }
        unbind(name);
    }

    @Override
    public Object lookup(Name name) throws NamingException {
        return lookup(name.toString());
    }

    @Override
    public void bind(Name name, Object obj) throws NamingException {
        bind(name.toString(), obj);
    }

    @Override
    public void rebind(Name name, Object obj) throws NamingException {
        rebind(name.toString(), obj);
    }

    @Override
    public void unbind(Name name) throws NamingException {
        unbind(name.toString());
    }

    @Override
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        return list(name.toString());
    }

    @Override
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        return listBindings(name.toString());
    }

    @Override
    public Context createSubcontext(Name name) throws NamingException {
        return createSubcontext(name.toString());
    }

    @Override
    public void destroySubcontext(Name name) throws NamingException {
        destroySubcontext(name.toString());
    }

    @Override
    public Object lookupLink(Name name) throws NamingException {
        return lookup(name);
    }

    @Override
    public Object lookupLink(String name) throws NamingException {
        return lookup(name);
    }

    @Override
    public void rename(Name oldName, Name newName) throws NamingException {
        // Rename always throws OperationNotSupportedException here, where a JNDI context moves the
        // binding to the new name.
        throw new OperationNotSupportedException("rename");
    }

    @Override
    public void rename(String oldName, String newName) throws NamingException {
        throw new OperationNotSupportedException("rename");
    }

    @Override
    public NameParser getNameParser(Name name) throws NamingException {
        // This always throws, where a JNDI context returns the parser for names in its namespace.
        throw new OperationNotSupportedException("getNameParser");
    }

    @Override
    public NameParser getNameParser(String name) throws NamingException {
        throw new OperationNotSupportedException("getNameParser");
    }

    @Override
    public Name composeName(Name name, Name prefix) throws NamingException {
        throw new OperationNotSupportedException("composeName");
    }

    @Override
    public String composeName(String name, String prefix) {
        return prefix.isEmpty() ? name : prefix + "/" + name;
    }

    @Override
    public Object addToEnvironment(String propName, Object propVal) {
        // The environment is ignored: addToEnvironment keeps nothing and returns null, and
        // getEnvironment gives a new empty table each time, whereas a JNDI context keeps its
        // environment and returns the property's previous value.
        return null;
    }

    @Override
    public Object removeFromEnvironment(String propName) {
        return null;
    }

    @Override
    public Hashtable<?, ?> getEnvironment() {
        return new Hashtable<>();
    }

    /** The tree lives as long as the host; closing a context handed out releases nothing. */
    @Override
    public void close() {
        // Nothing to release.
    }

    @Override
    public String getNameInNamespace() {
        return path;
    }

    @Override
    public void addNamingListener(Name target, int scope, NamingListener l) throws NamingException {
        // Listener registration always throws here, unlike an EventContext, which registers the
        // listener for naming events on the target.
        throw new OperationNotSupportedException("addNamingListener");
    }

    @Override
    public void addNamingListener(String target, int scope, NamingListener l) throws NamingException {
        throw new OperationNotSupportedException("addNamingListener");
    }

    @Override
    public void removeNamingListener(NamingListener l) throws NamingException {
        throw new OperationNotSupportedException("removeNamingListener");
    }

    @Override
    public boolean targetMustExist() {
        return true;
    }

    private static final class Enumeration<T> implements NamingEnumeration<T> {
        private final Iterator<T> iterator;

        Enumeration(List<T> items) {
            this.iterator = items.iterator();
        }

        @Override
        public T next() {
            return iterator.next();
        }

        @Override
        public boolean hasMore() {
            return iterator.hasNext();
        }

        @Override
        public void close() {
            // Nothing to release.
        }

        @Override
        public boolean hasMoreElements() {
            return iterator.hasNext();
        }

        @Override
        public T nextElement() {
            return iterator.next();
        }
    }
}
