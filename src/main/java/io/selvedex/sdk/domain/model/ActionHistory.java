package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.socket.OptionalValue;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recorded action (a push received, an in-app message shown) as the action history keeps it.
 */
public class ActionHistory implements IDataModel {
    public final String historyId;
    public final String actionType;
    public final String contents;
    public final long timestamp;
    public final String groupCode;
    public final boolean isServerSynced;
    public final boolean isRead;

    public ActionHistory(String historyId, String actionType, String contents, long timestamp, String groupCode,
                         boolean isServerSynced, boolean isRead) {
        this.historyId = historyId;
        this.actionType = actionType;
        this.contents = contents;
        this.timestamp = timestamp;
        this.groupCode = groupCode;
        this.isServerSynced = isServerSynced;
        this.isRead = isRead;
    }

    /** A history as the server sends it, read with the keys ActionHistoryRepository stores. */
    public static ActionHistory fromJSONObject(JSONObject json, boolean isServerSynced) {
        // Missing fields become defaults: "" for id and type, 0 for timestamp and false for
        // is_read. Contents that are absent or not an object give "", and otherwise are kept as
        // the object's JSON text.
        return new ActionHistory(json.optString("id"), json.optString("type"),
                OptionalValue.of(json.optJSONObject("contents")).map(JSONObject::toString).orElseGet(() -> ""),
                json.optLong("timestamp"), CommonUtils.convertNullStringToNull(json.optString("action_group")),
                isServerSynced, json.optBoolean("is_read"));
    }

    @Override
    public JSONObject getJson() throws JSONException {
        // These keys differ from the ones fromJSONObject reads, so this output does not read back
        // through it.
        JSONObject json = new JSONObject();
        json.put("history_id", historyId);
        json.put("action_type", actionType);
        json.put("contents", contents);
        json.put("timestamp", timestamp);
        // A null group stays as JSON null instead of dropping the key.
        json.put("group_code", groupCode == null ? JSONObject.NULL : groupCode);
        json.put("is_server_synced", isServerSynced);
        json.put("is_read", isRead);
        return json;
    }

    @Override
    public String toString() {
        try {
            return getJson().toString();
        } catch (JSONException e) {
            return historyId;
        }
    }
}
