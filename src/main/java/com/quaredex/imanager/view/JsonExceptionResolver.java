/*
 * Turns any exception a handler throws into a model carrying it under "error". The request suffix
 * picks whether that model is shown by the JSON view or an HTML error page.
 */
package com.quaredex.imanager.view;

import com.quaredex.imanager.filter.SuffixRequestFilter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

/**
 * An error that a handler throws instead of putting it into the model answers as the handlers' own errors do.
 */
public class JsonExceptionResolver implements HandlerExceptionResolver {
	protected final Log logger = LogFactory.getLog(getClass());

	protected JsonView jsonView;

	public void setJsonView(JsonView jsonView) {
		this.jsonView = jsonView;
	}

	@Override
	public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		// The stack trace is logged only at debug level; resolution runs either way.
		if (logger.isDebugEnabled()) {
			logger.debug(ex.getMessage(), ex);
		}
		// A JSON suffix sends the exception to the injected JsonView, which reports it as an error
		// entry; jsonView must be set by then.
		if (SuffixRequestFilter.EXT_JSON.equals(SuffixRequestFilter.getRequestSuffix(request, logger))) {
			return new ModelAndView(jsonView, "error", ex);
		}
		// Any other suffix, or none, uses the common/error view name.
		return new ModelAndView("common/error", "error", ex);
	}
}
