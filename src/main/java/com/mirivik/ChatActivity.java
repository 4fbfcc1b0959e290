/*
 * Runs a two-person chat. onCreate takes both user ids and the other user's name from the intent
 * and the sender's display name from the session. It then marks this conversation seen, reads the
 * sender's picture once, wires the send button and starts a live listener on the session user's
 * copy of the messages. sendMessage writes each message twice under one pushed key, one copy for
 * each side. It then replaces the receiver's Chat entry and asks UtilityClass to notify the other
 * user. A sent message reaches the screen through the same listener, because it lands in the path
 * being watched; it is not added to the list directly.
 */
package com.mirivik;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.mirivik.adapter.SabiChatAdapter;
import com.mirivik.data.FeedItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat between the session user and one other user. Messages are kept under
 * messages/<me>/<other> for each side; Chat/<receiver>/<sender> tells the receiver whether the
 * chat has been seen.
 */
public class ChatActivity extends AppCompatActivity {

    /**
     * Values put into each FeedItem's filetype to mark which side wrote a message.
     */
    private String LEFT_MSG = "LEFT_MSG";
    private String RIGHT_MSG = "RIGHT_MSG";

    SessionManager session;
    private DatabaseReference mRootRef;
    /**
     * mChatUser is the other user's id and mCurrentUserId the session user's; usernames is the
     * session user's display name, sent with each Chat entry and notification.
     */
    private String mChatUser, mChatUserName, mCurrentUserId, usernames;
    // The sender's picture as written to the receiver's Chat entry; stays empty until
    // Users/<me> has been read.
    private String mPicture = "";

    private EditText edMessage;
    private ListView listView;
    private SabiChatAdapter listAdapter;
    private List<FeedItem> feedItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        mChatUser = extras.getString("user_id");
        mChatUserName = extras.getString("user_name");
        // The current user id comes from the intent rather than the session, and every database
        // path below is built from it.
        mCurrentUserId = extras.getString("current_user_id");
        setTitle(mChatUserName);

        session = new SessionManager(getApplicationContext());
        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        usernames = user.get("usernames");

        mRootRef = FirebaseDatabase.getInstance().getReference();

        // opening the chat marks it seen
        mRootRef.child("Chat").child(mCurrentUserId).child(mChatUser).child("seen").setValue(true);

        mRootRef.child("Users").child(mCurrentUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A user record without a picture child leaves mPicture as the empty string.
                if (dataSnapshot.hasChild("picture")) {
                    mPicture = dataSnapshot.child("picture").getValue().toString();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        listView = findViewById(R.id.chatlist);
        feedItems = new ArrayList<>();
        listAdapter = new SabiChatAdapter(this, feedItems);
        listView.setAdapter(listAdapter);

        edMessage = findViewById(R.id.editTextMessage);
        Button btSendMessage = findViewById(R.id.buttonMessage);
        btSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });

        loadMessages();
    }

    private void loadMessages() {
        // The listener fires with the whole conversation each time, so the list is rebuilt.
        mRootRef.child("messages").child(mCurrentUserId).child(mChatUser).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                feedItems.clear();
                for (DataSnapshot messageSnapshot : dataSnapshot.getChildren()) {
                    FeedItem item = new FeedItem();
                    // Each child must carry from, message and timestamp; sendMessage always writes
                    // all three.
                    String from = messageSnapshot.child("from").getValue().toString();
                    item.setUserId(from);
                    // own messages on the right, the other user's on the left
                    item.setFiletype(from.equals(mCurrentUserId) ? RIGHT_MSG : LEFT_MSG);
                    item.setBodyContent(messageSnapshot.child("message").getValue().toString());
                    // The timestamp is the server time in milliseconds that ServerValue.TIMESTAMP
                    // resolved to, kept as text in the date field.
                    item.setDateJoined(messageSnapshot.child("timestamp").getValue().toString());
                    feedItems.add(item);
                }
                listAdapter.notifyDataSetChanged();
                // Jumps to the newest message; the size check keeps an empty chat from calling
                // setSelection(-1).
                if (feedItems.size() > 0)
                    listView.setSelection(feedItems.size() - 1);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void sendMessage() {
        // Trimming makes a message of only spaces count as empty, so it is rejected.
        final String message = edMessage.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            Toast.makeText(getApplicationContext(), "Please enter a message", Toast.LENGTH_LONG).show();
            return;
        }
        // The box is cleared before the writes start, whatever their outcome.
        edMessage.setText("");

        // One pushed key for both copies of the message.
        String pushId = mRootRef.child("messages").child(mCurrentUserId).child(mChatUser).push().getKey();

        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put("message", message);
        messageMap.put("from", mCurrentUserId);
        // A placeholder the server replaces with its own time when the write lands.
        messageMap.put("timestamp", ServerValue.TIMESTAMP);

        mRootRef.child("messages").child(mCurrentUserId).child(mChatUser).child(pushId).setValue(messageMap);
        // The same map under the mirrored path is the other user's copy, which their loadMessages
        // reads.
        mRootRef.child("messages").child(mChatUser).child(mCurrentUserId).child(pushId).setValue(messageMap);

        // The receiver's entry carries the sender's name and picture, as ChatMessagesActivity
        // lists them.
        Map<String, Object> chatMap = new HashMap<>();
        chatMap.put("seen", false);
        chatMap.put("timestamp", ServerValue.TIMESTAMP);
        chatMap.put("usernames", usernames);
        chatMap.put("picture", mPicture);
        // setValue replaces the whole entry, so seen goes back to false until the receiver opens
        // this chat and onCreate sets it true again.
        mRootRef.child("Chat").child(mChatUser).child(mCurrentUserId).setValue(chatMap);

        // tell the other user, with the token stored for them
        mRootRef.child("Users").child(mChatUser).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // String.valueOf turns a missing token into the text "null", which is still passed
                // on.
                String firebasetoken = String.valueOf(dataSnapshot.child("firebasetoken").getValue());
                UtilityClass.sendChatNotification(getApplicationContext(), mCurrentUserId, usernames, mChatUser,
                        firebasetoken, "New Message", "Message from " + usernames, message);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the chat.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
