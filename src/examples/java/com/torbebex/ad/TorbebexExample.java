package com.torbebex.ad;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import adserver.StandInAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: a banner and an interstitial against the stand-in ad server on 127.0.0.1.
 * Run: mvn -B test -Dtest=TorbebexExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class TorbebexExample {
	/**
	 * Drains the main looper in 20 ms rounds until done holds or 500 rounds pass, about ten
	 * seconds. A timeout returns quietly, so callers may go on to read state that was never set.
	 */
	private static void runUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void run() throws Exception {
		StandInAdServer server = new StandInAdServer();
		TorbebexUtils.adServer = server.url();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Robolectric reports these permissions as denied until they are granted here.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);

		// One-element arrays let the lambdas set a flag, because a lambda cannot assign a captured
		// local.
		boolean[] bannerLoaded = {false};
		TorbebexBannerAdView banner = new TorbebexBannerAdView(activity);
		banner.setInventoryId("banner-1");
		banner.setPublisherId("publisher-1");
		banner.setAutoRefresh(false);
		banner.setOnAdLoadedListener(() -> bannerLoaded[0] = true);
		activity.setContentView(banner);
		runUntil(() -> bannerLoaded[0]);
		// The banner's first child is taken as its WebView, and the cast fails if anything else is
		// first.
		WebView bannerPage = (WebView) banner.getChildAt(0);
		System.out.println("banner loaded: " + shadowOf(bannerPage).getLastLoadDataWithBaseURL().data);

		boolean[] interstitialLoaded = {false};
		TorbebexInterstitialAd interstitial = new TorbebexInterstitialAd(activity);
		interstitial.setInventoryId("interstitial-1");
		interstitial.setPublisherId("publisher-1");
		interstitial.setOnAdLoadedListener(() -> interstitialLoaded[0] = true);
		interstitial.setOnAdClosedListener(() -> System.out.println("interstitial closed"));
		interstitial.loadAd();
		runUntil(() -> interstitialLoaded[0]);
		interstitial.showAd();
		// Runs whatever showAd left on the main looper before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
		System.out.println("interstitial shows in " + started.getComponent().getShortClassName());
		TorbebexInterstitialAdActivity screen = Robolectric.buildActivity(TorbebexInterstitialAdActivity.class, started).setup().get();
		System.out.println("interstitial page: " + TorbebexInterstitialAd.requestData);
		screen.onBackPressed();
		System.out.println("requests the server got: " + server.requests.size());
		server.stop();
	}
}
