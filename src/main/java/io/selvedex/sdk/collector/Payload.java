package io.selvedex.sdk.collector;

/**
 * What a collector is handed when it finishes: the initializing state's callback.
 */
public interface Payload {
}
