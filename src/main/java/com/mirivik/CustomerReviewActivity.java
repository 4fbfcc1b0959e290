/*
 * Shows the customer reviews of one business, whose id and name arrive as intent extras. onCreate
 * builds a header row reading "<name> Has No Reviews" and attaches the adapter. getReviewList then
 * makes a single Firebase read of ServiceRequests where businessreview equals the business id. It
 * keeps requests with a non-empty completion date, updates the header count and reverses the list
 * before refreshing it. Because the header occupies list position 0, the click handler shifts
 * positions by one to find the selected review.
 */
package com.mirivik;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.mirivik.adapter.CustomerReviewAdapter;
import com.mirivik.data.FeedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomerReviewActivity extends AppCompatActivity {

    String businessID, businessName;
    // Progress Bar
    private View mProgressView;
    FeedItem item;

    private ListView listView;
    private CustomerReviewAdapter listAdapter;

    private List<FeedItem> feedItems;
    /**
     * Starts as "No" so the header reads "Has No Reviews" until the load replaces it with a
     * number.
     */
    String count_reviews = "No";
    TextView headerTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_review);

        // get the business from the intent
        Bundle extras = getIntent().getExtras();
        businessID = extras.getString("businessID");
        businessName = extras.getString("businessName");

        setTitle("Users Reviews");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mProgressView = findViewById(R.id.progress_overlay);

        listView = findViewById(R.id.list);
        feedItems = new ArrayList<FeedItem>();

        // show the progress bar
        showProgress(true);

        // Inflated against listView for its layout params but not attached, since addHeaderView
        // inserts it.
        ViewGroup headerView = (ViewGroup)getLayoutInflater().inflate(R.layout.business_list_header, listView, false);
        headerTitle = headerView.findViewById(R.id.search_header);
        headerTitle.setText(businessName + " Has " + count_reviews + " Reviews");

        // The header is added before setAdapter, the order that older Android versions require.
        listView.addHeaderView(headerView);

        listAdapter = new CustomerReviewAdapter(this, feedItems);
        listView.setAdapter(listAdapter);

        // remember the clicked review
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // skip the header row
                int index = position - 1;

                // Position 0 is the header and is ignored; position 3, for example, selects
                // feedItems index 2.
                if (position > 0) {
                    item = feedItems.get(index);
                }

            }
        });

        // show reviews list
        getReviewList();

    }



    private void getReviewList() {

        // check if the user is authenticated
        if(FirebaseAuth.getInstance().getCurrentUser() != null) {

            DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
            Query reviewsQuery = ref.child("ServiceRequests").orderByChild("businessreview").equalTo(businessID);

            // load the reviews of this business
            reviewsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot) {

                    // Set only when at least one request passes the completion-date check.
                    boolean is_reviewed = false;

                    // hide the progress bar
                    showProgress(false);

                    if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {

                        for (final DataSnapshot snapshot : dataSnapshot.getChildren()) {

                            // only add requests that have a completion date
                            if (!TextUtils.isEmpty(snapshot.child("dateacompleted").getValue().toString())) {
                                is_reviewed = true;
                                FeedItem mItem = new FeedItem();
                                mItem.setUserId(snapshot.getKey());
                                mItem.setName(snapshot.child("customername").getValue().toString());
                                mItem.setDescription(snapshot.child("customerreview").getValue().toString());
                                // The rating is stored through setCountHype and the completion
                                // date through setDateJoined.
                                mItem.setCountHype(snapshot.child("customerrating").getValue().toString());
                                mItem.setDateJoined(snapshot.child("dateacompleted").getValue().toString());

                                // update list adapter as well
                                feedItems.add(mItem);
                            }

                        }

                        // update the heading with the number of listed reviews
                        if (is_reviewed) {
                            // getReviewList runs once per activity, so the list size is the number
                            // of completed requests; five matches with three completed give
                            // "<name> Has 3 Reviews".
                            count_reviews = Integer.toString(feedItems.size());
                            headerTitle.setText(businessName + " Has " + count_reviews + " Reviews");
                        } else {
                            // Reached when requests matched the business but none had a completion
                            // date.
                            headerTitle.setText(businessName + " Has No Reviews");
                        }

                        // reverse the order of the reviews
                        Collections.reverse(feedItems);

                        // update listview
                        listView.setAdapter(listAdapter);
                        // The adapter is set again before notifying it of the changed list.
                        listAdapter.notifyDataSetChanged();

                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A failed or denied read hides the overlay and shows Firebase's error
                    // message, leaving the header at "No Reviews".
                    showProgress(false);
                    Toast.makeText(getApplicationContext(), databaseError.getMessage(), Toast.LENGTH_LONG).show();
                }
            });

        }

    }


    /**
     * Shows or hides the progress UI.
     */
    private void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow closes this screen rather than navigating to a parent activity.
        if( id == android.R.id.home ){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
