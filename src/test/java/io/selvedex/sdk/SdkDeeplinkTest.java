package io.selvedex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import io.selvedex.sdk.configuration.CoreWrapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkDeeplinkTest extends SdkTestBase {

    @Test
    public void firstOpenCarriesWhatTheInstallReferrerServiceSays() throws Exception {
        // the store's referrer service, as the library finds and binds it
        Application app = (Application) context;
        // The store package has to be installed before its service and intent filter can be
        // registered.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(app.getPackageManager()).installPackage(store);
        // The referrer service component, with the bind action in its intent filter so an intent
        // lookup finds it.
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // Binding to that component hands back this stub in-process, with no real store.
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=ad&abx_tid=tid-42");
                details.putLong("referrer_click_timestamp_seconds", 1700000000L);
                details.putLong("install_begin_timestamp_seconds", 1700000060L);
                return details;
            }
        });

        // Initialised fresh after the service is in place, so the first open reads these details.
        CoreWrapper.initialize(context, APP_KEY, SECRET_KEY);
        CoreWrapper.onResume(activity);
        idleMainThreadUntil(() -> count("\"event_name\":\"start_session\"") > 0);
        String firstOpen = uploadOf("start_session");
        // The whole referrer string is sent, and its abx_tid value also goes out on its own as the
        // click ad key.
        assertTrue(firstOpen, firstOpen.contains("\"abx:referrer\":\"string:utm_source=ad&abx_tid=tid-42\""));
        assertTrue(firstOpen, firstOpen.contains("\"abx:click_adkey\":\"string:tid-42\""));
        // The seconds values are sent unchanged, typed as long.
        assertTrue(firstOpen, firstOpen.contains("\"abx:market_install_btn_clicked\":\"long:1700000000\""));
        assertTrue(firstOpen, firstOpen.contains("\"abx:app_install_start\":\"long:1700000060\""));
    }

    @Test
    public void aRegisteredDeferredDeeplinkReachesTheAppOnTheMainThread() throws Exception {
        List<String> delivered = new CopyOnWriteArrayList<>();
        // Fails inside the callback unless the SDK delivers the link on the main looper.
        CoreWrapper.addObserverToDeferredDeeplinkPostingObservable(link -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            delivered.add(link);
        });
        SERVER.answer("/api/v6/deferred-deeplink/", "{\"deeplink\":\"selvedexapp://promo/7\"}");
        start(activity);
        assertNotNull(SERVER.await("POST /api/v6/deferred-deeplink/" + APP_KEY));
        idleMainThreadUntil(() -> !delivered.isEmpty());
        assertEquals(List.of("selvedexapp://promo/7"), delivered);
    }

    @Test
    public void withNoDeferredDeeplinkNothingIsDelivered() throws Exception {
        List<String> delivered = new CopyOnWriteArrayList<>();
        CoreWrapper.addObserverToDeferredDeeplinkPostingObservable(delivered::add);
        start(activity);
        assertNotNull(SERVER.await("POST /api/v6/deferred-deeplink/" + APP_KEY));
        // With nothing to wait for, it sleeps and then drains the main looper so a late delivery
        // would still show up.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), delivered);
    }

    @Test
    public void aTrackedDeeplinkIsSentOnceStrippedAndHandedToTheApp() throws Exception {
        List<String> delivered = new CopyOnWriteArrayList<>();
        CoreWrapper.addObserverToDeeplinkPostingObservable(delivered::add);
        // Starts with the current time in milliseconds, so each run and each link here gets its
        // own key.
        String tid = System.currentTimeMillis() + ":k1";
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("selvedexapp://item?id=5&abx_tid=" + tid));
        Activity linked = Robolectric.buildActivity(Activity.class, link).setup().get();

        // before the first open the link is left alone
        CoreWrapper.deeplink(linked);
        // Before start the intent's data is not touched.
        assertEquals("selvedexapp://item?id=5&abx_tid=" + tid, linked.getIntent().getDataString());

        start(activity);
        CoreWrapper.deeplink(linked);
        String open = uploadOf("deeplink_open");
        assertTrue(open, open.contains("\"abx:deeplink_adkey\":\"string:" + tid + "\""));
        // The payload holds the full link, abx_tid included, with its slashes escaped as \/ in the
        // JSON.
        assertTrue(open, open.contains("\"abx:deeplink_payload\":\"string:selvedexapp:\\/\\/item?id=5&abx_tid=" + tid + "\""));
        // Once sent, the intent keeps only the app's own parameters.
        assertEquals("selvedexapp://item?id=5", linked.getIntent().getDataString());

        // the same ad key again is skipped
        CoreWrapper.deeplink(Robolectric.buildActivity(Activity.class, new Intent(link)).setup().get());
        Intent tracked = new Intent(Intent.ACTION_VIEW, Uri.parse("selvedexapp://item?id=6&abx_tracker_id=t9"));
        CoreWrapper.deeplinkWithIntent(tracked);
        flush();
        // The observer receives the link as it arrived, before stripping.
        assertEquals(List.of("selvedexapp://item?id=5&abx_tid=" + tid, "selvedexapp://item?id=6&abx_tracker_id=t9"), delivered);
        assertEquals("selvedexapp://item?id=6", tracked.getDataString());
        assertEquals(Uri.parse("selvedexapp://item?id=7"),
                CoreWrapper.getDeeplinkUriExceptSelvedexParameter(Uri.parse("selvedexapp://item?id=7&abx_tid=x&abx_tracker_id=y")));

        // a link whose only parameters are the tid and the tracker id loses both; values are taken as they are
        Activity both = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("selvedexapp://item?abx_tid=" + System.currentTimeMillis() + ":k2&abx_tracker_id=t2"))).setup().get();
        CoreWrapper.deeplink(both);
        Intent bothIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("selvedexapp://item?abx_tid=" + System.currentTimeMillis() + ":k3&abx_tracker_id=t3"));
        CoreWrapper.deeplinkWithIntent(bothIntent);
        flush();
        assertEquals("selvedexapp://item", both.getIntent().getDataString());
        assertEquals("selvedexapp://item", bothIntent.getDataString());
        assertEquals(Uri.parse("selvedexapp://item"),
                CoreWrapper.getDeeplinkUriExceptSelvedexParameter(Uri.parse("selvedexapp://item?abx_tid=x&abx_tracker_id=y")));
        // A value is removed as it stands, even one with an unbalanced parenthesis.
        assertEquals(Uri.parse("selvedexapp://item?id=7"),
                CoreWrapper.getDeeplinkUriExceptSelvedexParameter(Uri.parse("selvedexapp://item?id=7&abx_tid=a(b")));
    }

    @Test
    public void aTrackedLinkOpenedInASecondActivityAfterAQuickPauseIsDelivered() throws Exception {
        List<String> delivered = new CopyOnWriteArrayList<>();
        CoreWrapper.addObserverToDeeplinkPostingObservable(delivered::add);
        start(activity);
        String tid = System.currentTimeMillis() + ":k2";
        Activity linked = Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("selvedexapp://item?id=8&abx_tid=" + tid))).setup().get();
        // the main activity pauses while the linked one resumes, within the minute
        CoreWrapper.onPause();
        // The linked activity is resumed before deeplink is called on it.
        CoreWrapper.onResume(linked);
        CoreWrapper.deeplink(linked);
        String open = uploadOf("deeplink_open");
        assertTrue(open, open.contains("\"abx:deeplink_adkey\":\"string:" + tid + "\""));
        assertEquals("selvedexapp://item?id=8", linked.getIntent().getDataString());

        Intent tracked = new Intent(Intent.ACTION_VIEW, Uri.parse("selvedexapp://item?id=9&abx_tracker_id=t8"));
        CoreWrapper.onPause();
        CoreWrapper.onResume(activity);
        CoreWrapper.deeplinkWithIntent(tracked);
        flush();
        // Both the tid link and the tracker link arrive, each once and unstripped.
        assertEquals(List.of("selvedexapp://item?id=8&abx_tid=" + tid, "selvedexapp://item?id=9&abx_tracker_id=t8"), delivered);
        assertEquals("selvedexapp://item?id=9", tracked.getDataString());
    }
}
