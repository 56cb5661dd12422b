/*
 * Shows TorbebexInterstitialAd.requestData in a WebView centred in a full-screen layout: 320x480
 * dp on opaque black, or 300x250 dp on translucent black when isFullSize is false. Navigations to
 * http or market URLs, and any window the page opens, go to doOpenUrl, which reports a click and
 * hands the URL to another app. The page closes the ad by calling tpmn_android.setClose from
 * script; the back key does the same, and both notify adClosedListener. onDestroy removes and
 * destroys the WebView and sets the shared state back to READY, so that another ad can be loaded.
 */
package com.torbebex.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebView.WebViewTransport;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class TorbebexInterstitialAdActivity extends Activity {
	private RelativeLayout mLayout;
	private WebView mWebView;
	private boolean bDebug = false;
	private WebSettings webSettings;
	
	/**
	 * These are filled by reflection only on SDK versions below 11. When they stay null, setLayer
	 * does nothing.
	 */
	private static Method mWebView_SetLayerType = null;
	private static Field mWebView_LAYER_TYPE_SOFTWARE = null;
	
	static{
		if (Build.VERSION.SDK_INT < 11) {
			initCompatibility();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mLayout = new RelativeLayout(this);

		// Sizes are in dp converted to pixels: at density 2.0, 320x480 becomes 640x960.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(getDensityPixcel(320), getDensityPixcel(480));
		if(!TorbebexInterstitialAd.isFullSize){
			p.width = getDensityPixcel(300);
			p.height = getDensityPixcel(250);
			// ARGB with alpha 0x7f, so the app behind shows through around the smaller ad.
			mLayout.setBackgroundColor(0x7f000000);
		}else{
			mLayout.setBackgroundColor(0xFF000000);
		}

		setContentView(mLayout,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		mWebView = createWebView(this);

		// Centres the WebView in the full-screen layout.
		p.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
	    try{
		    if (android.os.Build.VERSION.SDK_INT < 11){
		    	mLayout.setLayerType(1, null);
			    mWebView.setLayerType(1, null);
		    }
	    }catch(Exception ex){
	    }

	    if(bDebug) {
	    	try{
	    		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		    }catch(Exception ex){
		    }
	    }
	    
	    mLayout.addView(mWebView, p);

		// The WebView stays hidden until onPageFinished, so a partly rendered page is not shown.
		mWebView.setVisibility(View.INVISIBLE);
		// The base URL gives relative links and scripts in the stored HTML the ad server as their
		// origin.
		mWebView.loadDataWithBaseURL("http://ad.adserver.example", TorbebexInterstitialAd.requestData, "text/html", "utf-8", null);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi", "JavascriptInterface" })
	private WebView createWebView(Context context) {
		// Drawing is skipped while the view has zero width or height.
		WebView webView = new WebView(context) {
			@Override
			public void draw(Canvas lablas) {
				if(getWidth() > 0 && getHeight() > 0){
					super.draw(lablas);
				}
			}
		};

		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportMultipleWindows(true);
		if (Build.VERSION.SDK_INT >= 7)
			webSettings.setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= 17) {
			webSettings.setMediaPlaybackRequiresUserGesture(false);
		}
		if( Build.VERSION.SDK_INT >= 19 ) {
	    	// Remote WebView debugging is enabled only for debuggable builds.
	    	if( (this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}
		if (Build.VERSION.SDK_INT < 11)
			setLayer(webView);
				
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		if (TorbebexInterstitialAd.useCache) {
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); 
			webView.setDrawingCacheEnabled(true);
			webSettings.setAppCacheEnabled(true);
		} else {
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); 
			webView.clearCache(true);
			webView.setDrawingCacheEnabled(false);
			webSettings.setAppCacheEnabled(false);
		}

		// The page sees the bridge as window.tpmn_android, and only its @JavascriptInterface
		// method setClose is callable.
		webView.addJavascriptInterface(new InterstitialAdAndroidBridge(TorbebexInterstitialAdActivity.this), "tpmn_android");
		webView.setBackgroundColor(0xFF000000);
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The prefix "http" also covers https. These URLs are opened outside and never
				// loaded in the ad view; other schemes get default handling.
				if (url.startsWith("http") || url.startsWith("market")) {
					doOpenUrl(url);
					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				// A load error reports a failure and tears down through onDestroy, which also
				// resets the state and finishes the activity.
				if (TorbebexInterstitialAd.adFailedListener != null) {
					TorbebexInterstitialAd.adFailedListener.OnAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_HTTPFAILED, "AD_DOWNLOAD_ERROR_HTTPFAILED");
				}
				onDestroy();
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				view.setVisibility(View.VISIBLE);
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				// For window.open or target=_blank, a new WebView is handed back through
				// WebViewTransport. It is never added to the layout, and its first navigation is
				// passed to doOpenUrl, so the link opens in another app.
				final WebView newWebView = new WebView(view.getContext());

				newWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {	
						doOpenUrl(url);
						return true;
					}
				});

				newWebView.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onConsoleMessage(String message, int lineNumber, String sourceID) {
					}
				});

				// when event 'onCreateWindow' of parent WebView occurs,
				// place it to the newly created WebView.
				WebViewTransport transport = (WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				resultMsg.sendToTarget();

				return true;
			}
		
			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			}
		});

		webView.setVerticalScrollBarEnabled(false); 
		webView.setHorizontalScrollBarEnabled(false);
		
		return webView;
	}

	@SuppressLint("NewApi")
	private void doOpenUrl(String url) {
		// The click is reported before the intent is built, so it counts even when no app can open
		// the URL. Start failures are swallowed.
		if (TorbebexInterstitialAd.adClickedListener != null) TorbebexInterstitialAd.adClickedListener.OnAdClicked();
		
		Intent intent;
		try {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// getBrowser returns an empty string when nothing matches. The intent is then left
			// unpinned, and the system picks the handler.
			String browserPico = getBrowser(url);
			if(!browserPico.equals(""))
				intent.setPackage(browserPico);
			
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * Takes the first public method named setLayerType and the LAYER_TYPE_SOFTWARE constant. If
	 * either lookup fails, the fields stay null.
	 */
	private static void initCompatibility() {
		try {
			for (Method m : WebView.class.getMethods()) {
				if (m.getName().equals("setLayerType")) {
					mWebView_SetLayerType = m;
					break;
				}
			}
			mWebView_LAYER_TYPE_SOFTWARE = WebView.class.getField("LAYER_TYPE_SOFTWARE");
		} catch (SecurityException e) {
		} catch (NoSuchFieldException e) {
		}
	}

	private static void setLayer(WebView webView) {
		try {
			if (mWebView_SetLayerType != null && mWebView_LAYER_TYPE_SOFTWARE != null) {
				// getInt on a static field ignores its argument. Passing null as the second
				// argument fills the Paint parameter of setLayerType.
				mWebView_SetLayerType.invoke(webView,
						new Object[] { mWebView_LAYER_TYPE_SOFTWARE.getInt(WebView.class) , null });
			}
		} catch (Exception e) {
		}
	}
	
	private int getDensityPixcel(int value) {
		// The cast truncates: 300 dp at density 1.33 gives 399 px.
		return (int)(value * getResources().getDisplayMetrics().density);
	}
	
	@Override
	public void finish() {
		super.finish();

		// Turns off the exit transition so the ad disappears at once.
		overridePendingTransition(0, 0);
	}
	
	private void endAnimation(){
		if (TorbebexInterstitialAd.adClosedListener != null) TorbebexInterstitialAd.adClosedListener.OnAdClosed();
	
		// Closing goes through onDestroy directly, which destroys the WebView and then finishes
		// the activity.
		onDestroy();
	}

	@Override
	public void onBackPressed() { 
		endAnimation();
	}
	
	@Override
	protected void onDestroy() {
		try {
			if (mWebView != null) {
				// The WebView is taken out of its parent before destroy, and the state is reset
				// even when there is no WebView.
				ViewGroup parent = (ViewGroup)mWebView.getParent();
				if (parent != null)
					parent.removeView(mWebView);
				mWebView.removeAllViews();
				mWebView.destroy();
			}
			
			TorbebexInterstitialAd.interstitialState = TorbebexInterstitialAd.InterstitialState.READY;
		} catch (Exception e) {
		}

		super.onDestroy();
		// Needed because endAnimation and onReceivedError call onDestroy themselves rather than
		// finish.
		this.finish();
	}
	
	public class InterstitialAdAndroidBridge {
		private final Handler handler = new Handler();
		private final TorbebexInterstitialAdActivity iadActivity;

		public InterstitialAdAndroidBridge(TorbebexInterstitialAdActivity activity) {
			iadActivity = activity;
		}

		/**
		 * Script calls arrive on a WebView thread, so the close is posted to a Handler made on the
		 * activity's thread, which the bridge is built on inside onCreate.
		 */
		@JavascriptInterface
		public void setClose(String str) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					endAnimation();
				}
			});
		}
	}
	
	/**
	 * Finds the package of the first activity the PackageManager lists for a VIEW + BROWSABLE
	 * intent on the URL. This is the store app for a market URL and a browser for http.
	 */
	public String getBrowser(String url){
		String pkgName = "";
		PackageManager pm = getPackageManager();
		Uri uri = Uri.parse(url);
	    Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_VIEW);
	    intent.addCategory(Intent.CATEGORY_BROWSABLE);
	    intent.setData(uri);

	    List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
	    
	    if (activities.size() > 0) {
		    Iterator<ResolveInfo> iterator = activities.iterator();
	        ResolveInfo info = iterator.hasNext() ? iterator.next() : null;
	        		
	        if (info != null) {
	      	  ActivityInfo actInfo = info.activityInfo;
	      	  ApplicationInfo appInfo = actInfo.applicationInfo;
	      	  pkgName = appInfo.packageName;
	        }
	    }
		return pkgName;
	}
}
