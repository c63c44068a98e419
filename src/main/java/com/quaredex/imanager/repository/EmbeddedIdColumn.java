/*
 * Pairs an entity field's name with its public getter, looked up as "get" plus the capitalized
 * name; construction throws NoSuchMethodException when no such public no-argument getter exists.
 */
package com.quaredex.imanager.repository;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.commons.text.WordUtils;

public class EmbeddedIdColumn {
    public final String name;
    public final Method getter;

    public EmbeddedIdColumn(Class<?> clazz, Field field) throws SecurityException, NoSuchMethodException {
        this.name = field.getName();
        this.getter = clazz.getMethod("get" + WordUtils.capitalize(name));
    }
}
