/*
 * Shows banner ads in a RelativeLayout, with settings taken from layout attributes or setters. A
 * WebView is built when the view is attached, or by loadAd if it has never been attached. Timing
 * is handed to TorbebexBannerAdController, and viewAd(true/false) starts, resumes or pauses it.
 * loadAd builds a GET query from the ids and device and app data on a worker thread, then posts
 * the HTML back through updateHandler to fire listeners and fill the WebView. Links the ad opens
 * go to an outside app, and the page can call the bridge's setClose to tear the view down through
 * close.
 */
package com.torbebex.ad;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * @brief TorbebexBannerAdView 클래스 Class
 * @description TorbebexBannerAdView 클래스
 */
@SuppressWarnings("deprecation")
public class TorbebexBannerAdView extends RelativeLayout  {

	private static final String className = "TorbebexBannerAdView";
	private Context mContext;

	/**
	 * Passed through TorbebexUtils.toServer before loadAd appends the query string.
	 */
	private static final String adTpmnUrl = "https://ad.bannerads.example/adRequestBannerAdApp.do";
	private WebView mWebView;

	/**
	 * Height in dp; getDensityPixcel turns it into pixels, so 50 at density 2.0 becomes 100 px.
	 */
	private int adHeight = 50;

	private String inventoryId = "";
	private String publisherId = "";
	private String userId = "";
	/**
	 * Written on the worker thread in loadAd and read by the runnable it posts, which loads it
	 * into the WebView.
	 */
	private String requestData = "";
	/**
	 * Filled in the constructor and left empty if the lookup throws; used both as the HTTP
	 * User-Agent header and as the WebView's user agent.
	 */
	private String userAgent = "";

	private WebSettings webSettings;
	/**
	 * Bound to the looper of the thread that constructs the view; loadAd uses it to bring results
	 * back from its worker thread.
	 */
	private final Handler updateHandler = new Handler();

	/**
	 * Filled lazily by the first loadAd from TorbebexUtils.getParams and reused on later requests.
	 */
	private Map<String, Object> adParams = null;

	/**
	 * Kept between 20 and 120 by setRefreshInterval; the default is 60.
	 */
	private int refreshInterval = 60;

	private boolean autoRefresh = true;

	private TorbebexAdView.OnAdLoadedListener adLoadListener;
	private TorbebexAdView.OnAdFailedListener adFailedListener;
	private TorbebexAdView.OnAdClosedListener adClosedListener;
	private TorbebexAdView.OnAdClickedListener adClickedListener;


	private TorbebexBannerAdController bannerAdContoller;

	/**
	 * Set by onAttachedToWindow and not cleared by onDetachedFromWindow, so loadAd initializes by
	 * itself only before the first attach.
	 */
	public boolean isAttach = false;

	/**
	 * Mirrors whether the view is VISIBLE; isInForeground returns it.
	 */
	private boolean bVisible = false;

	// 웹뷰 배경 transparent AP Lv 11 미만 호환성문제
	private static Method mWebView_SetLayerType = null;
	/**
	 * Both handles are filled by initCompatibility only on API levels below 11; setLayer needs
	 * both to be non-null.
	 */
	private static Field mWebView_LAYER_TYPE_SOFTWARE = null;
	
	/**
	 * Sent as close_yn=Y or N in each ad request.
	 */
	private boolean useClose = false;
	/**
	 * Chooses the WebView cache mode in createWebView and setUseCache.
	 */
	private boolean useCache = false;

	static {
		// Runs once per class load, so the reflection lookup is not repeated for each view.
		if (android.os.Build.VERSION.SDK_INT < 11) {
			initCompatibility();
		}
	}

	/**
	 * @description TorbebexBannerAdView 생성자
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public TorbebexBannerAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (attrs != null) {
			// Runs before mContext is set; this is harmless because mWebView is still null, so the
			// setters only store values.
			setParams(context, attrs);
		}

		mContext = context;

		// Takes the starting visibility, since setVisibility may never be called.
		this.bVisible = this.getVisibility() == View.VISIBLE ? true : false;
		try {
			// A failing lookup leaves userAgent empty rather than breaking construction.
			this.userAgent = TorbebexUtils.getUserAgent(this.getContext());
		} catch (Exception e) {
		}
	}

	/**
	 * @description TorbebexBannerAdView 생성자
	 * @param context
	 * @param attrs
	 */
	public TorbebexBannerAdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * @description TorbebexBannerAdView 생성자
	 * @param context
	 */
	public TorbebexBannerAdView(Context context) {
		this(context, null);
	}

	/**
	 * @description 배너 초기화 파라미터를 설정한다
	 * @param context
	 * @param attrs
	 */
	private void setParams(Context context, AttributeSet attrs) {
		if (context == null || attrs == null) {
			return;
		}

		// Attributes are read with a null namespace; missing numbers fall back to 60 and 50.
		int refreshInterval = attrs.getAttributeIntValue(null, "refreshInterval", 60);
		String widgetInventoryId = attrs.getAttributeValue(null, "inventoryId");
		String widgetPublisherId = attrs.getAttributeValue(null, "publisherId");
		String widgetUserID = attrs.getAttributeValue(null, "userId");
		int adHeight = attrs.getAttributeIntValue(null, "adHeight", 50);
		
		// The value is clamped, so refreshInterval="10" in XML is stored as 20.
		setRefreshInterval(refreshInterval);
		setAdHeight(adHeight);

		// Blank or whitespace-only ids are ignored, leaving the empty default in place.
		if (widgetInventoryId != null && !widgetInventoryId.trim().equals("")) {
			setInventoryId(widgetInventoryId);
		}

		if (widgetPublisherId != null && !widgetPublisherId.trim().equals("")) {
			setPublisherId(widgetPublisherId);
		}

		if (widgetUserID != null && !widgetUserID.trim().equals("")) {
			setUserId(widgetUserID);
		}
		
		// Defaults to true when the attribute is absent, while views built in code keep the field
		// default of false.
		setUseCache(attrs.getAttributeBooleanValue(null, "useCache", true));
	}

	/**
	 * @description Layout에 붙을때
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		isAttach = true;

		// Creates only what is missing, so attaching again after detach does not rebuild the
		// WebView.
		if (bannerAdContoller == null || mWebView == null) {
			initialize();
		}
	}

	/**
	 * @description Layout에 떨어지때
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (bannerAdContoller != null) {
			// Detaching pauses the controller; onWindowVisibilityChanged or resume restarts it.
			bannerAdContoller.viewAd(false);
		}
	}

	/**
	 * @description AdLoaded 이벤트 리스너 등록
	 * @param listener
	 */
	public void setOnAdLoadedListener(TorbebexAdView.OnAdLoadedListener listener) {
		adLoadListener = listener;
	}

	/**
	 * @description AdFaild 이벤트 리스너 등록
	 * @param listener
	 */
	public void setOnAdFailedListener(TorbebexAdView.OnAdFailedListener listener) {
		adFailedListener = listener;
	}

	/**
	 * @description AdClosed 이벤트 리스너 등록
	 * @param listener
	 */
	public void setOnAdClosedListener(TorbebexAdView.OnAdClosedListener listener) {
		adClosedListener = listener;
	}

	/**
	 * @description onAdClicked 이벤트 리스너 등록
	 * @param listener
	 */
	public void setOnAdClickedListener(TorbebexAdView.OnAdClickedListener listener) {
		adClickedListener = listener;
	}
	
	/**
	 * @description 디바이스 크기를 pixel 값으로 변환 
	 * @param value
	 * @return pixel 값
	 */
	private int getDensityPixcel(int value) {
		// The cast truncates, so 25 dp at density 1.5 (37.5) gives 37 px.
		return (int)(value * getContext().getResources().getDisplayMetrics().density);
	}
	
	/**
	 * @description Ad 높이 설정
	 * @param adHeight
	 */
	public void setAdHeight(int adHeight) {
		this.adHeight = adHeight;	
		
		// Uses the same monitor as the synchronized initialize, so the WebView is not resized
		// while initialize is still creating it.
		synchronized (TorbebexBannerAdView.this) {
			try {
	            if(mWebView != null) {
	            	// Full width and adHeight pixels tall, centered in the parent.
	            	FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, getDensityPixcel(this.adHeight));
	    			flp.gravity = Gravity.CENTER;
	            	mWebView.setLayoutParams(flp);
	            }
	        } catch (Exception ignore) {
	        }
		}
	}

	/**
	 * @description 초기화
	 */
	private synchronized void initialize() {

		setFocusable(true);
		setFocusableInTouchMode(true);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);

		// 권한 체크 작업
		if (!checkPermission()) {

			// The listener is told first, then a dialog that cannot be cancelled is shown. The
			// method returns before creating the WebView or the controller, so the next attach or
			// loadAd checks again.
			notifyAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_PERMISSION_DENIED, "Ensure that you add the INTERNET, ACCESS_NETWORK_STATE and ACCESS_WIFI_STATE permissions in your AndroidManifest.xml");

			new AlertDialog.Builder(this.getContext())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("AdBanner Android SDK")
			.setMessage("Ensure that you add the INTERNET, ACCESS_NETWORK_STATE and ACCESS_WIFI_STATE permissions in your AndroidManifest.xml")
			.setCancelable(false)
			.show();

			return;
		}

		// The guards make repeated calls create only the missing parts.
		if (mWebView == null) {
			mWebView = createWebView(mContext, TorbebexBannerAdView.this);

			// 중앙 배치
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, getDensityPixcel(adHeight));
			flp.gravity = Gravity.CENTER;
			this.addView(mWebView, flp);
		}

		if (bannerAdContoller == null) {
			// Banner Controller 사용
			bannerAdContoller = new TorbebexBannerAdController(TorbebexBannerAdView.this);

			// The first viewAd(true) starts the controller; later calls with true resume it.
			bannerAdContoller.viewAd(true); // start
		}
	}

	/**
	 * @description visible Status가 변경될때 이벤트처리
	 * @param visibility
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) { 
		super.onWindowVisibilityChanged(visibility); 

		// Only a VISIBLE window resumes the controller; pausing is left to detach, pause and
		// setVisibility.
		if (visibility == View.VISIBLE) {
			if (bannerAdContoller != null) {
				bannerAdContoller.viewAd(true); // resume
			}
		}
	} 

	/**
	 * @description Ad Contents 조회 요청
	 */
	public void loadAd() {

		// Lets loadAd work on a view that has not been attached yet by building the WebView and
		// controller first.
		if (!isAttach) {
			if (bannerAdContoller == null || mWebView == null) {
				initialize();
			}
		}

		new Thread(new Runnable() {
			public void run() {

				// If TorbebexUtils.NVL flags either id, no request is made and only the failure is
				// posted back.
				if (TorbebexUtils.NVL(inventoryId) || TorbebexUtils.NVL(publisherId)) {

					updateHandler.post(new Runnable() {
						public void run() {
							notifyAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_INVALIDAD, "Check Your InventoryId or PublisherID!");
						}
					});

					return;
				}

				if (adParams == null) {
					adParams = TorbebexUtils.getParams(mContext);
				}

				String adRequestTpmnUrl = TorbebexUtils.toServer(adTpmnUrl);

				// Only device_model goes through URLEncoder; every other value is appended as it
				// is.
				adRequestTpmnUrl += "?ii=" + inventoryId; // inventoryId
				adRequestTpmnUrl += "&pi=" + publisherId; // publisherId
				
				adRequestTpmnUrl += "&close_yn=" + (useClose? "Y" : "N");	// 클로즈 버튼 처리 Flag
				adRequestTpmnUrl += "&locale=" + TorbebexUtils.getLanguage(getContext());
				
				// String.valueOf turns a missing map entry into the text "null" rather than
				// throwing.
				try {
	            	String android_id = String.valueOf(adParams.get("androidId"));
	            	String limited_disabled = String.valueOf(adParams.get("limitTracking"));

	            	adRequestTpmnUrl += "&googleadid=" + android_id;
	            	adRequestTpmnUrl += "&googlednt=" + limited_disabled;
	            } catch (Exception ignore) {
	            }
				
				adRequestTpmnUrl += "&os=android";		// OS type
				adRequestTpmnUrl += "&api=" + TorbebexUtils.apiVersion; // api version
				// URLEncoder.encode declares a checked exception; if it fails, os_version is still
				// kept and only device_model is dropped.
				try {
					adRequestTpmnUrl += "&os_version=" + android.os.Build.VERSION.RELEASE;
					adRequestTpmnUrl += "&device_model=" + URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
				} catch (Exception e) {
				}
				
				// Appended as a double, so a draw of 12345678.9 is written as 1.23456789E7 because
				// Double.toString switches to exponent form at 10^7.
				adRequestTpmnUrl += "&rand=" + (Math.random()*100000000); // random
				adRequestTpmnUrl += "&uid=" + TorbebexUtils.nvl(userId, ""); // 사용자 고유값
				
				adRequestTpmnUrl += "&connect_type=" + TorbebexUtils.getConntectType(mContext); // 통신사 정보
				
				// app info
				adRequestTpmnUrl += "&package_name=" + String.valueOf(adParams.get("packageName"));
				adRequestTpmnUrl += "&version_code=" + String.valueOf(adParams.get("versionCode"));
				adRequestTpmnUrl += "&version_name=" + String.valueOf(adParams.get("versionName"));

				try {
					URL url = new URL(adRequestTpmnUrl);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					// Both timeouts are 10000 ms, from the constants at the end of the class.
					connection.setConnectTimeout(TorbebexBannerAdView.CONNECTION_TIMEOUT);
					connection.setReadTimeout(TorbebexBannerAdView.SOCKET_TIMEOUT);
					connection.setRequestProperty("User-Agent", userAgent);

					// Only 200 counts as success; any other code posts HTTPFAILED_2.
					int responseCode = connection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						StringBuilder sb = new StringBuilder();
						BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

						String decodedString;
						while ((decodedString = in.readLine()) != null) {
							// Each line gets a '\n', so the body always ends with a newline
							// whatever line endings the server used.
							sb.append(decodedString).append('\n');
						}

						in.close();
						requestData = sb.toString();

						// sb.toString() never returns null, so any 200 response, including an
						// empty body, takes this branch.
						if (requestData != null) {
							// Ad 데이터 성공적으로 수신하고.. 이벤트 발생.
							updateHandler.post(new Runnable() {
								public void run() {
									// Fires before the HTML is handed to the WebView, so the
									// listener hears of success even if the loading call then
									// throws.
									notifyAdLoaded();

									try {
										// The base URL gives the inline HTML an origin, so
										// relative links and scripts resolve against that host.
										mWebView.loadDataWithBaseURL("https://ad.bannerads.example", requestData, "text/html", "utf-8", null);
									} catch (Exception e) {
										notifyAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_HTTPFAILED, "AD_DOWNLOAD_ERROR_HTTPFAILED_1");
									}
								}
							});
						}

					} else {
						// HTTP 통신 Error.
						updateHandler.post(new Runnable() {
							public void run() {
								notifyAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_HTTPFAILED, "AD_DOWNLOAD_ERROR_HTTPFAILED_2");
							}
						});
					}
				} catch (final Exception e) {
					// HTTP 통신 Error.
					updateHandler.post(new Runnable() {
						public void run() {
							// Adds the exception text so timeouts and parse errors can be told
							// apart.
							notifyAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_HTTPFAILED, "AD_DOWNLOAD_ERROR_HTTPFAILED_3 : " + e.toString());
						}
					});
				}
			}
		}).start();
	}

	/**
	 * @description Create WebView
	 * @param context
	 * @param parent
	 * @return WebView
	 */
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private WebView createWebView(Context context, TorbebexBannerAdView parent) {

		// Skips drawing while the view has zero width or height, such as before layout.
		WebView webView = new WebView(getContext()) {

			@Override
			public void draw(Canvas canvas) {
				if (getWidth() > 0 && getHeight() > 0) {
					super.draw(canvas);
				}
			}
		};

		// 기본설저정
		webSettings = webView.getSettings();
		// JavaScript and multiple windows allow window.open calls to reach onCreateWindow below.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportMultipleWindows(true);

		// Offline & Cache
		if (android.os.Build.VERSION.SDK_INT >= 7) {
            webSettings.setDomStorageEnabled(true);
		}
		if (android.os.Build.VERSION.SDK_INT >= 17) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
		}
		
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			// Remote debugging is turned on only when the host app is built debuggable.
			if ((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ) {	//디버깅일 경우에만 활성화
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}
		
		// Older platforms get a software layer through reflection.
		if (android.os.Build.VERSION.SDK_INT < 11) {
			// API 11 미만에서는 리플렉션으로 소프트웨어 레이어 설정
			setLayer(webView);
		} 

		// 기본 설정
		webSettings.setUserAgentString(userAgent);
		webSettings.setSavePassword(false);
		webSettings.setDefaultTextEncodingName("utf-8");

		// 이미지 자동으로 받기
		webSettings.setLoadsImagesAutomatically(true);

		// Zoom 설정 금지
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);

		// 파일시스템 접근
		webSettings.setAllowFileAccess(true);

		// Javascript Open Windows
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		// cache 설정
		if(useCache) {
			// Applied once at creation from the current useCache; setUseCache repeats the same
			// steps for later changes.
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			webView.clearCache(true);
			webView.setDrawingCacheEnabled(true);
		} else {
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.clearCache(true);
			webView.setDrawingCacheEnabled(false);
		}

		// bridge..
		webView.addJavascriptInterface(new TorbebexBannerAndroidBridge(TorbebexBannerAdView.this),"tpmn_android");
		
		// 웹뷰 배경 투명 설정
		webView.setBackgroundColor(0x00000000);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// 브라우져 실행
				if (url.startsWith("http") || url.startsWith("market")) {
					doOpenUrl(url);
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				// Any load error reported here is passed on as an ad failure.
				notifyAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_HTTPFAILED, "AD_DOWNLOAD_ERROR_HTTPFAILED");
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {

				// The popup WebView is never added to the layout; it only catches the URL the new
				// window navigates to and passes it to doOpenUrl.
				WebView newWebView = new WebView(view.getContext());

				newWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {

						// 브라우져 실행
						doOpenUrl(url);

						return true;
					}
				});

				newWebView.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onConsoleMessage(String message, int lineNumber,
							String sourceID) {
					}
				});

				// The WebView API requires the new view to be placed in the transport and the
				// message sent for the popup to go ahead.
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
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

	/**
	 * @description 배너클릭시 URL을 외부 브라우저로 실행한다
	 * @param url
	 */
	private void doOpenUrl(String url) {
		// AdClicked Listener 호출
		notifyAdClicked();

		try {
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the view's context is not an
			// Activity.
			Intent Browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			Browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Pins the intent to the first app getBrowser finds; with no match the system chooses.
			String browser = getBrowser(url);
			if (!browser.equals("")) {
				Browser.setPackage(browser);
			}

			// Failures such as having no app to handle the link are swallowed, after the click has
			// already been reported.
			getContext().startActivity(Browser);
		} catch (Exception e) {
		}
	}

	// 호환성 관련 처리
	private static void initCompatibility() {
		try {
			// Takes the first public method named setLayerType without checking its parameters.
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
	
	// 호환성처리 - 웹뷰 레이어 타입 설정
	private static void setLayer(WebView webView) {
		if (mWebView_SetLayerType != null && mWebView_LAYER_TYPE_SOFTWARE != null) {
			
			try {
				// The field is static, so getInt ignores its object argument; the null is the
				// Paint argument of setLayerType.
				mWebView_SetLayerType.invoke(webView, mWebView_LAYER_TYPE_SOFTWARE.getInt(WebView.class), null);
			} catch (InvocationTargetException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}
		}
	}

	/**
	 * @description 타입별 AdClicked 이벤트를 통신한다
	 */
	private void notifyAdClicked() {
		if (adClickedListener != null) {
			adClickedListener.OnAdClicked();
		}
	}

	/**
	 * @description AdLoaded 이벤트를 통신한다
	 */
	private void notifyAdLoaded() {
		if (adLoadListener != null) {
			adLoadListener.OnAdLoaded();
		}
	}

	/**
	 * @description AdFaild 이벤트를 통신한다
	 * @param adError
	 * @param error
	 */
	private void notifyAdFailed(TorbebexAdError adError, String error) {
		if (adFailedListener != null) {
			adFailedListener.OnAdFailed(adError, error);
		}
	}

	/**
	 * @description AdClosed 이벤트를 통신한다
	 */
	private void notifyAdClosed() {
		if (adClosedListener != null) {
			adClosedListener.OnAdClosed();
		}
	}

	/**
	 * @description 필요한 권한이 모두 있는지 확인한다
	 * @return valueBoolean
	 */
	private boolean checkPermission() {
		// Each later check runs only if the ones before it passed, so the result is false as soon
		// as one permission is missing.
		boolean valueBoolean = true;
		if (!TorbebexUtils.checkSelfPermission("android.permission.INTERNET", this.getContext())) {
			valueBoolean = false;
		}

		if (valueBoolean) {
			if (!TorbebexUtils.checkSelfPermission("android.permission.ACCESS_NETWORK_STATE", this.getContext())) {
				valueBoolean = false;
			}
		}

		if (valueBoolean) {
			if (!TorbebexUtils.checkSelfPermission("android.permission.ACCESS_WIFI_STATE", this.getContext())) {
				valueBoolean = false;
			}
		}

		return valueBoolean;
	}
	
	/**
	 * @description inventoryId 반환
	 * @return inventoryId
	 */
	public String getInventoryId() {
		return inventoryId;
	}

	/**
	 * @description inventoryId 설정
	 * @param inventoryId
	 */
	public void setInventoryId(String inventoryId) {
		this.inventoryId = inventoryId;
	}

	/**
	 * @description publisherId 반환
	 * @return publisherId
	 */
	public String getPublisherId() {
		return publisherId;
	}

	/**
	 * @description publisherId 설정
	 * @param publisherId
	 */
	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
	}

	/**
	 * @description refresh 시간 반환
	 * @return refreshInterval
	 */
	public int getRefreshInterval() {
		return refreshInterval;
	}

	/**
	 * @description refresh 시간 설정
	 * @param refreshInterval
	 */
	public void setRefreshInterval(int refreshInterval) {
		// Out-of-range values are clamped: 5 becomes 20 and 300 becomes 120.
		if (refreshInterval < 20) {
			refreshInterval = 20;
		} else if (refreshInterval > 120) {
			refreshInterval = 120;
		}

		this.refreshInterval = refreshInterval;
	}

	/**
	 * @description AutoRefresh 반환
	 * @return autoRefresh
	 */
	public boolean isAutoRefresh() {
		return autoRefresh;
	}

	/**
	 * @description AutoRefresh 설정
	 * @param autoRefresh
	 */
	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}

	/**
	 * @description pause
	 */
	public void pause() {
		if (bannerAdContoller != null) {
			bannerAdContoller.viewAd(false);
		}
	}

	/**
	 * @description resume
	 */
	public void resume() {
		if (bannerAdContoller != null) {
			bannerAdContoller.viewAd(true);
		}
	}

	/**
	 * @description destroy
	 */
	public void destroy() {
		try {
			if (bannerAdContoller != null) {
				// The controller is cleared, so a later attach or loadAd creates a new one.
				bannerAdContoller.closeAd(); // destroy
				bannerAdContoller = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * @description close
	 */
	public void close() {
		try {
			destroy();
			
			// Because destroy has just cleared the controller, this setVisibility does not call
			// viewAd.
			setVisibility(View.GONE);
			notifyAdClosed();
			
			removeAllViews();
			// The mWebView field keeps the destroyed instance, so initialize will not replace it.
			mWebView.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);

		// Every visibility change is passed to the controller, pausing it for INVISIBLE or GONE
		// and resuming it for VISIBLE.
		this.bVisible = (visibility == View.VISIBLE) ? true : false;
		if (bannerAdContoller != null) {
			bannerAdContoller.viewAd(bVisible);
		}
	}

	/**
	 * @description the foreground, False in background, set in onPause / onResume
	 * @return bVisible
	 */
	public boolean isInForeground() {
		return bVisible;
	}

	/**
	 * @description get close屬性
	 * @return useClose
	 */
	public boolean isUseClose() {
		return useClose;
	}

	/**
	 * @description set close屬性
	 * @param useClose
	 */
	public void setUseClose(boolean useClose) {
		this.useClose = useClose;
	}

	/**
	 * @description get cache屬性
	 * @return useCache
	 */
	public boolean isUseCache() {
		return useCache;
	}

	/**
	 * @description set cache屬性
	 * @param useCache
	 */
	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
		
		// Before the WebView exists only the flag is stored, and createWebView applies it later.
		if(mWebView != null) {
			if (useCache) {
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
				mWebView.clearCache(true);
				mWebView.setDrawingCacheEnabled(true);
			} else {
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				mWebView.clearCache(true);
				mWebView.setDrawingCacheEnabled(false);
			}
		}
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	/**
	 * @description get packagename of brower
	 * @return pakacgename 브라우져의 패지명을 반환
	 */
	public String getPackagename() {
		// Returns the first installed package whose name contains "browser" or equals
		// com.android.chrome, in the order the PackageManager lists them.
		PackageManager pm = mContext.getPackageManager();

		List<PackageInfo> pks = pm.getInstalledPackages(0);
		for (int i = 0; i < pks.size(); i++) {
			String pakacgename = pks.get(i).packageName;

			if (pakacgename.contains("browser") || pakacgename.equals("com.android.chrome")) {
				return pakacgename;
			}
		}

		return "";
	}

	/**
	 * @description get packagename of brower
	 * @param url
	 * @return url을 처리할 첫 번째 앱의 패키지명, 없으면 ""
	 */
	public String getBrowser(String url) {
		PackageManager pm = mContext.getPackageManager();

		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		i.addCategory(Intent.CATEGORY_BROWSABLE);
		i.setData(Uri.parse(url));

		// 해당 url에서 실행할 수 있는 앱들 목록을 가져온다
		List<ResolveInfo> list = pm.queryIntentActivities(i, 0);
		// The loop returns on its first pass, so when two apps can open the link, the first one
		// listed by queryIntentActivities is chosen.
		if (list.size() > 0) {
			for (ResolveInfo ri : list) {
				return ri.activityInfo.applicationInfo.packageName;
			}    
		}

		return "";
	}

	/**
	 * Timeouts in milliseconds that loadAd uses for its connection.
	 */
	public static final int SOCKET_TIMEOUT = 10000;
	public static final int CONNECTION_TIMEOUT = 10000;

}
