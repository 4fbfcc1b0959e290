/*
 * Turns each incoming Firebase data message into a system notification that opens a screen chosen
 * by its "gotopage" value. onMessageReceived reads the payload fields, builds an Intent for the
 * matching activity with the extras that screen expects, and hands it to showNotification. Chat
 * messages first make one read of Chat/receiver/sender in the Realtime Database and notify only
 * when that conversation's "seen" value is "false". All other page types notify at once.
 */
package com.mirivik.libraries;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;
import com.mirivik.BusinessPageActivity;
import com.mirivik.ChatActivity;
import com.mirivik.InvoiceActivity;
import com.mirivik.ProjectDetailsActivity;
import com.mirivik.PromoActivity;
import com.mirivik.PromoDetailsActivity;
import com.mirivik.R;
import com.mirivik.UserNotificationActivity;
import com.mirivik.WelcomeActivity;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Everything sits in one try, so any exception ends at the catch with only a printed line
        // and no notification. This includes a missing "gotopage" key, where equals is called on
        // null, or a value that matches no branch, where intent stays null until addFlags.
        try{
        String ticker = remoteMessage.getData().get("ticker");
        String title = remoteMessage.getData().get("title");
        String message = remoteMessage.getData().get("message");
        String gotopage = remoteMessage.getData().get("gotopage");
        String requestid = remoteMessage.getData().get("requestid");
        String usertype = remoteMessage.getData().get("usertype");
        String senduserid = remoteMessage.getData().get("senduserid");
        String sendusername = remoteMessage.getData().get("sendusername");
        // For chat messages, receiveruserid and senduserid also form the database path read below,
        // receiver first and sender second.
        String receiveruserid = remoteMessage.getData().get("receiveruserid");


        Intent intent = null;
        if (gotopage.equals("viewrequest")) {
            intent = new Intent(this, ProjectDetailsActivity.class);
            intent.putExtra("projectid", requestid);
            intent.putExtra("usertype", usertype);
            intent.putExtra("from_push", "true");
        } else if (gotopage.equals("feedback")) {
            intent = new Intent(this, UserNotificationActivity.class);
            intent.putExtra("pageview", "feedback");
            intent.putExtra("from_push", "true");
        } else if (gotopage.equals("keywordsuggest")){
            intent = new Intent(this, UserNotificationActivity.class);
            intent.putExtra("pageview", "keywordsuggest");
            intent.putExtra("from_push", "true");
        }else if(gotopage.equals("newpromo")){
            // This branch adds no extras, not even the "from_push" marker the other screens get.
            intent = new Intent(this, PromoActivity.class);
        }else if(gotopage.equals("newaccount")){
            intent = new Intent(this, BusinessPageActivity.class);
            intent.putExtra("picture", "");
            // These values come from the payload keys "userid" and "usernames", which are separate
            // from the sender and receiver fields read above.
            intent.putExtra("businessID", remoteMessage.getData().get("userid"));
            intent.putExtra("companyName", remoteMessage.getData().get("usernames"));
            intent.putExtra("ratings", "0");
            intent.putExtra("totalServices", "0");
        }else if(gotopage.equals("promodetails")){
            intent = new Intent(this, PromoDetailsActivity.class);
            intent.putExtra("picture", "");
            intent.putExtra("promoId", remoteMessage.getData().get("promoId"));
            intent.putExtra("businessID", remoteMessage.getData().get("businessid"));
            intent.putExtra("companyName", remoteMessage.getData().get("businessname"));
            intent.putExtra("companyPhone", remoteMessage.getData().get("companyphone"));
            intent.putExtra("ratings", "0");
            intent.putExtra("totalServices", "0");
            intent.putExtra("promopicture", remoteMessage.getData().get("promopicture"));
            intent.putExtra("expire", remoteMessage.getData().get("expirydate"));
            intent.putExtra("title", remoteMessage.getData().get("promotitle"));
            intent.putExtra("description",  remoteMessage.getData().get("description"));
            intent.putExtra("datecreated", remoteMessage.getData().get("datecreated"));
            intent.putExtra("verified", remoteMessage.getData().get("verified"));
            intent.putExtra("from_push", "true");
        }else if(gotopage.equals("invoice")){
            intent = new Intent(this, InvoiceActivity.class);
            // The invoice screen gets the raw notification message text as its "message" extra.
            intent.putExtra("message", message);
            intent.putExtra("viewinvoice", "true");
            intent.putExtra("from_push", "true");
        }else if(gotopage.equals("chatmessage")){
            intent = new Intent(this, ChatActivity.class);
            intent.putExtra("user_id", senduserid);
            intent.putExtra("user_name", sendusername);
            intent.putExtra("current_user_id", receiveruserid);
        }
        else if(gotopage.equals("push_notify")){
            intent = new Intent(this, WelcomeActivity.class);
            intent.putExtra("welcome","push_notify");
            intent.putExtra("nextpage", "sabi");
            intent.putExtra("content", message);
        }

        // CLEAR_TOP finishes any activities above the target if it is already in the task, so
        // tapping opens that screen on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // intent is reassigned in the branches above, so it is not effectively final. The
        // anonymous listener needs this final copy to capture it.
        final Intent target = intent;

            // chat messages only notify while the conversation is still unseen
            if(gotopage.equals("chatmessage")){
                // Reads Chat/receiver/sender once. target is captured by the listener and used
                // only after the read completes.
                FirebaseDatabase.getInstance().getReference().child("Chat").child(receiveruserid).child(senduserid).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // String.valueOf turns a missing "seen" child into "null", which blocks
                        // the notification. Only a value whose text is exactly "false" shows it.
                        if(String.valueOf(dataSnapshot.child("seen").getValue()).equals("false")){
                            showNotification(target, title, message, ticker);
                        }
                    }

                    // A cancelled or denied read shows no notification and leaves no trace.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }else{
                // All non-chat pages skip the seen check and notify right away.
                showNotification(target, title, message, ticker);
            }

        }catch (Exception e){
            System.out.println("myfire_tag:"+ e.getMessage());
        }
    }

    private void showNotification(Intent intent, String title, String message, String ticker){
        // With request code 0 and FLAG_UPDATE_CURRENT, all messages share one PendingIntent. Only a
        // message that is shown replaces the extras of the earlier notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message).setTicker(ticker)
                .setSmallIcon(R.drawable.ico)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // A fixed id of 0 means each notification shown replaces the previous one, so at most one
        // from this service is visible at a time.
        manager.notify(0, builder.build());
    }
}
