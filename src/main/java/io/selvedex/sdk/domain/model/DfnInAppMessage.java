/*
 * Models an in-app message campaign. fromJSON parses a server response into a list of these
 * through the first constructor, which takes already extracted values. The second constructor
 * rebuilds a message from stored JSON strings plus cached bitmaps. Colors fall back to defaults
 * when missing or given as the literal text "null". The image bitmaps, URLs, downloaded flags and
 * image click action stay mutable so images can be attached after construction. The getters read
 * nested JSON on demand and return null or a default color instead of throwing.
 */
package io.selvedex.sdk.domain.model;

import android.graphics.Bitmap;

import io.selvedex.sdk.domain.function.ThrowingFunction;
import io.selvedex.sdk.socket.ObservableSource;
import io.selvedex.sdk.socket.OptionalValue;
import io.selvedex.sdk.helper.DateParser;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DfnInAppMessage
{
    @Nullable
    public final String campaignId;
    @Nullable
    public final String type;
    @Nullable
    public final String layout;

    //common style
    @Nullable
    public final String bgColor;
    @Nullable
    public final String overlayColor;

    @Nullable
    public final String defaultCloseButtonColor;
    @Nullable
    public final String defaultCloseButtonBgColor;
    @Nullable
    public final JSONObject stickyBannerClickOption;
    @Nullable
    public final JSONObject scrollableImageOption;

    /**
     * In fromJSON and in the second constructor this equals the length of buttonArray; the first
     * constructor stores whatever count it is given.
     */
    public final int numberOfButtons;
    @Nullable
    public final JSONArray buttonArray;
    /**
     * Instance initializers run before either constructor body, so both constructors can use these
     * as color fallbacks.
     */
    public final String blackColor = "#000000";
    public final String whiteColor = "#FFFFFF";

    @Nullable
    public Bitmap portraitImage;
    @Nullable
    public String portraitImageURL;
    /**
     * Kept as a Boolean so it can be unset; the getter treats null as false.
     */
    @Nullable
    public Boolean isPortraitImageDownloaded;

    @Nullable
    public Bitmap landscapeImage;
    @Nullable
    public String landscapeImageURL;
    @Nullable
    public Boolean isLandscapeImageDownloaded;

    /**
     * Not final, because setImageClickAction can replace it after construction.
     */
    @Nullable
    public JSONObject imageClickAction;

    //text info
    @Nullable
    public final String titleText;
    @Nullable
    public final String titleTextColor;
    @Nullable
    public final String bodyText;
    @Nullable
    public final String bodyTextColor;
    @Nullable
    public final String textAlign;

    @Nullable
    public final JSONObject extAttr;

    /**
     * In fromJSON these come from DateParser applied to the "start_datetime" and "end_datetime"
     * strings.
     */
    public final long startDateTime;
    public final long endDateTime;
    @Nullable
    public final DfnGrowthEventParam growthEventParam;

    /**
     * Stored as given; fromJSON always passes a non-null list, empty when the entry has no
     * triggers.
     */
    public final List<DfnIAMTrigger> triggers;

    public  DfnInAppMessage
            (
                    @Nullable String campaignId,
                    @Nullable String type,
                    @Nullable String layout,
                    @Nullable String bgColor,
                    @Nullable String overlayColor,
                    @Nullable String titleText,
                    @Nullable String titleTextColor,
                    @Nullable String bodyText,
                    @Nullable String bodyTextColor,
                    @Nullable String textAlign,

                    @Nullable String defaultCloseButtonColor,
                    @Nullable String defaultCloseButtonBgColor,
                    @Nullable JSONObject stickyBannerClickOption,
                    @Nullable JSONObject scrollableImageOption,
                    int numberOfButtons,
                    @Nullable JSONArray buttonArray,
                    @Nullable String portraitImageURL,
                    @Nullable String landscapeImageURL,
                    @Nullable JSONObject imageClickAction,

                    long startDateTime,
                    long endDateTime,
                    @Nullable JSONObject extAttr,
                    @Nullable DfnGrowthEventParam growthEventParam,
                    List<DfnIAMTrigger> triggers
            )
    {
        this.campaignId = campaignId;
        this.type = type;
        this.layout = layout;

        // A null value or the literal text "null" both become white; overlay falls back to
        // "#EEEEEEEE".
        this.bgColor = bgColor == null || bgColor.equals("null") ? whiteColor : bgColor;
        this.overlayColor = overlayColor == null || overlayColor.equals("null") ? "#EEEEEEEE" : overlayColor;

        this.titleText = titleText;
        this.titleTextColor = titleTextColor;
        this.bodyText = bodyText;
        this.bodyTextColor = bodyTextColor;
        this.textAlign = textAlign;

        // Close button defaults to white on black when the color is null or the literal text
        // "null".
        this.defaultCloseButtonColor = ((defaultCloseButtonColor == null) || defaultCloseButtonColor.equals("null")) ? whiteColor : defaultCloseButtonColor;
        this.defaultCloseButtonBgColor = ((defaultCloseButtonBgColor == null) || defaultCloseButtonBgColor.equals("null")) ? blackColor : defaultCloseButtonBgColor;
        this.stickyBannerClickOption = stickyBannerClickOption;
        this.scrollableImageOption = scrollableImageOption;
        this.numberOfButtons = numberOfButtons;
        this.buttonArray = buttonArray;
        this.portraitImageURL = portraitImageURL;
        this.landscapeImageURL = landscapeImageURL;
        this.imageClickAction = imageClickAction;

        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.extAttr = extAttr;
        this.growthEventParam = growthEventParam;
        this.triggers = triggers;
    }

    public DfnInAppMessage
            (
                    @Nullable String campaignId,
                    @Nullable String type,
                    @Nullable String layout,
                    @Nullable Bitmap portraitImage,
                    @Nullable String portraitImageURL,
                    @Nullable Boolean isPortraitImageDownloaded,
                    @Nullable Bitmap landscapeImage,
                    @Nullable String landscapeImageURL,
                    @Nullable Boolean isLandscapeImageDownloaded,
                    String imageClickActionJson,
                    String bgColor,
                    String overlayColor,
                    String textJson,
                    String buttonsJson,
                    String defaultCloseButtonColor,
                    String defaultCloseButtonBgColor,
                    String stickyBannerClickOptionJson,
                    String scrollableImageOptionJson,
                    long startDateTime,
                    long endDateTime,
                    String extAttrJson,
                    String growthEventParamJson,
                    List<DfnIAMTrigger> triggers
            )
    {
        // Restores a stored message: bitmaps and downloaded flags are taken as they are, while
        // every JSON-backed field is parsed again from its string.
        this.campaignId = campaignId;
        this.type = type;
        this.layout = layout;
        this.portraitImage = portraitImage;
        this.portraitImageURL = portraitImageURL;
        this.isPortraitImageDownloaded = isPortraitImageDownloaded;
        this.landscapeImage = landscapeImage;
        this.landscapeImageURL = landscapeImageURL;
        this.isLandscapeImageDownloaded = isLandscapeImageDownloaded;

        // Only the literal text "null" is replaced here; a null bgColor or overlayColor is stored
        // as null.
        this.bgColor = "null".equals(bgColor) ? whiteColor : bgColor;
        this.overlayColor = "null".equals(overlayColor) ? "#EEEEEEEE" : overlayColor;
        this.defaultCloseButtonColor = ((defaultCloseButtonColor != null) && !"null".equals(defaultCloseButtonColor)) ? defaultCloseButtonColor : whiteColor;
        this.defaultCloseButtonBgColor = ((defaultCloseButtonBgColor == null) || "null".equals(defaultCloseButtonBgColor)) ? blackColor : defaultCloseButtonBgColor;

        // Defaults used when textJson is null: Align.CENTER's value, empty title and body, and
        // black text colors.
        String textAlign = Align.CENTER.getValue();
        String titleText = "";
        JSONObject imageClickAction = null;
        String bodyTextColor = "#000000";
        String titleTextColor = "#000000";
        String bodyText = "";
        JSONObject stickyBannerClickOption;
        JSONObject scrollableImageOption;
        JSONObject extAttr;
        DfnGrowthEventParam growthEventParam;
        JSONArray buttonArray;
        int numberOfButtons;
        // Parses in this order: sticky banner, scrollable image, extAttr, growth event, buttons,
        // text, image click action. The first JSONException jumps to the catch below.
        try {
            stickyBannerClickOption = stickyBannerClickOptionJson != null ? new JSONObject(stickyBannerClickOptionJson) : null;
            scrollableImageOption = scrollableImageOptionJson != null ? new JSONObject(scrollableImageOptionJson) : null;
            extAttr = extAttrJson != null ? new JSONObject(extAttrJson) : null;
            growthEventParam = growthEventParamJson != null ? DfnGrowthEventParam.fromJSON(growthEventParamJson) : null;
            buttonArray = buttonsJson != null ? new JSONArray(buttonsJson) : null;
            // The count is derived from the parsed array, so it always matches buttonArray on this
            // path.
            numberOfButtons = buttonArray == null ? 0 : buttonArray.length();

            if (textJson != null) {
                JSONObject text = new JSONObject(textJson);
                // optString returns "" for a missing key, so a stored text object without
                // "title_color" yields "" rather than the black default.
                titleText = text.optString("title");
                titleTextColor = text.optString("title_color");
                bodyText = text.optString("body");
                bodyTextColor = text.optString("body_color");
                textAlign = text.optString("align");
            }

            if (imageClickActionJson != null) {
                imageClickAction = new JSONObject(imageClickActionJson);
            }
        } catch (JSONException e) {
            // any malformed stored JSON resets the JSON based options to empty values
            buttonArray = new JSONArray();
            stickyBannerClickOption = new JSONObject();
            scrollableImageOption = new JSONObject();
            imageClickAction = new JSONObject();
            extAttr = new JSONObject();
            growthEventParam = null;
            numberOfButtons = 0;
        }

        this.buttonArray = buttonArray;
        this.numberOfButtons = numberOfButtons;
        this.stickyBannerClickOption = stickyBannerClickOption;
        this.scrollableImageOption = scrollableImageOption;
        this.titleText = titleText;
        this.titleTextColor = titleTextColor;
        this.bodyText = bodyText;
        this.bodyTextColor = bodyTextColor;
        this.textAlign = textAlign;
        this.imageClickAction = imageClickAction;
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.extAttr = extAttr;
        this.growthEventParam = growthEventParam;
        this.triggers = triggers;
    }

    /**
     * Expects the shape {"data":{"in_app_messages":[...]}}. Any exception, such as missing "data"
     * or a non-object trigger entry, ends the loop, and the messages parsed so far are returned.
     * Invalid input yields an empty list, never null.
     */
    public static List<DfnInAppMessage> fromJSON(String jsonString) {
        List<DfnInAppMessage> inAppMessages = new ArrayList<>();
        try {
            JSONObject response = new JSONObject(jsonString);
            JSONArray jsonArray = response.getJSONObject("data").getJSONArray("in_app_messages");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Each optional section is read with opt, so an absent section becomes null and
                // the constructor or the fallbacks below supply defaults.
                JSONObject jsonContents = jsonObject.optJSONObject("contents");
                JSONObject image = (jsonContents == null ? null : jsonContents.optJSONObject("image"));
                JSONObject clickAction = (image == null ? null : image.optJSONObject("click_action"));
                JSONObject url = (image == null ? null : image.optJSONObject("url"));
                JSONObject bgStyle = (jsonContents == null ? null : jsonContents.optJSONObject("bg_style"));
                JSONObject text = (jsonContents == null ? null : jsonContents.optJSONObject("text"));
                JSONArray buttons = (jsonContents == null ? null : jsonContents.optJSONArray("buttons"));
                JSONObject defaultButton = (jsonContents == null ? null : jsonContents.optJSONObject("default_close_button"));
                JSONObject stickyBannerClickOption = (jsonContents == null ? null : jsonContents.optJSONObject("sticky_banner_option"));
                JSONObject scrollableImageOption = (jsonContents == null ? null : jsonContents.optJSONObject("scrollable_image_option"));

                JSONObject growthEventJson = jsonObject.optJSONObject("ext_config");
                JSONArray iamTriggerJsonArray = jsonObject.optJSONArray("triggers");
                ArrayList<DfnIAMTrigger> triggers = new ArrayList<>();

                // The null check sits in the loop condition, so a message without "triggers" gets
                // an empty list. A trigger missing "type", "evt" or "priority" gets "" or 0.
                for (int j = 0; iamTriggerJsonArray != null && j < iamTriggerJsonArray.length(); j++) {
                    JSONObject iamTriggerJsonObject = iamTriggerJsonArray.getJSONObject(j);
                    triggers.add(new DfnIAMTrigger(iamTriggerJsonObject.optString("type"), iamTriggerJsonObject.optString("evt"), iamTriggerJsonObject.optInt("priority")));
                }

                DfnInAppMessage inAppMessage = new DfnInAppMessage(
                        jsonObject.optString("campaign_id"),
                        jsonObject.optString("type"),
                        jsonObject.optString("layout"),

                        ((bgStyle == null) ? null : bgStyle.optString("bg_color","#FFFFFF")),
                        ((bgStyle == null) ? null : bgStyle.optString("overlay_color","#EEEEEEEE")),
                        ((text == null) ? "" : text.optString("title")),
                        ((text == null) ? "#000000" : text.optString("title_color","#000000")),
                        ((text == null) ? "" : text.optString("body")),
                        ((text == null) ? "#000000" : text.optString("body_color","#000000")),
                        ((text == null) ? "center" : text.optString("align","center")),

                        ((defaultButton == null) ? null : defaultButton.optString("color")),
                        ((defaultButton == null) ? null : defaultButton.optString("bg_color")),
                        stickyBannerClickOption,
                        scrollableImageOption,
                        ((buttons == null) ? 0 : buttons.length()),
                        buttons,
                        ((url == null) ? null : url.optString("portrait")),
                        ((url == null) ? null : url.optString("landscape")),
                        clickAction,

                        DateParser.parseStartDateTime(jsonObject.optString("start_datetime")),
                        DateParser.parseEndDateTime(jsonObject.optString("end_datetime")),
                        jsonObject.optJSONObject("ext_attr"),
                        (growthEventJson == null ? null : DfnGrowthEventParam.fromJSON(growthEventJson.toString())),
                        triggers
                );

                inAppMessages.add(inAppMessage);
            }
        } catch (Exception ignored) {}
        return inAppMessages;
    }

    public String getCampaignId() {
        return campaignId;
    }
    public String getType() {
        return type;
    }
    public String getLayout() {
        return layout;
    }
    public String getBgColor() {
        return  bgColor;
    }
    public String getTitleText() {
        return titleText;
    }
    public String getOverlayColor() {
        return overlayColor;
    }
    public String getTitleTextColor() {
        return titleTextColor;
    }
    public String getBodyText() {
        return bodyText;
    }
    public String getTextAlign() {
        return textAlign;
    }

    public String getBodyTextColor() {
        return bodyTextColor;
    }
    public String getPortraitImageURL() {
        return portraitImageURL;
    }
    public void setPortraitImageURL(String imageURL){
        this.portraitImageURL = imageURL;
    }

    public String getLandscapeImageURL() {
        return landscapeImageURL;
    }
    public void setLandscapeImageURL(String imageURL){
        this.landscapeImageURL = imageURL;
    }

    /**
     * Returns null both when click_action or action_id is missing (JSONException) and when there
     * is no sticky banner option at all (NullPointerException).
     */
    public String getStickBannerClickActionActionID() {
        try {
            return stickyBannerClickOption.getJSONObject("click_action").getString("action_id");
        } catch (JSONException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Reads click_action, then the named key, through ObservableSource.toResult and map;
     * orElse(null) gives null when no value results.
     */
    public String getStickBannerClickOptionActionArg() {
        return ObservableSource.toResult(() -> stickyBannerClickOption.getJSONObject("click_action")).map((ThrowingFunction<JSONObject, String, Exception>) jsonObject -> jsonObject.getString("action_arg")).orElse(null);
    }

    public String getStickBannerClickActionActionType() {
        return ObservableSource.toResult(() -> stickyBannerClickOption.getJSONObject("click_action")).map((ThrowingFunction<JSONObject, String, Exception>) jsonObject -> jsonObject.getString("action_type")).orElse(null);
    }
    /**
     * Uses optString, so a missing "align" gives ""; the scrollable image variant below uses
     * getString, which throws on a missing key instead.
     */
    public String getStickyBannerAlign() {
        return ObservableSource.toResult(()->stickyBannerClickOption.optString("align")).orElse(null);
    }

    public String getScrollableImageOptionAlign() {
        return ObservableSource.toResult(()->scrollableImageOption.getString("align")).orElse(null);
    }

    /**
     * optString gives "" for a missing key; null comes back only when imageClickAction itself is
     * null, which happens after a failed setImageClickAction or a null imageClickActionJson.
     */
    public String getImageClickActionType() {
        try {
            return imageClickAction.optString("action_type");
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getImageClickActionArg() {
        try {
            return imageClickAction.optString("action_arg");
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getImageClickActionId() {
        try {
            return imageClickAction.optString("action_id");
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Button getters index buttonArray by position idx. When no value results, the colors fall
     * back to black text, black border and white background, and the text and id getters return
     * null.
     */
    public String getButtonTextColor(int idx) {
        OptionalValue<String> textColor = ObservableSource.toResult(() -> buttonArray.getJSONObject(idx)).map((ThrowingFunction<JSONObject, String, Exception>) jsonObject -> jsonObject.getString("text_color"));
        return textColor.isPresent() ? textColor.value : "#000000";
    }
    public String getButtonBoarderColor(int idx) {
        OptionalValue<String> borderColor = ObservableSource.toResult(() -> buttonArray.getJSONObject(idx)).map((ThrowingFunction<JSONObject, String, Exception>) jsonObject -> jsonObject.getString("border_color"));
        return borderColor.isPresent() ? borderColor.value : "#000000";
    }
    public String getButtonId(int idx) {
        return ObservableSource.toResult(() -> buttonArray.getJSONObject(idx)).map((ThrowingFunction<JSONObject, String, Exception>) jsonObject -> jsonObject.getString("button_id")).orElse(null);
    }

    public String getButtonBackgroundColor(int idx) {
        OptionalValue<String> backgroundColor = ObservableSource.toResult(() -> buttonArray.getJSONObject(idx)).map((ThrowingFunction<JSONObject, String, Exception>) jsonObject -> jsonObject.getString("bg_color"));
        return backgroundColor.isPresent() ? backgroundColor.value : "#FFFFFF";
    }
    public String getButtonText(int idx) {
        return ObservableSource.toResult(() -> buttonArray.getJSONObject(idx)).map((ThrowingFunction<JSONObject, String, Exception>) jsonObject -> jsonObject.getString("text")).orElse(null);
    }
    /**
     * Action getters go two levels deep: the button entry, then its "click_action" object, then
     * the requested key.
     */
    public String getButtonActionID(int idx) {
        return ObservableSource.toResult(() -> buttonArray.getJSONObject(idx)).map((ThrowingFunction<JSONObject, JSONObject, Exception>) jsonObject -> jsonObject.getJSONObject("click_action")).map((ThrowingFunction<JSONObject, String, Exception>) jsonObject -> jsonObject.getString("action_id")).orElse(null);
    }

    public String getButtonActionType(int idx) {
        return ObservableSource.toResult(() -> buttonArray.getJSONObject(idx)).map((ThrowingFunction<JSONObject, JSONObject, Exception>) jsonObject -> jsonObject.getJSONObject("click_action")).map((ThrowingFunction<JSONObject, String, Exception>) jsonObject -> jsonObject.getString("action_type")).orElse(null);
    }

    public String getButtonActionArgument(int idx) {
        return ObservableSource.toResult(() -> buttonArray.getJSONObject(idx)).map((ThrowingFunction<JSONObject, JSONObject, Exception>) jsonObject -> jsonObject.getJSONObject("click_action")).map((ThrowingFunction<JSONObject, String, Exception>) jsonObject -> jsonObject.getString("action_arg")).orElse(null);
    }
    public int getNumberOfButtons() {
        return numberOfButtons;
    }
    public Bitmap getPortraitImage(){
        return portraitImage;
    }
    public void setPortraitImage(Bitmap image) {
        this.portraitImage = image;
    }
    public Bitmap getLandScapeImage(){
        return landscapeImage;
    }
    public void setLandscapeImage(Bitmap image) {
        this.landscapeImage = image;
    }

    /**
     * A null flag counts as not downloaded.
     */
    public boolean getsIsPortraitImageDownloaded() {
        return isPortraitImageDownloaded == null ? false : isPortraitImageDownloaded.booleanValue();
    }
    public void setIsPortraitImageDownloaded(Boolean isPortraitImageDownloaded) {
        this.isPortraitImageDownloaded = isPortraitImageDownloaded;
    }

    public boolean getsIsLandscapeImageDownloaded() {
        return isLandscapeImageDownloaded == null ? false : isLandscapeImageDownloaded.booleanValue();
    }
    public void setIsLandscapeImageDownloaded(Boolean isLandscapeImageDownloaded) {
        this.isLandscapeImageDownloaded = isLandscapeImageDownloaded;
    }

    /**
     * Malformed JSON leaves imageClickAction null, after which the image click getters return
     * null.
     */
    public void setImageClickAction(String json) {
        try {
            this.imageClickAction = new JSONObject(json);
        } catch (JSONException e) {
            this.imageClickAction = null;
        }
    }
    public String getDefaultCloseButtonColor(){return this.defaultCloseButtonColor;}
    public String getDefaultCloseButtonBgColor(){return this.defaultCloseButtonBgColor;}

    /**
     * Includes every field, including the bitmaps' own toString and the two constant colors.
     */
    @Override
    public String toString() {
        return "DfnInAppMessage{" +
                "campaignId='" + campaignId + '\'' +
                ", type='" + type + '\'' +
                ", layout='" + layout + '\'' +
                ", bgColor='" + bgColor + '\'' +
                ", overlayColor='" + overlayColor + '\'' +
                ", titleText='" + titleText + '\'' +
                ", titleTextColor='" + titleTextColor + '\'' +
                ", bodyText='" + bodyText + '\'' +
                ", bodyTextColor='" + bodyTextColor + '\'' +
                ", textAlign='" + textAlign + '\'' +
                ", defaultCloseButtonColor='" + defaultCloseButtonColor + '\'' +
                ", defaultCloseButtonBgColor='" + defaultCloseButtonBgColor + '\'' +
                ", stickyBannerClickOption=" + stickyBannerClickOption +
                ", scrollableImageOption=" + scrollableImageOption +
                ", numberOfButtons=" + numberOfButtons +
                ", buttonArray=" + buttonArray +
                ", blackColor='" + blackColor + '\'' +
                ", whiteColor='" + whiteColor + '\'' +
                ", portraitImage=" + portraitImage +
                ", portraitImageURL='" + portraitImageURL + '\'' +
                ", isPortraitImageDownloaded=" + isPortraitImageDownloaded +
                ", landscapeImage=" + landscapeImage +
                ", landscapeImageURL='" + landscapeImageURL + '\'' +
                ", isLandscapeImageDownloaded=" + isLandscapeImageDownloaded +
                ", imageClickAction=" + imageClickAction +
                ", startDateTime=" + startDateTime +
                ", endDateTime=" + endDateTime +
                ", extAttr=" + extAttr +
                ", growthEventParam=" + growthEventParam +
                ", triggers=" + triggers +
                '}';
    }
}
