// Stand-in for the Firebase Realtime Database's DatabaseError. The in-memory database never fails,
// so none is ever made; listeners only name the type.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
