/*
 * Receives the deferred deep link response. On success, the response text is wrapped in a
 * DeeplinkNotifier and posted to the mainHandler of the MainThreadObservers singleton. On failure,
 * only the response code is logged.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.network.DeferredDeeplinkFetcher;
import io.selvedex.sdk.socket.DeeplinkNotifier;
import io.selvedex.sdk.socket.MainThreadObservers;

public class DeferredDeeplinkCallback implements DeferredDeeplinkFetcher.ResponseListener {

    public DeferredDeeplinkCallback(DeferredDeeplinkConfig config) {

    }

    @Override
    public void onSuccess(String responseMessage, int responseCode) {
        AbxLog.d("Terminated FirstOpen", true);
        AbxLog.i("API getDeferredDeeplink connectSuccess !! " + responseMessage, true);
        MainThreadObservers dispatcher = MainThreadObservers.SingletonHolder.instance;
        // Posting instead of calling directly moves delivery from the network callback's thread to
        // the thread of mainHandler.
        dispatcher.mainHandler.post(new DeeplinkNotifier(dispatcher, responseMessage));
    }

    @Override
    public void onFailure(int responseCode) {
        AbxLog.d("Terminated FirstOpen", true);
        AbxLog.w("API getDeferredDeeplink connectFail !! ", true);
        AbxLog.d("DeferredDeeplink responseCode : " + responseCode, true);
    }
}
