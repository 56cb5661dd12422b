/*
 * Immutable event record converted to and from JSON. fromJson reads a stored event object and
 * parses location and param only when they are JSON objects; if either part is malformed, it logs
 * the error instead of failing. getJson writes the fields back, substituting JSON null or empty
 * objects for several missing values. Location holds the lwid and the coordinates nested under the
 * location key.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkEventRecord implements IDataModel{
    public static class Location {
        public final String lwid;
        public final Double lat;
        public final Double lng;

        public Location(String lwid, Double lat, Double lng) {
            this.lwid = lwid;
            this.lat = lat;
            this.lng = lng;
        }
    }

    public final String lastFirstopenId;
    public final String lastDeeplinkId;
    public final String lastOpenId;
    public final String prevId;
    public final String eventDatetime;
    public final String group;
    public final String eventName;
    @Nullable
    public final Map<String, Object> parameters;
    public final long sessionInterval;
    public final long sessionLength;
    public final String logId;
    public final String sessionId;
    public final Location location;
    public final String userSnapshotId;
    public final JSONObject userProperties;
    public final JSONObject ci;

    public SdkEventRecord(String lastFirstopenId, String lastDeeplinkId, String lastOpenId, String prevId, String eventDatetime, String group, String eventName, @Nullable Map<String, Object> parameters, long sessionInterval, long sessionLength, String logId, String sessionId, Location location, String userSnapshotId, JSONObject userProperties, JSONObject ci) {
        this.lastFirstopenId = lastFirstopenId;
        this.lastDeeplinkId = lastDeeplinkId;
        this.lastOpenId = lastOpenId;
        this.prevId = prevId;
        this.eventDatetime = eventDatetime;
        this.group = group;
        this.eventName = eventName;
        this.parameters = parameters;
        this.sessionInterval = sessionInterval;
        this.sessionLength = sessionLength;
        this.logId = logId;
        this.sessionId = sessionId;
        this.location = location;
        this.userSnapshotId = userSnapshotId;
        this.userProperties = userProperties;
        this.ci = ci;
    }

    /**
     * Location and param are each parsed in their own try block. A failure in one leaves only that
     * field null, and the rest of the record is still built.
     */
    public static SdkEventRecord fromJson(JSONObject eventJson) throws JSONException {
        SdkEventRecord.Location loc = null;
        try {
            // In org.json, get throws JSONException when the key is absent, and the catch logs it.
            // A present non-object value such as JSON null simply leaves loc null.
            if (eventJson.get("location") instanceof JSONObject) {
                // getDouble throws if lat or lng is missing or non-numeric, so the whole location
                // is dropped rather than partly filled.
                loc = new SdkEventRecord.Location(CommonUtils.convertNullStringToNull(eventJson.getJSONObject("location").getString("lwid")),
                        eventJson.getJSONObject("location").getDouble("lat"),
                        eventJson.getJSONObject("location").getDouble("lng"));
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        Map<String, Object> parameters = null;
        try {
            if (eventJson.get("param") instanceof JSONObject) {
                parameters = CommonUtils.getMapFromJSONObject(eventJson.getJSONObject("param"));
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        // optLong returns 0 for a missing or non-numeric key, so an event without session_length
        // gets 0. optJSONObject returns null for a missing or non-object user_properties or ci,
        // which getJson later writes as empty objects.
        return new SdkEventRecord(
                CommonUtils.convertNullStringToNull(eventJson.optString("last_firstopen_id")),
                CommonUtils.convertNullStringToNull(eventJson.optString("last_deeplink_id")),
                CommonUtils.convertNullStringToNull(eventJson.optString("last_open_id")),
                CommonUtils.convertNullStringToNull(eventJson.optString("prev_id")),
                CommonUtils.convertNullStringToNull(eventJson.optString("event_datetime")),
                CommonUtils.convertNullStringToNull(eventJson.optString("group")),
                CommonUtils.convertNullStringToNull(eventJson.optString("event_name")),
                parameters,
                eventJson.optLong("session_interval"),
                eventJson.optLong("session_length"),
                CommonUtils.convertNullStringToNull(eventJson.optString("log_id")),
                CommonUtils.convertNullStringToNull(eventJson.optString("session_id")),
                loc,
                CommonUtils.convertNullStringToNull(eventJson.optString("user_snapshot_id")),
                eventJson.optJSONObject("user_properties"),
                eventJson.optJSONObject("ci")
        );
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();

        // lastFirstopenId, lastOpenId, eventDatetime, group, eventName and logId are put directly,
        // so a null value removes the key from the output. The fields wrapped with JSONObject.NULL
        // always appear.
        json.put("last_firstopen_id", lastFirstopenId);
        json.put("last_deeplink_id", lastDeeplinkId == null ? JSONObject.NULL : lastDeeplinkId);
        json.put("last_open_id", lastOpenId);
        json.put("prev_id", prevId == null ? JSONObject.NULL : prevId);
        json.put("event_datetime", eventDatetime);
        json.put("group", group);
        json.put("event_name", eventName);
        if (parameters != null) {
            JSONObject jsonParam = new JSONObject();
            for (String key : parameters.keySet()) {
                jsonParam.put(key, parameters.get(key));
            }
            json.put("param", jsonParam);
        } else {
            json.put("param", JSONObject.NULL);
        }
        json.put("session_interval", sessionInterval);
        json.put("session_length", sessionLength);
        json.put("log_id", logId);
        json.put("session_id", sessionId == null ? JSONObject.NULL : sessionId);
        if (location != null) {
            JSONObject jsonLocation = new JSONObject();
            // A Location with a null lwid is written as location: null even when lat and lng are
            // set, so fromJson reads it back as no location.
            if (location.lwid == null) {
                json.put("location", JSONObject.NULL);
            } else {
                jsonLocation.put("lwid", location.lwid);
                // A null lat or lng is a boxed Double, so it resolves to put with an Object
                // argument and leaves that key out. fromJson's getDouble would then fail and drop
                // the whole location.
                jsonLocation.put("lat", location.lat);
                jsonLocation.put("lng", location.lng);
                json.put("location", jsonLocation);
            }
        } else {
            json.put("location", JSONObject.NULL);
        }
        json.put("user_snapshot_id", userSnapshotId == null ? JSONObject.NULL : userSnapshotId);
        // Missing user properties and ci become empty objects rather than null, so a record read
        // without those keys writes back {} for each.
        if (userProperties != null) {
            json.put("user_properties", userProperties);
        } else {
            json.put("user_properties", new JSONObject());
        }
        if(ci != null){
            json.put("ci",ci);
        }else {
            json.put("ci",new JSONObject());
        }
        return json;
    }
}
