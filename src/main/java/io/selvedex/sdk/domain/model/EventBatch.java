/*
 * Bulk upload request. The id is formatted into the bulk event URL, and the body pairs the common
 * object with the events array under the keys common and evts.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.core.ServerConfig;
import io.selvedex.sdk.request.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventBatch implements Request{

    public JSONObject common;
    public JSONArray events;
    public String id;

    public EventBatch(JSONObject common, JSONArray events, String id) {
        this.common = common;
        this.events = events;
        this.id = id;
    }

    @Override
    public String getUrl() {
        return String.format(ServerConfig.bulkEventUrl, id);
    }

    @Override
    public JSONObject getJson() throws JSONException {
        // Both fields go into the body as given, with no check for null or an empty events array.
        JSONObject json = new JSONObject();
        json.put("common", common);
        json.put("evts", events);
        return json;
    }
}
