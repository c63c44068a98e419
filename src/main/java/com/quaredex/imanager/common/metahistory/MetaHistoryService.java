/*
 * Restores entities from history records by delegating to the meta repository registered for each
 * record's entity name. The controller calls unmarshalHistory, then restore inside the
 * metaTransaction transaction, then afterRestored; each step is skipped when its input is missing.
 */
package com.quaredex.imanager.common.metahistory;

import com.quaredex.imanager.repository.meta.MetaHistory;
import com.quaredex.imanager.repository.meta.MetaHistoryPK;
import com.quaredex.imanager.service.MetaService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.Model;

@Service
public class MetaHistoryService extends MetaService<MetaHistoryPK, MetaHistory> {

    @Autowired
    public void setMetaHistoryRepository(MetaHistoryRepository metaHistoryRepository) {
        setRepository(metaHistoryRepository);
    }

    public MetaHistory unmarshalHistory(MetaHistory metaHistory) throws Exception {
        // Without before-data there is nothing to unmarshal, and the record is returned unchanged.
        if (null != metaHistory.getBeforeData()) {
            ((MetaHistoryRepository) repository).getMetaRepository(metaHistory.getEntityName()).unmarshalHistory(metaHistory);
        }
        return metaHistory;
    }

    @Transactional("metaTransaction")
    public MetaHistory restore(MetaHistory metaHistory) throws Exception {
        // Without an entity nothing is written back, and afterRestored then does nothing.
        if (null != metaHistory.getEntity()) {
            ((MetaHistoryRepository) repository).getMetaRepository(metaHistory.getEntityName()).restoreHistory(metaHistory);
        }
        return metaHistory;
    }

    public void afterRestored(MetaHistory metaHistory, Model model) throws Exception {
        // When a source is present, the after-update hook gets both entity and source. Otherwise,
        // if there is an entity, the after-insert hook runs; with neither, nothing runs.
        if (null != metaHistory.getSource()) {
            ((MetaHistoryRepository) repository).getMetaRepository(metaHistory.getEntityName()).getMetaService().afterUpdated(metaHistory.getEntity(),
                    metaHistory.getSource(), model);
        }
        else if (null != metaHistory.getEntity()) {
            ((MetaHistoryRepository) repository).getMetaRepository(metaHistory.getEntityName()).getMetaService().afterInserted(metaHistory.getEntity(), model);
        }
    }
}
