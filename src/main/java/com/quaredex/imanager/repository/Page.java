/*
 * Describes one link in a paged list: its page number, the entity at that position, whether it is
 * the page on view, and a query string naming the entity by its key. The query string is either
 * given at construction or derived on first request from the entity's Id or EmbeddedId field, and
 * then kept.
 */
package com.quaredex.imanager.repository;

import com.fasterxml.jackson.core.JsonEncoding;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Id;

import org.apache.commons.text.WordUtils;

public class Page<T> implements Serializable {
    private static final long serialVersionUID = -577630703431506405L;
    private final int pageNo;
    protected final T entity;
    private final boolean current;
    protected String keyURI;

    public Page(int pageNo, T entity, boolean current) {
        this(pageNo, entity, current, null);
    }

    public Page(int pageNo, T entity, boolean current, String keyURI) {
        this.pageNo = pageNo;
        this.entity = entity;
        this.current = current;
        this.keyURI = keyURI;
    }

    /**
     * @return the pageNo
     */
    public int getPageNo() {
        return pageNo;
    }

    /**
     * @return the entity
     */
    public T getEntity() {
        return entity;
    }

    /**
     * @return the current
     */
    public boolean isCurrent() {
        return current;
    }

    /**
     * @return the keyURI
     * @throws UnsupportedEncodingException
     */
    public String getKeyURI() throws UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();
        // The search walks from the entity's class up through its superclasses and stops at the
        // first Id or EmbeddedId field; if there is none, keyURI stays null and the search runs
        // again on the next call.
        if (null == keyURI)
            Fields: for (Class<?> clazz = entity.getClass(); null != clazz; clazz = clazz.getSuperclass())
                for (Field field : clazz.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Id.class)) {
                        // Example: an Id field named code holding "A B" gives "code=A+B", since
                        // URLEncoder turns spaces into '+'.
                        sb.append(URLEncoder.encode(field.getName(), JsonEncoding.UTF8.getJavaName())).append("=");
                        try {
                            sb.append(URLEncoder.encode(clazz.getMethod("get" + WordUtils.capitalize(field.getName())).invoke(entity).toString(), JsonEncoding.UTF8.getJavaName()));
                        } catch (Throwable ignored) {}

                        keyURI = sb.toString();
                        break Fields;
                    } else if (field.isAnnotationPresent(EmbeddedId.class)) {
                        // Each Column field declared on the key type becomes a dotted pair
                        // prefixed with '&'. For field pk with columns site and seq holding "x"
                        // and 3, this builds "&pk.site=x&pk.seq=3", and the substring below drops
                        // the leading '&'.
                        for (Field pkField : field.getType().getDeclaredFields())
                            if (pkField.isAnnotationPresent(Column.class)) {
                                sb.append('&')
                                .append(URLEncoder.encode(field.getName() + "." + pkField.getName(), JsonEncoding.UTF8.getJavaName()))
                                .append('=');
                                try {
                                    Object key = clazz.getMethod("get" + WordUtils.capitalize(field.getName())).invoke(entity);
                                    sb.append(URLEncoder.encode(field.getType().getMethod("get" + WordUtils.capitalize(pkField.getName())).invoke(key).toString(), JsonEncoding.UTF8.getJavaName()));
                                } catch (Throwable ignored) {}
                            }

                        keyURI = sb.substring(1);
                        break Fields;
                    }
                }

        return keyURI;
    }
}
