/*
 * Turns each SDK call into a CommandTask and funnels it through submit, which holds work back
 * until an INITIALIZE and a first ON_RESUME have gone to the executor, then passes everything on
 * in arrival order. Each task's dispatch casts its positional arguments and forwards them to
 * abxContext, the current SdkApi state object, which changeABXContext swaps between initializing,
 * full and disabled implementations. Listeners added by registerObservers react to DataRegistry
 * values by disabling the SDK, saving the registry or clearing in-app message data. The executor,
 * both queues, component, dataRegistry and eventLogger must be assigned before submit or
 * disableSDK do anything; until then those methods log and return.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentLocator;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.SdkComponents;
import io.selvedex.sdk.config.ForegroundState;
import io.selvedex.sdk.config.SdkVersion;
import io.selvedex.sdk.core.SdkCore;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.dataregistry.DataRegistryListener;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessageFetchMode;
import io.selvedex.sdk.domain.model.SyncState;
import io.selvedex.sdk.domain.model.UserProperty;
import io.selvedex.sdk.event.AnalyticsEvent;
import io.selvedex.sdk.exception.NotSupportedException;
import io.selvedex.sdk.facade.DisabledSdkApi;
import io.selvedex.sdk.facade.InitializingState;
import io.selvedex.sdk.facade.SdkApi;
import io.selvedex.sdk.facade.SdkFacade;
import io.selvedex.sdk.helper.DateParser;
import io.selvedex.sdk.socket.ListenerRegistry;
import io.selvedex.sdk.socket.Logger;
import io.selvedex.sdk.socket.Stoppable;
import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.store.DataKey;
import io.selvedex.sdk.task.DeviceInfoUploader;

import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Acts as an IObserver whose update feeds analytics events into the same LOG_EVENT path as
 * logEvent.
 */
public class SelvedexController implements IObserver {

    /**
     * Holds the process-wide controller; the JVM builds INSTANCE when ControllerHolder is first
     * loaded, so construction happens once, on first access.
     */
    public static class ControllerHolder {
        public static final SelvedexController INSTANCE = new SelvedexController();
    }


    /**
     * Runs every CommandTask; when submit finds it shut down it puts a new single-thread executor
     * in its place, so tasks in that replacement run one at a time in submission order.
     */
    public ExecutorService executor;
    /**
     * Buffers commands that arrive before the first ON_RESUME has been handed to the executor;
     * submit drains it right after that hand-off.
     */
    public Queue<CommandTask> commandQueue;
    /**
     * Holds the first ON_RESUME only; submit offers to it only while it is empty, so it never
     * holds more than one task from submit.
     */
    public Queue<CommandTask> resumeQueue;

    /**
     * State object every dispatch case delegates to; replaced by changeABXContext and by the
     * CHANGE_ABX_CONTEXT command.
     */
    public SdkApi abxContext;
    public Logger settings;

    /**
     * Cast to ComponentLocator wherever its fields are touched, so any other SdkComponents
     * implementation would fail those casts with ClassCastException.
     */
    public SdkComponents component;
    public DataRegistry dataRegistry;
    public SdkCore eventLogger;

    /**
     * Becomes true as soon as INITIALIZE is handed to the executor, not when initialization
     * succeeds, and this class never sets it back to false.
     */
    public boolean initialized = false;
    /**
     * Once true, submit sends every command straight to the executor; this class never clears it.
     */
    public boolean resumed = false;

    /**
     * Re-entry guards for RESTART_SDK and DELETE_USER_DATA_AND_STOP_SDK: set before the server
     * call, cleared in its onComplete, and also settable through setRestarting and setDeleting.
     */
    public boolean restarting = false;
    public boolean deleting = false;

    /**
     * Does nothing until both abxContext and component exist, and refuses an object of exactly the
     * same class, so a second disableSDK keeps the first DisabledSdkApi and its message; a
     * subclass counts as a different class.
     */
    public void changeABXContext(SdkApi abxContext) {
        if (this.abxContext != null && this.component != null) {
            // With both fields set, a null argument throws NullPointerException here.
            if (this.abxContext.getClass() == abxContext.getClass()) {
                AbxLog.d("Same ABXContext! : " + this.abxContext.getClass().getName() + ", Cannot change ABXContext!", true);
                return;
            }
            // Keeps the ComponentLocator's own abxContext field in step with the controller's.
            this.abxContext = abxContext;
            ((ComponentLocator) this.component).abxContext = abxContext;
        } else {
            AbxLog.d("controller.changeABXContext is called before controller.startcontroller", true);
        }
    }

    /**
     * Needs dataRegistry and eventLogger already assigned, since the listeners use both; it turns
     * on listener delivery before attaching them.
     */
    public final void registerObservers() {
        dataRegistry.listenersEnabled = true;

        // SELVEDEX PAUSE 서버값에 따른 처리
        dataRegistry.addListener(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, (oldEntry, newEntry) -> {
            // Only the value 1 acts; any other value, 0 included, leaves the SDK running, and an
            // entry that is not a long is just logged. Device info is uploaded before disabling.
            try {
                if (newEntry.asLong() == 1) {
                    (new DeviceInfoUploader(eventLogger)).upload();
                    disableSDK("Selvedex Pause");
                }
            } catch (DataEntry.DataTypeMismatchException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }

        });

        // SELVEDEX ALL STOP 서버값에 따른 처리
        dataRegistry.addListener(DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, (oldEntry, newEntry) -> {
            // Same value rule as the pause listener, but disables without uploading device info
            // first.
            try {
                if (newEntry.asLong() == 1) {
                    disableSDK("Selvedex All Stop");
                }
            } catch (DataEntry.DataTypeMismatchException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        });

        // 아래 키의 값이 변경되면 DataRegistry 를 저장한다.
        List<DataKey> watchedKeys = Arrays.asList(
                DataKey.STRING_LAST_FIRSTOPEN_ID, DataKey.STRING_LAST_DEEPLINK_ID,
                DataKey.STRING_LAST_OPEN_ID, DataKey.STRING_DFN_ID
        );
        // One listener shared by all four keys saves the whole registry whenever any of them
        // changes.
        DataRegistryListener listener = (oldEntry, newEntry) -> {
            dataRegistry.save();
        };
        for (DataKey key : watchedKeys) {
            dataRegistry.addListener(key, listener);
        }

        dataRegistry.addListener(DataKey.STRING_SDK_VERSION, (oldEntry, newEntry) -> {
            // A null old entry means the key is being set for the first time, so nothing is reset
            // then.
            if (oldEntry == null) return;
            try {
                // 2.3.0.0 이전 버전에서 업그레이드 되는 사용자는 해당 테이블에 값을 초기화한다.
                final String SDK_VERSION_FOR_IN_APP_MESSAGE = "2.3.0.0";
                String oldVer = oldEntry.asString();
                // Only a negative comparison result falls through to the reset; zero or positive
                // returns here.
                if (SdkVersion.compareVersions(oldVer, SDK_VERSION_FOR_IN_APP_MESSAGE) >= 0) return;
                AbxLog.d("SDKVersion changed, oldValue : " + oldEntry.asString() + ", newValue : " + newEntry.asString(), true);

                // Clears the stored in-app message expiry to 0 and the checksum to null.
                dataRegistry.putEntry(new DataEntry(
                        DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY,
                        0,
                        5,
                        SelvedexController.class.getName(), true));

                dataRegistry.putEntry(new DataEntry(
                        DataKey.STRING_IN_APP_MESSAGE_CHECKSUM,
                        null,
                        5,
                        SelvedexController.class.getName(), true));

            } catch (Exception e) {
                // Any exception stops the remaining steps and is only logged; if it comes from the
                // second putEntry, the expiry reset has already been stored.
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        });

        // 인앱메세지 패치 모드가 변경되면, 인앱메세지 DB 의 데이터를 삭제한다.
        dataRegistry.addListener(DataKey.INT_IN_APP_MESSAGE_FETCH_MODE_VALUE, this::onFetchModeChanged);
    }

    /**
     * Ignores the first value ever set; afterwards it compares modes, not raw integers, so two
     * integers that fromInteger maps to the same mode trigger no delete. The delete goes through
     * submit, so before the first resume it waits in commandQueue like any other command.
     */
    private void onFetchModeChanged(DataEntry oldEntry, DataEntry newEntry) {
        if (oldEntry == null) return;
        try {
            DfnInAppMessageFetchMode oldType = DfnInAppMessageFetchMode.fromInteger(oldEntry.asInt());
            DfnInAppMessageFetchMode newType = DfnInAppMessageFetchMode.fromInteger(newEntry.asInt());
            if (oldType != newType) {
                submit(CommandType.DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS);
            }
        } catch (DataEntry.DataTypeMismatchException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    /**
     * The activity may be null, as passed from RESTART_SDK's completion; the null is both queued
     * and handed to setCurrentActivity.
     */
    public void onResume(Activity activity) {
        // The foreground flag is set on the caller thread before ON_RESUME is queued.
        // eventLogger.setCurrentActivity also runs on the caller thread, not on the executor.
        ForegroundState.Holder.INSTANCE.activityResumed.getAndSet(true);
        submit(CommandType.ON_RESUME, activity);
        if (this.eventLogger != null) {
            this.eventLogger.setCurrentActivity(activity);
        }
    }

    /**
     * Only queues the call; success or failure arrives later through the INITIALIZE case, while
     * submit marks the controller initialized at once.
     */
    public void initialize(Context context, String appKey, String secretKey) {
        submit(CommandType.INITIALIZE, context, appKey, secretKey);
    }

    @Override
    public void update(Object obj) {
        // An argument that is not an AnalyticsEvent throws ClassCastException on the caller's
        // thread before anything is queued.
        AnalyticsEvent analyticsEvent = (AnalyticsEvent) obj;
        submit(CommandType.LOG_EVENT, analyticsEvent);
    }

    public DataRegistry getDataRegistry() { return dataRegistry; }

    public void logEvent(AnalyticsEvent event) {
        submit(CommandType.LOG_EVENT, event);
    }

    /**
     * Queues GDPR_FORGET_ME with an empty argument array; the delete and restart cases pass this
     * method to handleGdprForget as a callback.
     */
    public void forgetMe() {
        submit(CommandType.GDPR_FORGET_ME);
    }

    /**
     * Goes through abxContext.putDataEntry on the executor rather than writing the registry
     * directly, so the write is ordered after commands submitted earlier.
     */
    public void putDataEntry(final DataEntry entry) {
        submit(CommandType.PUT_DATA_REGISTRY, entry);
    }

    /**
     * Joins key and value with a colon, e.g. "plan" and "pro" become "plan:pro", and drops the
     * line silently while eventLogger is null.
     */
    public void logKeyValue(String key, String value) {
        if(this.eventLogger != null) {
            this.eventLogger.log(key + ":" + value);
        }
    }

    /**
     * Example with nothing resumed yet: LOG_EVENT goes to commandQueue, then ON_RESUME goes to
     * resumeQueue, then INITIALIZE goes straight to the executor and sets initialized; the resume
     * check then submits the held ON_RESUME and sets resumed, and the drain submits LOG_EVENT,
     * giving INITIALIZE, ON_RESUME, LOG_EVENT.
     */
    public final void submit(CommandType command, Object... args) {
        if (this.executor == null || this.commandQueue == null || this.resumeQueue == null) {
            AbxLog.d("controller.submit is called before controller.startcontroller", true);
            return;
        }
        // A shut-down ExecutorService rejects new tasks, so a fresh single-thread one takes its
        // place; tasks still held by the old one are not moved.
        if (this.executor.isShutdown()) {
            this.executor = Executors.newSingleThreadExecutor();
        }

        // These four types skip the queues once initialized, so they can run before the first
        // resume; before INITIALIZE is submitted they fall through to commandQueue like the rest.
        if (this.initialized && command == CommandType.RUN_IN_BACKGROUND_WITHOUT_ORDER) {
            this.executor.submit(new CommandTask(command, args));
            return;
        }
        if (this.initialized && command == CommandType.RESTART_SDK) {
            this.executor.submit(new CommandTask(command, args));
            return;
        }
        if (this.initialized && command == CommandType.DELETE_USER_DATA_AND_STOP_SDK) {
            this.executor.submit(new CommandTask(command, args));
            return;
        }
        if (this.initialized && command == CommandType.INSERT_PUSH_DATA) {
            this.executor.submit(new CommandTask(command, args));
            return;
        }

        // resume 된 상태에서는 순서대로 바로 태스크를 실행한다.
        if (this.resumed) {
            this.executor.submit(new CommandTask(command, args));
            return;
        }

        // A repeated INITIALIZE before resume is also submitted at once and just sets initialized
        // again.
        if(command == CommandType.INITIALIZE) {
            // 당연하게도, 가장 최우선으로 INITIALIZE 가 되어야 한다.
            this.executor.submit(new CommandTask(command, args));
            this.initialized = true;
        } else if (command == CommandType.ON_RESUME && this.resumeQueue.isEmpty()) {
            // 두번째 순서는 ON_RESUME 이다. ON_RESUME 의 최초 실행은 INITIALIZE 이후에만 이루어진다.
            // Later resumes wait in commandQueue, in their order with the pauses between them.
            this.resumeQueue.offer(new CommandTask(command, args));
        } else {
            // 나머지 태스크는 최초 resume 이전에는 실행되지 않고 commandQueue 에 추가한다.
            this.commandQueue.offer(new CommandTask(command, args));
        }

        // ON_RESUME 이 최초로 실행되는 과정의 후속 조치이다.
        if(this.initialized && !this.resumeQueue.isEmpty() && !this.resumed) {
            // Sits after the branch above so either arrival order works: an ON_RESUME after
            // INITIALIZE is submitted in the same call, and one before it is submitted by the
            // later INITIALIZE call.
            this.executor.submit(this.resumeQueue.poll());
            this.resumed = true;
        }

        // ON_RESUME 이 최초 실행 된 이후에 쌓여있던 태스크들을 실행한다.
        if(this.resumed) {
            // Drains in FIFO order, each task queued behind the first ON_RESUME just submitted.
            while (!this.commandQueue.isEmpty()) {
                this.executor.submit(this.commandQueue.poll());
            }
        }
    }

    /**
     * Returns without effect until component and eventLogger are set. Otherwise it swaps in a
     * DisabledSdkApi carrying the message, stops every non-null registered Stoppable, nulls seven
     * ComponentLocator fields and empties the registry, so later commands reach the
     * DisabledSdkApi. If one is already in place the swap is skipped but the rest still runs.
     */
    public void disableSDK(String message) {
        if(component == null || eventLogger == null) {
            AbxLog.d("controller.disableSDK is called before controller.startcontroller", true);
            return;
        }

        changeABXContext(new DisabledSdkApi(message, eventLogger));
        ComponentLocator locator = (ComponentLocator) component;
        // Stopping runs before the clear below, so each registered Stoppable is stopped before the
        // list drops it.
        for (Stoppable stoppable : ListenerRegistry.getInstance().listeners) {
            if (stoppable != null) {
                stoppable.stop();
            }
        }

        // 멤버 필드를 전부 null 로
        locator.eventRepository = null;
        locator.sessionManager = null;
        locator.deviceInfoCollector = null;
        locator.networkClient = null;
        locator.deeplinkHandler = null;
        locator.inAppMessageManager = null;
        locator.actionHistoryManager = null;
        ListenerRegistry.getInstance().listeners.clear();
    }

    /**
     * <p>백그라운드를 사용하면서 태스크 큐를 사용하고 싶은 경우 생성자 {@link CommandTask#CommandTask(CommandType, Object...)}를 사용하자.</p>
     */
    public class CommandTask implements Runnable {
        /**
         * Set by the constructor; run still checks it for null because the field is public.
         */
        public Command command;
        public CommandTask(CommandType type, Object... args) {
            command = new Command(type, args);
        }

        // 요청한 태스크의 명령에 맞는 API 를 실행한다.
        @Override
        public void run() {
            try {
                // nullObject pattern 적용 - command 가 비어있는 경우는 command 를 실행하는 flush 만 한다.
                if (command == null) {
                    SelvedexController.this.abxContext.flush();
                    return;
                }

                // NotSupportedException is caught apart so calls the current state rejects become
                // warnings, while other exceptions fall to the outer catch.
                try {
                    dispatch(command);
                } catch (NotSupportedException e) {
                    AbxLog.w(command.type + "\n" + String.format("초기화전에 호출되었습니다. 하지만 초기화 이후 안전하게 처리됩니다. 메시지 : %s", e.toString()), true);
                }
            } catch (Exception e) {
                // Catching here keeps one failing command from escaping run, so later tasks on the
                // executor still run.
                AbxLog.e(String.format("메시지를 처리하는 도중 에러가 발생했습니다. 해당 메시지는 무시합니다. 메시지 : %s, 에러내용 : %s", command.type.toString(), e.toString()), true);
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        }

        /**
         * Each case reads args by position with unchecked casts, so callers must pass exactly
         * these types in this order; a missing argument throws ArrayIndexOutOfBoundsException,
         * which run catches. Cases ending in break reach the flush below; the early returns in the
         * GDPR, delete and restart cases skip it.
         */
        private void dispatch(Command command) {
            switch (command.type) {
                case CHANGE_ABX_CONTEXT: {
                    SdkApi sdkApi = (SdkApi) command.args[0];
                    // Sets the field directly, so unlike changeABXContext it skips the same-class
                    // check and leaves the ComponentLocator's copy as it was.
                    abxContext = sdkApi;
                    break;
                }
                case INITIALIZE: {
                    Context c = (Context) command.args[0];
                    String appKey = (String) command.args[1];
                    String secretKey = (String) command.args[2];
                    // On success the SdkFacade is accepted because its class differs from the
                    // current state's; on failure the SDK is disabled with the error message.
                    abxContext.initialize(c, appKey, secretKey)
                        .onSuccess(s -> {
                            changeABXContext(new SdkFacade(component, eventLogger)); // Initialized 에서 정식 버전으로 교체
                            ForegroundState.Holder.INSTANCE.isInitialized.set(true);
                            AbxLog.d(s, true);
                        })
                        .onFailure(e -> {
                            disableSDK(e.getMessage());
                            AbxLog.w(e.getMessage(), true);
                        });
                    break;
                }
                case SAVE_USER_PROPERTY: {
                    UserProperty property = (UserProperty) command.args[0];
                    abxContext.saveUserProperty(property);
                    break;
                }
                case SAVE_USER_PROPERTY_WITHOUT_EVENT: {
                    UserProperty property = (UserProperty) command.args[0];
                    abxContext.saveUserPropertyWithoutEvent(property);
                    break;
                }
                case LOG_EVENT: {
                    AnalyticsEvent event = (AnalyticsEvent) command.args[0];
                    abxContext.logEvent(event);
                    break;
                }
                case LOG_SAME_EVENT_WITH_PAGING: {
                    String eventName = (String) command.args[0];
                    List<JSONObject> values = (List<JSONObject>) command.args[1];
                    abxContext.onEventsReady(eventName, values);
                    break;
                }
                case FLUSH_ALL_EVENTS: {
                    Completion completion = (Completion) command.args[0];
                    abxContext.flushAllEvents(completion);
                    break;
                }
                case ON_RESUME: {
                    Activity activity = (Activity) command.args[0];
                    abxContext.onResume(activity);
                    break;
                }
                case ON_PAUSE: {
                    abxContext.onPause();
                    break;
                }
                case DEEPLINK: {
                    Activity activity = (Activity) command.args[0];
                    abxContext.deeplink(activity);
                    break;
                }
                case DEEPLINK_WITH_INTENT: {
                    Intent intent = (Intent) command.args[0];
                    abxContext.handleIntent(intent);
                    break;
                }
                case GDPR_FORGET_ME: {
                    // Passes a no-op callback, unlike the forgetMe callback used by delete and
                    // restart. It returns only when handleGdprForget is true and the server is
                    // already synced; any other outcome syncs the settings and disables the SDK.
                    if(DateParser.handleGdprForget(dataRegistry, () -> {})) {
                        AbxLog.i("Set GDPR Sync set:: " + DateParser.isGdprServerSynced(dataRegistry), true);
                        if (DateParser.isGdprServerSynced(dataRegistry)) {
                            AbxLog.i("Set GDPR is already set the 'true'", true);
                            return;
                        }
                    }
                    eventLogger.syncGdprSettings();
                    disableSDK("GDPR FORGET ME");
                    break;
                }
                case PUT_DATA_REGISTRY: {
                    DataEntry entry = (DataEntry) command.args[0];
                    abxContext.putDataEntry(entry);
                    break;
                }
                // Both run the Runnable on the executor thread; they differ only in submit, where
                // WITHOUT_ORDER skips the queues once initialized.
                case RUN_IN_BACKGROUND_IN_ORDER:
                case RUN_IN_BACKGROUND_WITHOUT_ORDER: {
                    Runnable r = (Runnable) command.args[0];
                    r.run();
                    break;
                }

                // Checks run in order: paused or GDPR runs onFailure; an existing DELETE_SYNCED
                // state runs onSuccess with no new request; a request already in flight returns
                // with neither callback run.
                case DELETE_USER_DATA_AND_STOP_SDK: {
                    String userIdBeforeGdprForgetMe = (String) command.args[0];
                    Runnable onSuccess = (Runnable) command.args[1];
                    Runnable onFailure = (Runnable) command.args[2];
                    // gdpr activate 상태에서 deleteUserData, stop 은 무시한다.
                    if (DateParser.isSdkPaused(dataRegistry) || DateParser.handleGdprForget(dataRegistry, () -> forgetMe())) {
                        if (onFailure != null) { onFailure.run(); }
                        AbxLog.d("deleteUserDataAndStopSDK is failed due to (gdpr || pause || stop)", false);
                        return;
                    }

                    DateParser.logSdkStoppedState(dataRegistry);
                    SyncState drState = DateParser.getDrState(dataRegistry);
                    if (drState == SyncState.DELETE_SYNCED) {
                        AbxLog.d("Delete user data already synced!", true);
                        if (onSuccess != null) { onSuccess.run(); }
                        return;
                    }

                    boolean deletingAlready = deleting;
                    if (deletingAlready) {
                        AbxLog.d("Delete API is already processing!", true);
                        return;
                    }

                    // Set before the request so a second command arriving meanwhile hits the guard
                    // above.
                    deleting = true;
                    abxContext
                        .deleteUserData(userIdBeforeGdprForgetMe)
                        .onSuccess(any -> {
                            if (onSuccess != null) { onSuccess.run(); }
                        })
                        .onFailure(throwable -> {
                            // 서버에 전달하지 못한 사용자에 대해서는 재시도를 따로 하지 않는다.
                            if (onFailure != null) { onFailure.run(); }
                        })
                        .onComplete(() -> {
                            // Clears the guard before disabling, so a later delete request is not
                            // turned away by a stale flag.
                            deleting = false;
                            disableSDK("SDK STOPPED");
                        });

                    break;
                }
                case RESTART_SDK: {
                    String userIdBeforeGdprForgetMe = (String) command.args[0];
                    Runnable onSuccess = (Runnable) command.args[1];
                    Runnable onFailure = (Runnable) command.args[2];
                    // Same guard order as the delete case, but the synced state checked below is
                    // INIT_RESTART_SYNCED.
                    if (DateParser.isSdkPaused(dataRegistry) || DateParser.handleGdprForget(dataRegistry, () -> forgetMe())) {
                        if (onFailure != null) { onFailure.run(); }
                        AbxLog.d("restartSDK is failed due to (gdpr || pause || stop)", false);
                        return;
                    }

                    DateParser.logSdkStoppedState(dataRegistry);

                    SyncState drState = DateParser.getDrState(dataRegistry);
                    if (drState == SyncState.INIT_RESTART_SYNCED) {
                        AbxLog.d("Restart already synced!", true);
                        if (onSuccess != null) { onSuccess.run(); }
                        return;
                    }

                    boolean restartingAlready = restarting;
                    if (restartingAlready) {
                        AbxLog.d("InitRestart API is already processing!", true);
                        return;
                    }

                    restarting = true;
                    abxContext
                        .restartSDK(userIdBeforeGdprForgetMe)
                        .onSuccess(any -> {
                            if (onSuccess != null) { onSuccess.run(); }
                        })
                        .onFailure(throwable -> {
                            // 서버에 전달하지 못한 사용자에 대해서는 재시도를 따로 하지 않는다.
                            if (onFailure != null) { onFailure.run(); }
                        })
                        .onComplete(() -> {
                            restarting = false;

                            // Fields may be missing here, and changeABXContext and the registry
                            // reads below need all three.
                            if (abxContext == null || component == null || dataRegistry == null) {
                                AbxLog.d("controller.onRestartCompleted is called before controller.startcontroller", true);
                                return;
                            }
                            // abxContext 가 disabled 상태인 경우 Initializing 단계로 전환한 뒤 다시 초기화한다.
                            if (abxContext instanceof DisabledSdkApi) {
                                changeABXContext(new InitializingState(component, eventLogger));
                                // c stays null if getContext throws InitException, and each key
                                // defaults to null when absent; all three are passed on even then.
                                Context c = null;
                                try {
                                    c = ((ComponentLocator)component).getContext();
                                } catch (SdkComponents.InitException e) {
                                    AbxLog.d(Arrays.toString(e.getStackTrace()), true);
                                }
                                String appKey = dataRegistry.getString(DataKey.STRING_APPKEY, null);
                                String secretKey = dataRegistry.getString(DataKey.STRING_SECRETKEY, null);

                                // Goes through submit like any call; with resumed already true,
                                // INITIALIZE and then ON_RESUME go straight to the executor in
                                // that order.
                                SelvedexController.this.initialize(c, appKey, secretKey);
                                // Cleared before onResume queues its ON_RESUME.
                                ForegroundState.Holder.INSTANCE.sessionStarted.getAndSet(false);
                                // Passes a null activity, which the ON_RESUME case forwards to
                                // abxContext.onResume.
                                onResume(null);
                            }
                        });
                    break;
                }
                case FETCH_ACTION_HISTORY_FROM_SERVER: {
                    String someStringId = (String) command.args[0];
                    ActionHistoryIdType idType = (ActionHistoryIdType) command.args[1];
                    List<String> order = (List<String>) command.args[2];
                    Completion completion = (Completion) command.args[3];
                    abxContext.fetchActionHistoryFromServer(someStringId, idType, order, completion);
                    break;
                }
                case INSERT_PUSH_DATA: {
                    String pushData = (String) command.args[0];
                    abxContext.insertPushData(pushData);
                    break;
                }
                case GET_ACTION_HISTORY: {
                    // Casting Object to int unboxes an Integer; a Long or other boxed number
                    // throws ClassCastException, which run catches.
                    int actionTypeNumber = (int) command.args[0];
                    int offset = (int) command.args[1];
                    List<String> order = (List<String>) command.args[2];
                    Completion completion = (Completion) command.args[3];
                    abxContext.getActionHistory(actionTypeNumber, offset, order, completion);
                    break;
                }
                case GET_ALL_ACTION_HISTORY: {
                    List<String> order = (List<String>) command.args[0];
                    Completion completion = (Completion) command.args[1];
                    abxContext.getAllActionHistory(order, completion);
                    break;
                }
                case DELETE_ACTION_HISTORY: {
                    String actionHistoryId = (String) command.args[0];
                    String actionName = (String) command.args[1];
                    // Needs a boxed Long; an Integer such as 1000 rather than 1000L fails this
                    // cast.
                    long timestamp = (long) command.args[2];
                    Completion completion = (Completion) command.args[3];
                    abxContext.deleteActionHistory(actionHistoryId, actionName, timestamp, completion);
                    break;
                }
                case DELETE_ALL_ACTION_HISTORY: {
                    String actionHistoryId = (String) command.args[0];
                    ActionHistoryIdType idType = (ActionHistoryIdType) command.args[1];
                    Completion completion = (Completion) command.args[2];
                    abxContext.deleteAllActionHistory(actionHistoryId, idType, completion);
                    break;
                }
                case CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB: {
                    Completion completion = (Completion) command.args[0];
                    abxContext.clearSyncedActionHistoryInLocalDB(completion);
                    break;
                }
                case CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB: {
                    abxContext.clearAllActionHistoryInLocalDB();
                    break;
                }
                case FETCH_IN_APP_MESSAGE: {
                    Completion completion = (Completion) command.args[0];
                    abxContext.fetchInAppMessage(completion);
                    break;
                }
                case GET_ALL_IN_APP_MESSAGE: {
                    Completion completion = (Completion) command.args[0];
                    abxContext.getAllInAppMessage(completion);
                    break;
                }
                case OPEN_IN_APP_MESSAGE: {
                    String messageId = (String) command.args[0];
                    Completion completion = (Completion) command.args[1];
                    abxContext.openInAppMessage(messageId, completion);
                    break;
                }
                case DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS: {
                    abxContext.deleteAllInAppMessageDBContents();
                    break;
                }
                default:
                    // Every CommandType value currently has a case, so this is reached only by a
                    // value added without one; run logs the exception.
                    throw new IllegalStateException("Unexpected value: " + command.type);
            }
            // Acts on whichever abxContext is current after the case, which may already have been
            // replaced by that case.
            abxContext.flush();
        }
    }

    /**
     * Returns the value just assigned, e.g. setDeleting(c, false) returns false, so a guard can be
     * reset from outside dispatch.
     */
    public static boolean setRestarting(SelvedexController controller, boolean value) {
        return controller.restarting = value;
    }

    public static boolean setDeleting(SelvedexController controller, boolean value) {
        return controller.deleting = value;
    }

    /**
     * Before resume, submit treats INITIALIZE and the first ON_RESUME apart from the rest, and
     * after initialization four values skip the queues.
     */
    public enum CommandType {
        CHANGE_ABX_CONTEXT,
        INITIALIZE,
        SAVE_USER_PROPERTY,
        SAVE_USER_PROPERTY_WITHOUT_EVENT,
        LOG_EVENT,
        LOG_SAME_EVENT_WITH_PAGING,
        FLUSH_ALL_EVENTS,
        ON_RESUME,
        ON_PAUSE,
        DEEPLINK,
        DEEPLINK_WITH_INTENT,
        GDPR_FORGET_ME,
        PUT_DATA_REGISTRY,
        RUN_IN_BACKGROUND_IN_ORDER,
        RUN_IN_BACKGROUND_WITHOUT_ORDER,
        DELETE_USER_DATA_AND_STOP_SDK,
        RESTART_SDK,
        FETCH_ACTION_HISTORY_FROM_SERVER,
        INSERT_PUSH_DATA,
        GET_ACTION_HISTORY,
        GET_ALL_ACTION_HISTORY,
        DELETE_ACTION_HISTORY,
        DELETE_ALL_ACTION_HISTORY,
        CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB,
        CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB,
        FETCH_IN_APP_MESSAGE,
        GET_ALL_IN_APP_MESSAGE,
        OPEN_IN_APP_MESSAGE,
        DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS
    }

    /**
     * Holds a CommandType and its arguments in the positional order dispatch reads; a call with no
     * arguments stores an empty array, not null.
     */
    public static class Command {
        public CommandType type;
        public Object[] args;

        public Command(CommandType type, Object... args) {
            this.type = type;
            this.args = args;
        }
    }
}
