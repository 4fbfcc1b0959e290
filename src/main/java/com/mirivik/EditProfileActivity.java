/*
 * Loads the session user's Users record once into six text boxes and writes them back on save. The
 * user id comes from the session, not the intent. attemptUpdate requires only the name; the other
 * five fields may be blank. The name, first name, phone number and keywords are copied into the
 * session only after the database reports success, so a failed write leaves the session as it was.
 */
package com.mirivik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits the profile fields of Users/uid. The record is read once into the form; saving writes
 * the six fields with updateChildren and copies the ones the session holds.
 */
public class EditProfileActivity extends AppCompatActivity {

    EditText usernames, phonenumber, address, keywords, description, incentive;
    String thisUserId;
    /**
     * Stays "false" unless the intent supplies the extra; here it only chooses the title.
     */
    String firsttime = "false";
    SessionManager session;
    DatabaseReference mUserRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // Only BusinessPageActivity's first entry passes "firsttime", and only as "true".
        if (intent.hasExtra("firsttime")) {
            firsttime = intent.getExtras().getString("firsttime");
        }
        setTitle(firsttime.equals("true") ? "Complete Your Profile" : "Edit Profile");

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // Every database read and write below uses this id.
        thisUserId = user.get("userid");

        usernames = findViewById(R.id.usernames);
        phonenumber = findViewById(R.id.phonenumber);
        address = findViewById(R.id.address);
        keywords = findViewById(R.id.keywords);
        description = findViewById(R.id.description);
        incentive = findViewById(R.id.incentive);

        Button saveButton = findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptUpdate();
            }
        });

        mUserRef = FirebaseDatabase.getInstance().getReference().child("Users").child(thisUserId);
        // Read once; a missing field leaves its box empty.
        mUserRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                usernames.setText(dataSnapshot.child("usernames").getValue(String.class));
                phonenumber.setText(dataSnapshot.child("phonenumber").getValue(String.class));
                address.setText(dataSnapshot.child("address").getValue(String.class));
                keywords.setText(dataSnapshot.child("keywords").getValue(String.class));
                description.setText(dataSnapshot.child("description").getValue(String.class));
                incentive.setText(dataSnapshot.child("incentive").getValue(String.class));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void attemptUpdate() {
        // Clears an earlier error so only a current failure is shown.
        usernames.setError(null);

        // Values are not trimmed and are saved exactly as typed.
        final String sUsernames = usernames.getText().toString();
        final String sPhonenumber = phonenumber.getText().toString();
        final String sKeywords = keywords.getText().toString();

        if (TextUtils.isEmpty(sUsernames)) {
            usernames.setError(getString(R.string.error_field_required));
            usernames.requestFocus();
            return;
        }

        // updateChildren changes only these six keys; other children of the record, such as
        // ratings or accounttype, stay as they were.
        Map<String, Object> updates = new HashMap<String, Object>();
        updates.put("usernames", sUsernames);
        updates.put("phonenumber", sPhonenumber);
        updates.put("address", address.getText().toString());
        updates.put("keywords", sKeywords);
        updates.put("description", description.getText().toString());
        updates.put("incentive", incentive.getText().toString());
        mUserRef.updateChildren(updates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    Toast.makeText(getApplicationContext(), "Something went wrong. " + databaseError.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    // Only four of the six fields are kept in the session; address, description
                    // and incentive live only in the database.
                    session.updateSessionField("usernames", sUsernames);
                    // The first name is the first space-separated word, for example "Blue River
                    // Bakery" gives "Blue".
                    session.updateSessionField("firstname", sUsernames.split(" ")[0]);
                    session.updateSessionField("phonenumber", sPhonenumber);
                    session.updateSessionField("keywords", sKeywords);
                    // The screen stays open after success; the dialog reports the save.
                    UtilityClass.showUpdateSuccess(EditProfileActivity.this, "Profile Updated", "Your profile was saved successfully.", "OK");
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button closes this screen and returns to whatever is below it on the back stack.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
