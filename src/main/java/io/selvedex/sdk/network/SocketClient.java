package io.selvedex.sdk.network;

import io.selvedex.sdk.dataregistry.DataRegistry;

/**
 * Sends a beacon ping on a thread of its own and says whether it got through.
 */
public class SocketClient {
    public interface Callback {
        void onSuccess();

        void onFail();
    }

    public final DataRegistry storage;
    public final Callback callback;

    public SocketClient(DataRegistry storage, Callback callback) {
        this.storage = storage;
        this.callback = callback;
    }

    /**
     * The callback runs on the ping thread. Only 200 and 201 count as success; -1 and every other
     * code count as failure.
     */
    public void sendRequest(SocketRequest request) {
        new Thread(() -> {
            request.send();
            if (request.responseCode == 200 || request.responseCode == 201) callback.onSuccess();
            else callback.onFail();
        }, "selvedex-ping").start();
    }
}
