package com.quaredex.imanager.common;

/**
 * The interface for common message code
 */
public interface CommonMessage {
    /** The login success */
    String LOGIN_OK = "IMC00010";
    /**
     * '[' is a char, but adding it to a String concatenates, so this stays a compile-time String
     * constant. Example: "[IMC00010] Logined {0} at {1}". Two chars added together would give an
     * int instead.
     */
    String LOGIN_OK_MESSAGE = '[' + LOGIN_OK + "] Logined {0} at {1}";

    /** The log-off success */
    String LOGOFF_OK = "IMC00011";
    String LOGOFF_OK_MESSAGE = '[' + LOGOFF_OK + "] Logoff {0}";

    /** The password is incorrect */
    String INCORRECT_PASSWORD = "EMC00012";
    String INCORRECT_PASSWORD_MESSAGE = '[' + INCORRECT_PASSWORD + "] This password is incorrect";

    /** The password is not allowed */
    String INVALID_PASSWORD = "EMC00013";
    String INVALID_PASSWORD_MESSAGE = '[' + INVALID_PASSWORD + "] This password is not allowed";

    /** The field is required - {0} field name */
    String FILED_REQUIRED = "EMC00020";
    String FILED_REQUIRED_MESSAGE = '[' + FILED_REQUIRED + "] {0} is required";

    /** The field is invalid - {0} field name */
    String FILED_INVALID = "EMC00021";
    String FILED_INVALID_MESSAGE = '[' + FILED_INVALID + "] {0} is invalid";

    /** The field is duplicate - {0} field name */
    String FIELD_DUPLICATE = "EMC00022";
    String FIELD_DUPLICATE_MESSAGE = '[' + FIELD_DUPLICATE + "] {0} is duplicated";

    /** The group */
    String DAO_GROUPS = "IMC00030";
    /**
     * Placeholder order differs from text order. Callers pass {0} and {1} first even though {2}
     * appears first. The DAO messages down to DAO_UNLOCKED take four arguments.
     */
    String DAO_GROUPS_MESSAGE = '[' + DAO_GROUPS + "] groups {2} by {0} at {1} : {3}";

    /** The list */
    String DAO_ITEMS = "IMC00031";
    String DAO_ITEMS_MESSAGE = '[' + DAO_ITEMS + "] list {2} by {0} at {1} : {3}";

    /** The search */
    String DAO_SEARCH = "IMC00032";
    String DAO_SEARCH_MESSAGE = '[' + DAO_SEARCH + "] search a {2} by {0} at {1} : {3}";

    /** The open */
    String DAO_OPEN = "IMC00033";
    String DAO_OPEN_MESSAGE = '[' + DAO_OPEN + "] open the {2} by {0} at {1} : {3}";

    /** The create a item */
    String DAO_CREATE = "IMC00034";
    String DAO_CREATE_MESSAGE = '[' + DAO_CREATE + "] create the {2} by {0} at {1} : {3}";

    /** The update a item */
    String DAO_UPDATE = "IMC00035";
    String DAO_UPDATE_MESSAGE = '[' + DAO_UPDATE + "] update the {2} by {0} at {1} : {3}";

    /** The delete a item */
    String DAO_DELETE = "IMC00036";
    String DAO_DELETE_MESSAGE = '[' + DAO_DELETE + "] delete the {2} by {0} at {1} : {3}";

    /** The export excel */
    String DAO_EXCEL_EXPORT = "IMC00037";
    String DAO_EXCEL_EXPORT_MESSAGE = '[' + DAO_EXCEL_EXPORT + "] export the {2} to Excel by {0} at {1} : {3}";

    /** The locked item */
    String DAO_LOCKED = "IMC00040";
    String DAO_LOCKED_MESSAGE = '[' + DAO_LOCKED + "] locked the {2} by {0} at {1} : {3}";

    /** The unlocked item */
    String DAO_UNLOCKED = "IMC00041";
    String DAO_UNLOCKED_MESSAGE = '[' + DAO_UNLOCKED + "] unlocked the {2} by {0} at {1} : {3}";

    /** The item is locked by another user - {0} user name */
    String RESOURCE_LOCKED = "EMC00042";
    String RESOURCE_LOCKED_MESSAGE = '[' + RESOURCE_LOCKED + "] This resource was locked by {0}";

    /** The history */
    String DAO_HISTORY = "IMC00050";
    /**
     * History and restore take three arguments, with {2} as the last one, unlike the other DAO
     * messages.
     */
    String DAO_HISTORY_MESSAGE = '[' + DAO_HISTORY + "] histories by {0} at {1} : {2}";

    /** The restore history */
    String DAO_RESTORE = "IMC00051";
    String DAO_RESTORE_MESSAGE = '[' + DAO_RESTORE + "] restore by {0} at {1} : {2}";
}
