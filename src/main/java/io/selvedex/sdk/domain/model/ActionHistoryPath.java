/*
 * Builds the URL path and JSON body for an action history request. getPath picks one of two path
 * templates by idType, fills it with identifier and secondaryId, and can append a suffix segment.
 * getJson sends only the common block.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.config.ApiPaths;
import io.selvedex.sdk.request.ApiRequest;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionHistoryPath implements ApiRequest {
    public final ActionHistoryIdType idType;
    public final String identifier;
    public final String secondaryId;
    /**
     * Only reaches the path when suffix is non-null; otherwise it is ignored.
     */
    public final long suffixNumber;

    @Nullable
    public final String suffix;
    /**
     * The only part of the request that goes into the JSON body; the ids travel in the path
     * instead.
     */
    public final CommonInfo common;

    public ActionHistoryPath(ActionHistoryIdType idType,
                             String identifier,
                             String secondaryId,
                             @Nullable String suffix,
                             long suffixNumber,
                             CommonInfo common) {
        this.idType = idType;
        this.identifier = identifier;
        this.secondaryId = secondaryId;
        this.suffix = suffix;
        this.suffixNumber = suffixNumber;
        this.common = common;
    }

    @Override
    public String getPath() {
        StringBuilder path = new StringBuilder();

        // If idType is neither ADID nor USER_ID, no template is appended, so the path is either
        // empty or only the suffix part.
        if (idType == ActionHistoryIdType.ADID) {
            path.append(String.format(ApiPaths.ACTION_HISTORY_ADID_PATH, identifier, secondaryId));
        } else if (idType == ActionHistoryIdType.USER_ID) {
            path.append(String.format(ApiPaths.ACTION_HISTORY_USER_ID_PATH, identifier, secondaryId));
        }

        // Example: suffix "page" with suffixNumber 3 appends "/page/3" after the formatted
        // template.
        if (suffix != null) {
            path.append("/").append(suffix).append("/").append(suffixNumber);
        }
        return path.toString();
    }

    @Override
    public JSONObject getJson() throws JSONException {
        return new JSONObject().put("common", common.getJson());
    }

    /** The request as a log line. */
    public String describe() {
        // Falls back to the bare class name when the common block cannot be serialized, so logging
        // a request never throws JSONException.
        try {
            return getClass().getSimpleName() + " " + getJson().toString();
        } catch (JSONException e) {
            return getClass().getSimpleName();
        }
    }
}
