/*
 * Shows a banner ad inside a WebView and reports its lifecycle to optional listeners. Attaching to
 * a window runs initialize, which checks permissions, builds and centers the WebView and creates a
 * TorbebexAdController; the view then forwards visibility, attach and detach changes to that
 * controller through viewAd. loadAd performs a blocking HTTP GET for the ad HTML and posts the
 * result to updateHandler, which loads it into the WebView and fires the loaded or failed
 * listener. Clicked links and window.open calls are sent out through doOpenUrl, and a JavaScript
 * bridge lets the page close the view through viewClose.
 */
package com.torbebex.ad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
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

public class TorbebexAdView extends RelativeLayout {
    private static final String className = "TorbebexAdView";

    //광고 크기
    private int adWidth = 320; // 생성자 생성시 기본값 변경
    /**
     * Sizes are in dp and are converted to pixels only when the WebView is added in initialize, so
     * changing them after that has no effect on the layout.
     */
    private int adHeight = 80;

    //매체 광고 정보
    private String inventoryId = "";
    private String publisherId = "";
    /**
     * Stored in seconds; setRefreshInterval clamps it to 20..120, so this default of 60 is kept as
     * is.
     */
    private int refreshInterval = 60;

    private String userAgent = ""; //UserAgent

    private String userId = ""; //사용자 Id
    private String style = "a"; //광고 스타일
    private boolean useCache = true; //캐시 사용 여부

    /**
     * Filled lazily on the first loadAd call and reused after that, so the package and version
     * values sent stay fixed for this view's lifetime.
     */
    private Map<String,Object> adParams = null;

    //requestData
    private String requestData = "";

    /**
     * A Handler built with no Looper argument binds to the thread that constructs this view, so
     * every posted listener call and WebView update runs on that thread, whichever thread loadAd
     * runs on.
     */
    private final Handler updateHandler = new Handler();

    private boolean useClose = false;
    //WebView
    private WebView mWebView = null;
    private WebSettings webSettings = null;

    private TorbebexAdController adContoller;

    //타임아웃, 연결 시간
    public static final int SOCKET_TIMEOUT = 10000;
    public static final int CONNECTION_TIMEOUT = 10000;

    /**
     * Base endpoint for ad requests; loadAd passes it through TorbebexUtils.toServer before
     * appending the query string.
     */
    private static final String adTpmnUrl = "http://ad.adnetwork.example/adRequestAdApp";

    private OnAdLoadedListener adLoadListener = null;
    private OnAdFailedListener adFailedListener = null;
    private OnAdClosedListener adClosedListener = null;
    private OnAdClickedListener adClickedListener = null;

    //Methods for SDK 11 미만
    private static Method mWebView_SetLayerType;
    /**
     * Both are looked up once, in the static block, and only below API 11; on newer versions they
     * stay null and setLayer is never called.
     */
    private static Field mWebView_LAYER_TYPE_SOFTWARE;

    static {
        // Runs once per class load, so the reflection lookup happens before any instance builds
        // its WebView.
        if(Build.VERSION.SDK_INT < 11) initCompatibility();
    }

    /**
     * 광고뷰화면 visible 여부
     */
    private boolean bVisible = false;

    /**
     * 컨텍스트
     */
    private Context mContext = null;

    public static interface OnAdLoadedListener {
        public void OnAdLoaded();
    }
    public static interface OnAdFailedListener {
        public void OnAdFailed(TorbebexAdError errorCode, String errorMsg);
    }
    public static interface OnAdClosedListener {
        public void OnAdClosed();
    }
    public static interface OnAdClickedListener {
        public void OnAdClicked();
    }

    /**
     * SDK 11 미만에서 하드웨어 가속을 사용할 경우 발생하는 빈화면을 처리하기 위한 Compatibility 추가
     */
    private static void initCompatibility() {
        // 리플렉션으로 setLayerType 과 LAYER_TYPE_SOFTWARE 를 찾아둔다.
        // 하드웨어 가속을 안사용하도록 처리.
        try {
            // Takes the first public method named setLayerType; the loop stops there, so overloads
            // after it are never examined.
            for (Method m : WebView.class.getMethods())
            {
                if (m.getName().equals("setLayerType")) {
                    mWebView_SetLayerType = m;
                    break;
                }
            }
            // If this lookup throws, the exception is swallowed and the field stays null, which
            // makes setLayer a silent no-op.
            mWebView_LAYER_TYPE_SOFTWARE = WebView.class.getField("LAYER_TYPE_SOFTWARE");
        }
        catch(SecurityException e) {
        }
        catch(NoSuchFieldException e) {
        }
    }

    /**
     * SDK 11 미만에서 하드웨어 가속을 사용할 경우 발생하는 빈화면을 처리하기 위한 Compatibility 추가
     */
    private static void setLayer(WebView webview) {
        // Without both reflected members there is nothing to call, so the WebView keeps its
        // default layer type.
        if(mWebView_SetLayerType == null || mWebView_LAYER_TYPE_SOFTWARE == null) return;

        try {
            // LAYER_TYPE_SOFTWARE is static, so getInt ignores its object argument; the trailing
            // null fills setLayerType's Paint parameter. Reflection failures are swallowed.
            mWebView_SetLayerType.invoke(webview, mWebView_LAYER_TYPE_SOFTWARE.getInt(WebView.class), null);
        }
        catch(InvocationTargetException e) {
        }
        catch (IllegalArgumentException e) {
        }
        catch (IllegalAccessException e) {
        }
    }

    /**
     * TorbebexAdView 생성자
     */
    public TorbebexAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Resets the state before setParams so XML attributes can override these defaults; the
        // field initializers already hold the same values.
        this.bVisible = false;
        this.useClose = false;
        this.style = "a";
        this.useCache = true;

        if(attrs != null) {
            setParams(context, attrs);
        }

        // Stored after setParams but before anything reads it; loadAd, createWebView and
        // getBrowser all use mContext.
        this.mContext = context;

        // bVisible starts from the real View visibility, because the controller checks
        // isInForeground before it loads anything.
        bVisible = getVisibility() == View.VISIBLE;
        try {
            // If the user agent cannot be read, the field stays "", and that empty value is sent
            // both as the HTTP header and as the WebView user agent.
            userAgent = TorbebexUtils.getUserAgent(getContext());
        } catch(Exception e){}
    }

    public TorbebexAdView(Context context) {
        this(context, null, 0);
        // Runs after the three-argument constructor, which got null attrs and skipped setParams,
        // so code-built views get a width that fits the screen instead of the fixed 320.
        adWidth = getDensityAdWidth();
    }

    public TorbebexAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attributes 를 로딩한다.
     * @param context - 어플리케이션 컨텍스트
     * @param attrs - Attributes
     */
    private void setParams(Context context, AttributeSet attrs) {
        if(context == null || attrs == null) return;

        //set the refresh rate
        setRefreshInterval(attrs.getAttributeIntValue(null, "refreshInterval", 60));

        String inventoryId = attrs.getAttributeValue(null, "inventoryId");
        String publisherId = attrs.getAttributeValue(null, "publisherId");
        String userId = attrs.getAttributeValue(null, "userId");
        String style = attrs.getAttributeValue(null, "style");
        // The default width comes from the screen width in dp, e.g. 320 or 360, rather than from
        // the field's 320.
        adWidth = attrs.getAttributeIntValue(null, "adWidth", getDensityAdWidth());
        adHeight = attrs.getAttributeIntValue(null, "adHeight", 80);

        // Blank or missing attributes leave the empty defaults in place, and loadAd rejects empty
        // inventory or publisher ids.
        if(inventoryId != null && !inventoryId.trim().equals("")) setInventoryId(inventoryId);
        if(publisherId != null && !publisherId.trim().equals("")) setPublisherId(publisherId);
        if(style != null && !style.trim().equals("")) setStyle(style);
        if(userId != null && !userId.trim().equals("")) setUserId(userId);
        setUseCache(attrs.getAttributeBooleanValue(null, "useCache", true));

        setUseClose(attrs.getAttributeBooleanValue(null, "useClose", false));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Setup runs only when something is missing, so a view that is detached and reattached
        // reuses its WebView and controller. After a permission failure both stay null, so the
        // check runs again on the next attach.
        if(adContoller == null || mWebView == null) {
            initialize();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching only pauses the controller; the WebView and controller are kept for a later
        // reattach.
        if(adContoller != null) adContoller.viewAd(false);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only VISIBLE resumes here; a window turning invisible does not pause the controller from
        // this method.
        if(visibility == View.VISIBLE) {
            if(adContoller != null) adContoller.viewAd(true);
        }
    }

    /**
     * 광고 리스너 연결
     */
    public void setOnAdLoadedListener(OnAdLoadedListener listener) {
        adLoadListener = listener;
    }

    /**
     * 광고 에러리스너 연결
     */
    public void setOnAdFailedListener(OnAdFailedListener listener) {
        adFailedListener = listener;
    }

    /**
     * 광고 닫기리스너 연결
     */
    public void setOnAdClosedListener(OnAdClosedListener listener) {
        adClosedListener = listener;
    }

    /**
     * 광고 클릭리스너 연결
     */
    public void setOnAdClickedListener(OnAdClickedListener listener) {
        adClickedListener = listener;
    }

    /**
     * dp to pixel 변환
     * @param pixcel
     * @return
     */
    private int getDensityPixcel(int pixcel) {
        Resources r = getContext().getResources();
        // Truncates toward zero; for example, 320 dp at density 2.75 gives 880 px, and 80 dp gives
        // 220 px.
        return (int) (pixcel * r.getDisplayMetrics().density);
    }

    /**
     * 화면 폭(dp)에 맞는 기본 광고 폭
     * @return
     */
    private int getDensityAdWidth() {
        Resources r = getContext().getResources();
        // Converts the screen width to dp and picks 320 below 360 dp, otherwise 360. For example,
        // 1080 px at density 3.0 is 360 dp, which gives 360, while 480 px at 1.5 is 320 dp, which
        // gives 320.
        return (int) (r.getDisplayMetrics().widthPixels / r.getDisplayMetrics().density) < 360 ? 320 : 360;
    }

    /**
     * TorbebexAdView 초기 설정
     */
    private void initialize() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        //최소한의 권한 체크
        if(!checkPermission()) {
            // The listener is told first, then a dialog that cannot be cancelled is shown.
            // Returning here leaves mWebView and adContoller null, so no ad is ever requested.
            notifyAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_PERMISSION_DENIED, "Ensure that you add the INTERNET, ACCESS_NETWORK_STATE and ACCESS_WIFI_STATE permissions in your AndroidManifest.xml");
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("AdNetwork Android SDK")
                    .setMessage("Ensure that you add the INTERNET, ACCESS_NETWORK_STATE and ACCESS_WIFI_STATE permissions in your AndroidManifest.xml")
                    .setCancelable(false)
                    .show();
            return;
        }

        if(mWebView == null) {
            /**
             * 하단 객체를 광고뷰로 사용
             * WebView 를 만들고 가운데에 배치시킨다.
             */
            mWebView = createWebView(mContext, this);
            // Converts the dp size to pixels and centers the WebView inside this layout.
            FrameLayout.LayoutParams fl_fill = new FrameLayout.LayoutParams(getDensityPixcel(adWidth), getDensityPixcel(adHeight));
            fl_fill.gravity = Gravity.CENTER;
            addView(mWebView, fl_fill);
        }
        // The controller is created after the WebView, so loads it triggers find mWebView already
        // set; viewAd(true) starts it right away.
        if (adContoller == null) { // 화면에 뷰가 보이게 되면
            adContoller = new TorbebexAdController(this);
            adContoller.viewAd(true);
        }
    }

    /**
     * 광고 로딩
     */
    public void loadAd() {
        // With either id missing, no request is made; the failure is posted rather than called
        // directly so the listener still runs on the handler's thread.
        if(TorbebexUtils.NVL(inventoryId) || TorbebexUtils.NVL(publisherId)) {
            updateHandler.post(new Runnable() {
                public void run() {
                    notifyAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_INVALIDAD, "Check Your InventoryId or PublisherID!");
                }
            });
            return;
        }

        if(adParams == null) {
            adParams = TorbebexUtils.getParams(mContext);
        }

        // Query values are concatenated raw; of them, only the device model is URL-encoded.
        String url = TorbebexUtils.toServer(adTpmnUrl) + "?ii=" + inventoryId; //inventoryId
        url += "&pi=" + publisherId; //PublisherID
        url += "&close_yn=" + (useClose == true ? "Y" : "N"); //광고 닫기
        url += "&style=" + style; //광고 스타일
        url += "&locale=" + TorbebexUtils.getLanguage(getContext()); //사용자 언어

        //광고 요청 크기 확인용
        url += "&width=" + adWidth; //광고 폭

        try {
            // Both advertising values are read inside the try, so an exception drops them and
            // whatever follows them within this block.
            url += "&googleadid=" + adParams.get("androidId"); //googleadid 광고아이디

            //광고아이디에 따른 추적제한 영역
            url += "&googlednt=" + adParams.get("limitTracking"); //googlednt 광고아이디 추적제한

        } catch (Exception e) {
        }
        url += "&os=android"; //OS
        url += "&api=" + TorbebexUtils.apiVersion; //API 버전
        try {
            url += "&os_version=" + android.os.Build.VERSION.RELEASE; //OS 버전
            url += "&device_model=" + URLEncoder.encode(android.os.Build.MODEL, "UTF-8"); //기기명
        } catch (Exception e) {
        }
        // Appends a double such as 12345678.901, which makes every request URL unique.
        url += "&rand=" + (Math.random() * 100000000); //Random 값
        url += "&uid=" + TorbebexUtils.nvl(userId, ""); //사용자 ID
        url += "&connect_type=" + TorbebexUtils.getConntectType(mContext);
        // These three reads sit outside any try, so an exception here escapes loadAd before the
        // request is sent.
        url += "&package_name=" + adParams.get("packageName");
        url += "&version_code=" + adParams.get("versionCode");
        url += "&version_name=" + adParams.get("versionName");

        // The connection and read run on the calling thread and block it for up to 10 s each; only
        // the UI work after them is posted to updateHandler.
        try {
            URL u = new URL(url);
            HttpURLConnection con = (HttpURLConnection) u.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(CONNECTION_TIMEOUT);
            con.setReadTimeout(SOCKET_TIMEOUT);
            con.setRequestProperty("User-Agent", userAgent);
            int nResponseCode = con.getResponseCode();
            if(nResponseCode == HttpURLConnection.HTTP_OK) {
                StringBuilder builder = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));

                // Reads the whole body line by line and restores each line break as '\n'.
                do {
                    String line = br.readLine();
                    if(line == null) break;
                    builder.append(line).append('\n');
                }while(true);
                br.close();
                requestData = builder.toString();
                // StringBuilder.toString never returns null, so every HTTP 200 response is posted
                // for display, even an empty body.
                if(requestData != null) {
                    //ui 쓰레드에서 웹뷰 처리
                    updateHandler.post(new Runnable() {
                        public void run() {
                            try {
                                // Loads the HTML under the ad host as base URL, so relative links
                                // and same-origin scripts in the ad resolve against that host.
                                mWebView.loadDataWithBaseURL("http://ad.adnetwork.example", requestData, "text/html", "utf-8", null);
                                // Fired as soon as loading is started, not when the page finishes,
                                // so onReceivedError can still report a failure afterwards.
                                notifyAdLoaded();
                            } catch (Exception e) {
                                notifyAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_HTTPFAILED, "AD_DOWNLOAD_ERROR_HTTPFAILED");
                            }
                        }
                    });
                }
            } else {
                // Any status other than 200 is reported with the same HTTP-failed code and no body
                // is read.
                updateHandler.post(new Runnable() {
                    public void run() {
                        notifyAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_HTTPFAILED, "AD_DOWNLOAD_ERROR_HTTPFAILED");
                    }
                });
            }
        } catch(Exception e) {
            updateHandler.post(new Runnable() {
                public void run() {
                    notifyAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_HTTPFAILED, "AD_DOWNLOAD_ERROR_HTTPFAILED");
                }
            });
        }
    }

    /**
     * WebView 객체 생성
     */
    private WebView createWebView(Context context, TorbebexAdView adView) {
        WebView newWebView = null;
        // Skips drawing while the view has zero width or height, for example before layout, and
        // draws normally after that.
        newWebView = new WebView(getContext()) {
            public void draw(Canvas canvas) {
                if(getWidth() > 0 && getHeight() > 0) {
                    super.draw(canvas);
                }
            }
        };

        // 자바스크립트 설정
        webSettings = newWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true); //멀티 윈도 설정

        // DOM storage 사용
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR){
            webSettings.setDomStorageEnabled(true);
        }

        //웹뷰 디버깅 처리 (디버그 빌드인 경우)
        if (Build.VERSION.SDK_INT >= 19 ) {
            // Remote WebView debugging is turned on only when the host app's manifest marks it
            // debuggable, and only on API 19 and up.
            if (0 != (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
            {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        //Compatibility for SDK 11 미만
        if(Build.VERSION.SDK_INT < 11) setLayer(newWebView);

        // Sets the same user agent that loadAd sends in its HTTP header.
        newWebView.getSettings().setUserAgentString(userAgent);

        // 입력한 ID/Password 를 저장하지 않도록 설정
        webSettings.setSavePassword(false);

        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLoadsImagesAutomatically(true);

        // 줌 기능 제거
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);


        // 파일 접근 허용
        newWebView.getSettings().setAllowFileAccess(true);

        // 자바스크립트의 window.open 허용
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // 캐시 설정
        if (useCache) {
            // Both branches clear the cache; they differ only in cache mode and drawing cache, and
            // setUseCache repeats this logic for later changes.
            newWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            newWebView.clearCache(true);
            newWebView.setDrawingCacheEnabled(true);
        } else {
            newWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            newWebView.clearCache(true);
            newWebView.setDrawingCacheEnabled(false);
        }
        // Page scripts can call tpmn_android.setClose(...), which posts viewClose on the bridge's
        // handler.
        newWebView.addJavascriptInterface(new TorbebexAndroidBridge(adView), "tpmn_android");

        // 백그라운드 투명하게
        newWebView.setBackgroundColor(Color.TRANSPARENT);

        // Links starting with "http" (which includes https) or "market" are never followed inside
        // the ad; they go to doOpenUrl and are consumed. Both branches do the same thing. Any
        // other scheme falls back to the default handling.
        newWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean override = false;
                if (url.startsWith("http") || url.startsWith("market")){
                    //URL 이 "http" 로 시작하는 것은 정상적인 웹사이트로 간주함.
                    if(url.startsWith("market")){
                        doOpenUrl(url);
                        override = true;
                    }else{
                        doOpenUrl(url);
                        override = true;
                    }
                } else{
                    override = super.shouldOverrideUrlLoading(view, url);
                }
                return override;
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any resource or page error is reported as a failure to load the ad, even after
                // notifyAdLoaded has already fired.
                notifyAdFailed(TorbebexAdError.AD_DOWNLOAD_ERROR_HTTPFAILED, "AD_DOWNLOAD_ERROR_HTTPFAILED");
            }
        });

        // Handles window.open and target=_blank: a hidden WebView is handed back as the new
        // window, and its first navigation is redirected to doOpenUrl. The helper view is never
        // added to the layout.
        newWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWindow = new WebView(view.getContext());
                newWindow.setWebViewClient(new WebViewClient(){
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        doOpenUrl(url);
                        return true;
                    }
                });
                ((WebView.WebViewTransport)resultMsg.obj).setWebView(newWindow);
                resultMsg.sendToTarget();
                return true;
            }
        });

        newWebView.setVerticalScrollBarEnabled(false);
        newWebView.setHorizontalScrollBarEnabled(false);

        return newWebView;
    }

    /**
     * 외부 URL 처리(브라우저 처리 분리)
     * @param url 링크정보
     */
    private void doOpenUrl(String url) {
        // The click is reported before the launch, so listeners hear about it even if no activity
        // can open the URL.
        notifyAdClicked();

        try {
            String browserPackage = "";
            Uri uri = Uri.parse(url);

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is needed because getContext() may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            //브라우저 강제 지정
            browserPackage = getBrowser(url);
            // When getBrowser finds a handler, the intent is pinned to its package so the system
            // chooser is skipped; an empty string leaves the choice to the system.
            if(!browserPackage.equals("")){
                intent.setPackage(browserPackage);
            }
            // Failures, for example when no activity handles the URI, are swallowed, so a click
            // may open nothing without any notice.
            getContext().startActivity(intent);

        } catch (Exception e){
        }
        return;
    }

    /**
     * 광고를 클릭했을때 Listener 호출
     */
    private void notifyAdClicked() {
        if(adClickedListener != null) {
            adClickedListener.OnAdClicked();
        }
    }

    /**
     * 광고가 로딩되었을때 Listener 호출
     */
    private void notifyAdLoaded() {
        if(adLoadListener != null) {
            adLoadListener.OnAdLoaded();
        }
    }

    /**
     * 광고 실패시 발생 Listener 호출
     * @param code 에러코드
     * @param msg 에러메시지
     */
    private void notifyAdFailed(TorbebexAdError code, String msg) {
        // Every notify method checks for a null listener, so events with no listener are simply
        // dropped.
        if(adFailedListener != null) {
            adFailedListener.OnAdFailed(code, msg);
        }
    }

    /**
     * 광고 닫았을때 Listener 호출
     */
    private void notifyAdClosed() {
        if(adClosedListener != null) {
            adClosedListener.OnAdClosed();
        }
    }

    /**
     * 최소한의 퍼미션 체크
     */
    private boolean checkPermission() {
        // Checks INTERNET, ACCESS_NETWORK_STATE and ACCESS_WIFI_STATE in order and stops at the
        // first missing one.
        boolean b = TorbebexUtils.checkSelfPermission(android.Manifest.permission.INTERNET, getContext());
        if(b) b = TorbebexUtils.checkSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, getContext());
        if(b) b = TorbebexUtils.checkSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE, getContext());
        return b;
    }


    /**
     * Inventory ID 조회
     * @return
     */
    public String getInventoryId() {
        return this.inventoryId;
    }

    /**
     * Inventory ID 설정
     * @param inventoryId
     */
    public void setInventoryId(String inventoryId) {
        this.inventoryId = inventoryId;
    }

    public String getPublisherId() {
        return this.publisherId;
    }

    /**
     * Publisher ID 설정
     * @param publisherId
     */
    public void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
    }

    /**
     * 광고 재 요청 시간(Second)
     * @return
     */
    public int getRefreshInterval() {
        return this.refreshInterval;
    }

    /**
     * 광고 재요청 시간(Second}
     * @param refreshInterval
     */
    public void setRefreshInterval(int refreshInterval) {
        // Clamps to 20..120 seconds: 5 becomes 20, 300 becomes 120, and 60 stays 60.
        if(refreshInterval < 20) {
            refreshInterval = 20;
        }else if(refreshInterval > 120) {
            refreshInterval = 120;
        }

        this.refreshInterval = refreshInterval;
    }

    /**
     * 화면에 보이지 않을때 호출하여 불필요한 소비를 줄인다.
     */
    public void pause() {
        if(adContoller != null) {
            adContoller.viewAd(false);
        }
    }

    /**
     * 화면에 보일때 호출하여 다시 시작한다.
     */
    public void resume() {
        if(adContoller != null) {
            adContoller.viewAd(true);
        }
    }

    /**
     * 광고 종료
     */
    public void destroy() {
        // Without a controller there is nothing to stop; the WebView is left untouched here.
        if(adContoller == null) return;

        if (adContoller != null) {
            try{
                // adContoller is cleared only if closeAd returns normally; if it throws, the
                // reference stays and the exception is swallowed.
                adContoller.closeAd();
                adContoller = null;
            } catch (Exception e){
            }
        }
    }


    /**
     * 광고 뷰 닫기 처리
     */
    public void viewClose() {
        // Returns early once the view has been closed, which makes repeated setClose calls from
        // the page harmless.
        if(adContoller == null) return;

        try{
            if (adContoller != null) {
                // The controller is cleared before setVisibility(GONE), so the override below does
                // not call viewAd on a closed controller.
                adContoller.closeAd();
                adContoller = null;
            }
            this.setVisibility(View.GONE);
            // The closed listener runs after the view is hidden but before the WebView is removed
            // and destroyed.
            notifyAdClosed();
            this.removeAllViews();

            mWebView.destroy();
            // adContoller is already null at this point, so this destroy() call returns at once.
            destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 화면에 보여지는지 여부를 설정한다.
     */
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // bVisible follows only calls to this method and the constructor's initial read; window
        // visibility changes are not recorded here.
        bVisible = (visibility == View.VISIBLE);

        if(adContoller != null) {
            adContoller.viewAd(bVisible);
        }
    }

    /**
     * 포그라운드에서 보여지고 있는지 여부
     */
    public boolean isInForeground() {
        // Read by the controller to decide whether it may load; it reflects bVisible, not whether
        // the view is actually on screen.
        return this.bVisible;
    }

    /**
     * useClose 값을 조회한다.
     */
    public boolean isUseClose() {
        return useClose;
    }

    /**
     * 광고 닫기 사용 여부 설정
     * @param useClose
     */
    public void setUseClose(boolean useClose) {
        this.useClose = useClose;
    }

    /**
     * getStyle
     */
    public String getStyle() {
        return style;
    }

    /**
     * style 설정
     * @param style
     */
    public void setStyle(String style) {
        this.style = style;
    }

    public boolean isUseCache() {
        return useCache;
    }

    /**
     * Cache 사용여부
     * @param useCache
     */
    public void setUseCache(boolean useCache) {
        // Before the WebView exists, only the flag is stored and createWebView applies it later;
        // afterwards it is applied right away, and either choice clears the existing cache.
        this.useCache = useCache;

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

    /**
     * getUserId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * userId 설정
     * @param userId
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * 사용자 브라우저 패키지명을 조회한다.
     * @param url
     * @return packagename
     */
    public String getBrowser(String url) {
        PackageManager pm = mContext.getPackageManager();

        Intent mainIntent = new Intent();
        mainIntent.setAction(Intent.ACTION_VIEW);
        // Restricting to BROWSABLE activities for this exact URI lets a market: link resolve to a
        // store app rather than a web browser.
        mainIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        mainIntent.setData(Uri.parse(url));

        List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);
        // Returns the package of the first match in the list PackageManager gives back, or "" when
        // nothing can handle the URI.
        if(list.size() > 0) {
            for(ResolveInfo info : list) {
                return info.activityInfo.applicationInfo.packageName;
            }
        }

        return "";
    }
}
