package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What every request shares: the app key (id), the package and SDK version, the device's ids and
 * its state.
 */
public class CommonInfo implements IDataModel {
    public final String id;
    public final String packageName;
    public final String appVersion;
    public final String sdkVersion;
    public final IdentityInfo identity;
    public final DeviceInfo deviceInfo;

    public CommonInfo(String id, String packageName, String appVersion, String sdkVersion, IdentityInfo identity,
                      DeviceInfo deviceInfo) {
        this.id = id;
        this.packageName = packageName;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.identity = identity;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        // appkey, package_name and app_version stay as JSON null, while a null sdk_version drops
        // its key.
        json.put("appkey", id == null ? JSONObject.NULL : id);
        json.put("package_name", packageName == null ? JSONObject.NULL : packageName);
        json.put("app_version", appVersion == null ? JSONObject.NULL : appVersion);
        json.put("sdk_version", sdkVersion);
        // identity and deviceInfo must not be null, or this throws before any JSON is returned.
        json.put("identity", identity.getJson());
        json.put("device_info", deviceInfo.getJson());
        return json;
    }
}
