/* Stand-in for the mobile ads SDK (not served): ads load and show at once and fire their callbacks. */
package com.google.android.gms.ads;

/**
 * No getters here, unlike the real getCode and getMessage.
 */
public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
