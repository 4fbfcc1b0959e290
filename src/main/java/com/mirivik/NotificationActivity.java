/*
 * Validates a title and a message, then POSTs them as a JSON body to api/notifyusers under the
 * app's base_url, through Volley's shared request queue. The same text goes out as both ticker and
 * title, and viewpage is fixed to push_notify. On a success response both fields are cleared. On
 * any Volley error they are kept and a toast reports the failure.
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mirivik.app.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Admin screen that sends a title and message to every user as a "push_notify" notification.
 */
public class NotificationActivity extends AppCompatActivity {

    /**
     * Bound in onCreate and read again in the response callback, which clears them.
     */
    private EditText title, message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Send Notification");

        title = findViewById(R.id.title);
        message = findViewById(R.id.message);

        Button sendButton = findViewById(R.id.send_notification);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSend();
            }
        });
    }

    private void attemptSend() {
        String sTitle = title.getText().toString().trim();
        String sMessage = message.getText().toString().trim();
        // The title is checked before the message, so when both are blank only the title gets the
        // error and the focus.
        if (TextUtils.isEmpty(sTitle)) {
            title.setError(getString(R.string.error_field_required));
            title.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(sMessage)) {
            message.setError(getString(R.string.error_field_required));
            message.requestFocus();
            return;
        }

        // The resource base_url must end with "/" for "api/notifyusers" to join as a path.
        String endpointUrl = getResources().getString(R.string.base_url).concat("api/notifyusers");

        Map<String, String> params = new HashMap<String, String>();
        params.put("viewpage", "push_notify");
        params.put("ticker", sTitle);
        params.put("title", sTitle);
        params.put("message", sMessage);

        // new JSONObject(params) turns the map into a flat object of four string fields.
        // JsonObjectRequest expects a JSON object back, so a body that does not parse as one
        // arrives through onErrorResponse rather than onResponse.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                endpointUrl, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        title.setText("");
                        message.setText("");
                        // Inside the anonymous listener, this is not a Context, so the toast is
                        // given the application context.
                        Toast.makeText(getApplicationContext(), "Notification sent.", Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Notification could not be sent.", Toast.LENGTH_SHORT).show();
            }
        });

        // AppController supplies the queue. Volley runs the request off the main thread and calls
        // both listeners back on it.
        AppController.getInstance().addToRequestQueue(jsonObjReq);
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
