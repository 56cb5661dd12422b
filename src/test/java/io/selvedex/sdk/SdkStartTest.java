package io.selvedex.sdk;

import static org.junit.Assert.*;

import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.facade.DisabledSdkApi;
import io.selvedex.sdk.facade.SdkFacade;
import io.selvedex.sdk.store.DataKey;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest extends SdkTestBase {

    @Test
    public void initialiseRunsTheQueuedCommandsOnResumeAndReachesTheServer() throws Exception {
        // The commands run on background threads while the test thread reads the list, so the list
        // must be safe to read and write at the same time.
        List<String> ran = new CopyOnWriteArrayList<>();
        CoreWrapper.initialize(context, APP_KEY, SECRET_KEY);
        CoreWrapper.runInBackGroundInOrder(() -> ran.add("in order"));
        CoreWrapper.runInBackGroundWithoutOrder(() -> ran.add("without order"));
        // Polls for at most 100 × 100 ms, ten seconds, and stops as soon as the unordered command
        // has run.
        for (int i = 0; i < 100 && ran.isEmpty(); i++) Thread.sleep(100);
        // ordered commands wait for the first resume
        assertEquals(List.of("without order"), ran);

        // The first resume releases the ordered command and starts the session whose upload is
        // checked next.
        CoreWrapper.onResume(activity);
        String session = uploadOf("start_session");
        assertTrue(session, session.startsWith("POST /api/v6/event/bulk/" + APP_KEY));
        assertTrue(session, session.contains("\"sdk_version\":\"" + CoreWrapper.getSDKVersion() + "\""));
        assertTrue(session, session.contains("\"model\":\"robolectric\""));
        assertNotNull(SERVER.await("GET /prod/sdk.config/" + APP_KEY + "/config.json"));
        assertEquals(List.of("without order", "in order"), ran);
        assertEquals(APP_KEY, controller.dataRegistry.getString(DataKey.STRING_APPKEY, null));
        assertTrue(controller.abxContext instanceof SdkFacade);
        assertFalse(CoreWrapper.isSelvedexDisabled());

        // Events sent after pause and destroy must still reach the server on the next flush.
        CoreWrapper.onPause();
        CoreWrapper.onDestroy(activity);
        CoreWrapper.event("after_pause");
        assertTrue(flush().isSucceeded());
        uploadOf("after_pause");
    }

    @Test
    public void keysOfTheWrongLengthAreRefusedAndTheSdkStaysDisabled() throws Exception {
        // This app key has 13 characters, against the 22 of APP_KEY; only the app key is wrong
        // here.
        CoreWrapper.initialize(context, "short-app-key", SECRET_KEY);
        CoreWrapper.onResume(activity);
        CoreWrapper.event("refused");
        assertFalse(flush().isSucceeded());
        assertTrue(controller.abxContext instanceof DisabledSdkApi);
        assertNull(controller.dataRegistry.getString(DataKey.STRING_APPKEY, null));
        // Not even the config fetch may go out while the SDK is disabled.
        assertEquals(List.of(), SERVER.requests);
    }

    @Test
    public void stopControllerShutsTheExecutorsAndALaterCommandGetsANewOne() throws Exception {
        start(activity);
        // The old executor is kept so the test can check that it was shut down and then replaced.
        ExecutorService stopped = controller.executor;
        CoreWrapper.stopController();
        assertTrue(stopped.isShutdown());
        CompletableFuture<String> ran = new CompletableFuture<>();
        CoreWrapper.runInBackGroundInOrder(() -> ran.complete(Thread.currentThread().getName()));
        // A name other than the test thread's shows the command ran in the background.
        assertNotEquals(Thread.currentThread().getName(), ran.get(10, TimeUnit.SECONDS));
        assertNotSame(stopped, controller.executor);
    }
}
