/*
 * Thrown when locking is required but the target entity has no lock owner.
 */
package com.quaredex.imanager.controller;

public class ResourceUnlockedException extends NoPrivilegeException {
    private static final long serialVersionUID = 9186743149196040314L;
}
