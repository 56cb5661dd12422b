package io.selvedex.sdk.builder;

import android.content.Context;

import io.selvedex.sdk.collector.DeviceStateCollector;
import io.selvedex.sdk.component.SdkComponents;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.ActionHistoryQuery;

import java.util.List;

/**
 * Builds the action history query: the types asked for, a page of them, and the user for the user
 * id type.
 */
public class ActionHistoryQueryBuilder {
    public final DataRegistry storage;
    public final Context context;
    public final DeviceStateCollector deviceCollector;
    public final SdkComponents components;
    public final ActionHistoryIdType idType;
    public final List<String> actionTypes;
    public final int skip;
    public final int limit;
    public final long fromTimestamp;

    public ActionHistoryQueryBuilder(DataRegistry storage, Context context, DeviceStateCollector deviceCollector,
                                     SdkComponents components, ActionHistoryIdType idType, List<String> actionTypes,
                                     int skip, int limit, long fromTimestamp) {
        this.storage = storage;
        this.context = context;
        this.deviceCollector = deviceCollector;
        this.components = components;
        this.idType = idType;
        this.actionTypes = actionTypes;
        this.skip = skip;
        this.limit = limit;
        this.fromTimestamp = fromTimestamp;
    }

    public ActionHistoryQuery build() {
        // The user id goes only with the USER_ID type; for any other type, or with nobody signed
        // in, it is null.
        String userId = idType == ActionHistoryIdType.USER_ID ? UserIds.of(components) : null;
        // skip, limit and fromTimestamp pass through as given; the 0L and false that follow are
        // the same for every query built here.
        return new ActionHistoryQuery(new SessionBuilder(storage, context, deviceCollector).build(), actionTypes, skip,
                limit, fromTimestamp, 0L, false, userId);
    }
}
