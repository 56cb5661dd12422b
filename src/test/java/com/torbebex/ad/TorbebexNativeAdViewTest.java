package com.torbebex.ad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import adserver.StandInAdServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TorbebexNativeAdViewTest extends AdTestBase {
	private final TorbebexNativeAdInfo ids = new TorbebexNativeAdInfo();
	private Context app;

	/** The app's part: its native ad layout (built in code here) and the ids of its views. */
	@Before
	public void appLayout() {
		ids.setLayout_id(1);
		ids.setIcon_id(View.generateViewId());
		ids.setTitle_id(View.generateViewId());
		ids.setDesc_id(View.generateViewId());
		ids.setImg_id(View.generateViewId());
		ids.setCta_id(View.generateViewId());
		ids.setRating_id(View.generateViewId());
		ids.setAdvertiser_id(View.generateViewId());
		LayoutInflater inflater = new LayoutInflater(activity) {
			@Override public LayoutInflater cloneInContext(Context c) { return this; }
			@Override public View inflate(int layout, ViewGroup root) {
				LinearLayout l = new LinearLayout(activity);
				l.addView(withId(new ImageView(activity), ids.getIcon_id()));
				l.addView(withId(new TextView(activity), ids.getTitle_id()));
				l.addView(withId(new TextView(activity), ids.getDesc_id()));
				l.addView(withId(new ImageView(activity), ids.getImg_id()));
				l.addView(withId(new Button(activity), ids.getCta_id()));
				l.addView(withId(new TextView(activity), ids.getRating_id()));
				l.addView(withId(new TextView(activity), ids.getAdvertiser_id()));
				return l;
			}
		};
		app = new ContextWrapper(activity) {
			@Override public Object getSystemService(String name) {
				return LAYOUT_INFLATER_SERVICE.equals(name) ? inflater : super.getSystemService(name);
			}
		};
	}

	private static View withId(View v, int id) {
		v.setId(id);
		return v;
	}

	private TorbebexNativeAdView nativeAd(String inventoryId) {
		TorbebexNativeAdView ad = new TorbebexNativeAdView(app);
		ad.setInventoryId(inventoryId);
		ad.setPublisherId("pub1");
		ad.setTorbebexNativeAdInfo(ids);
		ad.setAdViewListener(new TorbebexNativeAdViewListener() {
			public void onNativeAdLoaded() { events.add("loaded"); }
			public void onNativeAdError(int code, String msg) { events.add("error " + code + " " + msg); }
			public void onNativeAdClicked() { events.add("clicked"); }
		});
		return ad;
	}

	private long trackerHits() {
		return server.requests.stream().filter(r -> r.startsWith("/tracker")).count();
	}

	@Test
	public void nativeAdFillsAppLayoutCountsImpressionAndOpensClick() throws Exception {
		TorbebexNativeAdView ad = nativeAd("nat1");
		ad.loadAd();
		waitFor(() -> events.contains("loaded"));
		FrameLayout container = new FrameLayout(activity);
		ad.showNativeAd(container);
		View shown = container.getChildAt(0);
		assertEquals("Native ad nat1", ((TextView) shown.findViewById(ids.getTitle_id())).getText().toString());
		assertEquals("Description of nat1", ((TextView) shown.findViewById(ids.getDesc_id())).getText().toString());
		assertEquals("Install", ((TextView) shown.findViewById(ids.getCta_id())).getText().toString());
		assertEquals("4.5", ((TextView) shown.findViewById(ids.getRating_id())).getText().toString());
		assertEquals("Advertiser", ((TextView) shown.findViewById(ids.getAdvertiser_id())).getText().toString());
		waitFor(() -> ((ImageView) shown.findViewById(ids.getIcon_id())).getDrawable() instanceof BitmapDrawable);
		waitFor(() -> trackerHits() == 2);
		ad.showNativeAd(new FrameLayout(activity)); // shown once already: not shown, not counted again
		assertTrue(events.contains("error 3000 The ads hasn't been loaded."));
		Thread.sleep(300);
		assertEquals(2, trackerHits());
		events.clear();

		shown.findViewById(ids.getTitle_id()).performClick();
		assertTrue(events.contains("clicked"));
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(server.url() + "/click?ii=nat1", opened.getDataString());

		ad.destroy();
		// shown before any load: the listener hears 3000 and nothing is thrown
		nativeAd("nat3").showNativeAd(new FrameLayout(activity));
		assertTrue(events.contains("error 3000 The ads hasn't been loaded."));
	}

	@Test
	public void nativeAdLoadedTwiceShowsWithoutListenerAndIsReleased() throws Exception {
		TorbebexNativeAdView ad = new TorbebexNativeAdView(app);
		ad.setInventoryId("twice");
		ad.setPublisherId("pub1");
		ad.setTorbebexNativeAdInfo(ids);
		ad.loadAd();
		ad.loadAd();
		waitFor(() -> server.requests.stream().filter(r -> r.startsWith("/adreqnativead?")).count() == 2);
		FrameLayout container = new FrameLayout(activity);
		waitFor(() -> { ad.showNativeAd(container); return container.getChildCount() == 1; });
		assertEquals("Native ad twice", ((TextView) container.getChildAt(0).findViewById(ids.getTitle_id())).getText().toString());
		ad.destroy();
		assertFalse(TorbebexNativeAdView.adViewList.contains(ad)); // loaded twice, held no more
		assertNotNull(TorbebexNativeAdHelper.newInstance().getImage(server.url() + "/img/main.png"));
	}

	@Test
	public void helperPlacesNativeAdInList() throws Exception {
		TorbebexNativeAdView ad = nativeAd("nat2");
		ad.loadAd();
		waitFor(() -> events.contains("loaded"));
		ad.showNativeAd();
		LinearLayout list = new LinearLayout(activity);
		TorbebexNativeAdHelper helper = TorbebexNativeAdHelper.newInstance();
		assertFalse(helper.isAdPlacement(list, 3));
		helper.add(activity, list, 3, ad);
		assertTrue(helper.isAdPlacement(list, 3));
		ViewGroup row = (ViewGroup) helper.getAdView(list, 3, null, ad);
		TextView title = row.getChildAt(0).findViewById(ids.getTitle_id());
		assertEquals("Native ad nat2", title.getText().toString());
		waitFor(() -> trackerHits() == 2);
		assertNull(helper.getAdView(new LinearLayout(activity), 3, null, ad));
	}

	@Test
	public void loggerFollowsSwitchAndType() throws Exception {
		TorbebexLogger.setLogSwitch(false);
		nativeAd("log0").loadAd();
		waitFor(() -> events.contains("loaded"));
		assertTrue(ShadowLog.getLogsForTag(TorbebexLogger.TAG).isEmpty());

		TorbebexLogger.setLogSwitch(true);
		TorbebexLogger.setLogTypes(TorbebexLogger.LogTypes.Detail);
		TorbebexLogger.createLog(TorbebexLogger.LogLevels.Error, "where", "what", "{\"detail\":1}");
		TorbebexLogger.setLogTypes(TorbebexLogger.LogTypes.Default);
		TorbebexLogger.createLog(TorbebexLogger.LogLevels.Info, "where", "what", "{\"detail\":1}");
		TorbebexLogger.setLogTypes(TorbebexLogger.LogTypes.None);
		TorbebexLogger.createLog(TorbebexLogger.LogLevels.Info, "where", "none", "");
		TorbebexLogger.setLogSwitch(false);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TorbebexLogger.TAG);
		assertEquals(2, logs.size());
		assertEquals("where: what | {\"detail\":1}", logs.get(0).msg);
		assertEquals(Log.ERROR, logs.get(0).type);
		assertEquals("where: what", logs.get(1).msg);
	}

	@Test
	public void noFillAndMissingIdsReportErrors() throws Exception {
		nativeAd(StandInAdServer.NO_FILL).loadAd();
		waitFor(() -> events.contains("error 1000 No fill"));
		nativeAd("").loadAd();
		waitFor(() -> events.stream().anyMatch(e -> e.startsWith("error 1004")));
	}
}
