/*
 * Runnable that pulls the "deeplink" field out of a JSON payload and passes it to each observer in
 * the MainThreadObservers list, in list order, on whichever thread runs it.
 */
package io.selvedex.sdk.socket;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class DeeplinkNotifier implements Runnable {
    public final MainThreadObservers observers;
    public final String payload;

    public DeeplinkNotifier(MainThreadObservers observers, String payload) {
        this.observers = observers;
        this.payload = payload;
    }

    @Override
    public void run() {
        String deeplink = payload;
        try {
            JSONObject payloadJson = new JSONObject(deeplink);
            // A missing, JSON-null or empty field becomes null for observers. Other values are
            // turned into strings, so the number 5 arrives as "5".
            if (payloadJson.isNull("deeplink")
                    || CommonUtils.isNullOrEmpty(payloadJson.optString("deeplink"))) {
                deeplink = null;
            } else {
                deeplink = String.valueOf(payloadJson.get("deeplink"));
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            // Observers are still called when the payload fails to parse, but they receive this
            // error text instead of a link.
            deeplink = "JsonException error : " + e.getMessage();
        }

        for (IObserver<String> observer : observers.observers) {
            observer.update(deeplink);
        }
    }
}
