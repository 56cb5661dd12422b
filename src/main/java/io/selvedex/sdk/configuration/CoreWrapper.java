package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.igaworks.v2.core.push.PushDatabase;

import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.store.DataKey;
import io.selvedex.sdk.component.ComponentLocator;
import io.selvedex.sdk.component.SdkComponents;
import io.selvedex.sdk.config.S3ConfigHandler;
import io.selvedex.sdk.config.ForegroundState;
import io.selvedex.sdk.domain.model.UserProfile;
import io.selvedex.sdk.domain.model.UserProperty;
import io.selvedex.sdk.facade.SdkApi;
import io.selvedex.sdk.facade.InitializingState;
import io.selvedex.sdk.core.ServerConfig;
import io.selvedex.sdk.event.AnalyticsEvent;
import io.selvedex.sdk.helper.DateParser;
import io.selvedex.sdk.socket.ObservableSource;
import io.selvedex.sdk.socket.PushOpenState;
import io.selvedex.sdk.socket.ActionHandler;
import io.selvedex.sdk.socket.ObserverList;
import io.selvedex.sdk.socket.MainThreadObservers;
import io.selvedex.sdk.socket.UploadScheduler;
import io.selvedex.sdk.socket.ResultNotifier;
import io.selvedex.sdk.socket.BooleanNotifier;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DfnInAppMessageFetchMode;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static io.selvedex.sdk.configuration.SelvedexController.CommandType.*;

/**
 * The class that defines static function for bridging with data stored at SDK's persistent storage
 */
public class CoreWrapper {

    /**
     * Build user property update information from given properties
     * while the number of user property keys does not exceed max keys size
     *
     * @param properties the user properties to be updated
     * @return the user property update information
     */
    public static UserProperty buildUserPropertyUpdate(final JSONObject properties) {
        // Builds the change set under the key cap. The count starts from the keys already in the
        // profile, so only the remaining room is filled. For example, with a cap of 100, 98 stored
        // keys and 5 incoming keys, only the first 2 incoming keys are kept.
        final UserProperty changes = new UserProperty();
        final UserProfile currentUserPropertyModel = getCurrentUserPropertyModel();
        final JSONObject parsedProperties = CommonUtils.parseValueWithDataType(CommonUtils.truncate(properties),
                CommonUtils.FixType.PREFIX);
        final Iterator<String> iterator = parsedProperties.keys();
        int userPropertyCount = currentUserPropertyModel.properties.size();
        while (iterator.hasNext()) {
            final String key = iterator.next();
            try {
                final S3ConfigHandler config = S3ConfigHandler.Holder.instance;
                // Every incoming key counts against the cap, even one that already exists in the
                // profile and would only overwrite it.
                if (userPropertyCount < config.propertyMaxSize) {
                    changes.set(key, parsedProperties.get(key));
                    userPropertyCount++;
                } else {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + config.propertyMaxSize, true);
                    // Once the cap is reached the loop stops, so later keys in iteration order are
                    // dropped, not skipped one by one.
                    break;
                }
            } catch (JSONException e) {
                // A key whose value cannot be read is skipped and does not use up a slot.
                AbxLog.e("updateLocalUserProperties Error: " + e.toString(), true);
            }
        }
        return changes;
    }

    /**
     * Add observer to {@link ObserverList}, which manages queue deeplink intents
     *
     * @param observer the observer whose event type is {@link String}
     */
    public static void addObserverToDeeplinkPostingObservable(final io.selvedex.sdk.component.IObserver<String> observer) {
        ObserverList.SingletonHolder.instance.observers.add(observer);
    }

    /**
     * Add observer to {@link MainThreadObservers}, which handles deferred deeplink intents
     *
     * @param observer the observer whose event type is {@link String}
     */
    public static void addObserverToDeferredDeeplinkPostingObservable(final io.selvedex.sdk.component.IObserver<String> observer) {
        MainThreadObservers.SingletonHolder.instance.observers.add(observer);
    }

    /**
     * Add observer to {@link ResultNotifier}, which handles in-app message auto fetch
     *
     * @param observer the observer whose event type is {@link Result} of {@link Empty}
     */
    public static void addObserverToInAppMessageAutoFetchObservable(final io.selvedex.sdk.component.IObserver<Result<Empty>> observer) {
        ResultNotifier.ResultNotifierHolder.INSTANCE.observers.add(observer);
    }

    /**
     * Add observer to {@link ActionHandler}, which posts in-app message click event
     *
     * @param observer the observer whose event type is {@link HashMap}
     */
    public static void addObserverToInAppMessageClickPostingObservable(final io.selvedex.sdk.component.IObserver<HashMap<String, Object>> observer) {
        ActionHandler.ActionNotifierHolder.INSTANCE.observers.add(observer);
    }

    /**
     * Add observer to {@link BooleanNotifier}, which posts monitoring os push state events
     *
     * @param observer the observer whose event type is {@link Boolean}
     */
    public static void addObserverToOsPushEnableObservable(final io.selvedex.sdk.component.IObserver<Boolean> observer) {
        BooleanNotifier.BooleanNotifierHolder.INSTANCE.observers.add(observer);
    }

    /**
     * Compare the given notification id with latest notification id list and return the result, then add given notification id to latest id list.
     *
     * <p>
     *     Call this method with new notification id to test whether it had already applied or not.
     *     If the notification id isn't stored in latest id list it is added automatically.
     * </p>
     * @param notificationId The notification id to test whether it was applied before or not
     * @return The result of testing whether given notification id is applied before or not.
     *          If it was applied before return {@code true} else return {@code false}
     */
    public static boolean checkDuplicatedNotification(int notificationId) {
        // Returns true only when the id is already in the stored list; otherwise it appends the id
        // and persists the list, so a second call with the same id returns true.
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        // Before the controller has started there is no registry, so every id is reported as new
        // and nothing is recorded.
        if (controller.dataRegistry == null) {
            return false;
        }
        JSONArray notifyIdArray = new JSONArray();
        String abx_notification_id_array = "";
        try{
            abx_notification_id_array = controller.dataRegistry.getString(DataKey.STRING_ABX_NOTIFICATION_ID, null);
        }catch(Exception e){
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: "+e.toString(),true);
            abx_notification_id_array = "";
        }

        // A missing or empty stored value starts a fresh list, so the first id seen is saved as a
        // one-element array.
        if(CommonUtils.isNullOrEmpty(abx_notification_id_array) == false) {
            try {
                notifyIdArray = new JSONArray(abx_notification_id_array);
                int previousNotificationId;
                for (int i = 0; i < notifyIdArray.length(); i++) {
                    previousNotificationId = notifyIdArray.getInt(i);

                    // A stored id of 0 never counts as a match, so notification id 0 is never
                    // reported as a duplicate.
                    if (previousNotificationId != 0 && previousNotificationId == notificationId) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                AbxLog.d("Invalid json array", true);
                AbxLog.d(Arrays.toString(e.getStackTrace()), true);
                // When the stored text cannot be parsed, the id is reported as new and the
                // unreadable list is left untouched, not overwritten.
                return false;
            }
        }

        // The list is written back only on the not-found path; a duplicate returns above without
        // touching storage.
        notifyIdArray.put(notificationId);
        SelvedexController.ControllerHolder.INSTANCE.putDataEntry(new DataEntry(DataKey.STRING_ABX_NOTIFICATION_ID,notifyIdArray.toString(),5,"com.igaworks.v2.core.push.PushController",true));
        return false;
    }

    /**
     * Request removing all action history data stored in local SQLite database
     */
    public static void clearAllActionHistoryInLocalDB() {
        SelvedexController.ControllerHolder.INSTANCE.submit(CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB);
    }

    /**
     * Request removing data that is sync with server among action history data stored in local SQLite database
     *
     * @param completion The completion event callback
     */
    public static void clearSyncedActionHistoryInLocalDB(final Completion<Result<Empty>> completion) {
        SelvedexController.ControllerHolder.INSTANCE.submit(CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB, completion);
    }

    /**
     * Clear user properties saved in local cache and server database
     */
    public static void clearUserProperties() {
        // process local cache
        final UserProfile deprecatedModel = getCurrentUserPropertyModel();
        // Every key currently cached gets an UNSET change with a null value. An empty profile
        // produces an empty change set.
        final UserProperty propertiesToClear = new UserProperty();
        for (Map.Entry<String, Object> entry : deprecatedModel.properties.entrySet()) {
            final String key = entry.getKey();
            propertiesToClear.queue.offer(new UserProperty.Operation(
                UserProperty.OperationType.UNSET, key, null
            ));
        }

        // sync to server
        SelvedexController.ControllerHolder.INSTANCE.submit(SAVE_USER_PROPERTY_WITHOUT_EVENT, propertiesToClear);
    }

    /**
     * Request deeplink handling
     *
     * @param activity The activity from which SDK is initialized
     */
    public static void deeplink(Activity activity) {
        // The deeplink is dispatched only while this returns false: either a first-open id is
        // already stored or the registry is not yet available.
        if (!isFirstOpenTriggered()) {
            SelvedexController.ControllerHolder.INSTANCE.submit(DEEPLINK, activity);
        }
    }

    /**
     * Request deeplink handling
     *
     * @param intent The intent from which SDK is initialized
     */
    public static void deeplinkWithIntent(Intent intent) {
        // Same gate as deeplink(Activity): intents are handled only after a first-open id is
        // stored, or while the registry is missing.
        if (!isFirstOpenTriggered()) {
            SelvedexController.ControllerHolder.INSTANCE.submit(DEEPLINK_WITH_INTENT, intent);
        }
    }

    /**
     * Deletion of ActionHistory specified data on the server
     *
     * @param idValue the id value of user or device
     * @param idType the idType of user or device
     * @param actionHistoryId actionHistoryId on the server
     * @param completion the completion callback invoked when the result is received.
     *                   The callback param `result` indicates success from {@link Result.Success} when succeed in deletion process
     *                   or failure from {@link Error} when failed.
     */
    public static void deleteActionHistory(final String idValue,
                                           final String idType,
                                           final long actionHistoryId,
                                           final Completion<Result<Empty>> completion) {
        SelvedexController.ControllerHolder.INSTANCE.submit(DELETE_ACTION_HISTORY, idValue, idType, actionHistoryId, completion);
    }

    /**
     * Deletion of ActionHistory all data due to specified id(user,device)
     *
     * @param idValue the id value of user or device
     * @param idType the idType of user or device
     * @param completion the completion callback invoked when the result is received.
     *                   The callback param `result` indicates success from {@link Result.Success} when succeed in deletion process
     *                   or failure from {@link Error} when failed.
     */
    public static void deleteAllActionHistory(final String idValue,
                                              final ActionHistoryIdType idType,
                                              final Completion<Result<Empty>> completion) {
        SelvedexController.ControllerHolder.INSTANCE.submit(DELETE_ALL_ACTION_HISTORY, idValue, idType, completion);
    }

    /**
     * Request removing all In-app message contents from local SQLite database
     */
    public static void deleteAllInAppMessageDBContents() {
        SelvedexController.ControllerHolder.INSTANCE.submit(DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS);
    }

    /**
     * Called by SDK's deleteUserData method
     *
     * @param appId : AppId
     * @param callSuccessOnUI : if Delete User Data Success, Call Success on UI Thread
     * @param callFailureOnUI : if Delete User Data failure, Call Failure on UI Thread
     */
    public static void deleteUserDataAndStopSDK(String appId, Runnable callSuccessOnUI, Runnable callFailureOnUI) {
        SelvedexController.ControllerHolder.INSTANCE.submit(DELETE_USER_DATA_AND_STOP_SDK, appId, callSuccessOnUI, callFailureOnUI);
    }

    /**
     * Post custom type analytics event with only event name
     *
     * @param eventName the name of event
     */
    public static void event(String eventName) {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        // The name is registered before the event is tracked. The same order is kept in every
        // event-posting method here.
        controller.logKeyValue("custom", eventName);
        // Event timestamps are passed as 0 and attributes as null for name-only events.
        controller.logEvent(new AnalyticsEvent("custom", eventName, null, 0L, 0L));
    }

    /**
     * Request fetching action history data from server
     *
     * @param idValue value of ID to request action history
     * @param idType type of ID to request action history
     * @param actionHistoryTypes list of action history types to request
     * @param completion the completion event callback
     */
    public static void fetchActionHistoryFromServer(String idValue,
                                                    ActionHistoryIdType idType,
                                                    List<String> actionHistoryTypes,
                                                    Completion<Result<List<ActionHistory>>> completion) {
        SelvedexController.ControllerHolder.INSTANCE.submit(FETCH_ACTION_HISTORY_FROM_SERVER, idValue, idType, actionHistoryTypes, completion);
    }

    /**
     * Request fetching in-app message from server
     *
     * @param completion the completion event callback
     */
    public static void fetchInAppMessage(Completion<Result<Empty>> completion) {
        SelvedexController.ControllerHolder.INSTANCE.submit(FETCH_IN_APP_MESSAGE, completion);
    }

    /**
     * Request flushing unpushed analytics event data
     *
     * @param completion the completion event callback
     */
    public static void flushAllEvents(Completion<Result<Empty>> completion) {
        SelvedexController.ControllerHolder.INSTANCE.submit(FLUSH_ALL_EVENTS, completion);
    }

    /**
     * Called by SDK's gdprForgetMe method
     */
    public static void gdprForgetMe() {
        SelvedexController.ControllerHolder.INSTANCE.submit(GDPR_FORGET_ME);
    }

    /**
     * Get argb setting for push notification
     *
     * @return argb value set for push notification
     */
    public static int getARGB(){
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        if (controller.dataRegistry == null) {
            return -1;
        }
        int argb = -1;
        try{
            // The value is stored as a long but was written from an int, so narrowing it back
            // gives the original value. -1 means no color has been set.
            argb = (int)controller.dataRegistry.getLong(DataKey.LONG_PUSH_DB_ARGB, -1L);
        }catch(Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
        }
        return argb;
    }

    /**
     * Request action history data stored in local database
     *
     * @param offset The offset of action history data to fetch
     * @param limit How many action history data to fetch
     * @param actionHistoryType The list of names of action history type to fetch
     * @param completion The completion event callback
     */
    public static void getActionHistory(int offset, int limit, List<String> actionHistoryType,
                                        Completion<Result<List<ActionHistory>>> completion) {
        SelvedexController.ControllerHolder.INSTANCE.submit(GET_ACTION_HISTORY, offset, limit, actionHistoryType, completion);
    }

    /**
     * Request to fetch all action history in local database
     *
     * @param actionHistoryType list of names to request action history
     * @param completion the completion event callback
     */
    public static void getAllActionHistory(final List<String> actionHistoryType,
                                           final Completion<Result<List<ActionHistory>>> completion) {
        SelvedexController.ControllerHolder.INSTANCE.submit(GET_ALL_ACTION_HISTORY, actionHistoryType, completion);
    }

    /**
     * Request to fetch all of in-app message module data from local SQLite database
     *
     * @param completion The completion event callback
     */
    public static void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion) {
        SelvedexController.ControllerHolder.INSTANCE.submit(GET_ALL_IN_APP_MESSAGE, completion);
    }

    /**
     * Get current user property model
     *
     * @return the current user property model
     */
    public static UserProfile getCurrentUserPropertyModel() {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        // This never returns null: before start, or on any failure, it returns an empty profile,
        // so callers may read properties directly.
        UserProfile userProperty;
        try{
            final SdkComponents components = controller.component;
            if(components == null){
                AbxLog.d("controller.getCurrentUserPropertyModel is called before controller.startcontroller", true);
                userProperty = new UserProfile(null, new HashMap<>());
                return userProperty;
            }
            // The components are cast to ComponentLocator, and that cast is within the catch.
            userProperty = ((ComponentLocator) components).userPropertySource.get().provide();
        }catch(Exception e){
            AbxLog.e(Arrays.toString(e.getStackTrace()),true);
            return new UserProfile(null, new HashMap<>());
        }
        return userProperty;
    }

    /**
     * Get deeplink url with params except selvedex standard params
     *
     * @param influenceIUri The deeplink Uri
     * @return deeplink Uri without selvedex standard params
     */
    public static Uri getDeeplinkUriExceptSelvedexParameter(final Uri influenceIUri){
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        // Returns null when the controller has not started or removal fails, not the input Uri.
        if (controller.dataRegistry == null) {
            return null;
        }
        Uri resultUri = null;
        try{
            resultUri = DateParser.stripAbxParamsFromUri(influenceIUri, controller.dataRegistry);
        }catch (Exception e){
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: "+e.toString(),true);
        }
        return resultUri;
    }

    /**
     * Get notification importance setting fot push notification
     *
     * @return notification importance set for push notification
     */
    public static int getImportance() {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        if (controller.dataRegistry == null) {
            return 0;
        }
        int importance = 0;
        try{
            importance = (int)controller.dataRegistry
                    .getLong(DataKey.LONG_PUSH_DB_IMPORTANCE, 0L);
        }catch(Exception e){
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: "+e.toString(),true);
        }
        return importance;
    }

    /**
     * Get notification channel light is on of off for push notification
     *
     * @return notification channel light is on of off for push notification
     */
    public static int getNotificationChannelLight() {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        if (controller.dataRegistry == null) {
            // With no registry, light defaults to on (1), unlike importance, priority and
            // visibility, which default to 0.
            return 1;
        }
        int light = 1;
        try{
            light = (int)controller.dataRegistry
                .getLong(DataKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_LIGHT, 1L);
        }catch(Exception e){
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: "+e.toString(),true);
        }
        return light;
    }

    /**
     * Get notification channel vibrate is on of off for push notification
     *
     * @return notification channel vibrate is on of off for push notification
     */
    public static int getNotificationChannelVibrate() {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        if (controller.dataRegistry == null) {
            // With no registry, vibrate defaults to on (1), matching the stored default.
            return 1;
        }
        int vibrate = 1;
        try{
            vibrate = (int)controller.dataRegistry
                    .getLong(DataKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE, 1L);
        }catch(Exception e){
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: "+e.toString(),true);
        }
        return vibrate;
    }

    /**
     * Get if set os push is activate or deactivate
     *
     * @return if os push setting is activate
     */
    public static boolean getOsPushEnable() {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        if (controller.dataRegistry == null) {
            return false;
        }
        boolean isPushEnableOS = false;
        try{
            isPushEnableOS = controller.dataRegistry
                    .getBoolean(DataKey.BOOLEAN_IS_PUSH_ENABLE_OS, false);
        }catch(Exception e){
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: "+e.toString(),true);
        }
        return isPushEnableOS;
    }

    /**
     * Get notification priority setting fot push notification
     *
     * @return notification priority set for push notification
     */
    public static int getPriority() {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        if (controller.dataRegistry == null) {
            return 0;
        }
        int priority = 0;
        try{
            priority = (int)controller.dataRegistry
                    .getLong(DataKey.LONG_PUSH_DB_PRIORITY, 0L);
        }catch(Exception e){
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: "+e.toString(),true);
        }
        return priority;
    }

    /**
     * Get maximum size to store different user's data property
     *
     * @return maximum size to store different user's data property
     */
    public static int getPropertyMaxSize() {
        return S3ConfigHandler.Holder.instance.propertyMaxSize;
    }

    /**
     * Get if push notification setting is activate or deactivate
     *
     * @return if push setting is activate
     */
    public static boolean getPushEnable() {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        if (controller.dataRegistry == null) {
            return false;
        }
        boolean isPushEnable = false;
        try{
            isPushEnable = controller.dataRegistry
                    .getBoolean(DataKey.BOOLEAN_IS_PUSH_ENABLE, false);
        }catch(Exception e){
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: "+e.toString(),true);
        }
        return isPushEnable;
    }

    /**
     * Get region to specify domains that will receive SDK request
     *
     * @param context the android application context
     * @return the region to specify domains that will receive SDK request
     */
    public static String getRegion (final Context context) {
        try {
            // Reads the DfnRegion manifest meta-data. A missing meta-data bundle or lookup failure
            // yields "", which setServerMode treats as non-Seoul.
            final ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle metaData = ai.metaData;
            return metaData.getString("DfnRegion");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Get the mode to specify SDK request endpoint
     *
     * @param context the android application context
     * @return mode to specify SDK request endpoint
     */
    public static int getServerMode (final Context context) {
        try {
            final ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle metaData = ai.metaData;
            // Bundle.getInt returns 0 for an absent key, and failures also return 0, so an app
            // without this entry always gets the live endpoints.
            return metaData.getInt("SelvedexServerMode");
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Get if the pop up is explicitly blocked
     *
     * @return if pop up is explicitly blocked
     */
    public static boolean getStopPopUpFlag(){
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        if (controller.dataRegistry == null) {
            return false;
        }
        long stopFlag = -1L;
        try{
            stopFlag = controller.dataRegistry.getLong(DataKey.LONG_POP_UP_STOP_FLAG, -1L);
        }catch(Exception e){
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: "+e.toString(),true);
        }
        // Only an explicit 1 counts as blocked. The default of -1 and a stored 0 both mean not
        // blocked.
        return (stopFlag == 1);
    }

    /**
     * Get if popup use stacking feature
     *
     * @return if popup use stacking feature
     */
    public static boolean getUseStacking() {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        if (controller.dataRegistry == null) {
            return false;
        }
        long useStacking = 0L;

        try{
            useStacking = controller.dataRegistry
                    .getLong(DataKey.LONG_PUSH_DB_USE_STACKING, 0L);
        }catch(Exception e){
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: "+e.toString(),true);
        }
        // Only a stored 1 enables stacking; any other value, including the default, disables it.
        return (useStacking == 1);
    }

    /**
     * Get if popup use title for stacking feature
     *
     * @return if popup use title for stacking feature
     */
    public static boolean getUseTitleforStacking() {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        if (controller.dataRegistry == null) {
            return false;
        }
        long use_title_for_stacking = 0L;

        try{
            use_title_for_stacking = controller.dataRegistry
                    .getLong(DataKey.LONG_PUSH_DB_USE_TITLE_FOR_STACKING, 0L);
        }catch(Exception e){
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: "+e.toString(),true);
        }
        // Only a stored 1 enables titles for stacking.
        return (use_title_for_stacking == 1);
    }

    /**
     * Get notification visibility setting fot push notification
     *
     * @return notification visibility set for push notification
     */
    public static int getVisibility() {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        if (controller.dataRegistry == null) {
            return 0;
        }
        int visibility = 0;
        try{
            visibility = (int)controller.dataRegistry.getLong(DataKey.LONG_PUSH_DB_VISIBILITY, 0L);
        }catch(Exception e){
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: "+e.toString(),true);
        }
        return visibility;
    }

    /**
     * Get if the app is in foreground
     *
     * @return if the app is in foreground
     */
    public static boolean inForeground() {
        return ForegroundState.Holder.INSTANCE.inForeground.get();
    }

    /**
     * Call SelvedexController's method to initialize SDK
     *
     * @param context the android application context
     * @param appId the app id of selvedex sdk
     * @param appSecret the app secret key of selvedex sdk
     */
    public static void initialize(final Context context, final String appId, final String appSecret){
        SelvedexController.ControllerHolder.INSTANCE.initialize(context, appId, appSecret);
    }

    /**
     * Request inserting push data
     *
     * @param pushData The data received from push receiver
     */
    public static void insertPushData(String pushData) {
        SelvedexController.ControllerHolder.INSTANCE.submit(INSERT_PUSH_DATA, pushData);
    }

    /**
     * Get if selvedex sdk is disabled
     *
     * @return if selvedex sdk is disabled
     */
    public static boolean isSelvedexDisabled() {
        try {
            final SelvedexController c = SelvedexController.ControllerHolder.INSTANCE;
            // Any failure, including a missing registry, is reported as not disabled.
            return DateParser.checkSdkDisabled(c.dataRegistry, c::forgetMe);
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return false;
        }
    }

    /**
     * Get if first open is already triggered
     *
     * @return if first open is already triggered
     */
    public static boolean isFirstOpenTriggered() {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        if (controller.dataRegistry == null) {
            return false;
        }
        boolean isFirstOpen = false;
        try{
            // This is true when no first-open id has been stored yet, and false once one exists. A
            // registry that is missing or throws also gives false.
            isFirstOpen = controller.dataRegistry.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null) == null;
        }catch(Exception e){
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: "+e.toString(),true);
        }
        return isFirstOpen;
    }

    /**
     * Get if in-app message fetch mode is user id based
     *
     * @return if in-app message fetch mode is user id based
     */
    public static boolean isInAppMessageUserFetchMode() {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        // When the registry is absent, or the stored mode is not the user-id mode (stored default
        // -1), this returns false.
        return ObservableSource.toResult(controller::getDataRegistry)
                .map(registry -> registry.getInt(DataKey.INT_IN_APP_MESSAGE_FETCH_MODE_VALUE, -1))
                .map(DfnInAppMessageFetchMode::fromInteger)
                .map(DfnInAppMessageFetchMode.USER_ID::equals)
                .orElseGet(() -> Boolean.FALSE);
    }

    /**
     * check Login Id exist in current user property
     *
     * @param uid the userID
     * @return if UID exist
     */
    public static boolean isLoginIdExist(String uid){

        // Stored profile values carry a type prefix, so the id is compared in its prefixed form,
        // "string:" plus uid. Only the user_id key is checked.
        UserProfile currentUserProperty = getCurrentUserPropertyModel();
        String objectsType = "string:";
        String key = "user_id";
        String user_id = objectsType + uid;

        Iterator<Map.Entry<String, Object>> iterator = currentUserProperty.properties.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            String getkey = entry.getKey();
            Object getvalue = entry.getValue();
            if (key.equals(getkey)) {
                if(user_id.equals(getvalue)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Call SelvedexController's method when an {@link android.app.Activity} is destroyed
     *
     * <p>
     *     Do release job that should release reference modules holding {@link android.app.Activity} and {@code context}
     * </p>
     *
     * @param activity the activity to be destroyed
     */
    public static void onDestroy(final Activity activity) {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        // Without a core, nothing holds the activity, so there is nothing to release.
        if (controller.eventLogger != null) {
            // Detach comes before release for the same activity.
            controller.eventLogger.clearCurrentActivity(activity);
            controller.eventLogger.dismissInAppMessage(activity);
        }
    };

    /**
     * Call SelvedexController's method when an {@link android.app.Activity} is paused
     */
    public static void onPause() {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;

        // Foreground is cleared before ON_PAUSE is dispatched, so the pause handling already sees
        // the app as backgrounded.
        ForegroundState.Holder.INSTANCE.inForeground.getAndSet(false);
        controller.submit(ON_PAUSE);
    }

    /**
     * Call SelvedexController's method when an {@link android.app.Activity} is resumed
     *
     * @param activity the activity to be resumed
     */
    public static void onResume(Activity activity){
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        controller.onResume(activity);
    }

    /**
     * Open in-app message with given uniqueId.
     * Call in-app message's open log API to server.
     * Exposes in-app message to currently focused activity.
     *
     * @param uniqueId The unique id to specify in-app message to open.
     * @param completion The completion event callback
     */
    public static void openInAppMessage(String uniqueId, Completion<Result<Empty>> completion) {
        final SdkApi sdkApi = SelvedexController.ControllerHolder.INSTANCE.abxContext;
        // Before a successful start there is no API object, so the completion receives an error
        // instead of the call.
        if (sdkApi != null) {
            sdkApi.openInAppMessage(uniqueId, completion);
        } else {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("openInAppMessage called before selvedex sdk init"));
        }
    }

    /**
     * Generate abx type analytics event
     *
     * @param eventName The name of the generating event
     */
    public static void postAbxEvent(String eventName) {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;

        controller.logKeyValue("abx", eventName);
        controller.logEvent(new AnalyticsEvent("abx", eventName, null, 0L, 0L));
    }

    /**
     * Generate abx type analytics event
     *
     * @param eventName The name of the generating event
     * @param eventAttrList The list of event attributes of event
     */
    public static void postSameAbxEvent(String eventName, List<JSONObject> eventAttrList) {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;

        controller.logKeyValue("abx", eventName);

        // Only the name is tracked here; the attribute list is handed to the paging action and not
        // tracked directly.
        controller.submit(LOG_SAME_EVENT_WITH_PAGING, eventName, eventAttrList);
    };

    /**
     * Track open push intent value to analytics service
     *
     * @param pushIntent The push intent received from push message click
     */
    public static void pushEventTracking(final JSONObject pushIntent) {
        // Once the SDK is initialized, open_push is tracked right away with type-prefixed
        // attributes. Before that, the data is parked for later.
        if (ForegroundState.Holder.INSTANCE.isInitialized.get()) {
            final AnalyticsEvent event = new AnalyticsEvent(
                "abx",
                "open_push",
                CommonUtils.getMapFromJSONObject(CommonUtils.parseValueWithDataType(pushIntent, CommonUtils.FixType.PREFIX)), 0L, 0L);

            final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
            controller.logKeyValue(event.group, event.eventName);
            controller.logEvent(event);
        } else {
            // keep the push data until the SDK is ready to track it
            final PushOpenState pushOpenState = PushOpenState.FlagStoreHolder.INSTANCE;
            // Only one pending open is kept; a later push before initialization overwrites the
            // earlier data.
            pushOpenState.initialized.getAndSet(true);
            // The parked data is stored without the type-prefix parsing applied on the tracked
            // path.
            pushOpenState.data = CommonUtils.getMapFromJSONObject(pushIntent);
        }

    }

    /**
     * Restart SDK with given appId and callback runnables
     *
     * @param appId the appId to restart sdk
     * @param callSuccessOnUI the callback that runs when restarting sdk is succeeded
     * @param callFailureOnUI the callback that runs when restarting sdk is failed
     */
    public static void restartSDK(String appId, final Runnable callSuccessOnUI, final Runnable callFailureOnUI) {
        SelvedexController.ControllerHolder.INSTANCE.submit(RESTART_SDK, appId, callSuccessOnUI, callFailureOnUI);
    }

    /**
     * Run task in sequential order in background thread
     *
     * @param task The task to be run
     */
    public static void runInBackGroundInOrder(Runnable task) {
        SelvedexController.ControllerHolder.INSTANCE.submit(RUN_IN_BACKGROUND_IN_ORDER, task);
    }

    /**
     * Run task in concurrent order in background thread
     *
     * @param task The task to be run
     */
    public static void runInBackGroundWithoutOrder(Runnable task) {
        SelvedexController.ControllerHolder.INSTANCE.submit(RUN_IN_BACKGROUND_WITHOUT_ORDER, task);
    }

    /**
     * Store customer insight data to local property and add "abxwalterci_" prefix
     *
     * @param properties the user property to be updated
     */
    public static void saveCi(final JSONObject properties) {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;

        // Build update information
        final UserProperty changes = new UserProperty();
        final UserProfile currentUserPropertyModel = getCurrentUserPropertyModel();
        final JSONObject parsedProperties = CommonUtils.parseValueWithDataType(CommonUtils.truncate(properties),
                CommonUtils.FixType.PREFIX);
        final Iterator<String> iterator = parsedProperties.keys();
        int userPropertyCount = currentUserPropertyModel.properties.size();
        while (iterator.hasNext()) {
            final String key = iterator.next();
            try {
                final S3ConfigHandler config = S3ConfigHandler.Holder.instance;
                if (userPropertyCount < config.propertyMaxSize) {
                    // Stored keys get the abxwalterci_ prefix, but the cap is counted the same way
                    // as in buildUserPropertyUpdate.
                    changes.set("abxwalterci_" + key, parsedProperties.get(key));
                    userPropertyCount++;
                } else {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + config.propertyMaxSize, true);
                    break;
                }
            } catch (JSONException e) {
                AbxLog.e("updateLocalUserProperties Error: " + e.toString(), true);
            }
        }

        // action에 적재
        controller.submit(SAVE_USER_PROPERTY, changes);
    }

    /**
     * Update local user property with given updated user properties if user property keys do not exceed max keys size
     *
     * @param properties the user properties to be updated
     */
    public static void saveUserProperty(final JSONObject properties) {
        // Build update information
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        final UserProperty changes = buildUserPropertyUpdate(properties);

        controller.submit(SAVE_USER_PROPERTY, changes);
    }

    /**
     * Update local user property with given updated user properties if user property keys do not exceed max keys size
     * but do not dispatch {@code SAVE_USER_PROPERTY} action.
     *
     * @param properties the user properties to be updated
     */
    public static void saveUserPropertyWithoutEvent(final JSONObject properties) {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;

        // Build update information
        final UserProperty changes = buildUserPropertyUpdate(properties);

        controller.submit(SAVE_USER_PROPERTY_WITHOUT_EVENT, changes);
    }

    /**
     * @deprecated This feature does not implemented. Not doing anything
     */
    public static void setAppScanEnable(boolean isAppScan) {
        // This only logs; the flag is ignored.
        AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
    }

    /**
     * Set the number of events to be sent as a group
     *
     * @param cntInterval the number of events
     */
    public static void setCountInterval(final int cntInterval) {
        UploadScheduler instance = UploadScheduler.UploadSchedulerHolder.INSTANCE;
        // Only the field changes; the count takes effect wherever the scheduler next reads it.
        instance.batchSize = cntInterval;
        AbxLog.v("set EventUploadCountInterval : " + cntInterval, true);
    }

    /**
     * Save location listening permission flag to DataService
     *
     * @param enable the flag indicating {@code setEnableLocationListening} has been called
     */
    public static void setEnableLocationListening(final Boolean enable) {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;

        // Saves the flag as given, including a null Boolean.
        controller.putDataEntry(
            new DataEntry(DataKey.BOOLEAN_LOCATION_PERMISSION_GRANTED, enable,
                5, "com.igaworks.v2.core.SelveDexRm", true));
    }

    /**
     * Set In-app message fetch mode of selvedex
     *
     * @param fetchMode The mode of In-app message fetching
     */
    public static void setInAppMessageFetchMode(final DfnInAppMessageFetchMode fetchMode) {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        // When no registry is present, the mode is silently not saved.
        ObservableSource.toResult(controller::getDataRegistry)
                .ifPresent(registry -> {
                    registry.putEntry(new DataEntry(
                            DataKey.INT_IN_APP_MESSAGE_FETCH_MODE_VALUE, fetchMode.getValue(),
                            5, "com.igaworks.v2.core.SelveDexRm", true
                    ));
                });
    }

    /**
     * Set token save key for In-app message
     *
     * @param token The token received by sending register id for In-app message
     */
    public static void setInAppMessageToken(final String token) {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        // When no registry is present, the token is silently not saved.
        ObservableSource.toResult(controller::getDataRegistry)
                .ifPresent(registry -> {
                    registry.putEntry(new DataEntry(
                            DataKey.STRING_IN_APP_MESSAGE_TOKEN, token,
                            5, "com.igaworks.v2.core.SelveDexRm", true
                    ));
                });
    }

    /**
     * Save location data to sdk data store
     *
     * @param lat latitude value of location
     * @param lng longitude value of location
     */
    public static void setLocation(double lat, double lng) {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;

        // save lwid
        controller.putDataEntry(
            new DataEntry(DataKey.STRING_LOCATION_LWID, UUID.randomUUID().toString(),
                5, "com.igaworks.v2.core.SelveDexRm", true));

        // save latitude
        controller.putDataEntry(
            new DataEntry(DataKey.DOUBLE_LOCATION_LAT, lat,
                5, "com.igaworks.v2.core.SelveDexRm", true));

        // save longitude
        controller.putDataEntry(
            new DataEntry(DataKey.DOUBLE_LOCATION_LNG, lng,
                5, "com.igaworks.v2.core.SelveDexRm", true));
    }

    /**
     * Set notification channel information for push notification
     *
     * @param channelName the name of notification channel
     * @param channelDesc the description of notification channel
     * @param importance the importance of notification channel
     * @param enableVibrate the flag that shows enabling vibration
     */
    public static void setNotificationChannel(String channelName, String channelDesc, int importance, boolean hasLight){
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;

        controller.putDataEntry(
            new DataEntry(DataKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME, channelName,
                5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));

        controller.putDataEntry(
            new DataEntry(DataKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION, channelDesc,
                5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));

        controller.putDataEntry(
            new DataEntry(DataKey.LONG_PUSH_DB_IMPORTANCE,(long)importance,
                5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));

        // Booleans are stored as 1/0 longs; the channel getters treat 1 as on.
        controller.putDataEntry(
            new DataEntry(DataKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_LIGHT,(hasLight == true) ? 1L : 0L,
                5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
    }


    /**
     * Set notification priority and visibility for push notification
     *
     * @param priority the priority of push notification
     * @param visibility the visibility of push notification
     */
    public static void setNotificationOption(int priority, int visibility){
        try {
            final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;

            controller.putDataEntry(
                new DataEntry(DataKey.LONG_PUSH_DB_PRIORITY, (long) priority,
                    5,"com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));

            controller.putDataEntry(
                new DataEntry(DataKey.LONG_PUSH_DB_VISIBILITY, (long) visibility,
                    5,"com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
        } catch (Exception e) {
            AbxLog.d("ERROR :: can't set push properties "+e.toString(), true);
        }
    }

    /**
     * Set information for push notification icon, large_icon, argb
     *
     * @param small_icon_name the name of small icon for push notification
     * @param large_icon_name the name of large icon for push notification
     * @param argb the argb of notification channel
     */
    public static void setPushIconStyle(String small_icon_name, String large_icon_name, int argb){
        try {
            final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;

            controller.putDataEntry(
                new DataEntry(DataKey.STRING_PUSH_DB_SMALL_ICON_NAME, small_icon_name,
                    5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));

            controller.putDataEntry(
                new DataEntry(DataKey.STRING_PUSH_DB_LARGE_ICON_NAME, large_icon_name,
                    5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));

            // -1 is the "no color" value that getARGB returns by default, so it is never written.
            // Passing -1 keeps any color saved earlier.
            if(argb != -1){
                controller.putDataEntry(
                    new DataEntry(DataKey.LONG_PUSH_DB_ARGB, (long)argb,
                        5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            }
        } catch (Exception e) {
            AbxLog.d("ERROR :: can't set push properties "+e.toString(), true);
        }
    }

    /**
     * Set user's push registration id to selvedex sdk
     *
     * @param regId the push registration id to be saved
     */
    public static void setRegistrationID(String regId) {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        controller.putDataEntry(
            new DataEntry(DataKey.STRING_REGISTRATION_ID, regId,
                5, "com.igaworks.v2.core.push.PushController", true));

        // Registering an id also emits a set_push event, after the id is saved.
        AnalyticsEvent event = new AnalyticsEvent("abx", "set_push",null, 0L, 0L);
        controller.logKeyValue(event.group, event.eventName);
        controller.logEvent(event);
    }

    /**
     * Set the server to which SDK will send request
     * @param context the android application context
     */
    public static void setServerMode (final Context context) {
        final int mode = getServerMode(context);

        final String region = getRegion(context);
        final List<String> undefinedList = ServerConfig.allUrls;
        final boolean isSeoul = "ap1".equals(region);
        // Mode 1 selects dev hosts, mode 2 selects stage hosts, and any other value, including 0,
        // selects live hosts. Within each mode, region "ap1" picks the Seoul host set.
        if (mode == 1) {
            ServerConfig.eventUrl = isSeoul ? "https://ap1.event-qa.tracking.example" : "https://ap2.event-qa.tracking.example";
            ServerConfig.iamUrl = isSeoul ? "http://iam-api-dev.ap1.gf.tracking.example/api/v6/inappmessage/campaigns/get"
                    : "http://iam-api-dev.ap2.gf.tracking.example/api/v6/inappmessage/campaigns/get";
            ServerConfig.gdprUrl = isSeoul ? "https://gdpr-qa.tracking.example" : "https://gdpr-qa.analytics-sdk.example";
            ServerConfig.webApiUrl = isSeoul ? "https://web-api-dev.ap1.gf.tracking.example"
                    : "https://web-api-dev.ap2.gf.tracking.example";
            ServerConfig.eventUrlFull = ServerConfig.eventUrl + ServerConfig.eventPath;
            ServerConfig.configUrl = "https://static.analytics-sdk.example/dev/sdk.config/%s/config.json";
            AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_DEV_SERVER" + (isSeoul ? "_SEOUL" : ""), true);
        } else if (mode == 2) {
            ServerConfig.eventUrl = isSeoul ? "https://ap1.event-stage.tracking.example" : "https://ap2.event-stage.tracking.example";
            ServerConfig.iamUrl = isSeoul ? "https://iam-api.ap1.gf.tracking.example/api/v6/inappmessage/campaigns/get"
                    : "https://iam-api.gf.analytics-sdk.example/api/v6/inappmessage/campaigns/get";
            ServerConfig.gdprUrl = isSeoul ? "https://gdpr.tracking.example" : "https://gdpr.analytics-sdk.example";
            ServerConfig.webApiUrl = isSeoul ? "https://web-api.ap1.gf.tracking.example" : "https://web-api.ap2.gf.tracking.example";
            ServerConfig.configUrl = "https://static.analytics-sdk.example/prod/sdk.config/%s/config.json";
            AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_STAGE_SERVER" + (isSeoul ? "_SEOUL" : ""), true);
        } else {
            ServerConfig.eventUrl = isSeoul ? "https://ap1.event.tracking.example" : "https://ap2.event.tracking.example";
            ServerConfig.iamUrl = isSeoul ? "https://iam-api.ap1.gf.tracking.example/api/v6/inappmessage/campaigns/get"
                    : "https://iam-api.gf.analytics-sdk.example/api/v6/inappmessage/campaigns/get";
            ServerConfig.gdprUrl = isSeoul ? "https://gdpr.tracking.example" : "https://gdpr.analytics-sdk.example";
            ServerConfig.webApiUrl = isSeoul ? "https://web-api.ap1.gf.tracking.example" : "https://web-api.ap2.gf.tracking.example";
            ServerConfig.configUrl = "https://static.analytics-sdk.example/prod/sdk.config/%s/config.json";
            if (isSeoul) AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_LIVE_SERVER_SEOUL", true);
        }

        // A server set for the run takes the place of every host.
        ServerConfig.eventUrl = ServerConfig.onServer(ServerConfig.eventUrl);
        ServerConfig.iamUrl = ServerConfig.onServer(ServerConfig.iamUrl);
        ServerConfig.gdprUrl = ServerConfig.onServer(ServerConfig.gdprUrl);
        ServerConfig.webApiUrl = ServerConfig.onServer(ServerConfig.webApiUrl);
        ServerConfig.configUrl = ServerConfig.onServer(ServerConfig.configUrl);

        // The derived URLs below are built from eventUrl, gdprUrl and webApiUrl, so they must stay
        // after the branch that sets those bases. For example, the bulk URL becomes the event base
        // plus "/api/v6/event/bulk/%s", with %s filled in later.
        ServerConfig.gdprRequestUrl = ServerConfig.gdprUrl + "/api/opengdpr_requests";
        ServerConfig.bulkEventUrl = ServerConfig.eventUrl + "/api/v6/event/bulk/%s";
        ServerConfig.deferredDeeplinkUrl = ServerConfig.eventUrl + "/api/v6/deferred-deeplink/%s";
        ServerConfig.drworksUrl = ServerConfig.eventUrl + "/api/v6/drworks/%s";
        ServerConfig.actionHistoryListUrl = ServerConfig.webApiUrl + "/api/v6/ActionHistory/List";
        ServerConfig.actionHistoryDeviceUrl = ServerConfig.webApiUrl + "/api/v6/actionhistory/%s/device/%s";
        ServerConfig.actionHistoryUserUrl = ServerConfig.webApiUrl + "/api/v6/actionhistory/%s/user/%s";
        // This is recomputed for every mode, including stage, where the branch does not set it.
        ServerConfig.eventUrlFull = ServerConfig.eventUrl + ServerConfig.eventPath;
    }

    /**
     * Set user additional setting to use stacking feature for popup
     * @param useStacking if use stacking feature
     * @param use_title_for_stacking if use title for stacking feature
     * @param stacking_content_title content title
     * @param stacking_content_text content text
     * @param stacking_big_content_title big content title
     * @param stacking_big_content_summary_text big content summary text
     */
    public static void setStackingNotificationOption(boolean useStacking, boolean use_title_for_stacking,
                                                     String stacking_content_title, String stacking_content_text,
                                                     String stacking_big_content_title, String stacking_big_content_summary_text){
        try{
            final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;

            controller.putDataEntry(
                new DataEntry(DataKey.LONG_PUSH_DB_USE_STACKING, (useStacking ? 1L : 0L),
                    5,"com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));

            controller.putDataEntry(
                new DataEntry(DataKey.LONG_PUSH_DB_USE_TITLE_FOR_STACKING, (use_title_for_stacking ? 1L : 0L),
                    5,"com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            controller.putDataEntry(new DataEntry(DataKey.STRING_PUSH_DB_STACKING_CONTENT_TITLE, stacking_content_title,
                    5,"com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            controller.putDataEntry(new DataEntry(DataKey.STRING_PUSH_DB_STACKING_CONTENT_TEXT, stacking_content_text,
                    5,"com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            controller.putDataEntry(new DataEntry(DataKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE, stacking_big_content_title,
                    5,"com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            controller.putDataEntry(new DataEntry(DataKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT, stacking_big_content_summary_text,
                    5,"com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
        }catch(Exception e){
            AbxLog.d("ERROR :: can't set stacking option properties "+e.toString(), true);
        }
    }

    /**
     * Set if to explicitly blocking pop up for user
     *
     * @param needToBlockForPopUpNotification if to explicitly blocking pop up for user
     */
    public static void setStopPopUpFlag(boolean needToBlockForPopUpNotification){
        // Both branches write the flag, so turning it off stores 0 explicitly and does not leave
        // an old 1 in place.
        if(needToBlockForPopUpNotification){
            final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
            controller.putDataEntry(
                new DataEntry(DataKey.LONG_POP_UP_STOP_FLAG, 1L,
                    5,"com.igaworks.v2.core.push.popup.AbxPopUpCommonDAO", true));
        }else{
            final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
            controller.putDataEntry(
                new DataEntry(DataKey.LONG_POP_UP_STOP_FLAG, 0L,
                    5,"com.igaworks.v2.core.push.popup.AbxPopUpCommonDAO", true));
        }
    }

    /**
     * Set the time interval for uploading events
     *
     * @param timeInterval the time interval for uploading events, in seconds
     */
    public static void setTimeInterval(final int timeInterval) {
        UploadScheduler instance = UploadScheduler.UploadSchedulerHolder.INSTANCE;
        instance.uploadIntervalMillis = timeInterval * 1000;
        // cancel the running upload timer before starting it again with the new interval
        synchronized (instance) {
            Timer timer = instance.timer;
            if (timer != null) {
                timer.cancel();
                instance.timer = null;
            }
        }
        // startTimer runs outside the lock, after the old timer is cleared.
        instance.startTimer();

        AbxLog.v("set EventUploadTimeInterval : " + timeInterval, true);
    }

    /**
     * Call SelvedexController's method to start it's stateful session
     *
     * @param context the android application context
     */
    public static void startController(final Context context) {
        // Every call builds a fresh locator, executor and pending queues, so a second start
        // replaces the previous controller state.
        final ComponentLocator locator = new ComponentLocator();
        locator.context = context;
        PushDatabase.createInstance(context, null);

        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;

        controller.component = locator;
        controller.settings = locator.provideLogger();
        controller.executor = Executors.newSingleThreadExecutor();
        controller.commandQueue = new ConcurrentLinkedQueue<>();
        controller.resumeQueue = new ConcurrentLinkedQueue<>();

        try {
            // The registry must exist before setupDataRegistry runs and before the core is
            // created, which is why these steps come in this order.
            controller.dataRegistry = ((ComponentLocator) controller.component).provideDataRegistry();

            controller.registerObservers();

            controller.eventLogger = locator.provideSdkCore();
            controller.abxContext = new InitializingState(controller.component, controller.eventLogger);
        } catch (SdkComponents.StartException e) {
            controller.settings.error(e.toString());
            controller.disableSDK("Cannot start controller.");
        }
    }

    /**
     * Call SelvedexController's method to stop it's stateful session
     */
    public static void stopController() {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;

        // Each piece is stopped only if it was created, so this may be called before
        // startController.
        if (controller.executor != null) {
            controller.executor.shutdown();
        }

        if (controller.eventLogger != null) {
            controller.eventLogger.shutdown();
        }
    }

    /**
     * Update os push state whether it is enabled for user
     *
     * @param enable the state to be updated whether os push is enabled
     */
    public static void updateOsPushEnable(final boolean enable) {
        SelvedexController controller;
        try {
            controller = SelvedexController.ControllerHolder.INSTANCE;
            // This writes straight to the registry. If the registry is missing, the exception is
            // caught and the method returns before the set_push event, so no event is sent without
            // a stored state.
            controller.dataRegistry.putEntry(
                new DataEntry(DataKey.BOOLEAN_IS_PUSH_ENABLE_OS, enable,
                    5, "com.igaworks.v2.core.push.PushController", true));
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: "+e.toString(),true);
            return;
        }

        for (io.selvedex.sdk.component.IObserver<Boolean> observer : BooleanNotifier.BooleanNotifierHolder.INSTANCE.observers) {
            observer.update(enable);
        }
        AnalyticsEvent event = new AnalyticsEvent("abx", "set_push",null, 0L, 0L);
        controller.logKeyValue(event.group, event.eventName);
        controller.logEvent(event);
        AbxLog.d("CoreWrapper.updateOsPushEnable is called", true);
    }

    /**
     * Update the push notification state whether it is enabled for user
     *
     * @param enable the state to be updated whether push notification is enabled
     */
    public static void updatePushEnable(final boolean enable) {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;

        // Unlike the OS variant, this goes through saveEntry and always tracks set_push
        // afterwards.
        controller.putDataEntry(
            new DataEntry(DataKey.BOOLEAN_IS_PUSH_ENABLE, enable,
                5, "com.igaworks.v2.core.push.PushController", true));

        AnalyticsEvent event = new AnalyticsEvent("abx", "set_push",null, 0L, 0L);
        controller.logKeyValue(event.group, event.eventName);
        controller.logEvent(event);
    }

    public static String getLargeiconName(){
        String large_icon = "";
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        if (controller.dataRegistry == null) {
            return large_icon;
        }
        try{
            // Returns "" only when the registry is missing or throws. An unset key returns null,
            // which is logged.
            large_icon = controller.dataRegistry.getString(DataKey.STRING_PUSH_DB_LARGE_ICON_NAME,null);
        }catch(Exception e){
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: "+e.toString(),true);
            return large_icon;
        }
        if(large_icon == null)
            AbxLog.d("ERROR :: can't get large_icon_value",true);

        return large_icon;
    }

    /**
     * Get notification channel description setting for push notification
     *
     * @return notification channel description setting for push notification
     */
    public static String getNotificationChannelDescription(){
        String channelDesc = "";
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        if (controller.dataRegistry == null) {
            return channelDesc;
        }
        try{
            // An unset key yields null rather than the "" used when the registry is missing.
            channelDesc = controller.dataRegistry.getString(DataKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION, null);
        }catch(Exception e){
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: "+e.toString(),true);
        }
        return channelDesc;
    }

    /**
     * Get notification channel name setting for push notification
     *
     * @return notification channel name setting for push notification
     */
    public static String getNotificationChannelName(){
        String channelName = ""; // default
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        if (controller.dataRegistry == null) {
            return channelName;
        }
        try{
            channelName = controller.dataRegistry.getString(DataKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME, null);
        }catch(Exception e){
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: "+e.toString(),true);
        }
        return channelName;
    }

    /**
     * Find user's push registration id
     *
     * @return registration id value of user
     */
    public static String getRegistrationID() {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        if (controller.dataRegistry == null) {
            return "";
        }
        String registrationId = "";
        try{
            // An unset id yields null; "" is returned only when the registry is missing.
            registrationId = controller.dataRegistry.getString(DataKey.STRING_REGISTRATION_ID, null);
        }catch(Exception e){
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: "+e.toString(),true);
        }
        return registrationId;
    }

    public static String getSmallIconName(){
        String small_icon = "";
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        if (controller.dataRegistry == null) {
            return small_icon;
        }
        try{
            // Returns "" when the registry is missing or throws. An unset key returns null and is
            // logged.
            small_icon = controller.dataRegistry.getString(DataKey.STRING_PUSH_DB_SMALL_ICON_NAME, null);
        }catch(Exception e){
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: "+e.toString(),true);
            return "";
        }
        if(small_icon == null)
            AbxLog.d("ERROR :: can't get small_icon_value",true);
        return small_icon;
    }

    /**
     * Get padding summary text value of big content for stacking feature in for popup
     *
     * @return padding summary text value of big content for stacking feature in for popup
     */
    public static String getStackingBigContentSummaryText() {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        if (controller.dataRegistry == null) {
            return "";
        }
        String summaryText = "";
        try {
            // An unset value returns null; "" is returned only without a registry.
            summaryText = controller.dataRegistry.getString(DataKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT, null);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
        }
        return summaryText;
    }

    /**
     * Get padding title value of big content for stacking feature in for popup
     *
     * @return padding title value of big content for stacking feature in for popup
     */
    public static String getStackingBigContentTitle() {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        if (controller.dataRegistry == null) {
            return "";
        }
        String title = "";
        try {
            title = controller.dataRegistry.getString(DataKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE, null);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
        }
        return title;
    }

    /**
     * Get padding content text value of big content for stacking feature in for popup
     *
     * @return padding content text value of big content for stacking feature in for popup
     */
    public static String getStackingContentText() {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        if (controller.dataRegistry == null) {
            return "";
        }
        String contentText = "";
        try {
            contentText = controller.dataRegistry.getString(DataKey.STRING_PUSH_DB_STACKING_CONTENT_TEXT, null);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
        }
        return contentText;
    }

    /**
     * Get padding content title value of big content for stacking feature in for popup
     *
     * @return padding content title value of big content for stacking feature in for popup
     */
    public static String getStackingContentTitle() {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        if (controller.dataRegistry == null) {
            return "";
        }
        String contentTitle = "";
        try {
            contentTitle = controller.dataRegistry.getString(DataKey.STRING_PUSH_DB_STACKING_CONTENT_TITLE, null);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
        }
        return contentTitle;
    }

    /**
     * Generate custom type analytics event
     *
     * @param eventName The name of the generating event
     * @param eventAttr The attribute of the generating event
     */
    public static void event(String eventName, JSONObject eventAttr) {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        controller.logKeyValue("custom", eventName);
        controller.logEvent(new AnalyticsEvent("custom", eventName, CommonUtils.getMapFromJSONObject(eventAttr), 0L, 0L));
    }

    /**
     * Generate abx type analytics event
     *
     * @param eventName The name of the generating event
     * @param eventAttr The attribute of the generating event
     */
    public static void postAbxEvent(String eventName, JSONObject eventAttr) {
        final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
        controller.logKeyValue("abx", eventName);
        controller.logEvent(new AnalyticsEvent("abx", eventName, CommonUtils.getMapFromJSONObject(eventAttr), 0L, 0L));
    }

    /**
     * Return selvedex sdk version
     *
     * @return selvedex sdk version
     */
    public static String getSDKVersion() {
        return "2.3.1.2";
    }
}
