/*
 * Hibernate entity for table IMG_ROLE: a role id, its description and the privileges granted to
 * it. Proxy(lazy = false) makes Hibernate return real instances instead of lazy proxies.
 */
package com.quaredex.imanager.repository.meta;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IMG_ROLE")
@Proxy(lazy = false)
public class Role implements Serializable {

	private static final long serialVersionUID = 2790155247312680917L;

	@Id
	@Column(name = "ROLE_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
	private String roleId;

	@Column(name = "ROLE_DESC")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String roleDesc;

	/**
	 * RolePrivilege owns the link through its role field. Every operation cascades, so saving or
	 * deleting a role does the same to its privileges, and they load together with the role. JSON
	 * of each RolePrivilege leaves out role, which avoids a loop back to this role.
	 */
	@OneToMany(mappedBy = "role", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JsonIgnoreProperties("role")
	private List<RolePrivilege> rolePrivileges;

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getRoleDesc() {
		return roleDesc;
	}

	public void setRoleDesc(String roleDesc) {
		this.roleDesc = roleDesc;
	}

	public List<RolePrivilege> getRolePrivileges() {
		return rolePrivileges;
	}

	public void setRolePrivileges(List<RolePrivilege> rolePrivileges) {
		this.rolePrivileges = rolePrivileges;
	}
}
