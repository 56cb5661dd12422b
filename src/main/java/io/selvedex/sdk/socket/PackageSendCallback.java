/*
 * On a failed send, puts the event package back into the manager's queue for a later attempt and
 * reports a network error to the caller's completion.
 */
package io.selvedex.sdk.socket;

import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.event.EventQueue;

public class PackageSendCallback implements PackageSender.PackageSenderCallback {
    public final EventQueueManager packageQueue;
    public final Completion completion;

    public PackageSendCallback(EventQueueManager packageQueue, Completion completion) {
        this.packageQueue = packageQueue;
        this.completion = completion;
    }

    public void onSendFailed(EventQueue eventQueue) {
        // The package is requeued only if its id is not in the manager's id set.
        packageQueue.addPackage(eventQueue);

        completion.handle(Error.of("network connection error"));
    }
}
