/*
 * Decides whether a deep link payload counts as already used or too old, and returns true in that
 * case. The key is checked first against an in-memory set, then against the one key persisted in
 * the registry, then against the link's is_used_abx_applink query flag, and finally against the
 * time embedded in the key. Only a key that passes every check is recorded, in both the set and
 * the registry, so a repeat of that key is rejected later.
 */
package io.selvedex.sdk.socket;

import android.net.Uri;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.store.DataKey;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DeepLinkValidator {
    /**
     * Holds every key accepted by this instance. The registry entry outlives the instance, but it
     * remembers only the most recent key.
     */
    public HashSet<String> usedKeys = new HashSet<>();
    public DataRegistry preferences;

    public DeepLinkValidator(DataRegistry preferences) {
        this.preferences = preferences;
    }

    public boolean validateDeeplink(Map<String, Object> payloadMap) {
        boolean isUsed = false;
        String adkey = (String) payloadMap.get("abx:deeplink_adkey");
        String lastTid = preferences.getString(DataKey.STRING_LAST_ABX_TID, null);
        String link = (String) payloadMap.get("abx:deeplink_payload");
        if (adkey != null && usedKeys.contains(adkey)) {
            AbxLog.d("deeplink_adkey : " + adkey + " is already used!", true);
            isUsed = true;
        } else if (lastTid != null && (adkey != null && lastTid.equals(adkey))) {
            AbxLog.d("deeplink_adkey : " + adkey + " is already used!", true);
            isUsed = true;
        } else if (!CommonUtils.isNullOrEmpty(link) && Uri.parse(link).getQueryParameter("is_used_abx_applink") != null && Boolean.valueOf(Uri.parse(link).getQueryParameter("is_used_abx_applink"))) {
            AbxLog.d("applink : " + link + " is already used!", true);
            isUsed = true;
        } else if (adkey != null) {
            long timestamp = 0;

            // For keys starting with "ncpi" the timestamp is the second colon-separated field;
            // otherwise it is the first. A key without a colon keeps timestamp 0, so it counts as
            // expired, as does a missing or non-numeric field.
            if (adkey.contains(":")) {
                try {
                    if (adkey.startsWith("ncpi")) {
                        timestamp = Long.valueOf(adkey.split(":")[1]);
                    } else {
                        timestamp = Long.valueOf(adkey.split(":")[0]);
                    }
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    timestamp = 0;
                }
            }
            long diff = System.currentTimeMillis() - timestamp;
            // The conversion truncates to whole hours and the test is strictly greater than 168. A
            // key stamped 8 days ago gives 192 hours and expires; one stamped exactly 168 hours
            // ago is still accepted.
            if (TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS) > 7 * 24) {
                AbxLog.d("deeplink_adkey : " + adkey + " is expired!", true);
                isUsed = true;
            } else {
                usedKeys.add(adkey);
                preferences.putEntry(new DataEntry(DataKey.STRING_LAST_ABX_TID, adkey, 5, DeepLinkValidator.class.getName(), true));
            }
        }
        return isUsed;
    }
}
