/*
 * Shows a fixed list of five admin options and, on a tap, starts the screen for that option,
 * passing an intent extra where a target screen serves more than one option. Viewing feedback and
 * viewing suggested keywords both open UserNotificationActivity, told apart only by the "pageview"
 * extra, and the action-bar up arrow closes this screen.
 */
package com.mirivik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mirivik.helper.DynamicListScroll;

public class AdminActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Admin Settings");

        // The click handler below maps list positions 0 to 4 to these entries by index, so
        // reordering or inserting an option means changing the position checks to match.
        final String[] optionArray = {
                "Add New Library Word",
                "Manage Library Words",
                "View All Feedbacks",
                "View All Suggested Keywords",
                "Send Notification"

        };

        ArrayAdapter adapter = new
                ArrayAdapter<String>(this,R.layout.list_profile, optionArray);

        final ListView listView = findViewById(R.id.theListView);
        listView.setAdapter(adapter);

        DynamicListScroll.getListViewSizeBasedFromChildren(listView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // This list has no header view, so position equals the array index: tapping "View
                // All Feedbacks" gives position 2.
                if(position == 0){

                    Intent i = new Intent(
                            AdminActivity.this,
                            KeywordActivity.class);
                    // Sends action "add" to KeywordActivity for the "Add New Library Word" entry.
                    i.putExtra("action", "add");
                    startActivity(i);
                }
                else if(position == 1){

                    Intent i = new Intent(
                            AdminActivity.this,
                            LibraryWordsActivity.class);
                    startActivity(i);
                }
                else if(position == 2){

                    Intent i = new Intent(
                            AdminActivity.this,
                            UserNotificationActivity.class);
                    // Same target as position 3; the two entries differ only in this "pageview"
                    // value, "feedback" versus "keywordsuggest".
                    i.putExtra("pageview", "feedback");
                    startActivity(i);

                }
                else if(position == 3){

                    Intent i = new Intent(
                            AdminActivity.this,
                            UserNotificationActivity.class);
                    i.putExtra("pageview", "keywordsuggest");
                    startActivity(i);

                }
                else if(position == 4){

                    Intent i = new Intent(
                            AdminActivity.this,
                            NotificationActivity.class);
                    startActivity(i);

                }

            }
        });


    }


    //handle the action bar clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the up arrow enabled in onCreate; finishing returns to the previous
        // screen, and returning true marks the click as handled.
        if(id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
