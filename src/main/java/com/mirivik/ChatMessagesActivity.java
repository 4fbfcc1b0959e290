/*
 * Lists the signed-in user's conversations that have unseen messages and opens the chat with
 * whichever user is tapped. onCreate reads the user id from SessionManager, gives the adapter the
 * feedItems list, shows the progress overlay and then calls loadAllChatMessages. That method
 * attaches a live Firebase listener on Chat/<userId> filtered to seen == false, which appends rows
 * to feedItems and notifies the adapter. The listener stays attached until onDestroy removes it.
 * This code only ever appends to feedItems, and findItemById keeps repeated callbacks from adding
 * the same user twice.
 */
package com.mirivik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.mirivik.adapter.CustomListAdapter;
import com.mirivik.data.FeedItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatMessagesActivity extends AppCompatActivity {

    SessionManager session;
    // Progress Bar
    private View mProgressView;
    FeedItem item;
    String thisUserId,userAcctType;

    private ListView listView;
    private CustomListAdapter listAdapter;
    private List<FeedItem> feedItems;
    /**
     * Kept as fields so onDestroy can detach the same listener from the same query.
     */
    private Query userChatsQuery;
    private ValueEventListener chatsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_messages);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Chat Messages");

        // session manager
        session = new SessionManager(getApplicationContext());
        mProgressView = findViewById(R.id.progress_overlay);

        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        // user id
        thisUserId = user.get("userid");
        // user accttype
        userAcctType = user.get("accounttype");

        listView = findViewById(R.id.theListView);

        feedItems = new ArrayList<FeedItem>();

        // The adapter is given feedItems, which the Firebase callback later appends to before
        // calling notifyDataSetChanged.
        listAdapter = new CustomListAdapter(this, feedItems);
        listView.setAdapter(listAdapter);

        // open the chat with the clicked user
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(ChatMessagesActivity.this, ChatActivity.class);
                // position indexes feedItems directly because this list has no header row.
                intent.putExtra("user_id", feedItems.get(position).getUserId());
                intent.putExtra("user_name", feedItems.get(position).getName());
                intent.putExtra("current_user_id", thisUserId);
                startActivity(intent);

            }
        });

        // show the progress bar
        showProgress(true);

        loadAllChatMessages();

    }

    private void loadAllChatMessages() {

        // check if the user is authenticated
        if(FirebaseAuth.getInstance().getCurrentUser() != null) {

            DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
            // Reads the children of Chat/<thisUserId>, ordered by their "seen" value and keeping
            // only those where it is false.
            userChatsQuery = ref.child("Chat").child(thisUserId).orderByChild("seen").equalTo(false);

            // listen for this user's unseen chats
            chatsListener = userChatsQuery.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // hide the progress bar
                    showProgress(false);

                    // When no unseen chats remain, the overlay is hidden but rows added by earlier
                    // callbacks stay in the list.
                    if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {

                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                            // Each child's key is used as the other user's id, so a user already
                            // listed from an earlier callback is skipped.
                            if (!findItemById(snapshot.getKey())) {

                                FeedItem item = new FeedItem();
                                item.setUserId(snapshot.getKey());
                                item.setName(snapshot.child("usernames").getValue().toString());
                                item.setProfilePic(snapshot.child("picture").getValue().toString());

                                // The chat's "timestamp" value is stored through setDateJoined.
                                item.setDateJoined(snapshot.child("timestamp").getValue().toString());

                                // update list adapter as well
                                feedItems.add(item);

                            }

                        }

                        // update listview
                        listAdapter.notifyDataSetChanged();

                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    showProgress(false);
                    Toast.makeText(getApplicationContext(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

        }
        else {
            // Without a signed-in user no query is made, so the overlay is hidden and the list
            // stays empty.
            showProgress(false);
        }

    }

    @Override
    protected void onDestroy() {
        // userChatsQuery is only assigned when a user was signed in, so it is null otherwise and
        // there is nothing to detach.
        if (userChatsQuery != null) {
            userChatsQuery.removeEventListener(chatsListener);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's Up arrow closes this screen rather than navigating to a parent
        // activity.
        if( id == android.R.id.home ){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows or hides the progress UI.
     */
    private void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Scans the whole list comparing user ids and returns true if any row matches, costing one
     * pass over feedItems for each child in a callback.
     */
    private boolean findItemById(String item_id) {
        boolean is_added = false;
        // check whether the user is already in the list
        for (FeedItem mItem : feedItems) {
            if (mItem.getUserId().equals(item_id)) {
                is_added = true;
            }

        }

        return is_added;

    }

}
