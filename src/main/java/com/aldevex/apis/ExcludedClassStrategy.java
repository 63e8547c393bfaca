/*
 * Gson exclusion strategy that hides one class completely: it skips fields declared by that class
 * and any field or value whose type is exactly that class, matched by equals, so subclasses still
 * pass.
 */
package com.aldevex.apis;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class ExcludedClassStrategy implements ExclusionStrategy {
    private final Class<?> excludedClass;

    public ExcludedClassStrategy(Class<?> excludedClazz) {
        this.excludedClass = excludedClazz;
    }
    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return excludedClass.equals(f.getDeclaringClass());
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return excludedClass.equals(clazz);
    }
}
