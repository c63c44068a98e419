/*
 * Maps one row of IMG_MENU to a bean with plain getters and setters, keyed by menuId. parentMenuId
 * refers to another menu's id. subMenus is transient, so any child list must be filled in code
 * after loading and is never stored. duplicate copies the persisted columns into a fresh Menu.
 */
package com.quaredex.imanager.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IMG_MENU")
@Proxy(lazy = false)
public class Menu implements Serializable {

	private static final long serialVersionUID = 6060247532213874170L;

	@Id
	@Column(name = "MENU_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
	private String menuId;

	@Column(name = "MENU_NAME")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'I')
	private String menuName;

	@Column(name = "MENU_ICON")
	@FieldRestriction(unformalize = 'B')
	private String menuIcon;

	@Column(name = "MENU_URL")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String menuUrl;

	/**
	 * Unlike the other columns, openWindow has no FieldRestriction; a new Menu starts with 'N'.
	 */
	@Column(name = "OPEN_WINDOW")
	private char openWindow = 'N';

	@Column(name = "MENU_EDITOR")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String menuEditor;

	@Column(name = "MENU_PRIVILEGE_ID")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String menuPrivilegeId;

	@Column(name = "PARENT_MENU_ID")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String parentMenuId;

	/**
	 * Not mapped, so Hibernate neither loads nor saves it; it stays null until setSubMenus is
	 * called.
	 */
	@Transient
	private List<Menu> subMenus;

	public String getMenuId() {
		return menuId;
	}

	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}

	public String getMenuName() {
		return menuName;
	}

	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}

	public String getMenuIcon() {
		return menuIcon;
	}

	public void setMenuIcon(String menuIcon) {
		this.menuIcon = menuIcon;
	}

	public String getMenuUrl() {
		return menuUrl;
	}

	public void setMenuUrl(String menuUrl) {
		this.menuUrl = menuUrl;
	}

	public char getOpenWindow() {
		return openWindow;
	}

	public void setOpenWindow(char openWindow) {
		this.openWindow = openWindow;
	}

	public String getMenuEditor() {
		return menuEditor;
	}

	public void setMenuEditor(String menuEditor) {
		this.menuEditor = menuEditor;
	}

	public String getMenuPrivilegeId() {
		return menuPrivilegeId;
	}

	public void setMenuPrivilegeId(String menuPrivilegeId) {
		this.menuPrivilegeId = menuPrivilegeId;
	}

	public String getParentMenuId() {
		return parentMenuId;
	}

	public void setParentMenuId(String parentMenuId) {
		this.parentMenuId = parentMenuId;
	}

	public List<Menu> getSubMenus() {
		return subMenus;
	}

	public void setSubMenus(List<Menu> subMenus) {
		this.subMenus = subMenus;
	}

	/**
	 * Copies every persisted field but not subMenus, so the copy starts with null children and
	 * does not share the original's list. String fields are shared references, which is harmless
	 * because strings are immutable.
	 */
	public Menu duplicate() {
		Menu dup = new Menu();
		dup.menuId = menuId;
		dup.menuName = menuName;
		dup.menuIcon = menuIcon;
		dup.menuUrl = menuUrl;
		dup.openWindow = openWindow;
		dup.menuEditor = menuEditor;
		dup.menuPrivilegeId = menuPrivilegeId;
		dup.parentMenuId = parentMenuId;
		return dup;
	}
}
