/*
 * Shows the admin a one-time list of either feedback entries or keyword suggestions. onCreate
 * reads the "pageview" extra, which picks both the title and the database node, attaches an empty
 * list to UserNotificationAdapter and then calls getEntries. getEntries reads that node once,
 * turns each child into a FeedItem, reverses the list and tells the adapter to redraw. The
 * progress overlay is shown before the read and hidden when the data arrives. The Up button either
 * finishes the screen or, after a push, restarts at SabiActivity.
 */
package com.mirivik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mirivik.adapter.UserNotificationAdapter;
import com.mirivik.data.FeedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the UsersFeedback ("feedback") or SuggestedKeywords ("keywordsuggest") entries for the
 * admin, newest first.
 */
public class UserNotificationActivity extends AppCompatActivity {

    private ListView listView;
    private List<FeedItem> feedItems;
    private View mProgressView;
    private UserNotificationAdapter listAdapter;
    /**
     * Also handed to the adapter, and checked again for each entry to decide which fields are
     * read.
     */
    String pageview;
    /**
     * Kept as the text "true" or "false" and compared with equals in onOptionsItemSelected.
     */
    String from_push = "false";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_notification);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // The launching intent must carry extras with "pageview". Without extras, getExtras() is
        // null and this line throws.
        pageview = intent.getExtras().getString("pageview");
        // Any "from_push" extra sets the flag, whatever its value.
        if (intent.hasExtra("from_push")) {
            from_push = "true";
        }

        // Any other pageview value leaves the title unchanged and tableName empty.
        String tableName = "";
        if (pageview.equals("feedback")) {
            setTitle("User Feedbacks");
            tableName = "UsersFeedback";
        } else if (pageview.equals("keywordsuggest")) {
            setTitle("Suggested Keywords");
            tableName = "SuggestedKeywords";
        }

        mProgressView = findViewById(R.id.progress_overlay);
        showProgress(true);

        listView = findViewById(R.id.list);
        feedItems = new ArrayList<>();
        // The adapter keeps this same list instance. getEntries adds to feedItems and then calls
        // notifyDataSetChanged, and that alone refreshes the rows.
        listAdapter = new UserNotificationAdapter(this, feedItems, pageview);
        listView.setAdapter(listAdapter);

        getEntries(tableName);
    }

    private void getEntries(String tableName) {
        // A single-value read: entries added or changed later are not shown until the screen is
        // opened again.
        FirebaseDatabase.getInstance().getReference().child(tableName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                showProgress(false);
                // A node that is missing or has no children gets the toast instead of rows.
                if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {
                    // The entry key goes in url, which the adapter uses to flag the entry as
                    // resolved, and attended in status, where "1" hides that link; the phone
                    // number goes in postTags for the call button. A missing field reads as the
                    // text "null".
                    for (DataSnapshot entrySnapshot : dataSnapshot.getChildren()) {
                        FeedItem item = new FeedItem();
                        item.setUrl(entrySnapshot.getKey());
                        item.setStatus(String.valueOf(entrySnapshot.child("attended").getValue()));
                        item.setUserId(String.valueOf(entrySnapshot.child("userid").getValue()));
                        item.setName(String.valueOf(entrySnapshot.child("usernames").getValue()));
                        item.setPostTags(String.valueOf(entrySnapshot.child("phonenumber").getValue()));
                        // Feedback entries fill bodyContent and description. Keyword entries fill
                        // only description, so their bodyContent stays null.
                        if (pageview.equals("feedback")) {
                            item.setBodyContent(String.valueOf(entrySnapshot.child("subject").getValue()));
                            item.setDescription(String.valueOf(entrySnapshot.child("message").getValue()));
                        } else {
                            item.setDescription(String.valueOf(entrySnapshot.child("keyword").getValue()));
                        }
                        feedItems.add(item);
                    }

                    // reverse the arraylist items
                    Collections.reverse(feedItems);
                    // The redraw happens once, after the whole list is built and reversed, rather
                    // than once per entry.
                    listAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(UserNotificationActivity.this, "Sorry we could not find any records.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Shows or hides the progress UI.
     */
    private void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Opened from a notification there is nothing below this screen, so start the app's
            // main screen as a new task instead.
            if (from_push.equals("true")) {
                // NEW_TASK with CLEAR_TASK removes this screen along with the rest of the task, so
                // Back from SabiActivity cannot return here.
                Intent i = new Intent(this, SabiActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
