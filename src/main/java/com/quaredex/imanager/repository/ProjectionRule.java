/*
 * Turns a fixed list of property names into a Hibernate projection and maps each returned row back
 * into a new entity instance. The constructor builds the projection list and, in the same order,
 * looks up one setter per property. As a result, a name's position in properties, its column in
 * the projected row and its setter all line up. transformTuple and transformTuples rely on that
 * shared order to fill entities.
 */
package com.quaredex.imanager.repository;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.WordUtils;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.transform.BasicTransformerAdapter;

public class ProjectionRule<T> extends BasicTransformerAdapter {

	private static final long serialVersionUID = -8091136601898013841L;

	private final Class<T> entityClass;

	private final String[] properties;

	private final ProjectionList projections;

	private final Method[] methods;

	public ProjectionRule(Class<T> entityClass, String... properties) {
		this.entityClass = entityClass;
		this.properties = properties;
		projections = Projections.projectionList();
		for (String property : properties)
			projections.add(Projections.property(property));
		// Methods are keyed by name only, so a setter must be found by its name alone. For
		// property "menuId", WordUtils.capitalize gives "MenuId" and the lookup key is
		// "setMenuId". A property with no public setter leaves a null slot.
		Map<String, Method> methodMap = new HashMap<String, Method>();
		for (Method method : entityClass.getMethods())
			methodMap.put(method.getName(), method);
		methods = new Method[properties.length];
		int idx = 0;
		for (String property : properties)
			methods[idx++] = methodMap.get("set" + WordUtils.capitalize(property));
	}

	public String[] getProperties() {
		return properties;
	}

	public Projection getProjection() {
		return projections;
	}

	/**
	 * Prefixes each name with a comma and drops the first character: {"a","b"} builds ",a,b" and
	 * returns "a,b". With no properties, substring(1) throws.
	 */
	public String getSelectProperties() {
		StringBuffer select = new StringBuffer();
		for (String property : properties)
			select.append(",").append(property);
		return select.substring(1);
	}

	/**
	 * Creates the entity through its no-arg constructor and calls the setter at each tuple
	 * position with the value at that position. Aliases are ignored, so only order matters.
	 * Checked reflection exceptions are wrapped in RuntimeException, while runtime ones pass
	 * through unchanged.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T transformTuple(Object[] tuple, String[] aliases) {
		try {
			T entity = entityClass.newInstance();
			int idx = 0;
			for (Object value : tuple)
				methods[idx++].invoke(entity, value);
			return entity;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Passes null aliases, which transformTuple never reads; the result list is presized to the
	 * row count.
	 */
	public List<T> transformTuples(List<Object[]> tuples) {
		List<T> result = new ArrayList<T>(tuples.size());
		for (Object[] tuple : tuples)
			result.add(transformTuple(tuple, null));
		return result;
	}
}
