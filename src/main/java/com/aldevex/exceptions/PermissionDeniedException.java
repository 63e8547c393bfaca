/*
 * Builds its message from every denied permission name and keeps the array for callers.
 */
package com.aldevex.exceptions;

import java.util.Arrays;

/**
 * Thrown when one or more runtime permissions are not granted; lists them all.
 */
public class PermissionDeniedException extends Exception {
    private final String[] permissions;

    public PermissionDeniedException(String... permissions) {
        super("Permission denied: " + Arrays.toString(permissions));
        // The varargs array is stored and returned as it is, so a change made through
        // getPermissions changes the exception's list.
        this.permissions = permissions;
    }

    public String[] getPermissions() {
        return permissions;
    }
}
