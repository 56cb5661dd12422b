/*
 * Gathers device and app details into ad request query strings, stores extra key/value maps in
 * SharedPreferences, and decides what to do with links clicked in ad WebViews, as one shared
 * instance. The three maps are cached in fields and loaded on demand from the PRE_KEY preferences,
 * where each is saved as a Base64 string of a Java-serialized HashMap. setAdId fetches the
 * advertising id once on AdThread's background thread, and the query builders read it through
 * getAdId. doUrlProcess reloads base-URL pages in place, skips other links that no touch caused,
 * and otherwise hands them to apps, the store or AdBrowser.
 */
package com.ixdetro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import com.android.comviewer.JobBp;
import com.android.comviewer.JobOf;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AdParamInfo {

	/**
	 * Created on the first call and then kept for the life of the process.
	 */
	public static AdParamInfo getInstance() {
		if (inf == null) {
			inf = new AdParamInfo();
		}
		return inf;
	}

	private static AdParamInfo inf = null;

	/**
	 * Name of the SharedPreferences file that holds all three maps; mode 0 is MODE_PRIVATE.
	 */
	public static final String PRE_KEY = "__comadviewpre";

	/**
	 * Gates both cslog overloads; while false nothing is logged.
	 */
	public static boolean isDebug = false;

	/**
	 * Empty until setAdId runs; holds "not_available" if the lookup failed.
	 */
	private String adid = "";

	private HashMap<String, String> addparam = null;
	private HashMap<String, String> outfullparam = null;
	private HashMap<String, String> offfullparam = null;

	private AdParamInfo() {

	}

	/* DEBUG LOG */
	public static void cslog(String tag, String sLog) {
		if (isDebug) {
			Log.i("IXDETRO", tag + "||" + sLog);
		}
	}

	/* DEBUG LOG */
	public static void cslog(String sLog) {

		if (isDebug) {
			Log.i("IXDETRO", sLog);
		}
	}

	/**
	 * Loads the stored map first so earlier entries survive, stores the trimmed pair, with a null
	 * value as "", and saves the whole map again with apply, which writes asynchronously; a null
	 * or blank key changes nothing.
	 */
	public void addAdParam(Context context, String key, String value) {
		if (key == null || key.trim().equals("")) {
			return;
		}

		if (addparam == null) {
			addparam = getAddParamHashMap(context);
		}
		if (value == null) {
			value = "";
		}

		addparam.put(key.trim(), value.trim());

		SharedPreferences settings = context.getSharedPreferences(PRE_KEY, 0);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("addparammap", getStringFromObject(addparam));
		editor.apply();
	}

	/**
	 * Replaces the cached map with target, hour and kind from par and saves it; a null par leaves
	 * both cache and storage unchanged.
	 */
	public void setOutFullParam(Context context, JobOf par) {
		if (par == null)
			return;

		outfullparam = new HashMap<String, String>();
		outfullparam.put("target", par.getTarget());
		outfullparam.put("hour", par.gethour());
		outfullparam.put("kind", par.getKind());

		SharedPreferences settings = context.getSharedPreferences(PRE_KEY, 0);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("outfull", getStringFromObject(outfullparam));
		editor.apply();
	}

	/**
	 * Reads storage only on the first call; missing or unreadable data gives an empty map. The
	 * cached map itself is returned, so caller edits change it in memory but are not saved.
	 */
	public HashMap<String, String> getOutFullParam(Context context) {
		if (outfullparam == null) {
			String tmphash = context.getSharedPreferences(PRE_KEY, 0).getString("outfull", null);
			if (tmphash != null) {
				outfullparam = (HashMap<String, String>) getObjectFromString(tmphash);
			}
			if (outfullparam == null) {
				outfullparam = new HashMap<String, String>();
			}
		}
		return outfullparam;
	}

	/**
	 * Like setOutFullParam, but only target and hour are kept.
	 */
	public void setOffFullParam(Context context, JobBp par) {
		if (par == null)
			return;

		offfullparam = new HashMap<String, String>();
		offfullparam.put("target", par.getTarget());
		offfullparam.put("hour", par.gethour());

		SharedPreferences settings = context.getSharedPreferences(PRE_KEY, 0);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("offfull", getStringFromObject(offfullparam));
		editor.apply();
	}

	public HashMap<String, String> getOffFullParam(Context context) {
		if (offfullparam == null) {
			String tmphash = context.getSharedPreferences(PRE_KEY, 0).getString("offfull", null);
			if (tmphash != null) {
				offfullparam = (HashMap<String, String>) getObjectFromString(tmphash);
			}
			if (offfullparam == null) {
				offfullparam = new HashMap<String, String>();
			}
		}
		return offfullparam;
	}

	/**
	 * Always rereads storage and replaces the cached addparam field with what it finds, or with a
	 * new empty map.
	 */
	public HashMap<String, String> getAddParamHashMap(Context context) {
		String tmphash = context.getSharedPreferences(PRE_KEY, 0).getString("addparammap", null);
		if (tmphash != null) {
			addparam = (HashMap<String, String>) getObjectFromString(tmphash);
		}

		if (addparam == null) {
			addparam = new HashMap<String, String>();
		}

		return addparam;
	}

	/**
	 * Returns null if serialization throws; Base64.DEFAULT inserts line breaks, which
	 * Base64.decode accepts when reading back.
	 */
	public String getStringFromObject(Object obj) {
		String s = null;

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(out);
			os.writeObject(obj);
			byte[] tmparr = out.toByteArray();
			s = new String(Base64.encode(tmparr, Base64.DEFAULT));
		} catch (Exception e) {
		}

		return s;
	}

	public Object getObjectFromString(String str) {
		Object o = null;
		// Base64.decode is outside the try, so text that is not valid Base64 throws
		// IllegalArgumentException to the caller.
		byte[] tmpbytes = Base64.decode(str, Base64.DEFAULT);
		if (tmpbytes == null || tmpbytes.length == 0)
			return o;

		try {
			ByteArrayInputStream in = new ByteArrayInputStream(tmpbytes);
			ObjectInputStream is = new ObjectInputStream(in);
			o = is.readObject();
		} catch (Exception e) {
		}

		return o;
	}

	/**
	 * Each value is URL-encoded and each pair starts with '&', so the caller must supply the '?'
	 * part; for example, model "Pixel 5" gives "&dmo=Pixel+5".
	 */
	public String getAddParamString(Context context) {

		String param = "";
		param += "&dmo=" + URLEncoder.encode(getInstance().getDmo());
		param += "&osV=" + URLEncoder.encode(getInstance().getOsV() + "");
		param += "&ctype=" + URLEncoder.encode(getInstance().getNetworkType(context));

		// Advertizement Id
		param += "&ggadid=" + URLEncoder.encode(getInstance().getAdId());

		param += "&package=" + URLEncoder.encode(getInstance().getPackageName(context));
		param += "&adb=" + URLEncoder.encode(getInstance().getIsAdb(context) + "");

		return param;
	}

	/**
	 * Sends the same device fields under other names, then appends the stored extra pairs, which
	 * are not URL-encoded.
	 */
	public String getAddParamForIns(Context context) {

		String param = "";
		// &dmo=AOSP%20on%20maguro&osV=22&ctype=WIFI
		param += "&dmo=" + URLEncoder.encode(getInstance().getDmo());
		param += "&osV=" + URLEncoder.encode(getInstance().getOsV() + "");
		param += "&ctype=" + URLEncoder.encode(getInstance().getNetworkType(context));

		// Advertizement Id
		param += "&gaid=" + URLEncoder.encode(getInstance().getAdId());

		param += "&pkgcode=" + URLEncoder.encode(getInstance().getPackageName(context));
		param += "&adb=" + URLEncoder.encode(getInstance().getIsAdb(context) + "");

		String adparams = getAddParamSt(context);
		if (adparams != null) {
			param += adparams;
		}

		return param;
	}

	/**
	 * Builds "&key=value" for each stored pair in HashMap order, which is unspecified; for example
	 * {src=a} gives "&src=a". An empty map gives null, not "".
	 */
	public String getAddParamSt(Context context) {
		String s = null;
		StringBuffer result = new StringBuffer();

		if (addparam == null) {
			addparam = getAddParamHashMap(context);
		}

		if (addparam.size() != 0) {
			Set<String> set = addparam.keySet();
			Iterator<String> ite = set.iterator();
			while (ite.hasNext()) {
				String key = ite.next();
				String value = addparam.get(key);
				if (key != null && value != null) {
					result.append("&" + key + "=" + value);
				}
			}
			if (result.length() != 0) {
				s = result.toString();
			}
		}

		return s;
	}

	private String __defaultBrowserpkg = null;
	private String __backBrowser =null ;

	public String getDeaultBrowser(Context context) {
		if (__defaultBrowserpkg == null) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
			ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(browserIntent,
					PackageManager.MATCH_DEFAULT_ONLY);
			__defaultBrowserpkg = resolveInfo.activityInfo.packageName;
		}

		return __defaultBrowserpkg;
	}
	
	
	/**
	 * Returns the default browser package, or the Samsung browser package
	 * (empty if not installed) when the default browser is Chrome.
	 */
	public String getBackBrowser(Context context){
		
		// Only null starts a lookup, so an empty result from getBrowserNotChrome is cached too.
		if(__backBrowser == null){
			__backBrowser = getDeaultBrowser(context);
			
			if("com.android.chrome".equals(__backBrowser)){
				__backBrowser = getBrowserNotChrome(context);
			}
			
		}
		
		
		return __backBrowser;
	}
	
	private String getBrowserNotChrome(Context context){
		
		String browser = "";
		
		final PackageManager pm = context.getPackageManager();
		// Scans the installed packages visible to this app and returns on the first exact name
		// match.
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		for( PackageInfo pack : packages)
		{
			String packageName = pack.packageName;
	        if("com.sec.android.app.sbrowser".equals(packageName)){
	        	return packageName;
	        }
		}
		
		return browser;
		
	}	

	public boolean isSpecialUrl(String url) {
		return (url.startsWith("vnd:youtube") || url.startsWith("tel:") || url.startsWith("mailto:") || url
				.startsWith("play.google.com/store/apps/details"));
	}

	/**
	 * Checks the branches in order and returns true when the link was taken over. Null URLs,
	 * base-URL pages and links without a touch return false. For example, a touched "tel:123"
	 * opens an ACTION_VIEW intent and returns true.
	 */
	public boolean doUrlProcess(final WebView view, String url, boolean isTouch) {
		boolean rtn = false;
		if (url == null) {
			cslog("URLNULL", "NULL");
		} else if (url.startsWith(getInstance().getBaseUrl())) {
			// Base-URL pages stay in the ad WebView, whether or not the user touched it.
			view.loadUrl(url);
			cslog("BASE LOAD", url);
		} else if (isTouch == false) {
			// Without a touch nothing outside the base URL is opened.
			return false;
		} else if (getInstance().isSpecialUrl(url)) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				view.getContext().startActivity(browserIntent);
			} catch (ActivityNotFoundException e) {
				// no app on the device handles this link
			}
			cslog("Special URL", url);
			rtn = true;
		} else if (url.startsWith("market://")) {
			try {
				Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				if (intent != null) {
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					// Clearing component and selector leaves only an implicit, browsable intent.
					intent.setComponent(null);
					intent.setSelector(null);
					view.getContext().startActivity(intent);
				}
				rtn = true;

			} catch (Exception e) {
				// not handled.
			}
		} else if (url.contains("https://") || url.contains("http://")) {
			// While an AdBrowser is marked as showing, the link is reported as handled but
			// dropped. The flag is set before the start, so a second link that arrives meanwhile
			// is also dropped.
			if(AdBrowser.isShowing){
				rtn = true;
			}else{
				AdBrowser.isShowing = true;
				Intent intent = new Intent(view.getContext(), AdBrowser.class);
				intent.putExtra("url", url);
				view.getContext().startActivity(intent);
				cslog("General URL", url);
				rtn = true;
			}
			
			
		} else if (url.contains("://")) {

			cslog("INTENT", "INTENT LINK Ah~~~~~~!!!!!");

			try {
				// parseUri reads the package and extras such as browser_fallback_url from an
				// intent-scheme URI.
				Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);

				// A package counts as installed only if it has a launch intent, so an app without
				// a launcher activity is treated as missing.
				Intent existPackage = view.getContext().getPackageManager()
						.getLaunchIntentForPackage(intent.getPackage());

				if (existPackage != null) {
					cslog("INTENT", "Huu!! existing package !!! Starting app ...");
					view.getContext().startActivity(intent);
				} else {
					String fallbackUrl = intent.getStringExtra("browser_fallback_url");
					if (fallbackUrl != null) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
						view.getContext().startActivity(browserIntent);
						cslog("Browser Fullback", fallbackUrl);
					} else {
						cslog("INTENT", "Ahah!! does not exist !!!  Go to download app ...");
						// If package is not existed -> go to download app.
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
						view.getContext().startActivity(marketIntent);
					}
				}

				rtn = true;

			} catch (Exception e) {
				// not handled.
			}
		} else {
			// Strings with no "://" and no special prefix are taken over without any action.
			rtn = true;
		}

		return rtn;
	}

	public boolean getIsAdb(Context context) {
		// True only when the ADB_ENABLED setting is 1; a missing setting counts as off.
		return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1;
	}

	public String getAdId() {
		return adid;
	}

	public boolean canGo() {
		// True once any non-blank id is stored, including "not_available".
		return !(adid == null || adid.trim().equals(""));
	}

	public void setAdId(Context context) {
		// Runs only while no id is stored; getAdvertisingIdInfo blocks and throws on the main
		// thread, so callers such as AdThread run it in the background. If the Play services class
		// is absent, forName throws and the catch stores "not_available".
		if (adid == null || adid.trim().equals("")) {
			try {
				Class<?> advertisingIdClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
				if (advertisingIdClass == null) {
					adid = "not_available";
				} else {
					adid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
				}

			} catch (Exception e) {
				adid = "not_available";
			}
		}

	}

	/* The ad page's address; a run or test points it at a server of its own. */
	public static String baseUrl = System.getProperty("ixdetro.baseUrl", "http://ads.example/app.php");

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getPackageName(Context context) {
		if (context == null) {
			return "";
		} else {
			return context.getPackageName();
		}
	}

	public String getIp() {

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					String sAddr = inetAddress.getHostAddress();

					if (!inetAddress.isLoopbackAddress()) {
						{
							if (sAddr.length() <= 15) {
								return sAddr;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		}
		return "";
	}

	public String getOsV() {
		// SDK level as text, for example "22".
		return Build.VERSION.SDK_INT + "";
	}

	public String getDmo() {
		return Build.MODEL;
	}

	/**
	 * Returns WIFI or MOBILE for the active network; any other type, no active network, or an
	 * error gives UNKNOWN.
	 */
	public String getNetworkType(Context context) {
		String type = "UNKNOWN";

		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null) {

				if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
					type = "WIFI";
				} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
					type = "MOBILE";
				}
			}
		} catch (Exception e) {
			type = "UNKNOWN";
		}
		return type;
	}

}
