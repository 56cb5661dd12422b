package com.torbebex.ad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TorbebexTouchIconAdViewTest extends AdTestBase {
	private ViewGroup content;

	/** The newest overlay whose web page contains the text. */
	private ViewGroup overlay(String text) {
		// Walks from the last child back so the overlay added most recently wins when an older one
		// still holds the same page; null when none matches.
		for (int i = content.getChildCount() - 1; i >= 0; i--) {
			WebView w = webView(content.getChildAt(i));
			if (w != null && loadedPage(w).contains(text)) return (ViewGroup) content.getChildAt(i);
		}
		return null;
	}

	/**
	 * The main looper is paused, so delayed posts run only when this moves its clock on; the timed
	 * show and close below depend on it.
	 */
	private void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void tap(View v) {
		// A down and an up at the same point, 10 ms apart, make one complete tap.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	private long adRequests() {
		return server.requests.stream().filter(r -> r.startsWith("/adRequestBannerAdApp?")).count();
	}

	@Test
	public void touchIconShowsCategoryIconAndTapLoadsClosableAd() throws Exception {
		content = activity.findViewById(android.R.id.content);
		TorbebexTouchIconAdView touchIcon = new TorbebexTouchIconAdView(activity);
		touchIcon.setInventoryId("ti1");
		touchIcon.setPublisherId("pub1");
		touchIcon.setAlignOption(TorbebexTouchIconAdView.AlignOption.RIGHTBOTTOM);
		touchIcon.setListener(new TorbebexTouchIconAdViewListener() {
			public void onTouchIconAdLoaded() { events.add("loaded"); }
			public void onTouchIconAdFailed(int code, String msg) { events.add("failed " + code); }
			public void onTouchIconAdClicked() { events.add("clicked"); }
			public void onTouchIconAdClosed() { events.add("closed"); }
		});

		// first run: the categories, then an ad that closes by itself and gives way to the icon
		touchIcon.loadTouchIcon();
		waitFor(() -> events.contains("loaded"));
		// The category request always goes first, and the ad request then names the category it
		// returned.
		assertTrue(server.requests.get(0).startsWith("/adnicategory?"));
		assertTrue(server.requests.get(1).contains("&ni_category=game&"));
		ViewGroup firstAd = overlay("Ad ti1");
		WebView adWeb = webView(firstAd);
		// Reports the ad page as finished, as the WebView would once it loads.
		shadowOf(adWeb).getWebViewClient().onPageFinished(adWeb, null);
		// Still shown after 1 s, gone by 7 s, then the icon follows 500 ms later.
		idle(1000);
		assertEquals(View.VISIBLE, firstAd.getVisibility());
		idle(6000);
		assertEquals(View.GONE, firstAd.getVisibility());
		assertTrue(events.contains("closed"));
		idle(500);
		ViewGroup icon = overlay("/img/game.png");
		assertNotNull(icon);
		waitFor(() -> server.requests.stream().anyMatch(r -> r.equals("/ti/close.png"))); // fetched off the UI thread

		// a tap on the icon loads an ad with a close image; closing it brings the icon back
		events.clear();
		tap(webView(icon));
		waitFor(() -> events.contains("loaded"));
		assertEquals(View.GONE, icon.getVisibility());
		ViewGroup ad = overlay("Ad ti1");
		assertNotSame(firstAd, ad);
		ImageView closeImage = (ImageView) ad.getChildAt(1);
		waitFor(() -> closeImage.getDrawable() != null); // the close image arrives without blocking
		closeImage.performClick();
		assertEquals(View.GONE, ad.getVisibility());
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertEquals(java.util.List.of("loaded", "closed"), events);

		// the page's own close call does the same
		tap(webView(icon));
		// Three ad requests (first run, first tap, this tap) and three events: the two above plus
		// this ad's "loaded".
		waitFor(() -> adRequests() == 3 && events.size() == 3);
		ad = overlay("Ad ti1");
		WebView web = webView(ad);
		shadowOf(web).getWebViewClient().onPageFinished(web, null);
		assertTrue(pageOpens(web, server.url() + "/click?ii=ti1"));
		pageCallsClose(web);
		waitFor(() -> events.size() == 5);
		assertEquals(java.util.List.of("loaded", "closed", "loaded", "clicked", "closed"), events);
		assertEquals(View.VISIBLE, icon.getVisibility());
		// Counts every overlay still under content whose page is the ad, hidden ones included.
		long adOverlays = java.util.stream.IntStream.range(0, content.getChildCount())
				.filter(i -> webView(content.getChildAt(i)) != null && loadedPage(webView(content.getChildAt(i))).contains("Ad ti1")).count();
		assertEquals(1, adOverlays); // each new ad replaces the one before
		touchIcon.destroy();

		// destroyed while the first ad shows: its timed close finds nothing to close
		TorbebexTouchIconHelper.isFirst = true;
		TorbebexTouchIconAdView next = new TorbebexTouchIconAdView(activity);
		next.setInventoryId("ti2");
		next.setPublisherId("pub1");
		next.setListener(new TorbebexTouchIconAdViewListener() {
			public void onTouchIconAdLoaded() { events.add("loaded ti2"); }
			public void onTouchIconAdFailed(int code, String msg) { }
			public void onTouchIconAdClicked() { }
			public void onTouchIconAdClosed() { }
		});
		next.loadTouchIcon();
		waitFor(() -> events.contains("loaded ti2"));
		next.destroy();
		// Runs well past the 7 s by which the first ad closed itself earlier; passing means that
		// timed close did not throw.
		idle(7000);
	}
}
