/*
 * Writes a snapshot of mostly fixed device and app identity into the shared DataRegistry each time
 * flush runs: identifiers, OS release, model, manufacturer, carrier, package, installer, app
 * version and build id. Each value becomes a DataEntry tagged with this class's name and put
 * straight into the sink, except the wifi-only flag, which goes through the inherited log helper.
 * The UUID entry is the only one read back before writing, so it is created once and then kept by
 * later flushes. handle collects nothing; it only completes the init callback.
 */
package io.selvedex.sdk.collector;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.facade.InitCallback;
import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.store.DataKey;

import java.util.Arrays;
import java.util.UUID;

public class DeviceInfoCollector extends EventBase {
    /**
     * Supplies the content resolver, package manager, package name and telephony service, so it
     * must be non-null before flush runs.
     */
    public Context context;

    public DeviceInfoCollector(DataRegistry sink, Context context) {
        super(sink);
        this.context = context;
    }

    @Override
    public void flush() {
        DataKey k;
        //idf
        {
            // IDFA and IDFV are always stored here with a null value.
            k = DataKey.STRING_IDFA;
            DataEntry idfa = new DataEntry(k, null, 5, DeviceInfoCollector.class.getName(),
                    true);
            sink.putEntry(idfa);

            k = DataKey.STRING_IDFV;
            DataEntry idfv = new DataEntry(k, null, 5, DeviceInfoCollector.class.getName(),
                    true);
            sink.putEntry(idfv);
        }
        //android id
        {
            k = DataKey.STRING_DEVICE_ID;
            // ANDROID_ID is read from secure settings and stored as returned, null included.
            String android_id = Settings.Secure.getString(this.context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            DataEntry deviceId = new DataEntry(k, android_id, 5, DeviceInfoCollector.class.getName(),
                    true);
            sink.putEntry(deviceId);
        }
        //os
        {
            k = DataKey.STRING_OS;
            String os = Build.VERSION.RELEASE;
            DataEntry osEntry = new DataEntry(k, os, 5, DeviceInfoCollector.class.getName(),
                    true);
            sink.putEntry(osEntry);
        }
        //model
        {
            k = DataKey.STRING_MODEL;
            String model = Build.MODEL;
            DataEntry modelEntry = new DataEntry(k, model, 5, DeviceInfoCollector.class.getName(),
                    true);
            sink.putEntry(modelEntry);
        }
        //vendor
        {
            k = DataKey.STRING_VENDOR;
            String vendor = Build.MANUFACTURER;
            DataEntry vendorEntry = new DataEntry(k, vendor, 5, DeviceInfoCollector.class.getName(),
                    true);
            sink.putEntry(vendorEntry);
        }
        //platform
        {
            k = DataKey.STRING_PLATFORM;
            // Fixed platform tag, not read from the device.
            String platform = "and";
            DataEntry platformEntry = new DataEntry(k, platform, 5, DeviceInfoCollector.class.getName(),
                    true);
            sink.putEntry(platformEntry);
        }
        //is wifi only
        {
            PackageManager manager = context.getPackageManager();
            // A device that lacks FEATURE_TELEPHONY yields true.
            boolean isWifiOnlyState = !(manager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
            k = DataKey.BOOLEAN_IS_WIFI_ONLY;
            log(k, isWifiOnlyState, 5, true);
        }
        //carrier
        {
            k = DataKey.STRING_CARRIER;
            String carrier = null;
            // Any failure, including a null TelephonyManager, is logged and the entry is still
            // written with a null carrier; an empty operator name is stored unchanged.
            try {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                carrier = manager.getNetworkOperatorName();
            } catch (Exception e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }

            DataEntry carrierEntry = new DataEntry(k, carrier, 5,
                    DeviceInfoCollector.class.getName(), true);
            sink.putEntry(carrierEntry);
        }
        //package name
        {
            k = DataKey.STRING_PACKAGE_NAME;
            String packageName = context.getPackageName();
            DataEntry packageNameEntry = new DataEntry(k, packageName, 5, DeviceInfoCollector.class.getName(),
                    true);
            sink.putEntry(packageNameEntry);
        }
        //api version
        {
            k = DataKey.STRING_API_VERSION;
            // Both version entries are literals in this method, not read from the build, so they
            // change only when these strings are edited.
            String apiVersion = "6.0.0";
            DataEntry sdkVersionEntry = new DataEntry(k, apiVersion, 5, DeviceInfoCollector.class.getName(),
                    true);
            sink.putEntry(sdkVersionEntry);
        }

        //sdk version
        {
            k = DataKey.STRING_SDK_VERSION;
            String sdkVersion = "2.3.1.2";
            DataEntry sdkVersionEntry = new DataEntry(k, sdkVersion, 5, DeviceInfoCollector.class.getName(),
                    true);
            sink.putEntry(sdkVersionEntry);
        }

        //installer
        {
            k = DataKey.STRING_INSTALLER;
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            String installStoreName = pm.getInstallerPackageName(packageName);
            // When no installer is recorded the value becomes an empty string, so this entry never
            // holds null, unlike carrier or app version.
            if (installStoreName == null)
                installStoreName = "";
            DataEntry installerEntry = new DataEntry(k, installStoreName, 5,
                    DeviceInfoCollector.class.getName(), true);
            sink.putEntry(installerEntry);
        }

        //app ver
        {
            k = DataKey.STRING_APP_VERSION;
            String appVersion = null;
            // If the package lookup fails, the error is logged and a null app version is still
            // stored.
            try {
                PackageInfo pInfo = this.context.getPackageManager()
                        .getPackageInfo(this.context.getPackageName(), 0);
                appVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
            DataEntry appVersEntry = new DataEntry(k, appVersion, 5,
                    DeviceInfoCollector.class.getName(), true);
            sink.putEntry(appVersEntry);
        }
        {
            k = DataKey.STRING_BUILD_ID;
            String val = android.os.Build.ID;
            DataEntry entry = new DataEntry(k, val, 5,
                    DeviceInfoCollector.class.getName(), true);
            sink.putEntry(entry);
        }
        {
            k = DataKey.STRING_UUID;
            // A UUID is generated only when the sink has none, so the first value survives later
            // flushes; DeviceStateCollector reads this key for its ADID and IGAW fallbacks.
            String val = sink.getString(k, null);
            if(val == null) {
                String uuid = UUID.randomUUID().toString();
                DataEntry entry = new DataEntry(k, uuid, 5, DeviceInfoCollector.class.getName(), true);
                sink.putEntry(entry);
            }
        }
    }

    @Override
    public void handle(Payload p) {
        // The payload must be an InitCallback; any other Payload throws ClassCastException.
        InitCallback callback = (InitCallback) p;
        callback.complete();
    }
}
