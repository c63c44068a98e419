/*
 * Sends security failures back either as a JSON error map through jsonView or as a page redirect
 * or HTTP status, choosing by the .json suffix. handle sends anonymous users through commence, so
 * a refusal before login looks the same as a missing login.
 */
package com.quaredex.imanager.common.auth;

import com.quaredex.imanager.filter.SuffixRequestFilter;
import com.quaredex.imanager.view.JsonView;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.access.AccessDeniedHandler;

/**
 * Requests without a session: .json answers the error InsufficientAuthentication, a page goes to the login page.
 * A refused request of a logged-in user answers its error.
 */
public class LoginEntryPoint implements AuthenticationEntryPoint, AccessDeniedHandler {
	/**
	 * Joined to the context path for redirects, for example /app + /common/auth/login.html.
	 */
	public static final String LOGIN_PAGE = "/common/auth/login.html";

	/**
	 * Must be set through setJsonView before any .json failure is rendered.
	 */
	protected JsonView jsonView;

	public void setJsonView(JsonView jsonView) {
		this.jsonView = jsonView;
	}

	@Override
	public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException, ServletException {
		if (isJson(request)) {
			render(authException, request, response);
		} else {
			response.sendRedirect(request.getContextPath() + LOGIN_PAGE);
		}
	}

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException) throws IOException, ServletException {
		// For an anonymous token, the refusal is wrapped, keeping its message and cause, and
		// handled as a missing login.
		if (new AuthenticationTrustResolverImpl().isAnonymous(SecurityContextHolder.getContext().getAuthentication())) {
			commence(request, response, new InsufficientAuthenticationException(accessDeniedException.getMessage(), accessDeniedException));
		} else if (isJson(request)) {
			render(accessDeniedException, request, response);
		} else {
			// A logged-in page request gets status 403 with the refusal message.
			response.sendError(HttpServletResponse.SC_FORBIDDEN, accessDeniedException.getMessage());
		}
	}

	protected boolean isJson(HttpServletRequest request) {
		// No logger is passed for the suffix lookup.
		return SuffixRequestFilter.EXT_JSON.equals(SuffixRequestFilter.getRequestSuffix(request, null));
	}

	protected void render(Exception exception, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			// The model holds one entry, error, the same key LoginController uses for its errors.
			jsonView.render(Collections.singletonMap("error", exception), request, response);
		} catch (IOException | ServletException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
}
