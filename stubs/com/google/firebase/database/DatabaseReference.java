// Stand-in for the Firebase Realtime Database's DatabaseReference: a path in the in-memory tree of
// FirebaseDatabase. Writes happen at once; completion callbacks come later on the main looper.
package com.google.firebase.database;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path);
    }

    /**
     * path may hold several levels, "a/b".
     */
    public DatabaseReference child(String path) {
        return new DatabaseReference(FirebaseDatabase.split(this.path, path));
    }

    public DatabaseReference push() {
        return child(FirebaseDatabase.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        updateChildren(Collections.singletonMap("", value), listener);
    }

    public void updateChildren(Map<String, Object> values) {
        updateChildren(values, null);
    }

    public void updateChildren(Map<String, Object> values, final CompletionListener listener) {
        final boolean denied = FirebaseDatabase.denied(path);
        if (!denied) {
            FirebaseDatabase.write(path, values);
        }
        if (listener != null) {
            FirebaseDatabase.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(denied ? DatabaseError.PERMISSION_DENIED : null, DatabaseReference.this);
                }
            });
        }
    }

    /**
     * Runs doTransaction on the current value, writes the result when it succeeds, then posts
     * onComplete with the value now stored.
     */
    public void runTransaction(final Transaction.Handler handler) {
        final boolean committed;
        final DataSnapshot snapshot;
        synchronized (FirebaseDatabase.class) {
            MutableData data = new MutableData(DataSnapshot.plain(FirebaseDatabase.get(path)));
            committed = handler.doTransaction(data).committed;
            if (committed) {
                FirebaseDatabase.write(path, Collections.singletonMap("", data.getValue()));
            }
            snapshot = snapshot();
        }
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(null, committed, snapshot);
            }
        });
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
