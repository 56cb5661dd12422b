/* Stand-in for the mobile ads SDK (not served): ads load and show at once and fire their callbacks. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAdsAccess;

import java.util.concurrent.atomic.AtomicBoolean;

/** A full-screen ad that shows once: shown, impression, dismissed. */
public class InterstitialAd {
    private FullScreenContentCallback callback;
    private final AtomicBoolean shown = new AtomicBoolean();

    /**
     * The request is ignored here, while the real load sends it.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        MobileAdsAccess.load(adUnitId, () -> callback.onAdLoaded(new InterstitialAd()), callback::onAdFailedToLoad);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        MobileAdsAccess.show(shown, callback, null);
    }
}
