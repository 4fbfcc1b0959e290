/*
 * Signs a user in with e-mail and password. It first checks that neither field is empty, then
 * calls FirebaseAuth. On success it reads Users/<uid> once and stores the record's fields in
 * SessionManager. Only then does it open SabiActivity and close itself. If sign-in fails or no
 * record exists, a toast is shown and the screen stays.
 */
package com.mirivik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Sign-in with e-mail and password. A signed-in user's Users record is read once into the
 * session, then SabiActivity opens.
 */
public class LoginActivity extends AppCompatActivity {

    EditText mEmailView, mPasswordView;
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("Sign In");
        session = new SessionManager(getApplicationContext());

        mEmailView = findViewById(R.id.email);
        mPasswordView = findViewById(R.id.password);
        Button mSignInButton = findViewById(R.id.email_sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

    /**
     * The password is checked first and the e-mail last, so an empty e-mail gets the focus when
     * both are empty.
     */
    private void attemptLogin() {
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        // Both checks run before anything stops, so both fields can be flagged in one attempt.
        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        }
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // focusView is set whenever cancel is true, because every branch that sets cancel also
            // sets focusView.
            focusView.requestFocus();
        } else {
            // The e-mail and password are sent as typed, without trimming.
            FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // getCurrentUser here is the account that has just signed in.
                                loadUserSession(FirebaseAuth.getInstance().getCurrentUser().getUid());
                            } else {
                                Toast.makeText(getApplicationContext(), "Sign in failed. Please check your e-mail and password.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }

    /**
     * Reads Users/uid once. String.valueOf turns a missing field into the text "null".
     */
    private void loadUserSession(final String uid) {
        FirebaseDatabase.getInstance().getReference().child("Users").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An account that signed in without a Users record gets only the toast; no
                // sign-out is done here.
                if (dataSnapshot.exists()) {
                    String usernames = String.valueOf(dataSnapshot.child("usernames").getValue());
                    // The first name is the first word of the full name.
                    String firstname = usernames.split(" ")[0];
                    // Arguments go in this order: id, full name, first name, keywords, ratings,
                    // totalservices, accounttype, phone number; a missing field is stored as
                    // "null".
                    session.createLoginSession(uid, usernames, firstname,
                            String.valueOf(dataSnapshot.child("keywords").getValue()),
                            String.valueOf(dataSnapshot.child("ratings").getValue()),
                            String.valueOf(dataSnapshot.child("totalservices").getValue()),
                            String.valueOf(dataSnapshot.child("accounttype").getValue()),
                            String.valueOf(dataSnapshot.child("phonenumber").getValue()));
                    // The session is written before SabiActivity starts, so that screen can read
                    // it.
                    startActivity(new Intent(LoginActivity.this, SabiActivity.class));
                    // Closing this screen keeps it off the back stack, so Back from SabiActivity
                    // does not return to sign-in.
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "No account was found for this user.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
