package com.torbebex.ad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TorbebexIconAdTest extends AdTestBase {
	@Test
	public void iconAdLoadsShowsOverlayAndCloses() throws Exception {
		TorbebexIconAd ad = new TorbebexIconAd(activity);
		ad.setInventoryId("icon1");
		ad.setPublisherId("pub1");
		ad.setOnAdLoadedListener(() -> events.add("loaded"));
		ad.setOnAdClosedListener(() -> events.add("closed"));
		ad.setOnAdFailedListener((code, msg) -> events.add("failed " + code.name()));
		int closedPort;
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { closedPort = s.getLocalPort(); }
		TorbebexUtils.adServer = "http://127.0.0.1:" + closedPort; // the ad server can't be reached
		ad.loadAd();
		waitFor(() -> events.contains("failed AD_DOWNLOAD_ERROR_HTTPFAILED"));
		TorbebexUtils.adServer = server.url(); // a failed load can be tried again
		ad.loadAd();
		waitFor(() -> events.contains("loaded"));
		assertTrue(server.requests.get(0).startsWith("/adReqIconAdApp.tpmn?ii=icon1&pi=pub1"));

		ViewGroup content = activity.findViewById(android.R.id.content);
		int before = content.getChildCount();
		ad.showAd();
		shadowOf(Looper.getMainLooper()).idle();
		View overlay = content.getChildAt(before);
		WebView web = webView(overlay);
		assertTrue(loadedPage(web).contains("Ad icon1 from /adReqIconAdApp.tpmn"));
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		shadowOf(web).getWebViewClient().onPageFinished(web, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, overlay.getVisibility());

		pageCallsClose(web);
		waitFor(() -> events.contains("closed"));
		assertEquals(View.GONE, overlay.getVisibility());
		ad.loadAd(); // a closed ad can load the next one
		waitFor(() -> events.stream().filter("loaded"::equals).count() == 2);
	}
}
