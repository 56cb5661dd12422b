package io.selvedex.sdk.helper;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes a ping payload as Base64 (one line), so its length is fixed by the text's length.
 */
public final class PayloadEncoder {
    public static String encode(String payload) {
        // NO_WRAP keeps the output on one line; the DEFAULT flag would insert line breaks every 76
        // characters.
        return Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
