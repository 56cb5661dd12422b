package io.selvedex.sdk.config;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's state as the SDK sees it: whether an activity of the app is in the foreground, whether
 * an in-app message is showing, whether the SDK has initialised, whether an activity has resumed
 * since start, and whether a session has started.
 */
public class ForegroundState {
    /**
     * The JVM makes INSTANCE once, when Holder is first used, and class initialisation gives every
     * thread that one instance.
     */
    public static class Holder {
        public static final ForegroundState INSTANCE = new ForegroundState();
    }

    /**
     * All start false. Being atomic, any thread sees the last value set, and compareAndSet can
     * claim a change only once.
     */
    public final AtomicBoolean inForeground = new AtomicBoolean(false);
    public final AtomicBoolean isShowingMessage = new AtomicBoolean(false);
    public final AtomicBoolean isInitialized = new AtomicBoolean(false);
    public final AtomicBoolean activityResumed = new AtomicBoolean(false);
    public final AtomicBoolean sessionStarted = new AtomicBoolean(false);
}
