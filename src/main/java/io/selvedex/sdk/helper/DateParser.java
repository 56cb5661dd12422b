/*
 * Static helpers for the SDK: GMT/UTC date formatting and parsing, MD5 hex digests, a network
 * check, reading stop, pause and forget flags from a DataRegistry, and finding or removing the
 * abx_tid and abx_tracker_id deeplink parameters and app-link hosts. The class keeps no state, so
 * each method works only from its arguments and the registry passed in. checkSdkDisabled joins
 * handleGdprForget, getDrState and isSdkPaused into a single gate. The two strip methods read the
 * stored app key and pass it to isAbxAppLinkUrl to decide whether to tag the URL.
 */
package io.selvedex.sdk.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.domain.model.SyncState;
import io.selvedex.sdk.store.DataKey;
import io.selvedex.sdk.utils.CommonUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class DateParser {
    /**
     * Each call builds a new formatter, so callers never share a SimpleDateFormat, which is not
     * thread-safe. Locale.US keeps digits and month names the same whatever the device locale is.
     */
    public static SimpleDateFormat newGmtDateFormat(String format) {
        SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT+0"));

        return df;
    }

    /**
     * Hashes the string's bytes in the platform default charset and writes each of the 16 digest
     * bytes as two hex digits, giving 32 lowercase characters. If MD5 is unavailable it logs a
     * warning and returns the input unchanged.
     */
    public static String md5Hex(String str) {
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");

            m.update(str.getBytes());

            StringBuffer hexString = new StringBuffer();
            byte[] temp = m.digest();

            // The 0xFF mask turns the signed byte into 0..255, so a byte of -1 prints as FF and a
            // byte of 0x0A prints as 0A, which later becomes 0a.
            for (int i = 0; i < temp.length; i++)
                hexString.append(String.format("%02X", 0xFF & temp[i]));

            return hexString.toString().toLowerCase(Locale.ENGLISH);
        } catch (NoSuchAlgorithmException e) {
            AbxLog.w("md5 error: " + e.getMessage(), true);
            return str;
        }
    }




    /**
     * Formats the current time with pattern "z" to get the default zone's short name, then looks
     * that name up with TimeZone.getTimeZone, which gives GMT for a name it does not know. The
     * result is the current time rendered in that zone.
     */
    public static String formatCurrentDate(String format) {
        String tz = new SimpleDateFormat("z", Locale.getDefault()).format(System.currentTimeMillis());
        SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
        df.setTimeZone(TimeZone.getTimeZone(tz));

        return df.format(new Date());
    }


    /**
     * Decodes the whole URL once before parsing. A hierarchical URI yields a map with the payload
     * plus abx_tid and abx_tracker_id when they are non-empty. A non-hierarchical one, such as a
     * mailto: link, is logged and yields an empty map.
     */
    public static Map<String, Object> parseDeeplinkParams(String url) {
        String decodedstr = Uri.decode(url);
        Uri uri = Uri.parse(decodedstr);

        if (uri != null && uri.isHierarchical()) {
            // Each '#' is replaced with the literal text "%32", so the rest of the string stays
            // part of the query and getQueryParameter can still read parameters written after it.
            if(uri.toString().contains("#")) {
                uri = Uri.parse((uri.toString()).replaceAll("\\#", "%32"));
            }
            Map<String, Object> abxDeeplink = new HashMap<>();
            // The payload is taken after the '#' rewrite, so it holds the rewritten text rather
            // than the original URL.
            abxDeeplink.put("abx:deeplink_payload", uri.toString());
            String deepLinkTid = uri.getQueryParameter("abx_tid");
            String deepLinkTrackerId = uri.getQueryParameter("abx_tracker_id");

            if (!CommonUtils.isNullOrEmpty(deepLinkTid)) {
                abxDeeplink.put("abx:deeplink_adkey", deepLinkTid);
            }

            if (!CommonUtils.isNullOrEmpty(deepLinkTrackerId)) {
                abxDeeplink.put("abx:abx_tracker_id", deepLinkTrackerId);

            }
            return abxDeeplink;
        } else {
            AbxLog.e("ERROR :: Uri is null or parameter doesn't exist in ...", true);
        }

        return new HashMap<>();
    }

    /**
     * Only logs. Because it reads the state through getDrState, a null registry or a missing stop
     * flag logs the normal state.
     */
    public static void logSdkStoppedState(DataRegistry dr) {
        switch (getDrState(dr)) {
            case NORMAL:
                AbxLog.d("SDK STOPPED STATE :: normal state!", true);
                break;
            case INIT_RESTART_SYNCED:
                AbxLog.d("SDK STOPPED STATE :: SDK restarted by user, also  synced!", true);
                break;
            case INIT_RESTART_NOT_SYNCED:
                AbxLog.d("SDK STOPPED STATE :: SDK restarted by user, but not synced!", true);
                break;
            case DELETE_NOT_SYNCED:
                AbxLog.d("SDK STOPPED STATE :: Deleting user data requested, but not synced!", true);
                break;
            case DELETE_SYNCED:
                AbxLog.d("SDK STOPPED STATE :: Deleting user data requested, also synced!", true);
                break;
        }
    }

    /**
     * Parses an ISO-like UTC timestamp into epoch milliseconds. It returns 0 when neither pattern
     * matches.
     */
    public static long parseStartDateTime(String dateTime) {
        SimpleDateFormat sdfMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        sdfMillis.setTimeZone(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat sdfSec = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdfSec.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;

        // The millisecond pattern must go first. SimpleDateFormat.parse ignores trailing text, so
        // the seconds pattern would accept ".SSS" input and silently drop the milliseconds.
        try {
            date = sdfMillis.parse(dateTime);
        } catch (ParseException pe) {
            try {
                date = sdfSec.parse(dateTime);

            } catch (ParseException pe2) {
                AbxLog.w("getStartDateTimeLong: parse Error", true);
                return 0;
            }
        }

        return (date != null) ? date.getTime() : 0;
    }


    /**
     * Uses the same two-pattern parsing with different fallbacks: null or the literal string
     * "null" returns 0, and text matching neither pattern returns -1, so callers can tell a
     * missing end from a malformed one.
     */
    public static long parseEndDateTime(String dateTime) {
        if (dateTime != null && !dateTime.equals("null")) {
            SimpleDateFormat sdfMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            sdfMillis.setTimeZone(TimeZone.getTimeZone("UTC"));

            SimpleDateFormat sdfSec = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            sdfSec.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date date = null;
            try {
                date = sdfMillis.parse(dateTime);
            } catch (ParseException pe) {
                try {
                    date = sdfSec.parse(dateTime);
                } catch (ParseException pe2) {
                    AbxLog.w("getEndDateTimeLong: parse Error", true);
                    return -1;
                }
            }

            return (date != null) ? date.getTime() : 0;
        } else {
            return 0;
        }

    }


    /**
     * Computes the same digest as md5Hex but builds hex by adding 0x100 and dropping the first
     * character. For example, byte 0x0A gives 10 + 256 = 266, which is "10a", which becomes "0a".
     * The output is already lowercase. On failure it returns null rather than the input.
     */
    public static String md5HexNoPad(String str) {
        MessageDigest digest = null;
        StringBuffer hexString = new StringBuffer();
        try {
            digest = MessageDigest.getInstance("MD5");


            digest.update(str.getBytes());
            byte data[] = digest.digest();
            for (int i = 0; i < data.length; i++) {
                hexString.append(Integer.toString((data[i] & 0xff) + 0x100, 16).substring(1));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        return null;
    }

    /**
     * On API 23 and later it asks for the active Network's capabilities and counts only Wi-Fi or
     * cellular transports as connected. Older releases fall back to NetworkInfo.isConnected. Being
     * static synchronized, calls are serialized on the class.
     */
    public synchronized static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = connectivityManager.getActiveNetwork();

            if (activeNetwork != null) {
                // Has network connection
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);

                return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
            }

            return false;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();

    }


    /**
     * Returns true when the SDK should do nothing. A null registry counts as disabled.
     */
    public static boolean checkSdkDisabled(DataRegistry dataRegistry, Runnable command) {
        if (dataRegistry == null) {
            AbxLog.e("dataRegistry is null", true);
            return true;
        }
        // The forget check runs first and is the only path that can run command. The stop states
        // and the pause flag are checked only when forget is not set.
        boolean bDisable = DateParser.handleGdprForget(dataRegistry, command);

        if (!bDisable) {
            SyncState gdprstate = DateParser.getDrState(dataRegistry);

            // Only the two delete states disable the SDK. The INIT_RESTART states and NORMAL leave
            // it enabled unless the pause flag is set.
            bDisable = gdprstate == SyncState.DELETE_NOT_SYNCED
                    || gdprstate == SyncState.DELETE_SYNCED;

            bDisable = bDisable || DateParser.isSdkPaused(dataRegistry);
        }

        if (bDisable) AbxLog.d("Selvedex Disabled : " + bDisable, true);
        return bDisable;

    }

    /**
     * Widens without sign extension, so (byte) -1 becomes 255.
     */
    public static long unsignedByteToLong(byte b) {
        return b & 0xFF;
    }

    /**
     * The pause flag is stored as a long. Only the value 1 means paused, and a missing key reads
     * as 0.
     */
    public static boolean isSdkPaused(DataRegistry dataRegistry) {
        if (dataRegistry == null) return false;
        return dataRegistry.getLong(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, 0) == 1;
    }

    /**
     * True when the launching intent's data is a hierarchical URI that carries abx_tid or
     * abx_tracker_id, or that starts with an app-link host for the stored app key. dataRegistry
     * must be non-null once such a URI is reached.
     */
    public static boolean hasAbxDeeplink(Activity mainActivity, DataRegistry dataRegistry) {
        if (mainActivity == null || mainActivity.getIntent() == null || mainActivity.getIntent().getData() == null)
            return false;
        Uri deepLinkUri = mainActivity.getIntent().getData();
        if (deepLinkUri != null && deepLinkUri.isHierarchical()) {
            String appkey = dataRegistry.getString(DataKey.STRING_APPKEY, null);
            return deepLinkUri.getQueryParameter("abx_tid") != null
                    || deepLinkUri.getQueryParameter("abx_tracker_id") != null
                    || isAbxAppLinkUrl(deepLinkUri, appkey);
        }
        return false;
    }

    /**
     * Returns a fully decoded copy of the intent data and leaves the intent itself untouched.
     */
    public static Uri getIntentUri(Activity mainActivity) {
        if (mainActivity == null || mainActivity.getIntent() == null || mainActivity.getIntent().getData() == null) {
            return null;
        }
        String decodedstr = Uri.decode(mainActivity.getIntent().getData().toString());
        return Uri.parse(decodedstr);
    }

    /**
     * Works on two copies of the intent data. uri is decoded with '#' rewritten and is used to
     * read parameters and the query length. originUrl is the decoded raw string, and the SDK pairs
     * are cut from it by text replacement. The intent's data is replaced only when at least one
     * SDK marker is present.
     */
    public static void stripAbxParamsFromIntent(Activity mainActivity, DataRegistry dataRegistry) {
        if (mainActivity == null || mainActivity.getIntent() == null || mainActivity.getIntent().getData() == null) {
            return;
        }
        String decodedstr = Uri.decode(mainActivity.getIntent().getData().toString());
        Uri uri = Uri.parse(decodedstr);
        if ((uri.toString()).indexOf('#') != -1) {
            uri = Uri.parse((uri.toString()).replaceAll("\\#", "%32"));
        }
        String originUrl = Uri.decode(mainActivity.getIntent().getDataString());
        if (uri != null && uri.isHierarchical()) {

            if (uri.getQueryParameter("abx_tid") != null) {
                StringBuilder sb = new StringBuilder();
                String temp = sb.append("abx_tid").append("=").append(uri.getQueryParameter("abx_tid")).toString();
                String prefixStr;
                // replaceFirst gets the text quoted, so '?' and regex characters in the value
                // match as they are. The length test uses the parsed query, which still holds
                // both parameters.
                if (uri.getQuery().length() == temp.length()) {
                    prefixStr = "?" + temp;
                } else if (originUrl != null && originUrl.length() - temp.length() == originUrl.indexOf(temp)) {
                    prefixStr = "&" + temp;
                } else {
                    // In any other position, for example "?abx_tid=7&a=1", the pair and its
                    // trailing '&' are removed, leaving "?a=1".
                    prefixStr = temp + "&";
                }
                if (!CommonUtils.isNullOrEmpty(originUrl)) {
                    originUrl = originUrl.replaceFirst(Pattern.quote(prefixStr), "");
                }
            } else {
                AbxLog.d("abx_tid doesn't exist", true);
            }

            // Runs on originUrl after abx_tid has already been removed; its length check reads
            // the unmodified uri, so a tracker left alone there is found by its '?'.
            if (uri.getQueryParameter("abx_tracker_id") != null) {
                StringBuilder sb2 = new StringBuilder();
                String temp2 = sb2.append("abx_tracker_id").append("=").append(uri.getQueryParameter("abx_tracker_id")).toString();
                String pathStr;
                if (uri.getQuery().length() == temp2.length() || (originUrl != null && originUrl.endsWith("?" + temp2))) {
                    // The endsWith test catches a tracker that became the only parameter once
                    // abx_tid was cut. For example, "?abx_tid=7&abx_tracker_id=9" becomes
                    // "?abx_tracker_id=9", and the whole "?abx_tracker_id=9" is then removed.
                    pathStr = "?" + temp2;
                } else if (originUrl != null && originUrl.length() - temp2.length() == originUrl.indexOf(temp2)) {
                    pathStr = "&" + temp2;
                } else {
                    pathStr = temp2 + "&";
                }
                if (!CommonUtils.isNullOrEmpty(originUrl)) {
                    originUrl = originUrl.replaceFirst(Pattern.quote(pathStr), "");
                }
            } else {
                AbxLog.d("abx_tracker_id doesn't exist", true);
            }
            // The stored app key acts as the host prefix in the app-link test. If it is null when
            // the test runs, the call to toLowerCase in isAbxAppLinkUrl throws.
            String tid = dataRegistry.getString(DataKey.STRING_APPKEY, null);
            if (isAbxAppLinkUrl(uri, tid)) {
                // is_used_abx_applink=true is appended at most once. A URL that already carries
                // the flag keeps it as it is.
                if (!CommonUtils.isNullOrEmpty(originUrl) && uri.getQueryParameter("is_used_abx_applink") == null) {
                    originUrl = Uri.parse(originUrl).buildUpon().appendQueryParameter("is_used_abx_applink", "true").build().toString();
                }
            }
            if (uri.getQueryParameter("abx_tid") == null
                    && uri.getQueryParameter("abx_tracker_id") == null
                    && !isAbxAppLinkUrl(uri, tid)) {
                AbxLog.e("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);
            } else {
                // originUrl may be unchanged at this point when only the app-link test matched and
                // the flag already existed. Even so, the intent gets the decoded form.
                Uri replaceUri = Uri.parse(originUrl);
                mainActivity.getIntent().setData(replaceUri);
            }
        }
    }

    /**
     * The forget flag is a long, where 1 means set. When it is set, serversync runs on the calling
     * thread only if the server-sync flag is not yet 1, and true is returned either way.
     * serversync must be non-null whenever forget is set and not yet synced.
     */
    public static boolean handleGdprForget(DataRegistry dataRegistry, Runnable serversync) {
        if (dataRegistry == null) {
            return false;
        }
        boolean gdprForget = dataRegistry.getLong(DataKey.LONG_GDPR_FORGETME, 0) == 1;

        if (gdprForget) {
            if (isGdprServerSynced(dataRegistry)) {
                return true;
            }
            serversync.run();
            return true;
        }
        return false;
    }

    /**
     * The server-sync flag counts as done only when it reads 1. A missing key reads as 0.
     */
    public static boolean isGdprServerSynced(DataRegistry dataRegistry) {
        if (dataRegistry == null) return false;
        return dataRegistry.getLong(DataKey.LONG_GDPR_FORGETME_SERVER_SYNC, 0) == 1;
    }

    /**
     * Reads the all-stop flag and returns true only when it reads 1. A null registry gives false.
     */
    public static boolean isAllStopped(DataRegistry dataRegistry) {
        if (dataRegistry == null) return false;
        return dataRegistry.getLong(DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, 0) == 1;

    }

    /**
     * Applies the same cuts as stripAbxParamsFromIntent to a given Uri and returns a new Uri,
     * leaving the argument unchanged. deepLinkUri must be non-null. A non-hierarchical URI comes
     * back as its decoded copy.
     */
    public static Uri stripAbxParamsFromUri(Uri deepLinkUri, DataRegistry dataRegistry) {
        String decodedstr = Uri.decode(deepLinkUri.toString());
        Uri uri = Uri.parse(decodedstr);
        if ((uri.toString()).indexOf('#') != -1) {
            uri = Uri.parse((uri.toString()).replaceAll("\\#", "%32"));
        }
        String originUrl = Uri.decode(deepLinkUri.toString());
        if (uri != null && uri.isHierarchical()) {

            if (uri.getQueryParameter("abx_tid") != null) {
                StringBuilder sb = new StringBuilder();
                String temp = sb.append("abx_tid").append("=").append(uri.getQueryParameter("abx_tid")).toString();
                String prefixStr;
                if (uri.getQuery().length() == temp.length()) {
                    prefixStr = "?" + temp;
                } else if (originUrl != null && originUrl.length() - temp.length() == originUrl.indexOf(temp)) {
                    prefixStr = "&" + temp;
                } else {
                    prefixStr = temp + "&";
                }
                if (!CommonUtils.isNullOrEmpty(originUrl)) {
                    originUrl = originUrl.replaceFirst(Pattern.quote(prefixStr), "");
                }
            } else {
                AbxLog.d("abx_tid doesn't exist", true);
            }

            if (uri.getQueryParameter("abx_tracker_id") != null) {
                StringBuilder sb2 = new StringBuilder();
                String temp2 = sb2.append("abx_tracker_id").append("=").append(uri.getQueryParameter("abx_tracker_id")).toString();
                String pathStr;
                if (uri.getQuery().length() == temp2.length() || (originUrl != null && originUrl.endsWith("?" + temp2))) {
                    pathStr = "?" + temp2;
                } else if (originUrl != null && originUrl.length() - temp2.length() == originUrl.indexOf(temp2)) {
                    pathStr = "&" + temp2;
                } else {
                    pathStr = temp2 + "&";
                }
                if (!CommonUtils.isNullOrEmpty(originUrl)) {
                    originUrl = originUrl.replaceFirst(Pattern.quote(pathStr), "");
                }
            } else {
                AbxLog.d("abx_tracker_id doesn't exist", true);
            }
            // The app-link test here also needs dataRegistry to be non-null.
            String tid = dataRegistry.getString(DataKey.STRING_APPKEY, null);
            if (isAbxAppLinkUrl(uri, tid)) {
                if (!CommonUtils.isNullOrEmpty(originUrl) && uri.getQueryParameter("is_used_abx_applink") == null) {
                    originUrl = Uri.parse(originUrl).buildUpon().appendQueryParameter("is_used_abx_applink", "true").build().toString();
                }
            }
            if (uri.getQueryParameter("abx_tid") == null
                    && uri.getQueryParameter("abx_tracker_id") == null
                    && !isAbxAppLinkUrl(uri, tid)) {
                // When no SDK marker is found, the error is only logged, and the decoded URL is
                // still returned as in the other branch.
                AbxLog.e("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);
                return Uri.parse(originUrl);
            } else {
                return Uri.parse(originUrl);
            }
        }
        return Uri.parse(originUrl);
    }

    /**
     * Performs the same test as hasAbxDeeplink, but on an Intent the caller passes in rather than
     * an activity's launch intent.
     */
    public static boolean hasAbxDeeplinkInIntent(Intent intent, DataRegistry dataRegistry) {
        if (intent == null || intent.getData() == null) {
            return false;
        }
        Uri deepLinkUri = intent.getData();
        if (deepLinkUri != null && deepLinkUri.isHierarchical()) {
            String appkey = dataRegistry.getString(DataKey.STRING_APPKEY, null);
            return deepLinkUri.getQueryParameter("abx_tid") != null
                    || deepLinkUri.getQueryParameter("abx_tracker_id") != null
                    || isAbxAppLinkUrl(deepLinkUri, appkey);
        }
        return false;
    }

    static public boolean isAbxAppLinkUrl(Uri uri, String tid) {
        return  uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + tid.toLowerCase(Locale.ENGLISH) + ".adtouch.selvedex.io")
                || uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + tid.toLowerCase(Locale.ENGLISH) + ".adtouch-stage.selvedex.io") //exception for qa or stage
                || uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + tid.toLowerCase(Locale.ENGLISH) + ".adtouch-qa.selvedex.io") //exception for qa or stage

                || uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + tid.toLowerCase(Locale.ENGLISH) + ".ap2.adtouch.dfinery.io")
                || uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + tid.toLowerCase(Locale.ENGLISH) + ".ap2.adtouch-stage.dfinery.io")
                || uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + tid.toLowerCase(Locale.ENGLISH) + ".ap2.adtouch-qa.dfinery.io")
                || uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + tid.toLowerCase(Locale.ENGLISH) + ".ap1.adtouch.dfinery.io")
                || uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + tid.toLowerCase(Locale.ENGLISH) + ".ap1.adtouch-stage.dfinery.io")
                || uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + tid.toLowerCase(Locale.ENGLISH) + ".ap1.adtouch-qa.dfinery.io");

    }

    /**
     * A null registry, or a stop flag that was never set, maps to NORMAL.
     */
    public static SyncState getDrState(DataRegistry dr) {
        if (dr == null) {
            AbxLog.d("DRSTATE :: Cannot get DRState before initialized!", true);
            return SyncState.NORMAL;
        }

        // getBooleanOrNull tells a stop flag that was never written, which gives NORMAL, apart
        // from one that is false, which still goes through the mapping below.
        Boolean _drstop = dr.getBooleanOrNull(DataKey.BOOLEAN_IS_SDK_STOPPED);
        if (_drstop == null) return SyncState.NORMAL;

        // stopped flag counts 2, server sync flag counts 1
        int combinedState = (dr.getBoolean(DataKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, false) ? 1 : 0)
                + (_drstop ? 2 : 0);


        SyncState selectedState;

        // For example, stopped true and synced false gives 2, so DELETE_NOT_SYNCED. Stopped false
        // and synced true gives 1, so INIT_RESTART_NOT_SYNCED. The sum is always 0 to 3, so the
        // default case is never taken.
        switch (combinedState) {
            case 0:
                selectedState = SyncState.INIT_RESTART_SYNCED;
                break;
            case 1:
                selectedState = SyncState.INIT_RESTART_NOT_SYNCED;
                break;
            case 2:
                selectedState = SyncState.DELETE_NOT_SYNCED;
                break;
            case 3:
                selectedState = SyncState.DELETE_SYNCED;
                break;
            default:
                selectedState = SyncState.NORMAL;
        }

        return selectedState;
    }


}
