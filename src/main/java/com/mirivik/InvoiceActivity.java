/*
 * One screen with two modes, chosen by the viewinvoice extra. In view mode it hides the form and
 * shows the text it was given. In send mode the customer extras fill the header, and the send
 * button first reads the customer's stored token. It then posts a JSON body to base_url plus
 * api/sendinvoice through the Volley queue held by AppController. The progress overlay stays up
 * from the click until Volley's success or error callback. from_push decides whether Up closes the
 * screen or restarts the home screen.
 */
package com.mirivik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mirivik.app.AppController;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * viewinvoice "true" shows an invoice received by push. "false" lets a business write an invoice
 * for the customer of a request and sends it to api/sendinvoice, which pushes it with gotopage
 * "invoice".
 */
public class InvoiceActivity extends AppCompatActivity {

    private View mProgressView;
    private TextView message;
    private EditText amount, description;
    String viewinvoice, customerID, customerName, businessName, customerContact;
    /**
     * Becomes "true" when the intent carries a from_push extra at all, whatever its value.
     */
    String from_push = "false";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Invoice");

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        if (intent.hasExtra("from_push")) {
            from_push = "true";
        }
        // Both modes need this extra; any value other than "true" gives send mode.
        viewinvoice = b.getString("viewinvoice");

        mProgressView = findViewById(R.id.progress_overlay);
        message = findViewById(R.id.message);
        TextView textHeader = findViewById(R.id.textHeader);

        if (viewinvoice.equals("true")) {
            textHeader.setText("Invoice Received");
            findViewById(R.id.invoiceform).setVisibility(View.GONE);
            message.setVisibility(View.VISIBLE);
            // In view mode the customer fields, amount and description stay null and no send
            // listener is set.
            message.setText(b.getString("message"));
        } else {
            customerID = b.getString("customerid");
            customerName = b.getString("customername");
            businessName = b.getString("businessname");
            customerContact = b.getString("customercontact");

            textHeader.setText("Send Invoice");
            TextView customername = findViewById(R.id.customername);
            // Shows, for example, "To: " followed by the customer's name and contact, separated by
            // a space.
            customername.setText("To: " + customerName + " " + customerContact);
            amount = findViewById(R.id.amount);
            description = findViewById(R.id.description);

            Button sendButton = findViewById(R.id.send_invoice);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendInvoice();
                }
            });
        }
    }

    private void sendInvoice() {
        // The overlay covers both the token read and the HTTP post; only the two Volley callbacks
        // hide it.
        showProgress(true);
        // Built at the click, before the async read, so it holds the form as it was then; amount
        // 500 and description "Repairs" give three lines ending "Amount: 500" and "Description:
        // Repairs". The amount is free text and is not parsed.
        final String invoiceText = "Invoice from " + businessName + "\nAmount: " + amount.getText().toString()
                + "\nDescription: " + description.getText().toString();

        // the push goes to the token stored for the customer
        FirebaseDatabase.getInstance().getReference().child("Users").child(customerID).child("firebasetoken").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final String POST_TASK_URL = getResources().getString(R.string.base_url).concat("api/sendinvoice");

                Map<String, String> params = new HashMap<String, String>();
                // String.valueOf gives the text "null" when the customer has no stored token, and
                // the request is still sent.
                params.put("firebasetoken", String.valueOf(dataSnapshot.getValue()));
                params.put("ticker", "New Invoice Alert");
                params.put("title", "Invoice from " + businessName);
                params.put("message", invoiceText);

                // new JSONObject(params) turns the map into the request body; the response's
                // contents are not read, only whether it succeeded.
                JsonObjectRequest jsonobj = new JsonObjectRequest(Request.Method.POST, POST_TASK_URL, new JSONObject(params),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                showProgress(false);
                                // The fields are cleared only on success, so a failed send keeps
                                // the input for another try.
                                amount.setText("");
                                description.setText("");
                                message.setVisibility(View.VISIBLE);
                                message.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.success_msg));
                                message.setText("Invoice has been sent to " + customerName + ".");
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showProgress(false);
                        message.setVisibility(View.VISIBLE);
                        message.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.failed_msg));
                        message.setText("Something went wrong. Invoice was not sent.");
                    }
                });

                // The queue sends the request off the main thread and delivers the callbacks back
                // on it, where the views are changed.
                AppController.getInstance().addToRequestQueue(jsonobj);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void showProgress(final boolean show) {
        // GONE also removes the overlay from the layout while it is hidden.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // opened from a notification: go to the home screen instead of closing the app
            if (from_push.equals("true")) {
                Intent i = new Intent(this, SabiActivity.class);
                // NEW_TASK with CLEAR_TASK starts SabiActivity as the root of a fresh task,
                // dropping this screen and anything beneath it.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
