/*
 * Maps IMG_PROPERTY rows, each holding one value under a PropertyPK key of property id and key,
 * along with flags and a description. Three named queries read the table: all entries of one
 * property id ordered by key, the same ordered by value, and the distinct property ids. Sorting
 * Property objects follows the key's own ordering.
 */
package com.quaredex.imanager.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IMG_PROPERTY")
@Proxy(lazy = false)
@NamedQueries({
	// Both by-id queries need :propertyId bound and differ only in their second sort column. With
	// entries (k1,"b") and (k2,"a"), query 1 returns k1 first and query 2 returns k2 first.
	@NamedQuery(name = Property.SELECT_BY_ID_1,
			query = "FROM Property " +
					"WHERE pk.propertyId=:propertyId " +
					"ORDER BY pk.propertyId,pk.propertyKey"),
	@NamedQuery(name = Property.SELECT_BY_ID_2,
			query = "FROM Property " +
					"WHERE pk.propertyId=:propertyId " +
					"ORDER BY pk.propertyId,propertyValue"),
	@NamedQuery(name = Property.SELECT_ID,
			query = "SELECT DISTINCT pk.propertyId " +
					"FROM Property " +
					"ORDER BY pk.propertyId")
})
public class Property implements Serializable, Comparable<Property> {

	private static final long serialVersionUID = -1002489076336648041L;

	public static final String SELECT_BY_ID_1 = "Property.Select.ById.1";

	public static final String SELECT_BY_ID_2 = "Property.Select.ById.2";

	// SELECT_ID yields property id values rather than Property entities, each at most once and in
	// ascending order.
	public static final String SELECT_ID = "Property.Select.Id";

	@EmbeddedId
	private PropertyPK pk;

	// cipherYn is the only flag without a FieldRestriction; all three flags default to 'N'.
	@Column(name = "CIPHER_YN")
	private char cipherYn = 'N';

	@Column(name = "REQUIRE_YN")
	@FieldRestriction(unformalize = 'B', where = 'E')
	private char requireYn = 'N';

	@Column(name = "CACHE_YN")
	@FieldRestriction(unformalize = 'B', where = 'E')
	private char cacheYn = 'N';

	// The value is the only field with unformalize = 'E' and is marked nullable = false.
	@Column(name = "PROPERTY_VALUE")
	@FieldRestriction(unformalize = 'E', nullable = false, where = 'I')
	private String propertyValue;

	@Column(name = "PROPERTY_DESC")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String propertyDesc;

	public PropertyPK getPk() {
		return pk;
	}

	public void setPk(PropertyPK pk) {
		this.pk = pk;
	}

	public char getCipherYn() {
		return cipherYn;
	}

	public void setCipherYn(char cipherYn) {
		this.cipherYn = cipherYn;
	}

	public char getRequireYn() {
		return requireYn;
	}

	public void setRequireYn(char requireYn) {
		this.requireYn = requireYn;
	}

	public char getCacheYn() {
		return cacheYn;
	}

	public void setCacheYn(char cacheYn) {
		this.cacheYn = cacheYn;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	public String getPropertyDesc() {
		return propertyDesc;
	}

	public void setPropertyDesc(String propertyDesc) {
		this.propertyDesc = propertyDesc;
	}

	// Delegates to PropertyPK's ordering; this object's pk must not be null.
	@Override
	public int compareTo(Property o) {
		return pk.compareTo(o.pk);
	}
}
