package com.quaredex.imanager.repository;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * unformalize: 'E' empty or 'B' blank values become null, 'N' none.
 * where: the search restriction (E, G, g, L, l, I, i, K, k), 'N' none.
 * childClass: the element class of a restricted collection.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldRestriction {
	char unformalize() default 'N';

	boolean nullable() default true;

	char where() default 'N';

	Class<?> childClass() default Object.class;
}
