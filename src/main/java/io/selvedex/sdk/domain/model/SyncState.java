/*
 * Five states: NORMAL, plus synced and not-synced variants of INIT_RESTART and DELETE.
 */
package io.selvedex.sdk.domain.model;

public enum SyncState {
    NORMAL,
    INIT_RESTART_SYNCED,
    INIT_RESTART_NOT_SYNCED,
    DELETE_NOT_SYNCED,
    DELETE_SYNCED
}
