/*
 * Shows a thumbnail ad in one WebView with the same flow as the middle banner, but loads
 * banner_type=5 and sizes its height from the crw:crh ratio. adShow makes the view visible and
 * starts an AdThread, which later calls loadAdToWebview through AdHandler. Touches set a flag that
 * the chrome client uses to allow link launches, and a launched link clears it. Focus loss blanks
 * the page and focus gain reloads it.
 */
package com.ixdetro;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class AdThumbView extends FrameLayout implements AdViewInterface {

	private WebView wvCont = null;
	private int crw = 100;
	/**
	 * crw:crh is the width-to-height ratio used by onMeasure; crw is also the WebView's minimum
	 * width in px.
	 */
	private int crh = 90; // 고정..

	private String url = AdParamInfo.getInstance().getBaseUrl();

	/**
	 * Set by any touch on this view and cleared by adShow and after a link launch.
	 */
	private boolean isTouched = false;
	
	/**
	 * True while the ad page is loaded; prevents repeated blanking or reloading on focus changes.
	 */
	private boolean active = true;

	@Override
	public boolean getTouched() {
		return isTouched;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		AdParamInfo.cslog("dispatchTouchEvent");

		// Set before dispatch so a navigation caused by this touch already counts as
		// user-initiated.
		isTouched = true;

		return super.dispatchTouchEvent(ev);
	}

	public AdThumbView(Context context) {
		super(context);
		init();
	}

	public AdThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AdThumbView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public void adClose() {
		wvCont.loadUrl("about:blank");
		this.setVisibility(View.GONE);
	}

	@Override
	public void adShow() {
		this.setVisibility(VISIBLE);
		isTouched = false;
		// The thread starts itself; the ad loads later on the handler.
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

	public WebView getWebView() {
		return wvCont;
	}

	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		AdParamInfo.cslog("onWindowFocusChanged : ", "THUMB AD : " + hasWindowFocus);
		
		if (hasWindowFocus) {
			
			AdParamInfo.cslog("adview", "THUMB AD : ON");
			
			// active starts true, so the first load comes from adShow, and focus gain reloads only
			// after a focus loss blanked the page.
			if (!active) {
				loadAdToWebview();
				active = true;
			}
			
		} else {
			
			AdParamInfo.cslog("adview", "THUMB AD : OFF");
			
			if (active) {
				wvCont.loadUrl("about:blank");
				active = false;
			}
			
		}
	}

	private void init() {

		// Stays hidden until adShow is called.
		this.setVisibility(GONE);

		wvCont = new WebView(getContext());
		wvCont.setMinimumHeight(100);
		wvCont.setMinimumWidth(crw);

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

		// Needed for window-opening links to reach AdChromeClient.onCreateWindow.
		wvCont.getSettings().setSupportMultipleWindows(true);
		wvCont.setWebChromeClient(new AdChromeClient(this));

		this.addView(wvCont);
	}

	public void loadAdToWebview() {
		// banner_type 5 marks the thumbnail; the middle banner sends 4.
		String param = "?banner_type=5";
		param += AdParamInfo.getInstance().getAddParamString(getContext());

		String turl = url + param;

		AdParamInfo.cslog("url", turl);

		wvCont.loadUrl(turl);

		AdParamInfo.cslog("PUSH", "++++++++++++++++++++++++++++++++++");
		AdParamInfo.cslog("PUSH", getClass().getName());
		AdParamInfo.cslog("PUSH",  "THUMBBB");
		AdParamInfo.cslog("PUSH", turl);
		AdParamInfo.cslog("PUSH", "++++++++++++++++++++++++++++++++++");
	}

	/*
	 * Uses the full given width and a height keeping the crw:crh ratio, and
	 * sizes the WebView exactly to it.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		// Float math, then truncation: a width of 1080 px gives 90 * 1080 / 100 = 972 px, and 333
		// px gives 299 px.
		int yp = (int) ((float) crh * (float) w / (float) crw);

		int childWidthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(yp, MeasureSpec.EXACTLY);

		// Measured by hand because this override replaces FrameLayout's child measuring.
		wvCont.measure(childWidthSpec, childHeightSpec);

		setMeasuredDimension(w, yp);

	}

}
