/*
 * Takes a request key and a business id from the intent, asks for a star rating and an optional
 * review, and writes them onto that ServiceRequests child. Only after the write succeeds does it
 * call UtilityClass to adjust the business's totals, and then it hides the send button. One
 * message view carries the validation, failure and success text, and its color is switched for
 * each case.
 */
package com.mirivik;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * The customer rates a request. The stars are added to the business's ratings sum and its
 * totalservices count grows by one, so the average shown is ratings / totalservices.
 */
public class ProjectReviewActivity extends AppCompatActivity {

    private View mProgressView;
    private TextView message;
    private RatingBar mRatingBar;
    private EditText review;
    private Button sendButton;
    String projectID, businessID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_review);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Rate Service");

        Bundle b = getIntent().getExtras();
        projectID = b.getString("projectid");
        businessID = b.getString("businessid");

        mProgressView = findViewById(R.id.progress_overlay);
        message = findViewById(R.id.message);
        mRatingBar = findViewById(R.id.ratingBar);
        review = findViewById(R.id.review);

        sendButton = findViewById(R.id.send_review);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptReview();
            }
        });
    }

    private void attemptReview() {
        // getRating returns a float and the cast drops any fraction. So 3.5 stars is stored as 3,
        // and anything below 1 becomes 0 and is rejected below.
        final Long stars = (long) mRatingBar.getRating();

        // stars is a boxed Long. Comparing it with the int 0 unboxes it, so this is a numeric
        // check, not a reference check.
        if (stars == 0) {
            message.setVisibility(View.VISIBLE);
            message.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.failed_msg));
            message.setText("Please rate the service with at least one star");
            return;
        }

        // With no signed-in Firebase user, the click does nothing further and no message is shown.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            showProgress(true);
            Map<String, Object> newData = new HashMap<>();
            // The rating is stored as text, such as "4", which matches the string "0" a new
            // request starts with in ServiceRequestActivity.
            newData.put("customerrating", stars.toString());
            newData.put("customerreview", review.getText().toString());
            // CustomerReviewActivity lists the requests whose businessreview is the business id
            newData.put("businessreview", businessID);

            // updateChildren changes only the three keys in newData, so the request's status and
            // party fields keep their values.
            FirebaseDatabase.getInstance().getReference().child("ServiceRequests").child(projectID).updateChildren(newData, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    showProgress(false);
                    message.setVisibility(View.VISIBLE);

                    if (databaseError != null) {
                        message.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.failed_msg));
                        message.setText("Something went wrong. " + databaseError.getMessage());
                    } else {
                        // These calls run only after a successful write, so a failed save changes
                        // no totals. stars is passed as a number, not as the string stored above.
                        UtilityClass.updateFieldByValue(businessID, "ratings", "increase", stars);
                        UtilityClass.updateUserProjectCount(businessID, "totalservices", "increase");

                        // Hiding the button after success stops this screen from adding the stars
                        // and the service count a second time.
                        sendButton.setVisibility(View.GONE);
                        message.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.success_msg));
                        message.setText("Thank you. Your review has been saved.");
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
