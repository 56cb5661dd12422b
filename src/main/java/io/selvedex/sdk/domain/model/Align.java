/*
 * Horizontal alignment choices, each carrying a lowercase string that is exposed both as the value
 * field and through getValue.
 */
package io.selvedex.sdk.domain.model;

public enum Align {
    CENTER("center"),
    RIGHT("right"),
    LEFT("left");

    public final String value;

    Align(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
