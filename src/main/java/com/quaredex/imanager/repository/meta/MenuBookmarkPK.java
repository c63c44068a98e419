/*
 * Composite key of a menu bookmark, made of a user id and a menu id. Both are required and
 * searched by equality, and keys compare by value and sort by user, then menu.
 */
package com.quaredex.imanager.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import java.util.Objects;

import javax.persistence.Column;

public class MenuBookmarkPK implements Serializable, Comparable<MenuBookmarkPK> {

	private static final long serialVersionUID = -6069164380398575001L;

	@Column(name = "USER_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'E')
	private String userId;

	@Column(name = "MENU_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'E')
	private String menuId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getMenuId() {
		return menuId;
	}

	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(userId, menuId);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality uses both ids by value, and the getClass check keeps subclasses unequal.
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		MenuBookmarkPK other = (MenuBookmarkPK) obj;
		return Objects.equals(userId, other.userId) && Objects.equals(menuId, other.menuId);
	}

	@Override
	public String toString() {
		return "[" + userId + "][" + menuId + "]";
	}

	@Override
	public int compareTo(MenuBookmarkPK o) {
		int ret = userId.compareTo(o.userId);
		if (0 != ret)
			return ret;
		return menuId.compareTo(o.menuId);
	}
}
