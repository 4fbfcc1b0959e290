/*
 * Decides in onCreate whether to forward at once or to show a message, and leaves the rest to
 * callContinue when the one button is pressed. The welcome and nextpage fields carry the extras
 * from onCreate to callContinue. Both start empty, and callContinue reads an empty welcome as the
 * first-launch case. Every path out of the screen finishes it.
 */
package com.mirivik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Launcher and message screen. Without extras it routes to SabiActivity when a session exists,
 * else to LoginActivity, showing a welcome text first on the very first launch. With "welcome" it
 * shows a pushed message, the how-to text or the new-business greeting, and "nextpage" decides
 * where the continue button leads.
 */
public class WelcomeActivity extends AppCompatActivity {

    SessionManager session;
    String welcome = "", nextpage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getApplicationContext());

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The "welcome" extra is checked before the session, so a signed-in user opened from a
        // push still sees the message.
        if (intent.hasExtra("welcome")) {
            welcome = extras.getString("welcome");
            nextpage = extras.getString("nextpage");
        } else if (session.isLoggedIn()) {
            startActivity(new Intent(this, SabiActivity.class));
            finish();
            // Returning here skips setContentView, so the forwarding paths inflate no layout.
            return;
        } else if (!session.isFirstTimeLaunch()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // Reached only with a "welcome" extra, or for a signed-out user on the first launch.
        setContentView(R.layout.activity_welcome);
        TextView welcomeText = findViewById(R.id.welcome_text);
        Button btnContinue = findViewById(R.id.btn_continue);

        // A welcome value none of these branches know, like the empty one, gets the default
        // welcome text.
        if (welcome.equals("push_notify")) {
            setTitle("Notification");
            welcomeText.setText(extras.getString("content"));
        } else if (welcome.equals("business")) {
            setTitle("How To");
            welcomeText.setText("Type the service you need, like \"plumber\" or \"hair stylist\", and Sabi finds the businesses close to you."
                    + "\n\nOpen a business to see its ratings, portfolio and reviews, then send it a request."
                    + "\n\nFollow your requests from the menu, chat with the business, and rate the service once it is completed.");
        } else if (welcome.equals("new_business")) {
            setTitle("Become A Business");
            welcomeText.setText("Hello " + extras.getString("firstnames") + ","
                    + "\n\nAs a business, customers close to you can find you and send you requests."
                    + "\n\nContinue, then complete your profile so customers know what you offer.");
        } else {
            welcomeText.setText("Welcome to Sabi."
                    + "\n\nFind services close to you, chat with businesses and get your tasks done.");
        }

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callContinue();
            }
        });
    }

    private void callContinue() {
        // Empty means onCreate took the first-launch path, since every message path sets welcome
        // from the extra.
        if (welcome.equals("")) {
            // The first launch ends once the welcome has been seen.
            session.setFirstTimeLaunch(false);
            startActivity(new Intent(this, LoginActivity.class));
        } else if (nextpage.equals("new_business")) {
            // The account type is written both remotely and in the session, so the dashboard and
            // later launches see "business" without another read.
            HashMap<String, String> user = session.getUserDetails();
            UtilityClass.updateFirebaseField("accounttype", "business", user.get("userid"));
            session.updateSessionField("accounttype", "business");
            Intent i = new Intent(this, DashboardActivity.class);
            i.putExtra("new_business", "true");
            startActivity(i);
        } else {
            startActivity(new Intent(this, SabiActivity.class));
        }
        finish();
    }
}
