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

		if ('b' == entity.getPrivilegeType()) {
			criteria.add(Restrictions.eq("privilegeType", 'b'));
		} else if ('S' == entity.getPrivilegeType()) {
			criteria.add(Restrictions.eq("privilegeType", 'S'));
		} else {
			criteria.add(Restrictions.or(Restrictions.eq("privilegeType", Character.valueOf('b')), Restrictions.eq(
				"privilegeType", Character.valueOf('S'))));
		}
	}

	/**
	 * 전체 권한 목록을 조회한다.
	 * 
	 * @return 권한 목록
	 */
	public List<Privilege> getAllPrivileges() {
		return dao.loadAll();
	}
}
