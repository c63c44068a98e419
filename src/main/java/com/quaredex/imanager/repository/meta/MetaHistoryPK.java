/*
 * Composite key of a history record, made of a date-time string and a modify id. equals and
 * hashCode both use the two fields and treat two nulls as equal, which keeps the key usable in
 * hashed collections and for Hibernate identity checks. compareTo sorts keys by date-time text and
 * then by id.
 */
package com.quaredex.imanager.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;

public class MetaHistoryPK implements Serializable, Comparable<MetaHistoryPK> {

	private static final long serialVersionUID = 1948295303829247622L;

	/**
	 * Stored as text, so ordering is by characters: "0930" sorts before "1000", but "930" sorts
	 * after "1000" because '9' is greater than '1'.
	 */
	@Column(name = "MODIFY_DATETIME")
	@FieldRestriction(unformalize = 'B')
	private String modifyDateTime;

	@Column(name = "MODIFY_ID")
	private String modifyId;

	public String getModifyDateTime() {
		return modifyDateTime;
	}

	public void setModifyDateTime(String modifyDateTime) {
		this.modifyDateTime = modifyDateTime;
	}

	public String getModifyId() {
		return modifyId;
	}

	public void setModifyId(String modifyId) {
		this.modifyId = modifyId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((modifyDateTime == null) ? 0 : modifyDateTime.hashCode());
		result = prime * result + ((modifyId == null) ? 0 : modifyId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MetaHistoryPK other = (MetaHistoryPK) obj;
		if (modifyDateTime == null) {
			if (other.modifyDateTime != null)
				return false;
		} else if (!modifyDateTime.equals(other.modifyDateTime))
			return false;
		if (modifyId == null) {
			if (other.modifyId != null)
				return false;
		} else if (!modifyId.equals(other.modifyId))
			return false;
		return true;
	}

	/**
	 * Produces "[a][b]" for date-time "a" and id "b"; a null field prints as "null".
	 */
	@Override
	public String toString() {
		return "[" + modifyDateTime + "][" + modifyId + "]";
	}

	/**
	 * Compares the date-time first and uses the id only to break ties; a null field in either key
	 * throws NullPointerException.
	 */
	@Override
	public int compareTo(MetaHistoryPK o) {
		int ret = modifyDateTime.compareTo(o.modifyDateTime);
		if (0 != ret)
			return ret;
		return modifyId.compareTo(o.modifyId);
	}
}
