/*
 * Lists the entries under the Firebase "Vocabulary" node in a ListView, newest first. onCreate
 * shows the progress overlay, builds the adapter over feedItems and calls getLibraryWords. That
 * method reads once, and only when a Firebase user is signed in. Each child becomes a FeedItem
 * added to the shared list; the list is then reversed and the adapter notified.
 */
package com.mirivik;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.mirivik.adapter.LibraryWordsAdapter;
import com.mirivik.data.FeedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LibraryWordsActivity extends AppCompatActivity {
    FeedItem item;
    private ListView listView;
    /**
     * Shared with listAdapter, so it must be changed in place and followed by
     * notifyDataSetChanged.
     */
    private List<FeedItem> feedItems;
    private View mProgressView;
    private LibraryWordsAdapter listAdapter;

    // Session Manager Class
    SessionManager session;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the activity_category layout, which supplies the list and progress_overlay views
        // looked up below.
        setContentView(R.layout.activity_category);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        session = new SessionManager(getApplicationContext());

        // get user data from session
        session.getUserDetails();
        setTitle("Manage Library Words");
        mProgressView = findViewById(R.id.progress_overlay);
        // The overlay stays up until the first result or error arrives, or is hidden at once if no
        // Firebase user is signed in.
        showProgress(true);

        listView = findViewById(R.id.list);
        feedItems = new ArrayList<>();
        listAdapter = new LibraryWordsAdapter(this, feedItems);
        listView.setAdapter(listAdapter);

        getLibraryWords();
    }


    private void getLibraryWords(){
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
            Query vocabularyQuery = mDatabase.child("Vocabulary");
            // One-shot read of the whole node; later changes appear only when this screen is
            // opened again.
            vocabularyQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    showProgress(false);
                    // Children arrive ordered by key, and push keys grow with creation time, so
                    // the reverse after the loop puts the newest words first.
                    if (dataSnapshot.exists() && dataSnapshot.getChildrenCount()>0) {
                        for (DataSnapshot wordSnapshot: dataSnapshot.getChildren()) {
                            FeedItem item = new FeedItem();
                            // The generic FeedItem setters hold the record: key in userId, type in
                            // url, action code in status, caption in name, captionold in
                            // bodyContent, category in postTags, response in description and
                            // usagecount in countHype. Each child must hold all these fields, as
                            // KeywordActivity's add path writes them.
                            item.setUserId(wordSnapshot.getKey());
                            item.setUrl(wordSnapshot.child("type").getValue().toString());
                            item.setStatus(wordSnapshot.child("action").getValue().toString());
                            item.setName(wordSnapshot.child("caption").getValue().toString());
                            item.setBodyContent(wordSnapshot.child("captionold").getValue().toString());
                            item.setPostTags(wordSnapshot.child("category").getValue().toString());
                            item.setDescription(wordSnapshot.child("response").getValue().toString());
                            item.setCountHype(wordSnapshot.child("usagecount").getValue().toString());

                            //add the message to the feed list
                            feedItems.add(item);
                        }

                        // reverse the arraylist items
                        Collections.reverse(feedItems);
                        // notify data changes to list adapater
                        listAdapter.notifyDataSetChanged();
                    }
                    else {
                        // Shown when the node is missing or empty; the list stays empty.
                        Toast.makeText(LibraryWordsActivity.this, "Sorry we could not find any records.", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    showProgress(false);
                    Toast.makeText(LibraryWordsActivity.this, firebaseError.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
        else {
            // When signed out, the overlay is hidden and the list stays empty with no message.
            showProgress(false);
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
        switch (item.getItemId()){
            // The up arrow enabled in onCreate closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

}
