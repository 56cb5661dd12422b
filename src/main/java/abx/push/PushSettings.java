package abx.push;

import io.selvedex.sdk.configuration.CoreWrapper;

import com.igaworks.v2.core.push.PushDatabase;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Push settings setter and getter.
 */
public class PushSettings {

    /**
     * Static facade with no instances. The settings calls forward to CoreWrapper, and the push
     * event calls forward to PushDatabase.
     */
    private PushSettings() {

    }

    /**
     * Set your push icon names and icon color.
     *
     * @param smallicon name of small icon
     * @param largeicon name of large icon
     * @param argb      push icon background argb. <br />
     *                  - example > Color.parseColor("#FF00FF")
     */
    public static void setIconStyle(String smallicon, String largeicon, int argb) {
        CoreWrapper.setPushIconStyle(smallicon, largeicon, argb);
    }

    /**
     * Return argb color of push icon(int)
     */
    public static int getArgb() {
        return CoreWrapper.getARGB();
    }

    /**
     * Return importance of notification channel
     */
    public static int getImportance() {
        return CoreWrapper.getImportance();
    }

    /**
     * Return push large icon name(String)
     */
    public static String getLargeIconName() {
        return CoreWrapper.getLargeiconName();
    }

    /**
     * Return description of notification channel(String)
     */
    public static String getChannelDescription() {
        return CoreWrapper.getNotificationChannelDescription();
    }

    /**
     * Return light of notification channel(int)
     */
    public static int getChannelLight() {
        return CoreWrapper.getNotificationChannelLight();
    }

    /**
     * Return name of notification channel(String)
     */
    public static String getChannelName() {
        return CoreWrapper.getNotificationChannelName();
    }

    /**
     * Return vibrate of notification channel(int)
     */
    public static int getChannelVibrate() {
        return CoreWrapper.getNotificationChannelVibrate();
    }

    /**
     * Return push notification priority
     */
    public static int getPriority() {
        return CoreWrapper.getPriority();
    }

    /**
     * Get all stored push events.
     *
     * @return JSONArray instance
     */
    public static JSONArray getAllPushEvents() {
        // Any exception, including one from getInstance(null), is logged and an empty array is
        // returned. Callers never receive null from this method.
        try {
            return PushDatabase.getInstance(null).getPushEvents();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }


    /**
     * Return push small icon name(String)
     */
    public static String getSmallIconName() {
        return CoreWrapper.getSmallIconName();
    }

    /**
     * Return stacking notification setting string.
     */
    public static String getStackingBigContentSummary() {
        return CoreWrapper.getStackingBigContentSummaryText();
    }

    /**
     * Return stacking notification setting string.
     */
    public static String getStackingBigContentTitle() {
        return CoreWrapper.getStackingBigContentTitle();
    }

    /**
     * Return stacking notification setting string.
     */
    public static String getStackingContentText() {
        return CoreWrapper.getStackingContentText();
    }

    /**
     * Return stacking notification setting string.
     */
    public static String getStackingContentTitle() {
        return CoreWrapper.getStackingContentTitle();
    }

    /**
     * Return push stacking status(boolean).
     */
    public static boolean getUseStacking() {
        return CoreWrapper.getUseStacking();
    }

    /**
     * @return use title stacking notification(boolean)
     */
    public static boolean getUseTitleForStacking() {
        return CoreWrapper.getUseTitleforStacking();
    }

    /**
     * @return visibility of notification(int)
     */
    public static int getVisibility() {
        return CoreWrapper.getVisibility();
    }


    /**
     * @param keyValue     push option key.
     * @param settingValue push option setting.
     */
    public static void setNotificationOption(int keyValue, int settingValue) {
        CoreWrapper.setNotificationOption(keyValue, settingValue);
    }

    /**
     * Get stored push events filtered by their stacked state.
     *
     * @param stacked stacked state to filter by
     * @return JSONArray instance
     */
    public static JSONArray getPushEvents(int stacked) {
        // As in getAllPushEvents, a failure yields an empty array rather than null. PushScheduler
        // stores scheduled pushes with stacked = 1.
        try {
            return PushDatabase.getInstance(null).getPushEventsFiltered(stacked);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Set the stacking notification options.
     */
    public static void setStackingOption(boolean useStacking, boolean useTitleforStacking, String contentTitle, String contentText, String bigContentTitle, String bigContentSummary) {
        CoreWrapper.setStackingNotificationOption(useStacking, useTitleforStacking, contentTitle, contentText, bigContentTitle, bigContentSummary);
    }


    /**
     * @param channelName        A user facing name of the channel.
     * @param channelDescription A user facing description of the channel.
     * @param importance         importance of notification channel
     * @param hasLight           light of notification channel(boolean)
     */
    public static void setNotificationChannel(String channelName, String channelDescription, int importance, boolean hasLight) {
        CoreWrapper.setNotificationChannel(channelName, channelDescription, importance, hasLight);
    }


    /**
     * @param eventTitle    title of push
     * @param eventContent  content of push
     * @param eventID       id of push
     * @param sendTimeMilli reserved time of push in milliseconds
     * @param isStacked     status of push
     */
    public static void savePushEvent(String eventTitle, String eventContent, int eventID, long sendTimeMilli, int isStacked) {
        // Failures are only logged. The caller gets no signal that the record was not saved.
        try {
            PushDatabase.getInstance(null).insertPushEvent(eventTitle, eventContent, eventID, sendTimeMilli, isStacked);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * @param eventID id of push
     * @param stacked status of push
     */
    public static void updatePushEvent(int eventID, boolean stacked) {
        // Unlike save and the getters, this call catches nothing, so any exception reaches the
        // caller.
        PushDatabase.getInstance(null).updateStacked(eventID, stacked);
    }

    /**
     * @param eventID id of push
     * @return result of the deletion, -1 on failure
     */
    public static long deletePushEvent(int eventID) {
        // Not caught here. cancelPush checks for the -1 result and wraps the call in its own try.
        return PushDatabase.getInstance(null).deletePushEvent(eventID);
    }

    /**
     * Mark all stacked push events as not stacked.
     */
    public static void disablePushEvents() {
        // A stacked value of 1 selects the records PushScheduler saved when it set an alarm.
        JSONArray reservedPushList = PushSettings.getPushEvents(1);
        for (int i = 0; i < reservedPushList.length(); i++) {
            try {
                // Each record's "id" must be an Integer. A record without "id" throws
                // JSONException, which is logged and skips only that record. Only the stored flag
                // changes here; no alarm is cancelled.
                PushSettings.updatePushEvent((Integer) reservedPushList.getJSONObject(i).get("id"), false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
