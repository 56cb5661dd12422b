/*
 * Fetches one native ad, fills a layout the app supplies with it and opens its click URL on tap.
 * loadAd builds a GET request from the ids and device values, runs it on a worker thread and posts
 * the result through updateHandler, where the JSON becomes nativeAdCreativeInfo and the listener
 * gets a load or an error code. showNativeAd inflates the layout named by torbebexNativeAdInfo and
 * fills whichever views it finds; the ViewGroup form also sends impressions and attaches the ad.
 * isLoad, isShow and parentView keep the order load, show, attach, and each show needs a new load.
 */
package com.torbebex.ad;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TorbebexNativeAdView extends RelativeLayout {
    /**
     * Passed through TorbebexUtils.toServer before the query string is appended in loadAd.
     */
    private final static String torbebexNativeAdUrl = "http://ads.nativead.example/adreqnativead";

    /**
     * Ten seconds each, applied to the connect and read phases of the ad request; the impression
     * requests do not set them.
     */
    public static final int CONNECTION_TIMEOUT = 1000 * 10;
    public static final int SOCKET_TIMEOUT = 1000 * 10;

    /**
     * Defaults for a view built in code; the XML constructor replaces adWidth with a density-based
     * 320 or 360 unless an adWidth attribute is given.
     */
    private int adWidth = 320;
    private int adHeight = 80;
    private String inventoryId = "";
    private String publisherId = "";
    private String userAgent = "";
    private String userId = "";

    /**
     * Raw body of the last successful response, written on the worker thread and read by the
     * parser runnable posted to updateHandler.
     */
    private String requestData = "";

    /**
     * Bound to the Looper of the thread that constructs the view, so every result loadAd's worker
     * thread posts here runs on that thread.
     */
    private final android.os.Handler updateHandler = new android.os.Handler();

    /**
     * Device and app values from TorbebexUtils.getParams, fetched on the first loadAd and reused
     * on later ones.
     */
    private Map<String, Object> adParams = null;
    /**
     * Sent to the server as close_yn=Y or close_yn=N.
     */
    private boolean useClose = false;
    private String style = "a";

    /**
     * Creative content of the last response; replaced as a whole by each parse.
     */
    TorbebexNativeAdCreativeInfo nativeAdCreativeInfo = new TorbebexNativeAdCreativeInfo();

    /**
     * Layout resource and view ids that makeAdView uses to decide where each creative field goes.
     */
    TorbebexNativeAdInfo torbebexNativeAdInfo = new TorbebexNativeAdInfo();
    private TorbebexNativeAdViewListener listener;
    /**
     * isLoad is true from a successful load until makeAdView consumes it; isShow marks a show
     * whose impressions have not yet been sent; parentView blocks a second attach.
     */
    boolean isLoad = false;
    boolean isShow = false;
    boolean isAttach = false;
    View nativead = null;
    ViewGroup parentView;
    TorbebexNativeAdView selfAdView;

    private Context mContext;


    /**
     * Leaves every setting at its default, so inventoryId and publisherId must be set through the
     * setters before loadAd.
     */
    public TorbebexNativeAdView(Context context) {
        super(context);
        mContext = context;
    }

    public TorbebexNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setParams(context, attrs);
    }

    /**
     * Reads unprefixed XML attributes (null namespace); blank or whitespace-only strings are
     * skipped so the field defaults stay.
     */
    private void setParams(Context context, AttributeSet attrs) {
        if (context == null || attrs == null) return;

        String inv = attrs.getAttributeValue(null, "inventoryId");
        String pub = attrs.getAttributeValue(null, "publisherId");
        String uid = attrs.getAttributeValue(null, "userId");
        String sty = attrs.getAttributeValue(null, "style");
        adWidth = attrs.getAttributeIntValue(null, "adWidth", getDensityAdWidth());
        adHeight = attrs.getAttributeIntValue(null, "adHeight", 80);

        if (inv != null && !inv.trim().equals("")) setInventoryId(inv);
        if (pub != null && !pub.trim().equals("")) setPublisherId(pub);
        if (sty != null && !sty.trim().equals("")) setStyle(sty);
        if (uid != null && !uid.trim().equals("")) setUserId(uid);
    }


    public void setAdViewListener(TorbebexNativeAdViewListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the ad loaded before the listener check, so the load counts even when no listener is
     * set.
     */
    private void onLoadNativeAd() {
        isLoad = true;
        if (listener == null) return;

        if (listener != null) listener.onNativeAdLoaded();
    }

    private void onErrorNativeAd(int code, String msg) {
        if (listener == null) return;

        if (listener != null) listener.onNativeAdError(code, msg);
    }

    private void onClickNativeAd() {
        if (listener == null) return;

        if (listener != null) listener.onNativeAdClicked();
    }

    /**
     * Works once per view and only after makeAdView has inflated nativead; a null group, a second
     * call or a missing ad is ignored without any callback.
     */
    public void attachToViewGroup(ViewGroup viewGroup) {
        if (viewGroup == null) return;
        else if (parentView != null) return;
        else if (nativead == null) return;

        parentView = viewGroup;
        parentView.addView(nativead);
    }

    /**
     * Only drops this view's entry from the static list; nativead stays in whatever parent it was
     * added to.
     */
    public void destroy() {
        if (selfAdView != null) {
            adViewList.remove(selfAdView);
            selfAdView = null;
        }
    }

    /**
     * Each view that has called loadAd is held here until its destroy runs; the contains check
     * keeps one entry per view.
     */
    static ArrayList<TorbebexNativeAdView> adViewList = new ArrayList<>();


    /**
     * Fires the click callback first, then opens the creative's click_url.
     */
    private void doOpenUrl(String link) {
        onClickNativeAd();

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(nativeAdCreativeInfo.getClick_url()));
            // NEW_TASK lets startActivity run from a Context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            String pkgName = getBrowser(nativeAdCreativeInfo.getClick_url());
            // With no browsable match the package stays unset and the system picks the handler; a
            // failure such as no handler at all is logged, not thrown.
            if (!pkgName.equals("")) intent.setPackage(pkgName);
            mContext.startActivity(intent);
        } catch (Exception e) {
            TorbebexLogger.createLog(TorbebexLogger.LogLevels.Error, "doOpenUrl", "This is moving error of landing page.", e.toString());
        }
    }

    public TorbebexNativeAdInfo getTorbebexNativeAdInfo() {
        return torbebexNativeAdInfo;
    }

    public void setTorbebexNativeAdInfo(TorbebexNativeAdInfo torbebexNativeAdInfo) {
        this.torbebexNativeAdInfo = torbebexNativeAdInfo;
    }

    /**
     * Requires a completed load; clearing isLoad here means a second show without a new loadAd
     * reports 3000.
     */
    private void makeAdView() {
        if (!isLoad) {
            isShow = false;
            onErrorNativeAd(3000, "The ads hasn't been loaded.");
            return;
        }
        isLoad = false;


        torbebexNativeAdInfo = getTorbebexNativeAdInfo();

        try {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent so attachToViewGroup can add it later; a bad layout id
            // reports 3001 and stops before any field is filled.
            nativead = inflater.inflate(torbebexNativeAdInfo.getLayout_id(), null);
        } catch (Exception e) {
            isShow = false;
            onErrorNativeAd(3001, "The layout of ads hasn't been set.");
            return;
        }

        // Each asset block has its own try, so a missing id, a view of another type or a null
        // value skips only that field.
        try {
            ImageView icon = (ImageView) nativead.findViewById(torbebexNativeAdInfo.getIcon_id());
            TorbebexNativeAdHelper.newInstance().getImage(icon, nativeAdCreativeInfo.getIcon_url());
            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doOpenUrl(nativeAdCreativeInfo.getClick_url());
                }
            });
        } catch (Exception e) {
        }

        try {
            ImageView img = (ImageView) nativead.findViewById(torbebexNativeAdInfo.getImg_id());
            TorbebexNativeAdHelper.newInstance().getImage(img, nativeAdCreativeInfo.getMain_url());
            img.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doOpenUrl(nativeAdCreativeInfo.getClick_url());
                }
            });
        } catch (Exception e) {
        }

        try {
            TextView nativeAdTitle = (TextView) nativead.findViewById(torbebexNativeAdInfo.getTitle_id());
            nativeAdTitle.setText(nativeAdCreativeInfo.getHeadline());
            nativeAdTitle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doOpenUrl(nativeAdCreativeInfo.getClick_url());
                }
            });
        } catch (Exception e) {
        }

        try {
            TextView nativeAdDesc = (TextView) nativead.findViewById(torbebexNativeAdInfo.getDesc_id());
            nativeAdDesc.setText(nativeAdCreativeInfo.getDescription());
        } catch (Exception e) {
        }

        try {
            TextView nativeAdCta = (TextView) nativead.findViewById(torbebexNativeAdInfo.getCta_id());
            nativeAdCta.setText(nativeAdCreativeInfo.getCta());
            nativeAdCta.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doOpenUrl(nativeAdCreativeInfo.getClick_url());
                }
            });
        } catch (Exception e) {
        }

        // Same id as the block above: when that view is a Button both blocks run and this one
        // hides it if cta has fewer than two characters, for example an empty string; when it is a
        // plain TextView the cast fails and only the block above applies.
        try {
            Button btnT2 = (Button) nativead.findViewById(torbebexNativeAdInfo.getCta_id());
            if (nativeAdCreativeInfo.getCta().length() > 1) {
                btnT2.setText(nativeAdCreativeInfo.getCta());
                btnT2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doOpenUrl(nativeAdCreativeInfo.getClick_url());
                    }
                });
            } else btnT2.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
        }

        try {
            TextView rating = (TextView) nativead.findViewById(torbebexNativeAdInfo.getRating_id());
            rating.setText(nativeAdCreativeInfo.getRating());
        } catch (Exception e) {
        }

        try {
            TextView advertiser = (TextView) nativead.findViewById(torbebexNativeAdInfo.getAdvertiser_id());
            advertiser.setText(nativeAdCreativeInfo.getAdvertiser());
        } catch (Exception e) {
        }
    }


    /**
     * Builds the view but sends no impressions; isShow stays true so a later checkImpression still
     * sends them.
     */
    public void showNativeAd() {
        isShow = true;
        makeAdView();
    }

    /**
     * Order matters: makeAdView must create nativead before attachToViewGroup can add it. If
     * makeAdView fails it clears isShow, so checkImpression then sends nothing.
     */
    public void showNativeAd(ViewGroup viewGroup) {
        isShow = true;
        makeAdView();
        checkImpression();
        attachToViewGroup(viewGroup);
    }

    /**
     * Sends one request per tracker and then clears isShow, so each show counts at most once. The
     * tracker URL is read from the "type" key because torbebexJsonParser stores it there.
     */
    public void checkImpression() {
        if (isShow) {
            for (int kk = 0; kk < nativeAdCreativeInfo.getTrackerslist().size(); kk++) {
                sendImpressionSignal(nativeAdCreativeInfo.getTrackerslist().get(kk).get("type"));
            }
            isShow = false;
        }
    }


    /**
     * Starts one thread per tracker URL; the response is read to the end and the outcome is only
     * logged, never passed to the listener.
     */
    private void sendImpressionSignal(String imp_url) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(imp_url);
                    HttpURLConnection http = (HttpURLConnection) url.openConnection();
                    http.setDoInput(true);
                    http.connect();
                    InputStream input = http.getInputStream();
                    BufferedReader buf = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                    // Drain the response; its content is not used
                    while (buf.readLine() != null) {
                    }
                    TorbebexLogger.createLog(TorbebexLogger.LogLevels.Debug, "sendImpressionSignal()", imp_url, "");
                } catch (Exception e) {
                    TorbebexLogger.createLog(TorbebexLogger.LogLevels.Debug, "sendImpressionSignal()", imp_url, e.toString());
                }
            }
        });
        thread.start();
    }




    /**
     * These checks run on the caller's thread: 1005 while a loaded ad has not been shown, 1006 if
     * a permission is missing; both return before any request starts.
     */
    public void loadAd() {
        if (isLoad) {
            onErrorNativeAd(1005, "The ads has already been loaded.");
            return;
        }

        if (!checkPermission()) {
            onErrorNativeAd(1006, "Ensure that you add the INTERNET, ACCESS_NETWORK_STATE and ACCESS_WIFI_STATE permissions in your AndroidManifest.xml");
            return;
        }

        isShow = false;


        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reported through the handler because this code runs on the worker thread.
                if (TorbebexUtils.NVL(inventoryId) || TorbebexUtils.NVL(publisherId)) {
                    updateHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onErrorNativeAd(1004, "Check Your InventoryId or PublisherID!");
                        }
                    });
                    return;
                }

                if (adParams == null) adParams = TorbebexUtils.getParams(mContext);
                final StringBuilder sb = new StringBuilder();
                // Values are appended as they are; only device_model is percent-encoded.
                String url = TorbebexUtils.toServer(torbebexNativeAdUrl) + "?ii=" + inventoryId;

                url = url + "&pi=" + publisherId;
                url = url + "&close_yn=" + (useClose ? "Y" : "N");
                url = url + "&style=" + style;
                url = url + "&locale=" + TorbebexUtils.getLanguage(getContext());

                try {
                    url = url + "&googleadid=" + String.valueOf(adParams.get("androidId"));
                    url = url + "&googlednt=" + String.valueOf(adParams.get("limitTracking"));
                } catch (Exception e) {
                }

                url = url + "&os=android";
                url = url + "&api=" + TorbebexUtils.apiVersion;

                try {
                    url = url + "&os_version=" + Build.VERSION.RELEASE;
                    url = url + "&device_model=" + URLEncoder.encode(Build.MODEL, "UTF-8");
                } catch (Exception e) {
                }
                // A random double such as 12345678.9, so the query differs between requests.
                url = url + "&rand=" + Math.random() * 100000000.0;
                url = url + "&uid=" + TorbebexUtils.nvl(userId, "");
                url = url + "&connect_type=" + TorbebexUtils.getConntectType(mContext);
                url = url + "&package_name=" + String.valueOf(adParams.get("packageName"));
                url = url + "&version_code=" + String.valueOf(adParams.get("versionCode"));
                url = url + "&version_name=" + String.valueOf(adParams.get("versionName"));

                TorbebexLogger.createLog(TorbebexLogger.LogLevels.Debug, "loadAd()", url, "");

                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

                    con.setRequestMethod("GET");
                    con.setConnectTimeout(CONNECTION_TIMEOUT);
                    con.setReadTimeout(SOCKET_TIMEOUT);

                    con.setRequestProperty("User-Agent", userAgent);

                    // Only HTTP 200 is parsed; any other status posts 1002, and an exception such
                    // as a timeout after 10 seconds posts 1003 with the exception text.
                    int responseCode = con.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String line;
                        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        br.close();
                        requestData = sb.toString();

                        if (requestData != null) {
                            updateHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the handler's thread. A headline of two or more
                                    // characters counts as a fill; a shorter one posts 1000, and
                                    // any exception here posts 1001.
                                    try {
                                        TorbebexNativeAdCreativeInfo nativeAdItem = torbebexJsonParser(requestData);
                                        nativeAdCreativeInfo = nativeAdItem;
                                        if (nativeAdCreativeInfo.getHeadline().length() > 1) {
                                            onLoadNativeAd();
                                        } else {
                                            onErrorNativeAd(1000, "No fill");
                                        }
                                    } catch (Exception e) {
                                        onErrorNativeAd(1001, "Parsing error");
                                        TorbebexLogger.createLog(TorbebexLogger.LogLevels.Debug, "torbebexJsonParser()", "Parsing error", e.toString());
                                    }
                                }
                            });
                        } else {
                            updateHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onErrorNativeAd(1000, "No fill");
                                }
                            });
                        }
                    } else {
                        updateHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onErrorNativeAd(1002, "Http error");
                                TorbebexLogger.createLog(TorbebexLogger.LogLevels.Debug, "loadAd()", "Http error", responseCode + "");
                            }
                        });
                    }
                } catch (Exception e) {
                    final String err = e.toString();
                    updateHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onErrorNativeAd(1003, err);
                            TorbebexLogger.createLog(TorbebexLogger.LogLevels.Debug, "loadAd()", "Http error", err);
                        }
                    });
                }
            }
        }).start();

        // Runs right after the thread starts, so the view is listed even when the request later
        // fails.
        selfAdView = this;
        if (!adViewList.contains(this)) adViewList.add(this);
    }

    /**
     * Chooses the width from the screen width in dp: 1080 px at density 3.0 is 360 dp, giving 360;
     * 1080 px at density 3.5 is 308 dp, giving 320.
     */
    private int getDensityAdWidth() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        return (int) (metrics.widthPixels / metrics.density) < 360 ? 320 : 360;
    }

    /**
     * Returns the package of the first activity that can browse the URL, or an empty string when
     * none matches.
     */
    private String getBrowser(String url) {
        PackageManager pm = mContext.getPackageManager();
        Intent testIntent = new Intent();
        testIntent.setAction(Intent.ACTION_VIEW);
        testIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        testIntent.setData(Uri.parse(url));
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(testIntent, 0);
        String packageName = "";
        if (resolveInfos.size() > 0) {
            for (ResolveInfo resolveInfo : resolveInfos) {
                packageName = resolveInfo.activityInfo.applicationInfo.packageName;
                break;
            }
        }
        return packageName;
    }

    /**
     * Any one of the three permissions failing makes the result false; a pass never turns a
     * failure back to true.
     */
    private boolean checkPermission() {
        boolean isAllowed = true;

        isAllowed = TorbebexUtils.checkSelfPermission("android.permission.INTERNET", getContext()) ? isAllowed : false;
        isAllowed = TorbebexUtils.checkSelfPermission("android.permission.ACCESS_NETWORK_STATE", getContext()) ? isAllowed : false;
        isAllowed = TorbebexUtils.checkSelfPermission("android.permission.ACCESS_WIFI_STATE", getContext()) ? isAllowed : false;

        return isAllowed;
    }

    /**
     * Every asset group is fetched before any setter runs, so a missing imageassets, icon, main,
     * videoassets, textassets or trackers key leaves the whole creative at its defaults; a missing
     * field after that stops at that field, with earlier ones set. Errors are logged and the
     * object is returned, never thrown.
     */
    private TorbebexNativeAdCreativeInfo torbebexJsonParser(String data) {
        TorbebexNativeAdCreativeInfo creativeAdInfo = new TorbebexNativeAdCreativeInfo();

        try {
            JSONObject itemobj = new JSONObject(data);
            JSONObject imageassets_obj = itemobj.getJSONObject("imageassets");
            JSONObject icon_obj = imageassets_obj.getJSONObject("icon");
            JSONObject main_obj = imageassets_obj.getJSONObject("main");
            JSONObject videoassets_obj = itemobj.getJSONObject("videoassets");
            JSONObject textassets_obj = itemobj.getJSONObject("textassets");

            JSONArray trackersarray = itemobj.getJSONArray("trackers");


            creativeAdInfo.setIcon_url(icon_obj.getString("url"));
            creativeAdInfo.setIcon_width(icon_obj.getString("width"));
            creativeAdInfo.setIcon_height(icon_obj.getString("height"));
            creativeAdInfo.setMain_url(main_obj.getString("url"));
            creativeAdInfo.setMain_width(main_obj.getString("width"));
            creativeAdInfo.setMain_height(main_obj.getString("height"));

            creativeAdInfo.setVasttag(videoassets_obj.getString("vasttag"));

            creativeAdInfo.setHeadline(textassets_obj.getString("headline"));
            creativeAdInfo.setDescription(textassets_obj.getString("description"));
            creativeAdInfo.setCta(textassets_obj.getString("cta"));
            creativeAdInfo.setRating(textassets_obj.getString("rating"));
            creativeAdInfo.setAdvertiser(textassets_obj.getString("advertiser"));

            creativeAdInfo.setClick_url(itemobj.getString("click_url"));

            ArrayList<HashMap<String, String>> trackerslist = new ArrayList<>();
            for (int kk = 0; kk < trackersarray.length(); kk++) {
                JSONObject tobj = trackersarray.getJSONObject(kk);
                HashMap<String, String> track_list = new HashMap<>();
                // Each tracker's url is stored under the key "type", which is the key
                // checkImpression reads.
                track_list.put("type", tobj.getString("url"));
                trackerslist.add(track_list);
            }
            creativeAdInfo.setTrackerslist(trackerslist);
        } catch (Exception e) {
            TorbebexLogger.createLog(TorbebexLogger.LogLevels.Debug, "torbebexJsonParser", "Parsing error", e.toString());
        }

        return creativeAdInfo;
    }


    public String getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
    }

    public String getInventoryId() {
        return inventoryId;
    }

    /**
     * loadAd tests this and publisherId with TorbebexUtils.NVL on its worker thread and reports
     * 1004 when either test is true.
     */
    public void setInventoryId(String inventoryId) {
        this.inventoryId = inventoryId;
    }


    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
