/*
 * Distinct IManagerException subtype built from error contexts, so callers can catch it
 * separately; it adds no state or behavior.
 */
package com.quaredex.imanager.api;

import com.quaredex.imanager.repository.ErrorContext;

import java.util.List;

public class IManagerLogoutedException extends IManagerException {
	private static final long serialVersionUID = 1252808016305769815L;

	public IManagerLogoutedException(List<ErrorContext> errorContexts) {
		super(errorContexts);
	}


}
