package com.torbebex.ad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import adserver.StandInAdServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** Starts the stand-in ad server, points the library at it and records listener events. */
public abstract class AdTestBase {
	protected StandInAdServer server;
	protected Activity activity;
	protected final List<String> events = new CopyOnWriteArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = new StandInAdServer();
		TorbebexUtils.adServer = server.url();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// the manifest's normal permissions, granted at install on a device
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
	}

	@After
	public void stopServer() {
		server.stop();
		TorbebexUtils.adServer = null;
	}

	/** Runs the main looper until the condition holds (at most 10 s). */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		waitFor(condition, 10);
	}

	protected void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 50 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("events: " + events, condition.getAsBoolean());
	}

	/** The first WebView inside the view tree. */
	protected static WebView webView(View v) {
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = webView(((ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		}
		return null;
	}

	protected static String loadedPage(WebView w) {
		return shadowOf(w).getLastLoadDataWithBaseURL().data;
	}

	/** What the ad page's close link does: the page calls the bridge's setClose. */
	protected static void pageCallsClose(WebView w) throws Exception {
		Object bridge = shadowOf(w).getJavascriptInterface("tpmn_android");
		bridge.getClass().getMethod("setClose", String.class).invoke(bridge, "");
	}

	/** What a tap on the ad's link does. */
	protected static boolean pageOpens(WebView w, String url) {
		return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
	}
}
