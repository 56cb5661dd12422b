/*
 * Implements SdkApi for the state in which the SDK is switched off. The constructor logs the
 * reason once, and from then on most commands only log a warning that a method of the disabled SDK
 * was called. Every command that takes a completion hands it an Error result carrying that same
 * message, synchronously, before the method returns, so a waiting caller always gets an answer.
 * Only deleteUserData and restartSDK do real work, by passing the app key to the SdkCore given at
 * construction and returning its Result.
 */
package io.selvedex.sdk.facade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.SdkCore;
import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.UserProperty;
import io.selvedex.sdk.event.AnalyticsEvent;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class DisabledSdkApi implements SdkApi {

    /**
     * Held so that deleteUserData and restartSDK can still reach the core while disabled; it is
     * final, so it is fixed by the constructor.
     */
    public final SdkCore sdkCore;

    /**
     * The message is the disabling reason; it is only written to the debug log and not kept, so
     * later calls cannot report it.
     */
    public DisabledSdkApi(String message, SdkCore sdkCore) {
        AbxLog.d("ABX SDK가 Disabled 되었습니다. 이유는 = " + message, true);
        this.sdkCore = sdkCore;
    }

    @Override
    public Result<String> initialize(Context context, String customAdvertisingId, String shortUid) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
        return Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다.");
    }

    @Override
    public void saveUserProperty(UserProperty userProperty) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    public void endSession() {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    /**
     * Logs before invoking the callback, while the other completion methods here invoke the
     * completion first; either way it runs on the caller's thread.
     */
    public void syncUserProperties(Completion<Result<Empty>> callback){
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
        callback.handle(Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
    }

    @Override
    public void onPause() {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public Result<Empty> deleteUserData(String appKey) {
        AbxLog.d("Delete user data api called!", true);
        return sdkCore.deleteUserData(appKey);
    }

    /**
     * Returns null rather than true or false, so a caller that unboxes the result to boolean gets
     * a NullPointerException and must treat null as no answer.
     */
    public Boolean checkUserProperty(UserProperty nextUserProperty) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
        return null;
    }

    /**
     * The SDK is already disabled, so this reason is ignored; the constructor's message stays the
     * only reason logged.
     */
    public void disableSdk(String reason) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    public void startSession() {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void logEvent(AnalyticsEvent analyticsEvent) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    /**
     * The completion runs before the warning, so a null completion throws NullPointerException and
     * nothing is logged.
     */
    public void logout(Completion<Result<Empty>> completion) {
        completion.handle(Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void onEventsReady(String eventName, List<JSONObject> eventData) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void onResume(Activity activity) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    public void resetSession() {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    public void clearUserProperties(Completion<Result<Empty>> completion) {
        completion.handle(Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void handleIntent(Intent intent) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void putDataEntry(DataEntry dataEntry) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public Result<Empty> restartSDK(String appKey) {
        AbxLog.d("Restart SDK api called!", true);
        return sdkCore.restartSdk(appKey);
    }

    @Override
    public void fetchActionHistoryFromServer(@Nullable String cursorId, ActionHistoryIdType idType, List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion) {
        completion.handle(Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void getActionHistory(int pageLimit, int limit, List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion) {
        completion.handle(Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void getAllActionHistory(List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion) {
        completion.handle(Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    /**
     * value is not read, so no amount is recorded for the campaign.
     */
    public void trackAdCampaign(@Nullable String adPlatform, String adCampaignId, long value, Completion<Result<Empty>> completion) {
        completion.handle(Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void deleteAllActionHistory(@Nullable String eventName, @Nullable ActionHistoryIdType idType, Completion<Result<Empty>> completion) {
        completion.handle(Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void flush() {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion) {
        completion.handle(Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    public void login(String userId, Completion<Result<Empty>> completion) {
        completion.handle(Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void saveUserPropertyWithoutEvent(UserProperty userProperty) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void flushAllEvents(Completion<Result<Empty>> completion) {
        completion.handle(Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void deeplink(Activity activity) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void insertPushData(String pushData) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void deleteActionHistory(@Nullable String idValue, String historyId, long timestamp, Completion<Result<Empty>> completion) {
        completion.handle(Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion) {
        completion.handle(Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void clearAllActionHistoryInLocalDB() {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void fetchInAppMessage(Completion<Result<Empty>> completion) {
        completion.handle(Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void openInAppMessage(String messageId, Completion<Result<Empty>> completion) {
        completion.handle(Error.of("Disabled된 ABX SDK의 Method가 호출되었습니다."));
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void deleteAllInAppMessageDBContents() {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }
}
