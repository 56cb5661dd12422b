/*
 * In-app message fetch request posted to a fixed URL. The body nests the data model's JSON under
 * common, plus an in_app_message object holding the checksum, user id, required campaign ids and
 * supported layout.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.core.ServerConfig;
import io.selvedex.sdk.request.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppMessageRequest implements Request {

    public final IDataModel data;
    public final String userId;
    public final String checksum;
    public final JSONArray requiredCampaignIds;
    public final JSONObject supportedLayout;

    public InAppMessageRequest(IDataModel data, String checksum, String userId, JSONArray requiredCampaignIds, JSONObject supportedLayout) {
        this.data = data;
        this.checksum = checksum;
        this.userId = userId;
        this.requiredCampaignIds = requiredCampaignIds;
        this.supportedLayout = supportedLayout;
    }

    @Override
    public String getUrl() {
        return ServerConfig.iamUrl;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject requestInApp = new JSONObject();

        requestInApp.put("checksum", checksum);
        // A null user id, campaign id list or layout is written as JSON null, so those keys are
        // always present. The checksum has no such fallback, and org.json put with a null value
        // drops the key.
        requestInApp.put("user_id", (userId == null) ? JSONObject.NULL : userId);
        requestInApp.put("required_campaign_ids", (requiredCampaignIds == null) ? JSONObject.NULL : requiredCampaignIds);
        requestInApp.put("supported_layout", (supportedLayout == null) ? JSONObject.NULL : supportedLayout);

        // data must be non-null, because its getJson result becomes the common object.
        json.put("common", data.getJson());
        json.put("in_app_message", requestInApp);

        return json;
    }
}
