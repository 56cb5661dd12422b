package com.torbebex.ad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TorbebexInterstitialAdTest extends AdTestBase {
	private TorbebexInterstitialAd interstitial(String inventoryId) {
		TorbebexInterstitialAd ad = new TorbebexInterstitialAd(activity);
		ad.setInventoryId(inventoryId);
		ad.setPublisherId("pub1");
		ad.setOnAdLoadedListener(() -> events.add("loaded"));
		ad.setOnAdFailedListener((code, msg) -> events.add("failed " + code.name()));
		ad.setOnAdClickedListener(() -> events.add("clicked"));
		ad.setOnAdClosedListener(() -> events.add("closed"));
		return ad;
	}

	/** Shows the loaded ad and starts the activity it asks for. */
	private TorbebexInterstitialAdActivity show(TorbebexInterstitialAd ad) throws Exception {
		ad.showAd();
		waitFor(() -> TorbebexInterstitialAd.interstitialState == TorbebexInterstitialAd.InterstitialState.ACTIVE);
		Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(TorbebexInterstitialAdActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(TorbebexInterstitialAdActivity.class, intent).setup().get();
	}

	@Test
	public void loadedInterstitialShowsAndClosesByPageOrBack() throws Exception {
		TorbebexInterstitialAd ad = interstitial("int1");
		TorbebexInterstitialAd.setFullSize(false);
		ad.loadAd();
		waitFor(() -> events.contains("loaded"));
		assertTrue(server.requests.get(0).contains("&close_yn=Y&") && server.requests.get(0).contains("&size=300x250"));

		TorbebexInterstitialAdActivity shown = show(ad);
		assertTrue(loadedPage(webView(shown.getWindow().getDecorView())).contains("Ad int1 from /adRequestInterstitialAd"));
		pageCallsClose(webView(shown.getWindow().getDecorView()));
		waitFor(() -> events.contains("closed"));
		assertTrue(shown.isFinishing());
		assertTrue(ad.isReady());

		events.clear();
		ad.loadAd();
		waitFor(() -> events.contains("loaded"));
		shown = show(ad);
		shown.onBackPressed();
		assertEquals(java.util.List.of("loaded", "closed"), events);
		assertTrue(shown.isFinishing());
	}

	@Test
	public void showBeforeLoadIsNotReady() throws Exception {
		TorbebexInterstitialAd.isShow = false;
		interstitial("int2").showAd();
		waitFor(() -> events.contains("failed AD_DOWNLOAD_ERROR_NOTREADY"));
	}
}
