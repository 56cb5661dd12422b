package io.selvedex.sdk.socket;

/**
 * Sends the queued event packages.
 */
public class UploadTask implements Runnable {
    private final EventQueueManager packageQueue;

    public UploadTask(EventQueueManager packageQueue) {
        this.packageQueue = packageQueue;
    }

    @Override
    public void run() {
        // The result of the send is ignored; nothing is retried or reported here.
        packageQueue.sendPackages(result -> {});
    }
}
