/*
 * Signals a write refused because another user holds the lock, with a message naming that owner;
 * being a NoPrivilegeException, it is handled like any privilege refusal.
 */
package com.quaredex.imanager.controller;

import com.quaredex.imanager.common.CommonMessage;
import com.quaredex.imanager.message.MessageGenerator;

public class ResourceLockedException extends NoPrivilegeException {
    private static final long serialVersionUID = -1643126729069868734L;

    public ResourceLockedException(String lockUserId) {
        super(MessageGenerator.getMessage(CommonMessage.RESOURCE_LOCKED, CommonMessage.RESOURCE_LOCKED_MESSAGE, lockUserId));
    }
}
