// Stand-in for Firebase Authentication's FirebaseAuth: a plain local sign-in, no server.
// Any non-empty e-mail and password sign in; the signed-in user is kept process-wide.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();
    private static FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * Signs in at once when both are non-empty; the uid is the e-mail lowercased with every
     * character outside [a-z0-9] replaced by "_" (ada@mail.com is ada_mail_com).
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("E-mail and password must not be empty"));
        }
        currentUser = new FirebaseUser(email.toLowerCase().replaceAll("[^a-z0-9]", "_"));
        return Tasks.forResult(new AuthResult());
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
