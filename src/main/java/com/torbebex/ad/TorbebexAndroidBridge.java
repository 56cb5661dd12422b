package com.torbebex.ad;

import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * Exposed to page JavaScript as tpmn_android.
 */
public class TorbebexAndroidBridge {
    /** 광고 개체 */
    private final TorbebexAdView adView;

    /** 광고개체 핸들러 */
    private final Handler handler = new Handler();

    /**
     * TorbebexAndroidBridge 생성자
     * @param adView 광고개체
     * */
    public TorbebexAndroidBridge(TorbebexAdView adView) {
        this.adView = adView;
    }

    /**
     * 광고 Close 처리
     *
     * @param str javascript 문자열 (미사용)
     * */
    @JavascriptInterface
    public void setClose(final String str) {
        // JavaScript interface calls arrive on a WebView background thread, so the close is posted
        // to the thread that created this bridge.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adView.viewClose();
            }
        });
    }
}
