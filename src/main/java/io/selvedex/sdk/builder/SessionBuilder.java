package io.selvedex.sdk.builder;

import android.content.Context;

import io.selvedex.sdk.collector.DeviceStateCollector;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.domain.model.CommonInfo;
import io.selvedex.sdk.domain.model.DeviceInfo;
import io.selvedex.sdk.domain.model.IdentityInfo;
import io.selvedex.sdk.store.DataKey;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the part every request shares from what the collectors stored.
 */
public class SessionBuilder {
    public final DataRegistry storage;
    public final Context context;
    public final DeviceStateCollector deviceCollector;

    public SessionBuilder(DataRegistry storage, Context context, DeviceStateCollector deviceCollector) {
        this.storage = storage;
        this.context = context;
        this.deviceCollector = deviceCollector;
    }

    /**
     * Static, so a request can take the ids without a whole session, as the identity request does.
     */
    public static IdentityInfo identity(DataRegistry storage) {
        // Missing ids read as null and missing flags as false.
        return new IdentityInfo(storage.getString(DataKey.STRING_ADID, null), storage.getString(DataKey.STRING_GAID, null),
                storage.getString(DataKey.STRING_UUID, null), storage.getString(DataKey.STRING_IDFA, null),
                storage.getString(DataKey.STRING_IDFV, null), storage.getString(DataKey.STRING_IGAW_ID, null),
                storage.getString(DataKey.STRING_DFN_ID, null), storage.getBoolean(DataKey.BOOLEAN_AD_ID_OPT_OUT, false),
                storage.getString(DataKey.STRING_DEVICE_ID, null), storage.getString(DataKey.STRING_REGISTRATION_ID, null),
                storage.getBoolean(DataKey.BOOLEAN_IS_PUSH_ENABLE, false),
                storage.getBoolean(DataKey.BOOLEAN_IS_PUSH_ENABLE_OS, false));
    }

    public CommonInfo build() {
        // LinkedHashMap keeps the keys in the order they are put, so the device part is written in
        // this order.
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("os", storage.getString(DataKey.STRING_OS, null));
        device.put("model", storage.getString(DataKey.STRING_MODEL, null));
        device.put("vendor", storage.getString(DataKey.STRING_VENDOR, null));
        device.put("resolution", storage.getString(DataKey.STRING_RESOLUTION, null));
        // A missing orientation reads as portrait; other missing flags read as false and missing
        // numbers as 0.
        device.put("is_portrait", storage.getBoolean(DataKey.BOOLEAN_IS_PORTRAIT, true));
        device.put("platform", storage.getString(DataKey.STRING_PLATFORM, null));
        device.put("network", storage.getString(DataKey.STRING_NETWORK, null));
        device.put("carrier", storage.getString(DataKey.STRING_CARRIER, null));
        device.put("language", storage.getString(DataKey.STRING_LANGUAGE, null));
        device.put("country", storage.getString(DataKey.STRING_COUNTRY, null));
        device.put("time_zone_offset", storage.getInt(DataKey.INT_TIME_ZONE_OFFSET, 0));
        device.put("device_time_type", storage.getInt(DataKey.INT_DEVICE_TIME_TYPE, 0));
        device.put("is_wifi_only", storage.getBoolean(DataKey.BOOLEAN_IS_WIFI_ONLY, false));
        // Nothing is collected here, so the result is only as current as the last values the
        // collectors stored.
        return new CommonInfo(storage.getString(DataKey.STRING_APPKEY, null),
                storage.getString(DataKey.STRING_PACKAGE_NAME, null), storage.getString(DataKey.STRING_APP_VERSION, null),
                storage.getString(DataKey.STRING_SDK_VERSION, null), identity(storage), new DeviceInfo(device));
    }
}
