/*
 * Unchecked exception thrown when a write needs a role the user lacks; any message is the role
 * name.
 */
package com.quaredex.imanager.controller;

public class NoPrivilegeException extends RuntimeException {
	private static final long serialVersionUID = -3301130601955242232L;

	public NoPrivilegeException() {
		super();
	}
	public NoPrivilegeException(String message) {
		super(message);
	}
}
