/*
 * Receives load, error (code and message) and click events from TorbebexNativeAdView.
 */
package com.torbebex.ad;

public interface TorbebexNativeAdViewListener {
    public void onNativeAdLoaded();

    public void onNativeAdError(int code, String msg);

    public void onNativeAdClicked();
}
