/*
 * Releases the file handles and native libraries that a URLClassLoader still holds after it is
 * closed, by reading JDK-internal fields through reflection. close runs the steps in a fixed
 * order. It closes the loader, then closes each jar held by the loader's internal class path and
 * records its name in a static set. Next it finalizes the loader's native libraries, then closes
 * and evicts the recorded jars from the jar URL connection caches. The static set is the only
 * state the steps share. A missing internal class or field is logged at debug and that step is
 * skipped.
 */
package com.philips.tasy.agent.client.core.server;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClassLoaderCleaner {

    /**
     * Holds the names of jars found by closeClassLoader, and the cache cleanup closes only cached
     * jars whose names appear here, so other cached jars stay open.
     */
    private static final Set<String> SET_JAR_FILE_NAMES_2_CLOSE = new HashSet<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(ClassLoaderCleaner.class);

    private ClassLoaderCleaner() {
    }

    /**
     * Tries the thread's context class loader first and falls back to Class.forName when that
     * loader is absent or its lookup throws. Only the fallback's ClassNotFoundException reaches
     * the caller.
     */
    private static Class classForName(String name) throws ClassNotFoundException {
        Class clazz = null;
        try {
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            if (contextClassLoader != null) {
                clazz = contextClassLoader.loadClass(name);
            }
        } catch (Throwable e) {
            LOGGER.debug("classForName Exception", e);
        }
        return clazz != null ? clazz : Class.forName(name);
    }

    public static void close(URLClassLoader cl) throws IOException {
        cl.close();
        // The set is cleared before closeClassLoader refills it, so it starts empty even if an
        // earlier call stopped before its final clear.
        SET_JAR_FILE_NAMES_2_CLOSE.clear();
        closeClassLoader(cl);
        finalizeNativeLibs(cl);
        cleanupJarFileFactory();
    }

    private static Object getValueFromField(Class from, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        return getValueFromField(from, fieldName, null);
    }

    /**
     * A null base reads a static field, which is what the two-argument overload relies on.
     * setAccessible lets private fields be read.
     */
    private static Object getValueFromField(Class from, String fieldName, Object base) throws IllegalAccessException, NoSuchFieldException {
        Objects.requireNonNull(fieldName);
        Field f = from.getDeclaredField(fieldName);
        f.setAccessible(true);
        return f.get(base);
    }

    private static void cleanupJarFileFactory() {
        Class classJarURLConnection;

        try {
            classJarURLConnection = classForName("sun.net.www.protocol.jar.JarURLConnection");

            // The factory is read as a static field, so no instance is passed, and a null factory
            // skips both caches.
            Object jarConnFactory = getValueFromField(classJarURLConnection, "factory");

            if ((jarConnFactory != null)) {

                Class classJarFileFactory = jarConnFactory.getClass();

                Map fileCache = null;
                Map urlCache = null;
                // Each cache is fetched in its own try, so a missing field for one does not
                // prevent use of the other.
                try {
                    Object fileCacheBase = getValueFromField(classJarFileFactory, "fileCache");
                    if (fileCacheBase instanceof Map) {
                        fileCache = (Map) fileCacheBase;
                    }
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    LOGGER.debug("fileCache get Exception", e);
                }

                try {
                    Object urlCacheBase = getValueFromField(classJarFileFactory, "urlCache");
                    if (urlCacheBase instanceof Map) {
                        urlCache = (Map) urlCacheBase;
                    }
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    LOGGER.debug("urlCache get Exception", e);
                }

                // The url cache pass also evicts matching file cache entries, so the
                // file-cache-only pass runs only when the url cache is unavailable.
                if (urlCache != null) {
                    clearUrlCache(fileCache, urlCache);
                } else if (fileCache != null) {
                    clearFileCache(fileCache);
                }
            }
        } catch (NoSuchFieldException | IllegalAccessException | ClassNotFoundException e) {
            LOGGER.debug("cleanupJarFileFactory get factory Exception", e);
        }

        // Emptying the shared set once cleanup ends means the next close does not reuse stale
        // names.
        SET_JAR_FILE_NAMES_2_CLOSE.clear();
    }

    private static void clearUrlCache(Map fileCache, Map urlCache) {
        // The loop iterates over a copy, so removing entries from the live map inside it does not
        // throw ConcurrentModificationException.
        HashMap urlCacheTmp = new HashMap(urlCache);
        for (Object o : urlCacheTmp.keySet()) {
            if (!(o instanceof JarFile)) {
                continue;
            }
            JarFile jarFile = (JarFile) o;
            if (SET_JAR_FILE_NAMES_2_CLOSE.contains(jarFile.getName())) {
                try {
                    jarFile.close();
                } catch (IOException e) {
                    LOGGER.debug("jarFile close in clearUrlCache IOException", e);
                }
                // In the url cache the keys are JarFile objects and their values are file cache
                // keys. The value is therefore looked up before the url entry itself is removed.
                if (fileCache != null) {
                    //noinspection SuspiciousMethodCalls
                    fileCache.remove(urlCache.get(jarFile));
                }
                urlCache.remove(jarFile);
            }
        }
    }

    private static void clearFileCache(Map fileCache) {
        HashMap fileCacheTmp = new HashMap(fileCache);
        for (Object o : fileCacheTmp.keySet()) {
            // Here the JarFile is the map value, so the key is kept for removal. The value is read
            // from the live map, and an entry already gone gives null and is skipped.
            Object key = o;
            o = fileCache.get(key);
            if (!(o instanceof JarFile)) {
                continue;
            }
            JarFile jarFile = (JarFile) o;
            if (SET_JAR_FILE_NAMES_2_CLOSE.contains(jarFile.getName())) {
                try {
                    jarFile.close();
                } catch (IOException e) {
                    LOGGER.debug("jarFile close in clearFileCache IOException", e);
                }
                fileCache.remove(key);
            }
        }
    }

    private static void closeClassLoader(ClassLoader classLoader) {
        Objects.requireNonNull(classLoader, "must supply a classloader");
        try {
            // Reads the loader's internal class path object and then its list of per-entry
            // loaders. Each loader holding a JarFile has the jar's name recorded and the jar
            // closed.
            Object ucpInstance = getValueFromField(URLClassLoader.class, "ucp", classLoader);
            ArrayList<?> loaders = (ArrayList<?>) getValueFromField(ucpInstance.getClass(), "loaders", ucpInstance);

            // The null check sits in the loop condition, so a null loaders list ends the loop at
            // once.
            for (int i = 0; (loaders != null) && (i < loaders.size()); i++) {
                Object loader = loaders.get(i);
                try {
                    Object jar = getValueFromField(loader.getClass(), "jar", loader);

                    if (jar instanceof JarFile) {
                        JarFile jarFile = (JarFile) jar;
                        SET_JAR_FILE_NAMES_2_CLOSE.add(jarFile.getName());
                        try {
                            jarFile.close();
                        } catch (IOException e) {
                            LOGGER.info("jarFile close in closeClassLoader does IOException", e);
                        }
                    }
                } catch (NoSuchFieldException e) {
                    // A loader whose class has no jar field is skipped, and the loop continues
                    // with the next one.
                    LOGGER.debug("get jar field Exception", e);
                }
            }
        } catch (IllegalAccessException | NoSuchFieldException e) {
            LOGGER.debug("closeClassLoader Exception", e);
        }

    }

    private static void finalizeNativeLibs(ClassLoader cl) {
        Class classClassLoader = ClassLoader.class;
        try {
            // nativeLibraries is read from the given loader instance, and anything other than a
            // Collection, including null, is ignored.
            Object obj = getValueFromField(classClassLoader, "nativeLibraries", cl);
            if (obj instanceof Collection) {
                Collection nativeLibraryVector = (Collection) obj;
                for (Object lib : nativeLibraryVector) {
                    try {
                        // finalize is looked up only on each library's own class. A type that does
                        // not declare it throws NoSuchMethodException, which is logged before the
                        // next library is tried.
                        Method finalize = lib.getClass().getDeclaredMethod("finalize");
                        finalize.setAccessible(true);
                        finalize.invoke(lib);
                    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                        LOGGER.debug("finalizeNativeLibs  finalize invoke Exception", e);
                    }
                }
            }
        } catch (IllegalAccessException | NoSuchFieldException e) {
            LOGGER.debug("finalizeNativeLibs Exception", e);
        }
    }
}
