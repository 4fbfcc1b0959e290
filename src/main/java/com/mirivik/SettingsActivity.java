package com.mirivik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Settings menu screen with a fixed list of options, mapped by position like AdminActivity's.
 */
public class SettingsActivity extends AppCompatActivity {

    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Settings");
        session = new SessionManager(getApplicationContext());

        // The click listener maps rows by position, so this order must match the position checks
        // below.
        final String[] optionArray = {
                "Edit Profile",
                "Invite Friends",
                "Logout"
        };

        ArrayAdapter adapter = new
                ArrayAdapter<String>(this, R.layout.list_profile, optionArray);

        final ListView listView = findViewById(R.id.theListView);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if(position == 0){
                    startActivity(new Intent(SettingsActivity.this, EditProfileActivity.class));
                }
                else if(position == 1){
                    UtilityClass.inviteFriend(SettingsActivity.this);
                }
                else if(position == 2){
                    callLogout();
                }
            }
        });
    }

    /**
     * Same order as DashboardActivity.callLogout: the session is cleared, the first launch stays
     * over, and the restarted task leaves nothing to go Back to.
     */
    private void callLogout() {
        session.logoutUser();
        session.setFirstTimeLaunch(false);
        FirebaseAuth.getInstance().signOut();
        Intent startLogin = new Intent(this, LoginActivity.class);
        startActivity(Intent.makeRestartActivityTask(startLogin.getComponent()));
        finish();
    }

    //handle the action bar clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
