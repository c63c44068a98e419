/*
 * Thin typed layer over HibernateTemplate, bound to one entity class. It reads by id, by criteria
 * or all rows, writes with save, merge and delete, and runs named bulk update queries with bound
 * parameters.
 */
package com.quaredex.imanager.dao;

import java.io.Serializable;
import java.util.List;
import java.util.function.Function;

import org.hibernate.LockMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.query.Query;
import org.springframework.orm.hibernate5.HibernateTemplate;

public class GenericHibernateDao<PK extends Serializable, T> {
	protected final Class<T> entityClass;

	protected final HibernateTemplate hibernateTemplate;

	public GenericHibernateDao(Class<T> entityClass, HibernateTemplate hibernateTemplate) {
		this.entityClass = entityClass;
		this.hibernateTemplate = hibernateTemplate;
	}

	public HibernateTemplate getHibernateTemplate() {
		return hibernateTemplate;
	}

	public List<T> findByCriteria(Function<DetachedCriteria, DetachedCriteria> criteria) {
		// -1 for both bounds means no offset and no row limit.
		return findByCriteria(criteria, -1, -1);
	}

	@SuppressWarnings("unchecked")
	public List<T> findByCriteria(Function<DetachedCriteria, DetachedCriteria> criteria, int firstResult, int maxResults) {
		// The function gets a fresh criteria for the entity class and returns the one to run, so
		// callers add restrictions and orders.
		return (List<T>) hibernateTemplate.findByCriteria(criteria.apply(DetachedCriteria.forClass(entityClass)), firstResult, maxResults);
	}

	public T get(PK id) {
		// Returns null when no row has the id.
		return hibernateTemplate.get(entityClass, id);
	}

	public T load(PK id, LockMode lockMode) {
		return hibernateTemplate.load(entityClass, id, lockMode);
	}

	public List<T> loadAll() {
		return hibernateTemplate.loadAll(entityClass);
	}

	public void evict(Object entity) {
		hibernateTemplate.evict(entity);
	}

	public void save(Object entity) {
		hibernateTemplate.save(entity);
	}

	/** Merges, since the session may already hold the stored instance (a restore reads it first). */
	public void update(Object entity) {
		hibernateTemplate.merge(entity);
	}

	public void delete(Object entity) {
		hibernateTemplate.execute(session -> {
			// A detached instance is merged first, so the session deletes the instance it manages
			// rather than holding a second copy with the same id.
			session.delete(session.contains(entity) ? entity : session.merge(entity));
			return null;
		});
	}

	public int updateByNamedQueryAndNamedParam(String queryName, String paramName, Object value) {
		return updateByNamedQueryAndNamedParam(queryName, new String[] { paramName }, new Object[] { value });
	}

	public int updateByNamedQueryAndNamedParam(String queryName, String[] paramNames, Object[] values) {
		return hibernateTemplate.execute(session -> {
			Query<?> query = session.getNamedQuery(queryName);
			// Names and values pair by index. values must be at least as long as paramNames, and
			// extra values are ignored.
			for (int i = 0; i < paramNames.length; i++) {
				query.setParameter(paramNames[i], values[i]);
			}
			// Returns the number of rows changed. The update runs in the database and does not
			// refresh entities already in the session.
			return query.executeUpdate();
		});
	}
}
