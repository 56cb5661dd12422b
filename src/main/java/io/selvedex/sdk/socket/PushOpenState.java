/*
 * Holds a shared initialized flag, atomic so threads can check it safely, and a data map, reached
 * through a holder's instance.
 */
package io.selvedex.sdk.socket;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PushOpenState {
    public static class FlagStoreHolder {
        public static final PushOpenState INSTANCE = new PushOpenState();
    }

    public AtomicBoolean initialized = new AtomicBoolean(false);
    public Map<String, Object> data;
}
