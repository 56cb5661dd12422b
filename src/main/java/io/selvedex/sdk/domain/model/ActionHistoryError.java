package io.selvedex.sdk.domain.model;

public enum ActionHistoryError {
    SQLITE_QUERY_ERROR("Action history query on the local database failed."),
    NULL_RESPONSE_ERROR("Action history response is null."),
    SYNC_SERVER_ERROR("Action history sync with the server failed."),
    NULL_ACTION_HISTORY_API_MODEL_ERROR("Action history request could not be built."),
    DELETE_REMOTE_DB_FAIL_ERROR("Action history delete on the server failed.");

    public final String message;

    ActionHistoryError(String message) {
        this.message = message;
    }

    /**
     * The message leads with the constant's name, e.g. "SYNC_SERVER_ERROR: Action history sync
     * with the server failed.", so renaming a constant changes what callers see.
     */
    public <T> Result<T> getError() {
        return Error.of(name() + ": " + message);
    }
}
