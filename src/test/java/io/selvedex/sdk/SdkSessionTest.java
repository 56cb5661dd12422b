package io.selvedex.sdk;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.component.ComponentLocator;
import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.event.DailyFirstOpenTask;
import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.store.DataKey;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkSessionTest extends SdkTestBase {

    @Test
    public void eachSessionStartsWithItsOpenTypeAndADayChangeSendsDailyFirstOpen() throws Exception {
        assertTrue(start(activity).contains("\"abx:open_type\":\"string:first_open\""));

        // the timer's tick on a new day
        controller.dataRegistry.putEntry(new DataEntry(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, "20000101", 5, "test", true));
        new DailyFirstOpenTask(((ComponentLocator) controller.component).dailyFirstOpenGenerator()).run();
        flush();
        uploadOf("daily_first_open");

        // the process ends without a pause: the next start ends the old session first
        startAsAFreshProcess();
        String basic = start(activity);
        assertTrue(basic, basic.contains("\"abx:open_type\":\"string:basic_open\""));
        uploadOf("end_session");

        startAsAFreshProcess();
        Activity linked = Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("selvedexapp://open?abx_tracker_id=tracker7"))).setup().get();
        String deeplink = start(linked);
        assertTrue(deeplink, deeplink.contains("\"abx:open_type\":\"string:deeplink_open\""));
        assertTrue(deeplink, deeplink.contains("\"abx:abx_tracker_id\":\"string:tracker7\""));

        startAsAFreshProcess();
        CoreWrapper.pushEventTracking(new JSONObject().put("campaign", "spring"));
        String push = start(activity);
        assertTrue(push, push.contains("\"abx:open_type\":\"string:push_open\""));
    }

    @Test
    public void aPauseEndsTheSessionAfterAMinuteUnlessTheAppComesBack() throws Exception {
        start(activity);
        CoreWrapper.onPause();
        CoreWrapper.onResume(activity);
        CoreWrapper.onPause();
        Thread.sleep(61000);
        String end = uploadOf("end_session");
        assertFalse(SERVER.requests.toString(), SERVER.requests.stream()
                .anyMatch(r -> r != end && r.contains("\"event_name\":\"start_session\"") && r.contains("basic_open")));
    }
}
