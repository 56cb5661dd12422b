package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ids of the device and its push state, as requests carry them.
 */
public class IdentityInfo implements IDataModel {
    public final String adid;
    public final String gaid;
    public final String uuid;
    public final String idfa;
    public final String idfv;
    public final String igawId;
    public final String dfnId;
    public final boolean adIdOptOut;
    public final String deviceId;
    public final String registrationId;
    public final boolean isPushEnable;
    public final boolean isPushEnableOs;

    public IdentityInfo(String adid, String gaid, String uuid, String idfa, String idfv, String igawId, String dfnId,
                        boolean adIdOptOut, String deviceId, String registrationId, boolean isPushEnable,
                        boolean isPushEnableOs) {
        this.adid = adid;
        this.gaid = gaid;
        this.uuid = uuid;
        this.idfa = idfa;
        this.idfv = idfv;
        this.igawId = igawId;
        this.dfnId = dfnId;
        this.adIdOptOut = adIdOptOut;
        this.deviceId = deviceId;
        this.registrationId = registrationId;
        this.isPushEnable = isPushEnable;
        this.isPushEnableOs = isPushEnableOs;
    }

    /**
     * Puts JSON null instead of Java null, because org.json drops a key put with null, so every id
     * key is always sent.
     */
    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("adid", orNull(adid));
        json.put("gaid", orNull(gaid));
        json.put("uuid", orNull(uuid));
        json.put("idfa", orNull(idfa));
        json.put("idfv", orNull(idfv));
        json.put("igaw_id", orNull(igawId));
        json.put("dfn_id", orNull(dfnId));
        json.put("ad_id_opt_out", adIdOptOut);
        json.put("device_id", orNull(deviceId));
        json.put("registration_id", orNull(registrationId));
        json.put("is_push_enable", isPushEnable);
        json.put("is_push_enable_os", isPushEnableOs);
        return json;
    }
}
