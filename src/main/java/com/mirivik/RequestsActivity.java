/*
 * Builds a three-row menu of pending, active and completed work and opens ProjectListActivity for
 * the tapped row. The pageview extra picks the wording: "tasks" gives the business-side labels and
 * title, and any other value gives the customer-side ones. The totalPending and totalActive extras
 * appear as counts on the first two rows, while the third row has none. On a tap, the row position
 * becomes the pageview extra sent onward, and the same pageview test picks the viewer extra.
 */
package com.mirivik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mirivik.adapter.CustomListAdapter;
import com.mirivik.data.FeedItem;

import java.util.ArrayList;
import java.util.List;

public class RequestsActivity extends AppCompatActivity {
    private ListView listView;
    private CustomListAdapter listAdapter;
    private List<FeedItem> feedItems;
    FeedItem item;
    /**
     * pageview, totalPending and totalActive come from the launching intent; settitle holds the
     * screen title chosen from pageview.
     */
    String pageview,totalPending,totalActive,settitle="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requests);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
//        gets the extras from the parent activity
        Bundle bundle = getIntent().getExtras();
        // pageview is compared with "tasks" here and again inside the click listener, so the
        // launching intent has to supply it.
        pageview = bundle.getString("pageview");
        totalPending = bundle.getString("totalPending");
        totalActive = bundle.getString("totalActive");

        listView = findViewById(R.id.theListView);
        feedItems = new ArrayList<FeedItem>();

        // The three arrays run in parallel: index i of name, pic and count describes row i, so
        // they must keep the same length and the same order as the positions handled in
        // onItemClick.
        String name[];
        String pic[];
        String count[];
        if(pageview.equals("tasks")){
            //menu pending, active, completed
            settitle = "My Tasks Menu";
            name = new String[]{"Pending Customers", "Active Customers", "Jobs Completed"};
            pic = new String[]{"ic_event_pending_black_24dp", "ic_event_active_black_24dp", "ic_event_completed_black_24dp"};
            // The completed row gets an empty count; for example, totalPending "3" and totalActive
            // "1" give row counts "3", "1" and "".
            count = new String[]{totalPending,totalActive,""};
        }
        else{
            settitle = "My Requests Menu";
            //menu pending, active, completed
            name = new String[]{"Pending Requests", "Active Projects", "Completed Projects"};
            pic = new String[]{"ic_event_pending_black_24dp", "ic_event_active_black_24dp", "ic_event_completed_black_24dp"};
            count = new String[]{totalPending,totalActive,""};
        }
        setTitle(settitle);
        for (int i=0; i < name.length; i++) {
            FeedItem item = new FeedItem();
            item.setName(name[i]);
            // The icon is passed as a drawable name string, not a resource ID, and
            // CustomListAdapter receives that name.
            item.setProfilePic(pic[i]);
            item.setCountHype(count[i]);
            feedItems.add(item);
        }
        listAdapter = new CustomListAdapter(this, feedItems);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the array order above: 0 is pending, 1 active and 2 completed.
                // With pageview "tasks", tapping row 1 sends pageview "active" and viewer
                // "business"; any other pageview sends viewer "customer" instead. Any other
                // position starts nothing.
                if(pageview.equals("tasks")){

                    if(position == 0){
                        //pending projects
                        Intent intent = new Intent(RequestsActivity.this, ProjectListActivity.class);
                        intent.putExtra("pageview", "pending");
                        intent.putExtra("viewer", "business");
                        startActivity(intent);
                    }
                    else if(position == 1){
                        //active projects
                        Intent intent = new Intent(RequestsActivity.this, ProjectListActivity.class);
                        intent.putExtra("pageview", "active");
                        intent.putExtra("viewer", "business");
                        startActivity(intent);
                    }
                    else if(position == 2){
                        //completed projects
                        Intent intent = new Intent(RequestsActivity.this, ProjectListActivity.class);
                        intent.putExtra("pageview", "completed");
                        intent.putExtra("viewer", "business");
                        startActivity(intent);
                    }

                }
                else{
                    //requesting is a customer

                    if(position == 0){
                        //pending projects
                        Intent intent = new Intent(RequestsActivity.this, ProjectListActivity.class);
                        intent.putExtra("pageview", "pending");
                        intent.putExtra("viewer", "customer");
                        startActivity(intent);
                    }
                    else if(position == 1){
                        //active projects
                        Intent intent = new Intent(RequestsActivity.this, ProjectListActivity.class);
                        intent.putExtra("pageview", "active");
                        intent.putExtra("viewer", "customer");
                        startActivity(intent);
                    }
                    else if(position == 2){
                        //completed projects
                        Intent intent = new Intent(RequestsActivity.this, ProjectListActivity.class);
                        intent.putExtra("pageview", "completed");
                        intent.putExtra("viewer", "customer");
                        startActivity(intent);
                    }
                }

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        //the action bar home button closes this screen
        switch (menuItem.getItemId())
        {
            case android.R.id.home:
                finish(); //closes activity and returns to the last one in the back-stack
                return true;   //consumes the event when there is a match
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }


}
