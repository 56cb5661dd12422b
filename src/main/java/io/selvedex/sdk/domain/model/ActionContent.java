package io.selvedex.sdk.domain.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The contents of a push as the action history stores it.
 */
public class ActionContent implements IDataModel {
    public final long notificationId;
    public final String title;
    public final String subTitle;
    public final String body;
    public final String bigTextTitle;
    public final String bigTextBody;
    public final String summaryText;
    public final String largeIcon;
    public final String img;
    public final JSONObject deepLinkJson;
    public final String deepLinkUrl;
    public final boolean isClicked;
    public final String clickedButtonId;
    public final List<Object> buttons;

    public ActionContent(long notificationId, String title, String subTitle, String body, String bigTextTitle,
                         String bigTextBody, String summaryText, String largeIcon, String img, JSONObject deepLinkJson,
                         String deepLinkUrl, boolean isClicked, String clickedButtonId, List<Object> buttons) {
        this.notificationId = notificationId;
        this.title = title;
        this.subTitle = subTitle;
        this.body = body;
        this.bigTextTitle = bigTextTitle;
        this.bigTextBody = bigTextBody;
        this.summaryText = summaryText;
        this.largeIcon = largeIcon;
        this.img = img;
        this.deepLinkJson = deepLinkJson;
        this.deepLinkUrl = deepLinkUrl;
        this.isClicked = isClicked;
        this.clickedButtonId = clickedButtonId;
        this.buttons = buttons;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("notification_id", notificationId);
        // org.json drops a key put with null, so a null title, body, text, icon, img or deep link
        // url leaves its key out. sub_title, deep_link_json and clicked_button_id stay as JSON
        // null.
        json.put("title", title);
        json.put("sub_title", subTitle == null ? JSONObject.NULL : subTitle);
        json.put("body", body);
        json.put("big_text_title", bigTextTitle);
        json.put("big_text_body", bigTextBody);
        json.put("summary_text", summaryText);
        json.put("large_icon", largeIcon);
        json.put("img", img);
        json.put("deep_link_json", deepLinkJson == null ? JSONObject.NULL : deepLinkJson);
        json.put("deep_link_url", deepLinkUrl);
        json.put("is_clicked", isClicked);
        json.put("clicked_button_id", clickedButtonId == null ? JSONObject.NULL : clickedButtonId);
        json.put("buttons", new JSONArray(buttons));
        return json;
    }
}
