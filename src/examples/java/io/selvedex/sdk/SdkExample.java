package io.selvedex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.configuration.SelvedexController;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.store.DataKey;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import sdkserver.StandInSdkServer;

/**
 * Example: an activity starts the SDK with its keys, logs an event and flushes, against the
 * stand-in SDK server on 127.0.0.1; shows an in-app message and prints its view tree; then prints
 * what the server received.
 * Run: mvn -B test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Forwards create, resume, pause and destroy to the SDK. In each callback the super call comes
     * first.
     */
    public static class ExampleActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            CoreWrapper.startController(getApplicationContext());
            CoreWrapper.setServerMode(getApplicationContext());
            // These run on every create, in this order, and all take the application context.
            CoreWrapper.initialize(getApplicationContext(), "exampleappkey000000001", "examplesecretkey000001");
        }

        @Override
        protected void onResume() {
            super.onResume();
            // Resume passes the activity itself, while pause passes nothing.
            CoreWrapper.onResume(this);
        }

        @Override
        protected void onPause() {
            super.onPause();
            CoreWrapper.onPause();
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            CoreWrapper.onDestroy(this);
        }
    }

    /**
     * Non-visible children are skipped along with everything beneath them. The root is printed
     * whatever its visibility.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName()
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) print(child, indent + "  ");
            }
        }
    }

    @Test
    public void run() throws Exception {
        StandInSdkServer server = new StandInSdkServer();
        // The server URL must be in place before setup() below, because the SDK is initialized in
        // onCreate.
        System.setProperty("selvedex.server", server.url());
        // setup() runs create, start and resume, so the SDK is initialized and resumed before the
        // event is logged.
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();

        CoreWrapper.event("level_up", new JSONObject().put("level", 2));
        // The callback completes a future so the test can wait on it. get gives up after 10
        // seconds with a TimeoutException.
        CompletableFuture<Result<Empty>> flushed = new CompletableFuture<>();
        CoreWrapper.flushAllEvents(flushed::complete);
        System.out.println("flush succeeded: " + flushed.get(10, TimeUnit.SECONDS).isSucceeded());

        // an in-app message: the remote config's switch (set here as the config would), one campaign
        // registered with the server, fetched and opened
        SelvedexController.ControllerHolder.INSTANCE.dataRegistry.putEntry(
                new DataEntry(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, 1L, 5, "example", true));
        // The answer is registered before the fetch. The campaign id "welcome" is the one opened
        // below.
        server.answer("/api/v6/inappmessage/campaigns/get", "{\"data\":{\"status\":\"changed\",\"checksum\":\"c1\","
                + "\"minutes_to_expiry\":60,\"in_app_messages\":[{\"campaign_id\":\"welcome\",\"type\":\"modal\","
                + "\"layout\":\"text\",\"page_orientation\":[\"portrait\"],\"timezone_type\":\"Local\","
                + "\"start_datetime\":\"2020-01-01T00:00:00\",\"end_datetime\":\"2099-01-01T00:00:00\","
                + "\"last_updated_datetime\":\"2026-01-01T00:00:00.0000000Z\",\"contents\":{"
                + "\"bg_style\":{\"bg_color\":\"#FFFFFF\",\"overlay_color\":\"#80000000\"},"
                + "\"text\":{\"title\":\"Welcome\",\"title_color\":\"#000000\",\"body\":\"Level 2 unlocked\",\"body_color\":\"#333333\"},"
                + "\"buttons\":[{\"text\":\"OK\",\"click_action\":{\"action_id\":\"ok\",\"action_type\":\"close\",\"action_arg\":\"\"}}],"
                + "\"default_close_button\":{\"color\":\"#000000\",\"bg_color\":\"#FFFFFF\"}}}]}}");
        CompletableFuture<Result<Empty>> fetched = new CompletableFuture<>();
        CoreWrapper.fetchInAppMessage(fetched::complete);
        System.out.println("in-app messages fetched: " + fetched.get(10, TimeUnit.SECONDS).isSucceeded());
        CompletableFuture<Result<Empty>> opened = new CompletableFuture<>();
        CoreWrapper.openInAppMessage("welcome", opened::complete);
        // Waits for the open callback only, and its result is not printed.
        opened.get(10, TimeUnit.SECONDS);
        // Drains the main looper so the dialog is in place before it is read. If no dialog was
        // shown, getLatestDialog gives null and the next line throws.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("the message shown:");
        print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "  ");
        // Pause and destroy reach the SDK before the server's list is read, so any requests they
        // send are included.
        activity.pause().stop().destroy();

        System.out.println("the server received:");
        for (String request : server.requests) {
            System.out.println("  " + request);
        }
        // Stopped last, after every request has been printed.
        server.stop();
    }
}
