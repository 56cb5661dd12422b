package io.selvedex.sdk.task;

import io.selvedex.sdk.core.SdkCore;

/**
 * Sends what is buffered now, with the device state it was collected with.
 */
public class DeviceInfoUploader {
    private final SdkCore core;

    public DeviceInfoUploader(SdkCore core) {
        this.core = core;
    }

    public void upload() {
        // Only hands the work to the core; nothing is collected here.
        core.flushEventBufferNow();
    }
}
