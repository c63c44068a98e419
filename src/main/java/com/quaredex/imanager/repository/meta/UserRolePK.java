/*
 * Composite key joining a user id to a role id, mapped to the USER_ID and ROLE_ID columns. It
 * follows the same equality, hashing, text and ordering rules as the user-privilege key.
 */
package com.quaredex.imanager.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import java.util.Objects;

import javax.persistence.Column;

public class UserRolePK implements Serializable, Comparable<UserRolePK> {

	private static final long serialVersionUID = -2285461637781931620L;

	@Column(name = "USER_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'E')
	private String userId;

	@Column(name = "ROLE_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'E')
	private String roleId;

	public UserRolePK() {
	}

	public UserRolePK(String userId, String roleId) {
		this.userId = userId;
		this.roleId = roleId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(userId, roleId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// getClass rather than instanceof keeps equals symmetric across subclasses.
		if (obj == null || getClass() != obj.getClass())
			return false;
		UserRolePK other = (UserRolePK) obj;
		// Null fields compare equal to null fields here, though compareTo would throw on them.
		return Objects.equals(userId, other.userId) && Objects.equals(roleId, other.roleId);
	}

	@Override
	public String toString() {
		return "[" + userId + "][" + roleId + "]";
	}

	@Override
	public int compareTo(UserRolePK o) {
		// Natural order is user id, then role id, both by String.compareTo; a key with either
		// field null cannot be sorted.
		int ret = userId.compareTo(o.userId);
		if (0 != ret)
			return ret;
		return roleId.compareTo(o.roleId);
	}
}
