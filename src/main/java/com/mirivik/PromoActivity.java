/*
 * For a signed-in user, a one-time read of the isadmin flag creates PromoAdapter with that flag.
 * Only then does getPromoList do a one-time read of the whole Promotion node into feedItems. Each
 * child becomes a FeedItem, then the list is reversed and the adapter notified. An empty node
 * shows the empty text instead. With no signed-in user, no adapter is set and nothing is read.
 */
package com.mirivik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mirivik.adapter.PromoAdapter;
import com.mirivik.data.FeedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists every Promotion entry, newest first, through PromoAdapter. Admins (Users/<uid>/isadmin
 * "1") can verify and delete the entries there.
 */
public class PromoActivity extends AppCompatActivity {

    private ListView listView;
    /**
     * Shared with PromoAdapter by reference: getPromoList fills it, and notifyDataSetChanged shows
     * the change.
     */
    private List<FeedItem> feedItems;
    private PromoAdapter listAdapter;
    /**
     * Stays visible until the promotions load. It is hidden when at least one entry exists, and
     * otherwise given the no-offers text.
     */
    TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Offers");

        listView = findViewById(R.id.list);
        emptyText = findViewById(R.id.empty);
        feedItems = new ArrayList<FeedItem>();

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user != null) {

            // The adapter needs the admin flag, so the list is loaded once it is known. A missing
            // isadmin reads as "null", which is not "1".
            FirebaseDatabase.getInstance().getReference().child("Users").child(user.getUid()).child("isadmin").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // String.valueOf turns any stored value into text, so a numeric 1 also reads
                    // as "1".
                    String isAdmin = String.valueOf(dataSnapshot.getValue());
                    listAdapter = new PromoAdapter(PromoActivity.this, feedItems, isAdmin);
                    listView.setAdapter(listAdapter);

                    // getPromoList is called only from here, so listAdapter is already set when
                    // its callback uses it.
                    getPromoList();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Get all promotions from Firebase Data source
     * Called once and will not listen for changes
     */
    private void getPromoList() {
        FirebaseDatabase.getInstance().getReference().child("Promotion").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {

                    emptyText.setVisibility(View.GONE);

                    // feedItems starts empty and this read runs once per activity, so no clearing
                    // is needed before adding.
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        // The entry's push key goes into the body-content slot, which is the only
                        // place a row records which Promotion child it came from.
                        FeedItem feedItem = new FeedItem();

                        // Fields are mapped as PromoAdapter's class comment describes.
                        feedItem.setBodyContent(postSnapshot.getKey());
                        // getValue(String.class) gives null for a missing child, so an entry that
                        // lacks a field gets a null slot.
                        feedItem.setUserId(postSnapshot.child("businessid").getValue(String.class));
                        feedItem.setName(postSnapshot.child("businessname").getValue(String.class));
                        feedItem.setEmail(postSnapshot.child("companyphone").getValue(String.class));
                        feedItem.setStatus(postSnapshot.child("title").getValue(String.class));
                        feedItem.setPostTags(postSnapshot.child("expirydate").getValue(String.class));
                        feedItem.setDescription(postSnapshot.child("description").getValue(String.class));
                        feedItem.setProfilePic(postSnapshot.child("picture").getValue(String.class));
                        // The verified flag is carried in the count-hype slot; a newly posted
                        // promo has "0" there.
                        feedItem.setCountHype(postSnapshot.child("verified").getValue(String.class));
                        feedItem.setDateJoined(postSnapshot.child("datecreated").getValue(String.class));

                        feedItems.add(feedItem);
                    }

                    // push keys grow with time, so this puts the newest promo first
                    Collections.reverse(feedItems);
                    listAdapter.notifyDataSetChanged();

                } else {
                    // In this branch the empty view stays visible, now with its text set.
                    emptyText.setText("No offers yet.");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The drawer finishes SabiActivity when it opens this screen, so Up starts it again.
        if (id == android.R.id.home) {
            startActivity(new Intent(PromoActivity.this, SabiActivity.class));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
