/*
 * Holds reflective data for one table: its restricted fields, nested tables by name, one-to-many
 * accessors, identifier property, and key and child accessors.
 */
package com.quaredex.imanager.repository;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class RestrictedTable {
	public List<RestrictedField> restrictedFields = new LinkedList<RestrictedField>();
	public Map<String, RestrictedTable> restrictedTables;
	public List<Method> oneToManys;
	public String identifierProperty;
	public Method getKey;
	public Method getChild;

	public RestrictedTable() {
		restrictedTables = new HashMap<String, RestrictedTable>();
		oneToManys = new LinkedList<Method>();
	}

	/**
	 * Only the no-arg constructor creates restrictedTables and oneToManys; this one leaves both
	 * null and sets just getChild.
	 */
	public RestrictedTable(Method method) {
		this.getChild = method;
	}
}
