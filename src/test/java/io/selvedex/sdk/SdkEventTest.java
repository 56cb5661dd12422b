package io.selvedex.sdk;

import static org.junit.Assert.*;

import abx.constants.SelveDexConstants;

import io.selvedex.sdk.config.S3ConfigHandler;
import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.store.DataKey;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkEventTest extends SdkTestBase {

    /** The event of that name as the server received it. */
    private static JSONObject eventOf(String eventName) throws Exception {
        // An upload line is method, path, then body; dropping the first two tokens leaves the
        // JSON.
        JSONArray events = new JSONObject(uploadOf(eventName).replaceFirst("^\\S+ \\S+ ", "")).getJSONArray("evts");
        for (int i = 0; i < events.length(); i++) {
            if (eventName.equals(events.getJSONObject(i).getString("event_name"))) return events.getJSONObject(i);
        }
        // Fails when that upload holds no event of this name.
        throw new AssertionError(eventName);
    }

    @Test
    public void customEventsCarryTheirRecordUnlessBlockedOrSampledOut() throws Exception {
        // Lists custom:blocked under "white" and gives custom:sampled a rate of 0; neither may be
        // uploaded.
        SERVER.answer("/prod/sdk.config/", "{\"white\":[\"custom:blocked\"],"
                + "\"eventSamplings\":{\"rates\":{\"custom:sampled\":0},\"id_type\":\"adid\"}}");
        start(activity);
        SERVER.await("config.json");
        // Gives the fetched config time to take effect before the events are logged.
        Thread.sleep(500);
        CoreWrapper.event("blocked");
        CoreWrapper.event("sampled");
        CoreWrapper.event("plain");
        CoreWrapper.event("with_attrs", new JSONObject().put("level", 3).put("hero", "ace"));
        assertTrue(flush().isSucceeded());
        JSONObject plain = eventOf("plain");
        JSONObject withAttrs = eventOf("with_attrs");
        assertEquals("custom", withAttrs.getString("group"));
        assertEquals(3, withAttrs.getJSONObject("param").getInt("level"));
        // Events chain: each one's prev_id is the log_id of the event logged just before it, in
        // the same session.
        assertEquals(plain.getString("log_id"), withAttrs.getString("prev_id"));
        assertEquals(plain.getString("session_id"), withAttrs.getString("session_id"));
        assertEquals(0, count("\"event_name\":\"blocked\""));
        assertEquals(0, count("\"event_name\":\"sampled\""));
    }

    @Test
    public void standardEventsGoAtOnceAndAListIsSentPageByPage() throws Exception {
        start(activity);
        CoreWrapper.postAbxEvent(SelveDexConstants.EVENT_PURCHASE, new JSONObject()
                .put(SelveDexConstants.ORDER_ID_KEY, "o-1").put(SelveDexConstants.PRICE_KEY, 9.5));
        String purchase = uploadOf(SelveDexConstants.EVENT_PURCHASE);
        assertTrue(purchase, purchase.contains("\"group\":\"abx\""));
        // Standard keys go out with the abx: prefix, values keeping their JSON types.
        assertTrue(purchase, purchase.contains("\"param\":{\"abx:order_id\":\"o-1\",\"abx:price\":9.5}"));

        CoreWrapper.postSameAbxEvent(SelveDexConstants.EVENT_ADD_TO_CART, List.of(
                new JSONObject().put(SelveDexConstants.PRODUCT_ID_KEY, "p1"),
                new JSONObject().put(SelveDexConstants.PRODUCT_ID_KEY, "p2")));
        // each page is its own event, sent at once, all under one event id
        for (int i = 0; i < 100 && count("\"event_name\":\"add_to_cart\"") < 2; i++) Thread.sleep(100);
        assertEquals(2, count("\"event_name\":\"add_to_cart\""));
        // Exactly one event carries page 2, the second of the two objects.
        assertEquals(1, count("\"abx:page\":\"long:2\""));
    }

    @Test
    public void userPropertiesFollowTheKeyRulesAndTheCap() throws Exception {
        start(activity);
        // "fav-color" is stored as fav_color and "Bad Key" is dropped; every value is stored with
        // its type prefix.
        CoreWrapper.saveUserProperty(new JSONObject().put("user_id", "u1").put("fav-color", "red").put("Bad Key", 1));
        uploadOf("user_property_changed");
        Map<String, Object> properties = CoreWrapper.getCurrentUserPropertyModel().properties;
        assertEquals(Map.of("user_id", "string:u1", "fav_color", "string:red"), properties);
        assertTrue(CoreWrapper.isLoginIdExist("u1"));
        assertFalse(CoreWrapper.isLoginIdExist("u2"));

        SERVER.requests.clear();
        CoreWrapper.saveUserPropertyWithoutEvent(new JSONObject().put("quiet", true));
        // Keys saved through saveCi get the abxwalterci_ prefix.
        CoreWrapper.saveCi(new JSONObject().put("tier", "gold"));
        uploadOf("user_property_changed");
        properties = CoreWrapper.getCurrentUserPropertyModel().properties;
        assertEquals("boolean:true", properties.get("quiet"));
        assertEquals("string:gold", properties.get("abxwalterci_tier"));

        int cap = CoreWrapper.getPropertyMaxSize();
        // A cap of 5 for this one build; finally puts the real cap back so later tests are not
        // affected.
        S3ConfigHandler.Holder.instance.propertyMaxSize = 5;
        try {
            assertEquals(1, CoreWrapper.buildUserPropertyUpdate(new JSONObject().put("a", 1).put("b", 2)).queue.size());
        } finally {
            S3ConfigHandler.Holder.instance.propertyMaxSize = cap;
        }

        CoreWrapper.clearUserProperties();
        // Queues an empty task behind the clear before flushing and reading the properties.
        CoreWrapper.runInBackGroundInOrder(() -> { });
        flush();
        assertEquals(Map.of(), CoreWrapper.getCurrentUserPropertyModel().properties);
    }

    @Test
    public void aLocationRidesOnLaterEventsWhileListeningIsOn() throws Exception {
        start(activity);
        CoreWrapper.setEnableLocationListening(true);
        CoreWrapper.setLocation(37.5, 127.0);
        CoreWrapper.event("here");
        // Only events logged while listening is on carry the location.
        CoreWrapper.setEnableLocationListening(false);
        CoreWrapper.event("hidden");
        flush();
        JSONObject location = eventOf("here").getJSONObject("location");
        assertEquals(37.5, location.getDouble("lat"), 0);
        assertEquals(127.0, location.getDouble("lng"), 0);
        assertTrue(eventOf("hidden").isNull("location"));
    }

    @Test
    public void eventsGoByCountOrTimerAndRefusedOnesAreKeptForLater() throws Exception {
        start(activity);
        CoreWrapper.setCountInterval(10);
        // ten events make a package, and one package is enough: sent without a flush
        for (int i = 0; i < 10; i++) CoreWrapper.event("counted");
        uploadOf("counted");

        // A time interval of 1 sends the lone event by timer; 60 keeps the timer out of the rest
        // of the test.
        CoreWrapper.setTimeInterval(1);
        CoreWrapper.event("timed");
        uploadOf("timed");
        CoreWrapper.setTimeInterval(60);

        // A 503 fails the flush, and the event stays queued until a flush that gets a 200.
        SERVER.status = 503;
        CoreWrapper.event("refused");
        assertFalse(flush().isSucceeded());
        SERVER.status = 200;
        assertTrue(flush().isSucceeded());
        uploadOf("refused");
    }

    @Test
    public void atMostAThousandUnsentEventsAreKept() throws Exception {
        start(activity);
        CoreWrapper.event("kept");
        flush();
        JSONObject event = eventOf("kept");
        JSONArray models = new JSONArray();
        // 1005 copies of one event in a single stored unsent package; only 1000 are sent after a
        // restart.
        for (int i = 0; i < 1005; i++) models.put(event);
        controller.dataRegistry.putEntry(new DataEntry(DataKey.STRING_UNSENT_EVENTPACKAGES,
                new JSONArray().put(new JSONObject().put("eventModels", models)).toString(), 5, "test", true));
        controller.dataRegistry.save();

        startAsAFreshProcess();
        start(activity);
        flush();
        for (int i = 0; i < 100 && count("\"event_name\":\"kept\"") < 1000; i++) Thread.sleep(100);
        // Waits a little more so a count above 1000 would show.
        Thread.sleep(300);
        assertEquals(1000, count("\"event_name\":\"kept\""));
    }
}
