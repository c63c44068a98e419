/*
 * Guards create, update, lock and unlock operations on metadata entities that carry a privilege
 * id, a private flag and a lock owner. Reads of private entities need the entity's privilege id
 * among the session's business privileges, and so does every write. Updates also require the
 * current user to own the lock. When the imanager.resource.lock system property is true, an
 * unlocked entity cannot be updated at all. The lock and unlock endpoints reload the stored entity
 * by key before calling the service, so with locking enforced a client calls lock, then save, then
 * unlock.
 */
package com.quaredex.imanager.controller;

import com.quaredex.imanager.common.CommonMessage;
import com.quaredex.imanager.message.MessageLog;
import com.quaredex.imanager.repository.PrivilegedMeta;
import com.quaredex.imanager.service.PrivilegedMetaService;

import java.io.Serializable;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

public class PrivilegedMetaController<PK extends Serializable, T extends PrivilegedMeta> extends MetaController<PK, T> {
    /**
     * Boolean.getBoolean reads the system property once, at class load; only the string "true", in
     * any case, turns locking on, and an absent or other value leaves it off.
     */
    public static final boolean lockRequired = Boolean.getBoolean("imanager.resource.lock");

    protected PrivilegedMetaController(String writePrivilege) {
        super(writePrivilege);
    }

    @Override
    public void save(@RequestHeader(value = "X-CLIENT-MODE", required = false) String clientMode, @ModelAttribute T entity,
            BindingResult bindingResult, Model model) throws Exception {
        if (lockRequired) {
            // With locking on, the caller is stamped as lock owner before the save, so a
            // lockUserId sent by the client is replaced and the later write check sees the
            // caller's own lock.
            entity.setLockUserId(SecurityContextHolder.getContext().getAuthentication().getName());
        }
        super.save(clientMode, entity, bindingResult, model);
    }

    @RequestMapping(path = "/lock", method = RequestMethod.GET)
    public void lock(@ModelAttribute T entity, BindingResult bindingResult, Model model) {
        try {
            // Only the key of the bound entity is used; the stored copy is reloaded, so other
            // fields sent by the client cannot change what gets locked.
            entity = service.get(service.getKey(entity));
            model.addAttribute("object", ((PrivilegedMetaService<PK, T>)service).lock(entity, model));
            if (logger.isInfoEnabled())
                MessageLog.info(logger, CommonMessage.DAO_LOCKED, CommonMessage.DAO_LOCKED_MESSAGE,
                        SecurityContextHolder.getContext().getAuthentication().getName(), httpSession.getRemote(),
                        entity.getClass().getSimpleName(), service.getKey(entity).toString());
        } catch (Throwable e) {
            // Failures go into the model's error attribute instead of being thrown, so the
            // response still renders.
            model.addAttribute("error", unwrapThrowable(e));
        }
    }

    @RequestMapping(path = "/lock", method = RequestMethod.POST)
    public void unlock(@ModelAttribute T entity, BindingResult bindingResult, Model model) {
        try {
            entity = service.get(service.getKey(entity));
            ((PrivilegedMetaService<PK, T>)service).unlock(entity, model);
            if (logger.isInfoEnabled())
                MessageLog.info(logger, CommonMessage.DAO_UNLOCKED, CommonMessage.DAO_UNLOCKED_MESSAGE,
                        SecurityContextHolder.getContext().getAuthentication().getName(), httpSession.getRemote(),
                        entity.getClass().getSimpleName(), service.getKey(entity).toString());
        } catch (Throwable e) {
            model.addAttribute("error", unwrapThrowable(e));
        }
    }

    @Override
    protected void hasReadPermission(T object) {
        // Only a private flag of 'Y' restricts reading; any other value leaves the entity readable
        // by anyone who passes the base check.
        if ('Y' == object.getPrivateYn() && !httpSession.getBusinessPrivileges().contains(object.getPrivilegeId()))
            throw new NoPrivilegeException(object.getPrivilegeId());
    }

    /**
     * Non-throwing form of the write check; a null candidate passes whenever the inherited check
     * does.
     */
    protected boolean isWritePermitted(T candidate) {
        if (super.isWritePermitted(candidate)) {
            if (null != candidate) {
                if (null == candidate.getPrivilegeId() || !httpSession.getBusinessPrivileges().contains(candidate.getPrivilegeId()))
                    return false;

                String lockUserId = candidate.getLockUserId();
                // A lock held by someone else fails the check; an absent lock fails only when
                // locking is required.
                if (null != lockUserId) {
                    if (!SecurityContextHolder.getContext().getAuthentication().getName().equals(lockUserId))
                        return false;
                } else if (lockRequired)
                    return false;
            }
            return true;
        } else
            return false;
    }

    protected void hasWritePermission(T candidate, boolean insert) {
        super.hasWritePermission(candidate, insert);
        if (!httpSession.getBusinessPrivileges().contains(candidate.getPrivilegeId()))
            throw new NoPrivilegeException(candidate.getPrivilegeId());
        // Inserts skip the lock check; only updates must match the lock owner or, with locking
        // required, find one set.
        if (!insert) {
            String lockUserId = candidate.getLockUserId();
            if (null != lockUserId) {
                if (!SecurityContextHolder.getContext().getAuthentication().getName().equals(lockUserId))
                    throw new ResourceLockedException(lockUserId);
            } else if (lockRequired)
                throw new ResourceUnlockedException();
        }
    }
}
