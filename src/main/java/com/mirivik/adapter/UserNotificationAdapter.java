/*
 * Shows feedback entries or keyword suggestions as reusable list rows. The viewpage string decides
 * which fields fill the text views and which Firebase table a resolve writes to. Each bind reads
 * the signed-in user id from SessionManager and wires three actions. A confirm dialog writes
 * attended = 1 to the entry's node and then hides the resolve link. A chat dialog opens
 * ChatActivity, and a call dialog dials the number held in the entry's post tags once CALL_PHONE
 * is granted. Chat and call are hidden on the user's own entries.
 */
package com.mirivik.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.mirivik.ChatActivity;
import com.mirivik.R;
import com.mirivik.SessionManager;
import com.mirivik.data.FeedItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserNotificationAdapter extends BaseAdapter {

    // Declare Variables
    private LayoutInflater inflater;

    private Activity activity;
    private List<FeedItem> feedItems;
    /**
     * Expected to be "feedback" or "keywordsuggest"; it picks the row text and the table name used
     * when resolving.
     */
    String viewpage;

    FeedItem item;

    public UserNotificationAdapter(Activity activity, List<FeedItem> feedItems, String viewpage) {
        this.activity = activity;
        this.feedItems = feedItems;
        this.viewpage = viewpage;
    }

    @Override
    public int getCount() {
        return feedItems.size();
    }

    @Override
    public Object getItem(int position) {
        return feedItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Rows are recycled: a passed-in view keeps the state its last row left, so every
        // visibility, text and listener this method sets has to be set again on each bind.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.list_words, null);

        // A new SessionManager is built on every bind to read the signed-in user's id. A missing
        // "userid" gives null, which never equals an entry's id, so the chat and call buttons then
        // stay visible.
        SessionManager session = new SessionManager(activity.getApplicationContext());
        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        final String myUserId = user.get("userid");

        // Locate the views in list_words.xml
        TextView caption= convertView.findViewById(R.id.caption);
        TextView category= convertView.findViewById(R.id.category);
        TextView response = convertView.findViewById(R.id.response);
        final TextView status = convertView.findViewById(R.id.status);
        // The layout's edit button is used as CALL and its delete button as CHAT; both labels are
        // set below.
        final Button call =convertView.findViewById(R.id.edit);
        final Button chat =convertView.findViewById(R.id.delete);

        caption.setText(feedItems.get(position).getName());
        // Feedback rows show the body as an underlined 14sp subtitle and the description as the
        // response. Keyword rows hide the subtitle and prefix the description with "Keyword: ".
        // Any other viewpage leaves both views as the recycled row had them.
        if(viewpage.equals("feedback")) {
            category.setVisibility(View.VISIBLE);
            category.setText(feedItems.get(position).getBodyContent());
            category.setTextSize(14);
            category.setPaintFlags(category.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            response.setText(feedItems.get(position).getDescription());
        } else if(viewpage.equals("keywordsuggest")){
            category.setVisibility(View.GONE);
            response.setText("Keyword: "+feedItems.get(position).getDescription());
        }
        // Set after the branch so both pages get a 16sp response.
        response.setTextSize(16);

        status.setText("Flag As Resolved");
        status.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.success_msg));
        status.setPaintFlags(status.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        status.setTextSize(13);
        // A resolved entry's status is "1"; its link stays hidden, every other entry shows it.
        status.setVisibility("1".equals(feedItems.get(position).getStatus()) ? View.GONE : View.VISIBLE);
        // The listener is replaced on every bind, so a recycled row always acts on its current
        // position.
        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Attended To?")
                        .setMessage("Register As Resolved?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The progress dialog stays up until the Firebase completion
                                // callback runs.
                                final ProgressDialog pDialog = new ProgressDialog(activity);
                                pDialog.setTitle("Updating...");
                                pDialog.show();

                                // The table follows the page: feedback rows live under
                                // UsersFeedback, keyword rows under SuggestedKeywords.
                                String tableName="";
                                if(viewpage.equals("feedback"))
                                    tableName="UsersFeedback";
                                else if(viewpage.equals("keywordsuggest"))
                                    tableName="SuggestedKeywords";

                                // The entry is taken once before the write, so the callback marks
                                // the same object whose key was written even if the list changes
                                // before the write completes.
                                final FeedItem entry = feedItems.get(position);
                                // The node path is table, then the entry's url, so the url field
                                // holds the record's database key, as in UsersFeedback/<url>.
                                DatabaseReference entryRef = FirebaseDatabase.getInstance().getReference().child(tableName).child(feedItems.get(position).getUrl());
                                Map<String, Object> updates = new HashMap<>();
                                // updateChildren changes only the attended child and leaves the
                                // node's other children as they are.
                                updates.put("attended", "1");

                                entryRef.updateChildren(updates, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        // The dialog closes on success and on error. The entry is
                                        // marked resolved, its link hidden on the rebind, and the
                                        // toast shown only when there was no error.
                                        pDialog.dismiss();
                                        if (databaseError == null) {
                                            entry.setStatus("1");
                                            notifyDataSetChanged();
                                            Toast.makeText(activity, "Record updated successfully.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        chat.setText("CHAT");
        call.setText("CALL");

        // Entries posted by the signed-in user get no chat or call buttons; every other entry
        // shows both with their icons.
        if(feedItems.get(position).getUserId().equals(myUserId)) {
            chat.setVisibility(View.GONE);
            call.setVisibility(View.GONE);
        } else {
            chat.setVisibility(View.VISIBLE);
            call.setVisibility(View.VISIBLE);

            chat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sms, 0, 0, 0);
            call.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_phone, 0, 0, 0);
        }

        // Confirms before opening ChatActivity; the lowercase name is only for the prompt, while
        // the extras carry the original name and both user ids.
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Initiate Chat")
                        .setMessage("Chat with " + feedItems.get(position).getName().toLowerCase() + "?")
                        .setPositiveButton("Chat", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(activity.getApplicationContext(), ChatActivity.class);
                                intent.putExtra("user_id", feedItems.get(position).getUserId());
                                intent.putExtra("user_name", feedItems.get(position).getName());
                                intent.putExtra("current_user_id", myUserId);
                                activity.startActivity(intent);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Initiate Call")
                        .setMessage("Call " + feedItems.get(position).getName().toLowerCase() + "?")
                        .setPositiveButton("Call", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Without CALL_PHONE already granted the tap does nothing: no
                                // permission request is made and no message is shown.
                                if (ActivityCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                                    return;

                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                // ACTION_CALL places the call at once rather than opening the
                                // dialer; the number comes from the entry's post tags.
                                callIntent.setData(Uri.parse("tel:" + feedItems.get(position).getPostTags()));
                                activity.startActivity(callIntent);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }

        });


        return convertView;
    }
}
