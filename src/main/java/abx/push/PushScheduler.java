package abx.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import abx.constants.SelveDexConstants;

import com.igaworks.v2.core.SelveDexRm;
import com.igaworks.v2.core.push.PushController;
import com.igaworks.v2.core.push.notification.AbxPushReceiver;

import io.selvedex.sdk.component.AbxLog;

/**
 * Schedules and cancels client push notifications.
 */
public class PushScheduler {
    /**
     * Time delay unit in millisecond.
     */
    public static final int DELAY_UNIT_MS = 1000;

    /**
     * Static helpers only; no instances.
     */
    private PushScheduler() {
    }

    /**
     * Reserve a big text push BR with a given option.
     *
     * @param context        The application context.
     * @param bigPushOptions The option of big text push BR.
     * @param alwaysIsShown  The alwaysIsShown option of the push.
     */
    public static void scheduleBigTextPush(Context context, SelveDexRm.BigTextPushProperties bigPushOptions, boolean alwaysIsShown) {

        // When push is disabled, the method returns before anything is scheduled or saved.
        if (!PushController.getInstance().isPushEnabled()) {
            AbxLog.w("Push service is not available : push enable = false", false);
            return;
        }
        // A negative delay is logged and dropped. A delay of 0 is accepted and fires at the
        // current time.
        if (bigPushOptions.getSecond() < 0) {
            AbxLog.e("Wrong input parameters! Second parmeter must be a positive integer.", false);
        } else {
            AbxLog.d("PushBridge :: Big Text Client Push ! ", true);
            long currTime = System.currentTimeMillis();
            // Absolute wall-clock time of delivery. Example: getSecond() = 60 gives currTime +
            // 60000 ms.
            long receiveTime = currTime + (bigPushOptions.getSecond() * DELAY_UNIT_MS);
            Intent intent = new Intent(SelveDexConstants.CLIENT_PUSH_RECEIVE_ACTION);
            // The explicit class makes AbxPushReceiver the only target of this broadcast.
            intent.setClass(context, AbxPushReceiver.class);

            Bundle extraArgs = new Bundle();
            extraArgs.putBoolean(SelveDexConstants.ALWAYS_IS_SHOWN_KEY, alwaysIsShown);
            extraArgs.putString(SelveDexConstants.STYLE_KEY, SelveDexConstants.BIG_TEXT_STYLE_VALUE);

            String bigPushPropertyString = bigPushOptions.toJSONObject().toString();
            if (bigPushPropertyString != null) {
                extraArgs.putString(SelveDexConstants.BIG_PUSH_PROPERTIES_KEY, bigPushPropertyString);
            }

            intent.putExtras(extraArgs);
            // The event id is the request code. Action, class and request code identify the
            // PendingIntent; extras do not. FLAG_CANCEL_CURRENT therefore replaces an earlier push
            // with the same event id, so that only the latest one fires.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, bigPushOptions.getEventId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // From KITKAT on, set() may be deferred and batched, so setExact() is used to keep the
            // requested time. RTC_WAKEUP follows wall-clock time and wakes the device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, receiveTime, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, receiveTime, pendingIntent);
            }
            // The record is saved with stacked = 1 and the absolute receiveTime, after the alarm
            // is set. If saving fails, the alarm still stands.
            PushSettings.savePushEvent(bigPushOptions.getBigContentTitle(),
                    bigPushOptions.getContentText(), bigPushOptions.getEventId(), receiveTime, 1);
        }
    }

    /**
     * Reserve a big picture push BR with a given option.
     *
     * @param context        The application context.
     * @param bpPushOptions  The option of big picture push BR.
     * @param alwaysIsShown  The alwaysIsShown option of the push.
     */
    public static void scheduleBigPicturePush(Context context, SelveDexRm.BigPicturePushProperties bpPushOptions, boolean alwaysIsShown) {
        // Same flow as scheduleBigTextPush, but with the big picture style and properties key.
        if (!PushController.getInstance().isPushEnabled()) {
            AbxLog.w("Push service is not available : push enable = false", false);
        } else {
            if (bpPushOptions.getSecond() < 0) {
                AbxLog.e("Wrong input parameters! Second parmeter must be a positive integer.", false);
            } else {
                AbxLog.d("PushBridge :: Big Picture Client Push ! ", true);
                long currTime = System.currentTimeMillis();
                long receiveTime = currTime + (bpPushOptions.getSecond() * DELAY_UNIT_MS);

                Bundle extraArgs = new Bundle();
                extraArgs.putBoolean(SelveDexConstants.ALWAYS_IS_SHOWN_KEY, alwaysIsShown);
                extraArgs.putString(SelveDexConstants.STYLE_KEY, SelveDexConstants.BIG_PICTURE_STYLE_VALUE);

                String bigPicturePushPropertyString = bpPushOptions.toJSONObject().toString();
                if (bigPicturePushPropertyString != null) {
                    extraArgs.putString(SelveDexConstants.BIG_PICTURE_PROPERTIES_KEY, bigPicturePushPropertyString);
                }

                Intent intent = new Intent(SelveDexConstants.CLIENT_PUSH_RECEIVE_ACTION);
                intent.setClass(context, AbxPushReceiver.class);
                intent.putExtras(extraArgs);

                // The event id is the request code, as in the big text case, so the two styles
                // share one id space. A big picture push replaces a big text push with the same
                // id.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, bpPushOptions.getEventId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, receiveTime, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, receiveTime, pendingIntent);
                }
                PushSettings.savePushEvent(bpPushOptions.getBigContentTitle(),
                        bpPushOptions.getContentText(), bpPushOptions.getEventId(), receiveTime, 1);
            }
        }
    }

    /**
     * Cancel push BR by event id
     *
     * @param context The application context.
     * @param eventID The event id of push BR.
     */
    public static void cancelPush(Context context, int eventID) {
        // Every exception is logged and swallowed; the caller is not told whether the cancel
        // succeeded.
        try {
            AbxLog.d("Cancel reserved push :: event Id = " + eventID, false);
            Intent intent = new Intent(SelveDexConstants.CLIENT_PUSH_RECEIVE_ACTION);
            intent.setClass(context, AbxPushReceiver.class);
            // The intent must match the scheduled one in action, class and request code, or the
            // alarm will not be matched. Extras are not needed for the match.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, eventID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            // The alarm is cancelled even when deleting the record fails; a -1 result is only
            // logged.
            if (PushSettings.deletePushEvent(eventID) == -1) {
                AbxLog.e("Failed to delete record form push evt table", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
