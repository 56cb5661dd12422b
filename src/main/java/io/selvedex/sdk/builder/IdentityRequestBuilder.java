package io.selvedex.sdk.builder;

import android.content.Context;

import io.selvedex.sdk.collector.DeviceInfoCollector;
import io.selvedex.sdk.collector.DeviceStateCollector;
import io.selvedex.sdk.collector.EventBase;
import io.selvedex.sdk.component.ComponentLocator;
import io.selvedex.sdk.component.SdkComponents;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.domain.model.IdentityRequest;
import io.selvedex.sdk.store.DataKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the request that deletes a user's data, restarts the SDK or initialises it again on the
 * server, with the device's ids as collected now.
 */
public class IdentityRequestBuilder {
    public DataRegistry storage;
    public Context context;
    public DeviceStateCollector deviceCollector;
    public EventBase eventBase;
    public final String userId;
    public final IdentityRequest.Action action;

    public IdentityRequestBuilder(SdkComponents components, String userId, IdentityRequest.Action action) {
        this.userId = userId;
        this.action = action;
        try {
            // components must be a ComponentLocator; any other kind makes this cast throw
            // ClassCastException, which is not caught.
            ComponentLocator locator = (ComponentLocator) components;
            this.storage = locator.getDataRegistry();
            this.context = locator.getContext();
            this.deviceCollector = locator.getDeviceStateCollector();
            // a disabled SDK has let go of its collector; a restart still needs one
            this.eventBase = locator.deviceInfoCollector != null ? locator.deviceInfoCollector.get()
                    : new DeviceInfoCollector(storage, context);
        } catch (SdkComponents.InitException e) {
            // the builder then has no storage, and build() throws
        }
    }

    public IdentityRequest build() {
        // Flush and collect run first, so the session and identity read below come from the values
        // just stored.
        eventBase.flush();
        deviceCollector.collectAll();
        JSONObject request = new JSONObject();
        try {
            request.put("common", new SessionBuilder(storage, context, deviceCollector).build().getJson());
        } catch (JSONException e) {
            // the request goes without its common part
        }
        // identity(storage) is read after the collection above, so it holds the ids as collected
        // now.
        return new IdentityRequest(SessionBuilder.identity(storage), userId, action, request,
                storage.getString(DataKey.STRING_APPKEY, null));
    }
}
