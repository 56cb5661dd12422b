package io.selvedex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import abx.push.PushScheduler;
import abx.push.PushSettings;

import com.igaworks.v2.core.SelveDexRm;
import com.igaworks.v2.core.push.PushController;

import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SdkPushTest extends SdkTestBase {

    /** Waits until the controller has run what was submitted before. */
    static void settle() throws Exception {
        // The task is queued behind everything submitted earlier, so its completion means those
        // tasks have run; the timeout stops a hang from blocking the suite.
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        CoreWrapper.runInBackGroundInOrder(() -> done.complete(true));
        done.get(10, TimeUnit.SECONDS);
    }

    static SelveDexRm.BigTextPushProperties bigText(int eventId, int second) {
        SelveDexRm.BigTextPushProperties push = new SelveDexRm.BigTextPushProperties();
        push.title = "Title " + eventId;
        push.contentText = "Text " + eventId;
        push.bigContentTitle = "Big " + eventId;
        push.bigContentText = "Big text " + eventId;
        push.eventId = eventId;
        push.second = second;
        return push;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void tokenAndFlagsAreStoredSentAndTold() throws Exception {
        start(activity);
        List<Boolean> osFlags = new CopyOnWriteArrayList<>();
        CoreWrapper.addObserverToOsPushEnableObservable(osFlags::add);
        PushController controller = PushController.getInstance();
        controller.setRegistrationId("token-1");
        // Each flag is set to the opposite of its current value so the setter sees a real change;
        // the asserts below expect both flags to start false.
        controller.setPushEnabled(!CoreWrapper.getPushEnable());
        controller.setOsPushEnabled(!CoreWrapper.getOsPushEnable());
        settle();
        assertEquals("token-1", CoreWrapper.getRegistrationID());
        assertTrue(controller.isPushEnabled());
        assertTrue(controller.isOsPushEnabled());
        // The observer hears the OS flag once, for this change only.
        assertEquals(List.of(true), osFlags);
        flush();
        String setPush = uploadOf("set_push");
        assertTrue(setPush, setPush.contains("\"registration_id\":\"token-1\""));
    }

    @Test
    public void notificationSettingsAreStoredAndReadBack() throws Exception {
        start(activity);
        PushSettings.setIconStyle("ic_small", "ic_large", 0xFF00FF00);
        PushSettings.setNotificationChannel("Offers", "Daily offers", NotificationManager.IMPORTANCE_HIGH, false);
        PushSettings.setNotificationOption(Notification.PRIORITY_HIGH, Notification.VISIBILITY_PUBLIC);
        PushSettings.setStackingOption(true, false, "New", "%d new", "Big new", "summary");
        CoreWrapper.setStopPopUpFlag(true);
        settle();
        assertEquals("ic_small", PushSettings.getSmallIconName());
        assertEquals("ic_large", PushSettings.getLargeIconName());
        assertEquals(0xFF00FF00, PushSettings.getArgb());
        assertEquals("Daily offers", PushSettings.getChannelDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, PushSettings.getImportance());
        // The false given to setNotificationChannel reads back as 0.
        assertEquals(0, PushSettings.getChannelLight());
        assertEquals(Notification.PRIORITY_HIGH, PushSettings.getPriority());
        assertEquals(Notification.VISIBILITY_PUBLIC, PushSettings.getVisibility());
        assertTrue(PushSettings.getUseStacking());
        assertFalse(PushSettings.getUseTitleForStacking());
        assertEquals("New", PushSettings.getStackingContentTitle());
        assertEquals("%d new", PushSettings.getStackingContentText());
        assertEquals("Big new", PushSettings.getStackingBigContentTitle());
        assertEquals("summary", PushSettings.getStackingBigContentSummary());
        assertTrue(CoreWrapper.getStopPopUpFlag());
    }

    @Test
    public void aScheduledPushIsStoredAndShownWhenItsAlarmFires() throws Exception {
        start(activity);
        // push disabled: nothing is scheduled
        PushScheduler.scheduleBigTextPush(context, bigText(7, 60), true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertNull(alarms.getNextScheduledAlarm());

        PushController.getInstance().setPushEnabled(true);
        settle();
        // Event 7 fires in 60 s and event 8 in 120 s, so the next alarm is event 7's.
        PushScheduler.scheduleBigTextPush(context, bigText(7, 60), true);
        PushScheduler.scheduleBigTextPush(context, bigText(8, 120), true);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The earliest alarm is 60 s out; 50 s leaves 10 s for time spent in the test.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 50000);
        JSONArray stored = PushSettings.getAllPushEvents();
        assertEquals(2, stored.length());
        // The stored "title" holds the big-content title, not the plain title.
        assertEquals("Big 7", stored.getJSONObject(0).getString("title"));
        // Both scheduled events are returned here as well.
        assertEquals(2, PushSettings.getPushEvents(1).length());

        // the alarm fires: the receiver shows the push
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        context.sendBroadcast(fired);
        shadowOf(Looper.getMainLooper()).idle();
        // The notification id is the push's eventId.
        Notification shown = notifications().getNotification(7);
        assertEquals("Title 7", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Big text 7", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // a tap tells the local push listener and opens the app
        List<String> touched = new CopyOnWriteArrayList<>();
        PushController.getInstance().setLocalPushListener(touched::add);
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The local listener receives the push as JSON that carries its eventId.
        assertEquals(7, new JSONObject(touched.get(0)).getInt("eventId"));
        // The tap opens an activity of the app's own package.
        assertEquals(context.getPackageName(), shadowOf(activity.getApplication()).getNextStartedActivity().getPackage());

        PushScheduler.cancelPush(context, 8);
        // Cancelling a push also removes it from the stored events.
        assertEquals(1, PushSettings.getAllPushEvents().length());
        PushSettings.disablePushEvents();
        assertEquals(0, PushSettings.getPushEvents(1).length());
    }

    @Test
    public void aRemotePushIsTrackedStoredAndItsNotificationsShownAndTouched() throws Exception {
        start(activity);
        CoreWrapper.pushEventTracking(new JSONObject().put("campaign", "spring"));
        String open = uploadOf("open_push");
        // Tracked parameters are uploaded with a "string:" type prefix.
        assertTrue(open, open.contains("\"campaign\":\"string:spring\""));

        CoreWrapper.insertPushData(new JSONObject().put("notification_id", 42).put("custom_alert", new JSONObject()
                .put("en", new JSONObject().put("title", "Sale").put("body", "Today only"))).toString());
        CompletableFuture<Result<List<ActionHistory>>> histories = new CompletableFuture<>();
        CoreWrapper.getAllActionHistory(List.of("PUSH_ANDROID"), histories::complete);
        // The cast fails with ClassCastException if the lookup did not succeed.
        List<ActionHistory> stored = ((Success<List<ActionHistory>>) histories.get(10, TimeUnit.SECONDS)).value;
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).getJson().toString(), stored.get(0).getJson().toString().contains("Today only"));

        // The first check finds nothing and queues recording of the id; after settle the same id
        // counts as a duplicate.
        assertFalse(CoreWrapper.checkDuplicatedNotification(42));
        settle();
        assertTrue(CoreWrapper.checkDuplicatedNotification(42));

        PushController controller = PushController.getInstance();
        // A delay of 0 shows the push at once instead of scheduling an alarm.
        controller.showBigTextPush(context, bigText(9, 0), true);
        assertNotNull(notifications().getNotification(9));
        controller.cancelNotification(context, 9);
        assertNull(notifications().getNotification(9));

        List<String> touched = new CopyOnWriteArrayList<>();
        controller.setRemotePushListener(touched::add);
        controller.setLocalPushListener(data -> touched.add("local " + data));
        controller.notifyRemotePushTouched("remote-data");
        controller.notifyLocalPushTouched("local-data");
        // The remote listener gets the data unchanged; the local one's lambda adds its own prefix.
        assertEquals(List.of("remote-data", "local local-data"), touched);
    }
}
