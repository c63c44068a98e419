/*
 * Maps IMG_PRIVILEGE rows, keyed by privilegeId, each with a one-character type and a description.
 * The class also holds the ids of built-in privileges as string constants, so code can name a
 * privilege by constant rather than by literal. A new Privilege has the business type until
 * setPrivilegeType changes it.
 */
package com.quaredex.imanager.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IMG_PRIVILEGE")
@Proxy(lazy = false)
public class Privilege implements Serializable {

	private static final long serialVersionUID = -7466732687036946311L;

	/**
	 * Types are compared as exact chars, so the business value is lowercase 'b' while the system
	 * value is uppercase 'S'.
	 */
	public static final char TYPE_SYSTEM = 'S';

	public static final char TYPE_BUSINESS = 'b';

	/**
	 * Ids of built-in privileges, compared with privilegeId values. Editor and viewer variants
	 * come in pairs for most areas, while MenuEditor and NoticeEditor have no viewer.
	 */
	public static final String ADMINISTRATOR = "Administrator";

	public static final String PRIVILEGE_EDITOR = "PrivilegeEditor";

	public static final String PRIVILEGE_VIEWER = "PrivilegeViewer";

	public static final String ROLE_EDITOR = "RoleEditor";

	public static final String ROLE_VIEWER = "RoleViewer";

	public static final String USER_EDITOR = "UserEditor";

	public static final String USER_VIEWER = "UserViewer";

	public static final String MENU_EDITOR = "MenuEditor";

	public static final String PROPERTY_EDITOR = "PropertyEditor";

	public static final String PROPERTY_VIEWER = "PropertyViewer";

	public static final String META_HISTORY_EDITOR = "MetaHistoryEditor";

	public static final String META_HISTORY_VIEWER = "MetaHistoryViewer";

	public static final String NOTICE_EDITOR = "NoticeEditor";

	@Id
	@Column(name = "PRIVILEGE_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
	private String privilegeId;

	/**
	 * Unlike the id and description, this column has no FieldRestriction; it defaults to
	 * TYPE_BUSINESS.
	 */
	@Column(name = "PRIVILEGE_TYPE")
	private char privilegeType = TYPE_BUSINESS;

	@FieldRestriction(unformalize = 'B', where = 'I')
	@Column(name = "PRIVILEGE_DESC")
	private String privilegeDesc;

	public String getPrivilegeId() {
		return privilegeId;
	}

	public void setPrivilegeId(String privilegeId) {
		this.privilegeId = privilegeId;
	}

	public char getPrivilegeType() {
		return privilegeType;
	}

	public void setPrivilegeType(char privilegeType) {
		this.privilegeType = privilegeType;
	}

	public String getPrivilegeDesc() {
		return privilegeDesc;
	}

	public void setPrivilegeDesc(String privilegeDesc) {
		this.privilegeDesc = privilegeDesc;
	}
}
