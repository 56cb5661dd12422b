package io.selvedex.sdk.socket;

/**
 * Implemented by parts that can be halted; stop returns nothing.
 */
public interface Stoppable {
    void stop();
}
