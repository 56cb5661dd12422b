package io.selvedex.sdk.builder;

import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.domain.model.SubjectRequest;
import io.selvedex.sdk.helper.DateParser;
import io.selvedex.sdk.store.DataKey;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the GDPR erasure request of this device (an OpenGDPR subject request).
 */
public class SubjectRequestBuilder {
    public final DataRegistry storage;

    public SubjectRequestBuilder(DataRegistry storage) {
        this.storage = storage;
    }

    public SubjectRequest build() throws JSONException {
        // With no stored ADID, put(null) removes the key, so the identity goes out without
        // identity_value.
        JSONArray identities = new JSONArray().put(new JSONObject()
                .put("identity_type", "android_advertising_id")
                .put("identity_value", storage.getString(DataKey.STRING_ADID, null))
                .put("identity_format", "raw"));
        // Each build takes a new random request id, so two builds are two separate requests. The
        // time is now, in GMT, with a literal Z.
        return new SubjectRequest(UUID.randomUUID().toString(), "erasure",
                DateParser.newGmtDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(System.currentTimeMillis()), identities,
                "1.0", null, new JSONObject().put("appkey", storage.getString(DataKey.STRING_APPKEY, null)));
    }
}
