/*
 * Role service that delegates storage to RoleRepository. Inserting a role also gives the currently
 * authenticated user an admin link to it. The user is loaded through UserService.getWithLock, and
 * the change is saved through UserService.update.
 */
package com.quaredex.imanager.common.role;

import com.quaredex.imanager.common.user.UserService;
import com.quaredex.imanager.repository.meta.Role;
import com.quaredex.imanager.repository.meta.User;
import com.quaredex.imanager.repository.meta.UserRole;
import com.quaredex.imanager.repository.meta.UserRolePK;
import com.quaredex.imanager.service.MetaService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RoleService extends MetaService<String, Role> {
	@Autowired
	protected UserService userService;
	
	@Autowired
	public void setRoleRepository(RoleRepository repository) {
		this.setRepository(repository);
	}
	
	public List<Role> getAllRoles() {
		// The cast holds only because setRoleRepository injects a RoleRepository.
		return ((RoleRepository)repository).getAllRoles();
	}
	
	/**
	 * The role insert and the user update share the "metaTransaction" transaction.
	 */
	@Transactional("metaTransaction")
	@Override
	public void insert(Role role) throws Exception {
		// Role
		super.insert(role);
		
		// User-Role의 관리자 권한 추가 
		User user = userService.getWithLock(SecurityContextHolder.getContext().getAuthentication().getName());
		UserRole userRole = new UserRole();
		// Must follow super.insert, because the key uses the new role's id.
		userRole.setPk(new UserRolePK(user.getUserId(), role.getRoleId()));
		// 'Y' marks the user as an admin of this role.
		userRole.setAdminYn('Y');
		user.getUserRoles().add(userRole);
		userService.update(user, user);
	}
}
