// Stand-in for the Firebase Realtime Database's DatabaseError: the one error the in-memory database
// gives, for reads and writes at a path that FirebaseDatabase.deny refused.
package com.google.firebase.database;

public class DatabaseError {

    static final DatabaseError PERMISSION_DENIED = new DatabaseError("Permission denied");

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
