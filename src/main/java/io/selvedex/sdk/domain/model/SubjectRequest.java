/*
 * Subject request posted to the fixed GDPR request URL. getJson copies each of the seven fields
 * under its own snake_case key without transforming any value.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.core.ServerConfig;
import io.selvedex.sdk.request.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectRequest implements Request {
    public String requestId;
    public String requestType;
    public String submittedTime;
    public JSONArray subjectIdentities;
    public String apiVersion;
    public String statusCallbackUrls;
    public JSONObject extensions;

    public SubjectRequest(String requestId, String requestType, String submittedTime, JSONArray subjectIdentities, String apiVersion, String statusCallbackUrls, JSONObject extensions) {
        this.requestId = requestId;
        this.requestType = requestType;
        this.submittedTime = submittedTime;
        this.subjectIdentities = subjectIdentities;
        this.apiVersion = apiVersion;
        this.statusCallbackUrls = statusCallbackUrls;
        this.extensions = extensions;
    }

    @Override
    public String getUrl() {
        return ServerConfig.gdprRequestUrl;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        // No null substitution happens here. org.json put with a null value removes the key, so a
        // null extensions, for example, omits extensions from the body instead of sending null.
        JSONObject json = new JSONObject();
        json.put("subject_request_id", requestId);
        json.put("subject_request_type", requestType);
        json.put("submitted_time", submittedTime);
        json.put("subject_identities", subjectIdentities);
        json.put("api_version", apiVersion);
        json.put("status_callback_urls", statusCallbackUrls);
        json.put("extensions", extensions);
        return json;
    }
}
