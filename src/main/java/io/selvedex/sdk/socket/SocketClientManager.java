/*
 * Manages the socket connection and the repeating ping that follows it. connect() checks the
 * SDK-disabled state, then sends a request built from the stored address and getIgawId(). The
 * SocketClient callback starts a Timer of PingTasks on success and cancels it on failure.
 * pingTimer is the shared state, guarded by this instance's monitor in stop() and onSuccess(), and
 * the manager registers with ListenerRegistry so a global stop also cancels pings.
 */
package io.selvedex.sdk.socket;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.store.DataKey;
import io.selvedex.sdk.helper.DateParser;
import io.selvedex.sdk.helper.PayloadEncoder;
import io.selvedex.sdk.network.SocketClient;
import io.selvedex.sdk.network.SocketRequest;
import io.selvedex.sdk.dataregistry.DataRegistry;

import java.util.Timer;

import javax.annotation.Nullable;

public class SocketClientManager implements Stoppable {
    public DataRegistry storage;

    public SocketClient client;

    @Override
    public synchronized void stop() {
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
    }

    @Nullable
    public Timer pingTimer;

    public SocketClientManager(DataRegistry storage) {
        this.storage = storage;
        ListenerRegistry.getInstance().addListener(this);
        client = new SocketClient(storage, new SocketClient.Callback() {
            // On a successful connect, keep pinging at the configured period
            @Override
            public void onSuccess() {
                // The default address and a 300-second period are used when the config keys are
                // missing.
                String pingUrl = storage.getString(DataKey.STRING_S3_CONFIG_SK_IP_PORT, "12700000000104200");
                int pingPeriod = storage.getInt(DataKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, 300);
                synchronized (SocketClientManager.this) {
                    // An existing timer is cancelled, so a second success replaces the pings of the
                    // first instead of adding to them.
                    if (pingTimer != null) {
                        pingTimer.cancel();
                    }
                    pingTimer = new Timer();
                    // Converts seconds to milliseconds: the default of 300 gives 300000 ms, used
                    // both as the first delay and as the period, so the first ping comes one full
                    // period after connecting.
                    long periodMillis = pingPeriod * 1000;
                    pingTimer.schedule(new PingTask(SocketClientManager.this, pingUrl), periodMillis, periodMillis);
                    AbxLog.d("SKB:: Connect success, ping period " + pingPeriod + "s, start repeat!", true);
                }
            }

            @Override
            public void onFail() {
                AbxLog.d("SKB:: Connect fail! Cancel repeat!", true);
                SocketClientManager.this.stop();
            }
        });
    }

    /**
     * Chooses the id sent with requests by ping version. Version 0 sends the stored igaw id.
     * Version 1 sends a composite built from the GAID and a fixed encoded payload, or null when no
     * GAID is stored. Any other value, including an unset -1, yields null.
     */
    public final String getIgawId() {
        String igawId = storage.getString(DataKey.STRING_IGAW_ID, null);
        String gaid = storage.getString(DataKey.STRING_GAID, null);
        int pingVersion = storage.getInt(DataKey.INT_S3_CONFIG_SK_PING_VERSION, -1);

        switch (pingVersion) {
            case 0:
                return igawId;
            case 1:
                return gaid == null
                        ? null
                        : "0001" + gaid + "0036" + PayloadEncoder.encode("\"os\":\"0\",\"ccode\":\"C03000\"");
            default:
                return null;
        }
    }

    public void connect() {
        // When the check reports the SDK disabled, no request is sent and any running ping timer
        // is left as it is.
        if (DateParser.checkSdkDisabled(storage, () -> {
        })) {
            AbxLog.d("SKB:: Cannot connect due to gdpr setting || DRState. Cancel repeat.", true);
            return;
        }

        AbxLog.d("SKB:: Wifi is connected!", true);
        String pingUrl = storage.getString(DataKey.STRING_S3_CONFIG_SK_IP_PORT, "12700000000104200");
        SocketRequest connectRequest = new SocketRequest(pingUrl, getIgawId());
        // Only the send happens here; pings start later, from the callback's onSuccess.
        client.sendRequest(connectRequest);
    }
}
