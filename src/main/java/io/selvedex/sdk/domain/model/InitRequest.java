/*
 * Bundles identity, device info and the request time for the init call. getPath returns the fixed
 * init path. getJson nests each part's own JSON under "identity" and "device_info" and adds the
 * time string as given.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.config.ApiPaths;
import io.selvedex.sdk.request.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class InitRequest implements ApiRequest {

    public final IdentityInfo identity;
    public final DeviceInfo deviceInfo;
    public final String requestDateTime;

    public InitRequest(IdentityInfo identity, DeviceInfo deviceInfo, String requestDateTime) {
        this.identity = identity;
        this.deviceInfo = deviceInfo;
        this.requestDateTime = requestDateTime;
    }

    @Override
    public String getPath() {
        return ApiPaths.INIT_PATH;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("identity",identity.getJson());
        request.put("device_info",deviceInfo.getJson());
        // The time string is sent unchanged; if it is null, org.json's put removes the key, so
        // "request_datetime" is left out.
        request.put("request_datetime",requestDateTime);
        return request;
    }

}
