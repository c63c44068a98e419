/*
 * Maps one row of IMG_NOTICE: a title, required content and an author user id, under a NoticePK
 * composite key. Like MetaHistory, the class carries the ReverseOrder marker. Unlike the other
 * keyed entities here, it does not implement Comparable, so notices have no natural ordering of
 * their own.
 */
package com.quaredex.imanager.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;
import com.quaredex.imanager.repository.ReverseOrder;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IMG_NOTICE")
@Proxy(lazy = false)
@ReverseOrder
public class Notice implements Serializable {

	private static final long serialVersionUID = -8020838782614345245L;

	@EmbeddedId
	private NoticePK pk;

	/**
	 * Title and content are both marked nullable = false, but only the title sets a where value.
	 */
	@Column(name = "NOTICE_TITLE")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'K')
	private String noticeTitle;

	@Column(name = "NOTICE_CONTENT")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private String noticeContent;

	@Column(name = "USER_ID")
	@FieldRestriction(unformalize = 'B')
	private String userId;

	public NoticePK getPk() {
		return pk;
	}

	public void setPk(NoticePK pk) {
		this.pk = pk;
	}

	public String getNoticeTitle() {
		return noticeTitle;
	}

	public void setNoticeTitle(String noticeTitle) {
		this.noticeTitle = noticeTitle;
	}

	public String getNoticeContent() {
		return noticeContent;
	}

	public void setNoticeContent(String noticeContent) {
		this.noticeContent = noticeContent;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
