/*
 * Without a writePrivilege, screens open in View mode and every write path is refused; with one,
 * the role is checked exactly as in DaoController.
 */
package com.quaredex.imanager.controller;

import java.io.Serializable;

public class LogController<PK extends Serializable, T extends Serializable> extends DaoController<PK, T> {
	public LogController() {
		super();
	}
	public LogController(String writePrivilege) {
		super(writePrivilege);
	}

	@Override
	protected boolean isWritePermitted(T object) {
		return (null != writePrivilege) ? super.isWritePermitted(object) : false;
	}

	@Override
	protected void hasWritePermission(T object, boolean isCandidate) {
		if (null != writePrivilege) {
			super.hasWritePermission(object, isCandidate);
		} else {
			// Refusal without a message, since there is no role to name.
			throw new NoPrivilegeException();
		}
	}

}
