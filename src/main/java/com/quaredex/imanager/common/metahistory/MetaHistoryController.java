/*
 * Handles meta change history under /common/metaHistory and adds a POST restore action to the
 * inherited DAO handling. restore reloads the history record by its key, checks write permission
 * and logs who restored it. MetaHistoryService then unmarshals the stored data, writes it back and
 * runs the matching after-insert or after-update hook. Any failure goes to the view as the error
 * attribute and is not thrown.
 */
package com.quaredex.imanager.common.metahistory;

import com.quaredex.imanager.common.CommonMessage;
import com.quaredex.imanager.controller.DaoController;
import com.quaredex.imanager.message.MessageLog;
import com.quaredex.imanager.repository.meta.MetaHistory;
import com.quaredex.imanager.repository.meta.MetaHistoryPK;
import com.quaredex.imanager.repository.meta.Privilege;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.ObjectNotFoundException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(MetaHistoryController.URI)
public class MetaHistoryController extends DaoController<MetaHistoryPK, MetaHistory> {

    public static final String URI = "/common/metaHistory";

    public MetaHistoryController() {
        super(Privilege.META_HISTORY_EDITOR);
    }

    @Autowired
    public void setMetaHistoryService(MetaHistoryService metaHistoryService) {
        setService(metaHistoryService);
    }

    @RequestMapping(value = "restore", method = RequestMethod.POST)
    public void restore(@ModelAttribute MetaHistory entity, Model model) throws Exception {
        try {
            // Only the key fields of the bound form object are used; the full record is reloaded
            // from storage before anything is restored.
            MetaHistoryPK key = service.getKey(entity);
            entity = service.get(key);
            if (null == entity) {
                throw new ObjectNotFoundException(key, MetaHistory.class.getName());
            }
            hasWritePermission(entity, false);
            if (logger.isInfoEnabled()) {
                Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
                // Logs the authenticated user name. With no authentication or an anonymous token
                // it falls back to the session user name, or to an empty string when that is null.
                String name = null != authentication && false == authentication instanceof AnonymousAuthenticationToken ? authentication.getName() : StringUtils.defaultString(httpSession.getUserName());
                MessageLog.info(logger, CommonMessage.DAO_RESTORE, CommonMessage.DAO_RESTORE_MESSAGE, new Object[] { name, httpSession.getRemote(),
                        key.toString() });
            }
            MetaHistoryService metaHistoryService = (MetaHistoryService) service;
            // Order matters: unmarshal builds the entity from stored data, restore writes it back
            // in a transaction, and afterRestored runs hooks on the result.
            metaHistoryService.afterRestored(metaHistoryService.restore(metaHistoryService.unmarshalHistory(entity)), model);
        }
        catch (Throwable th) {
            model.addAttribute("error", unwrapThrowable(th));
        }
    }

}
