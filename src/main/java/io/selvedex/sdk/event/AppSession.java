/*
 * Tracks the app's session lifecycle and keeps session ids, start and end times and an end-sent
 * flag in a DataRegistry, reloading them when constructed. startSession creates a new id, requests
 * segmentation, may fetch in-app messages or ML retention, builds a start_session event and passes
 * it to every registered listener, then sets the shared foreground flag. scheduleSessionEnd
 * records the end time and arms a 60-second Timer that calls endSession, which passes the
 * end_session event to listeners, clears the foreground flag and saves the registry. The
 * foreground flag and isEndSessionSent stop repeated starts and repeated ends.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.event.AnalyticsEvent;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.config.ForegroundState;
import io.selvedex.sdk.core.SessionEventAdapter;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.socket.DeepLinkValidator;
import io.selvedex.sdk.socket.LegacyMigrator;
import io.selvedex.sdk.socket.ResultNotifier;
import io.selvedex.sdk.socket.SessionHandler;
import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import static io.selvedex.sdk.store.DataKey.*;

/**
 * Class for management of session creation and end time schedule
 */
public class AppSession {

    /**
     * Restored from the registry in the constructor and written back whenever changed, so their
     * values carry across instances.
     */
    public String createdSessionId;
    public String endSessionId;
    public long sessionCreatedTime;
    public long sessionEndTime;

    /**
     * Holds the pending end-session job; null when nothing is pending.
     */
    public Timer endTimer;

    public SessionHandler scheduler;
    public SessionEventAdapter sessionActions;
    public DeepLinkValidator deferredDeepLinkUtils;
    public DeferredDeeplinkConfig deferredDeepLinkConfig;
    public DataRegistry dataRegistry;
    /**
     * Starts empty; each start and end event goes to every listener here in list order.
     */
    public List<IObserver<AnalyticsEvent>> appSessionListenerList;
    public LegacyMigrator legacyMigrator;

    /**
     * Set false by startSession and true by endSession, so at most one end event follows each
     * start.
     */
    public boolean isEndSessionSent;

    public AppSession(final DataRegistry config,
                      final DeferredDeeplinkConfig deferredDeeplinkConfig,
                      final SessionEventAdapter sessionEventAdapter,
                      final DeepLinkValidator deepLinkValidator,
                      final SessionHandler sessionHandler) {
        this.dataRegistry = config;
        this.deferredDeepLinkConfig = deferredDeeplinkConfig;
        this.sessionActions = sessionEventAdapter;
        this.deferredDeepLinkUtils = deepLinkValidator;
        this.scheduler = sessionHandler;

        this.appSessionListenerList = new ArrayList<>();

        // 1. get data from config
        this.createdSessionId = dataRegistry.getString(STRING_LAST_CREATED_SESSION_ID, null);
        // Defaults of null, 0 and false mean no earlier session; a sessionEndTime of 0 later makes
        // the start event's background time 0.
        this.endSessionId = dataRegistry.getString(STRING_LAST_END_SESSION_ID, null);
        this.sessionCreatedTime = dataRegistry.getLong(LONG_LAST_SESSION_CREATED_TIME, 0L);
        this.sessionEndTime = dataRegistry.getLong(LONG_LAST_SESSION_END_TIME, 0L);
        this.isEndSessionSent = dataRegistry.getBoolean(BOOLEAN_IS_END_SESSION_SENT_LAST, false);

        this.endTimer = null;
    }

    /**
     * Create new session id and start new session
     */
    public final void startSession(final String eventText, Map<String, Object> parameters) {
        // The flag is a shared singleton set true at the end of this method and false by
        // endSession, so a second start before an end returns here without creating an id.
        if (ForegroundState.Holder.INSTANCE.inForeground.get()) {
            // already started, no need to restart
            return;
        }

        // 1. Create sessionId
        createdSessionId = CommonUtils.randomUUIDWithCurrentTime();
        dataRegistry.putEntry(new io.selvedex.sdk.store.DataEntry(STRING_LAST_CREATED_SESSION_ID, createdSessionId, 5, AppSession.class.getName(), true));

        // 2. Save start time of session
        sessionCreatedTime = System.currentTimeMillis();
        dataRegistry.putEntry(new DataEntry(LONG_LAST_SESSION_CREATED_TIME, sessionCreatedTime, 5, AppSession.class.getName(), true));

        // 3. request segmentation
        sessionActions.requestSegmentation();

        // 3.1 Fetch in app message.
        int minutesToExpiry = dataRegistry.getInt(INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, -1);
        long lastResponseTime = dataRegistry.getLong(LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, -1);

        // Fetches when either value was never stored (-1) or the cache has expired; e.g. 30
        // minutes gives 30*60*1000 = 1,800,000 ms, so a response at time T is stale once now
        // passes T + 1,800,000.
        if (minutesToExpiry == -1 || lastResponseTime == -1 ||
                (lastResponseTime + ((minutesToExpiry * 60) * 1000) < System.currentTimeMillis())) {
            sessionActions.fetchInAppMessage(result -> {
                AbxLog.d("SessionAutoEventGenerator fetchInAppMessage completed: " + result, true);
                // Runs in the fetch callback and forwards the result to the ResultNotifier
                // observers.
                ResultNotifier.ResultNotifierHolder.INSTANCE.notifyObservers(result);
            });
        }

        // 3.2 If dfnId is not present in config, request ml retention again.
        String dfnId = dataRegistry.getString(STRING_DFN_ID,null);
        // dfnId is read once and used both here and in the TV attribution check below.
        if (CommonUtils.isNullOrEmpty(dfnId)) {
            sessionActions.requestMlRetention();
        }

        // 4. If TV attribution is active, save the dfnId
        if (CommonUtils.isNullOrEmpty(dfnId)) {
            AbxLog.d("dfnId is null", true);
        } else {
            // Only a stored value of exactly 1 saves the dfnId; the default 0 and any other value
            // just log.
            long isTvEnabled = dataRegistry.getLong(LONG_S3_CONFIG_TV_ATTRIBUTION_ACTIVE, 0);
            if(isTvEnabled != 1) {
                AbxLog.d("LONG_S3_CONFIG_TV_ATTRIBUTION_ACTIVE is " + isTvEnabled, true);
            } else {
                sessionActions.saveDfnId(dfnId);
            }
        }

        // 5. make session start event
        // 5.1 merge parameter
        if (parameters == null) {
            // A caller-supplied map is not copied, so the open_type put below changes the caller's
            // map.
            parameters = new HashMap<String, Object>();
        }

        // 5.2 add open_type to the value by flat.
        parameters.put("abx:open_type", eventText);

        Map<String, Object> paramString = CommonUtils.parseValueWithDataType(parameters, CommonUtils.FixType.PREFIX);

        // Time spent in background since the last recorded end; e.g. end at 1,000,000 ms and now
        // 1,300,000 ms gives 300,000. A null eventText fails with a NullPointerException at the
        // equals checks below.
        long backgroundTime = (sessionEndTime == 0) ? 0 : (System.currentTimeMillis() - sessionEndTime);
        AnalyticsEvent sessionStart =
                new AnalyticsEvent("abx", "start_session", paramString, backgroundTime, 0);

        if (eventText.equals("first_open")) {
            // Only first_open and deeplink_open record the event id; any other open type leaves
            // these keys unchanged.
            dataRegistry.putEntry(new DataEntry(STRING_LAST_FIRSTOPEN_ID, sessionStart.eventId, 5, AppSession.class.getName(), true));
            dataRegistry.putEntry(new DataEntry(STRING_LAST_OPEN_ID, sessionStart.eventId, 5, AppSession.class.getName(), true));
        } else if (eventText.equals("deeplink_open")) {
            dataRegistry.putEntry(new DataEntry(STRING_LAST_DEEPLINK_ID, sessionStart.eventId, 5, AppSession.class.getName(), true));
            dataRegistry.putEntry(new DataEntry(STRING_LAST_OPEN_ID, sessionStart.eventId, 5, AppSession.class.getName(), true));
        }

        // reset order number
        dataRegistry.putEntry(new DataEntry(LONG_SESSION_ORDER_NO, 0L, 5, AppSession.class.getName(), true));

        // 6. notify observers
        for (IObserver<AnalyticsEvent> listener : appSessionListenerList) {
            // Listeners receive the start event before the foreground flag is set true.
            listener.update(sessionStart);
        }

        // 7. foreground state on
        ForegroundState.Holder.INSTANCE.inForeground.getAndSet(true);

        // End session event not sent yet for this session
        isEndSessionSent = false;
        // Persisted so the guard in endSession lets the next end through even after a reload.
        dataRegistry.putEntry(new DataEntry(BOOLEAN_IS_END_SESSION_SENT_LAST, false, 5, AppSession.class.getName(), true));
    }

    /**
     * Send end session event
     */
    public final void endSession(final AnalyticsEvent sessionEndEvent) {
        // Returns without notifying when this session's end was already sent.
        if (isEndSessionSent) {
            // End session event was already sent
            return;
        }

        // 1. save end session id
        endSessionId = createdSessionId;
        // Copying the current created id marks which session has ended.
        dataRegistry.putEntry(new DataEntry(STRING_LAST_END_SESSION_ID, endSessionId, 5, AppSession.class.getName(), true));

        // 2. notify observers
        for (IObserver<AnalyticsEvent> listener : appSessionListenerList) {
            listener.update(sessionEndEvent);
        }

        // 3. set foreground state
        ForegroundState.Holder.INSTANCE.inForeground.getAndSet(false);

        // Session end event has been sent
        isEndSessionSent = true;
        // Persisted so a reloaded instance also skips a second end for this session.
        dataRegistry.putEntry(new DataEntry(BOOLEAN_IS_END_SESSION_SENT_LAST, true, 5, AppSession.class.getName(), true));
    }

    /**
     * Schedule sending the end session event after 60 seconds
     */
    public void scheduleSessionEnd() {
        // Cancelling replaces any pending end, so repeated calls leave only the latest end
        // scheduled.
        if (endTimer != null) {
            // cancel scheduled job and remove instance
            endTimer.cancel();
            endTimer = null;
        }

        // change session ended time
        sessionEndTime = System.currentTimeMillis();
        // The end time is stored now, not when the event is sent 60 seconds later; startSession
        // uses it for background time.
        dataRegistry.putEntry(new DataEntry(LONG_LAST_SESSION_END_TIME, sessionEndTime, 5, AppSession.class.getName(), true));

        // get values for make end session event
        String eventId = CommonUtils.randomUUIDWithCurrentTime(sessionEndTime);
        // Id, timestamp and duration all derive from sessionEndTime; e.g. created at 1,000,000 and
        // ended at 1,600,000 gives a duration of 600,000 ms.
        String timestampUTCDBFormat = CommonUtils.getCurrentUTCInDBFormat(sessionEndTime);

        // create end session event
        AnalyticsEvent sessionEnd = new AnalyticsEvent(eventId, null,
                "abx", "end_session",
                null, 0, sessionEndTime - sessionCreatedTime, timestampUTCDBFormat);

        // create async task and set it
        endTimer = new Timer();
        // Runs once on the Timer's own thread after 60000 ms unless cancelled by another
        // scheduleSessionEnd call.
        endTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Clears the field before sending so the job no longer appears pending.
                if (endTimer != null) {
                    endTimer = null;

                    endSession(sessionEnd);
                    // Writes the registry after endSession's entries are added.
                    dataRegistry.save();
                }
            }
        }, 60000);
    }
}
