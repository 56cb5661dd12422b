package io.selvedex.sdk.builder;

import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.domain.model.SdkEventRecord;
import io.selvedex.sdk.domain.model.UserProfile;
import io.selvedex.sdk.event.AnalyticsEvent;
import io.selvedex.sdk.socket.PayloadProvider;
import io.selvedex.sdk.store.DataKey;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the record of an event: the event with the open ids, the session, the location (when
 * allowed) and the user's properties as of now. Customer-insight properties (prefix
 * "abxwalterci_") go into "ci" without the prefix.
 */
public class EventRecordBuilder {
    public static final String CI_PREFIX = "abxwalterci_";

    public final PayloadProvider payloadProvider;
    public final DataRegistry storage;
    /**
     * Must be set before build(), which reads it without a null check.
     */
    public AnalyticsEvent event;

    public EventRecordBuilder(PayloadProvider payloadProvider, DataRegistry storage) {
        this.payloadProvider = payloadProvider;
        this.storage = storage;
    }

    public SdkEventRecord build() {
        SdkEventRecord.Location location = null;
        // Location goes only with both the permission flag and a stored lwid; missing coordinates
        // then read as 0.
        if (storage.getBoolean(DataKey.BOOLEAN_LOCATION_PERMISSION_GRANTED, false)
                && storage.getString(DataKey.STRING_LOCATION_LWID, null) != null) {
            location = new SdkEventRecord.Location(storage.getString(DataKey.STRING_LOCATION_LWID, null),
                    storage.getDouble(DataKey.DOUBLE_LOCATION_LAT, 0), storage.getDouble(DataKey.DOUBLE_LOCATION_LNG, 0));
        }
        UserProfile profile = payloadProvider.provide();
        JSONObject properties = new JSONObject();
        JSONObject ci = new JSONObject();
        // The catch sits outside the loop, so the first property that fails also drops every entry
        // after it.
        try {
            for (Map.Entry<String, Object> e : profile.properties.entrySet()) {
                // For example "abxwalterci_tier" goes into ci as "tier"; other keys go into
                // properties unchanged.
                if (e.getKey().startsWith(CI_PREFIX)) ci.put(e.getKey().substring(CI_PREFIX.length()), e.getValue());
                else properties.put(e.getKey(), e.getValue());
            }
        } catch (JSONException e) {
            // a property that cannot be written is left out
        }
        // The event's own prevId wins over the stored one.
        return new SdkEventRecord(storage.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null),
                storage.getString(DataKey.STRING_LAST_DEEPLINK_ID, null), storage.getString(DataKey.STRING_LAST_OPEN_ID, null),
                event.prevId != null ? event.prevId : storage.getString(DataKey.STRING_PREV_ID, null),
                event.eventDatetime, event.group, event.eventName, event.parameters, event.sessionInterval,
                event.sessionLength, event.eventId, storage.getString(DataKey.STRING_LAST_CREATED_SESSION_ID, null),
                location, profile.snapshotId, properties, ci);
    }
}
