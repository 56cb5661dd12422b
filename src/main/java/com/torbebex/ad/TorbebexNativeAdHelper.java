/*
 * Keeps a process-wide registry of native ad views, keyed first by the host ViewGroup and then by
 * an integer slot key, with one RelativeLayout container per slot, and also loads images over
 * HTTP. newInstance creates the single helper and both maps on its first call; until then add does
 * nothing and getAdView and isAdPlacement return null or false, because each checks sNativeAdMap
 * first. add registers an ad and a fresh container for a slot, getAdView attaches the registered
 * ad into that container once and returns the container, and isAdPlacement reports whether a slot
 * holds an ad. The maps are static and unsynchronized.
 */
package com.torbebex.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class TorbebexNativeAdHelper {
    /**
     * The single shared helper, created lazily by newInstance.
     */
    static TorbebexNativeAdHelper torbebexNativeAdHelper;
    /**
     * Host view to (slot key to ad view); add gives a host its inner maps here and in sViewMap in
     * the same step, so both maps always hold the same hosts.
     */
    static Map<ViewGroup, HashMap<Integer, TorbebexNativeAdView>> sNativeAdMap;
    static Map<ViewGroup, HashMap<Integer, RelativeLayout>> sViewMap;

    public static TorbebexNativeAdHelper newInstance() {
        if (torbebexNativeAdHelper == null) {
            torbebexNativeAdHelper = new TorbebexNativeAdHelper();

            // The maps are created only here, so a null sNativeAdMap means newInstance has not yet
            // run.
            sNativeAdMap = new HashMap<ViewGroup, HashMap<Integer, TorbebexNativeAdView>>();
            sViewMap = new HashMap<ViewGroup, HashMap<Integer, RelativeLayout>>();
        }

        return torbebexNativeAdHelper;
    }

    /**
     * Downloads on its own thread and sets the image on the view from the main thread once it has
     * arrived; the calling thread does not wait. If the download fails, the view keeps its image.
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
                    // decodeStream returns null for bytes it cannot decode, and that null is still
                    // posted to the view.
                    final Bitmap loaded = BitmapFactory.decodeStream(is);
                    // Decoding happens on the worker thread, and only the view update is posted to
                    // the main looper, where Android views must be changed.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            mImgImage.setImageBitmap(loaded);
                        }
                    });

                } catch (Exception e) {

                }
            }
        };
        thread.start();

    }

    // Waits for the download and returns its image, or null when it fails.
    public  Bitmap getImage(String f_url) {
        // A one-element array lets the anonymous thread store a result that this method reads
        // after join.
        final Bitmap[] loaded = new Bitmap[1];
        Thread thread = new Thread() {
            public void run() {
                try {
                    URL url = new URL(f_url);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    loaded[0] = BitmapFactory.decodeStream(is);

                } catch (Exception e) {

                }
            }
        };
        thread.start();
        try {
            // Blocks the caller until the download thread ends; if interrupted, it returns at once
            // with whatever loaded[0] holds, usually null.
            thread.join();
        } catch (InterruptedException e) {
        }
               return loaded[0];
    }
    public void add(Context ctx, ViewGroup viewGroup, int nativeAdKey, TorbebexNativeAdView  torbebexNativeAdView) {

        if (sNativeAdMap != null) {
            // Creating both inner maps on a host's first add keeps the later get(viewGroup) calls
            // from returning null.
            if (!sNativeAdMap.containsKey(viewGroup)) {
                HashMap<Integer, TorbebexNativeAdView> adMap = new HashMap<Integer, TorbebexNativeAdView>();
                sNativeAdMap.put(viewGroup, adMap);

                HashMap<Integer, RelativeLayout> viewMap = new HashMap<Integer, RelativeLayout>();
                sViewMap.put(viewGroup, viewMap);

            }

            if (ctx != null) {
                RelativeLayout nativeAdLayout = new RelativeLayout(ctx);
                // Each add gives the slot a new container, replacing any earlier one.
                sViewMap.get(viewGroup).put(nativeAdKey, nativeAdLayout);

                HashMap<Integer, TorbebexNativeAdView> adMap = sNativeAdMap.get(viewGroup);

                // Re-adding a key destroys the old ad first; for example add(ctx, list, 3, a) then
                // add(ctx, list, 3, b) calls a.destroy() and stores b with a fresh layout.
                if (adMap.containsKey(nativeAdKey)) {
                    adMap.get(nativeAdKey).destroy();
                }

                adMap.put(nativeAdKey, torbebexNativeAdView );

            }

        }
    }

    public View getAdView(ViewGroup viewGroup, int nativeAdKey, View view, TorbebexNativeAdView torbebexNativeAdView) {
        if (sNativeAdMap != null && sNativeAdMap.containsKey(viewGroup)) {
            HashMap<Integer, TorbebexNativeAdView> adMap = sNativeAdMap.get(viewGroup);
            HashMap<Integer, RelativeLayout> viewMap = sViewMap.get(viewGroup);
            if(adMap != null && viewMap != null) {
                // Null when this key was never added with a non-null ctx, and that null is what
                // gets returned.
                RelativeLayout nativeAdLayout = viewMap.get(nativeAdKey);

                if (adMap.containsKey(nativeAdKey)) {
                    TorbebexNativeAdView as = adMap.get(nativeAdKey);
                    // The isAttach check lets each stored ad be attached only once, however often
                    // the view is requested.
                    if(!as.isAttach) as.attachToViewGroup(nativeAdLayout);

                }
                // Runs on the ad passed in, not the stored one, and even when the key has no
                // stored ad.
                torbebexNativeAdView.checkImpression();
                return  nativeAdLayout;
            }
            else return null;
        } else {
            return null;
        }
    }

    /**
     * True only after add has stored an ad for this host and key with a non-null ctx.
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
