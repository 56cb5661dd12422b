/*
 * Shows a floating, draggable icon ad and a centered web ad overlay on top of an Activity, both
 * filled with HTML fetched from an ad server. On the first call, loadTouchIcon fetches a category
 * list on a worker thread. torbebexJsonParser parses it into the static lists in
 * TorbebexTouchIconHelper and then calls loadAd. loadAd fetches ad HTML, and its result is posted
 * through updateHandler to showAd, which builds the overlay. Later calls show the icon or request
 * another ad. touchIconStatus gates requests: loadAd runs only while READY, moves to LOADING, a
 * finished page sets ACTIVE, and closing the ad returns to READY. iconImageRefresh rotates the
 * icon every 15 seconds while READY and not clicked, stepping the shared
 * TorbebexTouchIconHelper.adsRolling counter. Network work runs on background threads and view
 * work is posted back, so the object must be built on a thread with a Looper, as its Handler
 * fields are created at construction.
 */
package com.torbebex.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Suppresses warnings for deprecated APIs used below, such as FILL_PARENT, setSavePassword and
 * Display.getSize.
 */
@SuppressWarnings("deprecation")
public class TorbebexTouchIconAdView  {
	private long startClicktime;
	/**
	 * Raw screen coordinates of the finger at ACTION_DOWN; later positions are measured against
	 * them to tell a tap from a drag.
	 */
	float oldXvalue;
	float oldYvalue;
	/**
	 * Touch point inside the icon at ACTION_DOWN, so a drag keeps the finger at the same spot on
	 * the icon.
	 */
	float oldviewXvalue;
	float oldviewYvalue;
	/**
	 * True while the current gesture still counts as a tap; cleared once movement passes the drag
	 * threshold.
	 */
	boolean clickChk;
    private static final String tag = "TorbebexTouchIconAd";
    private final Activity activity;
    private final Activity contentActivity;
    /**
     * Chooses the WebView cache mode and drawing cache in createWebView and createIconWebView; it
     * must be set before those views are built to take effect.
     */
    private boolean useCache;

    /**
     * Request state shared by loadAd, showAd, the WebView callbacks and the rotation timer; READY
     * is the only state in which a new ad request is accepted.
     */
    enum TouchIconStatus { READY, LOADING, ACTIVE}

    private TouchIconStatus touchIconStatus;

   
    /**
     * Passed through TorbebexUtils.toServer before use, so the request is not necessarily sent to
     * this literal.
     */
    private static final String adUrl = "http://ad.adserver.example/adRequestBannerAdApp";




    /**
     * Static, so every instance shares it and each constructor overwrites it; it is sent as the
     * User-Agent header and set on every WebView.
     */
    private static String userAgent = "";
    
    private WebSettings webSettings;

    
    /**
     * Static flag set when an ad response arrives and consumed by showAd; if it is false when
     * showAd runs, the ad is reported as NOT READY.
     */
    private static boolean isShow = false;
    

	private String inventoryId = "";

	private String publisherId = "";
	
    private String userId = "";
    
    /**
     * Becomes true once showTouchIcon has put the icon on screen; loadTouchIcon uses it to choose
     * between showing the icon and requesting an ad.
     */
    private boolean isIconShow = false;

	private AlignOption alignOption;
	
	/**
	 * Pixel margins from setMargins, applied to the icon as they are with no density scaling.
	 */
	private int wMargin = 0;

	private int hMargin = 0;
	
	/**
	 * Display size in pixels, refreshed each time showIcon builds the icon; the touch handler uses
	 * it to clamp and offset positions.
	 */
	private int dWidth = 0; 
	private int dHeight = 0;
	
    /**
     * Bound to the Looper of the thread that constructs this object; worker threads post UI work
     * through it.
     */
    private final Handler updateHandler = new Handler();

    /**
     * Last ad HTML from loadAd, with its newlines kept, loaded into the ad WebView by makeAdView
     * or makeAdViewClose.
     */
    private String requestData = ""  ;
    /**
     * Last category JSON from loadAdInfo, handed to torbebexJsonParser.
     */
    private String requestJson = "";
    /**
     * Filled lazily on the first request and reused for all later request URLs.
     */
    private Map<String, Object> adParams = null;
    
    private boolean isLoad = false;
    private boolean isPause = false;
    /**
     * Set when the icon is tapped; while true, the rotation timer leaves the icon unchanged.
     * closeAdView clears it.
     */
    private boolean isClick = false;
    
    /**
     * The last category built by torbebexJsonParser; each one is also appended to the shared
     * helper list.
     */
    TorbebexTouchIconAdInfo adInfo = null;
    private ImageView closeBtn;
    private ImageView iconCloseBtn;
    
    /**
     * Full-screen container for the ad overlay, replaced on every new ad and set to null by
     * destroy.
     */
    private RelativeLayout mLayout;
 	/**
 	 * Full-screen container for the draggable icon, replaced each time showIcon runs.
 	 */
 	private RelativeLayout iLayout;
 	private TorbebexTouchIconAdViewListener listener;
    private WebView mWebView;
    private WebView iWebView;

 	/**
 	 * Current rotation timer from iconImageRefresh; several paths reset this reference before a
 	 * new one is made.
 	 */
 	Timer timer;
 	TimerTask timerTask;

    
    
    public TorbebexTouchIconAdView(Activity context) {
        this(context, null);
    }
    
    /**
     * Both activity fields are set to the same Activity. A failure to read the user agent is
     * ignored, which keeps the static value from an earlier instance, or the empty string.
     */
    public TorbebexTouchIconAdView(Activity context, String value) {
        this.activity = context;
        this.contentActivity = context;
        this.useCache = true;
        this.touchIconStatus = TouchIconStatus.READY;

        try {
        	userAgent = TorbebexUtils.getUserAgent(context);
            userAgent = TorbebexUtils.getUserAgent(context);
        }catch(Exception e) {

        }
    }

	/**
	 * The first call ever, while isFirst is set, fetches categories. After that, if this instance
	 * has not yet shown its icon, the icon is shown. Otherwise, for example after a tap on the
	 * icon, a new ad is requested.
	 */
	public void loadTouchIcon() {
		if(TorbebexTouchIconHelper.isFirst) {
    		
    		loadAdInfo();
    	} else if(!TorbebexTouchIconHelper.isFirst && !isIconShow) {
    		showTouchIcon();
    	} else {
    		loadAd();
    	}
	}
	
	/**
	 * Sends a GET for the category list on a new thread. A 200 response is parsed on the handler's
	 * thread, and other outcomes are reported as error 1000 (non-200 status) or 1001 (exception).
	 */
	private void loadAdInfo() {
		Thread t = new Thread(new Runnable() {

	          @Override
	          public void run() {
				
			    	String url = TorbebexUtils.toServer("http://ad.adserver.example/adnicategory");	
			   		url += "?ii="+ getInventoryId(); 
		  	   		url += "&pi="+ getPublisherId();	
					url += "&locale=" + TorbebexUtils.getLanguage(activity);

				    // Lazy initialisation shared with loadAd; whichever runs first fills adParams.
				    if (adParams == null) adParams = TorbebexUtils.getParams(activity);

					// Any exception while appending the tracking parameters is ignored and the
					// request goes ahead.
					try {
						url += "&googleadid=" + adParams.get("androidId");
						url += "&googlednt=" + adParams.get("limitTracking");
					} catch (Exception e) {						
					}					  
					   
					url += "&os=android";
					
					url += "&api=" + TorbebexUtils.apiVersion;
					try {
						url += "&os_version=" + android.os.Build.VERSION.RELEASE;
						url += "&device_model=" + URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
					} catch (Exception e) {
					}					   
					// A fresh random number, such as 12345678.9, so that no two request URLs are
					// identical.
					url += "&rand=" + Math.random()*100000000;
					url += "&uid=" + TorbebexUtils.nvl(userId, "");
					url += "&connect_type=" + TorbebexUtils.getConntectType(activity);
					url += "&package_name=" + adParams.get("packageName");
					url += "&version_code=" + adParams.get("versionCode");
					url += "&version_name=" + adParams.get("versionName");

					
			    	
					Log.e(tag, url);
					try {
							// Connect and read each time out after 10 seconds; a timeout lands in
							// the catch below as error 1001.
							HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
							urlConnection.setRequestMethod("GET");
							urlConnection.setConnectTimeout(10000); 
							urlConnection.setReadTimeout(10000); 
							urlConnection.setRequestProperty("User-Agent", userAgent);
							int responseCode = urlConnection.getResponseCode();
							
							// Only a 200 body is read; lines are joined without separators, which
							// JSON parsing does not need.
							if(responseCode == HttpURLConnection.HTTP_OK){
								StringBuilder responseData = new StringBuilder();
			    		    	BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			    		    	String responseTemp = null;
			    		    	while((responseTemp = br.readLine()) != null){
			    		    		responseData.append(responseTemp);
			    		    	}
			    		    	br.close();
			    		    	requestJson = responseData.toString();
			    		    	
			    		    	if(requestJson!=null){
			                    	isShow = true;
			                  	    // Parsing runs on the handler's thread because it ends in
			                  	    // loadAd, which reads and writes touchIconStatus.
			                  	    updateHandler.post(new Runnable() {
			                          @Override
			                          public void run() {
			                        	  try {                        		  
			                        		  torbebexJsonParser(requestJson);	                        		  	                        		  
			                        	  } catch (Exception e) {
			                        		  // Any exception escaping the parser, such as an
			                        		  // empty icon list in the chosen category, is
			                        		  // reported as error 2000.
			                        		  onErrorTouchIconAd(2000, "Parser Error: " +e.toString());
			                        	  }
			                          }
			                      });
			                  	  }
			    		    	
			    		    
			                 } else {
			                	// Copied into a final local so the posted Runnable can capture it.
			                	final int responseTempCode = responseCode;
			                	updateHandler.post(new Runnable() {
			                        @Override
			                        public void run() {
			                        	onErrorTouchIconAd(1000, "HTTP ERROR: " + responseTempCode);
			                        }
			                    });
			                 }
							
						} catch(Exception e) {
							final String errMsg = e.toString();
							updateHandler.post(new Runnable() {
		                        @Override
		                        public void run() {
		                        	onErrorTouchIconAd(1001, "HTTP ERROR: "+errMsg);
		                        }
		                    });
		               }
				   
			   }
		}); 
		t.start();
	}
    
    /**
     * Requests ad HTML for the current category. Calls made while the state is not READY return at
     * once. The state is set to LOADING before the thread starts, so a second call in the meantime
     * is ignored.
     */
    private void loadAd() {
    	Log.e(tag, touchIconStatus.toString());
    
		if(!isReady()) return;
		
		touchIconStatus = TouchIconStatus.LOADING;
		
    	Thread t = new Thread(new Runnable() {

	          @Override
	          public void run() {

			   		String url = TorbebexUtils.toServer(adUrl);	
			   		url += "?ii="+ getInventoryId(); 
		  	   		url += "&pi="+ getPublisherId();	
					// Picks the category by rolling index. For example, adsRolling 7 with adsCnt 3
					// selects entry 7 % 3 = 1. adsCnt must be above zero, which torbebexJsonParser
					// ensures before its first loadAd.
					url += "&ni_category="+ TorbebexTouchIconHelper.torbebexTouchIconAdInfoList.get(TorbebexTouchIconHelper.adsRolling%TorbebexTouchIconHelper.adsCnt).getCode();
					
					url += "&locale=" + TorbebexUtils.getLanguage(activity);
					
				    if (adParams == null) adParams = TorbebexUtils.getParams(activity);

					try {
						url += "&googleadid=" + adParams.get("androidId");
						url += "&googlednt=" + adParams.get("limitTracking");
					} catch (Exception e) {						
					}					  
					   
					url += "&os=android";
					
					url += "&api=" + TorbebexUtils.apiVersion;
					try {
						url += "&os_version=" + android.os.Build.VERSION.RELEASE;
						url += "&device_model=" + URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
					} catch (Exception e) {
					}					   
					url += "&rand=" + Math.random()*100000000;
					url += "&uid=" + TorbebexUtils.nvl(userId, "");
					url += "&connect_type=" + TorbebexUtils.getConntectType(activity);
					url += "&package_name=" + adParams.get("packageName");
					url += "&version_code=" + adParams.get("versionCode");
					url += "&version_name=" + adParams.get("versionName");

					
			    	
					Log.e(tag, url);
					try {
							HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
							urlConnection.setRequestMethod("GET");
							urlConnection.setConnectTimeout(10000); 
							urlConnection.setReadTimeout(10000); 
							urlConnection.setRequestProperty("User-Agent", userAgent);
							int responseCode = urlConnection.getResponseCode();
							
							if(responseCode == HttpURLConnection.HTTP_OK){
								StringBuilder responseData = new StringBuilder();
			    		    	BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			    		    	String responseTemp = null;
			    		    	while((responseTemp = br.readLine()) != null){
			    		    		// Newlines are kept because the body is HTML loaded as is into
			    		    		// a WebView.
			    		    		responseData.append(responseTemp).append('\n');
			    		    	}
			    		    	br.close();
			    		    	requestData = responseData.toString();
			    		    	
			    		    	if(requestData!=null){
			                    	isShow = true;
			                  	    updateHandler.post(new Runnable() {
			                          @Override
			                          public void run() {		        
			                        	  // The first ad overlay closes itself after a delay
			                        	  // through fadeOutClose, which then shows the icon. Later
			                        	  // ads hide the icon and its close button while the
			                        	  // overlay is up.
			                        	  onLoadTouchIconAd(); 
			                        	  showAd();
			                        	  
			                        	  if(TorbebexTouchIconHelper.isFirst)
			                        		  fadeOutClose();
			                        	  else {
			                        		  iLayout.setVisibility(View.GONE);		 				
			                        		  iconCloseBtn.setVisibility(View.GONE);		 				
			                        	  } 
			                          }
			                      });
			                  	  } else {
			                  		onErrorTouchIconAd(3000, "HTTP ERROR: " + requestData);
			                  		
			                  		if(TorbebexTouchIconHelper.isFirst) {
								    	showTouchIcon();
								    	TorbebexTouchIconHelper.isFirst = false;
								    
			                  		}			
			                  		touchIconStatus = TouchIconStatus.READY;
									timer = null;
									iconImageRefresh();
			                  	  }
			    		    	
			    		    
			                 } else {
			                	// On a non-200 status, error 3001 is reported. On the very first
			                	// run the icon is shown instead of an ad. The state then returns
			                	// to READY and icon rotation restarts.
			                	final int responseTempCode = responseCode;
			                	updateHandler.post(new Runnable() {
			                        @Override
			                        public void run() {
			                        	onErrorTouchIconAd(3001, "HTTP ERROR: " + responseTempCode);
			                        	
			                        	if(TorbebexTouchIconHelper.isFirst) {
										    showTouchIcon();
										    TorbebexTouchIconHelper.isFirst = false;
									    }
									    
									    touchIconStatus = TouchIconStatus.READY;
										timer = null; 
										iconImageRefresh();							  		
			                        }
			                    });
			                 }
							
						} catch(Exception e) {
							// This report is made on the worker thread itself. The recovery that
							// follows is posted to the handler the same way as for a non-200
							// status.
							onErrorTouchIconAd(3002, "HTTP ERROR: "+e.toString());
							updateHandler.post(new Runnable() {
		                        @Override
		                        public void run() {		                        
		                        	
		                        	if(TorbebexTouchIconHelper.isFirst) {
									    showTouchIcon();
									    TorbebexTouchIconHelper.isFirst = false;
								    }
								    
							    	touchIconStatus = TouchIconStatus.READY;
									timer = null;  
									iconImageRefresh();
		                        }
		                    });
		               }
				   
			   }
		}); 
		t.start();

    }
    
    
    
    /**
     * Consumes the static isShow flag once. The first ad of the process gets an overlay with no
     * close button and clears isFirst; later ones get a close button. A failure while building
     * returns the state to READY with error 4000.
     */
    private void showAd() {
    	if(isShow) {
            isShow = false;
          
        	 updateHandler.post(new Runnable() {
                 @Override
                 public void run() {
                	 try {         
                		 if(TorbebexTouchIconHelper.isFirst) {
                			 makeAdView();
                			 TorbebexTouchIconHelper.isFirst = false;
                		 }
                		 else
                			makeAdViewClose();
                     
                	 } catch (Exception e) {        		
                    	 onErrorTouchIconAd(4000, "ERROR: " + e.toString());
                    	 touchIconStatus = TouchIconStatus.READY;
                	 }
                 }
             });
            
           
        } else {
        	// Reached when no response is pending; the state is reset to READY right away, while
        	// the error report runs later on the handler.
        	updateHandler.post(new Runnable() {
                @Override
                public void run() {
               
               	 onErrorTouchIconAd(4001, "NOT READY");
                }
            });
        	
        	touchIconStatus = TouchIconStatus.READY;
        }
    }
    
    
    
    /**
     * Builds the first overlay: a 300x250 dp WebView centered in a full-screen layout. It stays
     * INVISIBLE until its page finishes loading plus one second.
     */
    private void makeAdView() {
    	// Detaches any earlier overlay so repeated ads do not stack layouts on the content view.
    	removeFromParent(mLayout);
    	mLayout = new RelativeLayout(activity);
		try {
			// Software layer rendering is only available from API 11; any exception is ignored and
			// rendering stays at its default.
			if(android.os.Build.VERSION.SDK_INT >= 11) mLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {
		}     
    	
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    	mWebView = createWebView(activity);

    	RelativeLayout.LayoutParams params_webW = new RelativeLayout.LayoutParams(getDensityPixcel(300), getDensityPixcel(250));
    	params_webW.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
    	mLayout.addView(mWebView,params_webW);
    	mLayout.setVisibility(View.INVISIBLE);
    	// A null base URL loads the HTML with no origin of its own; relative links in it are not
    	// resolved against the server.
    	mWebView.loadDataWithBaseURL(null,requestData,"text/html", "utf-8", null);
        activity.addContentView(mLayout, params);
    }
    
    /**
     * Same overlay as makeAdView plus a 25 dp close button placed just above the WebView's top
     * right corner.
     */
    private void makeAdViewClose() {
    	removeFromParent(mLayout);
    	mLayout = new RelativeLayout(activity);
		try {
			if(android.os.Build.VERSION.SDK_INT >= 11) mLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {
		}     
    	
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    	mLayout.setLayoutParams(params);
    	
    	mWebView = createWebView(activity);
    	 // An id is needed so the RelativeLayout rules ABOVE and ALIGN_RIGHT below can refer to
    	 // the WebView; both views must share one parent.
    	 mWebView.setId(1);
    	RelativeLayout.LayoutParams params_webW = new RelativeLayout.LayoutParams(getDensityPixcel(300), getDensityPixcel(250));
    	params_webW.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
    	mWebView.setLayoutParams(params_webW);
    	mLayout.setVisibility(View.INVISIBLE);
    	mWebView.loadDataWithBaseURL(null,requestData,"text/html", "utf-8", null);
    	
    	
    	closeBtn = new ImageView(activity);
    	loadCloseImage(closeBtn);
    	
    	RelativeLayout.LayoutParams params_closeBtn = new RelativeLayout.LayoutParams(getDensityPixcel(25), getDensityPixcel(25));
    	params_closeBtn.addRule(RelativeLayout.ABOVE, mWebView.getId());
    	params_closeBtn.addRule(RelativeLayout.ALIGN_RIGHT, mWebView.getId());
    	params_closeBtn.addRule(RelativeLayout.ALIGN_END, mWebView.getId());
    	closeBtn.setLayoutParams(params_closeBtn);
    	closeBtn.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				closeAdView();
			}
		});
    	
    	mLayout.addView(mWebView);
    	mLayout.addView(closeBtn);
        activity.addContentView(mLayout, params);
    }
    
    /** Takes an earlier overlay off the screen before the one that replaces it is made. */
    private static void removeFromParent(View view) {
    	// Only a view that is attached is removed; a null or detached view is left alone.
    	if(view!=null && view.getParent()!=null) ((ViewGroup) view.getParent()).removeView(view);
    }

    /** Fetches the close image off the UI thread and sets it on the button once it arrives. */
    private void loadCloseImage(final ImageView button) {
    	new Thread(){
    	       public void run(){
	    	       try{
		    	        HttpURLConnection conn = (HttpURLConnection)new URL(TorbebexUtils.toServer("http://static.adserver.example/ti/close.png")).openConnection();
		    	        conn.setDoInput(true);
		    	        conn.connect();
		    	        // BitmapFactory.decodeStream returns null for data it cannot decode, which
		    	        // leaves the button without an image.
		    	        final Bitmap loaded = BitmapFactory.decodeStream(conn.getInputStream());
		    	        // The bitmap is set through the handler because views may only be changed
		    	        // on the UI thread; network or decode failures leave the button blank.
		    	        updateHandler.post(new Runnable() { public void run() { button.setImageBitmap(loaded); } });
	    	       }catch(Exception e){}
    	       }
    	}.start();
    }

    /**
     * Shows the icon after 500 ms, using a Handler on the calling thread's Looper.
     */
    private void showTouchIcon() {
    	
    	final Handler handler = new Handler();
    	
    	handler.postDelayed(new Runnable() {
    	    public void run() {
    	    	try {
    	    		
    	    		// Stops the current rotation timer so it does not keep ticking next to the new
    	    		// one that iconImageRefresh starts.
    	    		if(timer!=null) {
    	    			Log.e(tag, "Timer cancel");
    	    			timer.cancel();
    	    		}
    	    		
    	    		showIcon();
    	    		isIconShow = true;
    	    		iconImageRefresh();
				} catch (Exception e) {
					Log.e(tag, "Error: "+e.toString());
				}
    	        
    	    }
    	}, 500);    	
    }
    
    /**
     * Builds the 70 dp icon WebView with its 25 dp close button inside a full-screen layout,
     * places it by alignOption, fades it in over 2 s and makes it draggable.
     */
    private void showIcon() {
    	removeFromParent(iLayout);
    	iLayout = new RelativeLayout(contentActivity);
		
    	try {
			if(android.os.Build.VERSION.SDK_INT >= 11) iLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {
		}  
    	
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    	iLayout.setLayoutParams(params);
    	
    	iWebView = createIconWebView(contentActivity);
    	// Same id trick as makeAdViewClose, so the close button can be laid out above the icon.
    	iWebView.setId(1);
    	RelativeLayout.LayoutParams params_webW = new RelativeLayout.LayoutParams(getDensityPixcel(70), getDensityPixcel(70));

    
    	
        Display display = activity.getWindowManager().getDefaultDisplay();        
       
    	Point size = new Point();
    	// getSize reports the display size in pixels, which dWidth and dHeight keep for the touch
    	// handler.
    	display.getSize(size);
    	dWidth = size.x;
    	dHeight = size.y;
    	
        
      
        
        // The top options anchor the icon to the bottom with a large bottom margin. With dHeight
        // 1920, 1920 * 0.28125 = 540, so the bottom margin is 1920 - 540 = 1380 px.
        if(getAlignOption() == AlignOption.LEFTTOP) {
        	params_webW.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        	params_webW.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	params_webW.setMargins(wMargin, (hMargin), 0, dHeight - ((int)(dHeight*0.28125)));
        } else if(getAlignOption() == AlignOption.RIGHTTOP) {
        	params_webW.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        	params_webW.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	params_webW.setMargins(0, hMargin, wMargin, dHeight - ((int)(dHeight*0.28125)));
        } else if(getAlignOption() == AlignOption.LEFTBOTTOM) {
        	params_webW.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        	params_webW.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	params_webW.setMargins(wMargin, 0, 0, hMargin);
        } else if(getAlignOption() == AlignOption.RIGHTBOTTOM) {
        	params_webW.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        	params_webW.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	params_webW.setMargins(0,0, wMargin, hMargin);
        } else {
        	params_webW.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        	params_webW.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	params_webW.setMargins(0,10,10,dHeight - ((int)(dHeight*0.28125)));
        }
              
        
    	iWebView.setLayoutParams(params_webW);
    	iLayout.setVisibility(View.INVISIBLE);
    	

    	
		
		// Number of icon images in the current category, chosen by the same adsRolling % adsCnt
		// index as loadAd.
		int iconCount = TorbebexTouchIconHelper.torbebexTouchIconAdInfoList.get(TorbebexTouchIconHelper.adsRolling%TorbebexTouchIconHelper.adsCnt).getIcon_imgs().size();
		
		
		Random randomic = new Random();
		// Picks a random icon; for example, with 4 images nextInt returns 0 to 3, and with none it
		// falls back to 0.
		TorbebexTouchIconHelper.randomIcon = (iconCount>0) ? randomic.nextInt(iconCount) : 0;
    	
    	// With no images, the img tag gets an empty src.
    	String iconHtml = "<html><body style='margin:0; padding:0; text-align:center;'><img width='70px' height='70px' src=\""+((iconCount>0)?TorbebexTouchIconHelper.torbebexTouchIconAdInfoList.get(TorbebexTouchIconHelper.adsRolling%TorbebexTouchIconHelper.adsCnt).getIcon_imgs().get(TorbebexTouchIconHelper.randomIcon):"")+"\" /></body></html>" ;
    	
    	Log.e(tag, "HTML: "+iconHtml);
    	
    	iWebView.loadDataWithBaseURL(null,iconHtml,"text/html", "utf-8", null);  	
    
    	AlphaAnimation ani1 = new AlphaAnimation(0, 1);
    	ani1.setDuration(2000);
    	iLayout.startAnimation(ani1);
    	
             
    	iconCloseBtn = new ImageView(contentActivity);
    	
    	loadCloseImage(iconCloseBtn);
    	
    	RelativeLayout.LayoutParams params_closeBtn = new RelativeLayout.LayoutParams(getDensityPixcel(25), getDensityPixcel(25));
    	params_closeBtn.addRule(RelativeLayout.ABOVE, iWebView.getId());
    	params_closeBtn.addRule(RelativeLayout.ALIGN_RIGHT, iWebView.getId());
    	params_closeBtn.addRule(RelativeLayout.ALIGN_END, iWebView.getId());
    	iconCloseBtn.setLayoutParams(params_closeBtn);
    	// Closing hides the icon and cancels rotation, then shows the icon again after 6 seconds.
    	iconCloseBtn.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				closeTouchIcon();
				
				final Handler handler = new Handler();
		    	
		    	handler.postDelayed(new Runnable() {
		    	    public void run() {
		    	    	showTouchIcon();
		    	        
		    	    }
		    	}, 6000);    	
			}
		});
    	
    	iLayout.addView(iWebView);
    	iLayout.addView(iconCloseBtn);
    	    	
    	// Handles tap, drag and snapping. Returning true consumes every event, so the WebView
    	// itself never sees touches.
    	iWebView.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				  ViewGroup parent = (ViewGroup)v.getParent();
			      // Largest x and y at which the icon still fits inside its parent layout.
			      int totalX = parent.getWidth() - v.getWidth();
			      int totalY = parent.getHeight() - v.getHeight();
			           
			      
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					clickChk = true;
					startClicktime = System.currentTimeMillis();

					oldXvalue = event.getRawX();
					oldYvalue = event.getRawY();
					
					oldviewXvalue = event.getX();
					oldviewYvalue = event.getY();
					
					// The close button is hidden during the gesture and moved next to the icon on
					// release.
					iconCloseBtn.setVisibility(View.GONE);		 						  
					
				} else if (event.getAction() == MotionEvent.ACTION_MOVE){
					float difX = event.getRawX() - oldXvalue;
					float difY = event.getRawY() - oldYvalue;
					// Movement beyond a small threshold is a drag, not a click
					if (Math.abs(difX)+Math.abs(difY) > 15) {
						clickChk = false;
										

						  
						  // Subtracting the touch offset keeps the finger over the same point of
						  // the icon while it follows.
						  v.setX(event.getRawX() - oldviewXvalue);
						  v.setY(event.getRawY() - (oldviewYvalue + v.getHeight() - iconCloseBtn.getHeight()));
					} else {
						clickChk = true;
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// A tap blocks rotation and stops the timer. loadTouchIcon then goes to
					// loadAd, because the icon is already shown.
					if (clickChk) {
						isClick = true;
						
						if(timer!=null) timer.cancel();
						
						loadTouchIcon();
					}
					
					// Snap the icon back inside the parent bounds
					if(v.getX() > totalX && v.getY()>totalY) {
						v.setX(totalX);
						v.setY(totalY);
					} else if(v.getX() < 0 && v.getY() > totalY) {
						v.setX(0);
						v.setY(totalY);
					}
					else if(v.getX() > totalX && v.getY()<0) {
						v.setX(totalX);
						v.setY((int)(dHeight*0.0390625));
					}
					else if(v.getX() < 0 && v.getY()<0) {
						v.setX(0);
						v.setY((int)(dHeight*0.0390625));
					}
					else if(v.getX() < 0 || v.getX() > totalX) {
						
						if(v.getX()  < 0) {
							v.setX(0);
							v.setY(event.getRawY() - oldYvalue - v.getHeight());
						} else {
							v.setX(totalX);
							v.setY(event.getRawY() - oldYvalue - v.getHeight());
						}
						
					} else if(v.getY() < 0 || v.getY() > totalY) {
						
						
						if(v.getY()  < 0) {
							v.setX(event.getRawX() - oldXvalue);
							v.setY((int)(dHeight*0.0390625));
						} else {
							v.setX(event.getRawX() - oldXvalue);
							v.setY(totalY);
						}
					} 

					// Puts the close button dWidth * 0.125 right of the icon's left edge and
					// dHeight * 0.0390625 above it; on a 1080x1920 display that is 135 px right
					// and 75 px up.
					iconCloseBtn.setX(v.getX()+(int)(dWidth*0.125));				  		
					iconCloseBtn.setY(v.getY()-(int)(dHeight*0.0390625));
					
					iconCloseBtn.setVisibility(View.VISIBLE);				  		

					  
					 
				}

				return true;
			}
		});
		
    	contentActivity.addContentView(iLayout, params);
    }
    
    /**
     * Called from the close button, from page script through the bridge, and from fadeOutClose. It
     * hides the overlay, returns the state to READY so another ad can load, brings the icon back,
     * clears the tap block, restarts rotation and notifies the listener.
     */
    private void closeAdView() {
    	if(mLayout!=null) mLayout.setVisibility(View.GONE);
    	if(closeBtn!=null) closeBtn.setVisibility(View.GONE);
    	touchIconStatus = TouchIconStatus.READY;
    	if(iLayout!=null) {
			iLayout.setVisibility(View.VISIBLE);	
			// iconCloseBtn is created together with iLayout in showIcon, so it exists whenever
			// iLayout does.
			iconCloseBtn.setVisibility(View.VISIBLE);
    	}
    	timer = null;
    	
    	isClick = false;
    	
		iconImageRefresh();
		
    	onCloseTouchIconAd();
    	
    }
    
    /**
     * Hides the icon and stops rotation; the state is left unchanged.
     */
    private void closeTouchIcon() {

		if(iLayout!=null) iLayout.setVisibility(View.GONE);
		if(iconCloseBtn!=null) iconCloseBtn.setVisibility(View.GONE);
    	if(timer!=null) timer.cancel();
    		
    }
    
    /**
     * Only the rotation timer checks this flag: ticks are skipped while paused, and requests
     * already running are not stopped.
     */
    public void pause() {
        isPause = true;
    }

    public void resume() {
        isPause = false;
    }
    
    /**
     * Hides both layouts and drops the references. Delayed callbacks that check mLayout for null
     * then do nothing.
     */
    public void destroy(){
    	if(mLayout!=null) {
    		mLayout.setVisibility(View.GONE);
    	}
    	if(closeBtn!=null) closeBtn.setVisibility(View.GONE);
    	mLayout = null;
		
		if(iLayout!=null) iLayout.setVisibility(View.GONE);
		if(iconCloseBtn!=null) iconCloseBtn.setVisibility(View.GONE);
		iLayout = null;
		
    	if(timer!=null) timer.cancel();
    	
    	timer = null;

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
	
	public void setListener(TorbebexTouchIconAdViewListener listener) {
		this.listener = listener;
	}

    public AlignOption getAlignOption() {
        return alignOption;
    }

    public void setAlignOption(AlignOption alignOption) {
        this.alignOption = alignOption;
    }

    /**
     * Both values are pixels; they replace the margins used by the LEFT/RIGHT TOP/BOTTOM options
     * in showIcon.
     */
    public void setMargins(int wMargin, int hMargin) {
        this.wMargin = wMargin;
        this.hMargin = hMargin;
    }



	/**
	 * Every notify method returns at once when no listener is set; here isLoad is set only when a
	 * listener exists.
	 */
	private void onLoadTouchIconAd() {
		if (listener == null) {
			return;
		}
		isLoad = true;
		if (listener != null) {
			listener.onTouchIconAdLoaded();
		}
	}

	private void onErrorTouchIconAd(int error_code, String message) {
		if (listener == null) {
			return;
		}
		
		if (listener != null) {
			listener.onTouchIconAdFailed(error_code, message);
		}
	}

	private void onClickTouchIconAd() {
		if (listener == null) {
			return;
		}
		if (listener != null) {
			listener.onTouchIconAdClicked();
		}
	}
	
	private void onCloseTouchIconAd() {
		if (listener == null) {
			return;
		}
		if (listener != null) {
			listener.onTouchIconAdClosed();
		}
	}
	
	/**
	 * Gate used by loadAd.
	 */
	private boolean isReady() {
		return (touchIconStatus == TouchIconStatus.READY);
	}
    
    public boolean isUseCache() {
        return useCache;
    }
    
    
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }
   
   
    /**
     * Converts dp to pixels and truncates the result; with density 3.0, 300 dp becomes 900 px, and
     * with 1.5, 25 dp becomes 37 px.
     */
    private int getDensityPixcel(int dp){	 
    	return (int) (dp * (activity.getResources().getDisplayMetrics().density));
    }
    
    /**
     * Creates the ad WebView: scripts, popups and DOM storage are on, the background is
     * transparent, links open outside the app, and load errors are reported as 5000.
     */
    private WebView createWebView(Context context) {
        
    	WebView webView = new WebView(context) {
            @Override
            public void draw(Canvas canvas) {
                // Drawing is skipped while the view has zero width or height.
                if(getWidth() > 0 && getHeight() > 0) {
                    super.draw(canvas);
                }
            }
        };
        
        // The webSettings field is overwritten by each WebView built, so it always holds the
        // settings of the most recent one.
        webSettings = webView.getSettings();
        
        webSettings.setJavaScriptEnabled(true);
        
        // Popup requests are routed to onCreateWindow below instead of opening a real window.
        webSettings.setSupportMultipleWindows(true);
        if(android.os.Build.VERSION.SDK_INT >= 7 ) {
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
        
       // With caching off, the cache is also cleared when the view is created.
       if (useCache) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.setDrawingCacheEnabled(true);
            
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.clearCache(true);
            webView.setDrawingCacheEnabled(false);
        }
        
        // Exposes TouchIconAdAndroidBridge to page scripts under this name, so the ad can ask for
        // the overlay to close.
        webView.addJavascriptInterface(new TouchIconAdAndroidBridge(activity), "tpmn_android");
         
        webView.setBackgroundColor(0x00000000);
        
        // Asks for software rendering through reflection; it does nothing where the method could
        // not be found.
        setLayer(webView);
        
        webView.setWebViewClient(new WebViewClient() {
			@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
               
				// Both http and https match the prefix, as do market links; these open in an
				// external app through doOpenUrl and count as clicks. Other schemes load in the
				// WebView.
				if(url.startsWith("http") || url.startsWith("market")){
					doOpenUrl(url);
					return true;	
        		}
				
            	return super.shouldOverrideUrlLoading(view, url);
            };
            
			@Override
            public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
				
				super.onReceivedError(view, errorCode, description, failingUrl);
            	onErrorTouchIconAd(5000, "HTTP ERROR: "+ description);
             }
			
			@Override
            public void onPageFinished(WebView view, final String url) {
				
                super.onPageFinished(view, url);
                
                // Once the page loads, the state is ACTIVE, so loadAd refuses new requests and the
                // rotation timer stops itself until closeAdView resets the state to READY.
                touchIconStatus = TouchIconStatus.ACTIVE;
                
                final Handler handler = new Handler();
                // The overlay becomes visible one second after the page finishes, unless destroy
                // has cleared it.
                handler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                	  if(mLayout!=null) mLayout.setVisibility(View.VISIBLE); // null once destroyed
                  }
              }, 1000);

            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
			
			@Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The popup WebView is never attached to the screen; it only catches the first
                // navigation and hands it to doOpenUrl.
                WebView newWebView = new WebView(view.getContext());
                
                newWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						doOpenUrl(url);
						return true;
					}
                });
                
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });
        
        webView.setVerticalScrollBarEnabled(false);  
        webView.setHorizontalScrollBarEnabled(false);  
        
        return webView;
    }
    
    /**
     * Same setup as createWebView but for the icon. It reports errors as 6000, leaves
     * touchIconStatus unchanged, and reveals the icon layout rather than the ad overlay.
     */
    private WebView createIconWebView(Context context) {
        
    	WebView iconWebView = new WebView(context) {
            @Override
            public void draw(Canvas canvas) {
                if(getWidth() > 0 && getHeight() > 0) {
                    super.draw(canvas);
                }
            }
        };
        
        webSettings = iconWebView.getSettings();
        
        webSettings.setJavaScriptEnabled(true);
        
        webSettings.setSupportMultipleWindows(true);
        if(android.os.Build.VERSION.SDK_INT >= 7 ) {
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
        
       if (useCache) {
        	webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        	iconWebView.setDrawingCacheEnabled(true);
            
        } else {
        	webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        	iconWebView.clearCache(true);
        	iconWebView.setDrawingCacheEnabled(false);
        }
        
        // Shares the bridge, so icon HTML can also call setClose, which closes the ad overlay.
        iconWebView.addJavascriptInterface(new TouchIconAdAndroidBridge(activity), "tpmn_android");
         
        iconWebView.setBackgroundColor(0x00000000);
        
        setLayer(iconWebView);
        
        iconWebView.setWebViewClient(new WebViewClient() {
			@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
               
				if(url.startsWith("http") || url.startsWith("market")){
					doOpenUrl(url);
					return true;	
        		}
				
            	return super.shouldOverrideUrlLoading(view, url);
            };
            
			@Override
            public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
				
				super.onReceivedError(view, errorCode, description, failingUrl);
            	onErrorTouchIconAd(6000, "HTTP ERROR: "+ description);
             }
			
			@Override
            public void onPageFinished(WebView view, final String url) {
				
                super.onPageFinished(view, url);
                

                final Handler handler = new Handler();
                // Reveals the icon one second after its HTML finishes loading; showIcon and
                // rotation both leave it hidden or fading until then.
                handler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                	  iLayout.setVisibility(View.VISIBLE);   
                  }
              }, 1000);

            }
        });

        iconWebView.setWebChromeClient(new WebChromeClient() {
			
			@Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(view.getContext());
                
                newWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						doOpenUrl(url);
						return true;
					}
                });
                
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });
        
        iconWebView.setVerticalScrollBarEnabled(false);  
        iconWebView.setHorizontalScrollBarEnabled(false);  
        
        return iconWebView;
    }
    
    /**
     * After 6 seconds, plays one of three random exit animations on the overlay, then closes it
     * and shows the icon. It returns early if destroy has cleared the overlay.
     */
    private void fadeOutClose() {
    	final Handler handler = new Handler();
    	
    	handler.postDelayed(new Runnable() {
    	    public void run() {
    	    	if(mLayout==null) return; // destroyed meanwhile
    	    	Random random = new Random();
                // nextInt(3) returns 0, 1 or 2, choosing one of the three branches below.
                int randomAni = random.nextInt(3);
                

                if(randomAni == 0) {
                    // Shrinks the overlay to half size about its center while fading it out, both
                    // over one second.
                    ScaleAnimation ani = new ScaleAnimation(1.0f,0.5f,1.0f,0.5f,
                            Animation.RELATIVE_TO_SELF,0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    ani.setDuration(1000);
                    ani.setInterpolator(new DecelerateInterpolator());

                    AlphaAnimation ani1 = new AlphaAnimation(1,0);
                    ani1.setDuration(1000);

                    AnimationSet animationSet = new AnimationSet(true);
                    animationSet.addAnimation(ani);
                    animationSet.addAnimation(ani1);
                    
                    mLayout.startAnimation(animationSet);
                } else if(randomAni == 1) {
                    // Squeezes to 5% width in 0.5 s, then, starting at 0.5 s, to 5% height;
                    // fill-after holds the squeezed shape.
                    ScaleAnimation ani = new ScaleAnimation(1.0f,0.05f,1.0f,1.0f,
                            Animation.RELATIVE_TO_SELF,0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    ani.setDuration(500);
                    ani.setInterpolator(new AccelerateInterpolator());
                    ani.setFillAfter(true);

                    ScaleAnimation ani1 = new ScaleAnimation(1.0f,1.0f,1.0f,0.05f,
                            Animation.RELATIVE_TO_SELF,0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    ani1.setDuration(500);
                    ani1.setStartOffset(500);
                    ani1.setInterpolator(new AccelerateInterpolator());
                    ani1.setFillAfter(true);

                    AnimationSet animationSet = new AnimationSet(true);
                    animationSet.addAnimation(ani);
                    animationSet.addAnimation(ani1);
                    mLayout.startAnimation(animationSet);
                    
                } else {

                    // Fades out, spins a full turn and shrinks to nothing about the center, all
                    // over one second.
                    AlphaAnimation ani = new AlphaAnimation(1.0f,0.0f);
                    ani.setDuration(1000);
                    ani.setFillAfter(false);
                    ani.setInterpolator(new AccelerateInterpolator());

                    RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setDuration(1000);
                    rotateAnimation.setFillAfter(false);
                    rotateAnimation.setInterpolator(new AccelerateInterpolator());


                    ScaleAnimation ani1 = new ScaleAnimation(1.0f,0.0f,1.0f,0.0f,
                            Animation.RELATIVE_TO_SELF,0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    ani1.setDuration(1000);
                    ani1.setInterpolator(new AccelerateInterpolator());
                    ani1.setFillAfter(true);
                    AnimationSet animationSet = new AnimationSet(true);
                    animationSet.addAnimation(ani);
                    animationSet.addAnimation(rotateAnimation);
                    animationSet.addAnimation(ani1);
                    mLayout.startAnimation(animationSet);

                }
                
                // Closing happens right after the animation starts, which returns the state to
                // READY and restarts rotation.
                closeAdView();
                
                showTouchIcon();
                
    	        
    	    }
    	}, 6000);
    }
	
    /**
     * Starts a new rotation timer. Each tick after the first, while not paused and while READY,
     * moves to the next category and loads a random icon from it, unless the icon was tapped.
     */
    private void iconImageRefresh() {

		// A daemon timer, so it does not keep the process alive on its own.
		timer = new Timer(true);
		timerTask = new TimerTask() {
			// The first tick fires immediately and is skipped
			boolean chk = true;

			@Override
			public void run() {
				
				if (isPause == false) {
					
					if (chk) {
						chk = false;
					} else {

						// Outside READY, the timer cancels itself; rotation resumes only when a
						// later path calls iconImageRefresh again.
						if (touchIconStatus == TouchIconStatus.READY) {

							
							// Timer ticks run on the timer thread, so the view changes are moved
							// onto the UI thread through runOnUiThread.
							new Thread(new Runnable() {
								
								@Override
								public void run() {
								
									contentActivity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											
											if(!isClick) {				
												// Steps the shared category index; with adsCnt 3,
												// adsRolling going from 2 to 3 selects entry 3 % 3 =
												// 0.
												TorbebexTouchIconHelper.adsRolling++;
												int iconCount = TorbebexTouchIconHelper.torbebexTouchIconAdInfoList.get(TorbebexTouchIconHelper.adsRolling%TorbebexTouchIconHelper.adsCnt).getIcon_imgs().size();
												
												Random randomic = new Random();
												TorbebexTouchIconHelper.randomIcon = (iconCount>0) ? randomic.nextInt(iconCount) : 0;
								        		
												String iconHtml = "<html><body style='margin:0; padding:0; text-align:center;'><img width='70px' height='70px' src=\""+((iconCount>0)?TorbebexTouchIconHelper.torbebexTouchIconAdInfoList.get(TorbebexTouchIconHelper.adsRolling%TorbebexTouchIconHelper.adsCnt).getIcon_imgs().get(TorbebexTouchIconHelper.randomIcon):"")+"\" /></body></html>" ;
												
												// Fades the current icon out over 2 s, loads the new
												// HTML, then fades in over 2.5 s.
												AlphaAnimation ani1 = new AlphaAnimation(1, 0);
										        ani1.setDuration(2000);
										        iLayout.startAnimation(ani1);
												
												iWebView.loadDataWithBaseURL(null,iconHtml,"text/html", "utf-8", null);  	
												
												AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
										        fadeInAnimation.setDuration(2500);
									        	iLayout.startAnimation(fadeInAnimation);
											}
								    	
										}
									});
									
								}
							}).start();

						} else {		
							timer.cancel();
						}
					}
				}
				
			}

			@Override
			public boolean cancel() {
				return super.cancel();
			}
			
			
			
		};

		// No initial delay, so the first tick runs at once and is skipped; the first real rotation
		// comes 15 seconds later.
		timer.schedule(timerTask, 0, 15*1000);
		
    }
    
    /**
     * Expects an object with a "category" array whose entries hold "code", "name" and an
     * "icon_imgs" array. Each entry becomes a TorbebexTouchIconAdInfo appended to the shared list,
     * which is never cleared here, so repeated calls add more entries.
     */
    private void torbebexJsonParser( String adJson ) {
    	

        try {
            JSONObject rootObject = new JSONObject(adJson);
            JSONArray jArray = rootObject.getJSONArray("category");
            
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject category = jArray.getJSONObject(i); 
                
                // A missing field throws and is caught below; entries parsed before the failing
                // one stay in the list.
                JSONArray icon_imgs = category.getJSONArray("icon_imgs");
                
                List<String> list = new ArrayList<String>();
                
                for(int j=0; j< icon_imgs.length();j++) {
                	Log.e(tag, icon_imgs.get(j).toString());
                	list.add(icon_imgs.get(j).toString());
                }
                
                adInfo = new TorbebexTouchIconAdInfo();
                
                adInfo.setCode(category.getString("code"));
                adInfo.setName(category.getString("name"));
                adInfo.setIcon_imgs(list);
                
                TorbebexTouchIconHelper.torbebexTouchIconAdInfoList.add(adInfo);
                
            }
                  
        } catch( Exception e ) {
            
        }  
        
        // With at least one category, the count is stored, a random icon is picked and the first
        // ad is requested; with none, nothing more happens.
        if(TorbebexTouchIconHelper.torbebexTouchIconAdInfoList.size() > 0) {
        	Random random = new Random();
            
            TorbebexTouchIconHelper.adsCnt = TorbebexTouchIconHelper.torbebexTouchIconAdInfoList.size();
            // nextInt throws IllegalArgumentException when the chosen category has no icons; the
            // exception leaves this method, and loadAdInfo reports it as error 2000.
            TorbebexTouchIconHelper.randomIcon = random.nextInt(TorbebexTouchIconHelper.torbebexTouchIconAdInfoList.get(TorbebexTouchIconHelper.adsRolling%TorbebexTouchIconHelper.adsCnt).getIcon_imgs().size());
            
        	loadAd();
        }
    }
    
	/**
	 * Corner choices read by showIcon; leaving it unset uses the default placement there.
	 */
	public enum AlignOption {

		LEFTTOP,
		RIGHTTOP,
		LEFTBOTTOM,
		RIGHTBOTTOM,

	}
	
	/**
	 * Methods the ad page can call from script. WebView calls them on a background thread, so each
	 * one posts its work to a Handler made on the thread that built the bridge.
	 */
	public class TouchIconAdAndroidBridge {

        private final Activity iadActivity;

        private final Handler handler = new Handler();

        public TouchIconAdAndroidBridge(Activity iadActivity) {
            this.iadActivity = iadActivity;
        }

        /**
         * Lets the page close the ad overlay, exactly as the native close button does.
         */
        @JavascriptInterface
        public void setClose(final String title) {
            
            handler.post(new Runnable() {
                @Override
                public void run() {
                	closeAdView();
                }
            });
        }
        
        @JavascriptInterface
        public void setError(final String title) {
           
            handler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }
    
    
	/**
	 * Reports a click first, then opens the URL with ACTION_VIEW in a new task, pinned to the
	 * first matching browsable app when one is found. Failures to start an activity are ignored.
	 */
	private void doOpenUrl(String url) {
        
		onClickTouchIconAd();
		
        try {
	        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			
	
			String packageName = getBrowser(url);
			if(!packageName.equals("")){
				i.setPackage(packageName);
			}
			
			activity.startActivity(i);	
        }
        catch (Exception e) {
		}
                 
	}

    /**
     * Filled once by the static block below; both must be found for setLayer to do anything.
     */
    private static Method mWebView_SetLayerType = null;
    private static Field mWebView_LAYER_TYPE_SOFTWARE;

    // Looks up WebView.setLayerType and LAYER_TYPE_SOFTWARE reflectively for older API levels
    private static void initCompatibility() {
        try {
            // Takes the first public method named setLayerType on WebView, including inherited
            // ones.
            for (final Method method : WebView.class.getMethods()) {
                if (method.getName().equals("setLayerType")) {
                    mWebView_SetLayerType = method;
                    break;
                }
            }

            // Throws NoSuchFieldException where the constant does not exist; the catch leaves the
            // field null, which turns setLayer into a no-op.
            mWebView_LAYER_TYPE_SOFTWARE = WebView.class
                    .getField("LAYER_TYPE_SOFTWARE");

        } catch (final SecurityException e) {
        } catch (final NoSuchFieldException e) {
        }
    }
    
    private static void setLayer(final WebView webView) {
        if (mWebView_SetLayerType != null && mWebView_LAYER_TYPE_SOFTWARE != null) {
            try {
                // The constant is a static field, so the argument to getInt is ignored; null is
                // passed as the Paint.
                mWebView_SetLayerType.invoke(webView,
                		mWebView_LAYER_TYPE_SOFTWARE.getInt(WebView.class), null);
            } catch (final Exception e) {
            }
        }
    }

    static {
        // Runs once when the class is loaded, before any instance builds a WebView.
        initCompatibility();
    }
    
	/**
	 * Returns the package name of the first activity that can view the URL as browsable, or the
	 * empty string when none matches; the loop returns on its first pass.
	 */
	private String getBrowser(String url){
		
		final PackageManager pm = activity.getPackageManager();
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		i.addCategory(Intent.CATEGORY_BROWSABLE);
		i.setData(Uri.parse(url));
		List<ResolveInfo> list = pm.queryIntentActivities(i, 0);
		if (list.size() > 0) {
		    Iterator<ResolveInfo> it = list.iterator();
		    while (it.hasNext()) {
		        ResolveInfo info = it.next();
		        return info.activityInfo.applicationInfo.packageName;
		     }
		}
		return "";
	}
}
