package com.ixdetro;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdViewClient extends WebViewClient {

    private AdViewInterface base = null;

    public AdViewClient(AdViewInterface base) {
        this.base = base;
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AdParamInfo.cslog("shouldOverrideUrlLoading", "" + url);
        if (base.canLaunch()) {
            AdParamInfo.cslog("AdViewClient", "shouldOverrideUrlLoading doUrlProcess");
            if (url == null) {
                AdParamInfo.cslog("URLNULL", "NULL");
            } else if (url.startsWith(AdParamInfo.getInstance().getBaseUrl())) {
                view.loadUrl(url);
                AdParamInfo.cslog("BASE LOAD", url);
            } else if (AdParamInfo.getInstance().doUrlProcess(view, url, base.getTouched())) {
                base.adLinkLaunched();
            }
        }
        return true;
    }

}
