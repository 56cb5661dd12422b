package io.selvedex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tordano.beacon.PCI;

import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.facade.DisabledSdkApi;
import io.selvedex.sdk.facade.SdkFacade;
import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.store.DataKey;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkPrivacyConfigTest extends SdkTestBase {

    private void awaitOnMainThread(List<String> ran) throws Exception {
        for (int i = 0; i < 100 && ran.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void theConfigServesDefaultsAndAStoredPauseDisablesTheSdk() throws Exception {
        start(activity);
        assertNotNull(SERVER.await("GET /prod/sdk.config/" + APP_KEY + "/config.json"));
        assertEquals(100, CoreWrapper.getPropertyMaxSize());
        assertTrue(controller.abxContext instanceof SdkFacade);
        // the value the config handler stores for a pause
        controller.dataRegistry.putEntry(new DataEntry(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, 1L, 5, "test", true));
        assertTrue(controller.abxContext instanceof DisabledSdkApi);
        assertTrue(CoreWrapper.isSelvedexDisabled());
    }

    @Test
    public void theDfnIdIsStoredAndWithTvAttributionTheBeaconStarts() throws Exception {
        SERVER.answer("/api/v6/dfn/init", "{\"data\":{\"dfn_id\":\"dfn-77\"}}");
        controller.dataRegistry.putEntry(new DataEntry(DataKey.LONG_S3_CONFIG_TV_ATTRIBUTION_ACTIVE, 1L, 5, "test", true));
        PCI.starts.clear();
        start(activity);
        assertNotNull(SERVER.await("POST /api/v6/dfn/init"));
        for (int i = 0; i < 100 && PCI.starts.isEmpty(); i++) Thread.sleep(50);
        assertEquals(List.of("dfn-77:1004"), PCI.starts);
        assertEquals("dfn-77", controller.dataRegistry.getString(DataKey.STRING_DFN_ID, null));
    }

    @Test
    public void forgetMeSendsItsRequestAndDisablesTheSdk() throws Exception {
        start(activity);
        CoreWrapper.gdprForgetMe();
        assertNotNull(SERVER.await("POST /api/opengdpr_requests"));
        for (int i = 0; i < 100 && !(controller.abxContext instanceof DisabledSdkApi); i++) Thread.sleep(50);
        assertTrue(controller.abxContext instanceof DisabledSdkApi);
        assertTrue(CoreWrapper.isSelvedexDisabled());
    }

    @Test
    public void deleteUserDataStopsTheSdkKeepingTheKeysAndRestartBringsItBack() throws Exception {
        start(activity);
        List<String> ran = new CopyOnWriteArrayList<>();
        CoreWrapper.deleteUserDataAndStopSDK("user-1", () -> ran.add("deleted"), () -> ran.add("delete failed"));
        awaitOnMainThread(ran);
        assertEquals(List.of("deleted"), ran);
        assertTrue(controller.abxContext instanceof DisabledSdkApi);
        assertTrue(CoreWrapper.isSelvedexDisabled());
        assertEquals(APP_KEY, controller.dataRegistry.getString(DataKey.STRING_APPKEY, null));

        ran.clear();
        CoreWrapper.restartSDK("user-1", () -> ran.add("restarted"), () -> ran.add("restart failed"));
        awaitOnMainThread(ran);
        assertEquals(List.of("restarted"), ran);
        for (int i = 0; i < 100 && !(controller.abxContext instanceof SdkFacade); i++) Thread.sleep(50);
        assertTrue(controller.abxContext instanceof SdkFacade);
        assertFalse(CoreWrapper.isSelvedexDisabled());
    }
}
