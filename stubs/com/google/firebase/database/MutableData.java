/* Stand-in for the realtime database (a server that cannot be had): a JSON tree in memory on this device. */
package com.google.firebase.database;

import java.util.Map;
import java.util.TreeMap;

/** The data a transaction works on: the node's value and views of its children. */
public class MutableData {
    private final Object[] root;
    private final String[] path;

    MutableData(Object[] root, String[] path) {
        this.root = root;
        this.path = path;
    }

    public MutableData child(String key) {
        String[] childPath = java.util.Arrays.copyOf(path, path.length + 1);
        childPath[path.length] = key;
        return new MutableData(root, childPath);
    }

    public Object getValue() {
        return Values.copy(Values.at(root[0], path));
    }

    public <T> T getValue(Class<T> type) {
        return Values.as(getValue(), type);
    }

    public void setValue(Object value) {
        root[0] = Values.with(root[0], path, 0, Values.normalize(value));
    }
}
