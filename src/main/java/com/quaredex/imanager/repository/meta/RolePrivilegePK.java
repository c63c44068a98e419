/*
 * Composite key linking a role to a privilege. Both ids are required and searched by equality, and
 * keys compare by value and sort by role, then privilege.
 */
package com.quaredex.imanager.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import java.util.Objects;

import javax.persistence.Column;

public class RolePrivilegePK implements Serializable, Comparable<RolePrivilegePK> {

	private static final long serialVersionUID = 7742313905591873529L;

	@Column(name = "ROLE_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'E')
	private String roleId;

	@Column(name = "PRIVILEGE_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'E')
	private String privilegeId;

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getPrivilegeId() {
		return privilegeId;
	}

	public void setPrivilegeId(String privilegeId) {
		this.privilegeId = privilegeId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(roleId, privilegeId);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality uses both ids by value, and the getClass check keeps subclasses unequal.
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		RolePrivilegePK other = (RolePrivilegePK) obj;
		return Objects.equals(roleId, other.roleId) && Objects.equals(privilegeId, other.privilegeId);
	}

	@Override
	public String toString() {
		return "[" + roleId + "][" + privilegeId + "]";
	}

	@Override
	public int compareTo(RolePrivilegePK o) {
		int ret = roleId.compareTo(o.roleId);
		if (0 != ret)
			return ret;
		return privilegeId.compareTo(o.privilegeId);
	}
}
