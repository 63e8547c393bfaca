/*
 * Base for map items that wraps one arbitrary data object, fixed at construction; subclasses add
 * their marker of type T.
 */
package com.aldevex.maps;

/**
 * A selectable item on a map: the annotation it shows plus, in each map implementation's
 * subclass, the marker of type T that shows it.
 */
public abstract class MapItem<T> {

    private final Object data;

    public MapItem(Object data) {
        this.data = data;
    }

    /**
     * The annotation this item shows (a HomeAnnotation for property markers).
     */
    public Object getData() {
        return data;
    }
}
