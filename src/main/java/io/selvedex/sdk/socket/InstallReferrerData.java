package io.selvedex.sdk.socket;

import android.content.Context;

/**
 * What the install referrer says of this install: the referrer text, its tracking id (abx_tid),
 * when the install button was clicked and when the install began (seconds), and the response code
 * of the referrer service when it did not answer.
 */
public class InstallReferrerData {
    public String referrer;
    public String abxTid;
    public long clickTimestampSeconds;
    public long installBeginTimestampSeconds;
    /**
     * Stays 0 unless setResponseCode sets it.
     */
    public int responseCode;

    /**
     * Every field starts empty or zero; the context is not read here.
     */
    public InstallReferrerData(Context context) {
    }

    public static void setResponseCode(InstallReferrerData data, int responseCode) {
        data.responseCode = responseCode;
    }
}
