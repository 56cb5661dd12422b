/*
 * Decides once per calendar day, while the app is in the foreground, whether to emit an abx
 * daily_first_open event to its observers. It also refreshes in-app messages when the cached set
 * has expired. generate() reads the last seen yyyyMMdd date and a persisted sent flag from
 * storage. A date change resets the notification id and the in-app frequency cap and marks the
 * event as owed, but the event is only sent once an activity is resumed, so a day change seen
 * before that stays pending in storage. The instance registers itself with ListenerRegistry so a
 * global stop cancels its timer, and DailyFirstOpenTask calls generate() from a Timer.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.socket.ResultNotifier;
import io.selvedex.sdk.socket.ListenerRegistry;
import io.selvedex.sdk.socket.Stoppable;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.core.SdkCore;
import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.store.DataKey;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.helper.DateParser;
import io.selvedex.sdk.config.ForegroundState;
import io.selvedex.sdk.event.AnalyticsEvent;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

public class DailyFirstOpenGenerator implements Stoppable {

    /**
     * Receivers of the daily_first_open event; each is called synchronously, in list order, on the
     * thread running generate().
     */
    public List<IObserver<AnalyticsEvent>> observers;

    public DataRegistry storage;
    public SdkCore inAppManager;

    /**
     * Last date seen, as a yyyyMMdd string. It is reloaded from storage at the start of each
     * generate() run, so the stored value, not this field, decides whether a new day began.
     */
    public String prevDate = null;
    public Timer timer;

    /**
     * Callback passed to requestInAppMessages; forwards the fetch result to every observer held by
     * the ResultNotifier singleton.
     */
    public static void notifyInAppMessageFetched(Result result) {
        AbxLog.d("DailyFirstOpenAutoEventGenerator fetchInAppMessage completed: " + result, true);
        for (IObserver<Result<Empty>> observer : ResultNotifier.ResultNotifierHolder.INSTANCE.observers) {
            observer.update(result);
        }
    }

    @Override
    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Tri-state flag: null until first loaded from storage in generate(), true while a
     * daily_first_open event is owed, and false once it is sent or when nothing is stored.
     */
    public Boolean sentEvent;

    public DailyFirstOpenGenerator(DataRegistry storage, SdkCore inAppManager) {
        this.storage = storage;
        this.inAppManager = inAppManager;
        observers = new ArrayList<>();
        ListenerRegistry.getInstance().addListener(this);
    }

    public final void generate() {

        // Stops here when the GDPR-forget check reports true, before any storage is read or
        // written.
        if (DateParser.handleGdprForget(storage, () -> {})) return;
        ForegroundState foregroundState = ForegroundState.Holder.INSTANCE;
        // Background runs do nothing, so neither the stored date nor the sent flag moves until the
        // app is in the foreground.
        if (!foregroundState.inForeground.get()) return;
        try {
            prevDate = storage.getString(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, null);
            String now = DateParser.formatCurrentDate("yyyyMMdd");
            String prev = prevDate;

            if (sentEvent == null) {
                // 마지막으로 firstopen 이벤트를 보낸적이 없음.
                // 보내야하는데 못보냈는지 체크.

                if (storage.getString(DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, null) == null) {
                    sentEvent = false;
                } else {
                    sentEvent = Boolean.valueOf(storage.getString(DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, null));
                }
            }
            // On the first run there is no stored date, so today is stored as the previous date;
            // the comparison below then finds no change, and no event is owed on that first day.
            if (CommonUtils.isNullOrEmpty(prev)) {
                storage.putEntry(new DataEntry(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, now, 5, DailyFirstOpenGenerator.class.getName(), true));
                prevDate = now;
                prev = now;
            }

            AbxLog.i("Daily First Open... NOW : " + now + " , PREV : " + prev, true);
            // When the stored date trails the current yyyyMMdd string, the new date and the owed
            // flag are persisted before anything is sent, so the owed event survives a restart
            // that happens before sending.
            if (!prev.equals(now)) {
                storage.putEntry(new DataEntry(DataKey.STRING_ABX_NOTIFICATION_ID, "", 5, DailyFirstOpenGenerator.class.getName(), true));
                storage.putEntry(new DataEntry(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, now, 5, DailyFirstOpenGenerator.class.getName(), true));
                sentEvent = true;
                storage.putEntry(new DataEntry(DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, sentEvent.toString(), 5, DailyFirstOpenGenerator.class.getName(), true));
                inAppManager.resetFrequencyCap();
            }

            // The flag is cleared and persisted before observers are notified, so one owed event
            // is delivered at most once. When the SDK is paused, the owed event is dropped rather
            // than kept.
            if (foregroundState.activityResumed.get() && sentEvent) {
                sentEvent = false;
                storage.putEntry(new DataEntry(DataKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, sentEvent.toString(), 5, DailyFirstOpenGenerator.class.getName(), true));

                if (!DateParser.isSdkPaused(storage)) {
                    AnalyticsEvent firstOpenEvent = new AnalyticsEvent(
                            "abx",
                            "daily_first_open",
                            null,
                            0L,
                            0L);
                    for (IObserver<AnalyticsEvent> observer : observers) {
                        observer.update(firstOpenEvent);
                    }
                }
            }

            prevDate = now;

            final int expiredInAppAt = storage.getInt(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, -1);
            final long lastInAppfetched = storage.getLong(DataKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, -1L);
            // Refetches when either value was never stored or the expiry has passed; for example,
            // with 30 minutes and a last response at time T, a fetch happens once the clock passes
            // T + 1,800,000 ms.
            if (expiredInAppAt == -1 || lastInAppfetched == -1 || (lastInAppfetched + expiredInAppAt * 60 * 1000) < System.currentTimeMillis()) {
                inAppManager.requestInAppMessages(DailyFirstOpenGenerator::notifyInAppMessageFetched);
            }
        } catch (Exception ex) {
            // Exceptions from all the steps above are logged and swallowed, so the Timer thread
            // running this task is not killed by them.
            AbxLog.e(Arrays.toString(ex.getStackTrace()), true);

        }
    }
}
