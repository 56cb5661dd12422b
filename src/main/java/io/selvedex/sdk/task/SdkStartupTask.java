package io.selvedex.sdk.task;

import io.selvedex.sdk.core.SdkCore;
import io.selvedex.sdk.socket.UploadScheduler;

/**
 * What the SDK does once it is active: fetch the remote config, send the events kept from before,
 * and start the upload timer.
 */
public class SdkStartupTask implements Runnable {
    private final SdkCore core;

    public SdkStartupTask(SdkCore core) {
        this.core = core;
    }

    @Override
    public void run() {
        // Runs in this order on the calling thread; the timer starts only after both calls return.
        core.syncAppConfig();
        core.sendPendingEvents();
        UploadScheduler.instance().startTimer();
    }
}
