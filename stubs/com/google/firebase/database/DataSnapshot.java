/* Stand-in for the realtime database (a server that cannot be had): a JSON tree in memory on this device. */
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** A node's value is a Map of its children; a leaf is a String, Long, Double or Boolean. */
    public Object getValue() {
        return Values.copy(value);
    }

    /** The value as the type asked for; a value of another kind throws, as the database does. */
    public <T> T getValue(Class<T> type) {
        return Values.as(Values.copy(value), type);
    }

    public boolean hasChildren() {
        return value instanceof Map && !((Map<?, ?>) value).isEmpty();
    }
}
