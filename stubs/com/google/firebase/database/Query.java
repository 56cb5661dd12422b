/* Stand-in for the realtime database (a server that cannot be had): a JSON tree in memory on this device. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A read of a node: ordered by key or by a child, bounded, limited. */
public class Query {
    final FirebaseDatabase db;
    final String[] path;
    private String orderChild;
    private Object[] start;
    private Object[] end;
    private int limitFirst = -1;
    private int limitLast = -1;

    Query(FirebaseDatabase db, String[] path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.orderChild = orderChild;
        q.start = start;
        q.end = end;
        q.limitFirst = limitFirst;
        q.limitLast = limitLast;
        return q;
    }

    public Query orderByChild(String child) {
        Query q = copy();
        q.orderChild = child;
        return q;
    }

    public Query orderByKey() {
        Query q = copy();
        q.orderChild = null;
        return q;
    }

    /**
     * Firebase throws on a limit below one, on a second limit, or on both limits together; here
     * all are accepted, and the first limit cuts before the last.
     */
    public Query limitToFirst(int limit) {
        Query q = copy();
        q.limitFirst = limit;
        return q;
    }

    public Query limitToLast(int limit) {
        Query q = copy();
        q.limitLast = limit;
        return q;
    }

    /** By key order: keys from this one on. */
    public Query startAt(String value) {
        Query q = copy();
        q.start = new Object[] {value, null};
        return q;
    }

    public Query endAt(String value) {
        Query q = copy();
        q.end = new Object[] {value, null};
        return q;
    }

    /** By child order: children up to this value, and among equal values up to this key. */
    public Query endAt(double value, String key) {
        Query q = copy();
        q.end = new Object[] {value, key};
        return q;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener, false);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(listener);
    }

    /** The node as this query sees it: its children in order, bounded and limited. */
    Object select(Object value) {
        boolean constrained = orderChild != null || start != null || end != null || limitFirst >= 0 || limitLast >= 0;
        if (!constrained || !(value instanceof Map)) return value;
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            @SuppressWarnings("unchecked") Map.Entry<String, Object> entry = (Map.Entry<String, Object>) e;
            if ((start == null || compare(entry, start) >= 0) && (end == null || compare(entry, end) <= 0)) entries.add(entry);
        }
        entries.sort((a, b) -> {
            int c = orderChild == null ? 0 : Values.compare(orderValue(a), orderValue(b));
            return c != 0 ? c : Keys.ORDER.compare(a.getKey(), b.getKey());
        });
        if (limitFirst >= 0 && entries.size() > limitFirst) entries = entries.subList(0, limitFirst);
        if (limitLast >= 0 && entries.size() > limitLast) entries = entries.subList(entries.size() - limitLast, entries.size());
        Map<String, Object> selected = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) selected.put(e.getKey(), e.getValue());
        return selected.isEmpty() ? null : selected;
    }

    private Object orderValue(Map.Entry<String, Object> entry) {
        return Values.at(entry.getValue(), orderChild.split("/"));
    }

    private int compare(Map.Entry<String, Object> entry, Object[] bound) {
        if (orderChild == null) return Keys.ORDER.compare(entry.getKey(), (String) bound[0]);
        int c = Values.compare(orderValue(entry), bound[0]);
        return c != 0 || bound[1] == null ? c : Keys.ORDER.compare(entry.getKey(), (String) bound[1]);
    }
}
