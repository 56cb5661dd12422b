/*
 * Serves the SDK API while the SDK is still initializing: only initialize does real work, and
 * every other call does nothing, throws NotSupportedException, or returns or reports an Error
 * result. initialize relies on the components handed to the constructor. It stores the context,
 * checks and saves the keys through validateKeys, saves local settings and registers a network
 * callback. It then stops if the data registry marks the SDK disabled, and otherwise flushes and
 * starts the device-info and event collectors, gathering their outcome in one shared flag.
 */
package io.selvedex.sdk.facade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.event.AnalyticsEvent;
import io.selvedex.sdk.collector.DeviceInfoCollector;
import io.selvedex.sdk.collector.EventBase;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentLocator;
import io.selvedex.sdk.component.SdkComponents;
import io.selvedex.sdk.core.SdkCore;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.domain.model.UserProperty;
import io.selvedex.sdk.exception.NotSupportedException;
import io.selvedex.sdk.functional.Mapper;
import io.selvedex.sdk.helper.DateParser;
import io.selvedex.sdk.socket.ObservableSource;
import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.store.DataKey;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Each method below that needs a running SDK either rejects the call or ignores it, so callers
 * must check the Result or expect an exception.
 */
public class InitializingState implements SdkApi {
    /**
     * Each use casts this to ComponentLocator, so a different SdkComponents implementation would
     * fail with ClassCastException.
     */
    public SdkComponents components;
    /**
     * Used only by initialize, to save settings, register the network callback and supply the GDPR
     * sync callback for the disabled check.
     */
    public SdkCore manager;

    public InitializingState(SdkComponents components, SdkCore sdkManager) {
        this.components = components;
        this.manager = sdkManager;
        // With null components the constructor skips initialization, and initialize later detects
        // the null and returns an Error instead of throwing.
        if(components != null) {
            ((ComponentLocator) components).initialize();
        }
    }

    @Override
    public Result<String> initialize(Context context, String appKey, String secretKey) {
        AbxLog.d("Trying to initialize Selvedex Remastered SDK", true);
        AbxLog.d("SDK Version :: 2.3.1.2", true);


        // 시작하기 전 start controller가 컴포넌트를 준비해 두어야 함
        // 없다면 바로 오류 반환
        if (components == null) {
            // Returned before the context or any key is stored, so a failed call leaves no state
            // behind.
            return Error.of("InitializngABXContext.initialize is called before startcontroller");
        }

        ((ComponentLocator) components).context = context;

        // 정상적이라면 appKey와 secretKey 유효성 검증
        if (!validateKeys(appKey, secretKey)) {
            return Error.of("Error occurred while processing appKey / secretKey.");
        }
        // Reached only after both keys passed validation and were written to the data registry.
        manager.saveLocalSettings();
        manager.registerNetworkCallback();

        // If no DataRegistry is available, the empty result falls through to orElse(FALSE), so the
        // SDK is treated as enabled. DateParser.checkSdkDisabled receives
        // manager::syncGdprSettings as a callback.
        boolean disabled = ObservableSource.toResult(components::getDataRegistry)
                .map((Mapper<DataRegistry, Boolean>) dr -> DateParser.checkSdkDisabled(dr, manager::syncGdprSettings))
                .orElse(Boolean.FALSE);

        if (disabled) {
            return Error.of("Selvedex Disabled");
        }


        try {
            // Starts true and is shared with every InitCallback. It is read right after the handle
            // loop returns, so only outcomes set during handle affect the result.
            AtomicBoolean result = new AtomicBoolean(true);
            ArrayList<EventBase> eventCollectors = new ArrayList<>();
            // The device-info collector is added first, so it is flushed and handled before the
            // event collector.
            eventCollectors.add(((ComponentLocator) components).deviceInfoCollector.get());
            eventCollectors.add(((ComponentLocator) components).getEventCollector());

            // Every collector is flushed in this loop before any collector is handled in the next
            // one.
            for (EventBase eventBase : eventCollectors) {
                eventBase.flush();
            }

            // 각 provider의 초기화 결과를 result에 모음
            for (EventBase eventBase : eventCollectors) {
                // Each callback gets this state, its own collector and the shared flag.
                eventBase.handle(new InitCallback(this, eventBase, result));
            }

            // A false flag after both collectors ran is reported with the same message as a
            // component build failure.
            if(!result.get()) {
                return Error.of("Error occurred while initializing data providers");
            }

        } catch (SdkComponents.InitException e) {
            // Covers an InitException raised while getting either collector or during flush or
            // handle, and turns it into an Error result.
            AbxLog.e("컴포넌트를 만들지 못했습니다.", true);
            return Error.of("Error occurred while initializing data providers");
        }

        return Success.of("Result of initializing Selvedex SDK : Success");

    }

    /**
     * Both keys must be non-empty strings of exactly 22 characters. For example, a 21-character
     * appKey fails the first check, secretKey is never examined, and nothing is written. Only when
     * both pass are they stored, and true is returned even if no registry exists to store them.
     */
    public final boolean validateKeys(String appKey, String secretKey) {
        if (CommonUtils.isNullOrEmpty(appKey) || appKey.length() != 22) {
            AbxLog.e("AppKey가 길이 22의 문자열이 아닙니다.", true);
            return false;
        }

        if (CommonUtils.isNullOrEmpty(secretKey) || secretKey.length() != 22) {
            AbxLog.e("SecretKey가 길이 22의 문자열이 아닙니다.", true);
            return false;
        }

        AbxLog.d("Both AppKey and SecretKey are valid", true);

        // Writing happens after both checks, so a rejected pair never overwrites keys already in
        // the registry.
        ObservableSource.toResult(components::getDataRegistry)
                .ifPresent(registry -> {
                    registry.putEntry(new DataEntry(DataKey.STRING_APPKEY, appKey, 5, "Initializing", false));
                    registry.putEntry(new DataEntry(DataKey.STRING_SECRETKEY, secretKey, 5, "Initializing", false));
                    // Saved once after both entries are put, so the two keys are persisted
                    // together.
                    registry.save();
                });

        return true;
    }

    @Override
    public void onPause() {
        // Lifecycle and intent callbacks are not accepted in this state and fail loudly rather
        // than being queued.
        throw new NotSupportedException();
    }

    @Override
    public void onResume(Activity activity) {
        throw new NotSupportedException();
    }

    /**
     * Event delivery, user properties, flush and logEvent are silently dropped here, without an
     * error or an exception.
     */
    @Override
    public void onEventsReady(String eventCategoryPlayHistoryRatio, List<JSONObject> historyRatioList) {}

    @Override
    public void saveUserProperty(UserProperty action) {}

    public void setUserId(String userId) {
        throw new NotSupportedException();
    }

    public Boolean isAvailable(UserProperty userProperty) {
        return null;
    }

    @Override
    public void flush() {}

    @Override
    public void logEvent(AnalyticsEvent analyticsEvent) {}

    @Override
    public void handleIntent(Intent intent) {
        throw new NotSupportedException();
    }

    @Override
    public void putDataEntry(DataEntry e) {
        throw new NotSupportedException();
    }

    @Override
    public Result<Empty> restartSDK(String from) {
        // Returns an Error naming this state and the command, with no side effects.
        return Error.of(String.format(
                "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "InitializingABXContext",
                "restartSDK"
        ));
    }

    @Override
    public Result<Empty> deleteUserData(String packageName) {
        // Same rejection pattern as restartSDK: no data is deleted in this state.
        return Error.of(String.format(
                "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "InitializingABXContext",
                "deleteUserData"
        ));
    }

    @Override
    public void fetchActionHistoryFromServer(@Nullable String actionName, ActionHistoryIdType type, List<String> projection, Completion<Result<List<ActionHistory>>> callback) {
        // The callback receives an Error naming this state and the command synchronously, on the
        // caller's thread.
        callback.handle(Error.of(String.format(
                "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "InitializingABXContext",
                "fetchActionHistoryFromServer"
        )));
        throw new NotSupportedException();
    }



    @Override
    public void getActionHistory(int page, int pageSize, List<String> projection, Completion<Result<List<ActionHistory>>> callback) {
        // Same rejection as fetchActionHistoryFromServer; page and pageSize are not read.
        callback.handle(Error.of(String.format(
                "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "InitializingABXContext",
                "getActionHistory"
        )));
        throw new NotSupportedException();
    }

    @Override
    public void getAllActionHistory(List<String> projection, Completion<Result<List<ActionHistory>>> callback) {
        callback.handle(Error.of(String.format(
                "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "InitializingABXContext",
                "getAllActionHistory"
        )));
        throw new NotSupportedException();
    }

    @Override
    public void deleteActionHistory(@Nullable String actionName, String actionType, long occuredAt, Completion<Result<Empty>> callback) {
        callback.handle(Error.of(String.format(
                "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "InitializingABXContext",
                "deleteActionHistory"
        )));
        throw new NotSupportedException();
    }

    @Override
    public void deleteAllActionHistory(@Nullable String actionName, @Nullable ActionHistoryIdType type, Completion<Result<Empty>> callback) {
        callback.handle(Error.of(String.format(
                "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "InitializingABXContext",
                "deleteAllActionHistory"
        )));
        throw new NotSupportedException();
    }

    /**
     * These are not SdkApi overrides, and each one throws unconditionally.
     */
    public void start() {
        throw new NotSupportedException();
    }

    public void stop() {
        throw new NotSupportedException();
    }

    public void pause() {
        throw new NotSupportedException();
    }

    @Override
    public void flushAllEvents(Completion<Result<Empty>> callback) {
        // No queued events are sent; the callback receives an Error naming this state and the
        // command.
        callback.handle(Error.of(String.format(
                "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "InitializingABXContext",
                "flushAllEvents"
        )));
        throw new NotSupportedException();
    }

    @Override
    public void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> callback) {
        callback.handle(Error.of(String.format(
                "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "InitializingABXContext",
                "clearSyncedActionHistoryInLocalDB"
        )));
        throw new NotSupportedException();
    }

    @Override
    public void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> callback) {
        // In-app message commands reject the same way as the action history commands above.
        callback.handle(Error.of(String.format(
                "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "InitializingABXContext",
                "getAllInAppMessage"
        )));
        throw new NotSupportedException();
    }

    @Override
    public void fetchInAppMessage(Completion<Result<Empty>> callback) {
        callback.handle(Error.of(String.format(
                "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "InitializingABXContext",
                "fetchInAppMessage"
        )));
        throw new NotSupportedException();
    }

    @Override
    public void openInAppMessage(String messageId, Completion<Result<Empty>> callback) {
        callback.handle(Error.of(String.format(
                "현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
                "InitializingABXContext",
                "openInAppMessage"
        )));
        throw new NotSupportedException();
    }

    /**
     * Dropped like saveUserProperty, with nothing stored.
     */
    @Override
    public void saveUserPropertyWithoutEvent(UserProperty userProperty) {}

    @Override
    public void deeplink(Activity activity) {
        // Deep links, push data and local database clearing all throw here instead of returning an
        // Error result.
        throw new NotSupportedException();
    }

    @Override
    public void insertPushData(String pushData) {
        throw new NotSupportedException();
    }

    @Override
    public void clearAllActionHistoryInLocalDB() {
        throw new NotSupportedException();
    }

    @Override
    public void deleteAllInAppMessageDBContents() {
        throw new NotSupportedException();
    }
}
