package com.torbebex.ad;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebSettings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 광고 요청에 쓰는 공통 함수: 기기/앱 정보, 언어, 통신 종류, 권한, 서버 주소
 */
public class TorbebexUtils {
	/**
	 * Read once, when the class is first loaded.
	 */
	public static String apiVersion = TorbebexAdException.adException().getVersion();

	/**
	 * 광고 서버 (예: "http://127.0.0.1:8080"). null 이면 각 URL 의 원래 호스트로 요청한다.
	 */
	public static String adServer = System.getProperty("torbebex.adServer");

	/**
	 * url 의 scheme 과 host 를 adServer 로 바꾼다. 경로는 그대로.
	 */
	public static String toServer(String url) {
		// With adServer unset the url is returned untouched.
		if (adServer == null) return url;
		return adServer + url.substring(url.indexOf('/', url.indexOf("//") + 2));
	}

	public static String getUserAgent(Context context) {
		return WebSettings.getDefaultUserAgent(context);
	}

	/**
	 * null 이거나 공백뿐이면 true
	 */
	public static boolean NVL(String value) {
		// trim() drops spaces and control characters, so "  " counts as empty.
		return value == null || value.trim().length() == 0;
	}

	public static String nvl(String value, String defaultValue) {
		// Only null takes the default; an empty string comes back as is.
		return value == null ? defaultValue : value;
	}

	/**
	 * 광고아이디(androidId), 추적제한(limitTracking), packageName, versionCode, versionName.
	 * 광고아이디 조회가 막히므로 UI 쓰레드에서 부르지 않는다. 광고아이디를 얻지 못하면 빈 값.
	 */
	public static Map<String, Object> getParams(Context context) {
		Map<String, Object> params = new HashMap<String, Object>();
		// Defaults go in first, so both keys are there even when the advertising id call fails.
		params.put("androidId", "");
		params.put("limitTracking", false);
		try {
			AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
			params.put("androidId", info.getId());
			params.put("limitTracking", info.isLimitAdTrackingEnabled());
		} catch (Exception e) {
			TorbebexLogger.createLog(TorbebexLogger.LogLevels.Debug, "TorbebexUtils", "no advertising id", e.toString());
		}
		params.put("packageName", context.getPackageName());
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			params.put("versionCode", info.versionCode);
			params.put("versionName", info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// Both version keys are still present when the package cannot be found.
			params.put("versionCode", 0);
			params.put("versionName", "");
		}
		return params;
	}

	public static String getLanguage(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		return locale.getLanguage();
	}

	/**
	 * wifi, mobile 또는 none
	 */
	public static String getConntectType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing manager is treated like having no network.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) return "none";
		// Any connected type other than Wi-Fi, ethernet included, is reported as mobile.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	public static boolean checkSelfPermission(String permission, Context context) {
		// This also passes when only the calling process holds the permission, not just this app.
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
