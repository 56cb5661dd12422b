/*
 * Sends one queue of events to the server. send first checks for a network connection and the GDPR
 * forget state. It then builds the common session info, serializes each event into a JSON array,
 * wraps both in an EventBatch, encodes the batch and hands it to DeferredDeeplinkFetcher. On
 * success, the listener records the queue's package id and completes the callback; on failure, it
 * returns the queue through onSendFailed. The callback must be a PackageSendCallback, because
 * every path casts it.
 */
package io.selvedex.sdk.socket;

import android.content.Context;

import io.selvedex.sdk.collector.DeviceStateCollector;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.domain.model.CommonInfo;
import io.selvedex.sdk.domain.model.EventBatch;
import io.selvedex.sdk.domain.model.SdkEventRecord;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.builder.SessionBuilder;
import io.selvedex.sdk.helper.DateParser;
import io.selvedex.sdk.network.DeferredDeeplinkFetcher;
import io.selvedex.sdk.network.DeferredDeeplinkResolver;
import io.selvedex.sdk.event.EventQueue;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkEventSender implements PackageSender {

    public DataRegistry preferences;
    public Context context;
    public DeviceStateCollector deviceInfo;

    public NetworkEventSender(DataRegistry preferences, Context context, DeviceStateCollector deviceInfo) {
        this.preferences = preferences;
        this.context = context;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void send(final EventQueue queue, final PackageSenderCallback callback) {

        // A null queue or event list is only logged, and the callback is never invoked for it.
        if (queue != null && queue.events != null) {
            // Both early exits report the queue as failed and return before any payload is built.
            if (!DateParser.isNetworkConnected(context)) {
                AbxLog.e("Fail to sending event. You are not connected to the network.", true);
                ((PackageSendCallback) callback).onSendFailed(queue);
                return;
            }

            if (DateParser.handleGdprForget(preferences, () -> {
            })) {
                AbxLog.d("GdprForgetMe is true", true);
                ((PackageSendCallback) callback).onSendFailed(queue);
                return;
            }

            CommonInfo commonInfo = new SessionBuilder(preferences, context, deviceInfo).build();

            Iterator<SdkEventRecord> iterator = queue.events.iterator();
            final JSONArray jsonArray = new JSONArray();

            while (iterator.hasNext()) {
                final SdkEventRecord event = iterator.next();
                // Null entries and events whose JSON fails are left out of the batch. The queue
                // itself is unchanged, so a success still marks the whole queue as sent.
                if (event != null) {
                    try {
                        jsonArray.put(event.getJson());
                    } catch (JSONException e) {
                        AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                    }
                }
            }

            // If serializing the common info fails, commonData stays null and the batch is sent
            // without it.
            JSONObject commonData = null;
            try {
                commonData = commonInfo.getJson();
            } catch (JSONException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }

            EventBatch eventPackage = new EventBatch(commonData, jsonArray, commonInfo.id);

            DeferredDeeplinkFetcher fetcher = new DeferredDeeplinkFetcher(new DeferredDeeplinkFetcher.ResponseListener() {
                /* 서버에 이벤트 전송 완료 이후의 동작 */
                @Override
                public void onSuccess(String responseString, int responseCode) {
                    PackageSenderCallback copy = callback;
                    EventQueue queueCopy = queue;
                    PackageSendCallback packageCallback = ((PackageSendCallback) copy);
                    // The package id is recorded before completion.handle runs, so the completion
                    // handler already sees it in packageIds.
                    packageCallback.packageQueue.packageIds.add(queueCopy.packageId);
                    packageCallback.completion.handle(Success.empty());

                    AbxLog.d("Sending event is complete. responseCode : " + responseCode + ", responseString : " + responseString, true);
                }

                /* 네트워크에 문제 발생시 등의 문제로 전송 실패시 */
                @Override
                public void onFailure(int responseCode) {
                    PackageSenderCallback copy = callback;
                    EventQueue queueCopy = queue;
                    PackageSendCallback packageCallback = ((PackageSendCallback) copy);
                    packageCallback.onSendFailed(queueCopy);
                    AbxLog.d("Sending event is failed. responseCode : " + responseCode, true);
                }
            });

            // The pretty-printing for the log runs first. A JSONException from it or from encoding
            // means no request is made and neither listener method runs, so the callback hears
            // nothing.
            try {
                AbxLog.d(eventPackage.getJson().toString(4), true);
                String encodedPayload = new DeferredDeeplinkResolver(preferences, context).encode(eventPackage);
                fetcher.request(encodedPayload);

            } catch (JSONException e) {
                AbxLog.e("updateServer >> JSONException: " + e.toString(), true);
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }

        } else {
            AbxLog.d("Invalid eventPackage!", true);
        }
    }
}
