package com.ixdetro;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens an ad's http(s) link (extra "url") in a WebView screen. isShowing stays true while it is
 * open, so only one is opened at a time.
 */
public class AdBrowser extends Activity {
	/**
	 * Set in onCreate and cleared in onDestroy, so it covers the screen's whole life.
	 */
	public static boolean isShowing = false;

	private WebView wvBrowser = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isShowing = true;
		wvBrowser = new WebView(this);
		wvBrowser.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to another app.
		wvBrowser.setWebViewClient(new WebViewClient());
		setContentView(wvBrowser);
		wvBrowser.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	protected void onDestroy() {
		isShowing = false;
		wvBrowser.destroy();
		super.onDestroy();
	}
}
