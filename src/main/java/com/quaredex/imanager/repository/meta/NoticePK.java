/*
 * Composite key of a notice, made of its creation timestamp and notice id and compared by value.
 * Unlike the other keys here, it has no ordering.
 */
package com.quaredex.imanager.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;

public class NoticePK implements Serializable {

	private static final long serialVersionUID = 1183410279924461690L;

	@Column(name = "CREATE_TIMESTAMP")
	private Timestamp createTimestamp;

	@Column(name = "NOTICE_ID")
	@FieldRestriction(unformalize = 'B')
	private String noticeId;

	public Timestamp getCreateTimestamp() {
		return createTimestamp;
	}

	public void setCreateTimestamp(Timestamp createTimestamp) {
		this.createTimestamp = createTimestamp;
	}

	public String getNoticeId() {
		return noticeId;
	}

	public void setNoticeId(String noticeId) {
		this.noticeId = noticeId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(createTimestamp, noticeId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		NoticePK other = (NoticePK) obj;
		// Timestamp.equals also compares nanoseconds, so two stamps that differ only below the
		// millisecond are different keys.
		return Objects.equals(createTimestamp, other.createTimestamp) && Objects.equals(noticeId, other.noticeId);
	}

	@Override
	public String toString() {
		// Prints as [timestamp][noticeId], with a null part printed as null.
		return "[" + createTimestamp + "][" + noticeId + "]";
	}
}
