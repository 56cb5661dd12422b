/*
 * Routes the SDK's public API calls to an SdkCore and reacts to session, deeplink and timer
 * callbacks obtained from SdkComponents. The constructor subscribes this facade as an observer of
 * the app session, the deeplink handler and the daily-first-open generator, uploads device info
 * when a network is connected, and runs the startup task. onResume drives handleSessionStart,
 * which picks the open event that starts a session (first_open, basic_open, deeplink_open or
 * push_open) and, before any first open is recorded, migrates V1 storage and events. onPause
 * schedules the session end and sends pending events. Foreground status is shared through
 * ForegroundState.Holder.INSTANCE, and pending push-open data through PushOpenState.
 */
package io.selvedex.sdk.facade;

import static io.selvedex.sdk.store.DataKey.BOOLEAN_IS_MIGRATED;
import static io.selvedex.sdk.store.DataKey.BOOLEAN_IS_PUSH_ENABLE;
import static io.selvedex.sdk.store.DataKey.BOOLEAN_IS_PUSH_ENABLE_OS;
import static io.selvedex.sdk.store.DataKey.STRING_ADID;
import static io.selvedex.sdk.store.DataKey.STRING_APPKEY;
import static io.selvedex.sdk.store.DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE;
import static io.selvedex.sdk.store.DataKey.STRING_LAST_DEEPLINK_ID;
import static io.selvedex.sdk.store.DataKey.STRING_LAST_FIRSTOPEN_ID;
import static io.selvedex.sdk.store.DataKey.STRING_LAST_OPEN_ID;
import static io.selvedex.sdk.store.DataKey.STRING_REGISTRATION_ID;
import static io.selvedex.sdk.store.DataKey.STRING_USER_SNAPSHOT_ID;
import static io.selvedex.sdk.store.DataKey.STRING_UUID;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.android.installreferrer.api.InstallReferrerClient;

import io.selvedex.sdk.socket.ObservableSource;
import io.selvedex.sdk.socket.EventDbHelper;
import io.selvedex.sdk.socket.LegacyMigrator;
import io.selvedex.sdk.socket.InstallReferrerListener;
import io.selvedex.sdk.socket.InstallReferrerData;
import io.selvedex.sdk.socket.PushOpenState;
import io.selvedex.sdk.socket.EventQueueManager;
import io.selvedex.sdk.socket.ObserverList;
import io.selvedex.sdk.event.AppSession;
import io.selvedex.sdk.event.DeeplinkHandler;
import io.selvedex.sdk.event.DailyFirstOpenGenerator;
import io.selvedex.sdk.event.DailyFirstOpenTask;
import io.selvedex.sdk.event.DeferredDeeplinkCallback;
import io.selvedex.sdk.event.DeferredDeeplinkConfig;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.SdkComponents;
import io.selvedex.sdk.core.SdkCore;
import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.network.DeferredDeeplinkFetcher;
import io.selvedex.sdk.network.DeferredDeeplinkResolver;
import io.selvedex.sdk.config.ForegroundState;
import io.selvedex.sdk.event.AnalyticsEvent;
import io.selvedex.sdk.event.EventQueue;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.helper.DateParser;
import io.selvedex.sdk.task.DeviceInfoUploader;
import io.selvedex.sdk.task.SdkStartupTask;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.DeferredDeeplinkRequest;
import io.selvedex.sdk.domain.model.SdkEventRecord;
import io.selvedex.sdk.domain.model.UserProperty;
import io.selvedex.sdk.domain.model.UserProfile;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkFacade implements SdkApi, IObserver {
    /**
     * Both fields are public and mutable, and every delegating method reads them at call time, so
     * replacing either one redirects all later calls.
     */
    public SdkComponents components;
    public SdkCore core;

    /**
     * The three observer registrations happen before SdkStartupTask runs, so notifications the
     * session, deeplink handler or generator raise afterwards reach update() and are logged
     * through core.
     */
    public SdkFacade(SdkComponents components, SdkCore core) {
        this.components = components;
        this.core = core;
        
        // Observe the app session
        ObservableSource
                .toResult(components::appSession)
                .ifPresent(this::registerLifecycleListener);

        // Observe the deeplink handler
        ObservableSource
                .toResult(components::deeplinkHandler)
                .ifPresent(this::registerToSession);

        // Observe the daily first open generator
        ObservableSource
                .toResult(components::dailyFirstOpenGenerator)
                .ifPresent(this::registerTimerListener);
        ObservableSource.toResult(components::context)
                        .ifPresent(context -> {
                            // Device info is uploaded only if a connection is reported at
                            // construction time; nothing in this class tries the upload again
                            // later.
                            if (DateParser.isNetworkConnected(context)) {
                                new DeviceInfoUploader(core).upload();
                            }
                        });

        new SdkStartupTask(core).run();
    }

    /**
     * Subscribes this facade to the deeplink handler's observer list, so the handler's
     * notifications are delivered to update().
     */
    private void registerToSession(DeeplinkHandler deeplinkHandler) {
        deeplinkHandler.observers.add(this);
    }

    /**
     * The null check makes repeated onResume calls start at most one Timer per generator; the
     * DailyFirstOpenTask first runs after 60 * 1000 = 60000 ms and then every 60000 ms.
     */
    public static void startPeriodicTimer(DailyFirstOpenGenerator firstOpenGenerator) {
        if (firstOpenGenerator.timer == null) {
            firstOpenGenerator.timer = new Timer();
            firstOpenGenerator.timer.schedule(new DailyFirstOpenTask(firstOpenGenerator),
                    60 * 1000, 60 * 1000);
        }
    }

    /**
     * Adds this facade to the session's listener list, so the session calls back into onPause and
     * onResume.
     */
    private void registerLifecycleListener(AppSession session) {
        session.appSessionListenerList.add(this);
    }

    /**
     * Notifications from the generator arrive in update() and are logged as events.
     */
    private void registerTimerListener(DailyFirstOpenGenerator firstOpenGenerator) {
        firstOpenGenerator.observers.add(this);
    }

    @Override
    public void onPause() {
        // The session ends a minute after the app leaves the foreground, unless it comes back.
        ObservableSource
                .toResult(components::appSession)
                .ifPresent(AppSession::scheduleSessionEnd);
        // Sending pending events right after scheduling the session end delivers whatever is
        // queued while the app is leaving the foreground.
        core.sendPendingEvents();
    }

    @Override
    public void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion) {
        // Passes the completion straight to core.getLocalActionHistory; the outcome is reported
        // only through that completion.
        core.getLocalActionHistory(completion);
    }

    @Override
    public void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion) {
        // The message list is delivered asynchronously through the completion, not returned.
        core.getInAppMessages(completion);
    }

    @Override
    public void fetchInAppMessage(Completion<Result<Empty>> completion) {
        // Asks core to request messages; success or failure is reported as a Result<Empty> through
        // the completion.
        core.requestInAppMessages(completion);
    }

    @Override
    public void openInAppMessage(String key, Completion<Result<Empty>> completion) {
        // The key selects which message core opens.
        core.openInAppMessage(key, completion);
    }

    @Override
    public void deeplink(Activity activity) {
        // An abx deeplink arriving while the app is not in the foreground is skipped here, because
        // the next handleSessionStart treats that case as a new session and starts it with
        // deeplink_open. A failed component lookup logs the stack trace and drops the call.
        try {
            AppSession appSession = components.appSession();
            DeeplinkHandler deeplinkHandler = components.deeplinkHandler();
            if (DateParser.hasAbxDeeplink(activity, appSession.dataRegistry) &&
                    !ForegroundState.Holder.INSTANCE.inForeground.get()) {
                return;
            }
            deeplinkHandler.handleActivityDeeplink(activity);
        } catch (SdkComponents.ComponentException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    @Override
    public void saveUserProperty(UserProperty userProperty) {
        // The user_property_changed event is logged only when core accepts the property; it
        // carries category "abx", no params and zero for both numeric fields.
        boolean isValid = core.isEventAllowed(userProperty);

        if (isValid) {
            AnalyticsEvent event = new AnalyticsEvent(
                    "abx",
                    "user_property_changed",
                    null,
                    0,
                    0
            );
            core.logEvent(event);
        }
    }

    @Override
    public void deleteActionHistory(@Nullable String userId, String id, long timestamp,
                             Completion<Result<Empty>> completion) {
        core.deleteActionHistory(userId, id, timestamp, completion);
    }

    @Override
    public void deleteAllActionHistory(@Nullable String id,
                                    @Nullable ActionHistoryIdType idType,
                                    Completion<Result<Empty>> completion) {
        core.deleteAllActionHistory(id, idType, completion);
    }

    @Override
    public void putDataEntry(DataEntry entry) {
        // Writes the entry into the data registry obtained from the components.
        ObservableSource
                .toResult(components::dataRegistry)
                .ifPresent(dataRegistry -> dataRegistry.putEntry(entry));
    }

    @Override
    public Result<String> initialize(Context context,
                                        String currentState,
                                        String callBlocked) {
        // The message is formatted with fixed values, the state "Active" and the command
        // "initialize", so each call logs the same warning and returns an Error result; no
        // initialization is done in this method.
        String errorMsg =
                String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "Active", "initialize");
        AbxLog.w(errorMsg, true);
        return io.selvedex.sdk.domain.model.Error.of(errorMsg);
    }

    @Override
    public void saveUserPropertyWithoutEvent(UserProperty userProperty) {
        // Runs the same check as saveUserProperty, but ignores its boolean and logs no
        // user_property_changed event.
        core.isEventAllowed(userProperty);
    }

    @Override
    public void logEvent(AnalyticsEvent analyticsEvent) {
        // The event is logged before the in-app lookup, and the lookup is keyed by
        // analyticsEvent.eventName.
        core.logEvent(analyticsEvent);
        // an in-app message whose trigger is this event is shown
        core.showInAppMessage(analyticsEvent.eventName);
    }

    @Override
    public void onEventsReady(String eventName, List<JSONObject> events) {
        // Events grouped under one event name are handed to core as a single batch.
        core.logEventBatch(eventName, events);
    }

    @Override
    public void flush() {
        // Same call as the one onPause makes, but with no completion to report the outcome.
        core.sendPendingEvents();
    }

    @Override
    public void flushAllEvents(Completion<Result<Empty>> completion) {
        // Unlike flush, the result of flushing the buffer is reported through the completion.
        core.flushEventBuffer(completion);
    }

    @Override
    public Result<Empty> deleteUserData(String jwtToken) {
        AbxLog.d("Delete user data api called!", true);
        // Returns core's Result synchronously; the token is passed through unchanged.
        return core.deleteUserData(jwtToken);
    }

    @Override
    public void fetchActionHistoryFromServer(@Nullable String id,
                                   ActionHistoryIdType idType,
                                   List<String> sources,
                                   Completion<Result<List<ActionHistory>>> completion) {
        // A null id is allowed and passed to core unchanged together with the id type and source
        // filter.
        core.fetchActionHistory(id, idType, sources, completion);
    }

    @Override
    public void getAllActionHistory(List<String> actionIds, Completion<Result<List<ActionHistory>>> completion) {
        // Looks up history entries by the given action ids; results arrive through the completion.
        core.getActionHistoryByIds(actionIds, completion);
    }

    @Override
    public void getActionHistory(int offset, int count, List<String> sources, Completion<Result<List<ActionHistory>>> completion) {
        // offset and count page through the local history and are passed to core unchanged.
        core.getActionHistoryPage(offset, count, sources, completion);
    }

    @Override
    public Result<Empty> restartSDK(String jwtToken) {
        AbxLog.d("Restart SDK api called!", true);
        // Returns core's Result for the restart synchronously.
        return core.restartSdk(jwtToken);
    }

    @Override
    public void handleIntent(Intent intent) {
        // Mirrors deeplink(Activity) for an Intent: an abx deeplink seen while not in the
        // foreground is left to handleSessionStart, and component lookup failures are logged and
        // the call dropped.
        try {
            AppSession appSession = components.appSession();
            DeeplinkHandler deeplinkHandler = components.deeplinkHandler();
            if (DateParser.hasAbxDeeplinkInIntent(intent, appSession.dataRegistry)
                    && !ForegroundState.Holder.INSTANCE.inForeground.get()) {
                return;
            }
            deeplinkHandler.handleIntentDeeplink(intent);
        } catch (SdkComponents.ComponentException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    @Override
    public void update(Object args) {
        // The cast assumes each observed source notifies with an AnalyticsEvent; any other
        // argument type throws ClassCastException here.
        AnalyticsEvent event = (AnalyticsEvent) args;
        core.logEvent(event);
    }

    /**
     * Called from onResume with three outcomes: a pending end timer resumes the current session, a
     * background-to-foreground return starts a new session with the matching open event, and a
     * resume while already in the foreground with no timer pending does nothing.
     */
    public static void handleSessionStart(Activity activity, AppSession session) {
        // A pending session timer means the app returned before the session ended, so the current
        // session simply continues, in the foreground again.
        if (session.endTimer != null) {
            // cancel the pending session timer
            session.endTimer.cancel();
            // Clearing the timer reference matters because onPause schedules a new one and this
            // method tests it for null on the next resume.
            session.endTimer = null;
            // No open event is logged in this branch; the existing session continues.
            ForegroundState.Holder.INSTANCE.inForeground.getAndSet(true);
        } else if (!ForegroundState.Holder.INSTANCE.inForeground.get()) {
            // new session start
            if (!CommonUtils.isNullOrEmpty(session.createdSessionId) &&
                    !session.createdSessionId.equals(session.endSessionId)) {
                // record last session
                AnalyticsEvent endSessionEvent = new AnalyticsEvent(
                        "abx",
                        "end_session",
                        null,
                        0,
                        session.sessionEndTime - session.sessionCreatedTime
                );
                // The previous session gets an end_session event only if it has an id that differs
                // from endSessionId, so one session is not ended twice. Its last field is the
                // duration, e.g. created at 1000 and ended at 61000 gives 60000.
                session.endSession(endSessionEvent);
            }

            // A null id means no first open has been stored, which leads either to V1 migration or
            // to the first_open path.
            String lastFirstOpenId = session.deferredDeepLinkConfig.storage.getString(STRING_LAST_FIRSTOPEN_ID, null);
            // Set to true only after the V1 tables are processed; it decides between basic_open
            // and first_open below.
            boolean isMigrated = false;

            if (lastFirstOpenId == null) {
                // No first open recorded yet. If V1 data exists it is migrated,
                // and the app is then opened with basic_open instead of first_open.
                LegacyMigrator migrator = session.legacyMigrator;
                // The whole V1 path runs only while the V1 tables still exist; dropping them at
                // the end keeps it from running again.
                if (migrator.databaseHelper.hasTables()) {
                    // Migrate V1 to V2.
                    if (!migrator.preferences.getBoolean(BOOLEAN_IS_MIGRATED, false)) {
                        // First, migrate the stored V1 values
                        AbxLog.d("Migration V1 to V2 is available. Start migrating!", true);
                        // Each V1 value is read from the V1 database by its key before any V2
                        // value is touched.
                        String uuid = migrator.databaseHelper.getStringValue("uuid");
                        String first = migrator.databaseHelper.getStringValue("last_firstopen_id");
                        String deeplink = migrator.databaseHelper.getStringValue("last_deeplink_id");
                        String last = migrator.databaseHelper.getStringValue("last_open_id");
                        String daily = migrator.databaseHelper.getStringValue("daily_first_open_prev_date");
                        String registrationId = migrator.databaseHelper.getStringValue("registration_id");
                        // Boolean.parseBoolean returns false for null or any text other than
                        // "true" in any letter case, so a missing V1 flag migrates as false.
                        boolean isPushEnabled = Boolean.parseBoolean(
                                migrator.databaseHelper.getStringValue("push_enable"));
                        boolean isPushEnabledOs = Boolean.parseBoolean(
                                migrator.databaseHelper.getStringValue("push_enable_os"));
                        String userProfileJson = migrator.databaseHelper.getStringValue("abx:userProfile");

                        // Current V2 values are read first so the writes below fill only keys that
                        // V2 has not stored yet.
                        String oldUuid = migrator.preferences.getString(STRING_UUID, null);
                        String oldFirst = migrator.preferences.getString(STRING_LAST_FIRSTOPEN_ID, null);
                        String oldDeeplink = migrator.preferences.getString(STRING_LAST_DEEPLINK_ID, null);
                        String oldLast = migrator.preferences.getString(STRING_LAST_OPEN_ID, null);
                        String oldDaily = migrator.preferences.getString(STRING_DAILY_FIRST_OPEN_PREV_DATE, null);
                        String oldRegistrationId = migrator.preferences.getString(STRING_REGISTRATION_ID, null);
                        Boolean oldIsPushEnabled = migrator.preferences.getBooleanOrNull(BOOLEAN_IS_PUSH_ENABLE);
                        Boolean oldIsPushEnabledOs = migrator.preferences.getBooleanOrNull(BOOLEAN_IS_PUSH_ENABLE_OS);

                        // The uuid is written unconditionally, even over an existing V2 uuid,
                        // unlike every other migrated value.
                        migrator.preferences.putEntry(new DataEntry(STRING_UUID, uuid, 5, LegacyMigrator.class.getName(), true));
                        AbxLog.d("Migrated uuid = " + uuid, true);
                        // This pattern repeats for each value: the V1 value is written and logged
                        // only when the matching V2 key read back null.
                        if (oldFirst == null) {
                            migrator.preferences.putEntry(new DataEntry(STRING_LAST_FIRSTOPEN_ID, first, 5, LegacyMigrator.class.getName(), true));
                            AbxLog.d("Migrated last_firstopen_id = " + first, true);
                        }
                        if (oldDeeplink == null) {
                            migrator.preferences.putEntry(new DataEntry(STRING_LAST_DEEPLINK_ID, deeplink, 5, LegacyMigrator.class.getName(), true));
                            AbxLog.d("Migrated last_deeplink_id = " + deeplink, true);
                        }
                        if (oldLast == null) {
                            migrator.preferences.putEntry(new DataEntry(STRING_LAST_OPEN_ID, last, 5, LegacyMigrator.class.getName(), true));
                            AbxLog.d("Migrated last_open_id = " + last, true);
                        }
                        if (oldDaily == null) {
                            migrator.preferences.putEntry(new DataEntry(STRING_DAILY_FIRST_OPEN_PREV_DATE, daily, 5, LegacyMigrator.class.getName(), true));
                            AbxLog.d("Migrated daily_first_open_prev_date = " + daily, true);
                        }
                        if (oldRegistrationId == null) {
                            migrator.preferences.putEntry(new DataEntry(STRING_REGISTRATION_ID, registrationId, 5, LegacyMigrator.class.getName(), true));
                            AbxLog.d("Migrated registration_id = " + registrationId, true);
                        }
                        // getBooleanOrNull lets a stored false count as present, so only a flag
                        // that was never stored takes the V1 value.
                        if (oldIsPushEnabled == null) {
                            migrator.preferences.putEntry(new DataEntry(BOOLEAN_IS_PUSH_ENABLE, isPushEnabled, 5, LegacyMigrator.class.getName(), true));
                            AbxLog.d("Migrated is_push_enable = " + isPushEnabled, true);
                        }
                        if (oldIsPushEnabledOs == null) {
                            migrator.preferences.putEntry(new DataEntry(BOOLEAN_IS_PUSH_ENABLE_OS, isPushEnabledOs, 5, LegacyMigrator.class.getName(), true));
                            AbxLog.d("Migrated is_push_enable_os = " + isPushEnabledOs, true);
                        }

                        // Migrate the V1 user profile
                        if ((userProfileJson != null) && !userProfileJson.equals("")) {
                            // The profile is migrated only when the V1 JSON is neither null nor
                            // empty.
                            try {
                                UserProfile oldUserProfile = migrator.userProperties.provide();
                                JSONObject json = new JSONObject(userProfileJson);
                                // With no current properties the whole V1 profile is imported,
                                // together with its V1 user_snapshot_id.
                                if (oldUserProfile.properties.isEmpty()) {
                                    // Import the V1 profile together with its snapshot id
                                    migrator.addNewUserProperties(json);
                                    String snapshotId = migrator.databaseHelper.getStringValue("user_snapshot_id");
                                    migrator.preferences.putEntry(new DataEntry(STRING_USER_SNAPSHOT_ID, snapshotId, 5, LegacyMigrator.class.getName(), true));
                                } else {
                                    // Merge only when the stored user_id matches the V1 one
                                    String oldUserId = (String) oldUserProfile.properties.get("user_id");
                                    if (oldUserId != null) {
                                        // Stored ids carry a "string:" prefix, e.g. "string:u1"
                                        // becomes "u1"; the V1 profile is merged only if that
                                        // equals the V1 user_id, and otherwise it is dropped.
                                        oldUserId = oldUserId.replace("string:", "");
                                    }
                                    // A V1 JSON without user_id gives null, which never matches,
                                    // so nothing is merged.
                                    String newUserId = json.has("user_id") ? json.getString("user_id") : null;
                                    if (oldUserId != null && oldUserId.equals(newUserId)) {
                                        migrator.setUserProperties(json);
                                    }
                                }
                            } catch (JSONException e) {
                                // A JSON error here is logged and migration carries on with the
                                // remaining steps.
                                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                            }

                            // The resulting profile is logged as JSON indented by four spaces.
                            UserProfile newUserProfile = migrator.userProperties.provide();
                            try {
                                AbxLog.d("UserProperties after migration = " + newUserProfile.getJson().toString(4), true);
                            } catch (JSONException e) {
                                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                            }
                        }

                        // The flag is set after the value migration, so a later run skips the
                        // values but still migrates events while the V1 tables exist.
                        migrator.preferences.putEntry(new DataEntry(BOOLEAN_IS_MIGRATED, true, 5, LegacyMigrator.class.getName(), true));
                    }
                    AbxLog.d("V1 event migration is available. Start migrating!", true);
                    EventDbHelper eventDb = migrator.databaseHelper;
                    ConcurrentLinkedQueue<SdkEventRecord> legacy = new ConcurrentLinkedQueue<>();
                    // With no open database the legacy queue stays empty and the merge below only
                    // rebuilds the current packages.
                    if (eventDb.database != null) {
                        // Rows are read by id ascending to keep the V1 event order; column 1 is
                        // the data column, empty rows are skipped, and the cursor is closed when
                        // the block exits.
                        try (Cursor cursor
                                     = eventDb.database.query("events", new String[]{"id", "data"},
                                null, null, null, null, "id ASC")) {
                            while (cursor.moveToNext()) {
                                String data = cursor.getString(1);
                                if (!CommonUtils.isNullOrEmpty(data)) {
                                    JSONObject json = new JSONObject(data);
                                    legacy.offer(SdkEventRecord.fromJson(eventDb.normalizeJson(json)));
                                }
                            }
                        } catch (JSONException e) {
                            // Any error ends reading at the failing row; events read before it
                            // stay in the legacy queue and are still merged.
                            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                        } catch (SQLiteException e) {
                            // SQLite errors, stack overflows and other runtime errors are logged
                            // as warnings instead of stopping the migration.
                            String errorMsg = String.format("getValue from %s failed: %s",
                                    "events", e.getMessage());
                            AbxLog.w(errorMsg, true);
                        } catch (StackOverflowError e) {
                            String errorMsg = String.format("getValue from %s failed: %s",
                                    "events", e.getMessage());
                            AbxLog.w(errorMsg, true);
                        } catch (RuntimeException e) {
                            String errorMsg = String.format("getValue from %s failed: %s",
                                    "events", e.getMessage());
                            AbxLog.w(errorMsg, true);
                        }
                    }
                    // Wraps every V1 event read above into one queue.
                    EventQueue legacyEventQueue = new EventQueue(legacy);

                    // Legacy events are queued ahead of the current event queues
                    EventQueueManager eventQueueManager = migrator.event;
                    try {
                        ConcurrentLinkedQueue<EventQueue> eventQueueSet
                                = new ConcurrentLinkedQueue<>();
                        // The copy lets the current packages be re-offered after the legacy queue,
                        // e.g. packages [A, B] become [legacy, A, B] before splitIntoPackages
                        // regroups them.
                        ConcurrentLinkedQueue<EventQueue> copiedQueue
                                = new ConcurrentLinkedQueue<>(eventQueueManager.packages);
                        eventQueueSet.offer(legacyEventQueue);
                        while (!copiedQueue.isEmpty()) {
                            eventQueueSet.offer(copiedQueue.poll());
                        }

                        // packages is replaced only if the merge completes; on an exception the
                        // manager keeps its previous packages.
                        eventQueueManager.packages = eventQueueManager.splitIntoPackages(eventQueueSet);
                        AbxLog.d("Merging v1 events and v2 events is finished." +
                                " EventQueue Size : " + eventQueueManager.packages.size(), true);
                    } catch (Exception e) {
                        AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                    }

                    // Packages are saved before the preferences, and both are persisted before the
                    // V1 tables are dropped.
                    migrator.event.savePackages();
                    // Persist the migrated values
                    migrator.preferences.save();

                    if (eventDb.database != null) {
                        // Dropping both tables makes hasTables false on later launches, which ends
                        // the V1 path; the check only logs whether the drop worked.
                        eventDb.database.execSQL("DROP TABLE IF EXISTS string_store");
                        eventDb.database.execSQL("DROP TABLE IF EXISTS events");
                        if (!eventDb.hasTables()) {
                            AbxLog.d("V1 Database is deleted!", true);
                        } else {
                            AbxLog.e("V1 Database is not deleted!", true);
                        }
                    }
                    // Set even if the drop failed, so this launch opens with basic_open.
                    isMigrated = true;
                }

                if (isMigrated) {
                    // A migrated install already had a first open in V1, so its session starts
                    // with basic_open and no params.
                    session.startSession("basic_open", null);
                } else {
                    // SDK 최초 설치 시점
                    DeferredDeeplinkConfig config = session.deferredDeepLinkConfig;
                    // Holds the referrer values; if the lookup below fails, whatever
                    // InstallReferrerData holds by default is sent.
                    InstallReferrerData result = new InstallReferrerData(config.context);

                    try {
                        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(config.context).build();
                        // The latch has one count and is handed to InstallReferrerListener, so
                        // await blocks this thread until that listener releases it; any exception
                        // is logged and the first open goes ahead.
                        CountDownLatch latch = new CountDownLatch(1);
                        referrerClient.startConnection(
                                new InstallReferrerListener(result, referrerClient, latch));
                        latch.await();
                    } catch (Exception e) {
                        AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                    }

                    // Timestamps are sent in seconds, together with the referrer and its click
                    // key.
                    Map<String, Object> firstOpenParams = new HashMap<>();
                    firstOpenParams.put("abx:market_install_btn_clicked", result.clickTimestampSeconds);
                    firstOpenParams.put("abx:app_install_start", result.installBeginTimestampSeconds);
                    try {
                        PackageInfo packageInfo = config.context
                                .getPackageManager()
                                .getPackageInfo(config.context.getPackageName(), 0);
                        // firstInstallTime is in milliseconds and is cut to whole seconds, e.g.
                        // 12345678 ms becomes 12345; a missing package gives 0.
                        int appInstallCompleted = (int) (packageInfo.firstInstallTime / 1000);
                        firstOpenParams.put("abx:app_install_completed", appInstallCompleted);
                    } catch (PackageManager.NameNotFoundException e) {
                        firstOpenParams.put("abx:app_install_completed", 0);
                    }
                    firstOpenParams.put("abx:referrer", result.referrer);
                    // The first open time is the current time in whole seconds.
                    int firstOpen = (int) (System.currentTimeMillis() / 1000);
                    firstOpenParams.put("abx:app_first_open", firstOpen);
                    firstOpenParams.put("abx:click_adkey", result.abxTid);
                    AbxLog.d("FirstOpen start", true);
                    // first_open is started before the deferred deeplink lookup, so the lookup
                    // never delays it.
                    session.startSession("first_open", firstOpenParams);
                    AbxLog.d("FirstOpen finished successfully", true);

                    // The deferred deeplink request needs the advertising id; without it no
                    // request is made and only a warning is logged.
                    String adId = config.storage.getString(STRING_ADID, null);

                    AbxLog.d("getDeferredDeeplink start ::: ", true);
                    if (adId != null) {
                        DeferredDeeplinkFetcher fetcher = new DeferredDeeplinkFetcher(new DeferredDeeplinkCallback(config));
                        // The request carries the platform value "and", the advertising id and the
                        // app key, and its result goes to DeferredDeeplinkCallback.
                        fetcher.fetch(new DeferredDeeplinkResolver(config.storage, config.context).resolve(new DeferredDeeplinkRequest("and",
                                config.storage.getString(STRING_ADID, null),
                                config.storage.getString(STRING_APPKEY, null))));
                    } else {
                        AbxLog.w("AdvertisingId null, so cannot get DeferredDeeplink data", true);
                    }

                    // Runs after first_open and the deferred lookup, whether or not the lookup was
                    // made.
                    DateParser.stripAbxParamsFromIntent(activity, session.dataRegistry);
                }
            } else if (DateParser.hasAbxDeeplink(activity, session.dataRegistry)) {
                // The app was opened through a deeplink activity
                Uri uri = DateParser.getIntentUri(activity);
                // An abx deeplink without a readable uri still opens a session, as a plain
                // basic_open.
                if (uri == null) {
                    AbxLog.d("deeplink uri is null", true);
                    session.startSession("basic_open", null);
                } else {
                    String uriString = uri.toString();
                    // The full uri string is parsed into the params attached to the open event.
                    Map<String, Object> params = DateParser.parseDeeplinkParams(uriString);
                    // A deeplink that passes validateDeeplink opens with basic_open; its params
                    // are dropped and no observer is notified.
                    if (session.deferredDeepLinkUtils.validateDeeplink(params)) {
                        // if uri match with filtering attributes, send basic open event
                        // instead of deeplink_open event
                        session.startSession("basic_open", null);
                    } else {
                        // if not, track deeplink open event
                        session.startSession("deeplink_open", params);
                        // Observers get the raw uri string, and the abx params are stripped from
                        // the intent only in this deeplink_open case.
                        ObserverList.SingletonHolder.instance.notifyObservers(uriString);
                        DateParser.stripAbxParamsFromIntent(activity, session.dataRegistry);
                    }
                }
            } else {
                // A push open event is pending
                if (PushOpenState.FlagStoreHolder.INSTANCE.initialized.get()) {
                    // Resetting the flag keeps the next new session from repeating push_open; the
                    // stored data itself is left in place.
                    session.startSession("push_open", PushOpenState.FlagStoreHolder.INSTANCE.data);
                    PushOpenState.FlagStoreHolder.INSTANCE.initialized.getAndSet(false);
                } else {
                    session.startSession("basic_open", null);
                }
            }
        }
    }

    @Override
    public void onResume(Activity activity) {
        // The session start is handled before the periodic timer is started.
        ObservableSource
                .toResult(components::appSession)
                .ifPresent(session -> handleSessionStart(activity, session));

        ObservableSource
                .toResult(components::dailyFirstOpenGenerator)
                .ifPresent(SdkFacade::startPeriodicTimer);
    }

    @Override
    public void insertPushData(String pushData) {
        // The raw push payload string is handed to core unchanged.
        core.receivePushNotification(pushData);
    }

    @Override
    public void clearAllActionHistoryInLocalDB() {
        // Clears local action history through core with no completion to report the outcome.
        core.clearActionHistory();
    }

    @Override
    public void deleteAllInAppMessageDBContents() {
        // Clears stored in-app message data through core.
        core.clearInAppData();
    }
}
