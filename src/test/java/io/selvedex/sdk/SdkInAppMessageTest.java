package io.selvedex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DfnInAppMessageFetchMode;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.store.DataKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SdkInAppMessageTest extends SdkTestBase {

    /** A campaign as the in-app message server answers it, shown on the trigger event. */
    static JSONObject campaign(String id, String type, String layout, String trigger) throws Exception {
        JSONObject image = new JSONObject()
                .put("url", new JSONObject().put("portrait", SERVER.url() + "/img/" + id + "-p.png")
                        .put("landscape", SERVER.url() + "/img/" + id + "-l.png"));
        return new JSONObject().put("campaign_id", id).put("type", type).put("layout", layout)
                .put("page_orientation", new JSONArray().put("portrait").put("landscape"))
                .put("timezone_type", "Local").put("timezone_offset", 0)
                .put("start_datetime", "2020-01-01T00:00:00").put("end_datetime", "2099-01-01T00:00:00")
                .put("last_updated_datetime", "2026-01-01T00:00:00.0000000Z")
                .put("frequency_cap", new JSONObject().put("per_session", 1).put("per_user", 5))
                .put("triggers", new JSONArray().put(new JSONObject().put("evt", trigger).put("type", "inappevent").put("priority", 1)))
                .put("available_time", new JSONArray().put(new JSONObject().put("days", new JSONArray().put("all"))
                        .put("start_min", 0).put("end_min", 1440)))
                .put("contents", new JSONObject()
                        .put("bg_style", new JSONObject().put("bg_color", "#FFFFFF").put("overlay_color", "#80000000"))
                        .put("text", new JSONObject().put("title", "Title " + id).put("title_color", "#000000")
                                .put("body", "Body " + id).put("body_color", "#333333").put("align", "center"))
                        .put("buttons", new JSONArray().put(new JSONObject().put("button_id", "b1").put("text", "OK")
                                .put("text_color", "#FFFFFF").put("bg_color", "#0000FF").put("border_color", "#0000FF")
                                .put("click_action", new JSONObject().put("action_id", "a1").put("action_type", "close").put("action_arg", ""))))
                        .put("default_close_button", new JSONObject().put("color", "#000000").put("bg_color", "#FFFFFF"))
                        .put("image", image));
    }

    void serve(JSONObject... campaigns) throws Exception {
        // A changed status and a checksum that differs by campaign count make each serve a new
        // answer.
        SERVER.answer("/api/v6/inappmessage/campaigns/get", new JSONObject().put("data", new JSONObject()
                .put("status", "changed").put("checksum", "c-" + campaigns.length).put("minutes_to_expiry", 60)
                .put("in_app_messages", new JSONArray(List.of(campaigns)))).toString());
    }

    /** What the remote config sets to turn in-app messages on. */
    void inAppMessagesOn() {
        // Stands where the remote config would store its value; 1 turns in-app messages on.
        controller.dataRegistry.putEntry(new DataEntry(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, 1L, 5, "test", true));
    }

    static Result<Empty> fetch() throws Exception {
        CompletableFuture<Result<Empty>> fetched = new CompletableFuture<>();
        CoreWrapper.fetchInAppMessage(fetched::complete);
        return fetched.get(10, TimeUnit.SECONDS);
    }

    static Dialog awaitDialog() throws Exception {
        // Idles the main looper until a dialog shows; fails if none does.
        idleMainThreadUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no message shown", dialog != null && dialog.isShowing());
        return dialog;
    }

    /**
     * Depth first, each TextView's text followed by "|"; buttons are TextViews, so their labels
     * are included.
     */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** Serves the campaigns, fetches them and opens the first by its id; returns its dialog. */
    Dialog open(JSONObject... campaigns) throws Exception {
        serve(campaigns);
        assertTrue(fetch().isSucceeded());
        CompletableFuture<Result<Empty>> opened = new CompletableFuture<>();
        CoreWrapper.openInAppMessage(campaigns[0].getString("campaign_id"), opened::complete);
        Result<Empty> result = opened.get(10, TimeUnit.SECONDS);
        // On failure the Error's message becomes the assertion message.
        assertTrue(result instanceof io.selvedex.sdk.domain.model.Error ? ((io.selvedex.sdk.domain.model.Error<Empty>) result).getMessage() : "", result.isSucceeded());
        return awaitDialog();
    }

    static JSONObject withButton(JSONObject campaign, String actionType, String actionArg) throws Exception {
        // Changes the campaign in place and returns it; the action id is "act-" plus the action
        // type.
        campaign.getJSONObject("contents").getJSONArray("buttons").getJSONObject(0)
                .put("click_action", new JSONObject().put("action_id", "act-" + actionType).put("action_type", actionType).put("action_arg", actionArg));
        return campaign;
    }

    @Test
    public void campaignsAreFetchedOnSessionStartWithTheirImages() throws Exception {
        inAppMessagesOn();
        serve(campaign("m1", "modal", "image", "level_up"), campaign("m2", "full_screen", "image", "stage_clear"));
        CompletableFuture<Result<Empty>> autoFetched = new CompletableFuture<>();
        CoreWrapper.addObserverToInAppMessageAutoFetchObservable(autoFetched::complete);
        start(activity);
        assertTrue(autoFetched.get(10, TimeUnit.SECONDS).isSucceeded());
        assertNotNull(SERVER.await("POST /api/v6/inappmessage/campaigns/get"));
        // Waits for four image GETs, portrait and landscape for each campaign, then a little more
        // for them to be stored.
        for (int i = 0; i < 50 && SERVER.requests.stream().filter(r -> r.startsWith("GET /img/")).count() < 4; i++) Thread.sleep(100);
        Thread.sleep(300);

        CompletableFuture<Result<List<DfnInAppMessage>>> listed = new CompletableFuture<>();
        CoreWrapper.getAllInAppMessage(listed::complete);
        List<DfnInAppMessage> messages = ((Success<List<DfnInAppMessage>>) listed.get(10, TimeUnit.SECONDS)).value;
        assertEquals(2, messages.size());
        for (DfnInAppMessage message : messages) {
            // Each stored message holds its decoded image, not only its URLs.
            assertEquals(8, message.getPortraitImage().getWidth());
            assertEquals(1, message.triggers.size());
        }
    }

    @Test
    public void fetchedCampaignsAreStoredListedAndShownOnTheirTrigger() throws Exception {
        start(activity);
        inAppMessagesOn();
        // a campaign whose dates can't be read is skipped, and the ones after it are kept
        serve(campaign("m0", "modal", "text", "level_up").put("last_updated_datetime", "someday"), campaign("m1", "modal", "text", "level_up"));
        Result<Empty> fetched = fetch();
        assertTrue(fetched.toString(), fetched.isSucceeded());

        CompletableFuture<Result<List<DfnInAppMessage>>> listed = new CompletableFuture<>();
        CoreWrapper.getAllInAppMessage(listed::complete);
        List<DfnInAppMessage> messages = ((Success<List<DfnInAppMessage>>) listed.get(10, TimeUnit.SECONDS)).value;
        assertEquals(1, messages.size());
        assertEquals("m1", messages.get(0).getCampaignId());

        CoreWrapper.event("level_up");
        Dialog dialog = awaitDialog();
        String shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Title m1|Body m1|OK|"));
        // Showing the message uploads an in_app_message_action event.
        uploadOf("in_app_message_action");
    }

    @Test
    public void aTriggerShowsOnePerItsCapOnlyInItsWindowAndOneAtATime() throws Exception {
        start(activity);
        inAppMessagesOn();
        JSONObject closed = campaign("m3", "modal", "text", "closed_evt");
        // No day is "Never", so this campaign's window never opens.
        closed.put("available_time", new JSONArray().put(new JSONObject().put("days", new JSONArray().put("Never"))
                .put("start_min", 0).put("end_min", 1440)));
        // once per 30 days: longer than an int of milliseconds holds
        JSONObject monthly = campaign("m4", "modal", "text", "monthly_evt");
        // 43,200 minutes is 2,592,000,000 ms, above Integer.MAX_VALUE (2,147,483,647); one show
        // per period, five per session.
        monthly.put("frequency_cap", new JSONObject().put("per_session", 5).put("per_user", 5)
                .put("per_period", new JSONObject().put("period_in_minutes", 30 * 24 * 60).put("per_period", 1)));
        serve(campaign("m1", "modal", "text", "first_evt"), campaign("m2", "modal", "text", "second_evt"), closed, monthly);
        assertTrue(fetch().isSucceeded());

        CoreWrapper.event("first_evt");
        Dialog first = awaitDialog();
        // Triggered while m1 is showing, so m2 shows nothing and the latest dialog is still m1's.
        CoreWrapper.event("second_evt");
        flush();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, ShadowDialog.getLatestDialog());

        first.dismiss();
        // m1 has used its one show this session and m3 is outside its window, so neither shows.
        CoreWrapper.event("first_evt");
        CoreWrapper.event("closed_evt");
        flush();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, ShadowDialog.getLatestDialog());
        CoreWrapper.event("second_evt");
        // m2 never showed earlier, so its trigger works now.
        Dialog second = awaitDialog();
        assertTrue(texts(second.getWindow().getDecorView()).contains("Title m2|"));

        second.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        CoreWrapper.event("monthly_evt");
        Dialog monthlyShown = awaitDialog();
        assertTrue(texts(monthlyShown.getWindow().getDecorView()).contains("Title m4|"));
        monthlyShown.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Falls inside the 30-day period, so m4 is not shown a second time.
        CoreWrapper.event("monthly_evt");
        flush();
        idleMainThreadUntil(() -> ShadowDialog.getLatestDialog() != monthlyShown);
        assertSame(monthlyShown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void eachLayoutShowsItsTextsImageAndButtonsAndReportsItsImpression() throws Exception {
        start(activity);
        inAppMessagesOn();
        // every layout that the request advertises to the server is one that shows
        serve();
        fetch();
        // The third part of "METHOD path body" is the JSON body.
        JSONObject advertised = new JSONObject(SERVER.await("POST /api/v6/inappmessage/campaigns/get").split(" ", 3)[2])
                .getJSONObject("in_app_message").getJSONObject("supported_layout");
        List<String[]> kinds = new ArrayList<>();
        // The request calls the full-screen type "full"; the campaign type is "full_screen".
        for (String[] type : new String[][]{{"modal", "modal"}, {"full", "full_screen"}, {"sticky_banner", "sticky_banner"}}) {
            JSONArray layouts = advertised.getJSONArray(type[0]);
            for (int i = 0; i < layouts.length(); i++) kinds.add(new String[]{type[1], layouts.getString(i)});
        }
        // Eight layouts across the three types.
        assertEquals(8, kinds.size());
        int shown = 0;
        for (String[] kind : kinds) {
            String id = kind[0] + "-" + kind[1];
            // top and bottom are banner alignments, not layouts, so the layout is left empty; the
            // "never" trigger leaves open as the only way to show it.
            JSONObject campaign = campaign(id, kind[0], kind[1].equals("top") || kind[1].equals("bottom") ? "" : kind[1], "never");
            campaign.getJSONObject("contents").put("sticky_banner_option", new JSONObject().put("align", kind[1])
                    .put("click_action", new JSONObject().put("action_id", "sb").put("action_type", "close").put("action_arg", "")));
            campaign.getJSONObject("contents").put("scrollable_image_option", new JSONObject().put("align", "center"));
            Dialog dialog = open(campaign);
            View root = dialog.getWindow().getDecorView();
            String texts = texts(root);
            // Image layouts carry no body text and banners no OK button.
            if (!kind[1].equals("image") && !kind[1].equals("scrollable_image")) {
                assertTrue(id + ": " + texts, texts.contains("Body " + id + "|"));
            }
            if (!kind[0].equals("sticky_banner")) {
                assertTrue(id + ": " + texts, texts.contains("OK|"));
            }
            shown++;
            // Impressions are counted over all kinds so far; flushes and polls up to 100 times 50
            // ms for this one.
            for (int i = 0; i < 100 && count("\"abx:gf:event_type\":\"string:impression\"") < shown; i++) {
                flush();
                Thread.sleep(50);
            }
            assertEquals(id, shown, count("\"abx:gf:event_type\":\"string:impression\""));
            if (kind[0].equals("sticky_banner")) {
                // a swipe sideways dismisses the banner
                long now = SystemClock.uptimeMillis();
                // A drag at y=10 from x=900 to 0 under one down time.
                for (int[] move : new int[][]{{MotionEvent.ACTION_DOWN, 900}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 0}}) {
                    shadowOf(root).getOnTouchListener().onTouch(root, MotionEvent.obtain(now, now + 500, move[0], move[1], 10, 0));
                }
                assertFalse(id, dialog.isShowing());
            }
            dialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void eachButtonActionDoesItsActAndTellsTheApp() throws Exception {
        start(activity);
        inAppMessagesOn();
        List<HashMap<String, Object>> clicks = new CopyOnWriteArrayList<>();
        CoreWrapper.addObserverToInAppMessageClickPostingObservable(clicks::add);
        String[][] actions = {{"close", ""}, {"weblink", "https://example.com/a"}, {"deeplink_and_close", "selvedexapp://b"},
                {"weblink_and_close", "https://example.com/c"}, {"dont_show_me_today_and_close", ""}};
        for (String[] action : actions) {
            JSONObject campaign = withButton(campaign("b-" + action[0], "modal", "text", "btn_" + action[0]), action[0], action[1]);
            // open shows the campaign even with a per-session cap of 0.
            campaign.getJSONObject("frequency_cap").put("per_session", 0);
            Dialog dialog = open(campaign);
            dialog.findViewById(R.id.com_selvedex_inappmessage_modal_button_single).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
            // Only actions with an argument start an activity, carrying that URI; close and
            // dont_show start none.
            assertEquals(action[0], action[1].isEmpty() ? null : Uri.parse(action[1]), started == null ? null : started.getData());
            // Only weblink leaves the message showing.
            assertEquals(action[0], !action[0].equals("weblink"), !dialog.isShowing());
            dialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One click report per action; index 1 is weblink and index 2 deeplink_and_close.
        assertEquals(5, clicks.size());
        assertEquals("act-weblink", clicks.get(1).get("actionId"));
        assertEquals(false, clicks.get(1).get("isClosed"));
        assertEquals(true, clicks.get(2).get("isClosed"));

        // not again today
        Dialog last = ShadowDialog.getLatestDialog();
        // The dont_show_me_today campaign's own trigger must show nothing today.
        CoreWrapper.event("btn_dont_show_me_today_and_close");
        flush();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    /**
     * A top-aligned banner with the given click action, shown only through open.
     */
    static JSONObject banner(String id, JSONObject clickAction) throws Exception {
        JSONObject banner = campaign(id, "sticky_banner", "", "never");
        banner.getJSONObject("contents").put("sticky_banner_option", new JSONObject().put("align", "top").put("click_action", clickAction));
        return banner;
    }

    @Test
    public void aBannerWithABadColourIsSkippedAndALinkWithoutTargetOpensAnEmptyLink() throws Exception {
        start(activity);
        inAppMessagesOn();
        JSONObject badColour = banner("sb-bad", new JSONObject().put("action_id", "sb").put("action_type", "close").put("action_arg", ""));
        // An unreadable body colour: open completes, but no dialog shows.
        badColour.getJSONObject("contents").getJSONObject("text").put("body_color", "no colour");
        serve(badColour);
        assertTrue(fetch().isSucceeded());
        CompletableFuture<Result<Empty>> opened = new CompletableFuture<>();
        CoreWrapper.openInAppMessage("sb-bad", opened::complete);
        opened.get(10, TimeUnit.SECONDS);
        flush();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        // A weblink action with no action_arg.
        Dialog dialog = open(banner("sb-link", new JSONObject().put("action_id", "sb").put("action_type", "weblink")));
        View root = dialog.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart are a tap, not a swipe.
        shadowOf(root).getOnTouchListener().onTouch(root, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(root).getOnTouchListener().onTouch(root, MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // With no target the app is still sent a view intent, its data the empty Uri.
        assertEquals(Uri.EMPTY, shadowOf(activity.getApplication()).getNextStartedActivity().getData());
        dialog.dismiss();
    }

    @Test
    public void fetchModeTokenDeletionAndDismissalOnDestroy() throws Exception {
        start(activity);
        inAppMessagesOn();
        // Fetch mode and token are set before the fetch that open makes.
        CoreWrapper.setInAppMessageFetchMode(DfnInAppMessageFetchMode.USER_ID);
        CoreWrapper.setInAppMessageToken("Bearer t-1");
        assertTrue(CoreWrapper.isInAppMessageUserFetchMode());
        Dialog dialog = open(campaign("m1", "modal", "text", "never"));
        assertNotNull(SERVER.await("POST /api/v6/inappmessage/campaigns/get"));

        // Destroying the activity dismisses the message it shows.
        CoreWrapper.onDestroy(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        CoreWrapper.deleteAllInAppMessageDBContents();
        CompletableFuture<Result<List<DfnInAppMessage>>> listed = new CompletableFuture<>();
        CoreWrapper.getAllInAppMessage(listed::complete);
        assertEquals(List.of(), ((Success<List<DfnInAppMessage>>) listed.get(10, TimeUnit.SECONDS)).value);
    }
}
