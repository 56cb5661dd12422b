package io.selvedex.sdk.socket;

import io.selvedex.sdk.component.AbxLog;

/**
 * The log the SDK's components are given; it writes through AbxLog.
 */
public class Logger {
    /**
     * warn and error are aliases of w and e; all of them pass true to AbxLog.
     */
    public void w(String message) {
        AbxLog.w(message, true);
    }

    public void warn(String message) {
        w(message);
    }

    public void e(String message) {
        AbxLog.e(message, true);
    }

    public void error(String message) {
        e(message);
    }
}
