/*
 * Stand-in for the maker's class scanner library, which can't be had: scans one package and hands the
 * search on to org.reflections.
 */
package com.philips.app.commons.scanner;

import java.lang.annotation.Annotation;
import java.util.Set;

import org.reflections.Reflections;

public class ReflectionsFactory implements ScannerFactory {

    private final Reflections reflections;

    public ReflectionsFactory(String packageName) {
        this.reflections = new Reflections(packageName);
    }

    @Override
    public Set<Class<?>> getTypesAnnotatedWith(Class<? extends Annotation> annotation) {
        return reflections.getTypesAnnotatedWith(annotation);
    }
}
