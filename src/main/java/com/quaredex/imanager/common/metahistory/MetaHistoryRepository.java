/*
 * Read-only repository for meta history: insert, update and delete throw
 * UnsupportedOperationException. Searches add a modify-time range, and formalize turns stored byte
 * payloads into UTF-8 strings. It also returns the repository registered for another entity name,
 * which the history service uses to restore records.
 */
package com.quaredex.imanager.common.metahistory;

import com.fasterxml.jackson.core.JsonEncoding;
import com.quaredex.imanager.repository.MetaRepository;
import com.quaredex.imanager.repository.meta.MetaHistory;
import com.quaredex.imanager.repository.meta.MetaHistoryPK;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class MetaHistoryRepository extends MetaRepository<MetaHistoryPK, MetaHistory> {

    public MetaHistoryRepository() {
        super(MetaHistory.class);
    }

    @Override
    protected void setWhereCriteria(DetachedCriteria criteria, MetaHistory entity) {
        if (null != entity.getModifyDateTimeFrom()) {
            // The range includes the from time and excludes the to time. It compares formatted
            // date strings, so it depends on dateFormat output sorting in date order.
            criteria.add(Restrictions.ge("pk.modifyDateTime", dateFormat.format(entity.getModifyDateTimeFrom())));
        }
        if (null != entity.getModifyDateTimeTo()) {
            criteria.add(Restrictions.lt("pk.modifyDateTime", dateFormat.format(entity.getModifyDateTimeTo())));
        }
        super.setWhereCriteria(criteria, entity);
    }

    @Override
    public void formalize(MetaHistory entity) throws Exception {
        if (null != entity.getBeforeData()) {
            entity.setBeforeDataString(new String(entity.getBeforeData(), JsonEncoding.UTF8.getJavaName()));
            // Each byte field is cleared after conversion, so only the string form stays on the
            // entity.
            entity.setBeforeData(null);
        }
        if (null != entity.getAfterData()) {
            entity.setAfterDataString(new String(entity.getAfterData(), JsonEncoding.UTF8.getJavaName()));
            entity.setAfterData(null);
        }
    }

    @Override
    public MetaHistory insert(MetaHistory entity) {
        throw new UnsupportedOperationException();
    }

    @Override
    public MetaHistory update(MetaHistory entity, MetaHistory source) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void delete(MetaHistory entity) {
        throw new UnsupportedOperationException();
    }

    public MetaRepository<?, ?> getMetaRepository(String entityName) {
        return metaRepositoryMap.get(entityName);
    }
}
