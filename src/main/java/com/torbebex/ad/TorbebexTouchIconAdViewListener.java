/*
 * Callbacks for a touch icon ad: loaded, failed with code and message, clicked, closed.
 */
package com.torbebex.ad;

public interface TorbebexTouchIconAdViewListener {
    public void onTouchIconAdLoaded();
    public void onTouchIconAdFailed(int code, String msg);
    public void onTouchIconAdClicked();
    public void onTouchIconAdClosed();
}
