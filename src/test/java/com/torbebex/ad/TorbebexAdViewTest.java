package com.torbebex.ad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TorbebexAdViewTest extends AdTestBase {
	private TorbebexAdView adView(String inventoryId) {
		TorbebexAdView ad = new TorbebexAdView(activity);
		ad.setInventoryId(inventoryId);
		ad.setPublisherId("pub1");
		ad.setOnAdLoadedListener(() -> events.add("loaded"));
		ad.setOnAdFailedListener((code, msg) -> events.add("failed " + code.name()));
		ad.setOnAdClickedListener(() -> events.add("clicked"));
		ad.setOnAdClosedListener(() -> events.add("closed"));
		return ad;
	}

	@Test
	public void attachedAdBoxLoadsClicksAndClosesFromPage() throws Exception {
		TorbebexAdView ad = adView("inv1");
		activity.setContentView(ad);
		waitFor(() -> events.contains("loaded"));
		WebView web = webView(ad);
		assertTrue(loadedPage(web).contains("Ad inv1 from /adRequestAdApp"));
		assertTrue(server.requests.get(0).startsWith("/adRequestAdApp?ii=inv1&pi=pub1&close_yn=N&style=a&locale=en"));

		String link = server.url() + "/click?ii=inv1";
		assertTrue(pageOpens(web, link));
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(link, opened.getDataString());

		pageCallsClose(web);
		waitFor(() -> events.contains("closed"));
		assertEquals(View.GONE, ad.getVisibility());
		assertEquals(0, ad.getChildCount());
		assertEquals(java.util.List.of("loaded", "clicked", "closed"), events);
	}

	@Test
	public void missingIdsAndUnreachableServerReportFailure() throws Exception {
		TorbebexAdView noId = adView(null);
		activity.setContentView(noId);
		waitFor(() -> events.contains("failed AD_DOWNLOAD_ERROR_INVALIDAD"));
		noId.destroy();

		events.clear();
		server.stop();
		TorbebexAdView ad = adView("inv2");
		activity.setContentView(ad);
		waitFor(() -> events.contains("failed AD_DOWNLOAD_ERROR_HTTPFAILED"));
		assertFalse(events.contains("loaded"));
		ad.destroy();
	}
}
