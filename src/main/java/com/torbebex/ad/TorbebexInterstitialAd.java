/*
 * Fetches an interstitial ad's HTML from an ad server on a background thread and starts
 * TorbebexInterstitialAdActivity to display it. Most state is static and shared with that
 * activity: interstitialState gates loadAd, requestData carries the fetched HTML, isShow marks a
 * response waiting to be shown, and the listener fields are read by the activity as well. The
 * expected order is to set the inventory and publisher ids, call loadAd, wait for OnAdLoaded, then
 * call showAd. Each callback is posted through updateHandler, so it runs on the thread that
 * constructed the instance.
 */
package com.torbebex.ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.torbebex.ad.TorbebexAdView.OnAdClickedListener;
import com.torbebex.ad.TorbebexAdView.OnAdClosedListener;
import com.torbebex.ad.TorbebexAdView.OnAdFailedListener;
import com.torbebex.ad.TorbebexAdView.OnAdLoadedListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public final class TorbebexInterstitialAd {
	/**
	 * READY lets loadAd start a request. LOADING is set when a request starts and is kept after a
	 * successful load. ACTIVE is set while the display activity is being started.
	 */
	enum InterstitialState {
		READY, LOADING, ACTIVE
	};

	private static final String adTpmnUrl = "http://ad.adserver.example/adRequestInterstitialAd";
	public final static int SOCKET_TIMEOUT = 10 * 1000;
	public final static int CONNECTION_TIMEOUT = 10 * 1000;
	private final static String tag = "InterstitialAd";

	public static OnAdLoadedListener adLoadListener;
	public static OnAdFailedListener adFailedListener;
	public static OnAdClosedListener adClosedListener;
	public static OnAdClickedListener adClickedListener;

	/**
	 * The display activity's onDestroy sets this back to READY, which is what frees a new load
	 * after an ad has been shown.
	 */
	public static InterstitialState interstitialState = InterstitialState.READY;

	/**
	 * Holds the body of the last HTTP 200 response, with '\n' after each line. The display
	 * activity loads it as its page.
	 */
	public static String requestData = "";
	public static boolean isFullSize = true;
	public static boolean useCache = true;

	private final Activity activity;
	private String inventoryId = "";
	private String publisherId = "";
	private String userId = "";
	private String userAgent = "";
	public static long lastTimes = 0;
	/**
	 * Set when a response arrives. showAd clears it, so each loaded response starts the activity
	 * at most once.
	 */
	public static boolean isShow = false;
	/**
	 * A Handler built without a Looper binds to the constructing thread, so this object must be
	 * created on a Looper thread. All listener callbacks run there.
	 */
	private final Handler updateHandler = new Handler();

	/**
	 * Filled from TorbebexUtils.getParams on the first load and reused by later loads of the same
	 * instance.
	 */
	private Map<String, Object> adParams = null;

	public TorbebexInterstitialAd(Activity activity) {
		this(activity, null);
	}

	/**
	 * Sets the static size and cache flags back to true, so a setFullSize(false) made before
	 * construction is lost. If reading the user agent fails, the request goes out with an empty
	 * User-Agent header.
	 */
	public TorbebexInterstitialAd(Activity activity, String secureLevel) {
		this.activity = activity;
		isFullSize = true;
		useCache = true;
		try {
			userAgent = TorbebexUtils.getUserAgent(activity);
		} catch (Exception e) {
		}
	}

	public String getInventoryId() {
		return inventoryId;
	}

	public void setInventoryId(String inventoryId) {
		this.inventoryId = inventoryId;
	}

	public String getPublisherId() {
		return publisherId;
	}

	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
	}

	public void setOnAdLoadedListener(OnAdLoadedListener listener) {
		adLoadListener = listener;
	}

	public void setOnAdFailedListener(OnAdFailedListener listener) {
		adFailedListener = listener;
	}

	public void setOnAdClosedListener(OnAdClosedListener listener) {
		adClosedListener = listener;
	}

	public void setOnAdClickedListener(OnAdClickedListener listener) {
		adClickedListener = listener;
	}

	public synchronized void loadAd() {
		if (!isReady()) {
			return;
		}

		// Marking LOADING before the thread starts makes a second loadAd call return at the
		// isReady check until this request ends.
		interstitialState = InterstitialState.LOADING;

		Thread adThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// When TorbebexUtils.NVL flags either id, no request is sent; the failure is
				// reported and the state is reset on the handler thread.
				if (TorbebexUtils.NVL(inventoryId) || TorbebexUtils.NVL(publisherId)) {
					updateHandler.post(new Runnable() {
						@Override
						public void run() {
							notifyAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_INVALIDAD, "Check Your InventoryId or PublisherID!");
							interstitialState = InterstitialState.READY;
						}
					});
					return;
				}

				// Parameters are concatenated without encoding except the device model. For
				// example, ids "abc" and "xyz" give "...?ii=abc&pi=xyz&close_yn=Y&locale=...".
				String url = TorbebexUtils.toServer(adTpmnUrl) + "?ii=" + inventoryId;
				url += "&pi=" + publisherId;
				url += "&close_yn=Y";
				url += "&locale=" + TorbebexUtils.getLanguage(activity);

				if (adParams == null)
					adParams = TorbebexUtils.getParams(activity);
				// If a key is absent and the map returns null, the text "null" is appended. Any
				// exception is swallowed, so the request still goes out.
				try {
					url += "&googleadid=" + adParams.get("androidId");
					url += "&googlednt=" + adParams.get("limitTracking");
				} catch (Exception e) {
				}

				url += "&os=android";
				url += "&api=" + TorbebexUtils.apiVersion;

				if (isFullSize) {
					url += "&size=320x480";
				} else {
					url += "&size=300x250";
				}

				try {
					String thisVersion = android.os.Build.VERSION.RELEASE;
					url += "&os_version=" + thisVersion;
					url += "&device_model=" + URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
				} catch (Exception e) {
				}
				// This gives each request a different URL. Double.toString uses exponent form from
				// 10^7 upward, so 12345678.9 is appended as "1.23456789E7".
				url += "&rand=" + (Math.random() * 100000000);
				url += "&uid=" + TorbebexUtils.nvl(userId, "");
				url += "&connect_type=" + TorbebexUtils.getConntectType(activity);

				url += "&package_name=" + adParams.get("packageName");
				url += "&version_code=" + adParams.get("versionCode");
				url += "&version_name=" + adParams.get("versionName");
				
				try {
					URL connectUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(CONNECTION_TIMEOUT);
					conn.setReadTimeout(SOCKET_TIMEOUT);

					conn.setRequestProperty("User-Agent", userAgent);

					// getResponseCode sends the request. Connect and read are each limited to 10
					// seconds.
					int responseCode = conn.getResponseCode();
					
					if (responseCode == HttpURLConnection.HTTP_OK) {
						StringBuilder data = new StringBuilder();
						BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						for (String line; (line = reader.readLine()) != null;) {
							data.append(line).append('\n');
						}
						reader.close();
						requestData = data.toString();
						
						// StringBuilder.toString never returns null, so even an empty body is
						// reported as loaded.
						if (requestData != null) {
							isShow = true;
							updateHandler.post(new Runnable() {
								@Override
								public void run() {
									notifyAdLoaded();
								}
							});
						}

						// Returns with the state still LOADING. Later loadAd calls are ignored
						// until showAd fails or the display activity is destroyed.
						return;
					} else {
						updateHandler.post(new Runnable() {
							@Override
							public void run() {
								notifyAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_HTTPFAILED, "AD_DOWNLOAD_ERROR_HTTPFAILED1");
							}
						});
					}

					// A non-200 response resets the state so that a retry can start.
					interstitialState = InterstitialState.READY;
				} catch (Exception e) {
					updateHandler.post(new Runnable() {
						@Override
						public void run() {
							notifyAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_HTTPFAILED, "AD_DOWNLOAD_ERROR_HTTPFAILED2");
						}
					});
					interstitialState = InterstitialState.READY;
				}
			}
		});
		adThread.start();
	}

	/**
	 * With no waiting response, the NOTREADY failure is posted. The state is reset to READY at
	 * once, not in the posted runnable.
	 */
	public synchronized void showAd() {
		if (isShow) {
			isShow = false;
			
			updateHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						interstitialState = InterstitialState.ACTIVE;
	
						Intent intent = new Intent(activity, TorbebexInterstitialAdActivity.class);
						// NEW_TASK allows the start outside a normal task stack. REORDER_TO_FRONT
						// brings an existing instance of the ad activity forward instead of
						// stacking another.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						activity.startActivity(intent);
					} catch (Exception e) {
						notifyAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_HTTPFAILED, "AD_DOWNLOAD_ERROR_HTTPFAILED3");
						interstitialState = InterstitialState.READY;
					}
				}
			});
		} else {
			updateHandler.post(new Runnable() {
				@Override
				public void run() {
					notifyAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_NOTREADY, "AD_DOWNLOAD_ERROR_NOTREADY");
				}
			});
			interstitialState = InterstitialState.READY;
		}
	}

	public boolean isReady() {
		return interstitialState == InterstitialState.READY;
	}

	/**
	 * Does nothing when no listener is set, which also holds for notifyAdLoaded.
	 */
	private void notifyAdFailed(TorbebexAdError error, String message) {
		if (adFailedListener != null) {
			adFailedListener.OnAdFailed(error, message);
		}
	}

	private void notifyAdLoaded() {
		if (adLoadListener != null) {
			adLoadListener.OnAdLoaded();
		}
	}

	public boolean isUseCache() {
		return useCache;
	}

	public void setUseCache(boolean useCache) {
		TorbebexInterstitialAd.useCache = useCache;
	}

	/**
	 * Static: the value applies to every instance, the next request's size parameter, and the
	 * activity's layout.
	 */
	public static boolean isFullSize() {
		return isFullSize;
	}

	public static void setFullSize(boolean isFullSize) {
		TorbebexInterstitialAd.isFullSize = isFullSize;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
