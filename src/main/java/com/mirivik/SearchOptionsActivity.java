/*
 * Shows a two-row search menu that sends the user either to a list of nearby services or to the
 * category browser. onCreate reads the session user and the latitude and longitude extras, builds
 * the rows through CustomListAdapter and registers a click listener. That listener uses the
 * coordinates captured when the screen was created.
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
import java.util.HashMap;
import java.util.List;

public class SearchOptionsActivity extends AppCompatActivity {
    private ListView listView;
    private CustomListAdapter listAdapter;
    private List<FeedItem> feedItems;
    FeedItem item;
    SessionManager session;
    String thisUserId, userAcctType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_options);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Search Options");

        session = new SessionManager(getApplicationContext());
        final HashMap<String, String> user = session.getUserDetails();
        thisUserId = user.get("userid");
        userAcctType = user.get("accounttype");

        Bundle bundle = getIntent().getExtras();
        // Coordinates arrive as strings and are parsed once; Double.parseDouble throws if either
        // extra is missing or not a number. They are final so the click listener can capture them.
        final double latitude =Double.parseDouble(bundle.getString("latitude"));
        final double longitude =Double.parseDouble(bundle.getString("longitude"));

        listView = findViewById(R.id.theListView);
        feedItems = new ArrayList<FeedItem>();

        // name and pic run in parallel, so index i of each forms row i.
        String[] name = { "See Services Close To You", "Find Services By Category" };
        String[] pic = { "ic_explore_black_24dp",  "ic_zoom_in_black_24dp"};
        for (int i=0; i < name.length; i++) {
            FeedItem item = new FeedItem();
            item.setName(name[i]);
            item.setProfilePic(pic[i]);
            feedItems.add(item);
        }
        listAdapter = new CustomListAdapter(this, feedItems);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the nearby row and 1 the category row, matching the name array
                // order; the category screen gets no extras, so only the nearby row uses the
                // coordinates.
                if(position == 0){
                    //see services close to you
                    Intent intent = new Intent(SearchOptionsActivity.this, BusinessListActivity.class);
                    // The parsed values are turned back into strings, which can change the text:
                    // for example, "6.50" parses to 6.5 and is sent as "6.5".
                    intent.putExtra("latitude", Double.toString(latitude));
                    intent.putExtra("longitude", Double.toString(longitude));
                    intent.putExtra("queryString", "");
                    intent.putExtra("placeName", "");
                    intent.putExtra("searchmode", "notag");
                    startActivity(intent);
                }
                else if(position == 1){
                    //find services by category
                    Intent intent = new Intent(SearchOptionsActivity.this, BusinessCategoryActivity.class);
                    startActivity(intent);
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
