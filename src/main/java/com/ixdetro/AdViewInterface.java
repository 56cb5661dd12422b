package com.ixdetro;

import android.webkit.WebView;

public interface AdViewInterface {
    void loadAdToWebview();
    void adShow();
    WebView getWebView();
    void adClose();
    boolean canLaunch();
    void adLinkLaunched();
    boolean getTouched();
}
