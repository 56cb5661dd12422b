/*
 * Timer task that sends one ping to the configured address on each run, carrying the id from
 * SocketClientManager.getIgawId(). Response codes 200 and 201 let the repeat continue; any other
 * code stops the manager, which cancels the timer running this task.
 */
package io.selvedex.sdk.socket;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.network.SocketRequest;

import java.util.TimerTask;

public class PingTask extends TimerTask {

    public final String url;
    public final SocketClientManager manager;

    public PingTask(SocketClientManager manager, String url) {
        super();
        this.manager = manager;
        this.url = url;
    }

    @Override
    public void run() {
        // The id is fetched on every run, so a changed ping version or GAID in storage takes
        // effect at the next ping.
        SocketRequest pingRequest = new SocketRequest(url, manager.getIgawId());
        pingRequest.send();

        switch (pingRequest.responseCode) {
            case 200:
                AbxLog.d("SKB:: Sending igaw_id is complete.", true);
                break;
            case 201:
                AbxLog.d("SKB:: Sending igaw_id is skipped.", true);
                break;
            default:
                AbxLog.d("SKB:: Sending igaw_id is failed.", true);
                // Stop pinging
                manager.stop();
        }
    }
}
