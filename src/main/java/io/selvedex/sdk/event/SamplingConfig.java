package io.selvedex.sdk.event;

import io.selvedex.sdk.domain.model.IdType;

import org.json.JSONObject;

/**
 * The event sampling the remote config sets: a rate per event key, and the id sampling goes by.
 */
public class SamplingConfig {
    public final JSONObject rates;
    public final IdType idType;

    public SamplingConfig(JSONObject rates, IdType idType) {
        this.rates = rates;
        this.idType = idType;
    }

    /** {"rates": {"abx:purchase": 30, ...}, "id_type": "adid"}; anything missing samples nothing. */
    public static SamplingConfig fromJson(JSONObject json) {
        JSONObject rates = json.optJSONObject("rates");
        String idType = json.optString("id_type");
        // id_type must match exactly, so "ADID", an absent key or any other value gives
        // IdType.NONE.
        return new SamplingConfig(rates == null ? new JSONObject() : rates,
                "adid".equals(idType) ? IdType.ADID : "log_id".equals(idType) ? IdType.LOG_ID : IdType.NONE);
    }
}
