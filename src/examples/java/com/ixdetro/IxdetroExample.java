package com.ixdetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import adserver.StandInAdServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: a full-screen ad and a banner against the stand-in ad server on 127.0.0.1.
 * Run: mvn -B test -Dtest=IxdetroExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class IxdetroExample {
	/** Waits until the view's WebView is given a page, then prints the page the server serves there. */
	private static void show(String what, WebView web) throws Exception {
		// Polls up to 100 times at 20 ms, about two seconds. If no URL arrives the loop still
		// ends, and opening the null URL below throws.
		for (int i = 0; i < 100 && shadowOf(web).getLastLoadedUrl() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		String url = shadowOf(web).getLastLoadedUrl();
		System.out.println(what + " loads " + url);
		// The shadow WebView records the URL but renders nothing, so the page is fetched from the
		// server directly.
		try (InputStream in = new URL(url).openStream()) {
			System.out.println(what + " shows " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void run() throws Exception {
		StandInAdServer server = new StandInAdServer();
		// Set before any ad is requested, so every request goes to the local server.
		AdParamInfo.baseUrl = server.url() + "/app.php";
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		FullAdView.pushFullAd(activity, () -> System.out.println("full-screen ad closed"));
		// Robolectric records the intent instead of launching it, so the ad activity is built from
		// that intent.
		Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
		FullAdView full = Robolectric.buildActivity(FullAdView.class, started).setup().get();
		show("full-screen ad", full.getWebView());
		full.adClose();

		AdMiddleView banner = new AdMiddleView(activity);
		activity.setContentView(banner);
		banner.adShow();
		show("banner", banner.getWebView());
		banner.adClose();
		System.out.println("banner hidden: " + (banner.getVisibility() == android.view.View.GONE));
		server.stop();
	}
}
