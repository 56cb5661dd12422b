package com.torbebex.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * TorbebexIconAd 아이콘AD
 * 
 */
public final class TorbebexIconAd {
		
	/**
	 * Static and overwritten by each constructor; if reading it throws, the previous value is
	 * kept.
	 */
	public static String userAgent = "";
	/**
	 * Static, so shared by every instance: set by any successful load and cleared by the next
	 * showAd call on any instance.
	 */
	public static boolean isShow = false;
	
	private static final String tag = "IconAd";	
	private static final String adTpmnUrl = "http://ad.iconad.example/adReqIconAdApp.tpmn";
	
    private static Method mWebView_SetLayerType = null; // compatibility
    private static Field mWebView_LAYER_TYPE_SOFTWARE = null; // compatibility    
	
	private final Activity activity;
	private InterstitialState interstitialState;	
	private boolean useCache;
	private String inventoryId = "";
	private String publisherId = ""; 
	private String userId = "";	
	/**
	 * Bound to the thread that builds this object, which must have a Looper; load and fail
	 * callbacks run on that thread.
	 */
	private final Handler updateHandler = new Handler();
	private WebView mWebView;
	private WebSettings webSettings;	
	private RelativeLayout mLayout;
	private String requestData = "";
	private TorbebexAdView.OnAdLoadedListener adLoadListener;
	private TorbebexAdView.OnAdFailedListener adFailedListener;
	private TorbebexAdView.OnAdClosedListener adClosedListener;
	private TorbebexAdView.OnAdClickedListener adClickedListener;  
	private Map<String, Object> adParams = null;
	
	private int leftMargins = 0;
	private int bottomMargins = 80;
	
    static {
    	initCompatibility();
    }
	
    /**
     * WebView의 setLayerType 메서드와 LAYER_TYPE_SOFTWARE 상수를 리플렉션으로 찾는다
     */
    private static void initCompatibility() {
    	try
    	{
	        // getMethods includes inherited public methods; the first one named setLayerType is
	        // taken. If the field lookup fails, the field stays null and setLayer does nothing.
	        for (Method m : WebView.class.getMethods()) {
	            if (m.getName().equals("setLayerType")) {
	            	mWebView_SetLayerType = m;
	            	break;
	            }
	        }
	        mWebView_LAYER_TYPE_SOFTWARE = WebView.class.getField("LAYER_TYPE_SOFTWARE");
    	}
    	catch (SecurityException e) {}
        catch (NoSuchFieldException e) {}
    }
    
    /**
     * webkit의 최적화 진행 (소프트웨어 레이어 설정)
     * @param webView
     *   WebView
     */
    private static void setLayer(WebView webView)
    {
    	if (mWebView_SetLayerType != null && mWebView_LAYER_TYPE_SOFTWARE != null)
    	{    		
    		try
    		{
    			// LAYER_TYPE_SOFTWARE is static, so the argument to getInt is ignored; the null is
    			// the Paint parameter.
    			mWebView_SetLayerType.invoke(webView, mWebView_LAYER_TYPE_SOFTWARE.getInt(WebView.class), null);
    		}
    		catch (Exception e)
    		{
    		}
    	}
    }
	
	/**
	 * Constructor
	 *
	 * 아이콘AD를 사용하기 위한 생성자로 Activity를 설정한다. 
     *
	 * @param activity
	 *   Activity
	 */   
	public TorbebexIconAd(Activity activity) {
		this(activity, null);
	}	

	/**
	 * Constructor
	 *
	 *아이콘AD를 사용하기 위한 생성자로 Activity를 설정한다. 
	 *
	 * @param activity
	 *   Activity
	 * @param adviewId
	 *   advive Id
	 */   
	public TorbebexIconAd(Activity activity, String adviewId) {
		this.activity = activity;		
		
		this.useCache = true;       
		this.interstitialState = InterstitialState.READY;
		
		try {
			userAgent = TorbebexUtils.getUserAgent(activity);
		} catch (Exception e) {
		}
	}

	/**
	 * Get Inventory ID
	 * 
	 * AD Inventory ID를 반환한다.
     *
	 * @return inventoryId
	 */
	public String getInventoryId() {
		return inventoryId;
	}

	/**
	 * Set Inventory ID
	 * 
	 * 발급 받은 Inventory ID를 셋팅한다.
     *
	 * @param inventoryId
	 */
	public void setInventoryId(String inventoryId) {
		this.inventoryId = inventoryId;
	}	
	
	/**
	 * Get Publisher ID
	 * 
	 * Publisher ID를 반환한다.
     *
	 * @return publisherId
	 */
	public String getPublisherId() {
		return publisherId;
	}
	
	/**
	 * Set Publisher ID
	 * 
	 * 발급 받은 Publisher ID를 셋팅한다.
     *
	 * @param publisherId
	 */
	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
	}	
	
	/**
	 * Get User ID
	 * 
	 * User ID를 반환한다.  
     *
	 * @return userId
	 */
	public String getUserId() {
		return userId;
	}	
	
	/**
	 * Set User ID
	 * 
	 * 광고를 표시할 사용자의 ID를 셋팅한다
     *
	 * @param userId
	 */   
	public void setUserId(String userId) {
		this.userId = userId;
	}	

	/**
	 * Get LeftMargins
	 * 
	 * Left margin 값을 반환한다.  
     *
	 * @return leftMargins
	 */	
	public int getLeftMargins() {
		return leftMargins;
	}	

	/**
	 * Set LeftMargins
	 * 
	 * 왼쪽에서 부터의 여백을 설정  
     *
     * @param leftMargins
	 */	
	public void setLeftMargins(int leftMargins) {
		this.leftMargins = leftMargins;
	}
		
	/**
	 * 광고 완료 통보 리스너를 행한다.
	 * @param adLoadListener
	 */
	public void setOnAdLoadedListener(TorbebexAdView.OnAdLoadedListener adLoadListener) {
		this.adLoadListener = adLoadListener;
	}
	
	/**
	 * 광고 실패 통보 리스너를 행한다.
	 * @param adFailedListener
	 */
	public void setOnAdFailedListener(TorbebexAdView.OnAdFailedListener adFailedListener) {
		this.adFailedListener = adFailedListener;
	}	
	
	/**
	 * 광고 Close 통보 리스너를 행한다.
	 * @param adClosedListener
	 */
	public void setOnAdClosedListener(TorbebexAdView.OnAdClosedListener adClosedListener)
	{
		this.adClosedListener = adClosedListener;
	}
	
	/**
	 * 광고 Click 통보 리스너를 행한다.
	 * @param adClickedListener
	 */
	public void setOnAdClickedListener(TorbebexAdView.OnAdClickedListener adClickedListener)
	{
		this.adClickedListener = adClickedListener;
	}	
		
	/**
	 * Load ad
	 * 
	 * Icon AD 요청한다.
	 * 
	 */
	public void loadAd() {		
		if (!isReady()) {
			return;
		}	
		
		this.interstitialState = InterstitialState.LOADING;	
		
		new Thread(new Runnable() {
			public void run() {
				String params = TorbebexUtils.toServer(adTpmnUrl) + "?ii=" + inventoryId;  // inventory ID
				params = params + "&pi=" + publisherId;  // Publisher ID
				params = params + "&locale=" + TorbebexUtils.getLanguage(activity);		
				
				// The parameters are read once and kept for later loads on this instance.
				if(adParams == null) {
					adParams = TorbebexUtils.getParams(activity);
				}
				
				try {
					params = params + "&googleadid=" + adParams.get("androidId");
					params = params + "&googlednt=" + adParams.get("limitTracking");
				} catch(Exception e) {			}
				
				params = params + "&os=android";
				params = params + "&api=" + TorbebexUtils.apiVersion;
				
				try {
					params = params + "&os_version=" + Build.VERSION.RELEASE;
					params = params + "&device_model=" + java.net.URLEncoder.encode(Build.MODEL, "UTF-8");
				} catch(Exception e) {
				}
				
				// Math.random() times 100000000 is a double in [0, 100000000), appended by
				// Double.toString, so values of 10000000 or more come out in exponent form, e.g.
				// 54321000.5 becomes "5.43210005E7".
				params = params + "&rand=" + (Math.random() * 100000000);
				params = params + "&uid=" + TorbebexUtils.nvl(userId, "");	
				params = params + "&connect_type=" + TorbebexUtils.getConntectType(activity);			
				params = params + "&package_name=" + adParams.get("packageName");
				params = params + "&version_code=" + adParams.get("versionCode");
				params = params + "&version_name=" + adParams.get("versionName");
				
				try 
				{
					URL url = new URL(params);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(10000); // 10초
					conn.setReadTimeout(10000); // 10초
					conn.setRequestProperty("User-Agent", userAgent);
					if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						// 응답 수신된 데이터 읽기
						String str;
						StringBuilder sb = new StringBuilder();
						BufferedReader buf = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						// readLine drops line endings, so one '\n' is put back after each line;
						// the body always ends with a newline, and an empty body gives "".
						while(true) {
							str = buf.readLine();
							if(str == null)
								break;
							sb.append(str).append('\n');
						}
						buf.close();
						
						requestData = sb.toString();
						
						// requestData comes from StringBuilder.toString and is never null, so
						// every 200 response counts as loaded.
						if (requestData != null)
						{
							isShow = true;
							
							// 광고 데이터 성공적으로 로딩(on UI thread)
							updateHandler.post(new Runnable() { 
								public void run() {
									notifyAdLoaded();
								}
							});
						}
					} else {
						// STATUS가 200이 아닐 경우 리턴
						updateHandler.post(new Runnable() { 
							public void run() {
								notifyAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_HTTPFAILED, "AD_DOWNLOAD_ERROR_HTTPFAILED");
							}
						});
					}
				} catch(Exception e) {
					updateHandler.post(new Runnable() { // 광고 데이터 로딩 실패(on UI thread)
						public void run() {
							notifyAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_HTTPFAILED, "AD_DOWNLOAD_ERROR_HTTPFAILED");
						}
					});
				}
			}
		}).start();
	}		
	
	/**
	 * Get ready
	 * 
	 * 광고 요청 및 화면에 표시할 준비를 확인
	 * @return true : 사용가능 , false : 사용불가     
	 */
	public boolean isReady() {
		return (interstitialState == InterstitialState.READY);
	}
	
	/**
	 * 광고 오류 실패 통보 처리
	 */	
	private void notifyAdFailed(TorbebexAdError adError, String errorMessage) {
		interstitialState = InterstitialState.READY;
		if (adFailedListener != null) {
			adFailedListener.OnAdFailed(adError, errorMessage);
		}		
	}
	
	/**
	 * 광고 수신 완료 통보 처리
	 */	
	private void notifyAdLoaded() {
		if (adLoadListener != null) {
			adLoadListener.OnAdLoaded();
		}
	}

	/**
	 * Is Cache Mode
	 * 
	 * 캐시 모드 사용여부를 반환한다.  
     *
	 * @return useCache
	 * true : 사용, false : 미사용
	 */	
	public boolean isUseCache() {
		return useCache;
	}
	
	/**
	 * Set Cache Mode
	 * 
	 * 광고 화면 WebView의 캐시 사용여부를 설정한다.
     *
	 * @param usecache
	 */	
	public void setUseCache(boolean usecache) {
		this.useCache = usecache;
	}	
	
	/**
	 * Show ad
	 * 
	 * 실제적으로 화면에 Icon AD를 표시한다.
	 */
	public void showAd() {
		// Without a loaded ad the failure is posted and the state is set to READY right away,
		// before the listener runs.
		if(isShow) {
			isShow = false;
			updateHandler.post(new Runnable() {
				public void run() {						
					try
					{
						showAd1();							
					}
					catch(Exception e)
					{
						notifyAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_HTTPFAILED, "AD_DOWNLOAD_ERROR_HTTPFAILED");
						interstitialState = InterstitialState.READY;
					}
				}
			});				
		} else {
			updateHandler.post(new Runnable() {
				public void run() {
					notifyAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_NOTREADY, "AD_DOWNLOAD_ERROR_NOTREADY");
				}
			});
			interstitialState = InterstitialState.READY;
		} 
	}	
	
	/**
	 * Show ad1(private)
	 */
	private void showAd1() {		
    	mLayout = new RelativeLayout(activity);
    	
    	try
    	{
	    	// Comlpatibility
	    	if (android.os.Build.VERSION.SDK_INT >= 11) {
	    		mLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    	}	    	
    	}
    	catch (Exception e) { }
    	
		RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		
		mWebView = createWebView(activity);
		
		
		// A 100 dp square pinned to the bottom left corner; the margins are given in dp too, 80 dp
		// from the bottom by default.
		RelativeLayout.LayoutParams webViewLayout = new RelativeLayout.LayoutParams(
				getDensityPixcel(100), getDensityPixcel(100));				
		
		webViewLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		webViewLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		webViewLayout.setMargins(getDensityPixcel(leftMargins), 0, 0, getDensityPixcel((bottomMargins)));

		mLayout.addView(mWebView, webViewLayout);
		mLayout.setVisibility(View.INVISIBLE);

		// The HTML is loaded before the layout is added; it is still INVISIBLE and is shown after
		// onPageFinished.
		mWebView.loadDataWithBaseURL(null, requestData, "text/html", "utf-8", null);		
		activity.addContentView(mLayout, mParams);	
	}	
	
	/**
	 * Webview create(private)
	 */
	private WebView createWebView(Context context) {
		WebView webView = new WebView(context) {				
			@Override 
			public void draw(Canvas canvas) { 
				// Drawing is skipped while the view has zero width or height, so nothing is drawn
				// before layout gives it a size.
				if (getWidth() > 0 && getHeight() > 0)				
					super.draw(canvas); 
			} 		
		};
		
		webSettings = webView.getSettings();  
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportMultipleWindows(true);
		
		// enable Web Storage: localStorage, sessionStorage
		if (android.os.Build.VERSION.SDK_INT >= 7) {
			webSettings.setDomStorageEnabled(true);
		}
		
		webSettings.setUserAgentString(userAgent);
		webSettings.setSavePassword(false);	
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		webSettings.setAllowFileAccess(true);				
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		//캐시 사용시
		if(useCache) {
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);	
			webView.setDrawingCacheEnabled(true);
	
		//캐시 미사용시				
		} else {
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.clearCache(true);
			webView.setDrawingCacheEnabled(false);
		} 
		
		webView.addJavascriptInterface(new IconAdAndroidBridge(activity), "tpmn_android");	
		webView.setBackgroundColor(Color.TRANSPARENT);
		setLayer(webView);
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView webView, String url) {							    
				// The "http" prefix also matches "https"; any other scheme is left to the default
				// handling.
				if( url.startsWith("http") || url.startsWith("market") ) {
					doOpenUrl(url);
					
					return true;
				
				} else {
					return super.shouldOverrideUrlLoading(webView, url); 
				}
			}

			// ad rendering 오류시 호출
			@Override
			public void onReceivedError(WebView webView, int errorCode, String description, String failingURL) {
				super.onReceivedError(webView, errorCode, description, failingURL);
				// The failure resets the state to READY, but the overlay stays added and
				// INVISIBLE.
				notifyAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_HTTPFAILED, "AD_DOWNLOAD_ERROR_HTTPFAILED");	
			}	

			// ad rendering 성공시 호출		
			@Override
			public void onPageFinished(WebView webView, String url) {
				super.onPageFinished(webView, url);  
				// After a successful load the state stays LOADING until this point and then
				// becomes ACTIVE; only a failure or endAnimation sets it back to READY, so loadAd
				// is ignored until then.
				interstitialState = InterstitialState.ACTIVE;
				
				//Ad Show Handler (1초 후 실행)
				new Handler().postDelayed(new Runnable() {
	                @Override
	                public void run() {
	                	mLayout.setVisibility(View.VISIBLE);
	                }
	            }, 1000);
				
			}		
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onCreateWindow(WebView webView, boolean dialog, boolean userGesture, Message resultMessage) {
				WebView webView2 = new WebView(webView.getContext());
				
				webView2.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(final WebView webview, String url) {
						doOpenUrl(url);
						return true;
					}
				});
				
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMessage.obj;
				transport.setWebView(webView2);
				resultMessage.sendToTarget();
				return true;
			}
		});
		
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);	
		
		return webView;
	}	

	/**
	 * Open url(private)
	 */
	private void doOpenUrl(String url)
	{
		if (adClickedListener != null) {
			adClickedListener.OnAdClicked();
		}		
		
		// Clicks leave the app through an ACTION_VIEW intent, after the click listener has been
		// told.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(intent);
	}
	
	/**
	 * Get density pixcel(private)
	 * 
	 * dp --> pixcel 값을 반환한다.
     *
	 * @param pixels
     * @return
	 */	
	private int getDensityPixcel(int pixels)
	{
		// Result is truncated: with density 2.625, 100 dp gives 262.5 and returns 262 pixels.
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		float density_int = metrics.density;
		density_int = density_int * pixels;
		
		return (int) density_int;
	}	
	
	/**
	 * Ad end
	 * 
	 * 광고 종료시 마무리 작업 및 광고 Stop Listner 전달	
	 */
	private void endAnimation() {
		// mLayout is only hidden with GONE and stays attached to the activity; it is set only by
		// showAd1, so this assumes the ad has been shown.
		interstitialState = InterstitialState.READY;
		if (adClosedListener != null) {
			adClosedListener.OnAdClosed();
		}
		
		mLayout.setVisibility(View.GONE);	
	}	
	
	/**
	 * Get Bottom Margins
	 * 
	 * Bottom margin을 반환한다.  
     *
	 * @return bottomMargins
	 */		
	public int getBottomMargins() {
		return bottomMargins;
	}
	
	
	
	/**
	 * Set Bottom Margins
	 * 
	 * 아래쪽 위치 여백을 설정한다.  (하단부 여백)
	 
     *
	 * @param bottomMargins
	 */		
	public void setBottomMargins(int bottomMargins) {
		this.bottomMargins = bottomMargins;
	}
	
	/**
	 * Ad Load State
	 * 
	 * 현재 AD의 상태로 초기 설정값 = ready , 사용가능 = active 	
	 */	
	enum InterstitialState {
		/**
		 * READY allows a new request, LOADING runs from the request until the page finishes, and
		 * ACTIVE means the ad page has rendered.
		 */
		READY, LOADING, ACTIVE
	}		
	
	/**
	 * IconAd Javascript Bridge
	 * 
	 * Javsascript Bridge
	 * 
	 * 
	 */	
    public class IconAdAndroidBridge {
		private final Activity iadActivity;
		private final Handler handler = new Handler();

		public IconAdAndroidBridge(Activity activity) {
			this.iadActivity = activity;
		}

		/**
		 * JavaScript interface methods are not called on the UI thread, so the work is posted to a
		 * Handler made on the thread that built the WebView.
		 */
		@JavascriptInterface
		public void setClose(final String data) {
			handler.post(new Runnable() {
				public void run() 
				{
					endAnimation();	
				}				
			});
		}

		/**
		 * The data argument is ignored; an error closes the ad exactly like setClose.
		 */
		@JavascriptInterface
		public void setError(final String data) {
			handler.post(new Runnable() {
				public void run() {
					endAnimation();	
				}
			});
		}
	}		
}
