package com.quaredex.imanager.api;

/**
 * One JSON answer as the client reads it: its "object" and, for an error answer, the IManagerException made of
 * its "error" list.
 */
public class ResponseObject<T> {
	private T object;

	private IManagerException iManagerException;

	public T getObject() {
		return object;
	}

	public void setObject(T object) {
		this.object = object;
	}

	public IManagerException getIManagerException() {
		return iManagerException;
	}

	public void setIManagerException(IManagerException iManagerException) {
		this.iManagerException = iManagerException;
	}
}
