package com.quaredex.imanager.repository.meta;

import java.io.Serializable;

public class TotalUserPrivilege implements Serializable, Comparable<TotalUserPrivilege> {

	/** 직렬화 ID */
	private static final long serialVersionUID = -8373763088796061453L;
	// 기본 생성자
	public TotalUserPrivilege() { 
	}

	// Role 삽입
	public TotalUserPrivilege(Role role) {
		// 'R' (82) is less than 'p' (112), so compareTo places every role ahead of every
		// privilege.
		roleType = 'R';
		// Roles carry a blank type so they all share one type key in compareTo and order by id
		// alone.
		privilegeType = ' ';
		privilegeId = role.getRoleId();
		privilegeDesc = role.getRoleDesc();
	}
	
	// Privilege 삽입
	public TotalUserPrivilege(Privilege privilege) {
		// Lowercase 'p'; isRole tests only for 'R', so any other value counts as a privilege.
		roleType = 'p';
		privilegeType = privilege.getPrivilegeType();
		privilegeId = privilege.getPrivilegeId();
		privilegeDesc = privilege.getPrivilegeDesc();
	}
	
	/**롤타입,R or p**/
	private char roleType;
	

	public char getRoleType() {
		return roleType;
	}

	public void setRoleType(char roleType) {
		this.roleType = roleType;
	}

	
	/**LF 타입 or 공백(롤인경우)**/
	private char privilegeType;
	

	public char getPrivilegeType() {
		return privilegeType; 
	}

	public void setPrivilegeType(char privilegeType) {
		this.privilegeType = privilegeType;
	}
	

	/**LF 아이디,롤아이디**/
	private String privilegeId;
	

	public String getPrivilegeId() {
		return privilegeId;
	}

	public void setPrivilegeId(String privilegeId) {
		this.privilegeId = privilegeId;
	}
	

	/**LF or 롤 설명**/
	private String privilegeDesc;
	

	public String getPrivilegeDesc() {
		return privilegeDesc;
	}

	public void setPrivilegeDesc(String privilegeDesc) {
		this.privilegeDesc = privilegeDesc;
	}

	
	
	/**해당 유저의 해당 롤의 가입 여부**/
	private boolean member;
	

	public boolean isMember() {
		return member;
	}

	public void setMember(boolean member) {
		this.member = member;
	}
	

	/**해당 유저의 해당 롤의 가입 어드민 여부**/
	private boolean admin;
	

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}
	

	/**해당 유저의 해당 lf의 읽기전용**/
	private boolean readOnly;

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**롤인지 아닌지 체크,true=롤,false=LF**/
	public boolean isRole() {
		return 'R' == roleType;
	}
	
	/***********************************************************************************
	* 함수명	: compareTo
	* 기능 		: 객체 정렬 시 Role을 위로, 그리고 LF의 type별 위치
	***********************************************************************************/
	@Override
	public int compareTo(TotalUserPrivilege o) {
		// Char difference cannot overflow an int, e.g. 'R' - 'p' = -30, so roles sort first.
		int ret = roleType - o.roleType;
		if (0 != ret)
			return ret;
		ret = privilegeType - o.privilegeType;
		// Ties on both type chars fall back to privilegeId, which must be non-null here or this
		// throws.
		return 0 == ret ? privilegeId.compareTo(o.privilegeId) : ret;
	}
}
