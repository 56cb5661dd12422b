/*
 * Declares the commands a state object must answer, so the controller can swap states without its
 * callers changing. Commands come in three shapes: those returning a Result report the outcome
 * directly, those taking a Completion report it through the callback instead of a return value,
 * and the rest return nothing and give no outcome at all. An implementation may answer a command
 * with nothing but an Error, as DisabledSdkApi does, so callers must check each Result rather than
 * assume the command took effect.
 */
package io.selvedex.sdk.facade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.UserProperty;
import io.selvedex.sdk.event.AnalyticsEvent;
import io.selvedex.sdk.store.DataEntry;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * What the SDK does in its current state: the controller runs every command through the state it
 * holds (initializing, active or disabled).
 */
public interface SdkApi {
    /**
     * Returns a Result rather than throwing, so a failed start is seen only by checking it.
     */
    Result<String> initialize(Context context, String appKey, String secretKey);

    void saveUserProperty(UserProperty userProperty);

    void saveUserPropertyWithoutEvent(UserProperty userProperty);

    void logEvent(AnalyticsEvent analyticsEvent);

    /** One event logged once per attribute object, as pages of a single event. */
    void onEventsReady(String eventName, List<JSONObject> eventData);

    void flushAllEvents(Completion<Result<Empty>> completion);

    void onResume(Activity activity);

    void onPause();

    void deeplink(Activity activity);

    void handleIntent(Intent intent);

    void putDataEntry(DataEntry dataEntry);

    /**
     * Reports success or failure synchronously in the returned Result rather than through a
     * callback.
     */
    Result<Empty> deleteUserData(String userId);

    Result<Empty> restartSDK(String userId);

    /**
     * idValue may be null; the history list, or an error, arrives only through the completion.
     */
    void fetchActionHistoryFromServer(@Nullable String idValue, ActionHistoryIdType idType, List<String> actionTypes,
                                      Completion<Result<List<ActionHistory>>> completion);

    void insertPushData(String pushData);

    void getActionHistory(int offset, int limit, List<String> actionTypes,
                          Completion<Result<List<ActionHistory>>> completion);

    void getAllActionHistory(List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion);

    void deleteActionHistory(@Nullable String idValue, String historyId, long timestamp,
                             Completion<Result<Empty>> completion);

    void deleteAllActionHistory(@Nullable String idValue, @Nullable ActionHistoryIdType idType,
                                Completion<Result<Empty>> completion);

    void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion);

    /**
     * Unlike clearSyncedActionHistoryInLocalDB, this takes no completion, so the caller learns
     * nothing about the outcome.
     */
    void clearAllActionHistoryInLocalDB();

    void fetchInAppMessage(Completion<Result<Empty>> completion);

    void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion);

    void openInAppMessage(String messageId, Completion<Result<Empty>> completion);

    void deleteAllInAppMessageDBContents();

    /**
     * Returns nothing; flushAllEvents is the variant that reports its outcome through a
     * completion.
     */
    void flush();
}
