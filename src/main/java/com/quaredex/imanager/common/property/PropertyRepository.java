package com.quaredex.imanager.common.property;

import com.quaredex.imanager.password.Password;
import com.quaredex.imanager.repository.MetaRepository;
import com.quaredex.imanager.repository.meta.Property;
import com.quaredex.imanager.repository.meta.PropertyPK;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.validation.BindingResult;

/**
 * 환경 설정을 Database와 연동한다.
 * 
 */
@Repository
public class PropertyRepository extends MetaRepository<PropertyPK, Property> {

	public PropertyRepository() {
		super(Property.class);
	}

	/**
	 * 속성값을 저장한다.
	 * 
	 * @param entity
	 *            삽입할 데이터
	 * @param binding
	 *            Validation 처리 시 발생된 에러 정보
	 * @throws Exception
	 *             데이터 처리 시 에러가 발생된 경우
	 */
	@Override
	public void unformalize(Property entity, BindingResult binding) throws Exception {
		super.unformalize(entity, binding);

		if ((null != binding) && (0 == binding.getErrorCount())) {
			// Values are encrypted only when both cipherYn and cacheYn are 'Y'. The isCrypted
			// check keeps an already encrypted value from being encrypted again on a later save.
			if (('Y' == entity.getCipherYn()) && ('Y' == entity.getCacheYn())) {
				if (!Password.isCrypted(entity.getPropertyValue())) {
					entity.setPropertyValue(Password.encrypt(entity.getPropertyValue()));
				}
			}
		}
	}

	/**
	 * 환경설정 ID 목록을 조회한다.
	 * 
	 * @return 환경설정 ID 목록
	 */
	public List<String> getPropertyIds() {
		// Unchecked cast of the named query result.
		return (List<String>) dao.getHibernateTemplate().findByNamedQuery(Property.SELECT_ID);
	}

	/**
	 * 속성 정보를 조회한다.
	 * 
	 * @param propertyId
	 *            속성 ID
	 * @param orderByKey
	 *            속성키 순서로 정렬
	 * @return 속성 정보
	 */
	public List<Property> getProperties(String propertyId, boolean orderByKey) {
		// orderByKey selects SELECT_BY_ID_1, otherwise SELECT_BY_ID_2, with propertyId bound as
		// the named parameter.
		return (List<Property>) dao.getHibernateTemplate().findByNamedQueryAndNamedParam(
			orderByKey ? Property.SELECT_BY_ID_1 : Property.SELECT_BY_ID_2, "propertyId", propertyId);
	}
}
