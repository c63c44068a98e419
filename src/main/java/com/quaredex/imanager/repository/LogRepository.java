/*
 * Repository variant whose data access goes through the HibernateTemplate qualified as
 * logTemplate. Descending order is on by default when the entity class carries ReverseOrder. Each
 * injection of the template builds a new GenericHibernateDao for the entity class.
 */
package com.quaredex.imanager.repository;

import com.quaredex.imanager.dao.GenericHibernateDao;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTemplate;

public class LogRepository<PK extends Serializable, T extends Serializable> extends BaseRepository<PK, T> {
    public LogRepository(Class<T> entityClass) {
        this(entityClass, entityClass.isAnnotationPresent(ReverseOrder.class));
    }

    public LogRepository(Class<T> entityClass, boolean reverse) {
        super(entityClass, reverse);
    }

    @Autowired
    @Qualifier(value = "logTemplate")
    public void setHibernateTemplate(HibernateTemplate template) {
        dao = new GenericHibernateDao<>(entityClass, template);
    }
}
