/*
 * Per-session holder of the signed-in user's identity, remote address, time zone and business
 * privileges, plus paging state for search screens. The paging state is keyed by a window id, so
 * several browser windows in one session page independently. Spring creates one instance per HTTP
 * session and injects a class-based proxy, so a singleton controller's field resolves to the
 * caller's own session on each call.
 */
package com.quaredex.imanager.controller;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(value="session", proxyMode=ScopedProxyMode.TARGET_CLASS)
public class HttpSession implements Serializable {
	private static final long serialVersionUID = -4439249950963491490L;
	private String userId;
	private String userName;
	private String remote;
	private TimeZone timeZone;
	private Set<String> businessPrivileges;
	/**
	 * The five maps below share window ids as keys; DaoController.search writes them together when
	 * a new search starts.
	 */
	private Map<String, String> requestURI = new HashMap<>();
	private Map<String, Integer> pageNo = new HashMap<>();
	private Map<String, Serializable> key = new HashMap<>();
	private Map<String, Serializable> where = new HashMap<>();
	private Map<String, Integer> pageSize = new HashMap<>();
	private boolean migration;
	public HttpSession() {
		migration = false;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getRemote() {
		return remote;
	}
	public void setRemote(String remote) {
		this.remote = remote;
	}
	public TimeZone getTimeZone() {
		return timeZone;
	}
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}
	public Set<String> getBusinessPrivileges() {
		return businessPrivileges;
	}
	public void setBusinessPrivileges(Set<String> businessPrivileges) {
		this.businessPrivileges = businessPrivileges;
	}
	public String getRequestURI(String windowId) {
		return requestURI.get(windowId);
	}
	public void setRequestURI(String windowId, String requestURI) {
		this.requestURI.put(windowId, requestURI);
	}
	/**
	 * Unboxes the stored Integer, so the window must already have a page set, as a new search
	 * does; getPageSize has the same precondition.
	 */
	public int getPageNo(String windowId) {
		return pageNo.get(windowId);
	}
	public void setPageNo(String windowId, int pageNo) {
		this.pageNo.put(windowId, pageNo);
	}
	public Serializable getKey(String windowId) {
		return key.get(windowId);
	}
	public void setKey(String windowId, Serializable key) {
		this.key.put(windowId, key);
	}
	public Serializable getWhere(String windowId) {
		return where.get(windowId);
	}
	public void setWhere(String windowId, Serializable where) {
		this.where.put(windowId, where);
	}
	public int getPageSize(String windowId) {
		return pageSize.get(windowId);
	}
	public void setPageSize(String windowId, int pageSize) {
		this.pageSize.put(windowId, pageSize);
	}
	public boolean isMigration() {
		return migration;
	}
	public void setMigration(boolean migration) {
		this.migration = migration;
	}
	/**
	 * Resets identity and all window state but leaves the migration flag unchanged.
	 */
	public void clear() {
		userId = null;
		userName = null;
		remote = null;
		timeZone = null;
		businessPrivileges = null;
		requestURI.clear();
		pageNo.clear();
		key.clear();
		where.clear();
		pageSize.clear();
	}
}
