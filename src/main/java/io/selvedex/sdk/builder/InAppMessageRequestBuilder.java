package io.selvedex.sdk.builder;

import android.content.Context;

import io.selvedex.sdk.collector.DeviceStateCollector;
import io.selvedex.sdk.component.SdkComponents;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.domain.model.DfnInAppMessageFetchMode;
import io.selvedex.sdk.domain.model.InAppMessageRequest;
import io.selvedex.sdk.store.DataKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the in-app message request: the common part, the checksum of what is stored, the user
 * (in the user fetch mode), the campaigns asked for and the layouts this SDK shows.
 */
public class InAppMessageRequestBuilder {
    public final DataRegistry storage;
    public final Context context;
    public final DeviceStateCollector deviceCollector;
    public final SdkComponents components;
    public final JSONArray requiredCampaignIds;

    public InAppMessageRequestBuilder(DataRegistry storage, Context context, DeviceStateCollector deviceCollector,
                                      SdkComponents components, JSONArray requiredCampaignIds) {
        this.storage = storage;
        this.context = context;
        this.deviceCollector = deviceCollector;
        this.components = components;
        this.requiredCampaignIds = requiredCampaignIds;
    }

    public InAppMessageRequest build() throws JSONException {
        String userId = null;
        // A fetch mode that was never stored reads as -1; only the USER_ID mode sends the user id.
        if (DfnInAppMessageFetchMode.fromInteger(storage.getInt(DataKey.INT_IN_APP_MESSAGE_FETCH_MODE_VALUE, -1))
                == DfnInAppMessageFetchMode.USER_ID) {
            userId = UserIds.of(components);
        }
        // The same fixed map goes with every request, listing each message type with the layouts
        // the SDK shows for it.
        JSONObject layouts = new JSONObject()
                .put("modal", new JSONArray().put("text").put("image").put("image_and_text"))
                .put("full", new JSONArray().put("image").put("scrollable_image").put("image_and_text"))
                .put("sticky_banner", new JSONArray().put("top").put("bottom"));
        // The checksum is null when nothing is stored.
        return new InAppMessageRequest(new SessionBuilder(storage, context, deviceCollector).build(),
                storage.getString(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, null), userId, requiredCampaignIds, layouts);
    }
}
