/*
 * Contract for password handling: encrypting a raw password for a user id, matching a raw password
 * against a stored one, detecting encrypted values, and validating a user's password.
 */
package com.quaredex.imanager.common.user;

import com.quaredex.imanager.repository.meta.User;

public interface IUserPasswordBean {
	public String getRawPassword(String encrypted);
	//salt 필요시 field 변경.
	public String encrypt(String userId, String rawPassword);
	//salt 필요시 field 변경.
	public boolean matches(String userId, String rawPassword, String password);
	public boolean isCrypted(String value);
	public boolean isValidPassword(User user, String rawValue);
}
