/*
 * Stores the in-app message campaigns from a server response in SQLite tables (InAppMessage,
 * Triggers, AvailableTime, CurrentFrequency, Image) and in PNG files under the app-private
 * imageDir directory, then picks which campaign to show when an event fires. insertApiResponse
 * rebuilds the message, trigger and time rows from each response. It keeps display counters and
 * unchanged images, removes campaigns no longer sent, and queues image downloads that
 * getAndSaveImageInfo runs one by one on the executor thread. getInAppMessageFromTriggerEvent
 * ranks the campaigns an event triggers and filters them by date range, stored unavailable day,
 * weekday time window and frequency caps. It then updates the counters of the campaign it picks
 * and builds the result through getInAppMessageByCampaignId and getImageInfo. An Image row holds
 * the placeholder path 'no_image' until its download stores a file name, and its IsFirstShow flag
 * marks a downloaded image that has not yet been shown.
 */
package io.selvedex.sdk.inappmessage;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import io.selvedex.sdk.socket.ObservableSource;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.domain.model.DfnIAMTrigger;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.store.DataKey;
import io.selvedex.sdk.helper.DateParser;
import io.selvedex.sdk.utils.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * insertImage, updateImage and getAndSaveImageInfo are synchronized on the instance, so a download
 * job running on the executor thread never interleaves with those image writes made from another
 * thread.
 */
public class InAppMessageDao {

    /**
     * Source of every database handle; each method asks it for a readable or writable database on
     * use instead of keeping one open in a field.
     */
    public InAppMessageDbHelper dbHelper;
    /**
     * Receives the checksum, minutes-to-expiry and last-response time after every response,
     * whether or not the tables were rebuilt.
     */
    public DataRegistry eventDispatcher;
    /**
     * Used to resolve the app-private imageDir directory in which image files are written, read
     * and deleted.
     */
    public Context context;
    /**
     * Single worker thread, so queued image downloads run one at a time in the order
     * insertApiResponse submits them.
     */
    public ExecutorService executor;

    public InAppMessageDao(Context context, DataRegistry dataRegistry) {
        dbHelper = new InAppMessageDbHelper(context);
        eventDispatcher = dataRegistry;
        this.context = context;
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Applies one server response given as JSON text whose 'data' object holds status, checksum,
     * minutes_to_expiry and in_app_messages. Throws JSONException if the text or 'data' is missing
     * or malformed, and also for some malformed nested fields that are read with getString or
     * getJSONObject. In that case the tables may already have been cleared and the registry
     * entries are not written.
     */
    public void insertApiResponse(String jsonObject) throws JSONException {
        // Receives the campaign_id of every message in the response, and the cleanup pass at the
        // end removes any counted campaign whose id is not in this list.
        ArrayList<String> wmdCampaignIdList = new ArrayList<>();

        JSONObject inAppMessageInfo = new JSONObject(jsonObject)
                .getJSONObject("data");

        String status = inAppMessageInfo.optString("status");
        String checksum = inAppMessageInfo.optString("checksum");
        int minutesToExpiry = inAppMessageInfo.optInt("minutes_to_expiry");

        // An unchanged response or the no-campaign sentinel leaves every table and file untouched,
        // so campaigns stored earlier stay in the database; only the three registry entries are
        // rewritten, with the current time as the last response time.
        if (status.equals("unchanged") || checksum.equals("__no_active_campaign__")) {
            if (status.equals("unchanged")) {
                AbxLog.d("insertApiResponse2Table: inAppMessage Campaign unchanged", true);
            }
            else {
                AbxLog.d("insertApiResponse2Table: No Active Campaign", true);
            }
            eventDispatcher.putEntry(new DataEntry(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, checksum, 5, InAppMessageDao.class.getName(), true));
            eventDispatcher.putEntry(new DataEntry(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, minutesToExpiry, 5, InAppMessageDao.class.getName(), true));
            eventDispatcher.putEntry(new DataEntry(DataKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, System.currentTimeMillis(), 5, InAppMessageDao.class.getName(), true));

            return;
        }

        // A missing or non-array in_app_messages becomes an empty array, which still clears the
        // tables below and then lets the cleanup pass remove every campaign that has counters.
        JSONArray inAppMessageArray = ObservableSource.runOrDefault(() -> inAppMessageInfo.getJSONArray("in_app_messages"), JSONArray::new);

        // Message, trigger and time rows are rebuilt from scratch on every changed response.
        // CurrentFrequency and Image are not cleared here, so display counters and already
        // downloaded images carry over for campaigns that are still present.
        deleteAllInAppMessages();
        deleteAllTriggers();
        deleteAllAvailableTimes();

        // Download jobs are only collected during the loop and handed to the executor at the very
        // end, after all rows are written and stale campaigns are removed.
        Queue<Runnable> imageNameAndUrlList = new ConcurrentLinkedQueue<>();

        for (int i = 0; i < inAppMessageArray.length(); i++) {
            JSONObject inAppMessage = inAppMessageArray.optJSONObject(i);
            JSONObject inAppMessageContent = ObservableSource.runOrDefault(() -> inAppMessage.getJSONObject("contents"), JSONObject::new);
            JSONObject inAppMessageFrequencyCap = ObservableSource.runOrDefault(() -> inAppMessage.getJSONObject("frequency_cap"), JSONObject::new);
            JSONArray inAppMessageTriggers = ObservableSource.runOrDefault(() -> inAppMessage.getJSONArray("triggers"), JSONArray::new);
            JSONArray inAppMessageAvailableTime = ObservableSource.runOrDefault(() -> inAppMessage.getJSONArray("available_time"), JSONArray::new);
            JSONObject inAppMessageExtConfig = inAppMessage.optJSONObject("ext_config");
            // DateParser results of 0 for the start or -1 for the end are treated as parse
            // failures by the check below.
            long startDateTime = DateParser.parseStartDateTime(inAppMessage.optString("start_datetime"));
            long endDateTime = DateParser.parseEndDateTime(inAppMessage.optString("end_datetime"));
            String lastUpdatedDateTimeString = inAppMessage.optString("last_updated_datetime");
            long lastUpdatedDateTime = 0;
            // A failed parse of last_updated_datetime leaves lastUpdatedDateTime at 0, which makes
            // the message skipped below; a parsed value is stored as LastUpdatedTime and later
            // breaks ties between campaigns of equal priority.
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'", Locale.US);
            Date parsedDate = null;
            try {
                parsedDate = dateTimeFormat.parse(lastUpdatedDateTimeString);
                if (parsedDate != null) {
                    lastUpdatedDateTime = parsedDate.getTime();
                }
            } catch (ParseException e) {
                AbxLog.w("getLastUpdatedDateTimeLong: parse Error", true);
            }


            String campaignId = inAppMessage.optString("campaign_id");
            wmdCampaignIdList.add(campaignId);

            // A message with a bad date gets no rows at all, yet its id is already in
            // wmdCampaignIdList, so any older CurrentFrequency row and image files for that id
            // survive the cleanup pass.
            if ((startDateTime == 0 || endDateTime == -1 || lastUpdatedDateTime == 0)) {
                AbxLog.d("insertApiResponse2Table: DateTime Parse Error", true);
                continue;
            }

            // An empty campaign_id gets no rows; the empty string is still added to the id list.
            if (!campaignId.equals("")) {
                // The orientation flags come from a substring test on the array's JSON text, so
                // any element containing 'portrait' counts. For example, ["portrait","landscape"]
                // sets both flags, and a missing array gives false for both.
                boolean portraitAvailable = ObservableSource.toResult(() -> inAppMessage.getJSONArray("page_orientation"))
                        .map(JSONArray::toString)
                        .map(pageOrientation -> pageOrientation.contains("portrait"))
                        .orElse(false);
                boolean landscapeAvailable = ObservableSource.toResult(() -> inAppMessage.getJSONArray("page_orientation"))
                        .map(JSONArray::toString)
                        .map(pageOrientation -> pageOrientation.contains("landscape"))
                        .orElse(false);
                // Nested objects and arrays are stored as their JSON text, and absent ones become
                // SQL NULL.
                String externalAttributes = inAppMessage.optJSONObject("ext_attr") == null ? null : inAppMessage.getJSONObject("ext_attr").toString();
                Integer timezoneOffset = inAppMessage.optInt("timezone_offset");
                // A missing timezone_type is stored as an empty string, which the selection step
                // treats as neither Global nor Local and skips.
                String timezoneType = inAppMessage.optString("timezone_type");
                String type = inAppMessage.optString("type");
                String layout = inAppMessage.optString("layout");
                // When bg_style is present, bg_color and overlay_color are read with getString, so
                // a missing one throws JSONException out of this method.
                String bgStyleBgColor = inAppMessageContent.optJSONObject("bg_style") == null ? null : inAppMessageContent.getJSONObject("bg_style").getString("bg_color");
                String bgStyleOverlayColor = inAppMessageContent.optJSONObject("bg_style") == null ? null : inAppMessageContent.getJSONObject("bg_style").getString("overlay_color");
                String contentsText = inAppMessageContent.optJSONObject("text") == null ? null : inAppMessageContent.getJSONObject("text").toString();
                String contentsButtons = inAppMessageContent.optJSONArray("buttons") == null ? null : inAppMessageContent.getJSONArray("buttons").toString();
                String defaultCloseButtonColor = inAppMessageContent.optJSONObject("default_close_button") == null ? null : inAppMessageContent.getJSONObject("default_close_button").optString("color");
                String defaultCloseButtonBgColor = inAppMessageContent.optJSONObject("default_close_button") == null ? null : inAppMessageContent.getJSONObject("default_close_button").optString("bg_color");
                String stickyBannerOption = inAppMessageContent.optJSONObject("sticky_banner_option") == null ? null : inAppMessageContent.getJSONObject("sticky_banner_option").toString();
                String scrollableImageOption = inAppMessageContent.optJSONObject("scrollable_image_option") == null ? null : inAppMessageContent.getJSONObject("scrollable_image_option").toString();
                // Missing cap fields default to 0, and the selection step treats a per_session,
                // per_user or per_period of 0 as no limit. A per_period object lacking either
                // inner key throws JSONException.
                int frequencyCapPerSession = inAppMessageFrequencyCap.optInt("per_session");
                int frequencyCapPerUser = inAppMessageFrequencyCap.optInt("per_user");
                int frequencyCapPerPeriodInMinutes = inAppMessageFrequencyCap.optJSONObject("per_period") == null ? 0 : inAppMessageFrequencyCap.getJSONObject("per_period").getInt("period_in_minutes");
                int frequencyCapPerPeriodPerPeriod = inAppMessageFrequencyCap.optJSONObject("per_period") == null ? 0 : inAppMessageFrequencyCap.getJSONObject("per_period").getInt("per_period");
                String extConfig = inAppMessageExtConfig == null ? null : inAppMessageExtConfig.toString(); //ext_config
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("CampaignId", campaignId);
                values.put("PortraitAvailable", portraitAvailable ? 1 : 0);
                values.put("LandscapeAvailable", landscapeAvailable ? 1 : 0);
                values.put("ExternalAttr", externalAttributes);
                values.put("TimezoneOffset", timezoneOffset);
                values.put("TimezoneType", timezoneType);
                values.put("Type", type);
                values.put("Layout", layout);
                values.put("BgStyleBgColor", bgStyleBgColor);
                values.put("BgStyleOverlayColor", bgStyleOverlayColor);
                values.put("ContentsText", contentsText);
                values.put("ContentsButtons", contentsButtons); //json
                values.put("DefaultCloseButtonColor", defaultCloseButtonColor);
                values.put("DefaultCloseButtonBgColor", defaultCloseButtonBgColor);
                values.put("StickyBannerOption", stickyBannerOption);
                values.put("ScrollableImageOption", scrollableImageOption);
                values.put("FrequencyCapPerSession", frequencyCapPerSession);
                values.put("FrequencyCapPerUser", frequencyCapPerUser);
                values.put("FrequencyCapForPeriodInMinutes", frequencyCapPerPeriodInMinutes);
                values.put("FrequencyCapForPeriodPerPeriod", frequencyCapPerPeriodPerPeriod);
                values.put("StartDateTime", startDateTime);
                values.put("EndDateTime", endDateTime);
                values.put("LastUpdatedTime", lastUpdatedDateTime);
                // The unavailable day and time start out cleared; updateUnavailableTime sets them,
                // and getInAppMessageFromTriggerEvent compares against them and clears them again.
                values.put("UnavailableDay", "");
                values.put("UnavailableTime", 0);
                values.put("ExtConfig", extConfig);


                // CONFLICT_REPLACE removes an existing row that clashes on a unique constraint
                // instead of failing the insert; -1 is returned only when the insert fails.
                long newRowId = db.insertWithOnConflict(
                        "InAppMessage",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);

                if (newRowId == -1) {
                    AbxLog.d("Insert to InAppMessageTable fail", true);
                } else {
                    AbxLog.d("Insert Success, newRowId in InAppMessageTable : " + newRowId, true);
                }

                // getJSONObject throws if a trigger entry is not an object. A missing evt or type
                // is stored as an empty string, and a missing priority is stored as 0.
                for (int j = 0; j < inAppMessageTriggers.length(); j++) {
                    JSONObject inAppMessageTrigger = inAppMessageTriggers.getJSONObject(j);

                    String eventName = inAppMessageTrigger.optString("evt");
                    String triggerType = inAppMessageTrigger.optString("type");
                    int priority = inAppMessageTrigger.optInt("priority");

                    SQLiteDatabase db2 = dbHelper.getWritableDatabase();

                    ContentValues values2 = new ContentValues();
                    values2.put("CampaignId", campaignId);
                    values2.put("Type", triggerType);
                    values2.put("EventName", eventName);
                    values2.put("Priority", priority);

                    long newRowId2 = db2.insertWithOnConflict(
                            "Triggers",
                            null,
                            values2,
                            SQLiteDatabase.CONFLICT_REPLACE);

                    if (newRowId2 == -1) {
                        AbxLog.d("Insert to TriggersTable fail", true);
                    } else {
                        AbxLog.d("Insert Success, newRowId in TriggersTable : " + newRowId2, true);
                    }
                }

                // No available_time entries produces one 'all' row. The selection query accepts
                // that row at any minute of any day, and its 0/0 bounds are never consulted.
                if (inAppMessageAvailableTime.length() == 0) {
                    insertAvailableTime(
                            campaignId,
                            "all",
                            0,
                            0
                    );
                } else {
                    // Each window is expanded to one row per listed day. For example, days
                    // ["Mon","Tue"] with start_min 540 and end_min 1080 gives two rows with the
                    // same bounds.
                    for (int j = 0; j < inAppMessageAvailableTime.length(); j++) {
                        JSONObject inAppMessageTime = inAppMessageAvailableTime.getJSONObject(j);
                        JSONArray days = inAppMessageTime.getJSONArray("days");
                        for (int k = 0; k < days.length(); k++) {
                            insertAvailableTime(
                                    campaignId,
                                    days.getString(k),
                                    inAppMessageTime.getInt("start_min"),
                                    inAppMessageTime.getInt("end_min"));
                        }
                    }
                }

                // Zeroed counters are created only for a campaign seen for the first time. An
                // existing CurrentFrequency row is left as it is, so session, user and period
                // counts keep running across refreshes.
                String inAppMessageCampaignId = inAppMessage.getString("campaign_id");
                SQLiteDatabase db3 = dbHelper.getReadableDatabase();

                String isCurrentFrequencyExistQuery = "SELECT * FROM CurrentFrequency WHERE CampaignId = ?";
                AbxLog.d("isCurrentFrequencyExistQuery: " + isCurrentFrequencyExistQuery, true);
                Cursor cursor3 = db3.rawQuery(isCurrentFrequencyExistQuery, new String[]{inAppMessageCampaignId});
                boolean isCurrentFrequencyExist = false;
                if (cursor3.moveToNext()) {
                    isCurrentFrequencyExist = true;
                }
                cursor3.close();

                if (!isCurrentFrequencyExist) {
                    insertCurrentFrequency(
                            campaignId,
                            0,
                            0,
                            0,
                            0
                    );
                }

                // An image is re-registered only when its URL differs from the stored one.
                // getImageUrl returns an empty string when there is no row, so a new campaign with
                // a non-empty URL gets a row and a download job.
                if (portraitAvailable) {
                    if (inAppMessageContent.optJSONObject("image") != null) {
                        String imageUrl = inAppMessageContent
                                .getJSONObject("image")
                                .getJSONObject("url")
                                .getString("portrait");

                        // The old file and row are removed first. Then a placeholder row is
                        // written with path 'no_image' and IsFirstShow 0, for the download job to
                        // fill in.
                        if (!getImageUrl(inAppMessage.getString("campaign_id"), "portrait").equals(imageUrl)) {
                            deleteImageWithOrientation(inAppMessage.getString("campaign_id"), "portrait");
                            insertImage(
                                    campaignId,
                                    "portrait",
                                    imageUrl,
                                    "no_image",
                                    inAppMessageContent.getJSONObject("image").optJSONObject("click_action") == null ? null : inAppMessageContent.getJSONObject("image").getJSONObject("click_action").toString(),
                                    false
                            );

                            // The job runs getAndSaveImageInfo with isFirstView false, which marks
                            // the image as downloaded but not yet shown once it succeeds.
                            imageNameAndUrlList.add(() -> {
                                        getAndSaveImageInfo(
                                                campaignId,
                                                "portrait",
                                                false
                                        );
                                    }
                            );
                        }
                    }
                }
                if (landscapeAvailable) {
                    if (inAppMessageContent.optJSONObject("image") != null) {
                        // Same flow as portrait, reading the landscape URL; a url object without a
                        // landscape key throws JSONException.
                        String imageUrl = inAppMessageContent
                                .getJSONObject("image")
                                .getJSONObject("url")
                                .getString("landscape");

                        if (!getImageUrl(inAppMessage.getString("campaign_id"), "landscape").equals(imageUrl)) {
                            deleteImageWithOrientation(inAppMessage.getString("campaign_id"), "landscape");
                            insertImage(
                                    campaignId,
                                    "landscape",
                                    imageUrl,
                                    "no_image",
                                    inAppMessageContent.getJSONObject("image").optJSONObject("click_action") == null ? null : inAppMessageContent.getJSONObject("image").getJSONObject("click_action").toString(),
                                    false
                            );
                            imageNameAndUrlList.add(() -> {
                                        getAndSaveImageInfo(
                                                campaignId,
                                                "landscape",
                                                false
                                        );
                                    }
                            );
                        }
                    }
                }
            }
        }

        // On this path the registry entries are written only after every campaign has been stored.
        eventDispatcher.putEntry(new DataEntry(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, checksum, 5, InAppMessageDao.class.getName(), true));
        eventDispatcher.putEntry(new DataEntry(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, minutesToExpiry, 5, InAppMessageDao.class.getName(), true));
        eventDispatcher.putEntry(new DataEntry(DataKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, System.currentTimeMillis(), 5, InAppMessageDao.class.getName(), true));

        // Any campaign that has counters but is absent from this response is removed from every
        // table, and its image files are deleted through deleteCampaign.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String getCurrentFrequencyAllCampaignId = "SELECT CampaignId FROM CurrentFrequency";
        Cursor cursor = db.rawQuery(getCurrentFrequencyAllCampaignId, null);
        while (cursor.moveToNext()) {
            String campaignId = cursor.getString(cursor.getColumnIndex("CampaignId"));
            if (!wmdCampaignIdList.contains(campaignId)) {
                deleteCampaign(campaignId);
            }
        }
        cursor.close();

        // Jobs go to the single-thread executor in queue order, and this method returns without
        // waiting for them, so a selection made right after may find the image still missing and
        // get a null bitmap.
        while (!imageNameAndUrlList.isEmpty()) {
            Runnable run = imageNameAndUrlList.poll();
            executor.submit(run);
        }
    }

    /**
     * The first argument is matched against CampaignId. The stored day is compared with today's
     * English short weekday name (for example 'Thu') by the two-day check in
     * getInAppMessageFromTriggerEvent; passing '' and 0 clears it, as that method does.
     */
    public void updateUnavailableTime(String packageName, String unavailableDay, long unavailableTime) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("UnavailableDay", unavailableDay);
        values.put("UnavailableTime", unavailableTime);

        db.update(
                "InAppMessage",
                values,
                "CampaignId= ? ",
                new String[]{packageName}
        );
    }

    /**
     * Rewrites every column of the Image row for this campaign and orientation. It never inserts,
     * so if the row was deleted in the meantime, for example by a newer response, the call only
     * logs a failed update.
     */
    public synchronized void updateImage(String campaignId, String orientation, String url, String imagePathString, String clickAction, boolean isFirstShow) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("CampaignId", campaignId);
        values.put("Orientation", orientation);
        values.put("Url", url);
        values.put("ImagePathString", imagePathString);
        values.put("ClickAction", clickAction);
        values.put("IsFirstShow", isFirstShow ? 1 : 0);

        long count = db.update(
                "Image",
                values,
                "CampaignId = ? AND Orientation = ?",
                new String[]{campaignId, orientation}
        );

        if (count == 0) {
            AbxLog.d("updateImageTable Fail", true);
        }
    }

    /**
     * Empties the whole table before insertApiResponse rebuilds it; image files and the other
     * tables are untouched.
     */
    public void deleteAllInAppMessages() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deletedRows = db.delete("InAppMessage", null, null);
        AbxLog.d("deleteAllInAppMessageTable: Deleted row count = " + deletedRows, true);
    }

    /**
     * Removes only the message row. The trigger join in getInAppMessageFromTriggerEvent then skips
     * the campaign, and getInAppMessageByCampaignId returns null for it.
     */
    public void deleteInAppMessage(String campaignId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = "CampaignId= ?";
        int deletedRows = db.delete("InAppMessage", selection, new String[]{campaignId});
        AbxLog.d("deleteInAppMessageTable: Deleted row count = " + deletedRows, true);
    }

    public void deleteTriggers(String campaignId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = "CampaignId= ?";
        int deletedRows = db.delete("Triggers", selection, new String[]{campaignId});
        AbxLog.d("deleteTriggersTable: Deleted row count = " + deletedRows, true);
    }

    /**
     * Returns the triggers for one campaign in query order. Any Exception while querying or
     * reading returns the triggers collected so far, possibly none. The inner handler closes the
     * cursor before rethrowing, so a read error does not leave it open.
     */
    public List<DfnIAMTrigger> getTriggers(String campaignId) {
        ArrayList<DfnIAMTrigger> triggers = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String getTriggersQuery = "SELECT Triggers.Type, Triggers.EventName, Triggers.Priority FROM Triggers" +
                " WHERE Triggers.CampaignId = ?";

        AbxLog.d("getTriggersQuery query:" + getTriggersQuery, true);
        try {
            Cursor trigersCursor = db.rawQuery(getTriggersQuery, new String[]{campaignId});
            try {
                while (trigersCursor.moveToNext()) {
                    DfnIAMTrigger trigger = new DfnIAMTrigger(trigersCursor.getString(trigersCursor.getColumnIndex("Type")), CommonUtils.convertNullStringToNull(trigersCursor.getString(trigersCursor.getColumnIndex("EventName"))), trigersCursor.getInt(trigersCursor.getColumnIndex("Priority")));
                    triggers.add(trigger);
                }
            } catch (Throwable throwable) {
                if (trigersCursor != null) {
                    try {
                        trigersCursor.close();
                    } catch (Throwable suppressed) {
                        throwable.addSuppressed(suppressed);
                    }
                }
                throw throwable;
            }
            trigersCursor.close();
        } catch (Exception e) {
            return triggers;
        }
        return triggers;
    }

    /**
     * File names are read before the rows are deleted, because the rows are the only record of
     * them. An orientation without a row yields null, which deleteInternalStorageImage absorbs and
     * reports as false.
     */
    public void deleteImages(String campaignId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String portraitImagePath = getImagePath(campaignId, "portrait");
        String landscapeImagePath = getImagePath(campaignId, "landscape");
        deleteInternalStorageImage(context, portraitImagePath);
        deleteInternalStorageImage(context, landscapeImagePath);
        String selection = "CampaignId= ?";
        int deletedRows = db.delete("Image", selection, new String[]{campaignId});
        AbxLog.d("deleteImageTable: Deleted row count = " + deletedRows, true);
    }

    public void deleteAllTriggers() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deletedRows = db.delete("Triggers", null, null);
        AbxLog.d("deleteAllTriggersTable: Deleted row count = " + deletedRows, true);
    }

    /**
     * Collects the ImagePathString of every Image row into a new queue for deleteAllImages. This
     * includes 'no_image' placeholders whose download has not finished.
     */
    public Queue<String> getImagePaths() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                "ImagePathString",
        };

        Cursor cursor = db.query(
                "Image",
                projection,
                null,
                null,
                null,
                null,
                null
        );

        ConcurrentLinkedQueue<String> imagePathStringConcurrentLinkedQueue = new ConcurrentLinkedQueue<>();
        while (cursor.moveToNext()) {
            imagePathStringConcurrentLinkedQueue.add(cursor.getString(
                    cursor.getColumnIndex("ImagePathString")
            ));
        }
        cursor.close();

        return imagePathStringConcurrentLinkedQueue;
    }

    /**
     * Called once per day and window. The bounds are minutes of the day, and the selection query
     * compares them inclusively.
     */
    public void insertAvailableTime(String campaignId, String day, int startMin, int endMin) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("Day", day);
        values.put("StartMin", startMin);
        values.put("EndMin", endMin);

        long newRowId = db.insertWithOnConflict("AvailableTime",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE);

        if (newRowId == -1) {
            AbxLog.d("insert to AvailableTimeTable fail", true);
        } else {
            AbxLog.d("Insert Success, newRowId in AvailableTimeTable : " + newRowId, true);
        }
    }

    /**
     * Returns the stored URL, or an empty string when there is no row or the column is NULL, so
     * insertApiResponse can compare the result with equals without a null check.
     */
    public String getImageUrl(String campaignId, String orientation) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {"Url"};
        String selection = "CampaignId = ? AND Orientation = ? ";
        String[] selectionArgs = {campaignId, orientation};
        Cursor cursor = db.query(
                "Image",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        String url;
        if (cursor.moveToNext()) {
            url = cursor.getString(cursor.getColumnIndex("Url"));
            if (url != null) {
                cursor.close();
                return url;
            }
        }
        cursor.close();
        return "";
    }

    /**
     * Deletes the image files named in the Image table but leaves the rows in place. A failure
     * while reading the table is rethrown as a plain Exception with a fixed message and no cause.
     */
    public void deleteAllImages() throws Exception {
        Queue<String> strings;
        try {
            strings = getImagePaths();
        } catch (Exception e) {
            throw new Exception("InAppMessage DB is already deleted");
        }

        // A placeholder name or a missing file only makes deleteInternalStorageImage return false;
        // the loop goes on until the queue is empty.
        while (!strings.isEmpty()) {
            String imagePath = strings.poll();
            deleteInternalStorageImage(context, imagePath);
        }
    }

    /**
     * Used both to create zeroed counters and, from getInAppMessageFromTriggerEvent, to write
     * updated ones. Every column is supplied, so each call sets the whole counter state for the
     * campaign at once.
     */
    public void insertCurrentFrequency(String campaignId, int currentFrequencyCapPerSession, int currentFrequencyCapPerUser, long frequencyLastGroupStartTime, int frequencyLastGroupCount) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("CurrentFrequencyCapPerSession", currentFrequencyCapPerSession);
        values.put("CurrentFrequencyCapPerUser", currentFrequencyCapPerUser);
        values.put("FrequencyLastGroupStartTime", frequencyLastGroupStartTime);
        values.put("FrequencyLastGroupCount", frequencyLastGroupCount);

        long newRowId = db.insertWithOnConflict("CurrentFrequency",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE);

        if (newRowId == -1) {
            AbxLog.d("insert to CurrentFrequencyCapTable fail", true);
        } else {
            AbxLog.d("Insert Success, newRowId in CurrentFrequencyCapTable : " + newRowId, true);
        }
    }

    /**
     * Returns null rather than an empty string when the campaign has no image row for that
     * orientation; deleteImageWithOrientation checks for null before deleting a file.
     */
    public String getImagePath(String campaignId, String orientation) {
        String imagePathString = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = {
                "ImagePathString",
        };

        String selection = "CampaignId = ? AND Orientation = ? ";
        String[] selectionArgs = {campaignId, orientation};

        Cursor cursor = db.query(
                "Image",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        if (cursor.moveToNext()) {
            imagePathString = cursor.getString(
                    cursor.getColumnIndex("ImagePathString")
            );
        }
        cursor.close();

        return imagePathString;
    }

    /**
     * Serialised with updateImage and getAndSaveImageInfo, so it cannot run while a download job
     * on the executor is writing the Image table.
     */
    public synchronized void insertImage(String campaignId, String orientation, String url, String imagePathString, String clickAction, boolean isFirstShow) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("Orientation", orientation);
        values.put("Url", url);
        values.put("ImagePathString", imagePathString);
        values.put("ClickAction", clickAction);
        values.put("IsFirstShow", isFirstShow ? 1 : 0);

        long newRowId = db.insertWithOnConflict("Image",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE);

        if (newRowId == -1) {
            AbxLog.d("insert to ImageTable fail", true);
        } else {
            AbxLog.d("Insert Success, newRowId in ImageTable : " + newRowId, true);
        }
    }

    public void deleteAvailableTime(String campaignId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = "CampaignId= ?";
        int deletedRows = db.delete("AvailableTime", selection, new String[]{campaignId});
        AbxLog.d("deleteAvailableTimeTable: Deleted row count = " + deletedRows, true);
    }

    /**
     * Removes the campaign from the InAppMessage, AvailableTime, Triggers, CurrentFrequency and
     * Image tables and deletes its image files. deleteImages looks up the file names itself before
     * deleting its rows.
     */
    public void deleteCampaign(String campaignId) {
        deleteInAppMessage(campaignId);
        deleteAvailableTime(campaignId);
        deleteTriggers(campaignId);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = "CampaignId= ?";
        int deletedRows = db.delete("CurrentFrequency", selection, new String[]{campaignId});
        AbxLog.d("deleteCurrentFrequencyCapTable: Deleted row count = " + deletedRows, true);
        deleteImages(campaignId);
    }

    public void deleteAllAvailableTimes() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deletedRows = db.delete("AvailableTime", null, null);
        AbxLog.d("deleteAllAvailableTimeTable: Deleted row count = " + deletedRows, true);
    }

    /**
     * The file is deleted only when a row with a path exists, and the row is deleted either way. A
     * 'no_image' placeholder leads to a delete attempt that returns false.
     */
    public void deleteImageWithOrientation(String campaignId, String orientation) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String imagePath = getImagePath(campaignId, orientation);
        if (imagePath != null) {
            boolean isInternalStorageDeleted = deleteInternalStorageImage(context, imagePath);
            AbxLog.d("deleteImageTableWithOrientation: isInternalStorageDeleted" + isInternalStorageDeleted, true);
        }
        String selection = "CampaignId= ? " + " AND " + "Orientation= ? ";
        int deletedRows = db.delete("Image", selection, new String[]{campaignId, orientation});
        AbxLog.d("deleteImageTableWithOrientation: Deleted row count = " + deletedRows, true);
    }

    /**
     * Returns the first campaign, in ranking order, that passes every check for this event and
     * orientation, or null. The checks have side effects: an expired campaign is deleted, and
     * passing the unavailable-day check clears the stored day. A campaign over its per-user cap
     * loses its rows, and the chosen campaign's counters are incremented before it is returned.
     */
    public DfnInAppMessage getInAppMessageFromTriggerEvent(String eventName, boolean isPortrait) {
        HashMap<String, Pair<Long, Long>> campaignIdHashMap = new HashMap<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The inner join keeps only triggers whose campaign still has a message row, and only
        // those of type 'inappevent'.
        String getCampaignIdQuery = "SELECT Triggers.CampaignId, Triggers.Priority, InAppMessage.LastUpdatedTime" +
                " FROM Triggers" +
                " JOIN InAppMessage ON " +
                "Triggers.CampaignId = InAppMessage.CampaignId" +
                " WHERE Triggers.EventName = ? " +
                "AND Triggers.Type = 'inappevent'";

        AbxLog.d("getCampaignIdHashMapFromTriggerEvent query:" + getCampaignIdQuery, true);
        Cursor getCampaignIdCursor = db.rawQuery(getCampaignIdQuery, new String[]{eventName});

        // Keyed by campaign id, so if one campaign has several matching triggers, the last row
        // read decides its priority.
        while (getCampaignIdCursor.moveToNext()) {
            long currentId = getCampaignIdCursor.getLong(getCampaignIdCursor.getColumnIndex("Priority"));
            long updatedTime = getCampaignIdCursor.getLong(getCampaignIdCursor.getColumnIndex("LastUpdatedTime"));
            campaignIdHashMap.put(getCampaignIdCursor.getString(getCampaignIdCursor.getColumnIndex("CampaignId")), new Pair<>(currentId, updatedTime));
        }
        getCampaignIdCursor.close();

        ArrayList<String> sortedVersionIndexArrayList = sortCampaignIdsByValue(campaignIdHashMap);

        for (String campaignId : sortedVersionIndexArrayList) {
            boolean isCampaignIdTimeAvailable;
            SQLiteDatabase db2 = dbHelper.getReadableDatabase();
            String isCurrentFrequencyExist = "SELECT TimezoneOffset, TimezoneType, StartDateTime, EndDateTime, UnavailableDay, UnavailableTime" +
                    " FROM InAppMessage" +
                    " WHERE CampaignId = ?";
            // Re-read from InAppMessage for each campaign; a missing row makes the campaign
            // unavailable through the else branch below.
            Cursor cursor2 = db2.rawQuery(isCurrentFrequencyExist, new String[]{campaignId});

            if (cursor2.moveToNext()) {
                long startDateTime = cursor2.getLong(cursor2.getColumnIndex("StartDateTime"));
                long endDateTime = cursor2.getLong(cursor2.getColumnIndex("EndDateTime"));
                String timezoneType = cursor2.getString(cursor2.getColumnIndex("TimezoneType"));
                int timezoneOffset = cursor2.getInt(cursor2.getColumnIndex("TimezoneOffset"));
                String unavailableDay = cursor2.getString(cursor2.getColumnIndex("UnavailableDay"));
                long unavailableTime = cursor2.getLong(cursor2.getColumnIndex("UnavailableTime"));

                long currentTimeMillis;
                int currentTime;
                String currentDay;

                // Global campaigns use UTC shifted by TimezoneOffset in whole hours, and Local
                // ones use the device's default zone. Any other type, including the empty string
                // stored for a missing timezone_type, skips the campaign.
                if (timezoneType.equals("Global")) {
                    Calendar calendarUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    SimpleDateFormat sdf = new SimpleDateFormat("EE", Locale.ENGLISH);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    currentTimeMillis = System.currentTimeMillis();
                    // The hour offset is turned into milliseconds to get the weekday. For example,
                    // 23:30 UTC on a Monday with offset 9 gives 'Tue', and minute (23+9)*60+30 =
                    // 1950, which the modulo below turns into 510 (08:30).
                    currentDay = sdf.format(System.currentTimeMillis() + timezoneOffset * 3600 * 1000);
                    // With a negative offset, for example 01:15 UTC and offset -5, the sum is
                    // -4*60+15 = -225, which the double modulo below turns into 1215 (20:15).
                    currentTime = calendarUTC.get(Calendar.HOUR_OF_DAY) + timezoneOffset;
                    currentTime = currentTime * 60;
                    // keep the minute of day within 0..1439 also for negative offsets
                    currentTime = ((currentTime + calendarUTC.get(Calendar.MINUTE)) % 1440 + 1440) % 1440;
                } else if (timezoneType.equals("Local")) {
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("EE", Locale.ENGLISH);
                    currentTimeMillis = System.currentTimeMillis();
                    currentDay = sdf.format(System.currentTimeMillis());
                    currentTime = calendar.get(Calendar.HOUR_OF_DAY);
                    currentTime = currentTime * 60;
                    currentTime = currentTime + calendar.get(Calendar.MINUTE);
                } else {
                    AbxLog.d("isCampaignIdTimeAvailable: invalid timezoneOffset: " + timezoneOffset, true);
                    cursor2.close();
                    continue;
                }
                // The stored day must equal today's short name (before the Thursday rewrite
                // below), and the stored time must be less than two days (172,800,000 ms) old. For
                // example, a time set Monday 10:00 blocks the rest of that Monday, but by the next
                // Monday it is older than two days.
                if (currentDay.equals(unavailableDay) && unavailableTime + (1000 * 60 * 60 * 24 * 2) > currentTimeMillis) {
                    isCampaignIdTimeAvailable = false;
                    AbxLog.d("isCampaignIdTimeAvailable: one day close ", true);
                    cursor2.close();
                } else {
                    // Any other outcome clears the stored day and time in the database, even when
                    // a later check in this branch rejects the campaign.
                    updateUnavailableTime(campaignId, "", 0);
                    // Start and end are epoch milliseconds compared with the wall clock, whatever
                    // the timezoneType is; an end of 0 means the campaign has no end.
                    if (currentTimeMillis < startDateTime) {
                        isCampaignIdTimeAvailable = false;
                        AbxLog.d("isCampaignIdTimeAvailable: currentTimeMillis is earlier than startDateTime", true);
                        cursor2.close();
                    } else if (endDateTime < currentTimeMillis && endDateTime != 0) {
                        isCampaignIdTimeAvailable = false;
                        AbxLog.d("isCampaignIdTimeAvailable: currentTimeMillis over endDateTime", true);
                        // An expired campaign is removed entirely, including its counters and
                        // image files, so later events no longer find it.
                        deleteCampaign(campaignId);
                        cursor2.close();
                    } else {
                        //요일 바꾸기
                        if (currentDay.equals("Thu")) {
                            // The English short name for Thursday is 'Thu', while the
                            // AvailableTime rows are matched against 'Thur'; the earlier
                            // unavailable-day comparison still used 'Thu'.
                            currentDay = "Thur";
                        }
                        AbxLog.d("currentDay: " + currentDay + ", currentMin: " + currentTime, true);

                        String convertTimeIntToString = Integer.toString(currentTime);
                        // AND binds tighter than OR, so the filter reads CampaignId = ? AND
                        // ((today's day AND StartMin <= minute AND EndMin >= minute) OR Day =
                        // 'all'). For example, a Mon 540..1080 row accepts minute 600 on a Monday.
                        String isCurrentDayAvailable = "SELECT * FROM AvailableTime" +
                                " WHERE AvailableTime.CampaignId = ? " +
                                " AND (AvailableTime.Day = '" + currentDay + "' AND AvailableTime.StartMin <= " + convertTimeIntToString + " AND AvailableTime.EndMin >= " + convertTimeIntToString + " OR AvailableTime.Day = 'all')";
                        Cursor cursor4 = db2.rawQuery(isCurrentDayAvailable, new String[]{campaignId});
                        isCampaignIdTimeAvailable = cursor4.moveToNext();
                        cursor2.close();
                        cursor4.close();
                    }
                }
            } else {
                AbxLog.d("isCampaignIdTimeAvailable: campaignId dateTime inAvailable", true);
                cursor2.close();
                isCampaignIdTimeAvailable = false;
            }

            if (isCampaignIdTimeAvailable) {
                // Loads image data for the requested orientation only, and getImageInfo clears
                // IsFirstShow here even if the frequency check below then rejects the campaign. A
                // null result means the campaign lacks this orientation or its row is gone.
                DfnInAppMessage dfnInAppMessage = getInAppMessageByCampaignId(campaignId, isPortrait);
                if (dfnInAppMessage == null) {
                    AbxLog.d("getInAppMessageByCampaignId Fail, campaignId = " + campaignId, true);
                } else {
                    boolean isCampaignIdFrequencyAvailable;
                    SQLiteDatabase db3 = dbHelper.getReadableDatabase();
                    // Returns a row only when CurrentFrequency exists and the session count is
                    // below FrequencyCapPerSession or that cap is 0. No row means either the
                    // session cap is reached or the campaign has no counters.
                    String isCurrentFrequencyAvailable = "SELECT FrequencyLastGroupCount, FrequencyLastGroupStartTime, CurrentFrequencyCapPerSession, CurrentFrequencyCapPerUser, FrequencyCapForPeriodInMinutes, FrequencyCapForPeriodPerPeriod, FrequencyCapPerUser, CurrentFrequencyCapPerUser FROM CurrentFrequency" +
                            " JOIN InAppMessage ON CurrentFrequency.CampaignId = InAppMessage.CampaignId" +
                            " WHERE CurrentFrequency.CampaignId = ? " +
                            " AND (CurrentFrequency.CurrentFrequencyCapPerSession " +
                            " < InAppMessage.FrequencyCapPerSession OR InAppMessage.FrequencyCapPerSession = 0 )";
                    AbxLog.d("isCampaignIdFrequencyAvailableQuery: " + isCurrentFrequencyAvailable, true);
                    Cursor cursor3 = db3.rawQuery(isCurrentFrequencyAvailable, new String[]{campaignId});
                    if (cursor3.moveToNext()) {
                        long frequencyLastGroupStartTime = cursor3.getLong(cursor3.getColumnIndex("FrequencyLastGroupStartTime"));
                        int frequencyLastGroupCount = cursor3.getInt(cursor3.getColumnIndex("FrequencyLastGroupCount"));
                        int currentFrequencyCapPerSession = cursor3.getInt(cursor3.getColumnIndex("CurrentFrequencyCapPerSession"));
                        int currentFrequencyCapPerUser = cursor3.getInt(cursor3.getColumnIndex("CurrentFrequencyCapPerUser"));
                        int frequencyCapForPeriodPerformance = cursor3.getInt(cursor3.getColumnIndex("FrequencyCapForPeriodInMinutes"));
                        int frequencyCapForPeriodPerPeriod = cursor3.getInt(cursor3.getColumnIndex("FrequencyCapForPeriodPerPeriod"));
                        int frequencyCapPerUser = cursor3.getInt(cursor3.getColumnIndex("FrequencyCapPerUser"));
                        long currentTimeMillis = System.currentTimeMillis();
                        cursor3.close();

                        // Per-user cap reached: the message, times, triggers and images are
                        // deleted, but the CurrentFrequency row is kept. If a later response
                        // restores the campaign, its counters are not reset and it is rejected
                        // here again.
                        if (frequencyCapPerUser != 0 && currentFrequencyCapPerUser >= frequencyCapPerUser) {
                            isCampaignIdFrequencyAvailable = false;
                            AbxLog.d("isCampaignIdFrequencyAvailable: frequency perUser is invalid", true);
                            deleteInAppMessage(campaignId);
                            deleteAvailableTime(campaignId);
                            deleteTriggers(campaignId);
                            deleteImages(campaignId);
                        } else if (frequencyCapForPeriodPerPeriod == 0) {
                            currentFrequencyCapPerSession++;
                            currentFrequencyCapPerUser++;
                            frequencyLastGroupCount++;
                            insertCurrentFrequency(
                                    campaignId,
                                    currentFrequencyCapPerSession,
                                    currentFrequencyCapPerUser,
                                    currentTimeMillis,
                                    frequencyLastGroupCount
                            );
                            AbxLog.d("isCampaignIdFrequencyAvailable: frequency is valid", true);
                            isCampaignIdFrequencyAvailable = true;
                        }
                        else if (frequencyLastGroupStartTime + (frequencyCapForPeriodPerformance * 1000L * 60) < currentTimeMillis) {
                            currentFrequencyCapPerSession++;
                            currentFrequencyCapPerUser++;
                            insertCurrentFrequency(
                                    campaignId,
                                    currentFrequencyCapPerSession,
                                    currentFrequencyCapPerUser,
                                    currentTimeMillis,
                                    1
                            );
                            AbxLog.d("isCampaignIdFrequencyAvailable: frequency is valid", true);
                            isCampaignIdFrequencyAvailable = true;
                        } else if (frequencyLastGroupCount >= frequencyCapForPeriodPerPeriod) {
                            isCampaignIdFrequencyAvailable = false;
                            AbxLog.d("isCampaignIdFrequencyAvailable: frequency period is invalid", true);
                        } else {
                            currentFrequencyCapPerSession++;
                            currentFrequencyCapPerUser++;
                            frequencyLastGroupCount++;
                            insertCurrentFrequency(
                                    campaignId,
                                    currentFrequencyCapPerSession,
                                    currentFrequencyCapPerUser,
                                    frequencyLastGroupStartTime,
                                    frequencyLastGroupCount
                            );
                            AbxLog.d("isCampaignIdFrequencyAvailable: frequency is valid", true);
                            isCampaignIdFrequencyAvailable = true;
                        }
                    } else {
                        cursor3.close();
                        isCampaignIdFrequencyAvailable = false;
                        AbxLog.d("isCampaignIdFrequencyAvailable: frequency perSession is invalid", true);
                    }
                    // On any rejection, the loop continues with the next-ranked campaign.
                    if (isCampaignIdFrequencyAvailable) {
                        AbxLog.d("getInAppMessageByCampaignId Success, campaignId = " + campaignId, true);
                        return dfnInAppMessage;
                    }
                }
            }
        }
        AbxLog.d("getInAppMessageByCampaignId Fail, No Valid InAppMessage", true);
        return null;
    }

    /**
     * Builds the message only when the row has the requested orientation flag set to 1, and leaves
     * the other orientation's image fields null. A missing Image row still yields a message, just
     * without image, URL, download flag or click action.
     */
    public DfnInAppMessage getInAppMessageByCampaignId(String campaignId, boolean isPortrait) {
        DfnInAppMessage inAppMessage = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(
                "InAppMessage",
                new String[]
                        {"Type", "Layout",
                        "BgStyleBgColor", "BgStyleOverlayColor",
                        "ContentsText", "ContentsButtons", "DefaultCloseButtonColor", "DefaultCloseButtonBgColor",
                        "StickyBannerOption", "ScrollableImageOption",
                        "StartDateTime", "EndDateTime",
                        "ExternalAttr", "ExtConfig"
                        },
                isPortrait ? "CampaignId = ? AND PortraitAvailable = ? " : "CampaignId = ? AND LandscapeAvailable = ? ",
                new String[]{campaignId, Integer.toString(1)},
                null,
                null,
                null
        );
        if (cursor.moveToNext()) {

            HashMap<String, Object> imageInfoPortrait = null;
            HashMap<String, Object> imageInfoLandscape = null;
            String clickAction = null;
            if (isPortrait) {
                imageInfoPortrait = getImageInfo(
                        campaignId,
                        "portrait",
                        true);
                if (imageInfoPortrait != null) {
                    clickAction = (String) imageInfoPortrait.get("clickAction");
                }
            }
            else {
                imageInfoLandscape = getImageInfo(
                        campaignId,
                        "landscape",
                        true);
                if (imageInfoLandscape != null) {
                    clickAction = (String) imageInfoLandscape.get("clickAction");
                }
            }

            // isDownLoaded carries the IsFirstShow value read before getImageInfo cleared it. It
            // is therefore true on the first display after a background download and false on
            // later displays.
            inAppMessage = new DfnInAppMessage(
                    campaignId,
                    cursor.getString(cursor.getColumnIndex("Type")),
                    cursor.getString(cursor.getColumnIndex("Layout")),
                    imageInfoPortrait == null ? null : (Bitmap) imageInfoPortrait.get("imageBitmap"),
                    imageInfoPortrait == null ? null : (String) imageInfoPortrait.get("imageURL"),
                    imageInfoPortrait == null ? null : (Boolean) imageInfoPortrait.get("isDownLoaded"),
                    imageInfoLandscape == null ? null : (Bitmap) imageInfoLandscape.get("imageBitmap"),
                    imageInfoLandscape == null ? null : (String) imageInfoLandscape.get("imageURL"),
                    imageInfoLandscape == null ? null : (Boolean) imageInfoLandscape.get("isDownLoaded"),
                    clickAction,
                    cursor.getString(cursor.getColumnIndex("BgStyleBgColor")),
                    cursor.getString(cursor.getColumnIndex("BgStyleOverlayColor")),
                    cursor.getString(cursor.getColumnIndex("ContentsText")),
                    cursor.getString(cursor.getColumnIndex("ContentsButtons")),
                    cursor.getString(cursor.getColumnIndex("DefaultCloseButtonColor")),
                    cursor.getString(cursor.getColumnIndex("DefaultCloseButtonBgColor")),
                    cursor.getString(cursor.getColumnIndex("StickyBannerOption")),
                    cursor.getString(cursor.getColumnIndex("ScrollableImageOption")),
                    cursor.getLong(cursor.getColumnIndex("StartDateTime")),
                    cursor.getLong(cursor.getColumnIndex("EndDateTime")),
                    cursor.getString(cursor.getColumnIndex("ExternalAttr")),
                    cursor.getString(cursor.getColumnIndex("ExtConfig")),
                    new ArrayList<>()
            );
        }
        cursor.close();

        return inAppMessage;
    }

    /**
     * Downloads and stores the image when the row holds the 'no_image' placeholder, and otherwise
     * loads the stored file. Returns the bitmap, URL, isDownLoaded and click action, or null on
     * any failure. Background jobs pass isFirstView false; true would record the image as already
     * shown.
     */
    public synchronized HashMap<String, Object> getAndSaveImageInfo(String campaignId, String orientation, boolean isFirstView) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Bitmap bitmapImage = null;
        HashMap<String, Object> map = new HashMap<>();
        String clickActionQuery = "SELECT ImagePathString, ClickAction, Url, IsFirstShow FROM Image" +
                " WHERE CampaignId = ? " +
                "AND Orientation = ?";
        Cursor cursor = db.rawQuery(clickActionQuery, new String[]{campaignId, orientation});
        boolean isFirstShow = false;

        if (cursor.moveToNext()) {
            String imagePathString = cursor.getString(cursor.getColumnIndex("ImagePathString"));
            String clickAction = cursor.getString(cursor.getColumnIndex("ClickAction"));
            String url = cursor.getString(cursor.getColumnIndex("Url"));

            isFirstShow = cursor.getInt(cursor.getColumnIndex("IsFirstShow")) == 1;
            cursor.close();
            // isFirstShow is forced to true, so the returned map reports a fresh download.
            if (imagePathString.equals("no_image")) {
                isFirstShow = true;
                HttpURLConnection connection = null;
                try {
                    // An IOException here, including a malformed URL, returns null and leaves the
                    // placeholder row in place; insertApiResponse queues a new download only when
                    // the URL changes. decodeStream returns null for content it cannot decode,
                    // which is handled below.
                    final URL imageUrl = new URL(url);
                    connection = (HttpURLConnection) imageUrl.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    bitmapImage = BitmapFactory.decodeStream(connection.getInputStream());
                    if (bitmapImage != null) {
                        imagePathString = saveToInternalStorage(bitmapImage, context);
                    }
                } catch (IOException e) {
                    if (connection != null) {
                        try {
                            AbxLog.d("InAppMessageDAO getAndSaveImageInfo: httpconnection error, responsecode: " + connection.getResponseCode() + ", responseMessage: " + connection.getResponseMessage() + ", errorMessage: " + e.toString(), true);
                        } catch (IOException e2) {
                            AbxLog.d("InAppMessageDAO getAndSaveImageInfo IOException: " + e.getMessage(), true);
                        }
                    } else {
                        AbxLog.d("InAppMessageDAO getAndSaveImageInfo: url.openConnection error", true);
                    }
                    return null;
                }
                if (bitmapImage == null) {
                    AbxLog.d("InAppMessageDAO getAndSaveImageInfo: bitmapImage is null", true);
                    return null;
                }
                // A failed save also returns null without touching the row. On success, the row
                // gets the new file name and IsFirstShow = !isFirstView, so a background job marks
                // the image as downloaded but not yet shown.
                if (imagePathString == null) {
                    AbxLog.d("InAppMessageDAO getAndSaveImageInfo: bitmapImage is null", true);
                    return null;
                }
                //add imagePathString
                updateImage(campaignId, orientation, url, imagePathString, clickAction, !isFirstView);
            } else {
                // For a file that is already stored, a first view clears IsFirstShow before the
                // bitmap is read, while the returned map still reports the old flag.
                if (isFirstShow && isFirstView) {
                    updateImage(campaignId, orientation, url, imagePathString, clickAction, false);
                    bitmapImage = getImageBitmapFromInternalStorage(context, imagePathString);
                } else {
                    bitmapImage = getImageBitmapFromInternalStorage(context, imagePathString);
                }
            }
            // A stored file that can no longer be read makes the whole result null.
            if (bitmapImage == null) {
                return null;
            }
            map.put("imageBitmap", bitmapImage);
            map.put("imageURL", url);
            map.put("isDownLoaded", isFirstShow);
            map.put("clickAction", clickAction);
            return map;
        }
        AbxLog.d("InAppMessage No image with campaignId = " + campaignId + ", orientation = " + orientation, true);
        cursor.close();
        return null;
    }

    /**
     * Orders ids by descending priority, and equal priorities by descending LastUpdatedTime. For
     * example, A(priority 2, updated 100), B(5, 50) and C(5, 80) sort to C, B, A, the order in
     * which getInAppMessageFromTriggerEvent tries them.
     */
    public ArrayList<String> sortCampaignIdsByValue(HashMap<String, Pair<Long, Long>> campaignPriorities) {
        ArrayList<String> campaignIdKeySet = new ArrayList<>(campaignPriorities.keySet());
        Collections.sort(campaignIdKeySet, (lhsKey, rhsKey) -> {
            Pair<Long, Long> resultLhs = campaignPriorities.get(lhsKey);
            Pair<Long, Long> resultRhs = campaignPriorities.get(rhsKey);
            if (resultLhs == null || resultRhs == null) {
                AbxLog.e("sorMapByValue null value error", true);
                return 1;
            }

            if (resultLhs.first.equals(resultRhs.first)) {
                //자리 바꿔야 됐다면
                if (resultLhs.second < resultRhs.second) {
                    return 1;
                }
                return -1;
            }
            if (resultLhs.first < resultRhs.first) {
                return 1;
            }

            return -1;
        });

        return campaignIdKeySet;
    }

    /**
     * Writes the bitmap as PNG, a lossless format for which the quality argument has no effect,
     * under a random UUID name in imageDir, which getDir creates if needed. Returns only the file
     * name, which the Image table stores and the read and delete helpers resolve against the same
     * directory, or null on any exception.
     */
    public String saveToInternalStorage(Bitmap bitmapImage, Context context) {
        String name = UUID.randomUUID() + ".png";
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, name);

        try (FileOutputStream fos = new FileOutputStream(mypath)) {
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            AbxLog.d("saveToInternalStorage error : " + e.toString(), true);
            return null;
        }
        return name;
    }

    /**
     * Counterpart of getAndSaveImageInfo used when building a message: it does not download. The
     * map is returned even when the bitmap could not be read, for example while the row still
     * holds the 'no_image' placeholder. With isFirstView true it clears IsFirstShow, and the map
     * reports the value read beforehand.
     */
    public HashMap<String, Object> getImageInfo(String campaignId, String orientation, boolean isFirstView) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Bitmap bitmapImage = null;
        HashMap<String, Object> map = new HashMap<>();

        String clickActionQuery = "SELECT ImagePathString, ClickAction, Url, IsFirstShow FROM Image" +
                " WHERE CampaignId = ? " +
                "AND Orientation = ?";
        Cursor cursor = db.rawQuery(clickActionQuery, new String[]{campaignId, orientation});
        boolean isFirstShow;

        if (cursor.moveToNext()) {
            String imagePathString = cursor.getString(cursor.getColumnIndex("ImagePathString"));
            String clickAction = cursor.getString(cursor.getColumnIndex("ClickAction"));
            String url = cursor.getString(cursor.getColumnIndex("Url"));

            isFirstShow = cursor.getInt(cursor.getColumnIndex("IsFirstShow")) == 1;
            cursor.close();
            if (isFirstShow && isFirstView) {
                updateImage(campaignId, orientation, url, imagePathString, clickAction, false);
            }
            bitmapImage = getImageBitmapFromInternalStorage(context, imagePathString);
            if (bitmapImage == null) {
                AbxLog.d("InAppMessage getImageInfo : can not get image from internal storage",true);
            }

            map.put("imageBitmap", bitmapImage);
            map.put("imageURL", url);
            map.put("isDownLoaded", isFirstShow);
            map.put("clickAction", clickAction);
            return map;
        }
        AbxLog.d("InAppMessage No image with campaignId = " + campaignId + ", orientation = " + orientation, true);
        cursor.close();
        return null;
    }

    /**
     * Returns true only when a file was actually deleted. A null name makes the File constructor
     * throw NullPointerException, which is caught and reported as false.
     */
    public boolean deleteInternalStorageImage(Context context, String imageName) {
        boolean result = false;
        ContextWrapper cw = new ContextWrapper(context);
        try {
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File mypath = new File(directory, imageName);
            result = mypath.delete();
        } catch (NullPointerException e) {
        }
        return result;
    }

    /**
     * Resolves the name against imageDir and decodes the file. A missing file or a null name gives
     * null through the catch, and decodeStream itself returns null for data it cannot decode.
     */
    public Bitmap getImageBitmapFromInternalStorage(Context context, String imageName) {
        Bitmap bm;

        ContextWrapper cw = new ContextWrapper(context);
        try {
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File mypath = new File(directory, imageName);
            bm = BitmapFactory.decodeStream(new FileInputStream(mypath));
        } catch (Exception e) {
            AbxLog.d("getImageBitmapFromInternalStorage exception: " + e.toString(), true);
            bm = null;
        }

        return bm;
    }
}
