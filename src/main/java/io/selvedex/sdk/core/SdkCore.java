package io.selvedex.sdk.core;

import android.app.Activity;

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
 * The SDK's working core: events, remote config, GDPR, in-app messages, action history and the
 * device's connection. The SDK's states hand their work to it.
 */
public interface SdkCore {
    void setCurrentActivity(Activity activity);

    void clearCurrentActivity(Activity activity);

    void log(String message);

    void logEvent(AnalyticsEvent analyticsEvent);

    void logEventBatch(String eventName, List<JSONObject> eventData);

    Boolean isEventAllowed(UserProperty userProperty);

    /**
     * flushEventBufferNow takes no completion, so its caller learns nothing of the outcome.
     */
    void flushEventBuffer(Completion<Result<Empty>> completion);

    void flushEventBufferNow();

    void sendPendingEvents();

    void shutdown();

    void syncAppConfig();

    void syncGdprSettings();

    void saveLocalSettings();

    void registerNetworkCallback();

    void requestDfnId();

    void startPingBeacon(String dfnId);

    void requestInAppMessages(Completion<Result<Empty>> completion);

    void getInAppMessages(Completion<Result<List<DfnInAppMessage>>> completion);

    void openInAppMessage(String messageId, Completion<Result<Empty>> completion);

    void showInAppMessage(String eventName);

    void dismissInAppMessage(Activity activity);

    void resetFrequencyCap();

    void clearInAppData();

    void receivePushNotification(String pushData);

    /**
     * idValue may be null; idType says which kind of id it is.
     */
    void fetchActionHistory(@Nullable String idValue, ActionHistoryIdType idType, List<String> actionTypes,
                            Completion<Result<List<ActionHistory>>> completion);

    void getActionHistoryPage(int offset, int limit, List<String> actionTypes,
                              Completion<Result<List<ActionHistory>>> completion);

    void getActionHistoryByIds(List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion);

    /**
     * idValue may be null here.
     */
    void deleteActionHistory(@Nullable String idValue, String historyId, long timestamp,
                             Completion<Result<Empty>> completion);

    /**
     * Both idValue and idType may be null here.
     */
    void deleteAllActionHistory(@Nullable String idValue, @Nullable ActionHistoryIdType idType,
                                Completion<Result<Empty>> completion);

    void getLocalActionHistory(Completion<Result<Empty>> completion);

    void clearActionHistory();

    /**
     * These two hand their result back to the caller instead of through a completion.
     */
    Result<Empty> deleteUserData(String userId);

    Result<Empty> restartSdk(String userId);
}
