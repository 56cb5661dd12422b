package io.selvedex.sdk.event;

import io.selvedex.sdk.domain.model.SdkEventRecord;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One package of events, sent to the server in one request.
 */
public class EventQueue {
    public final String packageId;
    public final Queue<SdkEventRecord> events;

    public EventQueue(Queue<SdkEventRecord> events) {
        // A fresh id each time, so a package read back with fromJson gets a new id too.
        this.packageId = UUID.randomUUID().toString();
        // Copies the events, so later changes to the caller's queue do not reach this package, and
        // a null event throws.
        this.events = new ConcurrentLinkedQueue<>(events);
    }

    /** A package as EventQueueManager stores it: {"eventModels": [event, ...]}. */
    public static EventQueue fromJson(JSONObject json) throws JSONException {
        // A missing or non-array "eventModels" throws JSONException, and an empty array gives an
        // empty package.
        JSONArray models = json.getJSONArray("eventModels");
        Queue<SdkEventRecord> events = new ConcurrentLinkedQueue<>();
        for (int i = 0; i < models.length(); i++) {
            events.offer(SdkEventRecord.fromJson(models.getJSONObject(i)));
        }
        return new EventQueue(events);
    }
}
