package io.selvedex.sdk.utils;

import android.content.Context;

import io.selvedex.sdk.helper.DateParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small helpers the SDK shares: text checks, typed values, ids and dates.
 */
public final class CommonUtils {
    /** How a value's type is written onto it: PREFIX gives "string:a", "long:5", "double:1.5", "boolean:true". */
    public enum FixType {
        PREFIX
    }

    /** Longest text value kept in event attributes and user properties. */
    public static final int MAX_VALUE_LENGTH = 1024;

    /**
     * One shared generator. java.util.Random is thread-safe, so ids made at the same time need no
     * lock.
     */
    private static final Random random = new Random();

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** The text "null" (as stored data writes a missing value) becomes null. */
    public static String convertNullStringToNull(String value) {
        // Compares with the literal text, so null and any other text pass through unchanged.
        return "null".equals(value) ? null : value;
    }

    /**
     * Byte, Short, Integer and Long all become "long", and Float and Double become "double". Other
     * values, such as nested objects or JSONObject.NULL, come back untagged.
     */
    private static Object withType(Object value, FixType fixType) {
        String type;
        if (value instanceof String) {
            type = "string";
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            type = "long";
        } else if (value instanceof Float || value instanceof Double) {
            type = "double";
        } else if (value instanceof Boolean) {
            type = "boolean";
        } else {
            return value;
        }
        // e.g. 1.5f gives "double:1.5" and true gives "boolean:true".
        return type + ":" + value;
    }

    public static JSONObject parseValueWithDataType(JSONObject json, FixType fixType) {
        JSONObject typed = new JSONObject();
        // A null input gives an empty object, never null.
        if (json == null) return typed;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                typed.put(key, withType(json.get(key), fixType));
            } catch (JSONException e) {
                // a key that cannot be read is left out
            }
        }
        return typed;
    }

    public static Map<String, Object> parseValueWithDataType(Map<String, Object> map, FixType fixType) {
        Map<String, Object> typed = new HashMap<>();
        if (map == null) return typed;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            typed.put(entry.getKey(), withType(entry.getValue(), fixType));
        }
        return typed;
    }

    /** A copy whose text values are cut to MAX_VALUE_LENGTH characters. */
    public static JSONObject truncate(JSONObject json) {
        JSONObject cut = new JSONObject();
        if (json == null) return cut;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            // Counts UTF-16 chars: a 1500-character text keeps its first 1024.
            if (value instanceof String && ((String) value).length() > MAX_VALUE_LENGTH) {
                value = ((String) value).substring(0, MAX_VALUE_LENGTH);
            }
            try {
                cut.put(key, value);
            } catch (JSONException e) {
                // a key that cannot be written is left out
            }
        }
        return cut;
    }

    public static Map<String, Object> getMapFromJSONObject(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        if (json == null) return map;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            // JSONObject.NULL becomes a real null, so readers of the map need not know the JSON
            // marker.
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }

    /** The time as stored and sent: UTC, "yyyy-MM-dd HH:mm:ss.SSS". */
    public static String getCurrentUTCInDBFormat(long timeMillis) {
        return DateParser.newGmtDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(timeMillis);
    }

    public static String getCurrentUTCInDBFormat() {
        return getCurrentUTCInDBFormat(System.currentTimeMillis());
    }

    /** A random id whose leading bits are the time, so later ids sort after earlier ones. */
    public static String randomUUIDWithCurrentTime(long timeMillis) {
        // The time fills the upper 48 bits of the high half and 16 random bits fill the rest. 1000
        // ms gives a high half of 0x3E8 followed by four random hex digits.
        return new UUID((timeMillis << 16) | (random.nextInt() & 0xFFFF), random.nextLong()).toString();
    }

    public static String randomUUIDWithCurrentTime() {
        return randomUUIDWithCurrentTime(System.currentTimeMillis());
    }

    /** The device language, e.g. "ko-KR" or "en". */
    public static String getLanguage(Context context) {
        // Only the first locale of the user's list is used.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + locale.getCountry();
    }
}
