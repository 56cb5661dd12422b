package io.selvedex.sdk.domain.model;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's properties as of one snapshot, with the snapshot's id.
 */
public class UserProfile implements IDataModel {
    public final String snapshotId;
    public final Map<String, Object> properties;

    public UserProfile(String snapshotId, Map<String, Object> properties) {
        this.snapshotId = snapshotId;
        this.properties = properties;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        // Only the properties go out; snapshotId is not part of the JSON.
        return new JSONObject(properties);
    }
}
