package io.selvedex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.igaworks.v2.core.push.PushDatabase;

import io.selvedex.sdk.config.ForegroundState;
import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.configuration.SelvedexController;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.socket.MainThreadObservers;
import io.selvedex.sdk.socket.ObserverList;
import io.selvedex.sdk.socket.UploadScheduler;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.Before;
import org.robolectric.Robolectric;

import sdkserver.StandInSdkServer;

/** The SDK's tests run against one stand-in server, each as a fresh process of the app. */
public abstract class SdkTestBase {
    /**
     * Both keys have 22 characters; the wrong-length test in SdkStartTest relies on that length.
     */
    static final String APP_KEY = "appkeyappkeyappkey0001";
    static final String SECRET_KEY = "secretsecretsecret0001";
    /** One server for the run: the setting is read once, when ServerConfig loads. */
    static final StandInSdkServer SERVER = startServer();

    /**
     * The same singleton serves every test, which is why startAsAFreshProcess resets its fields.
     */
    final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final Context context = activity.getApplicationContext();

    /**
     * An exception here is rethrown unchecked, so a server that cannot start fails the loading of
     * the test class.
     */
    static StandInSdkServer startServer() {
        try {
            StandInSdkServer server = new StandInSdkServer();
            System.setProperty("selvedex.server", server.url());
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The controller and the foreground flag are singletons; a new process starts without them. */
    @Before
    public void startAsAFreshProcess() {
        controller.initialized = false;
        controller.resumed = false;
        ForegroundState.Holder.INSTANCE.inForeground.set(false);
        ForegroundState.Holder.INSTANCE.isShowingMessage.set(false);
        ForegroundState.Holder.INSTANCE.isInitialized.set(false);
        PushDatabase.instances.clear();
        SERVER.requests.clear();
        SERVER.answers.clear();
        SERVER.status = 200;
        ObserverList.SingletonHolder.instance.observers.clear();
        MainThreadObservers.SingletonHolder.instance.observers.clear();
        // A test may change the batch size or the interval; each test starts again with 30 events
        // and 60 000 ms.
        UploadScheduler.instance().stop();
        UploadScheduler.instance().batchSize = 30;
        UploadScheduler.instance().uploadIntervalMillis = 60 * 1000;
        // The controller starts only after the singletons and the server are reset, so it sees
        // none of the previous test's state.
        CoreWrapper.startController(context);
        CoreWrapper.setServerMode(context);
    }

    /** Initialises with good keys and resumes the activity; returns the session's upload. */
    String start(Activity resumed) throws Exception {
        CoreWrapper.initialize(context, APP_KEY, SECRET_KEY);
        CoreWrapper.onResume(resumed);
        String session = SERVER.await("start_session");
        assertNotNull(SERVER.requests.toString(), session);
        return session;
    }

    /**
     * Waits at most ten seconds for the flush callback; if it never comes, get throws
     * TimeoutException and the test fails.
     */
    static Result<Empty> flush() throws Exception {
        CompletableFuture<Result<Empty>> flushed = new CompletableFuture<>();
        CoreWrapper.flushAllEvents(flushed::complete);
        return flushed.get(10, TimeUnit.SECONDS);
    }

    /** Lets the main thread run what is posted to it until done, for ten seconds at most. */
    static void idleMainThreadUntil(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 100 ms, about ten seconds, with the main looper drained before
        // each pause.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** How many times the text stands in what the server received. */
    static int count(String text) {
        // A limit of -1 keeps trailing empty pieces, so pieces minus one is the number of matches:
        // "a,b," split on "," gives 3 pieces, so 2.
        return (int) SERVER.requests.stream().mapToLong(r -> r.split(Pattern.quote(text), -1).length - 1).sum();
    }

    /** The upload that carries the event of that name. */
    static String uploadOf(String eventName) throws Exception {
        // The event name is matched with its JSON quotes, so "after" cannot match "after_pause".
        String upload = SERVER.await("\"event_name\":\"" + eventName + "\"");
        assertNotNull(eventName + " not received: " + SERVER.requests, upload);
        return upload;
    }
}
