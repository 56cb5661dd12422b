/* Stand-in for the analytics client (not served): records the events and user properties it gets. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    /** Each event as "name {param=value, ...}", in order. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final Map<String, String> userProperties = new ConcurrentHashMap<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    /**
     * Records any name and params unchecked; the real client drops invalid ones.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder shown = new StringBuilder(name).append(" {");
        if (params != null) {
            String sep = "";
            for (String key : new java.util.TreeSet<>(params.keySet())) {
                shown.append(sep).append(key).append('=').append(params.get(key));
                sep = ", ";
            }
        }
        events.add(shown.append('}').toString());
    }

    public void setUserProperty(String name, String value) {
        if (value == null) userProperties.remove(name);
        else userProperties.put(name, value);
    }
}
