/*
 * Turns an incoming deep link into an abx deeplink_open event, records the event's id, notifies
 * local observers and the shared ObserverList, then cleans tracking parameters out of the link.
 * Both entry points follow the same order: presence check, URI extraction, parameter parsing,
 * validator veto, event creation, storage and notification. The Activity path hands cleanup to
 * DateParser.stripAbxParamsFromIntent. The Intent path edits the data URI itself: it removes
 * abx_tid and abx_tracker_id, appends is_used_abx_applink for app-link URLs, and writes the result
 * back to the Intent.
 */
package io.selvedex.sdk.event;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.store.DataKey;
import io.selvedex.sdk.helper.DateParser;
import io.selvedex.sdk.event.AnalyticsEvent;
import io.selvedex.sdk.socket.ObserverList;
import io.selvedex.sdk.socket.DeepLinkValidator;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Class to handle Deeplink
 */
public class DeeplinkHandler {

    /**
     * Receivers of deeplink_open events, called in list order on the caller's thread.
     */
    public List<IObserver<AnalyticsEvent>> observers;

    // Storage
    public DataRegistry storage;
    /**
     * Veto for parsed deep link parameters; a true result from validateDeeplink stops handling
     * before any event is built or stored.
     */
    public DeepLinkValidator filter;

    public DeeplinkHandler(DataRegistry storage, DeepLinkValidator filter) {
        this.storage = storage;
        this.filter = filter;
        this.observers = new ArrayList<>();
    }

    /**
     * Handle Activity Deeplink and Create Deeplink Open Event.
     *
     * @param activity Activity
     */

    public void handleActivityDeeplink(Activity activity) {
        if (!DateParser.hasAbxDeeplink(activity, storage)) {
            AbxLog.e("Check selvedex Parameters :: There is no selvedex deeplink parameter in Activity!", true);
            return;
        }

        Uri deeplinkUri = DateParser.getIntentUri(activity);

        if (deeplinkUri == null) { // deeplink 없는 경우 return
            AbxLog.d("deeplink uri is null", true);
            return;
        }
        // Parameter map parsed from the full URI string; it becomes the event's properties after
        // parseValueWithDataType with the PREFIX option.
        Map<String, Object> dataMap = DateParser.parseDeeplinkParams(deeplinkUri.toString());

        if (filter.validateDeeplink(dataMap)) return;

        AnalyticsEvent deeplinkEvent = new AnalyticsEvent(
                "abx",
                "deeplink_open",
                CommonUtils.parseValueWithDataType(dataMap, CommonUtils.FixType.PREFIX),
                0L,
                0L);

        // Both keys receive the same event id, so the most recent open is recorded as this deep
        // link.
        storage.putEntry(new DataEntry(DataKey.STRING_LAST_DEEPLINK_ID, deeplinkEvent.eventId, 5,
                DeeplinkHandler.class.getName(), true));
        storage.putEntry(new DataEntry(DataKey.STRING_LAST_OPEN_ID, deeplinkEvent.eventId, 5,
                DeeplinkHandler.class.getName(), true));

        for (IObserver<AnalyticsEvent> observer : observers) {
            observer.update(deeplinkEvent);
        }

        // The URI is read from the activity again after local observers ran, and the abx
        // parameters are stripped only after every notification has seen the original link.
        ObserverList.SingletonHolder.instance.notifyObservers(DateParser.getIntentUri(activity).toString());
        DateParser.stripAbxParamsFromIntent(activity, storage);
    }

    /**
     * Handle Intent Deeplink and Create Deeplink Open Event.
     * Also fix the selvedex parameter if exists
     *
     * @param intent Intent
     */
    public void handleIntentDeeplink(Intent intent) {
        if (!DateParser.hasAbxDeeplinkInIntent(intent, storage)) {
            AbxLog.e("Check selvedex Parameters :: There is no selvedex deeplink parameter in Intent!", true);
            return;
        }

        Uri deeplinkUri = null;

        if (intent != null && intent.getData() != null) {
            // The data string is percent-decoded before parsing, so encoded query parameters
            // become readable; the later uses below repeat the same decode.
            deeplinkUri = Uri.parse(Uri.decode(intent.getData().toString()));
        }

        if (deeplinkUri == null) { // deeplink 없는 경우 return
            AbxLog.d("deeplink uri is null", true);
            return;
        }
        Map<String, Object> dataMap = DateParser.parseDeeplinkParams(deeplinkUri.toString());

        if (filter.validateDeeplink(dataMap)) return;

        AnalyticsEvent deeplinkEvent = new AnalyticsEvent(
                "abx",
                "deeplink_open",
                CommonUtils.parseValueWithDataType(dataMap, CommonUtils.FixType.PREFIX),
                0L,
                0L);

        storage.putEntry(new DataEntry(DataKey.STRING_LAST_DEEPLINK_ID, deeplinkEvent.eventId, 5,
                DeeplinkHandler.class.getName(), true));
        storage.putEntry(new DataEntry(DataKey.STRING_LAST_OPEN_ID, deeplinkEvent.eventId, 5,
                DeeplinkHandler.class.getName(), true));

        for (IObserver<AnalyticsEvent> observer : observers) {
            observer.update(deeplinkEvent);
        }

        ObserverList.SingletonHolder.instance.notifyObservers(((intent != null && intent.getData() != null)
                ? Uri.parse(Uri.decode(intent.getData().toString())) : null).toString());

        // From here on the Intent's data is rewritten: uri is a decoded copy used only to inspect
        // parameters, while oldDeeplink is the string that gets edited and written back.
        String appKey = storage.getString(DataKey.STRING_APPKEY, null);
        Uri uri = (intent == null || intent.getData() == null) ? null : Uri.parse(Uri.decode(intent.getData().toString()));
        if (uri == null) return;
        // A '#' would turn everything after it into a fragment, so each one is replaced before
        // query parameters are read, keeping later parameters visible to getQueryParameter.
        if (uri.toString().indexOf('#') != -1) {
            uri = Uri.parse(uri.toString().replaceAll("\\#", "%32"));
        }

        // The raw data string is decoded the same way as uri, so the text removed below matches
        // the decoded parameter values taken from uri.
        String oldDeeplink = Uri.decode(intent.getDataString());
        // Opaque URIs have no readable query, so the Intent's data is left unchanged.
        if (uri == null || !uri.isHierarchical()) return;

        // ABX TID
        if (uri.getQueryParameter("abx_tid") != null) {
            String abxTidString = "abx_tid"
                    + "="
                    + uri.getQueryParameter("abx_tid");
            String targetToRemove;
            // Three cases decide the text removed. A query of exactly abx_tid=7 removes
            // "?abx_tid=7". A link ending in ?a=1&abx_tid=7 removes "&abx_tid=7". Otherwise, as in
            // ?abx_tid=7&a=1, "abx_tid=7&" goes, leaving ?a=1.
            if (uri.getQuery().length() == abxTidString.length()) {
                // replaceFirst gets the text quoted, so '?' and regex characters in the value
                // match as they are.
                targetToRemove = "?" + abxTidString; // tid is the only query parameter, remove it with its "?"
            } else if (oldDeeplink != null && oldDeeplink.length() - abxTidString.length() == oldDeeplink.indexOf(abxTidString)) {
                // tid is the last parameter
                targetToRemove = "&" + abxTidString;
            } else {
                targetToRemove = abxTidString + "&";
            }
            //adjust deeplink
            if (!CommonUtils.isNullOrEmpty(oldDeeplink)) {
                oldDeeplink = oldDeeplink.replaceFirst(Pattern.quote(targetToRemove), "");
            }
        } else {
            AbxLog.d("abx_tid" + " doesn't exist", true);
        }

        // SELVEDEX TRACKER_ID
        if (uri.getQueryParameter("abx_tracker_id") != null) {
            String abxTrackerString = "abx_tracker_id"
                    + "="
                    + uri.getQueryParameter("abx_tracker_id");
            String targetToRemove;
            // Same three-way removal rule as abx_tid, checked against the URI after any tid
            // removal was decided; a tracker left alone by that removal goes with its '?'.
            if (uri.getQuery().length() == abxTrackerString.length() || (oldDeeplink != null && oldDeeplink.endsWith("?" + abxTrackerString))) {
                targetToRemove = "?" + abxTrackerString;
            } else if (oldDeeplink != null &&
                    oldDeeplink.length() - abxTrackerString.length() == oldDeeplink.indexOf(abxTrackerString)) {
                targetToRemove = "&" + abxTrackerString;
            } else {
                targetToRemove = abxTrackerString + "&";
            }
            //adjust deeplink
            if (!CommonUtils.isNullOrEmpty(oldDeeplink)) {
                oldDeeplink = oldDeeplink.replaceFirst(Pattern.quote(targetToRemove), "");
            }
        } else {
            AbxLog.d("abx_tracker_id" + " doesn't exist", true);
        }
        // For an abx app-link URL not already marked, is_used_abx_applink=true is appended through
        // Uri.Builder; the null check on the parameter keeps a link handled twice from carrying
        // the flag twice.
        if (DateParser.isAbxAppLinkUrl(uri, appKey)
                && !CommonUtils.isNullOrEmpty(oldDeeplink)
                && uri.getQueryParameter("is_used_abx_applink") == null) {
            Uri newUri = Uri.parse(oldDeeplink)
                    .buildUpon()
                    .appendQueryParameter("is_used_abx_applink", "true")
                    .build();
            oldDeeplink = newUri.toString();
        }

        // The Intent's data is replaced only when an abx parameter or an app-link URL was found;
        // otherwise the data keeps its original value and an error is logged.
        if (uri.getQueryParameter("abx_tid") == null
                && uri.getQueryParameter("abx_tracker_id") == null
                && !DateParser.isAbxAppLinkUrl(uri, appKey)) {
            AbxLog.e("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);
        } else {
            intent.setData(Uri.parse(oldDeeplink));
        }
    }
}
