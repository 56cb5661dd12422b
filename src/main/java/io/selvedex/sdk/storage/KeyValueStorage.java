package io.selvedex.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's text store on the device, one SharedPreferences file.
 */
public class KeyValueStorage {
    private final SharedPreferences preferences;

    public KeyValueStorage(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String get(String key) {
        // null for a key that was never stored.
        return preferences.getString(key, null);
    }

    public void put(String key, String value) {
        // apply writes to disk in the background, and a get right after it already sees the new
        // value.
        preferences.edit().putString(key, value).apply();
    }

    public void deleteAll() {
        preferences.edit().clear().apply();
    }
}
