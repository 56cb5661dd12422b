package com.ixdetro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class FullAdView extends Activity implements AdViewInterface, View.OnClickListener {
    public static final int FULL = 1;
    public static final int POP = 2;
    public static final int OUT_FUL = 3;
    public static final int OUT_POP = 4;

    private static int knd = FULL;
    private static FullAdListener callback = null;

    private WebView wvCont	= null;
    private String url		= AdParamInfo.getInstance().getBaseUrl();
    private boolean adLaunced = false;
    private boolean isTouched = false;
    private boolean active = true;

    private final Handler handler = new Handler();

    @Override
    public void finish() {
        if (callback != null) {
            callback.adClosed();
            AdParamInfo.cslog("ONCANCEL", "ADCLOSE EXCUTE.");
        }
        wvCont.loadUrl("about:blank");
        super.finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);
        setLayout();
        adShow();
    }

    public boolean getTouched() {
        return isTouched;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        AdParamInfo.cslog("dispatchTouchEvent");
        isTouched = true;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adLaunced) {
            finish();
        } else {
            AdParamInfo.cslog("adview", "FULL AD : ON");
            if (!active) {
                loadAdToWebview();
                active = true;
            }
            isTouched = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
        AdParamInfo.cslog("adview", "FULL AD : OFF");
        if (active) {
            wvCont.loadUrl("about:blank");
            active = false;
        }
    }

    public boolean canLaunch() { return true; }

    public void adLinkLaunched() { adLaunced = true; }

    public void onClick(View v) {
        if (v.getTag().equals("butClose")) {
            wvCont.loadUrl("about:blank");
            finish();
        }
    }

    public void adShow() {
        if (AdParamInfo.getInstance().canGo()) {
            loadAdToWebview();
        } else {
            new AdThread(this, this);
        }
        isTouched = false;
    }

    public void adClose() {
        wvCont.loadUrl("about:blank");
        finish();
    }

    public static void pushFullAd(Context context, FullAdListener lis) {
        knd = FULL;
        callback = lis;
        Intent fullPage = new Intent(context, FullAdView.class);
        fullPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(fullPage);
    }

    public static void pushPopAd(Context context, FullAdListener lis) {
        knd = POP;
        callback = lis;
        Intent fullPage = new Intent(context, FullAdView.class);
        fullPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(fullPage);
    }

    public static void pushFullAdBack(Context context, int ad_Knd) {
        if (ad_Knd == FULL)
            knd = OUT_FUL;
        else
            knd = OUT_POP;

        callback = null;

        Intent fullPage = new Intent(context, FullAdView.class);

        fullPage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        fullPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        fullPage.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(fullPage);
    }

    public WebView getWebView() {
        return wvCont;
    }

    private void setLayout() {
        final LinearLayout layOuter = new LinearLayout(this);
        final LinearLayout.LayoutParams paramOuter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layOuter.setOrientation(LinearLayout.VERTICAL);
        layOuter.setGravity(Gravity.CENTER);
        layOuter.setBackgroundColor(0x88000000);
        addContentView(layOuter, paramOuter);

        wvCont = new WebView(this);
        wvCont.setMinimumHeight(100);
        wvCont.setMinimumWidth(100);
        wvCont.setBackgroundColor(0xFFFFFFFF);
        wvCont.setVerticalScrollBarEnabled(false);
        wvCont.setHorizontalScrollBarEnabled(false);
        wvCont.setScrollContainer(false);
        wvCont.getSettings().setLoadWithOverviewMode(true);
        wvCont.getSettings().setJavaScriptEnabled(true);
        wvCont.getSettings().setDisplayZoomControls(false);
        wvCont.addJavascriptInterface(new AdWebViewJavascriptBrigde(), "tpmn_android");
        wvCont.setWebViewClient(new AdViewClient(this));
        wvCont.getSettings().setSupportMultipleWindows(true);
        wvCont.setWebChromeClient(new AdChromeClient(this));

        final LinearLayout layInner = new LinearLayout(this);
        layInner.setOrientation(LinearLayout.VERTICAL);

        if (knd == POP || knd == OUT_POP) {
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setCornerRadii(new float[]{margin, margin, margin, margin, margin, margin, margin, margin});

            gd.setColor(Color.WHITE);
            gd.setStroke(margin / 2, Color.DKGRAY);
            layInner.setBackgroundDrawable(gd);
            layInner.setPadding(margin, margin, margin, margin);

            final LinearLayout.LayoutParams paramInner = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layOuter.addView(layInner, paramInner);

            int each = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
            int four = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());
            final LinearLayout.LayoutParams paramWV = new LinearLayout.LayoutParams(each, four);
            layInner.addView(wvCont, paramWV);
        } else {
            final LinearLayout.LayoutParams paramInner = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layOuter.addView(layInner, paramInner);

            final LinearLayout.LayoutParams paramWV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layInner.addView(wvCont, paramWV);
        }

        int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

    }

    public void loadAdToWebview() {

        String parm = "?banner_type=1";
        if (knd == POP)
            parm = "?banner_type=3";
        else if (knd == OUT_FUL){
            parm = "?banner_type=7";
        }else if (knd == OUT_POP) {
            parm = "?banner_type=6";
        }

        parm += AdParamInfo.getInstance().getAddParamString(FullAdView.this);
        String urlt = url + parm;
        wvCont.loadUrl(urlt);
        AdParamInfo.cslog("PUSH", "++++++++++++++++++++++++++++++++++");
        AdParamInfo.cslog("PUSH", this.getClass().getName());
        AdParamInfo.cslog("PUSH", urlt);
        AdParamInfo.cslog("PUSH", "++++++++++++++++++++++++++++++++++");
    }

    private class AdWebViewJavascriptBrigde {

        @JavascriptInterface
        public void setClose(final String arg) {
            handler.post(new Runnable() {
                public void run() {
                    AdParamInfo.cslog("close called", arg);
                    FullAdView.this.finish();
                }
            });
        }

    }
}
