package com.quaredex.imanager.controller;

import com.quaredex.imanager.message.MessageGenerator;

public class ResourceLockedException extends NoPrivilegeException {
    private static final long serialVersionUID = -1643126729069868734L;

    public ResourceLockedException(String lockNo) {
        super(MessageGenerator.getMessage("EMC00042", "[EMC00042] This resource was locked by {0}", lockNo));
    }
}
