/*
 * Identity sync request sent to a URL built from the app key. getJson builds the body from the
 * identity snapshot, user id, action and timestamp, and describe turns that body into a log line.
 * The first constructor takes the timestamp when the object is built, while the second accepts one
 * from the caller, so a request rebuilt later can keep its original time.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.core.ServerConfig;
import io.selvedex.sdk.request.Request;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentityRequest implements Request{
    /**
     * Each action's value is the lowercase string written to the type field of the body.
     */
    public enum Action {
        DELETE("delete"),
        RESTART("restart"),
        INITIALIZE("initialize");

        public final String value;

        Action(String name) {
            value = name;
        }
    }

    public final IdentityInfo identity;
    public final String userId;
    public final Action type;
    public final String eventDatetime;
    public final JSONObject request;
    public final String appKey;

    public IdentityRequest(IdentityInfo identity, String userId, Action type, JSONObject request, String appKey) {
        this.identity = identity;
        this.userId = userId;
        this.type = type;
        // The timestamp is captured at construction, not when getJson runs.
        this.eventDatetime = CommonUtils.getCurrentUTCInDBFormat();
        this.request = request;
        this.appKey = appKey;
    }

    public IdentityRequest(IdentityInfo identity, String userId, IdentityRequest.Action type, String eventDatetime, JSONObject request, String appKey) {
        this.identity = identity;
        this.userId = userId;
        this.type = type;
        this.eventDatetime = eventDatetime;
        this.request = request;
        this.appKey = appKey;
    }

    @Override
    public String getUrl() {
        return String.format(ServerConfig.drworksUrl, appKey);
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject identityJson = identity.getJson();
        // Device and push fields are stripped from the identity object before it is nested, so
        // they never appear in this body.
        identityJson.remove("igaw_id");
        identityJson.remove("ad_id_opt_out");
        identityJson.remove("device_id");
        identityJson.remove("registration_id");
        identityJson.remove("is_push_enable");
        identityJson.remove("is_push_enable_os");
        json.put("identity", identityJson);
        // A null or empty user id is sent as JSON null. For example, "" produces "user_id": null
        // rather than an empty string.
        json.put("user_id", userId != null && !userId.equals("") ? userId : JSONObject.NULL);
        json.put("type", type.value);
        json.put("platform", "and");
        json.put("event_datetime", eventDatetime);
        json.put("req", request);
        return json;
    }

    /** The request as a log line. */
    public String describe() {
        // If building the JSON throws JSONException, only the class name is returned, so logging a
        // request never propagates that exception.
        try {
            return getClass().getSimpleName() + " " + getJson().toString();
        } catch (JSONException e) {
            return getClass().getSimpleName();
        }
    }
}
