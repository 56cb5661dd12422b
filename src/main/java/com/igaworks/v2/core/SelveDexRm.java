package com.igaworks.v2.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's public facade: the option types of client pushes and the push touch listeners.
 */
public class SelveDexRm {

    /**
     * A client push shown in big text style, second seconds after it is scheduled.
     */
    public static class BigTextPushProperties {
        public String title;
        public String contentText;
        public String bigContentTitle;
        public String bigContentText;
        public String summaryText;
        public String deepLinkUri;
        /**
         * eventId is also the notification id and the tap intent's request code.
         */
        public int second;
        public int eventId;

        public int getSecond() {
            return second;
        }

        public int getEventId() {
            return eventId;
        }

        public String getBigContentTitle() {
            return bigContentTitle;
        }

        public String getContentText() {
            return contentText;
        }

        public JSONObject toJSONObject() {
            JSONObject json = new JSONObject();
            try {
                // In org.json, putting a null value removes the key, so null fields are left out
                // here. optString(key, null) reads them back as null.
                json.put("title", title).put("contentText", contentText)
                        .put("bigContentTitle", bigContentTitle).put("bigContentText", bigContentText)
                        .put("summaryText", summaryText).put("deepLinkUri", deepLinkUri)
                        .put("second", second).put("eventId", eventId);
            } catch (JSONException e) {
                // The error is only printed, so the returned object may lack the keys after the
                // failing put.
                e.printStackTrace();
            }
            return json;
        }

        /** Reads what toJSONObject wrote into these properties. */
        public <T extends BigTextPushProperties> T fromJSONObject(JSONObject json) {
            title = json.optString("title", null);
            contentText = json.optString("contentText", null);
            bigContentTitle = json.optString("bigContentTitle", null);
            bigContentText = json.optString("bigContentText", null);
            summaryText = json.optString("summaryText", null);
            deepLinkUri = json.optString("deepLinkUri", null);
            // A missing second or eventId reads back as 0.
            second = json.optInt("second");
            eventId = json.optInt("eventId");
            // Unchecked cast: asking for a subclass this object is not throws ClassCastException
            // at the call site.
            return (T) this;
        }
    }

    /**
     * A client push shown in big picture style; the picture is fetched from bigPictureUrl.
     */
    public static class BigPicturePushProperties extends BigTextPushProperties {
        public String bigPictureUrl;

        @Override
        public JSONObject toJSONObject() {
            JSONObject json = super.toJSONObject();
            try {
                json.put("bigPictureUrl", bigPictureUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        public <T extends BigTextPushProperties> T fromJSONObject(JSONObject json) {
            // Reads its own key, then lets the base class fill the shared fields and return this.
            bigPictureUrl = json.optString("bigPictureUrl", null);
            return super.fromJSONObject(json);
        }
    }

    public interface onTouchRemotePushListener {
        void onTouchRemotePush(String pushData);
    }

    public interface onTouchLocalPushListener {
        void onTouchLocalPush(String pushData);
    }
}
