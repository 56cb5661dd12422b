package io.selvedex.sdk.domain.model;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's state as requests carry it (os, model, network, language and the like).
 */
public class DeviceInfo implements IDataModel {
    public final Map<String, Object> values;

    public DeviceInfo(Map<String, Object> values) {
        this.values = values;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            // Null values stay as JSON null so every key is sent. values itself must not be null.
            json.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : e.getValue());
        }
        return json;
    }
}
