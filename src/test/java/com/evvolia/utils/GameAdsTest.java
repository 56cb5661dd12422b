package com.evvolia.utils;

import static org.junit.Assert.*;

import android.view.View;

import com.evvolia.s1945iii_gg.Strikers1945iii;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import java.util.List;

import org.cocos2dx.lib.NativeSide;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameAdsTest extends GameTestBase {
	/**
	 * Returns the first AdView under the content view whose text ends with the unit name. It
	 * throws if none is found.
	 */
	private AdView ad(String unit) {
		List<View> found = new java.util.ArrayList<>();
		collect(game.findViewById(android.R.id.content), unit, found);
		return (AdView) found.get(0);
	}

	/**
	 * Depth-first walk through every descendant, matching on the AdView's text.
	 */
	private static void collect(View v, String unit, List<View> found) {
		if (v instanceof AdView && ((AdView) v).getText().toString().endsWith(unit)) found.add(v);
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), unit, found);
	}

	@Test
	public void adsLoadAtStartAndShowOnRequest() {
		// Both ad kinds report flag 2 right after start, before anything is requested.
		assertTrue(NativeSide.calls.containsAll(List.of("nativeInterstitialAdFlag(2)", "nativeVideoAdFlag(2)")));
		AdView banner = ad("adx-banner");
		AdView middle = ad("adx-middle");
		// Without consent the AdMob extras carry npa=1.
		assertEquals("1", banner.getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

		// 1310 and 1311 show and hide the banner; 1002 and 1003 do the same for the middle ad.
		post(1310, 0, null);
		assertEquals(View.VISIBLE, banner.getVisibility());
		post(1311, 0, null);
		assertEquals(View.GONE, banner.getVisibility());
		post(1002, 0, null);
		assertEquals(View.VISIBLE, middle.getVisibility());
		post(1003, 0, null);
		assertEquals(View.GONE, middle.getVisibility());

		NativeSide.calls.clear();
		post(1004, 0, null);
		post(1005, 0, null);
		idle();
		// The flag for the interstitial runs 2, 3 and then 4 after nativeLeaveInterstitial. The
		// second request also ends in 4.
		assertEquals(List.of("nativeInterstitialAdFlag(2)", "nativeInterstitialAdFlag(3)", "nativeLeaveInterstitial()",
				"nativeInterstitialAdFlag(4)", "nativeInterstitialAdFlag(4)"), NativeSide.calls);

		NativeSide.calls.clear();
		post(1300, 0, null);
		post(1301, 0, null);
		idle();
		assertEquals(List.of("nativeVideoAdFlag(2)", "nativeVideoAdFlag(3)", "nativeVideoAdFlag(0)", "nativeVideoAdReward()",
				"nativeVideoAdFlag(4)"), NativeSide.calls);

		// the same rewarded ad cannot show twice
		NativeSide.calls.clear();
		post(1301, 0, null);
		idle();
		// A repeated 1301 only reports flag 0, with no reward.
		assertEquals(List.of("nativeVideoAdFlag(0)"), NativeSide.calls);
	}

	@Test
	public void reportedConsentDropsTheNonPersonalisedFlagFromTheNextRequest() {
		AdView middle = ad("adx-middle");
		assertEquals("1", middle.getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
		Strikers1945iii.setAgreeGDPR(true);
		post(1201, 0, null);
		assertNull(middle.getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class));
	}

	@Test
	public void passUserGetsNoAds() {
		// With pass user 2 the banner stays gone. Each of 1005, 1301 and 1004 answers at once with
		// nativeLeaveInterstitial and flag 4.
		Strikers1945iii.setPlayPassUser(2);
		AdView banner = ad("adx-banner");
		NativeSide.calls.clear();
		post(1310, 0, null);
		assertEquals(View.GONE, banner.getVisibility());
		post(1005, 0, null);
		post(1301, 0, null);
		post(1004, 0, null);
		idle();
		assertEquals(List.of("nativeLeaveInterstitial()", "nativeInterstitialAdFlag(4)", "nativeLeaveInterstitial()",
				"nativeInterstitialAdFlag(4)", "nativeLeaveInterstitial()", "nativeInterstitialAdFlag(4)"), NativeSide.calls);
	}
}
