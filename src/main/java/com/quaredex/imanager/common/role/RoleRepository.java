/*
 * Persistence for Role entities built on MetaRepository. unformalize runs the base step, then, if
 * binding produced no errors, points every role-privilege key at the role's id or sets an empty
 * privilege list. getAllRoles loads every role through the inherited dao.
 */
package com.quaredex.imanager.common.role;

import com.quaredex.imanager.repository.MetaRepository;
import com.quaredex.imanager.repository.meta.Role;
import com.quaredex.imanager.repository.meta.RolePrivilege;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.validation.BindingResult;

@Repository
public class RoleRepository extends MetaRepository<String, Role> {

	public RoleRepository() {
		super(Role.class);
	}
	
	@Override
	public void unformalize(Role role, BindingResult result) throws Exception {
		super.unformalize(role, result);
		
		// A null BindingResult skips the block entirely, as does a result with any error.
		if( null != result && 0 == result.getErrorCount() ) {
			// Role-Privilege
			if( null != role.getRolePrivileges() ) {
				for( RolePrivilege rolePrivilege : role.getRolePrivileges() ) {
					// Runs after super.unformalize, so the id copied is the role's id as left by
					// the base step.
					rolePrivilege.getPk().setRoleId(role.getRoleId());
				}
			}else {
				// Replaces a null list with an empty one, so getRolePrivileges returns an empty
				// list rather than null.
				role.setRolePrivileges(new ArrayList<RolePrivilege>(0));
			}
		}
	}
	
	public List<Role> getAllRoles() {
		return dao.loadAll();
	}
}
