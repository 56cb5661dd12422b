/*
 * Handles a page's request to open a new window by handing it a fresh WebView whose navigations
 * are routed to the shared link handling instead of being shown. When the owning ad view allows
 * launches, each page start in the new WebView is checked. Addresses under the ad base URL are
 * only logged. Other addresses go to AdParamInfo.doUrlProcess with the owner's touch flag, and a
 * handled link makes the owner clear that flag.
 */
package com.ixdetro;

import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdChromeClient extends WebChromeClient {

	/**
	 * The ad view that owns the main WebView: it grants or refuses launches, reports whether the
	 * user touched it, and is told when a link was launched.
	 */
	private AdViewInterface base = null;

	public AdChromeClient(AdViewInterface base) {
		this.base = base;
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

		AdParamInfo.cslog("OnCreateWindow", resultMsg.toString());
		// The WebView is created even when launching is refused; in that case it is never given to
		// the transport.
		WebView newWebView = new WebView(view.getContext());
		if (base.canLaunch()) {
			// resultMsg.obj carries the transport the requesting WebView waits on; setting its
			// WebView and then sending the message completes the new window.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;

			newWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {

					AdParamInfo.cslog("AdChromeClient", "onPageStarted doUrlProcess");
					if (url != null) {
						if (url.startsWith(AdParamInfo.getInstance().getBaseUrl())) {
							AdParamInfo.cslog("BASE URL : " + url);
						} else {
							// Passing the touch flag lets doUrlProcess ignore navigations that no
							// user touch caused.
							if (AdParamInfo.getInstance().doUrlProcess(view, url, base.getTouched())) {
								base.adLinkLaunched();
							}
						}
					}
				}
			});

			transport.setWebView(newWebView);

			resultMsg.sendToTarget();
			
		}

		// True is returned on both paths; when base refuses launching, resultMsg is not sent and
		// no window is attached.
		return true;

	}

}
