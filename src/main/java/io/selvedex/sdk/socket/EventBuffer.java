package io.selvedex.sdk.socket;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.collector.EventNames;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.SdkEventRecord;
import io.selvedex.sdk.event.EventQueue;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Event Buffer
 */
public class EventBuffer implements IObserver<Void> {
    /**
     * Queue to event package
     */
    public EventQueueManager packageQueue;

    /**
     * Buffer to save event
     */
    public Queue<SdkEventRecord> eventBuffer;

    /**
     * Event type that triggers report
     */
    public EventNames config;

    /**
     * Registering with the scheduler singleton means each buffer created here is flushed on every
     * timer tick and stays referenced by the scheduler.
     */
    public EventBuffer(EventQueueManager packageQueue, EventNames config) {
        this.packageQueue = packageQueue;
        this.config = config;

        // Create member object for buffer
        eventBuffer = new ConcurrentLinkedQueue<>();

        UploadScheduler.instance().addObserver(this);
    }

    /**
     * Add event to buffer
     */
    public synchronized void addEvent(SdkEventRecord event) {
        // A full buffer is packaged before the new event is added, so the new event starts the
        // next package.
        if (eventBuffer == null) {
            eventBuffer = new ConcurrentLinkedQueue<>();
        } else {
            packageIfFull();
        }

        eventBuffer.add(event);

        // Names listed in config are flushed and sent at once. Other events wait until the buffer
        // holds 10, and are sent once enough packages are queued.
        if (config.names.contains(event.eventName)) {
            flush(result -> {});
        } else {
            packageIfFull();
            uploadIfReady();
        }
    }

    public void sendEvents(Completion<Result<Empty>> completion) {
        flush(completion);
    }

    /**
     * Packages what is buffered and persists the queue without sending anything.
     */
    public void flushBuffer() {
        if (eventBuffer == null) {
            eventBuffer = new ConcurrentLinkedQueue<>();
        }
        if (eventBuffer.size() > 0) {
            // If the queue has an event, create an EventPackage and add it to the queue
            packageQueue.addPackage(new EventQueue(eventBuffer));

            // and reset buffer
            eventBuffer = new ConcurrentLinkedQueue<>();
        }
        // Runs even when the buffer is empty, so packages already queued are still saved.
        packageQueue.savePackages();
    }

    public void flushQuietly() {
        flush(result -> {});
    }

    @Override
    public void update(Void observable) {
        flushQuietly();
    }

    /**
     * With the default batchSize of 30, integer division gives 30 / 10 = 3, so at least 3 queued
     * packages are needed to upload.
     */
    public void uploadIfReady() {
        UploadTask uploadTask = new UploadTask(packageQueue);
        UploadScheduler scheduler = UploadScheduler.instance();
        Queue<EventQueue> packages = packageQueue.packages;

        AbxLog.d("EventQueue size : " + packages.size(), true);

        // Only the first call schedules a timer. Later calls leave the running timer as it is.
        scheduler.startTimer();

        // Upload only if at least one package is left and enough packages are queued
        if (packages.peek() != null && packages.size() >= scheduler.batchSize / 10) {
            AbxLog.d("Trying to upload " + scheduler.batchSize + " events.", true);
            uploadTask.run();
        }
    }

    /**
     * remove event buffer to packageQueue and send
     */
    public final synchronized void flush(Completion<Result<Empty>> completion) {
        // A null buffer reports an error to the caller instead of sending packages queued earlier.
        if (eventBuffer == null) {
            completion.handle(Error.of("eventBuffer is null"));

            return;
        }

        // Add event queue to package queue
        synchronized (eventBuffer) {
            // The field is replaced inside this block, so later callers lock the new queue, not
            // the one held here.
            if (eventBuffer.size() > 0) {
                // If the queue has an event, create an EventPackage and add it to the queue
                packageQueue.addPackage(new EventQueue(eventBuffer));

                // Report next process
                packageQueue.sendPackages(completion);

                // and reset buffer
                eventBuffer = new ConcurrentLinkedQueue<>();
            } else {
                // An empty buffer still sends the packages that are already queued.
                packageQueue.sendPackages(completion);
            }
        }
    }

    public final void packageIfFull() {
        if (eventBuffer == null) {
            return;
        }

        synchronized (eventBuffer) {
            // 10 events per package, matching the size used by splitIntoPackages.
            if (eventBuffer.size() >= 10) {
                // If the buffer is full, create an EventPackage and add it to the queue
                packageQueue.addPackage(new EventQueue(eventBuffer));

                // and reset buffer
                eventBuffer = new ConcurrentLinkedQueue<>();
            }
        }
    }
}
