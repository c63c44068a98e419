package com.quaredex.imanager.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class ResponseObject<T> {
	private T object;

	@JsonIgnore
	private IManagerException iManagerException;

	public T getObject() {
		return object;
	}

	public void setObject(T object) {
		this.object = object;
	}

	@JsonIgnore
	public IManagerException getIManagerException() {
		return iManagerException;
	}

	@JsonIgnore
	public void setIManagerException(IManagerException iManagerException) {
		this.iManagerException = iManagerException;
	}
}
