/*
 * Composite key of a property, made of a property id and a key. Both are required and searched
 * with restriction 'I', and the key is ordered so it fits sorted collections.
 */
package com.quaredex.imanager.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import java.util.Objects;

import javax.persistence.Column;

public class PropertyPK implements Serializable, Comparable<PropertyPK> {

	private static final long serialVersionUID = 3356129802262385712L;

	@Column(name = "PROPERTY_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'I')
	private String propertyId;

	@Column(name = "PROPERTY_KEY")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'I')
	private String propertyKey;

	/**
	 * No-argument form for frameworks that fill the fields through setters or reflection.
	 */
	public PropertyPK() {
	}

	public PropertyPK(String propertyId, String propertyKey) {
		this.propertyId = propertyId;
		this.propertyKey = propertyKey;
	}

	public String getPropertyId() {
		return propertyId;
	}

	public void setPropertyId(String propertyId) {
		this.propertyId = propertyId;
	}

	public String getPropertyKey() {
		return propertyKey;
	}

	public void setPropertyKey(String propertyKey) {
		this.propertyKey = propertyKey;
	}

	@Override
	public int hashCode() {
		return Objects.hash(propertyId, propertyKey);
	}

	@Override
	public boolean equals(Object obj) {
		// Both fields decide equality and the hash, so keys built with the two-argument
		// constructor match stored ones by value.
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		PropertyPK other = (PropertyPK) obj;
		return Objects.equals(propertyId, other.propertyId) && Objects.equals(propertyKey, other.propertyKey);
	}

	@Override
	public String toString() {
		return "[" + propertyId + "][" + propertyKey + "]";
	}

	@Override
	public int compareTo(PropertyPK o) {
		int ret = propertyId.compareTo(o.propertyId);
		if (0 != ret)
			return ret;
		return propertyKey.compareTo(o.propertyKey);
	}
}
