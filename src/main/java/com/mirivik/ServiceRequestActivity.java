/*
 * In onCreate, reads the business's id, name and phone from the intent and the customer's id, name
 * and phone from SessionManager. On send, builds one ServiceRequests record from these values and
 * the three form fields. The record is written under a push key taken before the write, so the
 * same key can go into the notification. The counter updates, the notification, the form reset and
 * the success message run only after a successful write. A failure leaves the form filled for
 * another try.
 */
package com.mirivik;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

/**
 * A customer hires a business: the request is pushed to ServiceRequests as pending, counted for
 * both users and the business is notified.
 */
public class ServiceRequestActivity extends AppCompatActivity {

    private View mProgressView;
    private TextView message;
    private EditText servicedescription, estimatedbudget, timetodeliver;
    SessionManager session;
    /**
     * The business values come from the intent keys "businessID", "companyName" and
     * "companyPhone". thisUser and thisPhone come from the session keys "usernames" and
     * "phonenumber".
     */
    String businessID, companyName, companyPhone, thisUserId, thisUser, thisPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_request);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle b = getIntent().getExtras();
        businessID = b.getString("businessID");
        companyName = b.getString("companyName");
        companyPhone = b.getString("companyPhone");

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        thisUserId = user.get("userid");
        thisUser = user.get("usernames");
        thisPhone = user.get("phonenumber");

        setTitle("Hire " + companyName);
        TextView textHeader = findViewById(R.id.textHeader);
        textHeader.setText("Send a Service Request to " + companyName);

        mProgressView = findViewById(R.id.progress_overlay);
        message = findViewById(R.id.message);
        servicedescription = findViewById(R.id.servicedescription);
        estimatedbudget = findViewById(R.id.estimatedbudget);
        timetodeliver = findViewById(R.id.timetodeliver);

        Button sendButton = findViewById(R.id.send_request);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSend();
            }
        });
    }

    private void attemptSend() {
        servicedescription.setError(null);
        // Only the description is required. Budget and delivery time may be left empty and are
        // then stored as empty strings.
        String description = servicedescription.getText().toString();

        if (TextUtils.isEmpty(description)) {
            servicedescription.setError(getString(R.string.error_field_required));
            servicedescription.requestFocus();
            return;
        }

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            showProgress(true);
            // push only creates a key on the client; nothing is stored until setValue below, and
            // the same key is reused for the notification.
            final DatabaseReference newRequestRef = FirebaseDatabase.getInstance().getReference().child("ServiceRequests").push();

            Map<String, Object> newData = new HashMap<>();
            newData.put("servicedescription", description);
            newData.put("estimatedbudget", estimatedbudget.getText().toString());
            newData.put("timetodeliver", timetodeliver.getText().toString());
            newData.put("businessid", businessID);
            newData.put("businessname", companyName);
            newData.put("businessnumber", companyPhone);
            newData.put("customerid", thisUserId);
            newData.put("customername", thisUser);
            newData.put("customernumber", thisPhone);
            // status 0 is pending; the <id>_<status> pairs let each side query its own requests
            newData.put("status", "0");
            // For customer c1 hiring business b9, this stores "c1_0" and "b9_0".
            // ProjectListActivity's pending pages query for exactly these values.
            newData.put("customerstatus", thisUserId + "_0");
            newData.put("businessstatus", businessID + "_0");
            // The rating starts at "0" and the review empty; ProjectReviewActivity later
            // overwrites both.
            newData.put("customerrating", "0");
            newData.put("customerreview", "");
            newData.put("dateacompleted", "");
            // ServerValue.TIMESTAMP is replaced with the server's clock in milliseconds when the
            // write lands, so datecreated is stored as a number.
            newData.put("datecreated", ServerValue.TIMESTAMP);

            newRequestRef.setValue(newData, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    showProgress(false);
                    message.setVisibility(View.VISIBLE);

                    if (databaseError != null) {
                        message.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.failed_msg));
                        message.setText("Something went wrong. " + databaseError.getMessage());
                    } else {
                        // The pending count goes up on both the business and the customer, under a
                        // different field name for each role.
                        UtilityClass.updateUserProjectCount(businessID, "totalpending", "increase");
                        UtilityClass.updateUserProjectCount(thisUserId, "customerpending", "increase");
                        // The notification carries the new request's key. Its text uses the
                        // customer's name in lower case, so "SAM" gives "sam has sent you a
                        // service request."
                        UtilityClass.sendUpdateNotification(getApplicationContext(), newRequestRef.getKey(), thisUser, businessID,
                                "New Request Alert", "New Request Notification",
                                thisUser.toLowerCase() + " has sent you a service request.", "business");

                        // The fields are cleared after success, so another tap with an empty
                        // description is stopped by validation instead of sending a second
                        // request.
                        servicedescription.setText("");
                        estimatedbudget.setText("");
                        timetodeliver.setText("");
                        message.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.success_msg));
                        message.setText("Your Request has been sent to " + companyName + ".");
                    }
                }
            });
        }
    }

    private void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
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
