/*
 * Shows a banner ad in one WebView, hidden until adShow and then loaded from the base URL with
 * banner_type=4 plus device parameters. adShow makes the view visible, resets the touch flag and
 * starts an AdThread. After fetching the advertising id and a random delay, the thread calls
 * loadAdToWebview back through AdHandler. Any touch marks the view as touched, which the chrome
 * client passes on so that only user-caused links are opened; a launched link clears the flag.
 * Losing window focus blanks the page and regaining it reloads the ad, and layout forces full
 * width and FixHeight dp height.
 */
package com.ixdetro;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class AdMiddleView extends FrameLayout implements AdViewInterface {
	private WebView wvCont = null;
	private int crw = 300;
	private int crh = 100;
	/**
	 * Height in dp used by onMeasure; 100 dp at density 3.0 becomes 300 px.
	 */
	private int FixHeight = 100;

	/**
	 * Read once when the view is built, so later changes to AdParamInfo.baseUrl do not reach an
	 * existing view.
	 */
	private String url = AdParamInfo.getInstance().getBaseUrl();

	/**
	 * Set by any touch on this view and cleared by adShow and after a link launch; gates link
	 * opening in doUrlProcess.
	 */
	private boolean isTouched = false;
	
	/**
	 * True while the ad page is loaded, so focus changes blank and reload only once per change.
	 */
	private boolean active = true;

	public boolean getTouched() {
		return isTouched;
	}
	
	@Override
	public void adClose() {
		// Blanking the page stops its content before hiding; adShow can bring the view back later.
		wvCont.loadUrl("about:blank");
		this.setVisibility(View.GONE);
	}

	@Override
	public void adShow() {
		this.setVisibility(VISIBLE);
		isTouched = false;
		// The AdThread constructor starts the thread itself; the ad loads later on the handler,
		// not during this call.
		new AdThread(getContext(), this);
	}

	@Override
	public boolean canLaunch() {
		return true;
	}
	
	@Override
	public void adLinkLaunched(){
		isTouched = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		AdParamInfo.cslog("dispatchTouchEvent");

		// Set before the event is passed on, so a navigation caused by this touch already counts
		// as user-initiated; every event kind, including moves, sets it.
		isTouched = true;

		return super.dispatchTouchEvent(ev);
	}

	public WebView getWebView() {
		return wvCont;
	}

	/*
	 * Uses the full given width and a fixed height of FixHeight dp, and sizes
	 * the WebView exactly to it.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		// FixHeight dp in pixels, for example 100 dp at density 2.0 gives 200 px; the parent's
		// height is not used.
		int yp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FixHeight, getContext()
				.getResources().getDisplayMetrics());

		int childWidthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(yp, MeasureSpec.EXACTLY);

		// The child must be measured here because this override replaces FrameLayout's own child
		// measuring.
		wvCont.measure(childWidthSpec, childHeightSpec);

		setMeasuredDimension(w, yp);

	}

	public AdMiddleView(Context context) {
		super(context);
		init();
	}

	public AdMiddleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AdMiddleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {

		// Stays hidden until adShow is called.
		this.setVisibility(GONE);

		wvCont = new WebView(getContext());
		wvCont.setMinimumHeight(100);
		wvCont.setMinimumWidth(100);
		wvCont.setBackgroundColor(Color.WHITE);
		wvCont.setVerticalScrollBarEnabled(false); // Remove scroll to
		// vertical direction.
		wvCont.setHorizontalScrollBarEnabled(false); // Remove scroll to
		// Horizontal direction.

		wvCont.setScrollContainer(false);
		wvCont.getSettings().setLoadWithOverviewMode(true);
		wvCont.getSettings().setJavaScriptEnabled(true);
		wvCont.getSettings().setDisplayZoomControls(false);
		wvCont.setWebViewClient(new AdViewClient(this));

		// Multiple windows must be on for links that open new windows to reach
		// AdChromeClient.onCreateWindow.
		wvCont.getSettings().setSupportMultipleWindows(true);
		wvCont.setWebChromeClient(new AdChromeClient(this));

		this.addView(wvCont);
	}

	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		AdParamInfo.cslog("onWindowFocusChanged : ", "MIDD AD : " + hasWindowFocus);
		
		if (hasWindowFocus) {
			
			AdParamInfo.cslog("adview", "MIDD AD : ON");
			
			// active starts true, so the first focus gain loads nothing; the first load comes from
			// adShow, and later ones only after a focus loss blanked the page.
			if (!active) {
				loadAdToWebview();
				active = true;
			}
			
		} else {
			
			AdParamInfo.cslog("adview", "MIDD AD : OFF");
			
			if (active) {
				wvCont.loadUrl("about:blank");
				active = false;
			}
			
		}
	}
	
	public void loadAdToWebview() {
		String param = "?banner_type=4";
		// getAddParamString starts each pair with '&', so it is appended after the
		// '?banner_type=4' part.
		param += AdParamInfo.getInstance().getAddParamString(getContext());

		String turl = url + param;

		AdParamInfo.cslog("url", turl);

		wvCont.loadUrl(turl);

		AdParamInfo.cslog("PUSH", "++++++++++++++++++++++++++++++++++");
		AdParamInfo.cslog("PUSH", getClass().getName());
		AdParamInfo.cslog("PUSH",  "MID");
		AdParamInfo.cslog("PUSH", turl);
		AdParamInfo.cslog("PUSH", "++++++++++++++++++++++++++++++++++");
	}

}
