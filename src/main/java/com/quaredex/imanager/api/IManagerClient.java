/*
 * Declares a client for a remote management service: session handling (login, session reuse,
 * logout), privilege queries, portal metadata, generic per-type record operations, and a hook for
 * custom HTTP calls. The privilege getters read state that a successful login or logined fills in,
 * so one of those must be called first.
 */
package com.quaredex.imanager.api;

import com.quaredex.imanager.repository.meta.Menu;
import com.quaredex.imanager.repository.meta.Property;
import com.quaredex.imanager.repository.meta.User;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.List;

public interface IManagerClient {
	String getURL ();
	String getUserId ();
	boolean isAdminPrivilege(String privilegeId);
	boolean hasSystemPrivilege(String privilegeId);
	Collection<String> getBusinessPrivileges();

	/**
	 * Returns the signed-in user; the shown implementation returns null instead of throwing when
	 * the server reports expired credentials.
	 */
	User login(User user) throws Exception;
	/**
	 * Reuses an existing server session from its cookie name and value instead of sending
	 * credentials.
	 */
	User logined(String sessionId, String sessionValue) throws Exception;
	boolean isLogined() throws IManagerException;
	void logoff();

	String getTitleFormat() throws IManagerException;
	Menu getMenu() throws IManagerException;
	Property getProperty(String propertyId, String propertyKey) throws IManagerException;
	List<Property> getProperties(String propertyId, boolean orderByKey) throws IManagerException;

	<T> List<T> list(T object) throws IManagerException;
	<T> ResponseObject<T> get(T object) throws IManagerException;
	<T> ResponseObject<T> insert(T object) throws IManagerException;
	<T> ResponseObject<T> update(T object) throws IManagerException;
	<T> ResponseObject<T> delete(T object) throws IManagerException;
	<T> List<String> listGroup(T object) throws IManagerException;
	<T> List<T> getGroup(T object) throws IManagerException;
	<T> ResponseObject<T> updateGroup(T object) throws IManagerException;
	<T> ResponseObject<T> lock(T object) throws IManagerException;
	<T> ResponseObject<T> unlock(T object) throws IManagerException;
	<T> ResponseObject<T> check(T object) throws IManagerException;
	<T> ResponseObject<T> control(T object, String command, String instance) throws IManagerException, UnsupportedEncodingException;
	ReferenceTree referenceObjects(Object object) throws IManagerException;

	<T> T httpExecute(HttpExecute<T> httpExecute) throws Exception;
}
