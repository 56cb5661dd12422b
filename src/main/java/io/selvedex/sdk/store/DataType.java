package io.selvedex.sdk.store;

/**
 * Type tags for stored values; ordinal() follows the order listed.
 */
public enum DataType {
    STRING, INT, BOOLEAN, FLOAT, DOUBLE, LONG
}
