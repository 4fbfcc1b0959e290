/*
 * Collects a subject and a message and stores them, together with the session user's id, name and
 * phone number, as a new pushed child of UsersFeedback. Only after that write succeeds are the
 * admins notified and the screen closed. On failure the form stays open with the database message,
 * so the user can send again.
 */
package com.mirivik;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the user's feedback to UsersFeedback and tells the admins about it.
 */
public class FeedbackActivity extends AppCompatActivity {

    SessionManager session;
    private String userid, usernames, phonenumber;
    private EditText subject, message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Feedback");

        session = new SessionManager(getApplicationContext());
        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        // The sender's details come from the session and are not read again from the database.
        userid = user.get("userid");
        usernames = user.get("usernames");
        phonenumber = user.get("phonenumber");

        subject = findViewById(R.id.subject);
        message = findViewById(R.id.message);

        Button sendButton = findViewById(R.id.send_feedback);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedback();
            }
        });
    }

    private void sendFeedback() {
        final String sSubject = subject.getText().toString().trim();
        final String sMessage = message.getText().toString().trim();
        // Only the message is required; an empty subject is stored as "".
        if (TextUtils.isEmpty(sMessage)) {
            message.setError(getString(R.string.error_field_required));
            message.requestFocus();
            return;
        }

        Map<String, Object> feedback = new HashMap<>();
        feedback.put("userid", userid);
        feedback.put("usernames", usernames);
        feedback.put("phonenumber", phonenumber);
        feedback.put("subject", sSubject);
        feedback.put("message", sMessage);
        // "0" until an admin flags it as resolved
        feedback.put("attended", "0");
        // datecreated is the text that UtilityClass.getCurrentDateTime returns at send time, not a
        // server timestamp.
        feedback.put("datecreated", UtilityClass.getCurrentDateTime());

        // push() gives each submission its own key, so sending twice adds two entries rather than
        // replacing one.
        FirebaseDatabase.getInstance().getReference().child("UsersFeedback").push().setValue(feedback, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    // Runs only after the write succeeds, so admins are told only about feedback
                    // that was stored.
                    UtilityClass.notifyAdmin(getApplicationContext(), "New Feedback", "Feedback from " + usernames, sMessage, "feedback");
                    Toast.makeText(getApplicationContext(), "Thank you, your feedback has been sent.", Toast.LENGTH_LONG).show();
                    // The toast uses the application context, so it stays on screen after the
                    // activity closes.
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), databaseError.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
