package io.selvedex.sdk.socket;

/**
 * Marks the session's scheduler; the session's end runs on its own timer.
 */
public class SessionHandler {
}
