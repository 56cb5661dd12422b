package com.torbebex.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one shared instance and two static maps, both keyed first by the container ViewGroup and
 * then by the integer ad key, so every caller sees the same placements.
 */
public class TorbebexNativeAdHelper {
    static TorbebexNativeAdHelper torbebexNativeAdHelper;
    Bitmap bitmap;
    static Map<ViewGroup, HashMap<Integer, TorbebexNativeAdView>> sNativeAdMap;
    static Map<ViewGroup, HashMap<Integer, RelativeLayout>> sViewMap;

    /**
     * Creates the instance and both maps only on the first call; later calls return the same
     * object and keep the registered placements.
     */
    public static TorbebexNativeAdHelper newInstance() {
        if (torbebexNativeAdHelper == null) {
            torbebexNativeAdHelper = new TorbebexNativeAdHelper();

            sNativeAdMap = new HashMap<ViewGroup, HashMap<Integer, TorbebexNativeAdView>>();
            sViewMap = new HashMap<ViewGroup, HashMap<Integer, RelativeLayout>>();
        }

        return torbebexNativeAdHelper;
    }

    /**
     * Blocks the calling thread until the download thread finishes, then sets the field bitmap on
     * the view. If the download fails, the view gets whatever bitmap an earlier call left, or
     * null.
     */
    public void getImage(ImageView mImgImage, String f_url) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    URL url = new URL(f_url);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    bitmap = BitmapFactory.decodeStream(is);

                } catch (Exception e) {

                }
            }
        };
        thread.start();
        try {
            thread.join();
            mImgImage.setImageBitmap(bitmap);
        } catch (Exception e) {
        }

    }

    // Does not wait for the download; returns whatever bitmap was loaded last.
    public  Bitmap getImage(String f_url) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    URL url = new URL(f_url);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    bitmap = BitmapFactory.decodeStream(is);

                } catch (Exception e) {

                }
            }
        };
        thread.start();
               return bitmap;
    }
    /**
     * Both inner maps are created together for a new viewGroup, so getAdView can expect a view map
     * wherever an ad map exists. Nothing is registered when ctx is null.
     */
    public void add(Context ctx, ViewGroup viewGroup, int nativeAdKey, TorbebexNativeAdView  torbebexNativeAdView) {

        if (sNativeAdMap != null) {
            if (!sNativeAdMap.containsKey(viewGroup)) {
                HashMap<Integer, TorbebexNativeAdView> adMap = new HashMap<Integer, TorbebexNativeAdView>();
                sNativeAdMap.put(viewGroup, adMap);

                HashMap<Integer, RelativeLayout> viewMap = new HashMap<Integer, RelativeLayout>();
                sViewMap.put(viewGroup, viewMap);

            }

            if (ctx != null) {
                RelativeLayout nativeAdLayout = new RelativeLayout(ctx);
                // A fresh layout replaces any earlier one under the same key.
                sViewMap.get(viewGroup).put(nativeAdKey, nativeAdLayout);

                HashMap<Integer, TorbebexNativeAdView> adMap = sNativeAdMap.get(viewGroup);

                // Destroys the ad previously stored under this key before it is replaced, so one
                // key holds only one live ad.
                if (adMap.containsKey(nativeAdKey)) {
                    adMap.get(nativeAdKey).destroy();
                }

                adMap.put(nativeAdKey, torbebexNativeAdView );

            }

        }
    }

    /**
     * Returns the layout registered by add, attaching the stored ad to it only once, or null if
     * the viewGroup was never registered. The impression check runs on the passed-in view, not the
     * stored one.
     */
    public View getAdView(ViewGroup viewGroup, int nativeAdKey, View view, TorbebexNativeAdView torbebexNativeAdView) {
        if (sNativeAdMap != null && sNativeAdMap.containsKey(viewGroup)) {
            HashMap<Integer, TorbebexNativeAdView> adMap = sNativeAdMap.get(viewGroup);
            HashMap<Integer, RelativeLayout> viewMap = sViewMap.get(viewGroup);
            if(adMap != null && viewMap != null) {
                RelativeLayout nativeAdLayout = viewMap.get(nativeAdKey);

                if (adMap.containsKey(nativeAdKey)) {
                    TorbebexNativeAdView as = adMap.get(nativeAdKey);
                    if(!as.isAttach) as.attachToViewGroup(nativeAdLayout);

                }
                torbebexNativeAdView.checkImpression();
                return  nativeAdLayout;
            }
            else return null;
        } else {
            return null;
        }
    }

    /**
     * True only when add stored an ad under this viewGroup and key.
     */
    public boolean isAdPlacement(ViewGroup viewGroup, int nativeAdKey) {
        if (sNativeAdMap != null && sNativeAdMap.containsKey(viewGroup)) {
            HashMap<Integer, TorbebexNativeAdView> adMap = sNativeAdMap.get(viewGroup);
            if(adMap == null) return false;
            if (adMap.containsKey(nativeAdKey)) {
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }

}
