package io.selvedex.sdk.builder;

import android.content.Context;

import io.selvedex.sdk.collector.DeviceStateCollector;
import io.selvedex.sdk.component.SdkComponents;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.ActionHistoryPath;
import io.selvedex.sdk.store.DataKey;

/**
 * Builds the path of an action history delete: the app's histories of the device (or of the user,
 * given that id type or a signed-in user), and with a history id, that one history at its time.
 */
public class ActionHistoryPathBuilder {
    public final DataRegistry storage;
    public final Context context;
    public final DeviceStateCollector deviceCollector;
    public final SdkComponents components;
    public final ActionHistoryIdType idType;
    public final String historyId;
    public final long timestamp;

    public ActionHistoryPathBuilder(DataRegistry storage, Context context, DeviceStateCollector deviceCollector,
                                    SdkComponents components, ActionHistoryIdType idType, String historyId, long timestamp) {
        this.storage = storage;
        this.context = context;
        this.deviceCollector = deviceCollector;
        this.components = components;
        this.idType = idType;
        this.historyId = historyId;
        this.timestamp = timestamp;
    }

    /**
     * A given id type wins; without one, a signed-in user gives USER_ID, otherwise ADID.
     */
    public ActionHistoryPath build() {
        String userId = UserIds.of(components);
        ActionHistoryIdType type = idType != null ? idType
                : userId != null ? ActionHistoryIdType.USER_ID : ActionHistoryIdType.ADID;
        // Every type but USER_ID uses the stored ADID. USER_ID asked for with nobody signed in
        // leaves the id null.
        String id = type == ActionHistoryIdType.USER_ID ? userId : storage.getString(DataKey.STRING_ADID, null);
        // historyId and timestamp pass through as given; the session part is built from storage at
        // this moment.
        return new ActionHistoryPath(type, storage.getString(DataKey.STRING_APPKEY, null), id, historyId, timestamp,
                new SessionBuilder(storage, context, deviceCollector).build());
    }
}
