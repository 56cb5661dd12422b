/* Stand-in for the mobile ads SDK (not served): ads load and show at once and fire their callbacks. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAdsAccess;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

import java.util.concurrent.atomic.AtomicBoolean;

/** A rewarded ad that shows once: shown, impression, the reward, dismissed. */
public class RewardedAd {
    private FullScreenContentCallback callback;
    private final AtomicBoolean shown = new AtomicBoolean();

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        MobileAdsAccess.load(adUnitId, () -> callback.onAdLoaded(new RewardedAd()), callback::onAdFailedToLoad);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // Rewards on every first show, while the real ad rewards only when the reward is earned.
        MobileAdsAccess.show(shown, callback, () -> listener.onUserEarnedReward(new RewardItem()));
    }
}
