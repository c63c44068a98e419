/*
 * Base for controllers that supplies a logger named after the concrete class, the injected
 * httpSession, and helpers for the _client_mode parameter and for unwrapping reflection
 * exceptions.
 */
package com.quaredex.imanager.controller;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.Model;

public class BaseController {
	protected final Log logger = LogFactory.getLog(getClass());

	@Autowired
	protected HttpSession httpSession;

	protected void initMode(HttpServletRequest request, Model model) {
		String clientMode = request.getParameter("_client_mode");
		// Only a present parameter is copied, but an empty value is still copied.
		if (null != clientMode) {
			model.addAttribute("_client_mode", clientMode);
		}
	}

	protected Throwable unwrapThrowable(Throwable throwable) {
		// Peels wrappers for as long as a cause exists. For example, an InvocationTargetException
		// around an UndeclaredThrowableException around an SQLException gives the SQLException.
		while ((throwable instanceof InvocationTargetException || throwable instanceof UndeclaredThrowableException)
				&& null != throwable.getCause()) {
			throwable = throwable.getCause();
		}
		if (logger.isDebugEnabled()) {
			logger.debug(throwable.getMessage(), throwable);
		}
		return throwable;
	}
}
