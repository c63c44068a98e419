/*
 * Composite key pairing a user id with a privilege id, mapped to the USER_ID and PRIVILEGE_ID
 * columns. Equality and hashing use both fields and accept nulls, while ordering needs both fields
 * set.
 */
package com.quaredex.imanager.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import java.util.Objects;

import javax.persistence.Column;

public class UserPrivilegePK implements Serializable, Comparable<UserPrivilegePK> {

	private static final long serialVersionUID = 5530962714530931871L;

	@Column(name = "USER_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'E')
	private String userId;

	@Column(name = "PRIVILEGE_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'E')
	private String privilegeId;

	public UserPrivilegePK() {
	}

	public UserPrivilegePK(String userId, String privilegeId) {
		this.userId = userId;
		this.privilegeId = privilegeId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPrivilegeId() {
		return privilegeId;
	}

	public void setPrivilegeId(String privilegeId) {
		this.privilegeId = privilegeId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(userId, privilegeId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires the exact same class, so a subclass instance never equals a plain key even with
		// identical ids.
		if (obj == null || getClass() != obj.getClass())
			return false;
		UserPrivilegePK other = (UserPrivilegePK) obj;
		return Objects.equals(userId, other.userId) && Objects.equals(privilegeId, other.privilegeId);
	}

	@Override
	public String toString() {
		// User "u1" with privilege "p2" prints as [u1][p2]; a null field prints as null.
		return "[" + userId + "][" + privilegeId + "]";
	}

	@Override
	public int compareTo(UserPrivilegePK o) {
		// Sorts by user id first, so ("a","z") comes before ("b","a"); only equal user ids fall
		// through to the privilege id. A null field on either key throws NullPointerException.
		int ret = userId.compareTo(o.userId);
		if (0 != ret)
			return ret;
		return privilegeId.compareTo(o.privilegeId);
	}
}
