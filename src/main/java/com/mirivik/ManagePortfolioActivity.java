/*
 * Shows one business's Portfolio entries and lets the business owner add new ones.
 * getPortfolioList queries Portfolio once for children whose businessid equals the businessID
 * extra. It maps each child into a FeedItem in the list shared with PortfolioAdapter, reverses the
 * order and refreshes the adapter. addPortfolio pushes a new entry with an empty picture. On
 * success it clears the form and runs the query again, because the query does not listen for
 * changes.
 */
package com.mirivik;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mirivik.adapter.PortfolioAdapter;
import com.mirivik.data.FeedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists every Portfolio entry of one business, newest first. The business owner (session userid
 * equal to businessID) also gets a form to add an entry.
 */
public class ManagePortfolioActivity extends AppCompatActivity {

    /**
     * businessID and companyName come from the intent and userid from the session; comparing them
     * decides whether the form is shown, and userid also goes to the adapter.
     */
    String businessID, companyName, userid;
    private ListView listView;
    private List<FeedItem> feedItems;
    private PortfolioAdapter listAdapter;
    TextView emptyText;
    EditText title, description, prices, website;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_portfolio);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        businessID = extras.getString("businessID");
        companyName = extras.getString("companyName");

        setTitle(companyName + " Portfolio");

        userid = new SessionManager(getApplicationContext()).getUserDetails().get("userid");

        title = findViewById(R.id.portfolio_title);
        description = findViewById(R.id.portfolio_description);
        prices = findViewById(R.id.portfolio_prices);
        website = findViewById(R.id.portfolio_website);

        // only the owner of the business can add to its portfolio
        if (businessID.equals(userid)) {
            // Visibility is only ever set to VISIBLE here, so other users keep the form's layout
            // visibility.
            findViewById(R.id.add_form).setVisibility(View.VISIBLE);
        }

        Button addButton = findViewById(R.id.add_portfolio);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addPortfolio();
            }
        });

        emptyText = findViewById(R.id.empty);
        listView = findViewById(R.id.list);
        feedItems = new ArrayList<FeedItem>();

        // As on the business page, the delete button shows on entries of the session user.
        listAdapter = new PortfolioAdapter(this, feedItems, userid);
        listView.setAdapter(listAdapter);

        getPortfolioList();
    }

    /**
     * Get all portfolio entries of this business from Firebase Data source
     * Called once and will not listen for changes
     */
    private void getPortfolioList() {
        // Entries with equal businessid come back ordered by key, and pushed keys sort by creation
        // time, so the loop sees the oldest first.
        FirebaseDatabase.getInstance().getReference().child("Portfolio").orderByChild("businessid").equalTo(businessID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The shared list is emptied first, so running the query again replaces the
                // entries rather than adding duplicates.
                feedItems.clear();

                // A query with no match gives a snapshot that does not exist, which leads to the
                // empty text.
                if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {

                    emptyText.setVisibility(View.GONE);

                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        FeedItem feedItem = new FeedItem();

                        // The same fields BusinessPageActivity maps for its portfolio list.
                        feedItem.setBodyContent(postSnapshot.getKey());
                        // Each child must have all nine fields read here; addPortfolio always
                        // writes every one of them.
                        feedItem.setUserId(postSnapshot.child("businessid").getValue().toString());
                        feedItem.setProfilePic(postSnapshot.child("picture").getValue().toString());
                        feedItem.setName(postSnapshot.child("businessname").getValue().toString());
                        feedItem.setPostTags(postSnapshot.child("prices").getValue().toString());
                        feedItem.setUrl(postSnapshot.child("website").getValue().toString());
                        feedItem.setStatus(postSnapshot.child("title").getValue().toString());
                        feedItem.setDescription(postSnapshot.child("description").getValue().toString());
                        feedItem.setDateJoined(postSnapshot.child("datecreated").getValue().toString());

                        feedItems.add(feedItem);
                    }

                    // newest entries first
                    Collections.reverse(feedItems);

                } else {
                    emptyText.setText("No portfolio records yet.");
                }

                // Called in both branches, so an empty result also refreshes the list.
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void addPortfolio() {
        // The title is trimmed but not required, so an empty title is stored as "".
        String titleVal = title.getText().toString().trim();

        // datecreated is in the form the portfolio rows parse with Timestamp.valueOf.
        Map<String, Object> entry = new HashMap<String, Object>();
        entry.put("businessid", businessID);
        entry.put("businessname", companyName);
        entry.put("title", titleVal);
        entry.put("description", description.getText().toString().trim());
        entry.put("prices", prices.getText().toString().trim());
        entry.put("website", website.getText().toString().trim());
        // Written as an empty string so every entry has the picture child that getPortfolioList
        // reads.
        entry.put("picture", "");
        entry.put("datecreated", UtilityClass.getCurrentDateTime());

        FirebaseDatabase.getInstance().getReference().child("Portfolio").push().setValue(entry, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Toast.makeText(ManagePortfolioActivity.this, "Portfolio was updated successfully.", Toast.LENGTH_SHORT).show();
                    title.setText("");
                    description.setText("");
                    prices.setText("");
                    website.setText("");
                    // The query does not listen for changes, so it runs again to show the new
                    // entry.
                    getPortfolioList();
                } else {
                    Toast.makeText(ManagePortfolioActivity.this, "Something went wrong: " + databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow closes the screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
