/*
 * Holds the SDK's remote configuration as public fields on a shared instance reached through
 * Holder. initDefaults copies stored values from a DataRegistry into those fields, using a default
 * wherever a key reads back as -1 or null. isEventBlocked reads bannedEvents, so its answer
 * reflects the most recent initDefaults call; before any call the list is null and nothing is
 * blocked. lookupHashIndex reads no fields and resolves a JSON value against HashIndexTable.
 */
package io.selvedex.sdk.config;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.store.DataKey;
import io.selvedex.sdk.helper.DateParser;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class S3ConfigHandler {

    /**
     * The nested class is initialized only on the first access to Holder.instance, and the JVM
     * runs that initialization once, so this creates one shared instance at that point.
     */
    public static class Holder {
        public static final S3ConfigHandler instance = new S3ConfigHandler();
    }

    public int propertyMaxSize = 100;
    public String skIpPort = "12700000000104200";
    /**
     * The initializer value is 300, but initDefaults overwrites it with 300000 (5 minutes) when no
     * period is stored, or with the stored seconds times 1000.
     */
    public int skPingPeriodMs = 300;

    public int skPingVersion = 1;
    public boolean selvedexPaused = false;
    public boolean selvedexAllStopped = false;
    public boolean inAppMessageActive = false;


    public boolean tvAttributionActive = false;
    public JSONArray bannedEvents = null;
    public JSONObject eventSamplings = null;

    /**
     * Each read uses -1 or null as a "not stored" sentinel, and each field then gets either the
     * stored value or a default. The fields keep their initializers until this method is called.
     */
    public void initDefaults(DataRegistry registry) {

        // 블럭된 이벤트
        String value = registry.getString(DataKey.STRING_S3_CONFIG_BLOCKED_EVTLIST, null);
        if (value != null) {
            try {
                // A parse failure only logs the error, so bannedEvents keeps whatever list it held
                // before rather than being reset.
                bannedEvents = new JSONArray(value);
            } catch (JSONException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        } else {
            bannedEvents = null;
        }

        // Both of these reads discard their results, so they set no field of this class.
        registry.getLong(DataKey.LONG_S3_CONFIG_APP_SCAN_PERIOD, -1);

        registry.getLong(DataKey.LONG_S3_CONFIG_APP_SCAN_STOP, -1);

        long longValue = registry.getLong(DataKey.LONG_S3_CONFIG_PROPERTY_KEY_MAX, -1);
        if (longValue == -1) {
            propertyMaxSize = 100;
        } else {
            // The cast keeps only the low 32 bits, so a stored value beyond the int range does not
            // survive unchanged.
            propertyMaxSize = (int) longValue;
        }

        //정지
        longValue = registry.getLong(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, -1);
        if (longValue == -1) {
            selvedexPaused = false;
        } else {
            // Only an exact 1 pauses; any other stored value, such as 0 or 2, leaves the SDK
            // unpaused.
            selvedexPaused = (longValue == 1);
        }

        //완전 정지
        longValue = registry.getLong(DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, -1);
        if (longValue == -1) {
            selvedexAllStopped = false;
        } else {
            selvedexAllStopped = (longValue == 1);
        }

        // 'All Stop' includes 'Pause' , if 'All Stop' is activated, 'Pause' should be activated.
        // selvedexAllStopped 시 selvedexPaused 강제 활성화
        if (selvedexAllStopped) {
            // This has to run after both flags are read, otherwise a stored pause value of 0 could
            // clear the pause that all-stop forces.
            selvedexPaused = true;
        }

        value = registry.getString(DataKey.STRING_S3_CONFIG_SK_IP_PORT, null);
        if (value != null) {
            skIpPort = value;
        } else {
            skIpPort = "12700000000104200";
        }

        // getInt's result is widened into the long variable, so the same -1 sentinel check
        // applies.
        longValue = registry.getInt(DataKey.INT_S3_CONFIG_SK_PING_VERSION, -1);
        if (longValue == -1) {
            skPingVersion = 1; // default version 입니다.
        } else {
            skPingVersion = (int) longValue;
        }

        longValue = registry.getInt(DataKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, -1);
        if (longValue == -1) {
            skPingPeriodMs = 5 * 60 * 1000; // 5분
        } else {
            // The stored value is in seconds: 60 becomes 60000 ms. The multiplication is done in
            // int, so values above 2147483 seconds wrap around.
            skPingPeriodMs = (int) longValue * 1000; // 로그 주기는 S3로 관리가 됩니다.
        }

        longValue = registry.getLong(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1);
        if (longValue == -1) {
            inAppMessageActive = false;
        } else {
            inAppMessageActive = (longValue == 1);
        }

        value = registry.getString(DataKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, null);
        if (value != null) {
            try {
                // On a parse failure eventSamplings keeps its previous value, or is empty before
                // the first success.
                eventSamplings = new JSONObject(value);
            }  catch (JSONException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                if (eventSamplings == null) eventSamplings = new JSONObject();
            }
        } else {
            // When no sampling data is stored, this resets to an empty object, whereas a missing
            // block list becomes null.
            eventSamplings = new JSONObject();
        }

        longValue = registry.getLong(DataKey.LONG_S3_CONFIG_TV_ATTRIBUTION_ACTIVE, -1);
        if (longValue == -1) {
            tvAttributionActive = false;
        } else {
            tvAttributionActive = (longValue == 1);
        }

        AbxLog.d("Initialized default value - selvedex pause       : " + selvedexPaused, true);
        AbxLog.d("Initialized default value - banned event list  : " + bannedEvents, true);
        AbxLog.d("Initialized default value - property max size  : " + propertyMaxSize, true);
        AbxLog.d("Initialized default value - selvedex all stop    : " + selvedexAllStopped, true);
        AbxLog.d("Initialized default value - sk ip port         : " + skIpPort, true);
        AbxLog.d("Initialized default value - sk ping version    : " + skPingVersion, true);
        // The period is divided back into seconds for the log, so the default shows as 300.
        AbxLog.d("Initialized default value - sk ping period sec : " + skPingPeriodMs / 1000, true);
        AbxLog.d("Initialized default value - inAppMessage active : " + inAppMessageActive, true);
        // eventSamplings is non-null on every path that reaches this line, so the toString call
        // cannot hit null.
        AbxLog.d("Initialized default value - eventSamplings : " + eventSamplings.toString(), true);
        AbxLog.d("Initialized default value - TVAttribution active : " + tvAttributionActive, true);
    }

    /**
     * Only a String value is hashed; any other JSON type is replaced by an empty string before
     * hashing.
     */
    public final int lookupHashIndex(JSONObject jsonObject, String key) {
        if(jsonObject.has(key)) {
            try {
                Object raw = jsonObject.get(key);
                String s = DateParser.md5Hex(raw instanceof String ? (String) raw : "");
                if(HashIndexTable.hashIndex.containsKey(s)) {
                    // The containsKey check makes sure get returns a non-null Integer before it is
                    // unboxed.
                    return HashIndexTable.hashIndex.get(s);
                }
            } catch (JSONException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        }

        // -1 is returned when the key is absent, when the hash is not in the table, or when
        // reading the value throws.
        return -1;
    }

    /**
     * 전달받은 이벤트 이름과 선언된 blocked 이벤트 리스트에 맞춰 해당 이벤트를 사용해야 하는지 말아야하는지 판단한다.
     *
     * @return  blocked 이벤트에 포함된다면 true, 아니면 false
     */
    public boolean isEventBlocked(String evt, String type) {
        // Entries have the form "prefix:name". "abx:a:b" splits into three parts and "abx:" into
        // one (the trailing empty part is dropped), so both are skipped. Only the prefixes abx and
        // custom count, and matching is exact and case-sensitive. Any type other than "abx" or
        // "custom" never matches.
        if (bannedEvents != null && bannedEvents.length() != 0) {
            for (int i = 0; i < bannedEvents.length(); i++) {
                String[] splitEvents;
                try {
                    splitEvents = bannedEvents.getString(i).split(":");
                    if(splitEvents.length != 2) {
                        continue;
                    }

                    // blockList 앞에 custom, abx 가 붙는 형태 때문에 맞춤식 코드가 들어가야한다.
                    if(!(splitEvents[0].equals("abx") || splitEvents[0].equals("custom"))) {
                        continue;
                    }

                    if (type.equals("custom") && splitEvents[0].equals("custom")) {
                        if (splitEvents[1].equals(evt)) {
                            AbxLog.d("S3ConfigHandler :: custom event is blocked ! : " + evt, true);
                            return true;
                        }
                    } else if(type.equals("abx") && splitEvents[0].equals("abx")) {
                        if (splitEvents[1].equals(evt)) {
                            AbxLog.d("S3ConfigHandler :: ABX event is blocked ! : " + evt, true);
                            return true;
                        }
                    }
                } catch (JSONException e) {
                    // A failure on one entry is logged and the loop moves on to the next entry.
                    AbxLog.d("Blocked Event Exception " + e.getMessage(), true);
                    AbxLog.d(Arrays.toString(e.getStackTrace()), true);
                }
            }
        }
        // false is returned when the list is null or empty, or when no entry matches both the type
        // and the name.
        return false;
    }
}
