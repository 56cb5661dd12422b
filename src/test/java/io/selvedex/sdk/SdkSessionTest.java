package io.selvedex.sdk;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
        // The first start of a fresh install is a first_open.
        assertTrue(start(activity).contains("\"abx:open_type\":\"string:first_open\""));

        // the timer's tick on a new day
        controller.dataRegistry.putEntry(new DataEntry(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, "20000101", 5, "test", true));
        // The task is run directly rather than waiting for the timer to fire it.
        new DailyFirstOpenTask(((ComponentLocator) controller.component).dailyFirstOpenGenerator()).run();
        flush();
        uploadOf("daily_first_open");

        // the process ends without a pause: the next start ends the old session first
        startAsAFreshProcess();
        String basic = start(activity);
        assertTrue(basic, basic.contains("\"abx:open_type\":\"string:basic_open\""));
        // This end_session belongs to the session the old process left open.
        uploadOf("end_session");

        startAsAFreshProcess();
        // The tracker id in the opening intent makes the start a deeplink_open and is copied into
        // the start event.
        Activity linked = Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("selvedexapp://open?abx_tracker_id=tracker7"))).setup().get();
        String deeplink = start(linked);
        assertTrue(deeplink, deeplink.contains("\"abx:open_type\":\"string:deeplink_open\""));
        assertTrue(deeplink, deeplink.contains("\"abx:abx_tracker_id\":\"string:tracker7\""));

        startAsAFreshProcess();
        // A push tracked before start makes the start a push_open.
        CoreWrapper.pushEventTracking(new JSONObject().put("campaign", "spring"));
        String push = start(activity);
        assertTrue(push, push.contains("\"abx:open_type\":\"string:push_open\""));
    }

    @Test
    public void aPauseEndsTheSessionAfterAMinuteUnlessTheAppComesBack() throws Exception {
        start(activity);
        CoreWrapper.onPause();
        // Resuming within the minute keeps the first pause from ending the session.
        CoreWrapper.onResume(activity);
        CoreWrapper.onPause();
        // Just over the one-minute limit after the second pause.
        Thread.sleep(61000);
        String end = uploadOf("end_session");
        // Apart from the end_session upload, no request may start a new basic_open session; the
        // resume continued the old one.
        assertFalse(SERVER.requests.toString(), SERVER.requests.stream()
                .anyMatch(r -> r != end && r.contains("\"event_name\":\"start_session\"") && r.contains("basic_open")));
    }

    @Test
    public void aV1InstallIsMigratedOnceAndOpensAsBasicOpen() throws Exception {
        // The database and tables mimic a V1 install, which start must pick up.
        SQLiteDatabase v1 = context.openOrCreateDatabase("abx.db", 0, null);
        v1.execSQL("CREATE TABLE string_store (key TEXT, value TEXT)");
        v1.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY, data TEXT)");
        // A stored first-open id is why this install opens as basic_open, not first_open.
        v1.execSQL("INSERT INTO string_store VALUES ('last_firstopen_id', 'v1-first'), "
                + "('abx:userProfile', '{\"level\":3}')");
        // A queued V1 event that must be uploaded after migration.
        v1.execSQL("INSERT INTO events (data) VALUES (?)", new Object[]{new JSONObject()
                .put("last_firstopen_id", "v1-first").put("last_open_id", "v1-first").put("event_datetime", "2025-01-01 00:00:00.000")
                .put("group", "custom").put("event_name", "legacy_evt").put("param", new JSONObject().put("note", "x")).put("session_interval", 0)
                .put("session_length", 0).put("log_id", "v1-log-1").put("session_id", "v1-session")
                .put("user_properties", new JSONObject()).put("ci", new JSONObject()).toString()});
        // Closed so the SDK can open the file itself.
        v1.close();

        String session = start(activity);
        assertTrue(session, session.contains("\"abx:open_type\":\"string:basic_open\""));
        flush();
        uploadOf("legacy_evt");
        // The V1 profile's number comes back typed as "long:3".
        assertEquals("long:3", CoreWrapper.getCurrentUserPropertyModel().properties.get("level"));

        // the V1 tables are gone, so no later start migrates again
        SQLiteDatabase left = context.openOrCreateDatabase("abx.db", 0, null);
        try (Cursor tables = left.rawQuery("SELECT name FROM sqlite_master WHERE name IN ('events', 'string_store')", null)) {
            assertEquals(0, tables.getCount());
        }
        left.close();
    }
}
