/*
 * Maps IMG_ROLE_PRIVILEGE rows keyed by RolePrivilegePK and links each to its Role through
 * ROLE_ID; sorting follows the key's ordering.
 */
package com.quaredex.imanager.repository.meta;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IMG_ROLE_PRIVILEGE")
@Proxy(lazy = false)
public class RolePrivilege implements Serializable, Comparable<RolePrivilege> {

	private static final long serialVersionUID = 4667866474443262791L;

	@EmbeddedId
	private RolePrivilegePK pk;

	/**
	 * insertable and updatable are false, so Hibernate only reads ROLE_ID through this
	 * association; calling setRole does not change the stored column.
	 */
	@ManyToOne
	@JoinColumn(name = "ROLE_ID", nullable = false, insertable = false, updatable = false)
	private Role role;

	public RolePrivilegePK getPk() {
		return pk;
	}

	public void setPk(RolePrivilegePK pk) {
		this.pk = pk;
	}

	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	/**
	 * Delegates to RolePrivilegePK's ordering; this object's pk must not be null.
	 */
	@Override
	public int compareTo(RolePrivilege o) {
		return pk.compareTo(o.pk);
	}
}
