// Stand-in for the Firebase Realtime Database's Transaction: the handler DatabaseReference.runTransaction
// runs, and the result that says whether to write.
package com.google.firebase.database;

public class Transaction {

    public static Result success(MutableData data) {
        return new Result(true);
    }

    public static class Result {
        final boolean committed;

        Result(boolean committed) {
            this.committed = committed;
        }
    }

    public interface Handler {
        Result doTransaction(MutableData data);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot);
    }
}
