package io.selvedex.sdk.facade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.UserProperty;
import io.selvedex.sdk.event.AnalyticsEvent;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Public surface of the SDK. Implementations can be swapped, for example for DisabledSdkApi. Calls
 * that use a Completion report their outcome through it, not a return value. Implementations
 * should always call the completion so callers do not wait forever.
 */
public interface SdkApi {
    void setUserProperty(UserProperty userProperty);

    void endSession();

    void syncUserProperties(Completion<Result<Empty>> completion);

    void onActivityPaused(Activity activity);

    /**
     * Returns its outcome directly, unlike the Completion-based calls. This call is also expected
     * to work while the SDK is disabled.
     */
    Result<Empty> deleteUserData(String appKey);

    /**
     * Boxed Boolean, so an implementation may return null, as DisabledSdkApi does.
     */
    Boolean checkUserProperty(UserProperty nextUserProperty);

    void disableSdk(String reason);

    /**
     * Like deleteUserData, this must still work when the SDK is disabled.
     */
    Result<Empty> restartSdk(String appKey);

    void startSession();

    void logEvent(AnalyticsEvent analyticsEvent);

    void logout(Completion<Result<Empty>> completion);

    void logEvents(String eventName, List<JSONObject> eventData);

    void onActivityResumed(Activity activity);

    void resetSession();

    void clearUserProperties(Completion<Result<Empty>> completion);

    void handleIntent(Intent intent);

    void putDataEntry(DataEntry dataEntry);

    Result<String> initialize(Context context, String customAdvertisingId, String shortUid);

    /**
     * cursorId may be null.
     */
    void fetchActionHistory(@Nullable String cursorId, ActionHistoryIdType idType, List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion);

    void fetchActionHistoryPage(int pageLimit, int limit, List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion);

    void fetchAllActionHistory(List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion);

    void trackAdCampaign(@Nullable String adPlatform, String adCampaignId, long value, Completion<Result<Empty>> completion);

    /**
     * eventName and idType may each be null.
     */
    void deleteActionHistory(@Nullable String eventName, @Nullable ActionHistoryIdType idType, Completion<Result<Empty>> completion);

    void flushEvents();

    void fetchInAppMessages(Completion<Result<List<DfnInAppMessage>>> completion);

    void login(String userId, Completion<Result<Empty>> completion);
}
