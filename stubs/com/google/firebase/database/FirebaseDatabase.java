/*
 * Stand-in for the realtime database (a server that cannot be had): a JSON tree in memory on this
 * device. Reads and writes answer on the main thread while connected; after goOffline() they wait
 * for goOnline(), and purgeOutstandingWrites() cancels the waiting writes. ".info/connected" and
 * ".info/serverTimeOffset" answer as the client's own nodes do.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    /** A listener on a query; a single one goes once it has been told. */
    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean continuous;

        Registration(Query query, ValueEventListener listener, boolean continuous) {
            this.query = query;
            this.listener = listener;
            this.continuous = continuous;
        }
    }

    /** A write or transaction waiting for the connection, and how it is cancelled. */
    private static final class Pending {
        final Runnable run;
        final Runnable cancel;

        Pending(Runnable run, Runnable cancel) {
            this.run = run;
            this.cancel = cancel;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private final List<Pending> pending = new ArrayList<>();
    private Object root;
    private boolean online = true;
    private long lastPush;
    private int pushCounter;

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.split(path));
    }

    public synchronized void goOffline() {
        online = false;
        changed(new String[] {".info"});
    }

    public void goOnline() {
        List<Pending> waiting;
        synchronized (this) {
            online = true;
            waiting = new ArrayList<>(pending);
            pending.clear();
        }
        for (Pending p : waiting) p.run.run();
        for (Registration r : registrations) tell(r);
    }

    /** Cancels the writes still waiting for the connection. */
    public void purgeOutstandingWrites() {
        List<Pending> waiting;
        synchronized (this) {
            waiting = new ArrayList<>(pending);
            pending.clear();
        }
        for (Pending p : waiting) p.cancel.run();
    }

    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        pushCounter = now == lastPush ? pushCounter + 1 : 0;
        lastPush = now;
        // Unlike Firebase's 20-character push ids with random characters, this key is a dash, 13
        // time digits and a 5-digit counter: 1234 ms with counter 2 gives -000000000123400002.
        return String.format("-%013d%05d", now, pushCounter);
    }

    private synchronized Object read(String[] path) {
        if (path.length == 2 && path[0].equals(".info")) {
            if (path[1].equals("connected")) return online;
            if (path[1].equals("serverTimeOffset")) return 0.0;
        }
        return Values.at(root, path);
    }

    private static boolean related(String[] a, String[] b) {
        for (int i = 0; i < Math.min(a.length, b.length); i++) if (!a[i].equals(b[i])) return false;
        return true;
    }

    private void changed(String[] path) {
        for (Registration r : registrations) if (r.continuous && related(r.query.path, path)) tell(r);
    }

    private void tell(Registration r) {
        boolean info = r.query.path.length > 0 && r.query.path[0].equals(".info");
        synchronized (this) {
            if (!online && !info) return;
        }
        main.post(() -> {
            if (!registrations.contains(r)) return;
            if (!r.continuous) registrations.remove(r);
            r.listener.onDataChange(new DataSnapshot(r.query.select(read(r.query.path))));
        });
    }

    void listen(Query query, ValueEventListener listener, boolean continuous) {
        Registration r = new Registration(query, listener, continuous);
        registrations.add(r);
        tell(r);
    }

    void unlisten(ValueEventListener listener) {
        for (Registration r : registrations) if (r.listener == listener) registrations.remove(r);
    }

    /** Runs now while connected, else when the connection is back. */
    private synchronized void whenOnline(Runnable run, Runnable cancel) {
        // Firebase applies a write locally at once, even offline, and raises its events; here an
        // offline write changes nothing and tells no listener until goOnline().
        if (online) main.post(run);
        else pending.add(new Pending(() -> main.post(run), () -> main.post(cancel)));
    }

    Task<Void> write(DatabaseReference ref, String[][] paths, Object[] values, DatabaseReference.CompletionListener listener) {
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        whenOnline(() -> {
            synchronized (this) {
                for (int i = 0; i < paths.length; i++) root = Values.with(root, paths[i], 0, Values.normalize(values[i]));
            }
            for (String[] p : paths) changed(p);
            if (listener != null) listener.onComplete(null, ref);
            done.setResult(null);
        }, () -> {
            DatabaseError error = new DatabaseError(DatabaseError.WRITE_CANCELED, "The write was canceled by the user.");
            if (listener != null) listener.onComplete(error, ref);
            done.setException(error.toException());
        });
        return done.getTask();
    }

    void transact(DatabaseReference ref, Transaction.Handler handler) {
        whenOnline(() -> {
            Object[] data = {Values.copy(read(ref.path))};
            Transaction.Result result = handler.doTransaction(new MutableData(data, new String[0]));
            if (result.success) {
                synchronized (this) {
                    root = Values.with(root, ref.path, 0, Values.normalize(data[0]));
                }
                changed(ref.path);
            }
            handler.onComplete(null, result.success, new DataSnapshot(read(ref.path)));
        }, () -> handler.onComplete(new DatabaseError(DatabaseError.WRITE_CANCELED, "The transaction was canceled by the user."),
                false, new DataSnapshot(read(ref.path))));
    }
}
