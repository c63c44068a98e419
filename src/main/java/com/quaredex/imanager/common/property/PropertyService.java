package com.quaredex.imanager.common.property;

import com.quaredex.imanager.password.Password;
import com.quaredex.imanager.repository.meta.Property;
import com.quaredex.imanager.repository.meta.PropertyPK;
import com.quaredex.imanager.service.MetaService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 환경 설정을 관리하는 Service
 * 
 */
@Service
public class PropertyService extends MetaService<PropertyPK, Property> {

	@Autowired
	public void setPropertyRepository(PropertyRepository repository) {
		setRepository(repository);
	}

	/**
	 * 환경설정 정보를 조회한다.
	 * 
	 * @param propertyId
	 *            환경설정 ID
	 * @param propertyKey
	 *            환경설정 Key
	 * @return 환경설정 정보 객체
	 */
	private Property getProperty(String propertyId, String propertyKey) {
		Property property = repository.get(new PropertyPK(propertyId, propertyKey));

		if ((null != property) && ('Y' == property.getCipherYn())
			&& ('Y' == property.getCacheYn())) {
			Property dup = new Property();
			dup.setPropertyValue(Password.decrypt(property.getPropertyValue()));
			property = dup;
		}

		return property;
	}

	/**
	 * 환경설정 값을 조회한다.
	 * 
	 * @param propertyId
	 *            환경설정 ID
	 * @param propertyKey
	 *            환경설정 Key
	 * @param defaultValue
	 *            기본값
	 * @return 환경설정 값
	 */
	public String getProperty(String propertyId, String propertyKey, String defaultValue) {
		Property property = getProperty(propertyId, propertyKey);

		// The default is used only when no row exists. A row with a null value returns null.
		return (null != property) ? property.getPropertyValue() : defaultValue;
	}

	/**
	 * 환경설정 값을 조회한다.
	 * 
	 * @param propertyId
	 *            환경설정 ID
	 * @param propertyKey
	 *            환경설정 Key
	 * @param defaultValue
	 *            기본값
	 * @return 환경설정 값
	 */
	public int getProperty(String propertyId, String propertyKey, int defaultValue) {
		Property property = getProperty(propertyId, propertyKey);

		// The default covers only a missing row. A non-numeric or null value throws
		// NumberFormatException.
		return (null != property) ? Integer.parseInt(property.getPropertyValue()) : defaultValue;
	}

	/**
	 * 환경설정 값을 조회한다.
	 * 
	 * @param propertyId
	 *            환경설정 ID
	 * @param propertyKey
	 *            환경설정 Key
	 * @param defaultValue
	 *            기본값
	 * @return 환경설정 값
	 */
	public boolean getProperty(String propertyId, String propertyKey, boolean defaultValue) {
		Property property = getProperty(propertyId, propertyKey);

		// Any value other than "true", ignoring case, gives false, including null. The default
		// applies only when the row is missing.
		return (null != property) ? Boolean.parseBoolean(property.getPropertyValue()) : defaultValue;
	}

	/**
	 * 환경설정 ID 목록을 조회한다.
	 * 
	 * @return 환경설정 ID 목록
	 */
	public List<String> getPropertyIds() {
		return ((PropertyRepository) repository).getPropertyIds();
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
		return ((PropertyRepository) repository).getProperties(propertyId, orderByKey);
	}
}
