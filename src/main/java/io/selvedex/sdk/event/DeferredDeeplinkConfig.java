/*
 * Holds the storage registry and an Android Context together as one value passed to
 * DeferredDeeplinkCallback.
 */
package io.selvedex.sdk.event;

import android.content.Context;

import io.selvedex.sdk.dataregistry.DataRegistry;

public class DeferredDeeplinkConfig {
    public DataRegistry storage;
    public Context context;

    public DeferredDeeplinkConfig(DataRegistry storage, Context context) {
        this.storage = storage;
        this.context = context;
    }
}
