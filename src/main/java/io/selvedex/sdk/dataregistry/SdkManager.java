/*
 * Implements the SdkCore operations on top of components taken from a ComponentLocator: event
 * logging into an EventBuffer, remote app-config and GDPR sync, loading and showing in-app
 * messages, local and remote action history, and the stop/restart lifecycle that drops and
 * recreates local tables. Work on in-app message data and on the current activity runs on
 * sdkExecutor, and action-history database work runs on the separate actionHistoryExecutor. Many
 * public methods first check that the executor they need exists and is not shut down; if it is
 * not, they report an Error through the completion or do nothing. Settings and flags live in the
 * shared DataRegistry held in storage, written with putEntry and persisted with save(). stopSdk
 * shuts both executors down and wipes the registry except for the app and secret keys, and
 * setSdkStopped(true) rebuilds the tables and executors when the sync state is not NORMAL, so
 * executor-guarded calls made in between take their unavailable branch.
 */
package io.selvedex.sdk.dataregistry;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;

import com.tordano.beacon.PCI;

import io.selvedex.sdk.actionhistory.ActionHistoryRepository;
import io.selvedex.sdk.builder.ActionHistoryPathBuilder;
import io.selvedex.sdk.builder.ActionHistoryQueryBuilder;
import io.selvedex.sdk.builder.EventRecordBuilder;
import io.selvedex.sdk.builder.IdentityRequestBuilder;
import io.selvedex.sdk.builder.InAppMessageRequestBuilder;
import io.selvedex.sdk.builder.SessionBuilder;
import io.selvedex.sdk.builder.SubjectRequestBuilder;
import io.selvedex.sdk.collector.DeviceStateCollector;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentLocator;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.SdkComponents;
import io.selvedex.sdk.config.ForegroundState;
import io.selvedex.sdk.config.S3ConfigHandler;
import io.selvedex.sdk.core.ServerConfig;
import io.selvedex.sdk.core.SdkCore;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionContent;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.ActionHistoryPath;
import io.selvedex.sdk.domain.model.ActionHistoryQuery;
import io.selvedex.sdk.domain.model.CommonInfo;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.IdentityInfo;
import io.selvedex.sdk.domain.model.IdentityRequest;
import io.selvedex.sdk.domain.model.InAppMessageRequest;
import io.selvedex.sdk.domain.model.InitRequest;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.SdkEventRecord;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.domain.model.SubjectRequest;
import io.selvedex.sdk.domain.model.SyncState;
import io.selvedex.sdk.domain.model.UserProperty;
import io.selvedex.sdk.event.AnalyticsEvent;
import io.selvedex.sdk.functional.Mapper;
import io.selvedex.sdk.helper.DateParser;
import io.selvedex.sdk.inappmessage.InAppMessageDao;
import io.selvedex.sdk.inappmessage.InAppMessageDbHelper;
import io.selvedex.sdk.inappmessage.SlideUpDialog;
import io.selvedex.sdk.inappmessage.InAppMessageFactoryProvider;
import io.selvedex.sdk.network.DeferredDeeplinkFetcher;
import io.selvedex.sdk.network.DeferredDeeplinkResolver;
import io.selvedex.sdk.socket.EventBuffer;
import io.selvedex.sdk.socket.ObservableSource;
import io.selvedex.sdk.socket.OptionalValue;
import io.selvedex.sdk.socket.PayloadProvider;
import io.selvedex.sdk.socket.SamplingFilter;
import io.selvedex.sdk.socket.SocketClientManager;
import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.store.DataKey;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkManager implements SdkCore {
    /**
     * Written only inside sdkExecutor tasks submitted by setCurrentActivity and
     * clearCurrentActivity, apart from stopSdk, which sets it to null directly. It is read by the
     * show/open in-app message paths and by startPingBeacon.
     */
    public Activity currentActivity;
    /**
     * Looked up through ObservableSource.toResult for the user property store, event buffer,
     * sampling filter and context, so each use copes with the component being absent.
     */
    public SdkComponents sdkComponent;
    public InAppMessageFactoryProvider inAppViewer;
    /**
     * Single-threaded, so in-app message tasks and currentActivity updates run one at a time in
     * submission order. stopSdk shuts it down and setSdkStopped replaces it with a fresh executor.
     */
    public ExecutorService sdkExecutor;
    public InAppMessageDao inAppMessageDao;
    /**
     * Set by the callback passed to createMessageView, and cleared by dismissInAppMessage whether
     * or not it actually dismisses the dialog.
     */
    public SlideUpDialog inAppDialog;
    public DataRegistry storage;
    public Context context;
    /**
     * A second single-threaded executor so that action-history database and network work does not
     * queue behind in-app message tasks on sdkExecutor.
     */
    public ExecutorService actionHistoryExecutor;
    public ActionHistoryRepository actionHistoryDao;
    public DeviceStateCollector deviceInfo;
    public ConnectivityManager connectivityManager;
    /**
     * Created by registerNetworkCallback; the network callback calls connect() on it when a
     * matching network becomes available and stop() when that network is lost.
     */
    public SocketClientManager wifiRepeater;
    /**
     * Kept so that stopSdk can unregister the callback that registerNetworkCallback installed; it
     * stays null if registration never ran.
     */
    public ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Pulls the registry, context, DAOs and device collector from the locator and creates both
     * executors. If an InitException is thrown, the fields assigned before the failing call keep
     * their values and the rest stay null, and the null checks on sdkExecutor and inAppMessageDao
     * elsewhere cover that case.
     */
    public SdkManager(SdkComponents sdkComponents) {
        this.sdkComponent = sdkComponents;
        try {
            ComponentLocator componentLocator = (ComponentLocator) sdkComponents;
            this.storage = componentLocator.getDataRegistry();
            Context context = this.context = componentLocator.getContext();
            this.inAppMessageDao = componentLocator.inAppMessageManager.get();
            this.sdkExecutor = Executors.newSingleThreadExecutor();
            this.inAppViewer = new InAppMessageFactoryProvider(this.inAppMessageDao);
            this.deviceInfo = componentLocator.getDeviceStateCollector();
            this.actionHistoryDao = componentLocator.actionHistoryManager.get();
            this.actionHistoryExecutor = Executors.newSingleThreadExecutor();
        } catch (SdkComponents.InitException unused) {
        }
    }

    /**
     * Builds the sampling key for the event with eventKey and asks the same filter whether that
     * key is sampled out. A true result makes logEvent drop the event before it is built.
     */
    public static Boolean isFilteredEvent(AnalyticsEvent analyticsEvent, SamplingFilter samplingFilter) {
        return samplingFilter.isSampledOut(samplingFilter.eventKey(analyticsEvent));
    }

    /**
     * Runs on actionHistoryExecutor through clearActionHistory. The where clause "1" matches every
     * row, so delete removes the whole ActionHistory table content and returns the number of rows
     * removed, which is only logged. Any exception becomes SQLITE_QUERY_ERROR, and the result is
     * only logged.
     */
    private void clearActionHistoryTable() {
        Result<Empty> result;
        try {
            AbxLog.d("clearAllActionHistoryInLocalDB: Deleted row count = "
                    + this.actionHistoryDao.dbHelper.getWritableDatabase().delete("ActionHistory", "1", null), true);
            result = Success.empty();
        } catch (Exception e) {
            result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        result.onSuccess((Completion<Empty>) empty -> AbxLog.d("clearAllActionHistoryInLocalDB onSuccess!", true))
                .onFailure(error -> AbxLog.d("clearAllActionHistoryInLocalDB onFailure: " + error.getMessage(), true));
    }

    /**
     * Runs on sdkExecutor through clearInAppData. Images, messages, triggers, available times and
     * frequency caps are removed in this order. An exception at any step skips the remaining
     * steps, including the registry resets at the end, and is only printed.
     */
    private void deleteAllInAppData() {
        try {
            this.inAppMessageDao.deleteAllImages();
            AbxLog.d("deleteAllImageTable: Deleted row count = "
                    + this.inAppMessageDao.dbHelper.getWritableDatabase().delete("Image", null, null), true);
            this.inAppMessageDao.deleteAllInAppMessages();
            this.inAppMessageDao.deleteAllTriggers();
            this.inAppMessageDao.deleteAllAvailableTimes();
            AbxLog.d("deleteAllCurrentFrequencyCapTable: Deleted row count = "
                    + this.inAppMessageDao.dbHelper.getWritableDatabase().delete("CurrentFrequency", null, null), true);
            // After the tables are emptied, the expiry minutes are reset to 0 and the stored
            // checksum to null in the DAO's registry.
            this.inAppMessageDao.eventDispatcher.putEntry(new DataEntry(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY,
                    Integer.valueOf(0), 5, InAppMessageDao.class.getName(), true));
            this.inAppMessageDao.eventDispatcher.putEntry(new DataEntry(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, null, 5,
                    InAppMessageDao.class.getName(), true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets CurrentFrequencyCapPerSession to 0 on every row of CurrentFrequency, because the null
     * where clause matches all rows. The other frequency columns are left unchanged.
     */
    private void resetFrequencyCapPerSession() {
        SQLiteDatabase writableDatabase = this.inAppMessageDao.dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("CurrentFrequencyCapPerSession", Integer.valueOf(0));
        // update returns the number of affected rows. An empty table gives 0, which is logged as
        // SUCCESS; only -1 is treated as a failure.
        if (writableDatabase.update("CurrentFrequency", contentValues, null, null) == -1) {
            AbxLog.d("resetFrequencyCapPerSessionQuery: resetFrequencyCapPerSession Fail!", true);
        } else {
            AbxLog.d("resetFrequencyCapPerSessionQuery: resetFrequencyCapPerSession SUCCESS", true);
        }
    }

    /**
     * Returns null when the user property store is not available, and logEvent and logEventBatch
     * check for that null before buffering.
     */
    public SdkEventRecord buildEventModel(final AnalyticsEvent analyticsEvent) {
        final AtomicReference<SdkEventRecord> atomicReference = new AtomicReference<>();
        // A lambda can only capture effectively final locals, so the built record is passed out
        // through the AtomicReference instead of a plain variable.
        ObservableSource.toResult(this.sdkComponent::getUserPropertyStore).ifPresent(userPropertyStore -> {
            buildEventIntoReference(analyticsEvent, atomicReference, userPropertyStore);
        });
        return atomicReference.get();
    }

    @Override
    public void log(String message) {
        AbxLog.d(message, true);
    }

    @Override
    public void setCurrentActivity(final Activity activity) {
        // The write is queued on sdkExecutor so that it is ordered with in-app message tasks
        // already submitted. If the executor is missing or shut down, the activity is not recorded
        // at all.
        ExecutorService executorService = this.sdkExecutor;
        if (executorService != null && !executorService.isShutdown()) {
            this.sdkExecutor.submit(() -> {
                this.currentActivity = activity;
            });
        }
    }

    @Override
    public void flushEventBuffer(final Completion<Result<Empty>> completion) {
        OptionalValue<EventBuffer> optionalValue = ObservableSource.toResult(this.sdkComponent::getEventBuffer)
                .ifPresent(eventBuffer -> {
                    eventBuffer.sendEvents(completion);
                });
        Runnable runnable = () -> completion.handle(Error.of("EventBuffer Not Exist"));
        // The returned OptionalValue holds no value when the buffer lookup failed, so this is the
        // only case in which the fallback runs.
        if (optionalValue.value == null) {
            runnable.run();
        }
    }

    @Override
    public void shutdown() {
        ExecutorService executorService = this.sdkExecutor;
        if (executorService != null) {
            executorService.shutdown();
        }
        this.inAppMessageDao.dbHelper.getWritableDatabase().close();
    }

    @Override
    public void sendPendingEvents() {
        // Flushes through EventBuffer.flushBuffer when a buffer exists; nothing happens otherwise.
        ObservableSource.toResult(this.sdkComponent::getEventBuffer).ifPresent(EventBuffer::flushBuffer);
    }

    @Override
    public void syncAppConfig() {
        // The callback passed here is empty, so only the boolean result of handleGdprForget
        // matters to this method.
        if (DateParser.handleGdprForget(this.storage, () -> {})) {
            return;
        }
        if (DateParser.isAllStopped(this.storage)) {
            AbxLog.d("SELVEDEX ALL STOP :: don't synchronize with server", false);
            return;
        }
        AbxLog.d("Trying to get application settings..", false);
        AbxLog.d("requestAppConfig API called!", true);
        try {
            DeferredDeeplinkFetcher deferredDeeplinkFetcher = new DeferredDeeplinkFetcher(new DeferredDeeplinkFetcher.ResponseListener() {
                @Override
                public void onSuccess(String str, int i2) {
                    AbxLog.d("App-Config : connectSuccess ! : " + str, true);
                    S3ConfigHandler s3ConfigHandler = S3ConfigHandler.Holder.instance;
                    DataRegistry dataRegistry = SdkManager.this.storage;
                    try {
                        if (!CommonUtils.isNullOrEmpty(str)) {
                            JSONObject jSONObject = new JSONObject(str);
                            int lookupHashIndex = s3ConfigHandler.lookupHashIndex(jSONObject, "red");
                            if (lookupHashIndex != -1) {
                                // A value of 1 sets the paused flag, and any other value other
                                // than -1 clears it. The raw value is stored as a Long.
                                s3ConfigHandler.selvedexPaused = lookupHashIndex == 1;
                                dataRegistry.putEntry(new DataEntry(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, Long.valueOf(lookupHashIndex), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::SELVEDEX PAUSE : " + s3ConfigHandler.selvedexPaused, true);
                            }
                            int lookupHashIndex2 = s3ConfigHandler.lookupHashIndex(jSONObject, "blue");
                            if (lookupHashIndex2 != -1) {
                                boolean z;
                                // A value of 1 turns on all-stop and also forces paused on,
                                // writing the pause key with the same value. For example, a body
                                // of {"blue":1} leaves both selvedexAllStopped and selvedexPaused
                                // true and both keys stored as 1. Any other value leaves the pause
                                // state as the earlier key set it.
                                if (lookupHashIndex2 == 1) {
                                    z = true;
                                } else {
                                    z = false;
                                }
                                s3ConfigHandler.selvedexAllStopped = z;
                                if (z) {
                                    s3ConfigHandler.selvedexPaused = true;
                                    dataRegistry.putEntry(new DataEntry(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, Long.valueOf(lookupHashIndex2), 5, S3ConfigHandler.class.getName(), true));
                                }
                                dataRegistry.putEntry(new DataEntry(DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, Long.valueOf(lookupHashIndex2), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::SELVEDEX ALL STOP : " + s3ConfigHandler.selvedexAllStopped, true);
                            }
                            // The next two keys are only persisted; nothing in this method acts on
                            // them beyond logging them as deprecated.
                            int lookupHashIndex3 = s3ConfigHandler.lookupHashIndex(jSONObject, "pink");
                            if (lookupHashIndex3 != -1) {
                                dataRegistry.putEntry(new DataEntry(DataKey.LONG_S3_CONFIG_APP_SCAN_PERIOD, Long.valueOf(lookupHashIndex3), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
                            }
                            int lookupHashIndex4 = s3ConfigHandler.lookupHashIndex(jSONObject, "yellow");
                            if (lookupHashIndex4 != -1) {
                                dataRegistry.putEntry(new DataEntry(DataKey.LONG_S3_CONFIG_APP_SCAN_STOP, Long.valueOf(lookupHashIndex4), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
                            }
                            int lookupHashIndex5 = s3ConfigHandler.lookupHashIndex(jSONObject, "green");
                            if (lookupHashIndex5 != -1) {
                                // The value is applied to propertyMaxSize in memory and also
                                // persisted.
                                s3ConfigHandler.propertyMaxSize = lookupHashIndex5;
                                dataRegistry.putEntry(new DataEntry(DataKey.LONG_S3_CONFIG_PROPERTY_KEY_MAX, Long.valueOf(lookupHashIndex5), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::PROPERTY MAX SIZE : " + s3ConfigHandler.propertyMaxSize, true);
                            }
                            // Only a JSONArray is accepted, and it is stored in its string form. A
                            // value of any other type under this key is ignored.
                            if (jSONObject.has("white") && (jSONObject.get("white") instanceof JSONArray)) {
                                JSONArray jSONArray = (JSONArray) jSONObject.get("white");
                                s3ConfigHandler.bannedEvents = jSONArray;
                                dataRegistry.putEntry(new DataEntry(DataKey.STRING_S3_CONFIG_BLOCKED_EVTLIST, jSONArray.toString(), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::BANNED LIST : " + s3ConfigHandler.bannedEvents.toString(), true);
                            }
                            // The value must be a String, and it is assigned to skIpPort before
                            // its length is checked.
                            if (jSONObject.has("beige") && (jSONObject.get("beige") instanceof String)) {
                                s3ConfigHandler.skIpPort = (String) jSONObject.get("beige");

                                // A value whose length is not 17 is logged and not persisted,
                                // while the in-memory skIpPort already holds it.
                                if (s3ConfigHandler.skIpPort.length() != 17) {
                                    AbxLog.d("CONFIG::SK IP PORT : Wrong SK_IP_PORT!!", true);
                                } else {
                                    dataRegistry.putEntry(new DataEntry(DataKey.STRING_S3_CONFIG_SK_IP_PORT, s3ConfigHandler.skIpPort, 5, S3ConfigHandler.class.getName(), true));
                                    AbxLog.d("CONFIG::SK IP PORT : " + s3ConfigHandler.skIpPort, true);
                                }
                            }
                            int lookupHashIndex6 = s3ConfigHandler.lookupHashIndex(jSONObject, "brown");
                            if (lookupHashIndex6 != -1) {
                                // The ping version and ping period are applied the same way:
                                // copied to the handler field, then stored as Integer entries.
                                s3ConfigHandler.skPingVersion = lookupHashIndex6;
                                dataRegistry.putEntry(new DataEntry(DataKey.INT_S3_CONFIG_SK_PING_VERSION, Integer.valueOf(lookupHashIndex6), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::SK PING VER : " + s3ConfigHandler.skPingVersion, true);
                            }
                            int lookupHashIndex7 = s3ConfigHandler.lookupHashIndex(jSONObject, "ivory");
                            if (lookupHashIndex7 != -1) {
                                s3ConfigHandler.skPingPeriodMs = lookupHashIndex7;
                                dataRegistry.putEntry(new DataEntry(DataKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, Integer.valueOf(lookupHashIndex7), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::SK PING PERIOD SEC : " + s3ConfigHandler.skPingPeriodMs, true);
                            }
                            int lookupHashIndex8 = s3ConfigHandler.lookupHashIndex(jSONObject, "purple");
                            if (lookupHashIndex8 != -1) {
                                // Only a value of 1 activates in-app messages, and the stored Long
                                // is what requestInAppMessages, showInAppMessage and
                                // openInAppMessage later compare against 1.
                                s3ConfigHandler.inAppMessageActive = lookupHashIndex8 == 1;
                                dataRegistry.putEntry(new DataEntry(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, Long.valueOf(lookupHashIndex8), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::InAppMessage Active : " + s3ConfigHandler.inAppMessageActive, true);
                            }
                            // optJSONObject returns null when the key is missing or is not an
                            // object, so the getJSONObject call that follows cannot throw for
                            // those cases.
                            if (jSONObject.optJSONObject("eventSamplings") != null) {
                                JSONObject jSONObject2 = jSONObject.getJSONObject("eventSamplings");
                                dataRegistry.putEntry(new DataEntry(DataKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, jSONObject2.toString(), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::EVENT SAMPLING FILTER : " + jSONObject2.toString(), true);
                            }

                            int lookupHashIndex9 = s3ConfigHandler.lookupHashIndex(jSONObject, "gray");

                            if (lookupHashIndex9 != -1) {
                                // The stored value is read by requestDfnId, which starts the
                                // beacon only when it equals 1.
                                s3ConfigHandler.tvAttributionActive = lookupHashIndex9 == 1;
                                dataRegistry.putEntry(new DataEntry(DataKey.LONG_S3_CONFIG_TV_ATTRIBUTION_ACTIVE, Long.valueOf(lookupHashIndex9), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::TVAttribution Active : " + s3ConfigHandler.tvAttributionActive, true);
                            }
                            // A single save() persists all the entries put above; on a
                            // JSONException this point is not reached, although keys handled
                            // before the failure have already been put.
                            dataRegistry.save();
                        }
                    } catch (JSONException e2) {
                        AbxLog.d("CONFIG : The format received from server is not valid. Can't create new JSONObject.", true);
                        AbxLog.d(Arrays.toString(e2.getStackTrace()), true);
                    }
                    // Runs after every successful response, including an empty body or one that
                    // failed to parse, so the handler is always reinitialised from the registry.
                    S3ConfigHandler.Holder.instance.initDefaults(SdkManager.this.storage);
                }

                @Override
                public void onFailure(int i2) {
                    AbxLog.w("AppSyncConfig Failed : Can not get S3 config.json file....  responseCode : " + i2, true);
                }
            });
            // The app key read from the registry is formatted into ServerConfig.configUrl to build
            // the request URL, and the request is sent as a GET.
            String string = this.storage.getString(DataKey.STRING_APPKEY, (String) null);
            String format = String.format(ServerConfig.configUrl, string);
            DeferredDeeplinkResolver resolver = new DeferredDeeplinkResolver(this.storage, this.context);
            resolver.url = format;
            resolver.method = DeferredDeeplinkResolver.HttpMethod.GET;
            deferredDeeplinkFetcher.fetchAsync(resolver);
        } catch (Exception e2) {
            AbxLog.e("API Error: " + e2.getMessage(), false);
        }
    }

    @Override
    public void syncGdprSettings() {
        try {
            DeferredDeeplinkFetcher deferredDeeplinkFetcher = new DeferredDeeplinkFetcher(new DeferredDeeplinkFetcher.ResponseListener() {
                @Override
                public void onSuccess(String body, int code) {
                    AbxLog.d("GDPR connect success!!", true);
                    // Inside the anonymous listener, getClass() names the listener class, so that
                    // is the owner string stored with these entries.
                    SdkManager.this.storage.putEntry(new DataEntry(DataKey.LONG_GDPR_FORGETME, Long.valueOf(1L), 5, getClass().getName(), true));
                    SdkManager.this.storage.putEntry(new DataEntry(DataKey.LONG_GDPR_FORGETME_SERVER_SYNC, Long.valueOf(1L), 5, getClass().getName(), true));
                }

                @Override
                public void onFailure(int code) {
                    AbxLog.d("GDPR connect failed!! responseCode : " + code, true);
                    SdkManager.this.storage.putEntry(new DataEntry(DataKey.LONG_GDPR_FORGETME, Long.valueOf(1L), 5, getClass().getName(), true));
                    SdkManager.this.storage.putEntry(new DataEntry(DataKey.LONG_GDPR_FORGETME_SERVER_SYNC, Long.valueOf(0L), 5, getClass().getName(), true));
                }
            });
            SubjectRequest request = new SubjectRequestBuilder(this.storage).build();

            // toString(4) can throw JSONException, which is caught below together with any error
            // from building or sending the request.
            AbxLog.d("GDPRModel : " + request.getJson().toString(4), true);

            deferredDeeplinkFetcher.fetchAsync(new DeferredDeeplinkResolver(this.storage, this.context).withBody(request));
        } catch (Exception e) {
            AbxLog.e("API Error: " + e.getMessage(), false);
            AbxLog.e("GDPR Request Error: " + e.getMessage(), true);
        }
        // Runs on every path, including after a request error.
        this.storage.save();
    }

    @Override
    public void flushEventBufferNow() {
        // Same lookup as sendPendingEvents, but it flushes through EventBuffer.flushQuietly.
        ObservableSource.toResult(this.sdkComponent::getEventBuffer).ifPresent((IObserver<EventBuffer>) EventBuffer::flushQuietly);
    }

    @Override
    public void saveLocalSettings() {
        // Reapplies the handler defaults from the current registry contents without any network
        // call.
        S3ConfigHandler.Holder.instance.initDefaults(this.storage);
    }

    @Override
    public void resetFrequencyCap() {
        ExecutorService executorService = this.sdkExecutor;
        if (executorService != null && !executorService.isShutdown()) {
            // The reset runs on sdkExecutor, so it is ordered with other in-app message database
            // work. It is dropped when the executor is missing or shut down.
            this.sdkExecutor.submit(this::resetFrequencyCapPerSession);
        }
    }

    /**
     * Builds the record from the live user property store and the registry, and overwrites
     * whatever the reference held before.
     */
    private void buildEventIntoReference(AnalyticsEvent analyticsEvent, AtomicReference<SdkEventRecord> atomicReference, io.selvedex.sdk.socket.UserPropertyStore userPropertyStore) {
        EventRecordBuilder eventRecordBuilder = new EventRecordBuilder(userPropertyStore, this.storage);
        eventRecordBuilder.event = analyticsEvent;
        atomicReference.getAndSet(eventRecordBuilder.build());
    }

    /**
     * Runs on sdkExecutor. Each InAppMessage row is joined with its portrait and landscape image
     * info and its triggers. The completion receives Success with the list, or Error with the
     * exception. An empty table yields Success with an empty list.
     */
    private void loadInAppMessages(Completion completion) {
        ArrayList<DfnInAppMessage> messages = new ArrayList<>();
        Object result;
        try {
            Cursor cursor = this.inAppMessageDao.dbHelper.getReadableDatabase()
                    .query("InAppMessage",
                    new String[]{"CampaignId", "PortraitAvailable", "LandscapeAvailable", "TimezoneOffset",
                    "TimezoneType", "Type", "Layout", "html", "BgStyleBgColor", "BgStyleOverlayColor", "ContentsText",
                    "ContentsButtons", "DefaultCloseButtonColor", "DefaultCloseButtonBgColor", "StickyBannerOption",
                    "ScrollableImageOption", "StartDateTime", "EndDateTime", "ExternalAttr", "ExtConfig"}, null, null,
                    null, null, null);
            while (cursor.moveToNext()) {
                String campaignId = cursor.getString(cursor.getColumnIndex("CampaignId"));
                // A missing image map makes that orientation's bitmap, URL and downloaded flag all
                // null. For example, a row with only a portrait image gets null for all three
                // landscape fields.
                HashMap<String, Object> portraitImage = this.inAppMessageDao.getImageInfo(campaignId, "portrait", false);
                HashMap<String, Object> landscapeImage = this.inAppMessageDao.getImageInfo(campaignId, "landscape", false);
                // The click action is taken only from the portrait image info, so a campaign with
                // no portrait image gets a null click action even if it has a landscape image.
                String clickAction = portraitImage != null ? (String) portraitImage.get("clickAction") : null;
                DfnInAppMessage message = new DfnInAppMessage(campaignId, cursor.getString(cursor.getColumnIndex("Type")),
                        cursor.getString(cursor.getColumnIndex("Layout")),
                        portraitImage == null ? null : (Bitmap) portraitImage.get("imageBitmap"),
                        portraitImage == null ? null : (String) portraitImage.get("imageURL"),
                        portraitImage == null ? null : (Boolean) portraitImage.get("isDownLoaded"),
                        landscapeImage == null ? null : (Bitmap) landscapeImage.get("imageBitmap"),
                        landscapeImage == null ? null : (String) landscapeImage.get("imageURL"),
                        landscapeImage == null ? null : (Boolean) landscapeImage.get("isDownLoaded"), clickAction,
                        cursor.getString(cursor.getColumnIndex("BgStyleBgColor")),
                        cursor.getString(cursor.getColumnIndex("BgStyleOverlayColor")),
                        cursor.getString(cursor.getColumnIndex("ContentsText")),
                        cursor.getString(cursor.getColumnIndex("ContentsButtons")),
                        cursor.getString(cursor.getColumnIndex("DefaultCloseButtonColor")),
                        cursor.getString(cursor.getColumnIndex("DefaultCloseButtonBgColor")),
                        cursor.getString(cursor.getColumnIndex("StickyBannerOption")),
                        cursor.getString(cursor.getColumnIndex("ScrollableImageOption")),
                        cursor.getLong(cursor.getColumnIndex("StartDateTime")),
                        cursor.getLong(cursor.getColumnIndex("EndDateTime")),
                        CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex("ExternalAttr"))),
                        CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex("ExtConfig"))),
                        this.inAppMessageDao.getTriggers(campaignId));
                messages.add(message);
            }
            cursor.close();
            result = Success.of(messages);
        } catch (Exception e) {
            result = Error.of(e);
        }
        completion.handle(result);
    }

    /**
     * Sends a DELETE identity request and waits for the result. Success calls stopSdk(true);
     * failure calls stopSdk(false), which wipes local data unless the state is already
     * DELETE_NOT_SYNCED. The returned Result mirrors the request outcome.
     */
    public Result<Empty> deleteUserData(final String userId) {
        try {
            IdentityRequest identityRequest = new IdentityRequestBuilder(this.sdkComponent, userId, IdentityRequest.Action.DELETE).build();
            AbxLog.d(identityRequest.getJson().toString(4), true);
            AbxLog.d(identityRequest.describe(), true);
            DeferredDeeplinkResolver httpRequest = new DeferredDeeplinkResolver(this.storage, this.context).withBody(identityRequest);
            if (new DeferredDeeplinkFetcher().fetchResult(httpRequest).onSuccess(response -> {
                AbxLog.d("Delete User Data API connect success!!", true);
                stopSdk(true);
            }).onFailure(error -> {
                AbxLog.w("Delete User Data API connect failed!!", true);
                stopSdk(false);
            }).isSucceeded()) {
                return Success.empty();
            }
            return Error.of("Delete API Request Error");
        } catch (Exception e) {
            AbxLog.e("Delete API Request Error: " + e.getMessage(), true);
            return Error.of(e);
        }
    }

    @Override
    public void registerNetworkCallback() {
        if (Build.VERSION.SDK_INT >= 21) {
            this.wifiRepeater = new SocketClientManager(this.storage);
            this.connectivityManager = (ConnectivityManager) this.context.getSystemService("connectivity");
            this.networkCallback = null;
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // Transport type 1 is NetworkCapabilities.TRANSPORT_WIFI, so the callback only fires
            // for Wi-Fi networks.
            builder.addTransportType(1);
            NetworkRequest request = builder.build();
            ConnectivityManager.NetworkCallback callback = this.networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // Reads the field each time, so it uses whichever SocketClientManager is
                    // current when the network becomes available.
                    SdkManager.this.wifiRepeater.connect();
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    SocketClientManager repeater = SdkManager.this.wifiRepeater;
                    AbxLog.d("SKB:: Wifi is disconnected! Cancel repeat.", true);
                    // Stopping the repeater when the network is lost means a later onAvailable has
                    // to call connect() again.
                    repeater.stop();
                }
            };
            this.connectivityManager.registerNetworkCallback(request, callback);
        }
    }

    @Override
    public Boolean isEventAllowed(final UserProperty userProperty) {
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        ObservableSource.toResult(this.sdkComponent::getUserPropertyStore).ifPresent(userPropertyStore -> {
            atomicBoolean.getAndSet(userPropertyStore.applyUserProperties(userProperty));
        });
        return atomicBoolean.get();
    }

    /**
     * Builds one of three requests. In the NORMAL state it builds a RESTART request. In
     * INIT_RESTART_NOT_SYNCED it builds an INITIALIZE request by hand. In any other non-NORMAL
     * state it builds an INITIALIZE request through the builder.
     */
    public IdentityRequest buildRestartRequest(final String userId) {
        if (DateParser.getDrState(this.storage) != SyncState.NORMAL) {
            IdentityRequestBuilder identityRequestBuilder = new IdentityRequestBuilder(this.sdkComponent, userId, IdentityRequest.Action.INITIALIZE);
            if (DateParser.getDrState(this.storage) == SyncState.INIT_RESTART_NOT_SYNCED) {
                // Flushing the builder's event base and collecting device state happen before the
                // identifier fields are read from storage.
                identityRequestBuilder.eventBase.flush();
                identityRequestBuilder.deviceCollector.collectAll();
                // The identity snapshot is built from registry values. Any identifier not yet
                // stored is null, and the two boolean flags default to false.
                IdentityInfo identityInfo = new IdentityInfo(identityRequestBuilder.storage.getString(DataKey.STRING_ADID, null), identityRequestBuilder.storage.getString(DataKey.STRING_GAID, null), identityRequestBuilder.storage.getString(DataKey.STRING_UUID, null), identityRequestBuilder.storage.getString(DataKey.STRING_IDFA, null), identityRequestBuilder.storage.getString(DataKey.STRING_IDFV, null), identityRequestBuilder.storage.getString(DataKey.STRING_IGAW_ID, null), identityRequestBuilder.storage.getString(DataKey.STRING_DFN_ID, null), identityRequestBuilder.storage.getBoolean(DataKey.BOOLEAN_AD_ID_OPT_OUT, false), identityRequestBuilder.storage.getString(DataKey.STRING_DEVICE_ID, null), identityRequestBuilder.storage.getString(DataKey.STRING_REGISTRATION_ID, null), identityRequestBuilder.storage.getBoolean(DataKey.BOOLEAN_IS_PUSH_ENABLE, false), false);
                String eventDatetime = identityRequestBuilder.storage.getString(DataKey.STRING_INIT_RESTART_EVENT_DATETIME, null);
                String lastOpenId = identityRequestBuilder.storage.getString(DataKey.STRING_LAST_OPEN_ID, null);
                String appKey = identityRequestBuilder.storage.getString(DataKey.STRING_APPKEY, null);
                // The previous id is cleared first and set to lastOpenId only after the common and
                // event JSON have been added. If a JSONException occurs, it stays null.
                identityRequestBuilder.storage.putEntry(new DataEntry(DataKey.STRING_PREV_ID, null, 5, IdentityRequestBuilder.class.getName(), true));
                JSONObject request = new JSONObject();
                try {
                    // The rebuilt event reuses the last open id as its event id, has no previous
                    // id, group "abx" and an empty name, and is timestamped with the stored
                    // restart datetime.
                    AnalyticsEvent analyticsEvent = new AnalyticsEvent(lastOpenId, null, "abx", "", null, 0L, 0L, eventDatetime);
                    CommonInfo commonInfo = new SessionBuilder(identityRequestBuilder.storage, identityRequestBuilder.context, identityRequestBuilder.deviceCollector).build();
                    // A DefaultPayloadProvider is used here instead of the live user property
                    // store.
                    EventRecordBuilder eventRecordBuilder = new EventRecordBuilder(new PayloadProvider.DefaultPayloadProvider(), identityRequestBuilder.storage);
                    eventRecordBuilder.event = analyticsEvent;
                    SdkEventRecord eventRecord = eventRecordBuilder.build();
                    request.put("common", commonInfo.getJson());
                    request.put("evt", eventRecord.getJson());
                    identityRequestBuilder.storage.putEntry(new DataEntry(DataKey.STRING_PREV_ID, lastOpenId, 5, IdentityRequestBuilder.class.getName(), true));
                } catch (JSONException e) {
                    AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                }
                // If a JSONException occurred, the request is still returned, carrying whatever
                // parts of the JSON were filled before the failure.
                return new IdentityRequest(identityInfo, identityRequestBuilder.userId, identityRequestBuilder.action, eventDatetime, request, appKey);
            }
            return identityRequestBuilder.build();
        }
        return new IdentityRequestBuilder(this.sdkComponent, userId, IdentityRequest.Action.RESTART).build();
    }

    @Override
    public void startPingBeacon(final String dfnId) {
        Executors.newSingleThreadExecutor().execute(() -> PCI.with(currentActivity).beaconStart(dfnId, "1004"));
    }

    @Override
    public void logEventBatch(final String eventName, final List<JSONObject> eventData) {
        if (S3ConfigHandler.Holder.instance.isEventBlocked(eventName, "abx")) {
            return;
        }
        if (ObservableSource.toResult(this.sdkComponent::getSamplingFilter)
                .map((Mapper<SamplingFilter, Boolean>) samplingFilter -> {
                    return samplingFilter.isSampledOut("abx:" + eventName);
                }).orElse(Boolean.FALSE)) {
            return;
        }

        long currentTimeMillis = System.currentTimeMillis();
        final String eventId = CommonUtils.randomUUIDWithCurrentTime(currentTimeMillis);
        final String currentUTCInDBFormat = CommonUtils.getCurrentUTCInDBFormat(currentTimeMillis);
        String preId = this.storage.getString(DataKey.STRING_PREV_ID, null);
        // Both counters are incremented once per batch rather than once per item, so every page of
        // the batch carries the same session and event order numbers.
        final long sessionOrderNo = this.storage.incrementCounter(DataKey.LONG_SESSION_ORDER_NO);
        final long eventOrderNo = this.storage.incrementCounter(DataKey.LONG_EVENT_ORDER_NO);
        int page = 1;

        // put mutates the caller's JSONObjects, so after this call each item in eventData carries
        // its "abx:page" key. For example, a three-item batch gets pages 1, 2 and 3.
        for (JSONObject params : eventData) {
            try {
                JSONObject pageObject = new JSONObject();
                pageObject.put("abx:page", page);
                // The page number goes through parseValueWithDataType with the PREFIX type and is
                // read back as a string, so the stored value is whatever string that conversion
                // produces.
                params.put("abx:page",
                        CommonUtils.parseValueWithDataType(pageObject, CommonUtils.FixType.PREFIX).getString("abx:page"));
            } catch (JSONException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }

            SdkEventRecord eventRecord = buildEventModel(new AnalyticsEvent(
                    eventId, preId, "abx", eventName,
                    CommonUtils.getMapFromJSONObject(params), 0L, 0L, sessionOrderNo, eventOrderNo,
                    currentUTCInDBFormat));

            // An item whose record cannot be built stops the batch. Earlier items are already
            // buffered, and PREV_ID is not updated.
            if (eventRecord == null) {
                AbxLog.e("repositoryImpl::logEvent error!! eventModel is null", true);
                return;
            }

            ObservableSource.toResult(this.sdkComponent::getEventBuffer).ifPresent(eventBuffer -> {
                eventBuffer.addEvent(eventRecord);
            });
            page++;
        }
        // After the whole batch, PREV_ID becomes the shared batch event id.
        this.storage.putEntry(new DataEntry(DataKey.STRING_PREV_ID, eventId, 5, SdkManager.class.getName(), true));
    }

    @Override
    public void clearCurrentActivity(final Activity activity) {
        ExecutorService executorService = this.sdkExecutor;
        if (executorService != null && !executorService.isShutdown()) {
            this.sdkExecutor.submit(() -> {
                if (this.currentActivity == activity) {
                    this.currentActivity = null;
                }
            });
        }
    }

    @Override
    public void requestInAppMessages(final Completion<Result<Empty>> completion) {
        // A flag that has never been synced reads as the default -1, which is treated the same as
        // inactive; only exactly 1 lets the request proceed.
        if (this.storage.getLong(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) != 1L) {
            completion.handle(Error.of("InAppMessage is not active!"));
            return;
        }
        AbxLog.d("inAppMessageApiConnection start ::: ", true);
        try {
            DeferredDeeplinkFetcher deferredDeeplinkFetcher = new DeferredDeeplinkFetcher(new DeferredDeeplinkFetcher.ResponseListener() {
                @Override
                public void onSuccess(final String body, int code) {
                    AbxLog.d("Terminated inAppMessageApiConnection", true);
                    AbxLog.d("inAppMessageApiConnection connectSuccess !! response: " + body, true);
                    ExecutorService executorService = SdkManager.this.sdkExecutor;
                    if (executorService != null && !executorService.isShutdown()) {
                        SdkManager.this.sdkExecutor.submit(() -> {
                            try {
                                // Storing the response is done inside the executor task, so it is
                                // serialized with other in-app message database work.
                                SdkManager.this.inAppMessageDao.insertApiResponse(body);
                                completion.handle(Success.empty());
                            } catch (Exception e) {
                                AbxLog.d("inserApiResponse2Table jsonerror : " + e, true);
                                completion.handle(Error.of(e));
                            }
                        });
                        return;
                    }
                    completion.handle(Error.of("inAppMessageExecutorService is null or shutdowned"));
                }

                @Override
                public void onFailure(int code) {
                    AbxLog.d("Terminated inAppMessageApiConnection", true);
                    AbxLog.d("inAppMessageApiConnection connectFail !! ", true);
                    completion.handle(Error.of("inAppMessageApiConnection connectFail !!"));
                }
            });
            InAppMessageRequest request = new InAppMessageRequestBuilder(this.storage, this.context, this.deviceInfo, this.sdkComponent, new JSONArray()).build();

            AbxLog.d("inAppMessageRequest: " + request.getJson().toString(4), true);
            AbxLog.d("inAppMessageRequest: " + ServerConfig.iamUrl, true);

            String token = this.storage.getString(DataKey.STRING_IN_APP_MESSAGE_TOKEN, null);
            HashMap<String, String> headers = new HashMap<>();
            // The Authorization header is only sent when a token has been stored; otherwise the
            // header map stays empty.
            if (token != null) {
                headers.put("Authorization", token);
            }
            DeferredDeeplinkResolver resolver = new DeferredDeeplinkResolver(this.storage, this.context);
            resolver.headers = headers;
            final DeferredDeeplinkResolver httpRequest = resolver.withBody(request);
            ExecutorService executorService = this.sdkExecutor;
            // This check repeats the one in the listener because the fetch itself also has to be
            // submitted to sdkExecutor.
            if (executorService == null || executorService.isShutdown()) {
                AbxLog.d("inAppMessageExecutorService is null or shutdowned", true);
                completion.handle(Error.of("inAppMessageExecutorService is null or shutdowned"));
                return;
            }
            this.sdkExecutor.submit(() -> {
                deferredDeeplinkFetcher.fetchAsync(httpRequest);
            });
        } catch (JSONException e) {
            AbxLog.e("inAppMessageApiConnection Request Error: " + e.getMessage(), true);
            completion.handle(Error.of(e));
        }
    }

    @Override
    public void showInAppMessage(final String eventName) {
        if (this.storage.getLong(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) != 1L) {
            return;
        }
        ExecutorService executorService = this.sdkExecutor;
        if (executorService != null && !executorService.isShutdown()) {
            Activity activity = this.currentActivity;
            if (activity != null && !activity.isFinishing()) {
                this.sdkExecutor.submit(() -> {
                    showInAppMessageOnUi(eventName);
                });
                return;
            }
            AbxLog.d("InAppMessage:: Can't use current activity!", true);
        }
    }

    /**
     * Shows at most one message at a time, using the shared isShowingMessage flag. The trigger
     * lookup is told the orientation, because orientation value 1 is
     * Configuration.ORIENTATION_PORTRAIT. When no message matches the event, nothing is shown.
     */
    private void showInAppMessageOnUi(String eventName) {
        Activity activity = this.currentActivity;
        if (activity != null && !activity.isFinishing()) {
            if (ForegroundState.Holder.INSTANCE.isShowingMessage.get()) {
                AbxLog.d("InAppMessage already shown", true);
                return;
            }
            try {
                boolean isPortrait = this.currentActivity.getResources().getConfiguration().orientation == 1;
                DfnInAppMessage message = this.inAppMessageDao.getInAppMessageFromTriggerEvent(eventName, isPortrait);
                if (message != null) {
                    // The factory is picked from the message, and its callback stores the created
                    // dialog so that dismissInAppMessage can close it later.
                    this.inAppViewer.getFactory(message).createMessageView(this.currentActivity, message, dialog -> this.inAppDialog = dialog);
                }
            } catch (NullPointerException e) {
                AbxLog.e("triggerInAppMessage: nullpointerException" + Arrays.toString(e.getStackTrace()), true);
            }
            return;
        }
        AbxLog.d("InAppMessage:: Can't use current activity!", true);
    }

    /**
     * A null response is reported as NULL_RESPONSE_ERROR. A body that fails to parse, or has no
     * "histories" array, is treated as an empty list rather than as an error. For example, a body
     * of {"histories":[a,b]} stores both entries locally and completes with two ActionHistory
     * objects.
     */
    private void handleActionHistoryResponse(final Completion completion,
                                             final DeferredDeeplinkFetcher.Response response) {
        if (response == null) {
            completion.handle(ActionHistoryError.NULL_RESPONSE_ERROR.getError());
            return;
        }
        JSONArray histories;
        try {
            histories = new JSONObject(response.body).optJSONArray("histories");
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            histories = new JSONArray();
        }
        if (histories == null) {
            histories = new JSONArray();
        }
        AbxLog.d(histories.toString(), true);
        // The raw histories are written to the local store before they are converted, so the local
        // copy is updated even if a later conversion fails.
        this.actionHistoryDao.insertHistories(histories);
        ArrayList<ActionHistory> actionHistories = new ArrayList<>();
        for (int i = 0; i < histories.length(); i++) {
            actionHistories.add(ActionHistory.fromJSONObject(histories.optJSONObject(i), true));
        }
        completion.handle(Success.of(actionHistories));
    }

    @Override
    public void getLocalActionHistory(final Completion<Result<Empty>> completion) {
        ExecutorService executorService = this.actionHistoryExecutor;
        if (executorService != null && !executorService.isShutdown()) {
            this.actionHistoryExecutor.submit(() -> {
                completion.handle(this.actionHistoryDao.deleteSyncedHistories());
            });
            return;
        }
        completion.handle(Error.of("actionHistoryExecutor is not available now!"));
    }

    @Override
    public void requestDfnId() {
        final DataRegistry dataRegistry = this.storage;
        final Context context = this.context;
        final DeviceStateCollector deviceStateCollector = this.deviceInfo;
        CommonInfo commonInfo = new SessionBuilder(dataRegistry, context, deviceStateCollector).build();
        InitRequest initRequest = new InitRequest(commonInfo.identity, commonInfo.deviceInfo,
                CommonUtils.getCurrentUTCInDBFormat());
        final DeferredDeeplinkResolver httpRequest = new DeferredDeeplinkResolver(this.storage, this.context).withBody(initRequest);
        new DeferredDeeplinkFetcher().fetchResult(httpRequest).onSuccess(response -> {
            AbxLog.d("DFN-ID API connect success!! " + response.body, true);
            try {
                JSONObject data = new JSONObject(response.body).optJSONObject("data");
                String dfnId;
                if (data != null) {
                    // optString returns an empty string when the key is absent, so isNullOrEmpty
                    // below rejects both a missing data object and a missing id, and the registry
                    // is left unchanged.
                    dfnId = data.optString("dfn_id");
                } else {
                    dfnId = null;
                }
                if (CommonUtils.isNullOrEmpty(dfnId)) {
                    AbxLog.e("DFN-ID is null or empty", true);
                    return;
                }
                this.storage.putEntry(new DataEntry(DataKey.STRING_DFN_ID, dfnId, 5, SdkManager.class.getName(), true));
                if (this.storage.getLong(DataKey.LONG_S3_CONFIG_TV_ATTRIBUTION_ACTIVE, 0L) == 1L) {
                    startPingBeacon(dfnId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).onFailure(error -> AbxLog.w("DFN-ID API connect failed!! " + error.getMessage(), true));
    }

    @Override
    public void logEvent(final AnalyticsEvent analyticsEvent) {
        if (S3ConfigHandler.Holder.instance.isEventBlocked(analyticsEvent.eventName, analyticsEvent.group)) {
            return;
        }
        if (ObservableSource.toResult(this.sdkComponent::getSamplingFilter)
                .map((Mapper<SamplingFilter, Boolean>) samplingFilter -> {
                    return isFilteredEvent(analyticsEvent, samplingFilter);
                }).orElse(Boolean.FALSE)) {
            return;
        }
        SdkEventRecord eventRecord = buildEventModel(analyticsEvent);
        if (eventRecord == null) {
            AbxLog.e("repositoryImpl::logEvent error!! eventModel is null", true);
            return;
        }
        ObservableSource.toResult(this.sdkComponent::getEventBuffer).ifPresent(eventBuffer -> {
            eventBuffer.addEvent(eventRecord);
        });
        // PREV_ID advances even when no event buffer is available and the record was not queued.
        this.storage.putEntry(new DataEntry(DataKey.STRING_PREV_ID, analyticsEvent.eventId, 5, SdkManager.class.getName(), true));
        ObservableSource.toResult(this.sdkComponent::getContext).ifPresent(eventContext -> {
            handleEndSession(analyticsEvent, eventContext);
        });
    }

    private void saveNotificationAction(String pushData) {
        // Picks the alert text in a fixed order: custom_alert under the full language string, then
        // under its first two characters, then the top-level alert object, and finally an empty
        // object. For example, a language of "en-US" tries "en-US" and then "en". The history id
        // is "PUSH_ANDROID::" followed by notification_id, which becomes 0 when that field is
        // missing.
        try {
            JSONObject payload = new JSONObject(pushData);
            // getJSONObject throws when custom_alert is missing. The outer catch then only prints
            // the error, and no history row is written.
            JSONObject customAlert = payload.getJSONObject("custom_alert");
            String language = CommonUtils.getLanguage(this.actionHistoryDao.context);
            JSONObject alert;
            if (customAlert.has(language)) {
                alert = customAlert.getJSONObject(language);
            } else if (customAlert.has(language.substring(0, 2))) {
                alert = customAlert.getJSONObject(language.substring(0, 2));
            } else if (payload.has("alert")) {
                alert = payload.getJSONObject("alert");
            } else {
                alert = new JSONObject();
            }
            String title = alert.optString("title");
            String body = alert.optString("body");
            String img = alert.optString("img");
            String largeIcon = alert.optString("large_icon");
            String bigTextTitle = alert.optString("big_text_title");
            String bigTextBody = alert.optString("big_text_body");
            String summaryText = alert.optString("summary_text");
            String campaignId = payload.optString("abx:gf:campaign_id");
            String stepId = payload.optString("abx:gf:step_id");
            String cycleTime = payload.optString("abx:gf:cycle_time");
            long notificationId = payload.optLong("notification_id");
            String historyId = "PUSH_ANDROID::" + notificationId;
            int campaignRevisionNo = payload.optInt("abx:gf:campaign_revision_no");
            JSONObject deepLinkJson = payload.optJSONObject("deep_link_json");
            String deepLinkUrl = payload.optString("deep_link_url");
            long currentTimeMillis = System.currentTimeMillis();
            ActionContent content = new ActionContent(notificationId, title, null, body, bigTextTitle, bigTextBody,
                    summaryText, largeIcon, img, deepLinkJson, deepLinkUrl, false, null, new ArrayList<>());
            // The history row is stored with an empty group code and with both trailing flags
            // false, and its timestamp is the current device time.
            this.actionHistoryDao.dbHelper.insertHistory(historyId, "PUSH_ANDROID", content.getJson().toString(),
                    currentTimeMillis, campaignId, campaignRevisionNo, stepId, cycleTime, "", false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearInAppData() {
        if (this.inAppMessageDao == null) {
            return;
        }
        ExecutorService executorService = this.sdkExecutor;
        if (executorService != null && !executorService.isShutdown()) {
            this.sdkExecutor.submit(this::deleteAllInAppData);
        }
    }

    /**
     * Applies the result of a restart request. A failed retry while the state is
     * INIT_RESTART_NOT_SYNCED changes nothing. On success, the restart datetime is cleared and, if
     * the state is not NORMAL, the tables and executors that stopSdk removed are rebuilt. Every
     * path past the first check marks the SDK as not stopped and sets the server-sync flag to the
     * inverse of restartSynced.
     */
    public void setSdkStopped(final boolean restartSynced) {
        if (DateParser.getDrState(this.storage) == SyncState.INIT_RESTART_NOT_SYNCED && !restartSynced) {
            AbxLog.e("Initialize restart failed again!", true);
            return;
        }
        if (restartSynced) {
            this.storage.putEntry(new DataEntry(DataKey.STRING_INIT_RESTART_EVENT_DATETIME, null, 5,
                    SdkManager.class.getName(), true));
            if (DateParser.getDrState(this.storage) != SyncState.NORMAL) {
                // stopSdk shut down the DAO's executor with shutdownNow, so a fresh one is needed
                // before the DAO can run tasks again.
                this.inAppMessageDao.executor = Executors.newSingleThreadExecutor();
                InAppMessageDbHelper dbHelper = this.inAppMessageDao.dbHelper;
                SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
                writableDatabase.execSQL(dbHelper.inAppMessageTable.createSql());
                writableDatabase.execSQL(dbHelper.imageTable.createSql());
                writableDatabase.execSQL(dbHelper.triggersTable.createSql());
                writableDatabase.execSQL(dbHelper.availableTimeTable.createSql());
                writableDatabase.execSQL(dbHelper.currentFrequencyTable.createSql());
                AbxLog.d("InAppMessage Database is created", true);
                // Replaces the sdkExecutor that stopSdk shut down, which re-enables every
                // executor-guarded in-app message method.
                this.sdkExecutor = Executors.newSingleThreadExecutor();
                try {
                    SQLiteDatabase actionHistoryDatabase = this.actionHistoryDao.dbHelper.getWritableDatabase();
                    // The schema declares HistoryId UNIQUE. IF NOT EXISTS makes this statement
                    // harmless when the table was never dropped.
                    actionHistoryDatabase.execSQL("CREATE TABLE IF NOT EXISTS ActionHistory (HistoryId TEXT UNIQUE, ActionType TEXT ,TimeStamp INT, StepId TEXT, CycleTime TEXT, Contents TEXT, CampaignRevisionNO INT, CampaignId TEXT, GroupCode TEXT, IsServerSynced INT DEFAULT 0, IsRead INT DEFAULT 0)");
                    AbxLog.d("ActionHistory Database is created", true);
                } catch (Exception e) {
                    AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                }
                // Replaces the actionHistoryExecutor that stopSdk shut down.
                this.actionHistoryExecutor = Executors.newSingleThreadExecutor();
            }
        }
        this.storage.putEntry(new DataEntry(DataKey.BOOLEAN_IS_SDK_STOPPED, Boolean.FALSE, 5,
                SdkManager.class.getName(), true));
        this.storage.putEntry(new DataEntry(DataKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC,
                Boolean.valueOf(!restartSynced), 5, SdkManager.class.getName(), true));
        this.storage.save();
    }

    /**
     * Sends pending events right away only when all three conditions hold: the device is offline,
     * the app is not in the foreground, and the event is named end_session. Any other combination
     * leaves the events buffered.
     */
    private void handleEndSession(AnalyticsEvent analyticsEvent, Context context) {
        boolean flushNow = !DateParser.isNetworkConnected(context) && !ForegroundState.Holder.INSTANCE.inForeground.get() && analyticsEvent.eventName.equals("end_session");
        if (flushNow) {
            sendPendingEvents();
        }
    }

    @Override
    public void dismissInAppMessage(final Activity activity) {
        Dialog dialog = this.inAppDialog;
        if (dialog != null) {
            if (dialog.isShowing() && activity != null && activity.equals(this.inAppDialog.getOwnerActivity())) {
                this.inAppDialog.dismiss();
            }
            this.inAppDialog = null;
        }
    }

    @Override
    public void getInAppMessages(final Completion<Result<List<DfnInAppMessage>>> completion) {
        if (this.inAppMessageDao == null) {
            completion.handle(Error.of("InAppMessageDAO is null!"));
            return;
        }
        ExecutorService executorService = this.sdkExecutor;
        if (executorService != null && !executorService.isShutdown()) {
            this.sdkExecutor.submit(() -> {
                loadInAppMessages(completion);
            });
            return;
        }
        completion.handle(Error.of("inAppMessageExecutorService is null or shutdowned"));
    }

    @Override
    public void openInAppMessage(final String messageId, final Completion<Result<Empty>> completion) {
        if (this.storage.getLong(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) != 1L) {
            completion.handle(Error.of("InAppMessage is not active!"));
            return;
        }
        ExecutorService executorService = this.sdkExecutor;
        if (executorService != null && !executorService.isShutdown()) {
            Activity activity = this.currentActivity;
            if (activity != null && !activity.isFinishing()) {
                this.sdkExecutor.submit(() -> {
                    openInAppMessageInternal(completion, messageId);
                });
                return;
            }
            AbxLog.d("InAppMessage:: Can't use current activity!", true);
            completion.handle(Error.of("inAppMessageExecutorService is null or shutdowned"));
            return;
        }
        completion.handle(Error.of("inAppMessageExecutorService is null or shutdowned"));
    }

    /**
     * Repeats the activity check on the executor thread. It then refuses while another message is
     * showing and reports a missing campaign as "InAppMessage is null.". A NullPointerException
     * during lookup or display is returned as an Error.
     */
    private void openInAppMessageInternal(Completion completion, String messageId) {
        Activity activity = this.currentActivity;
        if (activity != null && !activity.isFinishing()) {
            if (ForegroundState.Holder.INSTANCE.isShowingMessage.get()) {
                AbxLog.d("InAppMessage already shown", true);
                completion.handle(Error.of("InAppMessage already shown"));
                return;
            }
            try {
                boolean isPortrait = this.currentActivity.getResources().getConfiguration().orientation == 1;
                DfnInAppMessage message = this.inAppMessageDao.getInAppMessageByCampaignId(messageId, isPortrait);
                if (message == null) {
                    completion.handle(Error.of("InAppMessage is null."));
                    return;
                }
                this.inAppViewer.getFactory(message).createMessageView(this.currentActivity, message, dialog -> this.inAppDialog = dialog);
                // Success is reported once createMessageView has been called with the message.
                completion.handle(Success.empty());
            } catch (NullPointerException e) {
                AbxLog.e("openInAppMessage: NullPointerException" + Arrays.toString(e.getStackTrace()), true);
                completion.handle(Error.of(e));
            }
            return;
        }
        AbxLog.d("InAppMessage:: Can't use current activity!", true);
        completion.handle(Error.of("InAppMessage:: Can't use current activity!"));
    }

    @Override
    public void receivePushNotification(final String pushData) {
        ExecutorService executorService = this.actionHistoryExecutor;
        if (executorService != null && !executorService.isShutdown()) {
            this.actionHistoryExecutor.submit(() -> {
                saveNotificationAction(pushData);
            });
        }
    }

    /**
     * Wipes local SDK state. A second failed delete while the state is DELETE_NOT_SYNCED returns
     * early and leaves everything in place. Otherwise the in-app and action-history tables are
     * dropped, executors are shut down, network monitoring is stopped and the registry is cleared.
     * Finally the stopped flags are written and the app and secret keys are restored.
     */
    public void stopSdk(final boolean isStopWithServerSync) {
        if (DateParser.getDrState(this.storage) == SyncState.DELETE_NOT_SYNCED
                && !isStopWithServerSync) {
            AbxLog.e("Delete API failed again!", true);
            return;
        }

        // Both keys are read before the registry is wiped, so they can be written back at the end.
        String appKey = this.storage.getString(DataKey.STRING_APPKEY, null);
        String secretKey = this.storage.getString(DataKey.STRING_SECRETKEY, null);

        // shutdownNow interrupts any DAO task that is running and discards the ones still queued.
        this.inAppMessageDao.executor.shutdownNow();
        // The tables are only dropped when the image cleanup succeeds
        boolean imagesDeleted = true;
        try {
            this.inAppMessageDao.deleteAllImages();
        } catch (Exception e) {
            AbxLog.d("InAppMessage DB is already deleted", true);
            imagesDeleted = false;
        }
        if (imagesDeleted) {
            InAppMessageDbHelper dbHelper = this.inAppMessageDao.dbHelper;
            SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
            writableDatabase.execSQL(dbHelper.inAppMessageTable.dropSql());
            writableDatabase.execSQL(dbHelper.imageTable.dropSql());
            writableDatabase.execSQL(dbHelper.triggersTable.dropSql());
            writableDatabase.execSQL(dbHelper.availableTimeTable.dropSql());
            writableDatabase.execSQL(dbHelper.currentFrequencyTable.dropSql());
            AbxLog.d("InAppMessage Database is deleted", true);
        }

        if (this.sdkExecutor != null) {
            // After this, every executor-guarded in-app message method takes its unavailable
            // branch until setSdkStopped replaces the executor.
            this.sdkExecutor.shutdownNow();
        }
        this.currentActivity = null;
        try {
            SQLiteDatabase actionHistoryDatabase = this.actionHistoryDao.dbHelper.getWritableDatabase();
            actionHistoryDatabase.execSQL("DROP TABLE IF EXISTS ActionHistory");
            AbxLog.d("ActionHistory Database is deleted", true);
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        if (this.actionHistoryExecutor != null) {
            this.actionHistoryExecutor.shutdownNow();
        }
        DataRegistry dataRegistry = this.storage;
        // Replacing the maps drops every in-memory entry and registered listener, and deleteAll
        // clears the persistent backing store.
        dataRegistry.entries = new ConcurrentHashMap<>();
        dataRegistry.listeners = new HashMap<>();
        dataRegistry.storage.deleteAll();

        if (Build.VERSION.SDK_INT >= 21) {
            // The ConnectivityManager is fetched again here, because the field is only set by
            // registerNetworkCallback, which may never have run.
            ConnectivityManager manager = this.connectivityManager = (ConnectivityManager) this.context.getSystemService("connectivity");
            ConnectivityManager.NetworkCallback networkCallback = this.networkCallback;
            if (networkCallback != null) {
                manager.unregisterNetworkCallback(networkCallback);
            }
        }

        // These puts run after the wipe, so the stopped flags and the two keys are the only
        // entries this method leaves behind before save().
        this.storage.putEntry(
                new DataEntry(DataKey.BOOLEAN_IS_SDK_STOPPED, Boolean.TRUE
                        , 5, SdkManager.class.getName(), true));
        // The server-sync flag records whether the delete request succeeded. DELETE_NOT_SYNCED
        // handling at the top of this method depends on that outcome on a later call.
        this.storage.putEntry(
                new DataEntry(DataKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, Boolean.valueOf(
                        isStopWithServerSync), 5, SdkManager.class.getName(), true));
        this.storage.putEntry(
                new DataEntry(DataKey.STRING_APPKEY, appKey, 5, SdkManager.class.getName(), true));
        this.storage.putEntry(
                new DataEntry(DataKey.STRING_SECRETKEY, secretKey, 5, SdkManager.class.getName(), true));
        this.storage.save();
    }

    @Override
    public Result<Empty> restartSdk(final String userId) {
        try {
            IdentityRequest restartRequest = buildRestartRequest(userId);
            AbxLog.d(restartRequest.getJson().toString(4), true);
            AbxLog.d(restartRequest.describe(), true);

            final DeferredDeeplinkResolver httpRequest = new DeferredDeeplinkResolver(this.storage, this.context)
                    .withBody(restartRequest);
            if (new DeferredDeeplinkFetcher()
                    .fetchResult(httpRequest)
                    .onSuccess(response -> {
                        AbxLog.d("Restart SDK API connect success!!", true);
                        setSdkStopped(true);
                    }).onFailure(error -> {
                        AbxLog.w("Restart SDK API connect failed!!", true);
                        setSdkStopped(false);
                    }).isSucceeded()) {
                return Success.empty();
            }
            return Error.of("Restart API Request Error");
        } catch (Exception e) {
            AbxLog.e("Restart API Request Error: " + e.getMessage(), true);
            return Error.of(e);
        }
    }

    @Override
    public void fetchActionHistory(@Nullable final String idValue, final ActionHistoryIdType actionHistoryIdType, final List<String> actionTypes, final Completion<Result<List<ActionHistory>>> completion) {
        ExecutorService executorService = this.actionHistoryExecutor;
        if (executorService != null && !executorService.isShutdown()) {
            this.actionHistoryExecutor.submit(() -> {
                fetchActionHistoryInternal(actionHistoryIdType, actionTypes, idValue, completion);
            });
            return;
        }
        completion.handle(Error.of("actionHistoryExecutor is not available now!"));
    }

    /**
     * The query is built with zero for the last three builder arguments, and idValue, when given,
     * is sent as the Authorization header. The fetch is synchronous, and its outcome reaches the
     * completion through handleActionHistoryResponse or as SYNC_SERVER_ERROR. Afterwards, whatever
     * the fetch outcome, the last server timestamp is read and passed to deleteOutdatedPushData.
     */
    private void fetchActionHistoryInternal(ActionHistoryIdType actionHistoryIdType, List actionTypes, String idValue, final Completion completion) {
        HashMap<String, String> headers = new HashMap<>();
        ActionHistoryQuery query = new ActionHistoryQueryBuilder(this.storage, this.context, this.deviceInfo, this.sdkComponent, actionHistoryIdType, actionTypes, 0, 0, 0L).build();
        try {
            AbxLog.d(query.getJson().toString(4), true);
            AbxLog.d(ServerConfig.actionHistoryListUrl, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (idValue != null) {
            headers.put("Authorization", idValue);
        }
        DeferredDeeplinkResolver resolver = new DeferredDeeplinkResolver(this.storage, this.context);
        resolver.headers = headers;
        DeferredDeeplinkResolver httpRequest = resolver.withBody(query);

        new DeferredDeeplinkFetcher().fetchResult(httpRequest)
                .onSuccess(response -> handleActionHistoryResponse(completion, response))
                .onFailure(error -> completion.handle(ActionHistoryError.SYNC_SERVER_ERROR.getError()));
        Result lastServerTimestamp;
        try {
            lastServerTimestamp = Success.of(this.actionHistoryDao.dbHelper.getLastServerTimeStamp());
        } catch (Exception e) {
            lastServerTimestamp = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        // This step runs after the completion has already been called, so a caller cannot observe
        // its result.
        lastServerTimestamp.onSuccess((Completion<Long>) this::saveLastServerTimestamp)
                .onFailure(error -> AbxLog.d("getLastServerTimeStamp failed!", true));
    }

    /**
     * Logs the timestamp and passes it to deleteOutdatedPushData; exceptions from that call are
     * caught and not reported to any caller.
     */
    private void saveLastServerTimestamp(Long lastServerTimestamp) {
        AbxLog.d("getLastServerTimeStamp : " + lastServerTimestamp, true);
        long longValue = lastServerTimestamp;
        try {
            this.actionHistoryDao.dbHelper.deleteOutdatedPushData(longValue);
            Success.empty();
        } catch (Exception e) {
            ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
    }

    @Override
    public void getActionHistoryPage(final int offset, final int limit, final List<String> actionTypes, final Completion<Result<List<ActionHistory>>> completion) {
        ExecutorService executorService = this.actionHistoryExecutor;
        if (executorService != null && !executorService.isShutdown()) {
            this.actionHistoryExecutor.submit(() -> {
                loadActionHistoryPage(completion, offset, limit, actionTypes);
            });
            return;
        }
        completion.handle(Error.of("actionHistoryExecutor is not available now!"));
    }

    /**
     * Any exception from the paged query is reported as SQLITE_QUERY_ERROR rather than as the
     * original exception.
     */
    private void loadActionHistoryPage(Completion completion, int offset, int limit, List actionTypes) {
        Object result;
        try {
            result = Success.of(this.actionHistoryDao.dbHelper.queryPagedByActionTypes(offset, limit, actionTypes));
        } catch (Exception e) {
            result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        completion.handle(result);
    }

    @Override
    public void getActionHistoryByIds(final List<String> actionTypes, final Completion<Result<List<ActionHistory>>> completion) {
        ExecutorService executorService = this.actionHistoryExecutor;
        if (executorService != null && !executorService.isShutdown()) {
            this.actionHistoryExecutor.submit(() -> {
                loadActionHistoryByIds(completion, actionTypes);
            });
            return;
        }
        completion.handle(Error.of("actionHistoryExecutor is not available now!"));
    }

    /**
     * Any exception from the query is reported as SQLITE_QUERY_ERROR.
     */
    private void loadActionHistoryByIds(Completion completion, List actionTypes) {
        Object result;
        try {
            result = Success.of(this.actionHistoryDao.dbHelper.queryByActionTypes(actionTypes));
        } catch (Exception e) {
            result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        completion.handle(result);
    }

    @Override
    public void deleteActionHistory(@Nullable final String idValue, final String historyId, final long timestamp, final Completion<Result<Empty>> completion) {
        ExecutorService executorService = this.actionHistoryExecutor;
        if (executorService != null && !executorService.isShutdown()) {
            this.actionHistoryExecutor.submit(() -> {
                deleteActionHistoryInternal(historyId, timestamp, completion, idValue);
            });
            return;
        }
        completion.handle(Error.of("actionHistoryExecutor is not available now!"));
    }

    /**
     * Deletes the row locally first and only then calls the server. A local failure stops here, so
     * the server is never asked to delete a row that is still stored locally. A path model that
     * cannot be built becomes NULL_ACTION_HISTORY_API_MODEL_ERROR, and a remote failure becomes
     * DELETE_REMOTE_DB_FAIL_ERROR.
     */
    private void deleteActionHistoryInternal(String historyId, long timestamp, final Completion completion, final String idValue) {
        Result result;
        try {
            this.actionHistoryDao.dbHelper.deleteHistory(historyId, timestamp);
            result = Success.empty();
        } catch (Exception e) {
            result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
        if (!result.isSucceeded()) {
            completion.handle(ActionHistoryError.SQLITE_QUERY_ERROR.getError());
            return;
        }
        ActionHistoryPath actionHistoryPath = null;
        try {
            // The path carries no id type, plus the specific history id and timestamp.
            // deleteAllActionHistoryInternal builds the opposite combination.
            actionHistoryPath = new ActionHistoryPathBuilder(this.storage, this.context, this.deviceInfo, this.sdkComponent, null, historyId, timestamp).build();
        } catch (Exception e) {
            completion.handle(Error.of(e));
        }
        if (actionHistoryPath == null) {
            completion.handle(ActionHistoryError.NULL_ACTION_HISTORY_API_MODEL_ERROR.getError());
            return;
        }
        HashMap<String, String> headers = new HashMap<>();
        if (idValue != null) {
            headers.put("Authorization", idValue);
        }
        try {
            AbxLog.d(actionHistoryPath.getJson().toString(4), true);
            AbxLog.d(actionHistoryPath.describe(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DeferredDeeplinkResolver resolver = new DeferredDeeplinkResolver(this.storage, this.context);
        resolver.headers = headers;
        // withDeleteRequest is used here rather than withBody, so the path model is sent as a
        // delete request.
        DeferredDeeplinkResolver httpRequest = resolver.withDeleteRequest(actionHistoryPath);
        new DeferredDeeplinkFetcher().fetchResult(httpRequest).onSuccess(response -> {
            AbxLog.d("deleteActionHistory connect success!!", true);
            completion.handle(Success.empty());
        }).onFailure(error -> {
            AbxLog.w("deleteActionHistory connect failed!!", true);
            completion.handle(ActionHistoryError.DELETE_REMOTE_DB_FAIL_ERROR.getError());
        });
    }

    @Override
    public void deleteAllActionHistory(@Nullable final String idValue, @Nullable final ActionHistoryIdType actionHistoryIdType, final Completion<Result<Empty>> completion) {
        ExecutorService executorService = this.actionHistoryExecutor;
        if (executorService != null && !executorService.isShutdown()) {
            this.actionHistoryExecutor.submit(() -> {
                deleteAllActionHistoryInternal(completion, actionHistoryIdType, idValue);
            });
            return;
        }
        completion.handle(Error.of("actionHistoryExecutor is not available now!"));
    }

    /**
     * The local step is deleteSyncedHistories; if it fails, the server is not called. The remote
     * path uses the given id type with no history id and a zero timestamp, and remote failures are
     * reported as DELETE_REMOTE_DB_FAIL_ERROR.
     */
    private void deleteAllActionHistoryInternal(Completion completion, ActionHistoryIdType actionHistoryIdType, String idValue) {
        if (!this.actionHistoryDao.deleteSyncedHistories().isSucceeded()) {
            completion.handle(ActionHistoryError.SQLITE_QUERY_ERROR.getError());
            return;
        }
        ActionHistoryPath actionHistoryPath = null;
        try {
            actionHistoryPath = new ActionHistoryPathBuilder(this.storage, this.context, this.deviceInfo, this.sdkComponent, actionHistoryIdType, null, 0L).build();
        } catch (Exception e) {
            completion.handle(Error.of(e));
        }
        if (actionHistoryPath == null) {
            completion.handle(ActionHistoryError.NULL_ACTION_HISTORY_API_MODEL_ERROR.getError());
            return;
        }
        HashMap<String, String> headers = new HashMap<>();
        if (idValue != null) {
            headers.put("Authorization", idValue);
        }
        DeferredDeeplinkResolver resolver = new DeferredDeeplinkResolver(this.storage, this.context);
        resolver.headers = headers;
        DeferredDeeplinkResolver httpRequest = resolver.withDeleteRequest(actionHistoryPath);
        try {
            AbxLog.d(actionHistoryPath.getJson().toString(4), true);
            AbxLog.d(actionHistoryPath.describe(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new DeferredDeeplinkFetcher().fetchResult(httpRequest).onSuccess(response -> {
            AbxLog.d("deleteAllActionHistory connect success!!", true);
            completion.handle(Success.empty());
        }).onFailure(error -> {
            AbxLog.d("deleteAllActionHistory connect failed!!", true);
            completion.handle(ActionHistoryError.DELETE_REMOTE_DB_FAIL_ERROR.getError());
        });
    }

    @Override
    public void clearActionHistory() {
        ExecutorService executorService = this.actionHistoryExecutor;
        if (executorService != null && !executorService.isShutdown()) {
            this.actionHistoryExecutor.submit(this::clearActionHistoryTable);
        }
    }
}
