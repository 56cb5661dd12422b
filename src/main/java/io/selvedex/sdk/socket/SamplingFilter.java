package io.selvedex.sdk.socket;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.store.DataKey;
import io.selvedex.sdk.domain.model.IdType;
import io.selvedex.sdk.event.AnalyticsEvent;
import io.selvedex.sdk.event.SamplingConfig;
import io.selvedex.sdk.functional.Mapper;
import io.selvedex.sdk.helper.DateParser;
import io.selvedex.sdk.dataregistry.DataRegistry;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sample events according to event sampling data from S3
 */
public class SamplingFilter {
    /**
     * A static set of event names that will never be sampled.
     */
    public final HashSet<String> exemptEvents;

    public final DataRegistry storage;
    /**
     * Sampling configuration
     */
    public SamplingConfig samplingConfig;

    /**
     * A missing or malformed stored entry falls back to an empty JSON object.
     */
    public SamplingFilter(DataRegistry storage) {

        this.storage = storage;

        // Parse event sampling data
        String data = storage.getString(DataKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, "");

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(data);
        } catch (JSONException e) {
            jsonObject = new JSONObject();
        }
        this.samplingConfig = SamplingConfig.fromJson(jsonObject);

        // Update sampling config when new event sampling data is added
        storage.addListener(DataKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, (oldEntry, newEntry) -> {
            // An absent old entry counts as empty. A parse error keeps the previous config.
            try {
                String old = oldEntry != null ? oldEntry.asString() : "";
                String newData = newEntry.asString();

                if (newData != null && !newData.equals(old)) {
                    samplingConfig = SamplingConfig.fromJson(new JSONObject(newData));
                }
            } catch (DataEntry.DataTypeMismatchException | JSONException e) {
                e.printStackTrace();
            }
        });

        // Collect a list of events that must not be sampled
        exemptEvents = new HashSet<>();
        // Events in this set skip sampling whatever rate is configured.
        exemptEvents.add("abx:first_open");
        exemptEvents.add("abx:deeplink_open");
        exemptEvents.add("abx:daily_first_open");
        exemptEvents.add("abx:set_push");
        exemptEvents.add("abx:login");
        exemptEvents.add("abx:user_property_changed");
    }


    /**
     * Returns true only when the event is not exempt, has a rate, the id type is ADID and an ADID
     * is stored.
     */
    public boolean isSampledOut(String eventName) {
        if (exemptEvents.contains(eventName)) {
            AbxLog.d(eventName + " should not be blocked by sampling filter!", true);

            return false;
        }

        // Get probability for this event.
        // If there is no probability value set, never get sampled out
        int probability = samplingConfig.rates.optInt(eventName, -1);

        // -1 is the marker for "no rate configured".
        if (probability == -1) {
            return false;
        }

        // Sampling is only applied for the ADID id type
        IdType idType = samplingConfig.idType;

        if (idType == IdType.ADID) {
            String deviceId = storage.getString(DataKey.STRING_ADID, null);

            // Do not sample out if no such identifier could be found for current device
            if (deviceId != null) {
                // Hash id and reduce its first 4 bytes to a number below 10^7.
                int value = -1;
                // An empty id leaves value at -1 and the remainder at -1, so a rate of 0 or more
                // never blocks it.
                if (!deviceId.isEmpty()) {
                    try {
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        byte[] bytes = digest.digest(deviceId.getBytes(Charset.forName("UTF-8")));

                        // Convert first 4 bytes to a number.
                        long low = DateParser.unsignedByteToLong(bytes[0]) |
                                DateParser.unsignedByteToLong(bytes[1]) << 8 |
                                DateParser.unsignedByteToLong(bytes[2]) << 16;
                        // Bytes combine little-endian into 0..4294967295, then mod 10^7. For
                        // example, 4294967295 gives 4967295, and remainder 95. The same ADID
                        // always gets the same remainder.
                        double number = DateParser.unsignedByteToLong(bytes[3]) << 24 | low;
                        value = (int) (number % Math.pow(10.0, 7));
                    } catch (NoSuchAlgorithmException e) {
                        AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                    }
                }

                // Get percent value of sampling result
                int remainder = value % 100;

                // Probability indicates the probability of sampling out
                if (probability <= remainder) {
                    // Blocked when the rate is at most the remainder. A rate of 30 blocks
                    // remainders 30 to 99, a rate of 0 blocks everything, and a rate of 100 blocks
                    // nothing.
                    String message = String.format(Locale.US,
                            "%s is blocked by sampling filter! (remainder = %d%%, probability = %d%%)",
                            eventName,
                            remainder,
                            probability);

                    AbxLog.d(message, true);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Build event key string from the given event
     *
     * @param event - an event to build key from
     * @return event key string
     */
    public final String eventKey(AnalyticsEvent event) {
        // For start_session the key is group plus open_type with "string:" removed, for example
        // "abx" and "string:push" give "abx:push". It is "" when parameters or open_type are
        // missing.
        String key;

        if ("start_session".equals(event.eventName)) {
            OptionalValue<String> optValue = OptionalValue.of(event.parameters)
                    .map((Mapper<Map, String>) value -> (String) value.get("abx:open_type"))
                    .map((Mapper<String, String>) value -> value.replace("string:", ""))
                    .map((Mapper<String, String>) value -> event.group + ":" + value);
            key = optValue.isPresent() ? optValue.value : "";
        } else {
            key = event.group + ":" + event.eventName;
        }

        return key;
    }
}
