/*
 * Lists every business account whose accountstatus is "1" below a fixed header, and opens a
 * business page when a row is tapped. onCreate sets up the header, the adapter over feedItems and
 * the click handler, then getBusinessList reads the Users node once, filtered by accounttype
 * "business", and appends one FeedItem per active business. The progress overlay is visible from
 * onCreate until that read finishes or fails.
 */
package com.mirivik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.mirivik.adapter.SearchListAdapter;
import com.mirivik.data.FeedItem;

import java.util.ArrayList;
import java.util.List;

public class ExploreActivity extends AppCompatActivity {
    private ListView listView;
    // Feed Item Class loaded from data package
    private List<FeedItem> feedItems;
    // Adapter Class loaded from adapter package
    private SearchListAdapter listAdapter;
    private View mProgressView;
    SessionManager session;
    /**
     * Holds the most recently tapped row.
     */
    FeedItem item;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mProgressView = findViewById(R.id.progress_overlay);
        listView = findViewById(R.id.list);
        feedItems = new ArrayList<FeedItem>();
        showProgress(true);
        LayoutInflater li = getLayoutInflater();
        // Inflated with listView as parent but not attached, so its layout parameters apply;
        // addHeaderView then shifts every data row down one position.
        ViewGroup header = (ViewGroup)li.inflate(R.layout.business_list_header, listView, false);
        TextView hTxt = header.findViewById(R.id.search_header);
        hTxt.setText("Business Listing");
        listView.addHeaderView(header);
        // SearchListAdapter object
        listAdapter = new SearchListAdapter(this, feedItems);

        listView.setAdapter(listAdapter);

        // On selecting a listview item
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The header view occupies position 0
                int index = position-1;
                System.out.println("mytag1: Position: "+position);
                // Position 0 is the header; tapping position 3 opens feedItems index 2.
                if (position > 0) {
                    item = feedItems.get(index);
                    // Selection action
                    Intent viewPost = new Intent(ExploreActivity.this, BusinessPageActivity.class);
                    // The extras reuse FeedItem fields as filled in getBusinessList: url holds the
                    // phone number, countHype the ratings and viewCount the total services.
                    viewPost.putExtra("picture", item.getProfilePic());
                    viewPost.putExtra("businessID", item.getUserId());
                    viewPost.putExtra("companyName", item.getName());
                    viewPost.putExtra("companyPhone", item.getUrl());
                    viewPost.putExtra("ratings", item.getCountHype());
                    viewPost.putExtra("totalServices", item.getViewCount());
                    ExploreActivity.this.startActivity(viewPost);
                }
            }
        });
        getBusinessList();
    }
    private void getBusinessList(){
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference myRef = database.getReference().child("Users");
        // The database filters by accounttype; the listener reads once, so later changes are not
        // shown until the activity is recreated.
        Query businessQuery = myRef.orderByChild("accounttype").equalTo("business");
        // Attach a listener to read the business users once
        businessQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The overlay is hidden before parsing, so it also disappears when no business
                // matches.
                showProgress(false);
                if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {
                    for (DataSnapshot areaSnapshot : dataSnapshot.getChildren()) {
                        // Every child read below is dereferenced with toString, so each listed
                        // field must exist; accounts whose status is not "1" are skipped.
                        String checkStatus=areaSnapshot.child("accountstatus").getValue().toString();
                        if(checkStatus.equals("1")){
                            FeedItem item = new FeedItem();
                            item.setUserId(areaSnapshot.getKey());
                            item.setProfilePic(areaSnapshot.child("picture").getValue().toString());
                            item.setName(areaSnapshot.child("usernames").getValue().toString());
                            item.setUrl(areaSnapshot.child("phonenumber").getValue().toString());
                            item.setStatus(areaSnapshot.child("keywords").getValue().toString());
                            // FeedItem fields are reused: description holds activestatus,
                            // bodyContent the incentive and showIdentity the available flag.
                            item.setDescription(areaSnapshot.child("activestatus").getValue().toString());
                            item.setBodyContent(areaSnapshot.child("incentive").getValue().toString());
                            item.setCountHype(areaSnapshot.child("ratings").getValue().toString());
                            item.setViewCount(areaSnapshot.child("totalservices").getValue().toString());
                            item.setDateJoined(areaSnapshot.child("datecreated").getValue().toString());
                            item.setShowIdentity(areaSnapshot.child("available").getValue().toString());
                            feedItems.add(item);
                            // The adapter is refreshed after each added item, so rows appear as
                            // the loop runs.
                            listView.setAdapter(listAdapter);
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                showProgress(false);
                // The database error message is shown to the user in a long toast.
                Toast.makeText(getApplicationContext(), databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }

        });
    }
    private void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up navigation just closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
