/*
 * Privilege service that adds a list of all privileges, read from the privilege repository, to the
 * inherited operations. Its insert also grants the new privilege to the user who created it. That
 * insert is annotated to run in a metaTransaction transaction covering both the privilege insert
 * and the user update.
 */
package com.quaredex.imanager.common.privilege;

import com.quaredex.imanager.common.user.UserService;
import com.quaredex.imanager.repository.meta.Privilege;
import com.quaredex.imanager.repository.meta.User;
import com.quaredex.imanager.repository.meta.UserPrivilege;
import com.quaredex.imanager.repository.meta.UserPrivilegePK;
import com.quaredex.imanager.service.MetaService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 권한을 관리하는 Service
 * 
 */
@Service
public class PrivilegeService extends MetaService<String, Privilege> {

	@Autowired
	protected UserService userService;

	@Autowired
	public void setPrivilegeRepository(PrivilegeRepository repository) {
		setRepository(repository);
	}

	public List<Privilege> getAllPrivileges() {
		return ((PrivilegeRepository) repository).getAllPrivileges();
	}

	/**
	 * 새로운 객체 정보를 데이터에 삽입한다.
	 * 
	 * @param entity
	 *            객체 정보
	 * @throws Exception
	 *             객체를 삽입하는 과정에 에러가 발생된 경우
	 */
	@Override
	@Transactional("metaTransaction")
	public void insert(Privilege entity) throws Exception {
		super.insert(entity);

		// The signed-in user is found by authentication name. A link to the new privilege with
		// admin flag 'Y' is added, and the user is saved with itself as both arguments.
		User user = userService.getWithLock(SecurityContextHolder.getContext().getAuthentication().getName());
		UserPrivilege userPrivilege = new UserPrivilege();
		userPrivilege.setPk(new UserPrivilegePK(user.getUserId(), entity.getPrivilegeId()));
		userPrivilege.setAdminYn('Y');
		user.getUserPrivileges().add(userPrivilege);

		userService.update(user, user);
	}
}
