package io.selvedex.sdk.exception;

/**
 * Thrown when the SDK's current state cannot run a call; the controller logs it and goes on.
 */
public class NotSupportedException extends RuntimeException {
}
