/*
 * Collects, for one annotated entity field, its public get and set methods and the settings of its
 * FieldRestriction annotation, so callers can read and write the field by reflection.
 */
package com.quaredex.imanager.repository;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.commons.text.WordUtils;

class RestrictedField {
	public final String name;
	public final Method getter;
	public final Method setter;
	public final char unformalize;
	public final char where;
	public final boolean nullable;
	public final boolean isEmbeddedId;

	public RestrictedField(Class<?> clazz, Field field, boolean embeddedId) throws SecurityException, NoSuchMethodException {
		name = field.getName();
		String capitalizedName = WordUtils.capitalize(name);
		// Accessors are found by naming convention: field "menuId" needs public getMenuId() and
		// setMenuId(String), and a missing one throws NoSuchMethodException. The field must carry
		// FieldRestriction, otherwise fieldRestriction is null.
		getter = clazz.getMethod("get" + capitalizedName);
		setter = clazz.getMethod("set" + capitalizedName, field.getType());
		FieldRestriction fieldRestriction = field.getAnnotation(FieldRestriction.class);
		unformalize = fieldRestriction.unformalize();
		nullable = fieldRestriction.nullable();
		where = fieldRestriction.where();
		isEmbeddedId = embeddedId;
	}
}
