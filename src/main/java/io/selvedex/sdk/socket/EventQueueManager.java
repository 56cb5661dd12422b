package io.selvedex.sdk.socket;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.store.DataKey;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.SdkEventRecord;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.domain.model.SyncState;
import io.selvedex.sdk.event.EventQueue;
import io.selvedex.sdk.helper.DateParser;
import io.selvedex.sdk.dataregistry.DataRegistry;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds packages waiting to be sent. Unsent packages are restored from storage when it is
 * constructed.
 */
public class EventQueueManager {
    /**
     * Storage
     */
    public DataRegistry storage;
    /**
     * Event queue set to be transmitted
     */
    public Queue<EventQueue> packages;
    /**
     * Package ID Set
     */
    public HashSet<String> packageIds;
    /**
     * Class responsible for transmission of package
     */
    public PackageSender sender;

    /**
     * Packages are loaded before packageIds exists, so restored packages are not checked against
     * it.
     */
    public EventQueueManager(PackageSender sender, DataRegistry storage) {
        this.storage = storage;
        this.sender = sender;

        // Restoring ready-made EventQueue
        packages = loadPackages();

        AbxLog.d("getPreviousPackageQueue : " + packages.size(), true);

        // Create a hash set for the EventQueue ID
        packageIds = new HashSet<>();
    }

    /**
     * Skips a package whose id is already in packageIds. This method does not add ids itself.
     */
    public void addPackage(EventQueue eventPackage) {
        // if equivalent packageID(eventPackage) does not exist, add
        if (!packageIds.contains(eventPackage.packageId)) {
            // Add eventQueue to eventQueueSet
            packages.offer(eventPackage);
        }
    }

    /**
     * Load packages from the storage
     *
     * @return packages
     */
    public final Queue<EventQueue> loadPackages() {
        JSONArray jsonArray = null;
        // A missing entry or unparsable JSON gives an empty queue.
        String packagesJson = storage.getString(DataKey.STRING_UNSENT_EVENTPACKAGES, null);

        if (packagesJson == null) {
            return new ConcurrentLinkedQueue<>();
        }

        try {
            jsonArray = new JSONArray(packagesJson);
        } catch (JSONException e) {
            AbxLog.d(Arrays.toString(e.getStackTrace()), true);
        }

        if (jsonArray == null) {
            return new ConcurrentLinkedQueue<>();
        } else {
            Queue<EventQueue> resultQueue = new ConcurrentLinkedQueue<>();

            // If a package fails partway through, the packages parsed before it are kept.
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    EventQueue parse = EventQueue.fromJson(jsonObject);
                    if (parse != null) {
                        resultQueue.offer(parse);
                    }
                }
            } catch (Exception e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }

            // Restored events are regrouped, so an old partial package is merged with the events
            // that follow it.
            return splitIntoPackages(resultQueue);
        }
    }

    /**
     * Save remaining package data to storage
     */
    public void savePackages() {
        // Each package is stored as an object with an "eventModels" array. Null events are
        // skipped, and the stored value is replaced as a whole.
        JSONArray stringByteArray = new JSONArray();

        for (EventQueue queue : packages) {
            try {
                JSONObject jobj = new JSONObject();
                JSONArray eventArray = new JSONArray();
                for (SdkEventRecord event : queue.events) {
                    if (event != null) {
                        eventArray.put(event.getJson());
                    }
                }
                jobj.put("eventModels", eventArray);

                stringByteArray.put(jobj);
            } catch (JSONException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        }

        storage.putEntry(new DataEntry(DataKey.STRING_UNSENT_EVENTPACKAGES, stringByteArray.toString(), 5, EventQueueManager.class.getName(), true));
    }

    /**
     * Return a queue of packages of 10 events each, re-split from the given data,
     * keeping at most the last 1000 events.
     *
     * @param dataList packages to re-split
     * @return re-split packages
     */
    public final Queue<EventQueue> splitIntoPackages(Queue<EventQueue> dataList) {
        // Events are flattened in queue order and the oldest are dropped beyond 1000. For example,
        // 1234 events lose the first 234 and become 100 packages. 25 events become packages of 10,
        // 10 and 5.
        Queue<SdkEventRecord> preParsedQueue = new ConcurrentLinkedQueue<>();
        for (EventQueue queue : dataList) {
            preParsedQueue.addAll(queue.events);
        }

        while (preParsedQueue.size() > 10 * 100) {
            preParsedQueue.poll();
        }

        Queue<EventQueue> packageQueue = new ConcurrentLinkedQueue<>();

        Queue<SdkEventRecord> eventQueue = new ConcurrentLinkedQueue<>();
        for (SdkEventRecord data : preParsedQueue) {
            eventQueue.add(data);

            if (eventQueue.size() == 10) {
                packageQueue.add(new EventQueue(eventQueue));
                eventQueue = new ConcurrentLinkedQueue<>();
            }
        }

        if (!eventQueue.isEmpty()) {
            packageQueue.add(new EventQueue(eventQueue));
        }

        return packageQueue;
    }

    /**
     * Traverse packages and send them one by one
     */
    public void sendPackages(Completion<Result<Empty>> completion) {
        // Packages are sent only when the initial restart is synced
        SyncState drSyncState = DateParser.getDrState(storage);

        // Packages stay queued while unsynced and are sent on a later call.
        if (drSyncState == SyncState.INIT_RESTART_NOT_SYNCED) {
            AbxLog.d("Initializing restart not synced! Cannot send events.", true);

            completion.handle(Error.of("Initializing restart not synced! Cannot send events."));

            return;
        }

        // Check the length of the event queue set
        int packageCount = packages.size();

        // Return here if no packages
        if (packageCount == 0) {
            // Callers are told of success when there is nothing to send.
            completion.handle(Success.empty());

            return;
        }

        // Traverse event queue set
        for (int i = 0; i < packageCount; i++) {
            // Get any one eventQueue from queue
            EventQueue eventPackage = packages.poll();

            // The count is read before the loop. Packages requeued by a failing send land behind
            // the originals and are not retried in this pass. All callbacks share one completion.
            sender.send(eventPackage, new PackageSendCallback(this, completion));
        }
    }
}
