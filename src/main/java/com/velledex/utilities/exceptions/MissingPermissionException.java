/*
 * Checked exception that carries the name of a missing permission, read through
 * getMissingPermission; the single-argument form leaves the detail message null.
 */
package com.velledex.utilities.exceptions;

public class MissingPermissionException extends Exception {

    private final String permission;

    public MissingPermissionException(final String detailMessage, final String permission) {
        super(detailMessage);
        this.permission = permission;
    }

    public MissingPermissionException(final String permission) {
        this.permission = permission;
    }

    public String getMissingPermission() {
        return permission;
    }
}
