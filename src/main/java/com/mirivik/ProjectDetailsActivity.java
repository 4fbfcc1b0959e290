/*
 * Shows one service request stored under ServiceRequests in Firebase Realtime Database and lets
 * the customer or the business move it through status codes "0" to "3". onCreate reads the session
 * user and the intent extras, wires the buttons, then calls fetchProjectInfoFromDb. That method
 * attaches a live listener which fills the views, stores the party IDs, names and contact number
 * in fields, and shows or hides action buttons by status and userType. Accept, cancel and complete
 * go through promptActionDialog to updateProjectDetails, which writes the new status, notifies the
 * other party, adjusts per-user counters and re-attaches the listener; onDestroy detaches it.
 */
package com.mirivik;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class ProjectDetailsActivity extends AppCompatActivity {

    View mProgressView, mDetailsView;
    TextView message, customername, customernameholder, servicedescription, estimatedbudget, timetodeliver, datesent, status, reviews, datecompleted, projectHeader, invoice;
    Button accept, cancel, complete, rateservice;
    CardView userpage, cardcomplete, cardreview, contactholder, invoiceholder;
    /**
     * The IDs and names are filled from each snapshot. Until the first one arrives they are null,
     * so thisUserId.equals(customerID) is false and the chat and invoice handlers take their
     * business-side branch.
     */
    String projectID, businessID, customerID=null, userType, thisUserId, thisUser, businessName, customerCaption;
    /**
     * Phone number of the other party. It is set only while the request is active ("1") and is
     * dialed by the call button.
     */
    String displayNumber = "";
    String firebasetoken = "";
    /**
     * Kept as the text "true" or "false". onOptionsItemSelected reads it to choose between
     * restarting the main screen and a plain finish.
     */
    String from_push = "false";
    SessionManager session;
    /**
     * The three notify fields are set by updateProjectDetails before the database write and read
     * later in its completion callback.
     */
    String notifyTicker = "";
    String notifyTitle = "";
    String notifyMessage = "";
    private RatingBar mRatingBar;
    /**
     * projectRef and projectListener are always assigned together, so a re-fetch or onDestroy can
     * detach the exact listener from the reference it was added to.
     */
    DatabaseReference projectRef;
    ValueEventListener projectListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_details);
        session = new SessionManager(this.getApplicationContext());

        // The session map supplies the viewer's ID under "userid" and display name under
        // "usernames".
        HashMap<String, String> user = session.getUserDetails();
        thisUserId = user.get("userid");
        thisUser = user.get("usernames");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Intent intent = getIntent();
        // The extras bundle must hold "projectid" and "usertype". The listener calls equals on
        // userType with "business" or "customer", so it cannot be missing.
        final Bundle b = intent.getExtras();

        // Only the presence of the extra is checked, not its value.
        if(intent.hasExtra("from_push")){
            from_push = "true";
        }

        projectID = b.getString("projectid");
        userType = b.getString("usertype");

        mProgressView = findViewById(R.id.progress_overlay);
        mDetailsView = findViewById(R.id.editparent);

        message = findViewById(R.id.message);
        customername = findViewById(R.id.customername);
        customernameholder = findViewById(R.id.customernameholder);
        invoice = findViewById(R.id.invoice);
        // Adds underline to the invoice text while keeping the paint flags the view already had.
        invoice.setPaintFlags(invoice.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        servicedescription = findViewById(R.id.servicedescription);
        estimatedbudget = findViewById(R.id.estimatedbudget);
        timetodeliver = findViewById(R.id.timetodeliver);
        datesent = findViewById(R.id.datesent);
        status = findViewById(R.id.status);
        projectHeader = findViewById(R.id.projectheader);
        cardcomplete = findViewById(R.id.cardcomplete);
        cardreview = findViewById(R.id.cardreview);
        userpage = findViewById(R.id.userpage);
        contactholder = findViewById(R.id.contactholder);
        invoiceholder = findViewById(R.id.invoiceholder);
        datecompleted = findViewById(R.id.datecompleted);
        reviews = findViewById(R.id.reviews);
        accept = findViewById(R.id.accept);
        complete = findViewById(R.id.complete);
        cancel = findViewById(R.id.cancel);
        rateservice = findViewById(R.id.rateservice);

        mRatingBar = findViewById(R.id.ratingBar);

        // The invoice goes to the counterpart. When the viewer is the customer, the business ID
        // and name are sent under the "customerid" and "customername" keys; otherwise the
        // customer's are sent. For example, viewer "c1" on a request with customerid "c1" passes
        // businessID.
        invoice.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProjectDetailsActivity.this, InvoiceActivity.class);
                intent.putExtra("userid", thisUserId);
                if(thisUserId.equals(customerID)){
                    intent.putExtra("customerid", businessID);
                    intent.putExtra("customername", businessName);
                    intent.putExtra("firebasetoken", firebasetoken);
                }else{
                    intent.putExtra("customerid", customerID);
                    intent.putExtra("customername", customerCaption);
                    intent.putExtra("firebasetoken", firebasetoken);
                }
                intent.putExtra("businessname", thisUser);
                intent.putExtra("customercontact", displayNumber);
                intent.putExtra("viewinvoice", "false");
                startActivity(intent);
            }
        });

        // CALL_PHONE is a runtime permission from API 23 on, so the request is made only above
        // LOLLIPOP_MR1 (API 22). It is asked on every creation of this screen.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            requestForSpecificPermission();
        }

        final Button call = findViewById(R.id.call);
        final Button chat = findViewById(R.id.chat);
        // Picks the chat partner the same way as the invoice link: the business when the viewer is
        // the customer, else the customer.
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                if(thisUserId.equals(customerID)){
                    intent.putExtra("user_id", businessID);
                    intent.putExtra("user_name", businessName);
                }else{
                    intent.putExtra("user_id", customerID);
                    intent.putExtra("user_name", customerCaption);
                }
                intent.putExtra("current_user_id", thisUserId);
                startActivity(intent);
            }
        });

        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("ONCLICK_CALLED" + displayNumber);
                // The permission is re-checked on each click. If it is not granted, the click does
                // nothing.
                int permissionCheck = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + displayNumber));
                    startActivity(intent);
                }
            }
        });

        userpage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Each of the accept, cancel and complete buttons opens a confirmation dialog first. Its
        // action key ("accept", "cancel" or "complete") is what updateProjectDetails branches on.
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptActionDialog("Accept this Request?", "By Accepting this Request, You agree to give a 20% discount to this customer as Stated in Terms and Conditions.", "accept", "I Agree");
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptActionDialog("Cancel Request?", "You are about to Cancel this Request.", "cancel", "Yes");
            }
        });

        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    promptActionDialog("Complete Project?", "Sign this Project as Completed.", "complete", "Yes");
            }
        });

        // Opens the review screen for this project and business. The listener shows this button
        // only to customers whose stored customerrating is "0".
        rateservice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProjectDetailsActivity.this, ProjectReviewActivity.class);
                intent.putExtra("projectid", projectID);
                intent.putExtra("businessid", businessID);
                startActivity(intent);
            }
        });

        // The overlay stays up until the listener's first callback hides it.
        showProgress(true);
        fetchProjectInfoFromDb();
    }

    /**
     * Builds a two-button dialog. Only the positive button reaches updateProjectDetails with
     * dialogAction; "No" dismisses the dialog without writing anything.
     */
    private void promptActionDialog(String dialogTitle, String dialogMsg, final String dialogAction, String actionButton) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(ProjectDetailsActivity.this);
        builder.setTitle(dialogTitle)
                .setMessage(dialogMsg)
                .setPositiveButton(actionButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        updateProjectDetails(dialogAction);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * Writes the status change for actionValue to this project's node. On success it sends a
     * notification, adjusts the per-user counters and re-fetches. Nothing runs unless a Firebase
     * user is signed in.
     */
    private void updateProjectDetails(final String actionValue){
        showProgress(true);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {

            DatabaseReference mRef = FirebaseDatabase.getInstance().getReference().child("ServiceRequests");
            DatabaseReference requestRef = mRef.child(projectID);

            Map<String, Object> newData = new HashMap<>();

            // "1" is the fallback for any action string other than the three handled below.
            String statusText = "1";

            // businessName comes from the last snapshot, so the notification text depends on the
            // listener having delivered data.
            if(actionValue.equals("accept")){
                statusText = "1";
                newData.put("dateaccepted", ServerValue.TIMESTAMP);
                notifyTicker = "Accepted Request Alert";
                notifyTitle = "Accepted Request Notification";
                notifyMessage = businessName.toLowerCase() + " has accepted your request and will contact you shortly.";
            }
            else if(actionValue.equals("complete")){
                statusText = "2";
                // The completion time is stored under the key "dateacompleted". The listener reads
                // it back under the same key for the completed view.
                newData.put("dateacompleted", ServerValue.TIMESTAMP);
                notifyTicker = "Completed Project Alert";
                notifyTitle = "Completed Project Notification";
                notifyMessage = businessName.toLowerCase() + " has signed project as completed. Please leave a review and rate the service.";
            }
            else if(actionValue.equals("cancel")){
                statusText = "3";
                // Records who cancelled, using the viewer's ID, next to a server timestamp and an
                // empty reason.
                newData.put("cancelby", thisUserId);
                newData.put("canceldate", ServerValue.TIMESTAMP);
                newData.put("cancelreason", "");
                notifyTicker = "Canceled Request Alert";
                notifyTitle = "Canceled Request Notification";
                notifyMessage = thisUser.toLowerCase() + " has canceled the request.";
            }
            // Each composite field joins a party ID and the new status. For example, customer "c1"
            // cancelling writes "c1_3" to customerstatus and "<businessID>_3" to businessstatus.
            newData.put("customerstatus", customerID + "_" + statusText);
            newData.put("businessstatus", businessID + "_" + statusText);
            newData.put("status", statusText);

            // updateChildren changes only the listed keys and leaves the other fields of the
            // request as they were. The callback runs on the main thread, so it can touch views
            // directly.
            requestRef.updateChildren(newData, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                    message.setVisibility(View.VISIBLE);

                    // When the write fails, the progress overlay is hidden and the error is shown.
                    // No notification is sent and no counter is changed.
                    if(databaseError != null){
                        showProgress(false);
                        message.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.failed_msg));
                        message.setText("Something went wrong. " + databaseError.getMessage());
                    }
                    else{
                            // Accept and complete always notify the customer, with businessName as
                            // the sender.
                            if(actionValue.equals("complete") || actionValue.equals("accept")) {
                                UtilityClass.sendUpdateNotification(getApplicationContext(), projectID, businessName, customerID, notifyTicker, notifyTitle, notifyMessage, "customer");
                            }
                            else{
                                // Cancel notifies whichever party did not cancel. If the viewer
                                // matches neither ID, no notification is sent.
                                if (thisUserId.equals(customerID)) {
                                    UtilityClass.sendUpdateNotification(getApplicationContext(), projectID, thisUser, businessID, notifyTicker, notifyTitle, notifyMessage, "business");
                                }
                                else if (thisUserId.equals(businessID)) {
                                    UtilityClass.sendUpdateNotification(getApplicationContext(), projectID, businessName, customerID, notifyTicker, notifyTitle, notifyMessage, "customer");
                            }
                        }

                            String confirmedMsg = "";
                            if(actionValue.equals("accept")){
                                // Accepting moves one project from pending to active for both
                                // parties and decreases the business's "ewallet" count.
                                UtilityClass.updateUserProjectCount(businessID, "totalpending", "decrease");
                                UtilityClass.updateUserProjectCount(customerID, "customerpending", "decrease");
                                UtilityClass.updateUserProjectCount(businessID, "totalactive", "increase");
                                UtilityClass.updateUserProjectCount(customerID, "customeractive", "increase");
                                UtilityClass.updateUserProjectCount(businessID, "ewallet", "decrease");

                                confirmedMsg = "Customer's Request has been Accepted and Notified.";
                            }
                            else if(actionValue.equals("complete")){
                                // Completing moves one project from active to completed for both
                                // parties.
                                UtilityClass.updateUserProjectCount(businessID, "totalactive", "decrease");
                                UtilityClass.updateUserProjectCount(customerID, "customeractive", "decrease");
                                UtilityClass.updateUserProjectCount(businessID, "totalcompleted", "increase");
                                UtilityClass.updateUserProjectCount(customerID, "customercompleted", "increase");

                                confirmedMsg = "Project has been Signed as Completed and Notified";
                            }
                            else if(actionValue.equals("cancel")){
                                // Cancel is offered only while the status is "0", so only the
                                // pending counters are decreased.
                                UtilityClass.updateUserProjectCount(businessID, "totalpending", "decrease");
                                UtilityClass.updateUserProjectCount(customerID, "customerpending", "decrease");

                                confirmedMsg = "Customer's Request has been Canceled and Notified";
                            }

                        // Re-attaching the listener delivers the updated snapshot, which redraws
                        // the buttons and hides the progress overlay.
                        fetchProjectInfoFromDb();
                        message.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.success_msg));
                        message.setText(confirmedMsg);
                    }
                }
            });
        }
    }

    /**
     * Replaces any existing listener with a new one on this project's node. The new listener fires
     * once with the current data and again on every later change.
     */
    private void fetchProjectInfoFromDb(){
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            DatabaseReference requestRef = FirebaseDatabase.getInstance().getReference().child("ServiceRequests").child(projectID);
            // Removing the old listener first stops repeated calls from stacking callbacks that
            // would redraw the screen several times.
            if (projectListener != null) {
                projectRef.removeEventListener(projectListener);
            }
            projectRef = requestRef;
            projectListener = requestRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    showProgress(false);

                    // A missing or empty node only hides the overlay. The views keep whatever they
                    // showed before.
                    if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {
                        // Each field below is read with toString on the map value, so these keys
                        // must exist in the record.
                        Map<String, Object> requestData = (Map<String, Object>) dataSnapshot.getValue();
                        projectHeader.setText("Request No.: " + dataSnapshot.getKey());
                        servicedescription.setText(requestData.get("servicedescription").toString());
                        estimatedbudget.setText(requestData.get("estimatedbudget").toString());
                        timetodeliver.setText(requestData.get("timetodeliver").toString());
                        businessID = requestData.get("businessid").toString();
                        customerID = requestData.get("customerid").toString();
                        businessName = requestData.get("businessname").toString();
                        customerCaption = requestData.get("customername").toString();
                        // The label and name switch to the counterpart: a customer sees the
                        // business name, anyone else sees the customer name.
                        if(thisUserId.equals(customerID)){
                            customernameholder.setText("Business Name:");
                            customername.setText(businessName);
                        }
                        else{
                            customernameholder.setText("Customer Name:");
                            customername.setText(customerCaption);
                        }
                        // datecreated is passed as text to UtilityClass.convertTimestamp for
                        // display.
                        datesent.setText(UtilityClass.convertTimestamp(requestData.get("datecreated").toString()));
                        String reqStat = requestData.get("status").toString();
                        // Status "0" is pending. The business may accept, either party may cancel,
                        // and complete stays hidden.
                        if(reqStat.equals("0")){
                            status.setText("PENDING");
                            status.setTypeface(null, Typeface.BOLD_ITALIC);
                            status.setTextColor(ContextCompat.getColor(ProjectDetailsActivity.this.getApplicationContext(),
                                    R.color.colorWarning));

                            if(userType.equals("business")) {
                                accept.setVisibility(View.VISIBLE);
                            }
                            cancel.setVisibility(View.VISIBLE);
                            complete.setVisibility(View.GONE);
                        }
                        else if(reqStat.equals("1")){
                            status.setText("ACTIVE");
                            status.setTypeface(null, Typeface.BOLD_ITALIC);
                            status.setTextColor(ContextCompat.getColor(ProjectDetailsActivity.this.getApplicationContext(),
                                    R.color.colorAccent));
                            accept.setVisibility(View.GONE);
                            cancel.setVisibility(View.GONE);
                            if(userType.equals("business")) {
                                complete.setVisibility(View.VISIBLE);
                            }
                            contactholder.setVisibility(View.VISIBLE);
                            if(userType.equals("business")) {
                                displayNumber = requestData.get("customernumber").toString();
                            }
                            else{
                                displayNumber = requestData.get("businessnumber").toString();
                            }

                            // Only a customer who has not yet rated, shown by customerrating "0",
                            // gets the rate button.
                            if(userType.equals("customer")) {
                                if(requestData.get("customerrating").toString().equals("0")) {
                                    rateservice.setVisibility(View.VISIBLE);
                                }else{
                                    rateservice.setVisibility(View.GONE);
                                }
                            }else{
                                rateservice.setVisibility(View.GONE);
                            }

                        }
                        else if(reqStat.equals("2")){
                            status.setText("COMPLETED");
                            status.setTextColor(ContextCompat.getColor(ProjectDetailsActivity.this.getApplicationContext(), R.color.colorPrimary));
                            accept.setVisibility(View.GONE);
                            cancel.setVisibility(View.GONE);
                            complete.setVisibility(View.GONE);

                            cardcomplete.setVisibility(View.VISIBLE);
                            cardreview.setVisibility(View.VISIBLE);
                            reviews.setText(requestData.get("customerreview").toString());
                            datecompleted.setText(UtilityClass.convertTimestamp(requestData.get("dateacompleted").toString()));

                            if(userType.equals("customer")) {
                                if(requestData.get("customerrating").toString().equals("0")) {
                                    rateservice.setVisibility(View.VISIBLE);
                                }else{
                                    rateservice.setVisibility(View.GONE);
                                }
                            }else{
                                rateservice.setVisibility(View.GONE);
                            }

                            // The stored rating is text parsed to a float. For example, "4" gives
                            // 4.0f, and "0" leaves the bar empty.
                            mRatingBar.setRating(Float.parseFloat(requestData.get("customerrating").toString()));

                        }
                        else if(reqStat.equals("3")){
                            status.setText("CANCELED");
                            status.setTextColor(ContextCompat.getColor(ProjectDetailsActivity.this.getApplicationContext(), R.color.colorPrimary));
                            accept.setVisibility(View.GONE);
                            cancel.setVisibility(View.GONE);
                            complete.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    showProgress(false);
                    message.setVisibility(View.VISIBLE);
                    message.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.failed_msg));
                    message.setText("Something went wrong. " + error.getMessage());
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Detaching here stops later snapshots from updating views of a destroyed activity.
        if (projectListener != null) {
            projectRef.removeEventListener(projectListener);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // When the screen was opened from a push notification, it may have no parent in
                // its task. Up then starts SabiActivity with NEW_TASK and CLEAR_TASK, replacing
                // the task; otherwise the activity simply finishes.
                if(from_push.equals("true")) {
                    Intent i = new Intent(this, SabiActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                }else{
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The overlay and the details view are always shown in opposite states.
     */
    private void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mDetailsView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void requestForSpecificPermission() {
        // Request code 101 is matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 101);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 101:
                // An empty grantResults array, which a request that was interrupted produces, is
                // treated as denied.
                int callPermission = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
