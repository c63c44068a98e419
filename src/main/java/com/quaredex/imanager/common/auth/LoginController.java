/*
 * Serves login, login check and logout under /common/auth, each answering either a page or a .json
 * view chosen by the request suffix. A POST login authenticates through the AuthenticationManager,
 * moves the session to a new id, stores the security context in the HTTP session and records the
 * login. It then fills the shared httpSession with the user's id, name, address and sorted
 * business privilege ids. getLoginedUser reloads the user for every answer, strips the password
 * and attaches the CSRF header and token. Failures stay on the login view with the entered user id
 * and the exception as error.
 */
package com.quaredex.imanager.common.auth;

import com.quaredex.imanager.common.CommonMessage;
import com.quaredex.imanager.common.user.UserService;
import com.quaredex.imanager.controller.BaseController;
import com.quaredex.imanager.filter.SuffixRequestFilter;
import com.quaredex.imanager.message.MessageLog;
import com.quaredex.imanager.repository.meta.Privilege;
import com.quaredex.imanager.repository.meta.TotalUserPrivilege;
import com.quaredex.imanager.repository.meta.User;

import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(LoginController.URI)
public class LoginController extends BaseController {

	/**
	 * View names drop the leading slash, so URI.substring(1) + "/login" gives common/auth/login.
	 */
	public static final String URI = "/common/auth";

	@Autowired
	protected AuthenticationManager authenticationManager;

	@Autowired
	protected UserService userService;

	@Autowired
	protected CredentialsExpiredHandler credentialsExpiredHandler;

	/**
	 * Writes the security context into the HTTP session so that later requests find the login.
	 */
	protected final HttpSessionSecurityContextRepository securityContextRepository = new HttpSessionSecurityContextRepository();

	@RequestMapping(value = "/login", method = RequestMethod.GET)
	public void login(HttpServletRequest request, Model model) {
		initMode(request, model);
		Authentication authentication = getAuthentication();
		// Returning void leaves the view name to Spring's default, which is derived from the
		// request path. A page request without a login gets no error; only a .json request gets
		// one.
		if (null != authentication) {
			model.addAttribute("object", getLoginedUser(authentication, request));
		} else if (isJson(request)) {
			model.addAttribute("error", new InsufficientAuthenticationException("Not logged in"));
		}
	}

	@RequestMapping(value = "/login", method = RequestMethod.POST)
	public String login(HttpServletRequest request, HttpServletResponse response, @RequestParam(required = false) String userId,
			@RequestParam(required = false) String password, Model model) {
		initMode(request, model);
		try {
			// A failure throws an AuthenticationException, caught below, before anything in the
			// session has changed.
			Authentication authentication = authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(userId, password));
			// changeSessionId needs an existing session, so one is created first. The new id keeps
			// the id issued before login from carrying the logged-in state.
			request.getSession();
			request.changeSessionId();
			SecurityContext context = SecurityContextHolder.createEmptyContext();
			context.setAuthentication(authentication);
			// The context is set on the current thread for this request and saved to the session
			// for the following requests.
			SecurityContextHolder.setContext(context);
			securityContextRepository.saveContext(context, request, response);

			// authentication.getName() is the user id that retrieveUser put into the principal,
			// not the raw value the user entered.
			userService.updateLogin(authentication.getName(), request.getRemoteAddr());
			User user = getLoginedUser(authentication, request);
			// Clearing first drops any values a previous user left in this httpSession.
			httpSession.clear();
			httpSession.setUserId(user.getUserId());
			httpSession.setUserName(user.getUserName());
			httpSession.setRemote(request.getRemoteAddr());
			// TreeSet sorts the ids and keeps each one once. Only privileges of type
			// Privilege.TYPE_BUSINESS are added.
			TreeSet<String> businessPrivileges = new TreeSet<>();
			for (TotalUserPrivilege privilege : user.getTotalUserPrivileges()) {
				if (Privilege.TYPE_BUSINESS == privilege.getPrivilegeType()) {
					businessPrivileges.add(privilege.getPrivilegeId());
				}
			}
			httpSession.setBusinessPrivileges(businessPrivileges);
			// The guard skips resolving the message when info logging is off.
			if (logger.isInfoEnabled()) {
				MessageLog.info(logger, CommonMessage.LOGIN_OK, CommonMessage.LOGIN_OK_MESSAGE, user.getUserId(), request.getRemoteAddr());
			}
			if (!isJson(request)) {
				// A page login redirects to the portal and carries _client_mode along. For
				// example, _client_mode=x becomes portal.html?_client_mode=x; without the
				// parameter the query is left off.
				return "redirect:/common/portal.html" + (null == request.getParameter("_client_mode") ? "" : "?_client_mode=" + request.getParameter("_client_mode"));
			}
			// A .json login answers the user itself on the login view.
			model.addAttribute("object", user);
		} catch (AuthenticationException e) {
			// Only an expired password calls the handler; the user id and the error are set for
			// every failure.
			if (e instanceof CredentialsExpiredException) {
				credentialsExpiredHandler.handle(request, userId, model);
			}
			model.addAttribute("userId", userId);
			model.addAttribute("error", e);
		}
		// Both a .json success and every failure render common/auth/login.
		return URI.substring(1) + "/login";
	}

	@RequestMapping(value = "/logined", method = RequestMethod.GET)
	public void logined(HttpServletRequest request, Model model) {
		Authentication authentication = getAuthentication();
		if (null != authentication) {
			model.addAttribute("object", getLoginedUser(authentication, request));
		}
	}

	@RequestMapping(value = "/logout", method = RequestMethod.POST)
	public String logout(HttpServletRequest request, HttpServletResponse response, Model model) {
		// The authentication is read before logout clears the context, so the log line still has
		// the name.
		Authentication authentication = getAuthentication();
		if (null != authentication && logger.isInfoEnabled()) {
			MessageLog.info(logger, CommonMessage.LOGOFF_OK, CommonMessage.LOGOFF_OK_MESSAGE, authentication.getName());
		}
		httpSession.clear();
		// SecurityContextLogoutHandler by default invalidates the HTTP session and clears the
		// security context.
		new SecurityContextLogoutHandler().logout(request, response, authentication);
		// A .json request gets the common/auth/logout view; a page request is redirected to the
		// login page.
		return isJson(request) ? URI.substring(1) + "/logout" : "redirect:" + LoginEntryPoint.LOGIN_PAGE;
	}

	protected Authentication getAuthentication() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// An anonymous token counts as not logged in, so callers see either a real login or null.
		return null == authentication || new AuthenticationTrustResolverImpl().isAnonymous(authentication) ? null : authentication;
	}

	protected User getLoginedUser(Authentication authentication, HttpServletRequest request) {
		// Reloads the user from UserService rather than using the principal. The password is set
		// to null so it never reaches the view.
		User user = userService.getWithPrivilege(authentication.getName());
		user.setPassword(null);
		// Spring Security's CSRF filter stores the token under the CsrfToken class name. Without
		// that attribute the CSRF fields stay null.
		CsrfToken csrfToken = (CsrfToken) request.getAttribute(CsrfToken.class.getName());
		if (null != csrfToken) {
			user.setCsrfHeader(csrfToken.getHeaderName());
			user.setCsrfToken(csrfToken.getToken());
		}
		return user;
	}

	protected boolean isJson(HttpServletRequest request) {
		return SuffixRequestFilter.EXT_JSON.equals(SuffixRequestFilter.getRequestSuffix(request, logger));
	}
}
