package io.selvedex.sdk;

import android.app.Activity;
import android.os.Bundle;

import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sdkserver.StandInSdkServer;

/**
 * Example: an activity starts the SDK with its keys, logs an event and flushes, against the
 * stand-in SDK server on 127.0.0.1; then prints what the server received.
 * Run: mvn -B test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    public static class ExampleActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            CoreWrapper.startController(getApplicationContext());
            CoreWrapper.setServerMode(getApplicationContext());
            CoreWrapper.initialize(getApplicationContext(), "exampleappkey000000001", "examplesecretkey000001");
        }

        @Override
        protected void onResume() {
            super.onResume();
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

    @Test
    public void run() throws Exception {
        StandInSdkServer server = new StandInSdkServer();
        System.setProperty("selvedex.server", server.url());
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();

        CoreWrapper.event("level_up", new JSONObject().put("level", 2));
        CompletableFuture<Result<Empty>> flushed = new CompletableFuture<>();
        CoreWrapper.flushAllEvents(flushed::complete);
        System.out.println("flush succeeded: " + flushed.get(10, TimeUnit.SECONDS).isSucceeded());
        activity.pause().stop().destroy();

        System.out.println("the server received:");
        for (String request : server.requests) {
            System.out.println("  " + request);
        }
        server.stop();
    }
}
