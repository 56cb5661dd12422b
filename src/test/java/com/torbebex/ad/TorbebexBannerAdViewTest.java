package com.torbebex.ad;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TorbebexBannerAdViewTest extends AdTestBase {
	private TorbebexBannerAdView banner(String inventoryId, boolean autoRefresh) {
		TorbebexBannerAdView b = new TorbebexBannerAdView(activity);
		b.setInventoryId(inventoryId);
		b.setPublisherId("pub1");
		b.setAutoRefresh(autoRefresh);
		b.setRefreshInterval(1); // raised to the 20 s minimum
		b.setOnAdLoadedListener(() -> events.add(inventoryId + " loaded"));
		b.setOnAdFailedListener((code, msg) -> events.add(inventoryId + " failed " + code.name()));
		b.setOnAdClosedListener(() -> events.add(inventoryId + " closed"));
		return b;
	}

	private long requestsFor(String inventoryId) {
		return server.requests.stream().filter(r -> r.startsWith("/adRequestBannerAdApp.do?ii=" + inventoryId + "&")).count();
	}

	@Test
	public void bannerRefreshesOnlyWithAutoRefreshAndClosesFromPage() throws Exception {
		TorbebexBannerAdView once = banner("once", false);
		TorbebexBannerAdView auto = banner("auto", true);
		assertEquals(20, auto.getRefreshInterval());
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(once);
		layout.addView(auto);
		activity.setContentView(layout);

		waitFor(() -> events.contains("once loaded") && events.contains("auto loaded"));
		assertTrue(loadedPage(webView(once)).contains("Ad once from /adRequestBannerAdApp.do"));
		assertTrue(loadedPage(webView(once)).startsWith("<html>\n<body")); // the page keeps its lines
		waitFor(() -> requestsFor("auto") == 2, 30);
		assertEquals(1, requestsFor("once"));

		pageCallsClose(webView(auto));
		waitFor(() -> events.contains("auto closed"));
		assertEquals(View.GONE, auto.getVisibility());
		once.destroy();
	}

	@Test
	public void bannerWithoutAutoRefreshHiddenBeforeItsFirstLoadLoadsWhenShown() throws Exception {
		TorbebexBannerAdView late = banner("late", false);
		late.setVisibility(View.GONE);
		activity.setContentView(late);
		late.setVisibility(View.VISIBLE); // starts the updater
		late.setVisibility(View.GONE); // and hides the view before it runs
		Thread.sleep(300);
		late.setVisibility(View.VISIBLE);
		waitFor(() -> events.contains("late loaded"));
		assertEquals(1, requestsFor("late"));
		late.destroy();
	}

	@Test
	public void bannerWithoutIdsReportsInvalidAd() throws Exception {
		TorbebexBannerAdView b = banner(" ", false);
		b.loadAd();
		waitFor(() -> events.contains("  failed AD_DOWNLOAD_ERROR_INVALIDAD"));
		b.destroy();
	}
}
