/*
 * Turns a stored user into a Spring Security principal and checks its password for the standard
 * username-password login. retrieveUser loads the user with privileges and maps its disable flag
 * and its two expiration timestamps to account state. The base class checks disabled and expired
 * accounts before calling additionalAuthenticationChecks for the password, and checks password
 * expiry only after that. Each failed password match adds one to the user's login attempts before
 * the failure is thrown.
 */
package com.quaredex.imanager.common.auth;

import com.quaredex.imanager.common.user.UserService;
import com.quaredex.imanager.repository.meta.TotalUserPrivilege;
import com.quaredex.imanager.repository.meta.User;
import com.quaredex.imanager.repository.meta.UserRole;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.AbstractUserDetailsAuthenticationProvider;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

/**
 * Authenticates against the users of UserService: ROLE_ and ADM_ authorities from getWithPrivilege (ADM_ also for a
 * role's administrator), the password checked by UserService.matches; wrong passwords are counted.
 */
@Component
public class LoginAuthenticationProvider extends AbstractUserDetailsAuthenticationProvider {

	@Autowired
	protected UserService userService;

	@Override
	protected UserDetails retrieveUser(String username, UsernamePasswordAuthenticationToken authentication) throws AuthenticationException {
		// A missing user ends here as UsernameNotFoundException, which the base class by default
		// reports as bad credentials.
		User user = userService.getWithPrivilege(username);
		if (null == user) {
			throw new UsernameNotFoundException(username);
		}
		// One clock reading serves both expiration checks. An expiration equal to now already
		// counts as expired, and null means it never expires.
		long now = System.currentTimeMillis();
		// The account is always reported as not locked, so login attempts block nothing here. Only
		// the character 'Y' disables the account; any other value keeps it enabled.
		return new org.springframework.security.core.userdetails.User(user.getUserId(), String.valueOf(user.getPassword()),
				'Y' != user.getUserDisableYn(),
				null == user.getUserExpiration() || user.getUserExpiration().getTime() > now,
				null == user.getPasswordExpiration() || user.getPasswordExpiration().getTime() > now,
				true, getAuthorities(user));
	}

	@Override
	protected void additionalAuthenticationChecks(UserDetails userDetails, UsernamePasswordAuthenticationToken authentication) throws AuthenticationException {
		// The submitted credentials go through userService.getRawPassword first. The result, the
		// user id and the stored password are then handed to matches.
		String rawPassword = userService.getRawPassword(String.valueOf(authentication.getCredentials()));
		if (!userService.matches(userDetails.getUsername(), rawPassword, userDetails.getPassword())) {
			// The attempt is counted before the exception is thrown, so every wrong password for a
			// user who passed the account checks raises the count.
			userService.updateLoginAttempts(userDetails.getUsername());
			throw new BadCredentialsException(messages.getMessage("AbstractUserDetailsAuthenticationProvider.badCredentials", "Bad credentials"));
		}
	}

	protected Set<GrantedAuthority> getAuthorities(User user) {
		// LinkedHashSet keeps insertion order and drops repeats. An admin privilege P1 gives
		// ROLE_P1, ADM_P1 and ADM_; a second admin privilege or an admin role adds no second ADM_.
		Set<GrantedAuthority> authorities = new LinkedHashSet<>();
		for (TotalUserPrivilege privilege : user.getTotalUserPrivileges()) {
			authorities.add(new SimpleGrantedAuthority("ROLE_" + privilege.getPrivilegeId()));
			if (privilege.isAdmin()) {
				authorities.add(new SimpleGrantedAuthority("ADM_" + privilege.getPrivilegeId()));
				authorities.add(new SimpleGrantedAuthority("ADM_"));
			}
		}
		// An administrator of a role gets only the bare ADM_ marker, with no privilege-specific
		// one.
		for (UserRole userRole : user.getUserRoles()) {
			if (userRole.isAdmin()) {
				authorities.add(new SimpleGrantedAuthority("ADM_"));
			}
		}
		return authorities;
	}
}
