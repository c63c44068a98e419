/*
 * Maps one change record of IMG_META_HISTORY: the kind of change, the entity name and id it
 * concerns, before and after snapshots as large binary objects, and the user and remote address
 * behind it. The composite key is MetaHistoryPK, and a named query counts all rows. The transient
 * fields carry values alongside a record, such as string forms of the snapshots, a time range, a
 * count and object references. They are never read from or written to the table.
 */
package com.quaredex.imanager.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;
import com.quaredex.imanager.repository.ReverseOrder;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "IMG_META_HISTORY")
@Proxy(lazy = false)
@ReverseOrder
@NamedQuery(name = MetaHistory.SELECT_COUNT, query = "SELECT COUNT(*) FROM MetaHistory")
public class MetaHistory implements Serializable {

	private static final long serialVersionUID = -8724593527614757814L;

	/**
	 * The count query is registered under this name, so callers can pass the constant to look it
	 * up instead of repeating the string.
	 */
	public static final String SELECT_COUNT = "MetaHistory.Select.Count";

	@EmbeddedId
	private MetaHistoryPK pk;

	@Column(name = "MODIFY_TYPE")
	@FieldRestriction(unformalize = 'B', where = 'E')
	private char modifyType;

	@Column(name = "ENTITY_NAME")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String entityName;

	@Column(name = "ENTITY_ID")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String entityId;

	/**
	 * MaterializedBlobType reads the whole LOB into the byte array when the row loads, so each
	 * snapshot is held in memory in full.
	 */
	@Lob
	@Type(type = "org.hibernate.type.MaterializedBlobType")
	@Column(name = "BEFORE_DATA")
	private byte[] beforeData;

	@Lob
	@Type(type = "org.hibernate.type.MaterializedBlobType")
	@Column(name = "AFTER_DATA")
	private byte[] afterData;

	@Column(name = "UPDATE_USER_ID")
	private String updateUserId;

	@Column(name = "UPDATE_REMOTE_ADDRESS")
	private String updateRemoteAddress;

	/**
	 * Transient, like every field below: values set here are not saved, and a reloaded record has
	 * its defaults again.
	 */
	@Transient
	private String beforeDataString;

	@Transient
	private String afterDataString;

	/**
	 * Neither timestamp is a column; the stored time of a change is the key's modifyDateTime
	 * string.
	 */
	@Transient
	private Timestamp modifyDateTimeFrom;

	@Transient
	private Timestamp modifyDateTimeTo;

	/**
	 * Reads 0 on every freshly loaded record, since it never comes from the table.
	 */
	@Transient
	private int historyCount;

	/**
	 * Typed as Serializable, so any serializable object fits; nothing in this class ties it to
	 * entityName or entityId.
	 */
	@Transient
	private Serializable entity;

	@Transient
	private Serializable source;

	public MetaHistoryPK getPk() {
		return pk;
	}

	public void setPk(MetaHistoryPK pk) {
		this.pk = pk;
	}

	public char getModifyType() {
		return modifyType;
	}

	public void setModifyType(char modifyType) {
		this.modifyType = modifyType;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public byte[] getBeforeData() {
		return beforeData;
	}

	public void setBeforeData(byte[] beforeData) {
		this.beforeData = beforeData;
	}

	public byte[] getAfterData() {
		return afterData;
	}

	public void setAfterData(byte[] afterData) {
		this.afterData = afterData;
	}

	public String getUpdateUserId() {
		return updateUserId;
	}

	public void setUpdateUserId(String updateUserId) {
		this.updateUserId = updateUserId;
	}

	public String getUpdateRemoteAddress() {
		return updateRemoteAddress;
	}

	public void setUpdateRemoteAddress(String updateRemoteAddress) {
		this.updateRemoteAddress = updateRemoteAddress;
	}

	public String getBeforeDataString() {
		return beforeDataString;
	}

	public void setBeforeDataString(String beforeDataString) {
		this.beforeDataString = beforeDataString;
	}

	public String getAfterDataString() {
		return afterDataString;
	}

	public void setAfterDataString(String afterDataString) {
		this.afterDataString = afterDataString;
	}

	public Timestamp getModifyDateTimeFrom() {
		return modifyDateTimeFrom;
	}

	public void setModifyDateTimeFrom(Timestamp modifyDateTimeFrom) {
		this.modifyDateTimeFrom = modifyDateTimeFrom;
	}

	public Timestamp getModifyDateTimeTo() {
		return modifyDateTimeTo;
	}

	public void setModifyDateTimeTo(Timestamp modifyDateTimeTo) {
		this.modifyDateTimeTo = modifyDateTimeTo;
	}

	public int getHistoryCount() {
		return historyCount;
	}

	public void setHistoryCount(int historyCount) {
		this.historyCount = historyCount;
	}

	public Serializable getEntity() {
		return entity;
	}

	public void setEntity(Serializable entity) {
		this.entity = entity;
	}

	public Serializable getSource() {
		return source;
	}

	public void setSource(Serializable source) {
		this.source = source;
	}
}
