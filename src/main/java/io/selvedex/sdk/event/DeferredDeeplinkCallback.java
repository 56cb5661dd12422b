package io.selvedex.sdk.event;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.network.ApiClient;
import io.selvedex.sdk.socket.DeferredDeeplinkDispatcher;
import io.selvedex.sdk.socket.DeferredDeeplinkRunnable;

/**
 * Deferred-link response handler; the config argument is ignored.
 */
public class DeferredDeeplinkCallback implements ApiClient.ConnectListener {

    public DeferredDeeplinkCallback(DeferredDeeplinkConfig config) {

    }

    @Override
    public void onConnectSuccess(String responseMessage, int responseCode) {
        AbxLog.d("Terminated FirstOpen", true);
        AbxLog.i("API getDeferredDeeplink connectSuccess !! " + responseMessage, true);
        DeferredDeeplinkDispatcher dispatcher = DeferredDeeplinkDispatcher.SingletonHolder.INSTANCE;
        // Posted to the dispatcher's handler so the runnable runs on that handler's thread, not
        // the network callback thread.
        dispatcher.handler.post(new DeferredDeeplinkRunnable(dispatcher, responseMessage));
    }

    @Override
    public void onConnectFail(int responseCode) {
        AbxLog.d("Terminated FirstOpen", true);
        AbxLog.w("API getDeferredDeeplink connectFail !! ", true);
        // Failure is only logged; nothing is dispatched.
        AbxLog.d("DeferredDeeplink responseCode : " + responseCode, true);
    }
}
