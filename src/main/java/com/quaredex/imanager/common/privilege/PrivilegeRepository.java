/*
 * Privilege repository that narrows the inherited search filter by privilege type and also loads
 * every privilege with no filter.
 */
package com.quaredex.imanager.common.privilege;

import com.quaredex.imanager.repository.MetaRepository;
import com.quaredex.imanager.repository.meta.Privilege;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

/**
 * 권한을 관리하는 Repository
 * 
 */
@Repository
public class PrivilegeRepository extends MetaRepository<String, Privilege> {

	public PrivilegeRepository() {
		super(Privilege.class);
	}

	/**
	 * WHERE-Clause를 설정한다.
	 * 
	 * @param criteria
	 *            {DetachedCriteria} Criteria
	 * @param entity
	 *            {Object} Entity
	 */
	@Override
	protected void setWhereCriteria(DetachedCriteria criteria, Privilege entity) {
		super.setWhereCriteria(criteria, entity);

		// A business or system type restricts the search to that one type. Any other value matches
		// rows of either type, so no other type is ever returned by filtered searches.
		if (Privilege.TYPE_BUSINESS == entity.getPrivilegeType()) {
			criteria.add(Restrictions.eq("privilegeType", Privilege.TYPE_BUSINESS));
		} else if (Privilege.TYPE_SYSTEM == entity.getPrivilegeType()) {
			criteria.add(Restrictions.eq("privilegeType", Privilege.TYPE_SYSTEM));
		} else {
			criteria.add(Restrictions.or(Restrictions.eq("privilegeType", Character.valueOf(Privilege.TYPE_BUSINESS)), Restrictions.eq(
				"privilegeType", Character.valueOf(Privilege.TYPE_SYSTEM))));
		}
	}

	/**
	 * 전체 권한 목록을 조회한다.
	 * 
	 * @return 권한 목록
	 */
	public List<Privilege> getAllPrivileges() {
		// Unlike filtered searches, this load has no type restriction and returns privileges of
		// all types.
		return dao.loadAll();
	}
}
