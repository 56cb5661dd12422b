/*
 * Request for a deferred deep link. getUrl formats the reference id into the ServerConfig URL
 * template, and getJson sends the device id with a fixed platform tag.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.core.ServerConfig;
import io.selvedex.sdk.request.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class DeferredDeeplinkRequest implements Request{

    public String deviceId;
    public String referenceId;

    public DeferredDeeplinkRequest(String appKey, String deviceId, String referenceId) {
        this.deviceId = deviceId;
        this.referenceId = referenceId;
    }

    @Override
    public String getUrl() {
        return String.format(ServerConfig.deferredDeeplinkUrl, referenceId);
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject parameters = new JSONObject();
        // The platform value is the literal "and" on every request of this type.
        parameters.put("platform", "and");
        parameters.put("device_id", deviceId);
        return parameters;
    }
}
