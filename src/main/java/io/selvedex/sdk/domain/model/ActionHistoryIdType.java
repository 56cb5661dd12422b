package io.selvedex.sdk.domain.model;

/**
 * Which id an action history belongs to: the device's advertising id or the user id.
 */
public enum ActionHistoryIdType {
    ADID, USER_ID
}
