/*
 * Exception for failed client calls that can carry server-reported error contexts; its message
 * joins each context's field, class name and message, one per line. getStackMessage also adds the
 * server stack traces, and it builds its text once and then returns the cached string.
 */
package com.quaredex.imanager.api;

import com.quaredex.imanager.repository.ErrorContext;

import java.net.URI;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class IManagerException extends Exception {
	private static final long serialVersionUID = -653426960620397164L;

	/**
	 * Null unless built from an error-context list.
	 */
	public final List<ErrorContext> errorContexts;

	private String stackMessage;


	public IManagerException(String message, Throwable cause) {
		super(message, cause);

		errorContexts = null;
	}

	public IManagerException(URI uri, Throwable cause) {
		this("fail on [" + uri.toString() + "]", cause);
	}

	public IManagerException(List<ErrorContext> errorContexts) {
		super(generateMessage(errorContexts));

		this.errorContexts = errorContexts;
	}

	/**
	 * Uses the first source that applies: error contexts with their stack traces, else a chained
	 * IManagerException cause's stack message, else this exception's local stack trace.
	 */
	public String getStackMessage() {
		if (null == stackMessage) {
			if (null != errorContexts) {
				StringBuilder sb = new StringBuilder();
				boolean first = true;
				for (ErrorContext errorContext : errorContexts) {
					if (!first) {
						sb.append(System.lineSeparator());
					} else {
						first = false;
					}
					if (null != errorContext.getField()) {
						sb.append(errorContext.getField()).append(" = ");
					}
					if (null != errorContext.getClassName()) {
						sb.append(errorContext.getClassName()).append(": ");
					}
					sb.append(errorContext.getMessage());
					if (null != errorContext.getStackTrace()) {
						sb.append(System.lineSeparator()).append(errorContext.getStackTrace());
					}
				}
				stackMessage = sb.toString();
			} else if (getCause() instanceof IManagerException) {
				stackMessage = toString() + "\nCaused by: " + ((IManagerException)getCause()).getStackMessage();
			} else {
				stackMessage = ExceptionUtils.getStackTrace(this);
			}
		}

		return stackMessage;
	}


	/**
	 * Each entry renders as "field = ClassName: message", leaving out null parts; e.g. field
	 * "name", null class and message "required" gives "name = required".
	 */
	private static String generateMessage(List<ErrorContext> errorContexts) {
		StringBuilder sb = new StringBuilder();

		boolean first = true;
		for (ErrorContext errorContext : errorContexts) {
			if (!first) {
				sb.append(System.lineSeparator());
			} else {
				first = false;
			}

			if (null != errorContext.getField()) {
				sb.append(errorContext.getField()).append(" = ");
			}
			if (null != errorContext.getClassName()) {
				sb.append(errorContext.getClassName()).append(": ");
			}
			sb.append(errorContext.getMessage());
		}

		return sb.toString();
	}


}
