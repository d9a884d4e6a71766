/*
 * Stand-in for the maker's class scanner library, which can't be had: the one member the admin module's
 * JaxrsModule calls, the classes of a package that carry an annotation.
 */
package com.philips.app.commons.scanner;

import java.lang.annotation.Annotation;
import java.util.Set;

public interface ScannerFactory {

    Set<Class<?>> getTypesAnnotatedWith(Class<? extends Annotation> annotation);
}
