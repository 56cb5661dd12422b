/*
 * Holds the filter for an action history query and serializes it. getPath always returns the same
 * fixed query path. getJson nests the filter fields under "condition", next to the "common" block
 * built by CommonInfo.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.config.ApiPaths;
import io.selvedex.sdk.request.ApiRequest;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Query body for action history.
 */
public class ActionHistoryQuery implements ApiRequest {

    public final CommonInfo common;

    /**
     * Sent as the "action_type" JSON array, in list order.
     */
    public final List<String> actionTypes;

    /**
     * Paging values are passed through to the body as given; nothing here checks that they are
     * non-negative.
     */
    public final int skip;
    public final int limit;

    /**
     * The time window and sort flag are copied into the body unchanged, with no check that
     * fromTimestamp is not after toTimestamp.
     */
    public final long fromTimestamp;
    public final long toTimestamp;
    public final boolean ascending;

    @Nullable
    public final String userId;

    public ActionHistoryQuery(CommonInfo common,
                              List<String> actionTypes,
                              int skip,
                              int limit,
                              long fromTimestamp,
                              long toTimestamp,
                              boolean ascending,
                              @Nullable String userId) {
        this.common = common;
        this.actionTypes = actionTypes;
        this.skip = skip;
        this.limit = limit;
        this.fromTimestamp = fromTimestamp;
        this.toTimestamp = toTimestamp;
        this.ascending = ascending;
        this.userId = userId;
    }

    @Override
    public String getPath() {
        return ApiPaths.ACTION_HISTORY_QUERY_PATH;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject request = new JSONObject();

        JSONObject condition = new JSONObject();
        // org.json's put with a null value removes the key, so when userId is null the condition
        // carries no "user_id" entry rather than an explicit null.
        condition.put("action_type", new JSONArray(actionTypes))
                    .put("skip", skip)
                    .put("limit", limit)
                    .put("from_timestamp", fromTimestamp)
                    .put("to_timestamp", toTimestamp)
                    .put("ascending", ascending)
                    .put("user_id", userId);

        // The body has two keys, "condition" and "common", and the common block is serialized
        // fresh on every call.
        request.put("condition", condition);
        request.put("common", common.getJson());

        return request;
    }
}
