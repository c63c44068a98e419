/*
 * JPA entity for one row of IMG_USER_PRIVILEGE, identified by the embedded composite key
 * UserPrivilegePK. It keeps a Y/N admin flag that isAdmin turns into a boolean, plus a read-only
 * many-to-one link to User over USER_ID. Instances sort by their key alone.
 */
package com.quaredex.imanager.repository.meta;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IMG_USER_PRIVILEGE")
@Proxy(lazy = false)
public class UserPrivilege implements Serializable, Comparable<UserPrivilege> {

	/** 직렬화 ID */
	private static final long serialVersionUID = -2026927238593581833L;
	
	/** PK */
	@EmbeddedId
	private UserPrivilegePK pk;

	public UserPrivilegePK getPk() {
		return pk;
	}

	public void setPk(UserPrivilegePK pk) {
		this.pk = pk;
	}
	
	/**관리자 여부**/
	@Column(name = "ADMIN_YN")
	private char adminYn = 'N';
	

	public char getAdminYn() {
		return adminYn;
	}

	public void setAdminYn(char adminYn) {
		this.adminYn = adminYn;
	}
	
	/**관리자 여부**/
	public boolean isAdmin() {
		// Only 'Y' counts as admin; the default 'N' or any other char gives false.
		return 'Y' == adminYn;
	}
	

	/** 유저 정보 **/
	@ManyToOne
	@JoinColumn(name = "USER_ID", nullable = false, insertable = false, updatable = false)
	private User user;
	
	/** 유저 가져오기**/
	public User getUser() {
		return user;
	}

	/** 유저 삽입**/
	public void setUser(User user) {
		// The join column is neither insertable nor updatable, so changing the user here never
		// changes the stored USER_ID.
		this.user = user;
	}
	
	/***********************************************************************************
	* 함수명	: compareTo
	* 기능 		: 객체 정렬시 필요
	***********************************************************************************/
	@Override
	public int compareTo(UserPrivilege o) {
		return pk.compareTo(o.pk);
	}
}
