/*
 * Persists User entities through the shared meta repository and adds single-statement updates for
 * login attempts, password and last login, each run as a named query. Before a history record is
 * written, a non-null password in the before or after snapshot is replaced by "*" on a copy, so
 * the entities passed in keep their real values.
 */
package com.quaredex.imanager.common.user;

import com.quaredex.imanager.repository.MetaRepository;
import com.quaredex.imanager.repository.meta.User;

import java.sql.Timestamp;

import org.springframework.stereotype.Repository;
import org.springframework.util.SerializationUtils;

@Repository
public class UserRepository extends MetaRepository<String, User> {

	public UserRepository() {
		super(User.class);
	}

	@Override
	protected void saveHistory(char mode, User before, User after) {

		if (null != before && null != before.getPassword()) {
			// The serialize/deserialize round trip gives a copy, so masking does not touch the
			// caller's entity.
			before = (User) SerializationUtils.deserialize(SerializationUtils.serialize(before));
			before.setPassword("*");
		}
		if (null != after && null != after.getPassword()) {
			after = (User) SerializationUtils.deserialize(SerializationUtils.serialize(after));
			after.setPassword("*");
		}

		super.saveHistory(mode, before, after);
	}

	public void updateLoginAttempts(String userId) {

		dao.updateByNamedQueryAndNamedParam(User.UPDATE_LOGIN_ATTEMPTS, "userId", userId);
	}

	public void updatePassword(String userId, String password) {

		dao.updateByNamedQueryAndNamedParam(User.UPDATE_PASSWORD_1, new String[] { "password", "userId" },
				new Object[] { password, userId });
	}

	/**
	 * This variant also stores the expiry; changePassword in UserService uses it.
	 */
	public void updatePassword(String userId, String password, Timestamp passwordExpiration) {

		dao.updateByNamedQueryAndNamedParam(User.UPDATE_PASSWORD_2,
				new String[] { "password", "passwordExpiration", "userId" },
				new Object[] { password, passwordExpiration, userId });
	}

	public void updateLogin(String userId, String loginIp) {

		dao.updateByNamedQueryAndNamedParam(User.UPDATE_LOGIN, new String[] { "loginIp", "userId" },
				new Object[] { loginIp, userId });
	}
}
