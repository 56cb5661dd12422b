/*
 * Gathers advertising identity and changing device state and stores each value in the shared
 * DataRegistry. collectAll first resolves one AdIdInfo from Google Play services, Amazon secure
 * settings or a no-id fallback, compares it with the stored GAID and notifies the observers on a
 * change, then writes ADID, GAID, opt-out and IGAW entries. After that it records screen
 * resolution, orientation, network type, battery level and charging, language, country, timezone
 * offset and the auto-time setting. flush and handle both run the full collection; handle then
 * completes the init callback. The ADID and IGAW fallbacks read STRING_UUID, so they see a UUID
 * only if that key was written to the sink earlier.
 */
package io.selvedex.sdk.collector;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.event.AnalyticsEvent;
import io.selvedex.sdk.facade.InitCallback;
import io.selvedex.sdk.helper.DateParser;
import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.store.DataKey;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceStateCollector extends EventBase {
    public Context context;
    /**
     * Each registered observer receives the adid_changed event synchronously inside collectAll, in
     * list order.
     */
    public List<IObserver<AnalyticsEvent>> observers = new ArrayList<>();

    public DeviceStateCollector(DataRegistry sink, Context context) {
        super(sink);
        this.context = context;
    }

    @Override
    public void flush() {
        collectAll();
    }

    /**
     * Pair of the resolved ad id, which may be null, and its limit-tracking flag; collectAll
     * builds one per run and reads it for every advertising entry.
     */
    public static class AdIdInfo {
        public final String advertisingId;
        public final boolean limitAdTracking;
        public AdIdInfo(String advertisingId, boolean limitAdTracking) {
            this.advertisingId = advertisingId;
            this.limitAdTracking = limitAdTracking;
        }
    }

    public void collectAll() {
        DataKey k;
        DataEntry networkEntry;
        DataEntry languageEntry;
        DataEntry countryEntry;
        DataEntry adidEntry;
        AdIdInfo adIdInfo = null;
        {
            AdvertisingIdClient.Info adInfo = null;
            try {
                // Any exception, for example when called on the main thread or when Play services
                // are unavailable, is logged as a warning and leaves adInfo null.
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (Exception e) {
                AbxLog.w(Arrays.toString(e.getStackTrace()), true);
            }
            if(adInfo != null && !CommonUtils.isNullOrEmpty(adInfo.getId())) {
                adIdInfo = new AdIdInfo(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
            } else if ("Amazon".equals(Build.MANUFACTURER)) {
                ContentResolver cr = this.context.getContentResolver();
                String sAmazonAdvertisementId = Settings.Secure.getString(cr, "advertising_id");
                boolean sLimitAdTrackingEnabled =  Settings.Secure.getInt(cr, "limit_ad_tracking", 0) == 1;

                adIdInfo = new AdIdInfo(sAmazonAdvertisementId, sLimitAdTrackingEnabled);
            } else {
                // With no id from either source, tracking is reported as limited.
                adIdInfo = new AdIdInfo(null, true);
            }
        }

        // This must run before STRING_GAID is overwritten below, or the stored value would already
        // equal the current one. The event fires on any difference, including a stored id that is
        // now null. No id is stored as an empty string and the all-zero id counts as none, so
        // both compare as null.
        String prevGaid = sink.getString(DataKey.STRING_GAID, null);
        String currGaid = adIdInfo.advertisingId;
        if ("".equals(prevGaid)) prevGaid = null;
        if ("00000000-0000-0000-0000-000000000000".equals(currGaid)) currGaid = null;
        // Stored A and current B fire with both values; stored A and no current id fire with
        // curr_gaid null; no id on both sides stays silent.
        if(prevGaid != null && !prevGaid.equals(currGaid)
           || prevGaid == null && currGaid != null) {
            HashMap<String, Object> args = new HashMap<>();
            args.put("prev_gaid", prevGaid);
            args.put("curr_gaid", currGaid);

            // The argument map is converted with the PREFIX rule before the event is built, and
            // every observer receives the same event instance.
            AnalyticsEvent event = new AnalyticsEvent("abx", "adid_changed",
                    CommonUtils.parseValueWithDataType(args, CommonUtils.FixType.PREFIX),
                    0L, 0L);
            for (IObserver<AnalyticsEvent> observer : observers) {
                observer.update(event);
            }
        }

        // ADID is written only while absent, so the first resolved value stays fixed even if the
        // ad id later changes; GAID below tracks the current id instead.
        if(sink.getString(DataKey.STRING_ADID, null) == null) {
            String adid = null;
            if(adIdInfo.advertisingId != null
               && !adIdInfo.advertisingId.equals("00000000-0000-0000-0000-000000000000")) {
                adid = adIdInfo.advertisingId;
            } else {
                // Without a usable ad id the ADID falls back to the stored UUID with a uuid:
                // prefix; if no UUID is stored, a null ADID is written.
                String uuid = sink.getString(DataKey.STRING_UUID, null);
                if(uuid != null) {
                    adid = "uuid:" + uuid;
                }
            }
            adidEntry = new DataEntry(DataKey.STRING_ADID, adid,
                    5, DeviceStateCollector.class.getName(), true);
            sink.putEntry(adidEntry);
        }

        k = DataKey.STRING_GAID;
        String gaid = adIdInfo.advertisingId;
        if(gaid == null || gaid.equals("00000000-0000-0000-0000-000000000000")) {
            gaid = "";
        }
        DataEntry gaidEntry = new DataEntry(k, gaid,
                5, DeviceStateCollector.class.getName(), true);
        sink.putEntry(gaidEntry);

        // ad id opt out
        k = DataKey.BOOLEAN_AD_ID_OPT_OUT;
        // Written on every run; when no id was found the flag is true.
        log(k, adIdInfo.limitAdTracking, 5, true);

        // iga id
        k = DataKey.STRING_IGAW_ID;
        String iga = adIdInfo.advertisingId;
        // Only a null id takes the UUID branch, and a null UUID is concatenated as the text null
        // before hashing; both branches hash the chosen input with the same suffix through
        // md5HexNoPad and add an iga: prefix.
        if(iga == null) {
            String uuid = sink.getString(DataKey.STRING_UUID, null);
            String md5;
            md5 = DateParser.md5HexNoPad(uuid + "YOUR_IGAW_SALT");
            iga = "iga:" + md5;
        } else {
            String md5 = DateParser.md5HexNoPad(iga + "YOUR_IGAW_SALT");
            iga = "iga:" + md5;
        }
        DataEntry igawEntry = new DataEntry(k, iga, 5, DeviceStateCollector.class.getName(), true);
        sink.putEntry(igawEntry);

        // resolution
        {
            Point point = new Point();
            {
                DataKey resK = DataKey.STRING_RESOLUTION;
                DataEntry _resEntry;
                WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
                // A null WindowManager still writes the key, with a null value.
                if (wm == null)
                    _resEntry = new DataEntry(resK, null, 5, DeviceStateCollector.class.getName(),
                            false);
                else {
                    Display display = wm.getDefaultDisplay();
                    // getSize fills the point with the width and height for the current
                    // orientation.
                    display.getSize(point);

                    Configuration config = this.context.getResources().getConfiguration();
                    String res;
                    // A 1080 by 2340 screen gives 1080x2340 in portrait; in landscape getSize
                    // reports 2340 by 1080 and the swap restores 1080x2340, so the string does not
                    // change with rotation.
                    if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        res = point.x + "x" + point.y;
                    } else {
                        res = point.y + "x" + point.x;
                    }

                    _resEntry = new DataEntry(resK, res, 5, DeviceStateCollector.class.getName(),
                            false);
                }
                sink.putEntry(_resEntry);
            }
        }
        // portrait
        k = DataKey.BOOLEAN_IS_PORTRAIT;
        {
            Configuration config = this.context.getResources().getConfiguration();
            boolean isPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;
            log(k, isPortrait, 5, false);
        }


        //network
        k = DataKey.STRING_NETWORK;
        {
            String net= "unknown";
            ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm == null)
                net = "unknown";
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network nw = cm.getActiveNetwork();
                if (nw == null) {
                    net = "unknown";
                } else {
                    NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);
                    if(actNw == null) {
                        net = "unknown";
                    } else if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        net = "wifi";
                    } else if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        net = "mobile";
                    } else {
                        net = "unknown";
                    }
                }
            } else {
                // Below API 23 the default is mobile and is kept while the cellular entry is
                // connected or connecting; otherwise a connected or connecting wifi entry gives
                // wifi, else unknown, and any exception also gives unknown.
                try {
                    //mobile network
                    net = "mobile";
                    NetworkInfo nwInfo = cm.getNetworkInfo(NetworkCapabilities.TRANSPORT_CELLULAR);
                    NetworkInfo nwInfo2 = cm.getNetworkInfo(NetworkCapabilities.TRANSPORT_WIFI);
                    if(nwInfo == null || (nwInfo.getState() != NetworkInfo.State.CONNECTED && nwInfo.getState() != NetworkInfo.State.CONNECTING)) {
                        //wifi network
                        if(nwInfo2 == null) {
                            net = "unknown";
                        } else if(nwInfo2.getState() == NetworkInfo.State.CONNECTED || nwInfo2.getState() == NetworkInfo.State.CONNECTING) {
                            net = "wifi";
                        } else {
                            net = "unknown";
                        }
                    }
                } catch (Exception e) {
                    AbxLog.w(Arrays.toString(e.getStackTrace()), true);
                    net = "unknown";
                }
            }
            networkEntry = new DataEntry(k, net, 5, DeviceStateCollector.class.getName(),
                    false);
            sink.putEntry(networkEntry);
        }

        //battery
        k = DataKey.INT_BATT_L;
        {
            // Registering a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without
            // subscribing, so nothing needs unregistering; a null intent leaves level and scale at
            // -1.
            Intent batteryIntent = this.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = -1;
            int scale = -1;
            if(batteryIntent != null) {
                level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            }
            // The ratio is scaled to a percentage and truncated: level 57 with scale 100 gives 57,
            // and level 1 with scale 3 gives 33.
            int battL = (int)((level / (float)scale) * 100.0f);
            log(k, battL, 5, false);
        }

        //battery charge
        k = DataKey.BOOLEAN_BATT_C;
        {
            Intent batteryIntent = this.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int status = -1;
            if(batteryIntent != null) {
                status = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            }
            // EXTRA_PLUGGED names the power source; USB and AC count as plugged, wireless is added
            // from API 17, and 0 or a missing extra gives false.
            boolean isChg = (status == BatteryManager.BATTERY_PLUGGED_USB) || (status == BatteryManager.BATTERY_PLUGGED_AC);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                isChg = isChg || (status == BatteryManager.BATTERY_PLUGGED_WIRELESS);
            log(k, isChg, 5, false);
        }

        //language
        {
            k = DataKey.STRING_LANGUAGE;
            String language = "unknown";
            // From API 24 the first configuration locale is used, falling back to the default
            // locale when it is empty or any lookup throws; earlier versions use only the default
            // locale, and the value stays unknown when every source is empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    if ((this.context != null)
                            && (this.context.getResources() != null)
                            && (this.context.getResources().getConfiguration() != null)
                            && (this.context.getResources().getConfiguration().getLocales().size() > 0)
                            && (!CommonUtils.isNullOrEmpty(this.context.getResources().getConfiguration().getLocales().get(0).getLanguage())))
                    {
                        language = this.context.getResources().getConfiguration().getLocales().get(0).getLanguage();
                        // Uppercasing with Locale.US keeps the result independent of the device
                        // locale, so Turkish casing rules for i do not apply.
                        language = language.toUpperCase(Locale.US);
                    } else if(!CommonUtils.isNullOrEmpty(Locale.getDefault().getLanguage())) {
                        language = Locale.getDefault().getLanguage();
                        language = language.toUpperCase(Locale.US);
                    }
                } catch (Exception e) {
                    if(!CommonUtils.isNullOrEmpty(Locale.getDefault().getLanguage())) {
                        language = Locale.getDefault().getLanguage();
                        language = language.toUpperCase(Locale.US);
                    }
                }
            } else {
                String tmp;
                tmp = Locale.getDefault().getLanguage();
                if(!CommonUtils.isNullOrEmpty(tmp))
                    language = tmp.toUpperCase(Locale.US);
            }
            languageEntry = new DataEntry(k, language, 5, DeviceStateCollector.class.getName(),
                    false);
            sink.putEntry(languageEntry);
        }

        //country
        k = DataKey.STRING_COUNTRY;
        {
            String country;
            try {
                TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
                // The network country is used only when the SIM is ready, the phone type is not
                // CDMA and the ISO code is non-empty, and it is uppercased; otherwise, or when the
                // manager is null and the call throws, the locale's country is stored as returned.
                boolean simReady = tm.getSimState() == TelephonyManager.SIM_STATE_READY;
                boolean voiceCapable = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA;
                if (simReady && voiceCapable && (!CommonUtils.isNullOrEmpty(tm.getNetworkCountryIso()))) {
                    country = tm.getNetworkCountryIso();
                    country = country.toUpperCase(Locale.US);
                } else {
                    country = Locale.getDefault().getCountry();
                }
            } catch (Exception e) {
                country = Locale.getDefault().getCountry();
            }
            countryEntry = new DataEntry(k, country, 5, DeviceStateCollector.class.getName(), true);
            sink.putEntry(countryEntry);
        }

        //timezone
        k = DataKey.INT_TIME_ZONE_OFFSET;
        {
            int offsetMinutes = 0;
            try {
                TimeZone tz = TimeZone.getDefault();
                String tzName = tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT);
                // The name for daylight time is used while the zone is in it; only a
                // nine-character name such as GMT+09:00 is parsed, giving 9 * 60 + 0 = 540, while
                // GMT-05:30 gives -(5 * 60 + 30) = -330, and any other name or parse failure
                // leaves 0.
                if (!CommonUtils.isNullOrEmpty(tzName) && tzName.length() == 9) {
                    String[] spl = tzName.substring(4).split(":");
                    offsetMinutes = (Integer.valueOf(spl[0]) * 60) + Integer.valueOf(spl[1]);
                    if (tzName.charAt(3) != '+') {
                        offsetMinutes *= -1;
                    }
                }
            } catch (AssertionError | Exception e) {
                AbxLog.w(Arrays.toString(e.getStackTrace()), true);
                offsetMinutes = 0;
            }
            log(k, offsetMinutes, 5, true);
        }

        //auto time
        {
            k = DataKey.INT_DEVICE_TIME_TYPE;
            int autoTime;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                autoTime = Settings.Global.getInt(this.context.getContentResolver(), Settings.Global.AUTO_TIME, -1);
            } else {
                autoTime = Settings.System.getInt(this.context.getContentResolver(), Settings.Global.AUTO_TIME, -1);
            }
            int deviceTimeMode = 0; // unknown mode
            // Setting value 1 maps to 1 and 0 maps to 2, while the -1 default for a missing
            // setting, or any other value, keeps 0.
            if(autoTime == 1) {
                deviceTimeMode = 1; // auto time mode
            } else if(autoTime == 0) {
                deviceTimeMode = 2; // manual time mode
            }

            log(k, deviceTimeMode, 5, true);
        }
    }

    @Override
    public void handle(Payload p) {
        // Collection finishes before the callback completes, so the new entries are already in the
        // sink when it runs; a payload that is not an InitCallback throws ClassCastException after
        // collection.
        this.collectAll();
        InitCallback callback = (InitCallback) p;
        callback.complete();
    }
}
