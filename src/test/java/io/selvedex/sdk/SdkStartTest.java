package io.selvedex.sdk;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import io.selvedex.sdk.config.ForegroundState;
import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.configuration.SelvedexController;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.facade.DisabledSdkApi;
import io.selvedex.sdk.facade.SdkFacade;
import io.selvedex.sdk.store.DataKey;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdkserver.StandInSdkServer;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    static final String APP_KEY = "appkeyappkeyappkey0001";
    static final String SECRET_KEY = "secretsecretsecret0001";
    /** One server for the run: the setting is read once, when ServerConfig loads. */
    static final StandInSdkServer SERVER = startServer();

    private final SelvedexController controller = SelvedexController.ControllerHolder.INSTANCE;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Context context = activity.getApplicationContext();

    static StandInSdkServer startServer() {
        try {
            StandInSdkServer server = new StandInSdkServer();
            System.setProperty("selvedex.server", server.url());
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each test is a fresh process: the controller and the foreground flag are singletons. */
    @Before
    public void startAsAFreshProcess() {
        controller.initialized = false;
        controller.resumed = false;
        ForegroundState.Holder.INSTANCE.inForeground.set(false);
        SERVER.requests.clear();
        CoreWrapper.startController(context);
        CoreWrapper.setServerMode(context);
    }

    @Test
    public void initialiseRunsTheQueuedCommandsOnResumeAndReachesTheServer() throws Exception {
        List<String> ran = new CopyOnWriteArrayList<>();
        CoreWrapper.initialize(context, APP_KEY, SECRET_KEY);
        CoreWrapper.runInBackGroundInOrder(() -> ran.add("in order"));
        CoreWrapper.runInBackGroundWithoutOrder(() -> ran.add("without order"));
        for (int i = 0; i < 100 && ran.isEmpty(); i++) Thread.sleep(100);
        // ordered commands wait for the first resume
        assertEquals(List.of("without order"), ran);

        CoreWrapper.onResume(activity);
        String session = SERVER.await("start_session");
        assertNotNull(SERVER.requests.toString(), session);
        assertTrue(session, session.startsWith("POST /api/v6/event/bulk/" + APP_KEY));
        assertTrue(session, session.contains("\"sdk_version\":\"" + CoreWrapper.getSDKVersion() + "\""));
        assertTrue(session, session.contains("\"model\":\"robolectric\""));
        assertTrue(session, session.contains("string:first_open"));
        assertNotNull(SERVER.await("GET /prod/sdk.config/" + APP_KEY + "/config.json"));
        assertEquals(List.of("without order", "in order"), ran);
        assertEquals(APP_KEY, controller.dataRegistry.getString(DataKey.STRING_APPKEY, null));
        assertTrue(controller.abxContext instanceof SdkFacade);
        assertFalse(CoreWrapper.isSelvedexDisabled());

        CoreWrapper.onPause();
        CoreWrapper.onDestroy(activity);
        CoreWrapper.event("after_pause");
        assertTrue(flush().isSucceeded());
        assertNotNull(SERVER.await("\"event_name\":\"after_pause\""));
    }

    @Test
    public void keysOfTheWrongLengthAreRefusedAndTheSdkStaysDisabled() throws Exception {
        CoreWrapper.initialize(context, "short-app-key", SECRET_KEY);
        CoreWrapper.onResume(activity);
        CoreWrapper.event("refused");
        assertFalse(flush().isSucceeded());
        assertTrue(controller.abxContext instanceof DisabledSdkApi);
        assertNull(controller.dataRegistry.getString(DataKey.STRING_APPKEY, null));
        assertEquals(List.of(), SERVER.requests);
    }

    @Test
    public void stopControllerShutsTheExecutorsAndALaterCommandGetsANewOne() throws Exception {
        CoreWrapper.initialize(context, APP_KEY, SECRET_KEY);
        CoreWrapper.onResume(activity);
        assertNotNull(SERVER.await("start_session"));
        ExecutorService stopped = controller.executor;
        CoreWrapper.stopController();
        assertTrue(stopped.isShutdown());
        CompletableFuture<String> ran = new CompletableFuture<>();
        CoreWrapper.runInBackGroundInOrder(() -> ran.complete(Thread.currentThread().getName()));
        assertNotEquals(Thread.currentThread().getName(), ran.get(10, TimeUnit.SECONDS));
        assertNotSame(stopped, controller.executor);
    }

    private Result<Empty> flush() throws Exception {
        CompletableFuture<Result<Empty>> flushed = new CompletableFuture<>();
        CoreWrapper.flushAllEvents(flushed::complete);
        return flushed.get(10, TimeUnit.SECONDS);
    }
}
