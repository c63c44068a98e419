/*
 * Serializable description of one error: the field it concerns, a class name, the message and an
 * optional stack trace kept as text.
 */
package com.quaredex.imanager.repository;

import java.io.Serializable;

public class ErrorContext implements Serializable {
	private static final long serialVersionUID = -2381467034559871203L;
	private String field;
	private String className;
	private String message;
	private String stackTrace;

	/**
	 * Needed for bean-style creation and deserialization.
	 */
	public ErrorContext() {
	}

	/**
	 * Leaves stackTrace null; it is set separately when needed.
	 */
	public ErrorContext(String field, String className, String message) {
		this.field = field;
		this.className = className;
		this.message = message;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}
}
