package io.selvedex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.tordano.beacon.PCI;

import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.dataregistry.SdkManager;
import io.selvedex.sdk.facade.DisabledSdkApi;
import io.selvedex.sdk.facade.SdkFacade;
import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.socket.SocketClientManager;
import io.selvedex.sdk.store.DataKey;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Each test starts the SDK through SdkTestBase and checks what reached SERVER or the controller's
 * state; the polls below wait up to 100 × 50 ms = 5 s.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkPrivacyConfigTest extends SdkTestBase {

    @Test
    public void theConfigServesDefaultsAndAStoredPauseDisablesTheSdk() throws Exception {
        // a stored sampling config that can't be read, in a new process: the other defaults still load
        io.selvedex.sdk.config.S3ConfigHandler.Holder.instance.eventSamplings = null;
        controller.dataRegistry.putEntry(new DataEntry(DataKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, "{not json", 5, "test", true));
        start(activity);
        assertNotNull(SERVER.await("GET /prod/sdk.config/" + APP_KEY + "/config.json"));
        // 100 is the default the config gives when nothing overrides it.
        assertEquals(100, CoreWrapper.getPropertyMaxSize());
        // The unreadable sampling entry falls back to an empty array, not null and not a failed
        // start.
        assertEquals(0, io.selvedex.sdk.config.S3ConfigHandler.Holder.instance.eventSamplings.length());
        assertTrue(controller.abxContext instanceof SdkFacade);
        // the value the config handler stores for a pause
        controller.dataRegistry.putEntry(new DataEntry(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, 1L, 5, "test", true));
        // There is no wait: storing the pause entry swaps the facade during putEntry itself.
        assertTrue(controller.abxContext instanceof DisabledSdkApi);
        assertTrue(CoreWrapper.isSelvedexDisabled());
    }

    @Test
    public void theDfnIdIsStoredAndWithTvAttributionTheBeaconStarts() throws Exception {
        // The init answer carries the id that the beacon start and the stored entry must both use.
        SERVER.answer("/api/v6/dfn/init", "{\"data\":{\"dfn_id\":\"dfn-77\"}}");
        controller.dataRegistry.putEntry(new DataEntry(DataKey.LONG_S3_CONFIG_TV_ATTRIBUTION_ACTIVE, 1L, 5, "test", true));
        PCI.starts.clear();
        start(activity);
        assertNotNull(SERVER.await("POST /api/v6/dfn/init"));
        // The beacon starts on a background thread, so this polls for up to 5 s.
        for (int i = 0; i < 100 && PCI.starts.isEmpty(); i++) Thread.sleep(50);
        // Exactly one start, with the id from the init answer; the suffix is checked as it stands.
        assertEquals(List.of("dfn-77:1004"), PCI.starts);
        assertEquals("dfn-77", controller.dataRegistry.getString(DataKey.STRING_DFN_ID, null));
    }

    @Test
    public void forgetMeSendsItsRequestAndDisablesTheSdk() throws Exception {
        start(activity);
        CoreWrapper.gdprForgetMe();
        assertNotNull(SERVER.await("POST /api/opengdpr_requests"));
        // The SDK is disabled only after the forget-me request is handled, off the test thread.
        for (int i = 0; i < 100 && !(controller.abxContext instanceof DisabledSdkApi); i++) Thread.sleep(50);
        assertTrue(controller.abxContext instanceof DisabledSdkApi);
        assertTrue(CoreWrapper.isSelvedexDisabled());
    }

    @Test
    public void deleteUserDataStopsTheSdkKeepingTheKeysAndRestartBringsItBack() throws Exception {
        start(activity);
        List<String> ran = new CopyOnWriteArrayList<>();
        CoreWrapper.deleteUserDataAndStopSDK("user-1", () -> ran.add("deleted"), () -> ran.add("delete failed"));
        idleMainThreadUntil(() -> !ran.isEmpty());
        // Exactly one callback ran, and it was the success one.
        assertEquals(List.of("deleted"), ran);
        assertTrue(controller.abxContext instanceof DisabledSdkApi);
        assertTrue(CoreWrapper.isSelvedexDisabled());
        // Deleting user data keeps the app key, which is why restartSDK needs only the user id.
        assertEquals(APP_KEY, controller.dataRegistry.getString(DataKey.STRING_APPKEY, null));

        ran.clear();
        CoreWrapper.restartSDK("user-1", () -> ran.add("restarted"), () -> ran.add("restart failed"));
        idleMainThreadUntil(() -> !ran.isEmpty());
        assertEquals(List.of("restarted"), ran);
        // The facade comes back asynchronously after the restart callback has run.
        for (int i = 0; i < 100 && !(controller.abxContext instanceof SdkFacade); i++) Thread.sleep(50);
        assertTrue(controller.abxContext instanceof SdkFacade);
        assertFalse(CoreWrapper.isSelvedexDisabled());
    }

    @Test
    public void onWifiThePingSendsTheAdIdToTheConfiguredAddressAndRepeatsUntilTheNetworkIsLost() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            listener.setSoTimeout(10000);
            // The config holds the listener's address as 12 padded digits plus the port padded to
            // 5 digits; for port 8080 that is "12700000000108080".
            SERVER.answer("/prod/sdk.config/", "{\"beige\":\"127000000001" + String.format("%05d", listener.getLocalPort()) + "\"}");
            // the ping version, as the config handler stores it
            controller.dataRegistry.putEntry(new DataEntry(DataKey.INT_S3_CONFIG_SK_PING_VERSION, 1, 5, "test", true));
            start(activity);
            assertNotNull(SERVER.await("config.json"));
            // Gives the SDK time to register its network callbacks after reading the config.
            Thread.sleep(500);
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A snapshot, so a callback that unregisters while being called cannot change the list
            // being looped over.
            List<ConnectivityManager.NetworkCallback> callbacks = List.copyOf(shadowOf(connectivity).getNetworkCallbacks());
            assertFalse(callbacks.isEmpty());
            Network wifi = ShadowNetwork.newInstance(1);
            for (ConnectivityManager.NetworkCallback callback : callbacks) callback.onAvailable(wifi);

            try (Socket ping = listener.accept()) {
                String id = new BufferedReader(new InputStreamReader(ping.getInputStream(), StandardCharsets.UTF_8)).readLine();
                // The received line is the failure message; only its "0001" start is checked.
                assertTrue(id, id.startsWith("0001"));
                // The reply is written before the socket closes; the repeat timer is expected only
                // after a ping has been answered.
                ping.getOutputStream().write("200\n".getBytes(StandardCharsets.UTF_8));
            }
            SocketClientManager repeater = ((SdkManager) controller.eventLogger).wifiRepeater;
            for (int i = 0; i < 100 && repeater.pingTimer == null; i++) Thread.sleep(50);
            assertNotNull(repeater.pingTimer);
            for (ConnectivityManager.NetworkCallback callback : callbacks) callback.onLost(wifi);
            // No polling here: losing the network must clear the timer inside onLost.
            assertNull(repeater.pingTimer);
        }
    }
}
