/* Stand-in for the realtime database (a server that cannot be had): a JSON tree in memory on this device. */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase db, String[] path) {
        super(db, path);
    }

    static String[] split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) if (!key.isEmpty()) keys.add(key);
        return keys.toArray(new String[0]);
    }

    /**
     * Keys are not checked for the characters . # $ [ ], which Firebase rejects with an exception.
     */
    public DatabaseReference child(String childPath) {
        String[] more = split(childPath);
        String[] joined = Arrays.copyOf(path, path.length + more.length);
        System.arraycopy(more, 0, joined, path.length, more.length);
        return new DatabaseReference(db, joined);
    }

    /** A child under a new key; keys made later sort after it. */
    public DatabaseReference push() {
        return child(db.pushKey());
    }

    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    public Task<Void> setValue(Object value) {
        return db.write(this, new String[][] {path}, new Object[] {value}, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        db.write(this, new String[][] {path}, new Object[] {value}, listener);
    }

    /** Sets each child (a key or a path under this node) in one write. */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        String[][] paths = new String[update.size()][];
        Object[] values = new Object[update.size()];
        int i = 0;
        for (Map.Entry<String, Object> e : update.entrySet()) {
            paths[i] = child(e.getKey()).path;
            values[i++] = e.getValue();
        }
        db.write(this, paths, values, listener);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void runTransaction(Transaction.Handler handler) {
        db.transact(this, handler);
    }
}
