/*
 * Reads the page type (pageview) and the viewer from the intent, and the user id from
 * SessionManager. It then keeps a live Firebase query on ServiceRequests that matches the user's
 * combined id and status key. Each delivery rebuilds feedItems from scratch, reverses it,
 * refreshes ProjectListAdapter and toggles the empty-list message. Tapping a row opens
 * ProjectDetailsActivity with that request's key and the viewer. The progress overlay is shown
 * before the query and hidden on the first delivery.
 */
package com.mirivik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mirivik.adapter.ProjectListAdapter;
import com.mirivik.data.FeedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the session user's service requests of one status ("pending", "active" or "completed"),
 * as the business ("viewer" business) or as the customer (any other viewer).
 */
public class ProjectListActivity extends AppCompatActivity {

    SessionManager session;
    private View mProgressView;
    private TextView message;
    /**
     * pageview picks both the title and the status digit. viewer picks which status field is
     * queried and which party's name is shown.
     */
    String thisUserId, pageview, viewer;

    private ListView listView;
    private ProjectListAdapter listAdapter;
    private List<FeedItem> feedItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle b = getIntent().getExtras();
        pageview = b.getString("pageview");
        viewer = b.getString("viewer");

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        thisUserId = user.get("userid");

        // Upper-cases the first letter of pageview. For example, "active" with viewer "business"
        // gives "Active Tasks", and with any other viewer "Active Requests". pageview must be
        // non-empty for substring(0, 1).
        setTitle(pageview.substring(0, 1).toUpperCase() + pageview.substring(1) + (viewer.equals("business") ? " Tasks" : " Requests"));

        mProgressView = findViewById(R.id.progress_overlay);
        message = findViewById(R.id.message);
        listView = findViewById(R.id.list);
        feedItems = new ArrayList<FeedItem>();
        // The adapter holds this same list object, so clearing and refilling feedItems and then
        // calling notifyDataSetChanged updates the rows without a new adapter.
        listAdapter = new ProjectListAdapter(this, feedItems, viewer);
        listView.setAdapter(listAdapter);

        // open the request; its key is kept in userId
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ProjectListActivity.this, ProjectDetailsActivity.class);
                intent.putExtra("projectid", feedItems.get(position).getUserId());
                intent.putExtra("usertype", viewer);
                startActivity(intent);
            }
        });

        showProgress(true);
        loadProjects();
    }

    private void loadProjects() {
        // Without a signed-in Firebase user nothing is queried, and the progress overlay stays
        // visible.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {

            // Any pageview other than "active" or "completed", "pending" included, maps to 0. For
            // example, user u7 on the completed page as customer queries customerstatus equal to
            // "u7_2".
            String statusText = "0";
            if (pageview.equals("active")) {
                statusText = "1";
            } else if (pageview.equals("completed")) {
                statusText = "2";
            }
            String statusField = viewer.equals("business") ? "businessstatus" : "customerstatus";

            // stays attached, so a request that changes status leaves or joins this list
            FirebaseDatabase.getInstance().getReference().child("ServiceRequests").orderByChild(statusField).equalTo(thisUserId + "_" + statusText).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    showProgress(false);
                    // The listener fires again on every change, so the list is emptied first;
                    // otherwise each update would append the same requests again.
                    feedItems.clear();

                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        FeedItem item = new FeedItem();
                        item.setUserId(snapshot.getKey());
                        // Viewer "customer" sees the business name; any other viewer sees the
                        // customer name.
                        item.setName(snapshot.child(viewer.equals("customer") ? "businessname" : "customername").getValue().toString());
                        item.setDescription(snapshot.child("servicedescription").getValue().toString());
                        // Budget goes into the count-hype slot, delivery time into the timestamp
                        // slot and the creation time into date-joined, so the adapter must read
                        // them from those same slots.
                        item.setCountHype(snapshot.child("estimatedbudget").getValue().toString());
                        item.setTimeStamp(snapshot.child("timetodeliver").getValue().toString());
                        item.setDateJoined(snapshot.child("datecreated").getValue().toString());
                        // Every row gets this page's status word, not the stored status value.
                        item.setStatus(pageview);
                        feedItems.add(item);
                    }

                    // newest requests first
                    Collections.reverse(feedItems);
                    listAdapter.notifyDataSetChanged();

                    // This runs on every update, so the message appears when the last matching
                    // request leaves this status and hides again when one arrives.
                    if (feedItems.isEmpty()) {
                        message.setVisibility(View.VISIBLE);
                        message.setText("No " + pageview + " records yet.");
                    } else {
                        message.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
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
