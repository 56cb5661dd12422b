package com.ixdetro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import adserver.StandInAdServer;

import com.android.comviewer.JobBp;
import com.android.comviewer.JobOf;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class IxdetroAdTest {
	private StandInAdServer server;
	private String base;
	private Activity activity;
	private final List<String> closed = new CopyOnWriteArrayList<>();
	private ActivityController<FullAdView> shownAd;

	@Before
	public void setUp() throws Exception {
		server = new StandInAdServer();
		base = server.url() + "/app.php";
		AdParamInfo.baseUrl = base;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static String loaded(WebView w) {
		return shadowOf(w).getLastLoadedUrl();
	}

	private ShadowApplication app() {
		return shadowOf(activity.getApplication());
	}

	/** Starts the FullAdView that the push asked for and waits until it loads its page. */
	private FullAdView started(String bannerType) throws Exception {
		Intent intent = app().getNextStartedActivity();
		assertEquals(FullAdView.class.getName(), intent.getComponent().getClassName());
		shownAd = Robolectric.buildActivity(FullAdView.class, intent).setup();
		FullAdView ad = shownAd.get();
		waitFor(() -> loaded(ad.getWebView()) != null);
		assertTrue(loaded(ad.getWebView()), loaded(ad.getWebView()).startsWith(base + "?banner_type=" + bannerType + "&dmo="));
		assertTrue(loaded(ad.getWebView()).contains("&ggadid=not_available&package=com.evvolia.s1945iii_gg&adb=false"));
		return ad;
	}

	private static void pageCallsClose(WebView w) throws Exception {
		Object bridge = shadowOf(w).getJavascriptInterface("tpmn_android");
		java.lang.reflect.Method close = bridge.getClass().getMethod("setClose", String.class);
		close.setAccessible(true);
		close.invoke(bridge, "");
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fullScreenAdLoadsItsPageAndClosesFromPage() throws Exception {
		FullAdView.pushFullAd(activity, () -> closed.add("full"));
		FullAdView ad = started("1");
		assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, ad.getWebView().getLayoutParams().width);
		for (int round = 0; round < 2; round++) { // each pause blanks the page, each resume reloads it
			shownAd.pause();
			assertEquals("about:blank", loaded(ad.getWebView()));
			shownAd.resume();
			assertTrue(loaded(ad.getWebView()).startsWith(base + "?banner_type=1&"));
		}
		pageCallsClose(ad.getWebView());
		assertTrue(ad.isFinishing());
		assertEquals(List.of("full"), closed);
	}

	@Test
	public void popupAdLoadsInBoxAndClosesFromPage() throws Exception {
		FullAdView.pushPopAd(activity, () -> closed.add("pop"));
		FullAdView ad = started("3");
		float density = activity.getResources().getDisplayMetrics().density;
		assertEquals((int) (300 * density), ad.getWebView().getLayoutParams().width);
		assertEquals((int) (250 * density), ad.getWebView().getLayoutParams().height);
		pageCallsClose(ad.getWebView());
		assertTrue(ad.isFinishing());
		assertEquals(List.of("pop"), closed);
	}

	@Test
	public void outOfAppAdUsesItsBannerTypesAndStoresItsParams() throws Exception {
		FullAdView.pushFullAd(activity, () -> closed.add("earlier"));
		app().getNextStartedActivity();
		FullAdView.pushFullAdBack(activity, FullAdView.FULL);
		Intent intent = app().peekNextStartedActivity();
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0);
		FullAdView full = started("7");
		full.adClose();
		assertTrue(closed.isEmpty()); // the out-of-app ad has no listener
		FullAdView.pushFullAdBack(activity, FullAdView.POP);
		started("6");

		AdParamInfo info = AdParamInfo.getInstance();
		info.setOutFullParam(activity, new JobOf("target1", "9", "full"));
		info.setOffFullParam(activity, new JobBp("target2", "10"));
		assertEquals("full", info.getOutFullParam(activity).get("kind"));
		String stored = activity.getSharedPreferences(AdParamInfo.PRE_KEY, 0).getString("outfull", null);
		assertEquals(info.getOutFullParam(activity), info.getObjectFromString(stored));
		stored = activity.getSharedPreferences(AdParamInfo.PRE_KEY, 0).getString("offfull", null);
		HashMap<?, ?> off = (HashMap<?, ?>) info.getObjectFromString(stored);
		assertEquals("target2", off.get("target"));
		assertEquals("10", off.get("hour"));
	}

	@Test
	public void bannerAndThumbShowTheirPagesAndHide() throws Exception {
		AdMiddleView banner = new AdMiddleView(activity);
		AdThumbView thumb = new AdThumbView(activity);
		LinearLayout layout = new LinearLayout(activity);
		layout.addView(banner);
		layout.addView(thumb);
		activity.setContentView(layout);
		assertEquals(View.GONE, banner.getVisibility());
		banner.adShow();
		thumb.adShow();
		assertEquals(View.VISIBLE, banner.getVisibility());
		waitFor(() -> loaded(banner.getWebView()) != null && loaded(thumb.getWebView()) != null);
		assertTrue(loaded(banner.getWebView()).startsWith(base + "?banner_type=4&"));
		assertTrue(loaded(thumb.getWebView()).startsWith(base + "?banner_type=5&"));
		for (int round = 0; round < 2; round++) { // each focus loss blanks the pages, each gain reloads them
			banner.onWindowFocusChanged(false);
			thumb.onWindowFocusChanged(false);
			assertEquals("about:blank", loaded(banner.getWebView()));
			assertEquals("about:blank", loaded(thumb.getWebView()));
			banner.onWindowFocusChanged(true);
			thumb.onWindowFocusChanged(true);
			assertTrue(loaded(banner.getWebView()).startsWith(base + "?banner_type=4&"));
			assertTrue(loaded(thumb.getWebView()).startsWith(base + "?banner_type=5&"));
		}
		banner.adClose();
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals("about:blank", loaded(banner.getWebView()));
	}

	@Test
	public void linksGoWhereTheirKindSays() throws Exception {
		WebView view = new WebView(activity);
		AdParamInfo info = AdParamInfo.getInstance();
		AdBrowser.isShowing = false;

		assertFalse(info.doUrlProcess(view, base + "?banner_type=4&page=2", false));
		assertEquals(base + "?banner_type=4&page=2", loaded(view));
		assertFalse(info.doUrlProcess(view, "http://shop.example/item", false));
		assertNull(app().getNextStartedActivity());

		assertTrue(info.doUrlProcess(view, "http://shop.example/item", true));
		Intent browser = app().getNextStartedActivity();
		assertEquals(AdBrowser.class.getName(), browser.getComponent().getClassName());
		assertEquals("http://shop.example/item", browser.getStringExtra("url"));
		assertTrue(info.doUrlProcess(view, "https://shop.example/other", true));
		assertNull(app().getNextStartedActivity()); // one browser at a time
		ActivityController<AdBrowser> shown = Robolectric.buildActivity(AdBrowser.class, browser).setup();
		assertEquals("http://shop.example/item", loaded(firstWebView(shown.get())));
		shown.pause().stop().destroy();
		assertFalse(AdBrowser.isShowing);

		assertTrue(info.doUrlProcess(view, "market://details?id=com.example.game", true));
		assertEquals("market://details?id=com.example.game", app().getNextStartedActivity().getDataString());
		assertTrue(info.doUrlProcess(view, "tel:0123", true));
		assertEquals(Intent.ACTION_VIEW, app().peekNextStartedActivity().getAction());
		assertEquals("tel:0123", app().getNextStartedActivity().getDataString());
		app().checkActivities(true); // a device with no mail app
		assertTrue(info.doUrlProcess(view, "mailto:someone@example.com", true));
		app().checkActivities(false);
		String app = "intent://open#Intent;scheme=game;package=com.example.absent;";
		assertTrue(info.doUrlProcess(view, app + "S.browser_fallback_url=http%3A%2F%2Ffallback.example;end", true));
		assertEquals("http://fallback.example", app().getNextStartedActivity().getDataString());
		assertTrue(info.doUrlProcess(view, app + "end", true));
		assertEquals("market://details?id=com.example.absent", app().getNextStartedActivity().getDataString());
	}

	private static WebView firstWebView(Activity a) {
		View root = a.getWindow().getDecorView();
		java.util.ArrayDeque<View> todo = new java.util.ArrayDeque<>(List.of(root));
		while (!todo.isEmpty()) {
			View v = todo.poll();
			if (v instanceof WebView) return (WebView) v;
			if (v instanceof android.view.ViewGroup)
				for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) todo.add(((android.view.ViewGroup) v).getChildAt(i));
		}
		return null;
	}

	@Test
	public void customParamsAreSavedAndReadBack() {
		AdParamInfo info = AdParamInfo.getInstance();
		info.addAdParam(activity, " campaign ", " spring ");
		info.addAdParam(activity, " ", "ignored");
		info.addAdParam(activity, "empty", null);
		HashMap<String, String> read = info.getAddParamHashMap(activity);
		assertEquals("spring", read.get("campaign"));
		assertEquals("", read.get("empty"));
		assertEquals(2, read.size());
		assertTrue(info.getAddParamSt(activity).contains("&campaign=spring"));
		assertTrue(info.getAddParamForIns(activity).contains("&gaid=") && info.getAddParamForIns(activity).endsWith(info.getAddParamSt(activity)));
	}
}
