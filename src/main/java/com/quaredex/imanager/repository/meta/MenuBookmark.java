/*
 * Maps IMG_MENU_BOOKMARK rows, whose only state is an embedded composite key; sorting bookmarks
 * orders them by that key.
 */
package com.quaredex.imanager.repository.meta;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IMG_MENU_BOOKMARK")
@Proxy(lazy = false)
public class MenuBookmark implements Serializable, Comparable<MenuBookmark> {

	private static final long serialVersionUID = 6691379133466831064L;

	@EmbeddedId
	private MenuBookmarkPK pk;

	public MenuBookmarkPK getPk() {
		return pk;
	}

	public void setPk(MenuBookmarkPK pk) {
		this.pk = pk;
	}

	/**
	 * Delegates to MenuBookmarkPK's ordering; this bookmark's pk must not be null.
	 */
	@Override
	public int compareTo(MenuBookmark o) {
		return pk.compareTo(o.pk);
	}
}
