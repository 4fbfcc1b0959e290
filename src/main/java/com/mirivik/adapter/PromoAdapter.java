/*
 * Shows promo records from a list of FeedItem objects as rows in an adapter-backed list, and wires
 * each row's buttons to Firebase and to other screens. getView inflates a row or reuses one, fills
 * it from feedItems at that position, and picks which buttons show. It makes that choice by
 * comparing the row's owner id with the session user id read once in the constructor, and by
 * checking the isAdmin flag. Verify and delete clicks first ask for confirmation, then write to
 * the Promotion node in Firebase Realtime Database; on success they change the shared feedItems
 * list and call notifyDataSetChanged so the rows redraw. A successful verify also posts the
 * promo's fields as JSON to the backend through pushNotifyUsers and the Volley request queue.
 */
package com.mirivik.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.mirivik.BusinessPageActivity;
import com.mirivik.ChatActivity;
import com.mirivik.FeedImageView;
import com.mirivik.PortfolioPreview;
import com.mirivik.PromoDetailsActivity;
import com.mirivik.R;
import com.mirivik.SessionManager;
import com.mirivik.UtilityClass;
import com.mirivik.app.AppController;
import com.mirivik.data.FeedItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Rows map one to one onto positions in feedItems. The list is the caller's own object, kept by
 * reference, so the removals made by the delete flow also change the caller's list.
 */
public class PromoAdapter extends BaseAdapter {

    /**
     * Shared Volley image loader from the application singleton. getView fetches it again if it is
     * null.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    FirebaseStorage storage;
    StorageReference storageReference;
    /**
     * Set by getView to the item of the row bound most recently.
     */
    FeedItem item;
    private Activity activity;
    private LayoutInflater inflater;
    private List<FeedItem> feedItems;
    /**
     * isAdmin is compared with "1" to grant the admin controls. myUserId is the logged-in user's
     * id from the session and is compared with each row's owner id.
     */
    private String isAdmin,myUserId;
    /**
     * Filled from the base_url string resource on every getView call.
     */
    String APPURL;

    public PromoAdapter(Activity activity, List<FeedItem> feedItems, String isAdmin) {
        this.activity = activity;
        this.feedItems = feedItems;
        this.isAdmin = isAdmin;

        // Read only once, so ownership checks in getView use the session user id as it was when
        // the adapter was built.
        myUserId = new SessionManager(activity.getApplicationContext()).getUserDetails().get("userid");
    }

    @Override
    public int getCount() {
        // Each entry in feedItems is one row, so an empty list shows no rows.
        return feedItems.size();
    }

    @Override
    public Object getItem(int location) {
        return feedItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids move when an item is removed from the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The inflater is created on the first getView call and reused after that.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Recycled row views are reused as they are. That is why each visibility branch below sets
        // both the shown and the hidden state; otherwise a reused row would keep the buttons or
        // image of the row it showed before.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.promo_items, null);

        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();

        // The same base URL is read again in pushNotifyUsers to build the endpoint.
        APPURL = activity.getResources().getString(R.string.base_url);

        TextView name = convertView.findViewById(R.id.name);
        TextView verifyStatus = convertView.findViewById(R.id.verify_status);
        TextView timestamp = convertView
                .findViewById(R.id.timestamp);
        TextView statusMsg = convertView
                .findViewById(R.id.txtDescription);
        TextView price = convertView.findViewById(R.id.price);
        TextView website = convertView.findViewById(R.id.website);
        Button deleteBtn = convertView.findViewById(R.id.delete);
        Button verifyBtn = convertView.findViewById(R.id.verify);
        Button callBtn = convertView.findViewById(R.id.call);
        Button chatBtn = convertView.findViewById(R.id.chat);
        FeedImageView feedImageView = convertView
                .findViewById(R.id.feedImage1);

        // Initialize Firebase Storage reference
        storage = FirebaseStorage.getInstance();
        // The delete flow later calls storage.getReferenceFromUrl, so storage must be set before
        // any delete click on this row.
        storageReference = storage.getReference();
        // The click listeners below do not read this field. They index feedItems by the captured
        // position when they fire.
        item = feedItems.get(position);

        //Set Status
        name.setText(feedItems.get(position).getStatus());
        // Adds the underline flag to the existing paint flags, keeping any flags already set.
        name.setPaintFlags(name.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Opens the promo detail screen. The extras repeat the row's fields, so that screen can
        // show the promo without loading it again.
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity.getApplicationContext(), PromoDetailsActivity.class);
                // The getBodyContent value acts as the promo id. The same value is the child key
                // under the Promotion node in the verify and delete flows.
                intent.putExtra("promoId", feedItems.get(position).getBodyContent());
                intent.putExtra("picture", "");
                intent.putExtra("businessID", feedItems.get(position).getUserId());
                intent.putExtra("companyName", feedItems.get(position).getName());
                // The getEmail value is sent as the company phone; the call button also dials it
                // as a tel: number.
                intent.putExtra("companyPhone", feedItems.get(position).getEmail());
                // Ratings and service totals are sent as the fixed string "0", and picture as an
                // empty string.
                intent.putExtra("ratings", "0");
                intent.putExtra("totalServices", "0");
                intent.putExtra("promopicture", feedItems.get(position).getProfilePic());
                intent.putExtra("expire", feedItems.get(position).getPostTags());
                intent.putExtra("title", feedItems.get(position).getStatus());
                intent.putExtra("description", feedItems.get(position).getDescription());
                intent.putExtra("datecreated", feedItems.get(position).getDateJoined());
                // The getCountHype value is the verified flag, where "1" means verified.
                intent.putExtra("verified",feedItems.get(position).getCountHype());
                activity.startActivity(intent);
            }
        });

        //Set Expiry Date
        price.setText("Offer Expires: " + feedItems.get(position).getPostTags());

        //Set Business Name
        website.setText("Offer By: " + feedItems.get(position).getName());
        // Opens the business page for the promo's owner, keyed by the row's user id.
        website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity.getApplicationContext(), BusinessPageActivity.class);
                intent.putExtra("picture","");
                intent.putExtra("businessID",feedItems.get(position).getUserId());
                intent.putExtra("companyName",feedItems.get(position).getName());
                intent.putExtra("companyPhone",feedItems.get(position).getEmail());
                intent.putExtra("ratings","0");
                intent.putExtra("totalServices","0");
                activity.startActivity(intent);
            }
        });

        //Set Verify Status
        if(feedItems.get(position).getCountHype().equals("1")){
            // Only the exact string "1" counts as verified; any other value, including an empty
            // string, shows the not-verified text and colour.
            verifyStatus.setText("Verified By Admin");
            verifyStatus.setTextColor(ContextCompat.getColor(activity.getApplicationContext(),R.color.success_msg));
        }else {
            verifyStatus.setText("Not Yet Verified");
            verifyStatus.setTextColor(ContextCompat.getColor(activity.getApplicationContext(),R.color.dot_inactive_screen1));
        }

        //Set Date Created
        timestamp.setText("Posted: "+ UtilityClass.convertTimestamp(feedItems.get(position).getDateJoined()));

        //Set Description
        if(!feedItems.get(position).getDescription().equals("") && !feedItems.get(position).getDescription().equals("-")){
            // Both an empty description and the placeholder "-" hide the text view, so the row
            // takes no space for it.
            statusMsg.setText(feedItems.get(position).getDescription());
            statusMsg.setVisibility(View.VISIBLE);
        }else {
            statusMsg.setVisibility(View.GONE);
        }

        // Promo image
        String promoImage = feedItems.get(position).getProfilePic();
        // An empty picture URL hides the image view; otherwise the Volley loader fetches the image
        // and shows it in the view.
        if (!promoImage.equals("")) {
            feedImageView.setVisibility(View.VISIBLE);
            feedImageView.setImageUrl(promoImage, imageLoader);
        } else {
            feedImageView.setVisibility(View.GONE);
        }

        //Open Promo Image on Click
        feedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a full preview of the promo image, with the promo title as the caption.
                Intent intent = new Intent(activity.getApplicationContext(), PortfolioPreview.class);
                intent.putExtra("path",feedItems.get(position).getProfilePic());
                intent.putExtra("title",feedItems.get(position).getStatus());
                activity.startActivity(intent);
            }
        });

        //check if it the promo ad belong to user
        if(feedItems.get(position).getUserId().equals(myUserId)){
            // The owner sees only delete, because calling or chatting with yourself would make no
            // sense. Everyone else sees call and chat but not delete.
            deleteBtn.setVisibility(View.VISIBLE);
            callBtn.setVisibility(View.GONE);
            chatBtn.setVisibility(View.GONE);
        }else {
            deleteBtn.setVisibility(View.GONE);
            callBtn.setVisibility(View.VISIBLE);
            chatBtn.setVisibility(View.VISIBLE);
        }

        //Check if user is an Admin. Give access to verify the record
        if(isAdmin.equals("1")){
            // This runs after the owner check, so an admin gets the delete button on every promo,
            // including other users' promos.
            deleteBtn.setVisibility(View.VISIBLE);

            // Verify shows only for an admin looking at a promo not yet verified. After a
            // successful verify, the redraw hides it.
            if(feedItems.get(position).getCountHype().equals("1")){
                verifyBtn.setVisibility(View.GONE);
            }else {
                verifyBtn.setVisibility(View.VISIBLE);
            }
        }else {
            // Non-admins never see verify, whoever owns the row.
            verifyBtn.setVisibility(View.GONE);
        }

        //Verify the promo record
        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setCancelable(false) means the dialog closes only through Yes or No, not through
                // back or an outside tap.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Verify This Promo")
                        .setMessage("Verify "+feedItems.get(position).getStatus()+"?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                //Start Progress Dialog
                                final ProgressDialog progressDialog = new ProgressDialog(activity);
                                progressDialog.setTitle("Verifying...");
                                progressDialog.show();

                                //Verify promotions details
                                final FeedItem promo = feedItems.get(position);
                                // The node path is Promotion/<getBodyContent value>.
                                DatabaseReference mPromoDatabase = FirebaseDatabase.getInstance().getReference().child("Promotion").child(feedItems.get(position).getBodyContent());
                                // updateChildren merges just the verified key and leaves the
                                // promo's other fields as they are.
                                Map<String, Object> taskMap = new HashMap<String, Object>();
                                taskMap.put("verified","1");
                                mPromoDatabase.updateChildren(taskMap, new DatabaseReference.CompletionListener() {
                                    // onComplete is called on success and on failure alike, so the
                                    // progress dialog is always dismissed. Only a success marks the
                                    // promo verified here and notifies the users.
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        progressDialog.dismiss();
                                        if (databaseError != null) {
                                            Toast.makeText(activity,"Something went wrong: "+databaseError.getMessage(),Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // Updates the local item, so the row redraws as verified
                                        // without a reload. This happens before pushNotifyUsers,
                                        // so promo.getCountHype() sends "1" in the notification.
                                        promo.setCountHype("1");
                                        Toast.makeText(activity,"Promo verification was successful.",Toast.LENGTH_SHORT).show();

                                        //Nofify all users
                                        pushNotifyUsers(promo.getBodyContent(),
                                                promo.getUserId(),
                                                promo.getName(), //business name
                                                promo.getEmail(), //company phone
                                                promo.getProfilePic(), //promo picture
                                                promo.getPostTags(),
                                                promo.getStatus(),
                                                promo.getDescription(),
                                                promo.getDateJoined(),
                                                promo.getCountHype());

                                        // The redraw hides the verify button and shows the
                                        // verified text for this row.
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling only closes the dialog; nothing is written.
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }

        });

        //Chat Record
        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog message shows the business name in lower case.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Initiate Chat")
                        .setMessage("Chat with "+feedItems.get(position).getName().toLowerCase()+"?")
                        .setPositiveButton("Chat", new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                //Increase total promo chat status
                                UtilityClass.updateFirebaseFieldCount("Promotion",
                                        feedItems.get(position).getBodyContent(),
                                        "totalchats","increase");

                                //Initiate Chat
                                Intent chatIntent = new Intent(activity.getApplicationContext(),ChatActivity.class);
                                // The chat opens with the promo's owner, and the current user's id
                                // goes along as current_user_id.
                                chatIntent.putExtra("user_id",feedItems.get(position).getUserId());
                                chatIntent.putExtra("user_name",feedItems.get(position).getName());
                                chatIntent.putExtra("current_user_id",myUserId);
                                activity.startActivity(chatIntent);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        //Call A Seller
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Initiate Call")
                        .setMessage("Call "+feedItems.get(position).getName().toLowerCase()+"?")
                        .setPositiveButton("Call", new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                // ACTION_CALL needs the CALL_PHONE permission. Without it, the
                                // click returns silently: the call counter does not go up and no
                                // call starts.
                                if (ActivityCompat.checkSelfPermission(activity.getApplicationContext(),android.Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }

                                //Increase total promo calls status
                                UtilityClass.updateFirebaseFieldCount("Promotion",
                                        feedItems.get(position).getBodyContent(),
                                        "totalcalls","increase");

                                //Intiate Call
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                // Dials the getEmail value, which this adapter treats as the
                                // company phone.
                                callIntent.setData(Uri.parse("tel:"+feedItems.get(position).getEmail()));
                                activity.startActivity(callIntent);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });


        //Delete the promo ad
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the owner or an admin sees this button, because of the visibility checks
                // above.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Delete Record")
                        .setMessage("Delete "+feedItems.get(position).getStatus()+"?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                //Start Progress Dialog
                                final ProgressDialog progressDialog = new ProgressDialog(activity);
                                progressDialog.setTitle("Deleting...");
                                progressDialog.show();

                                //Delete Promotion details
                                final FeedItem promo = feedItems.get(position);
                                // The item was captured before the async calls, so the later
                                // remove targets that exact object. The position might point at
                                // another row once the list changes.
                                DatabaseReference mFirebaseDatabase = FirebaseDatabase.getInstance().getReference();
                                // Setting null removes the whole promo node. The image is deleted
                                // only after the database removal succeeded.
                                mFirebaseDatabase.child("Promotion").child(feedItems.get(position).getBodyContent()).setValue(null, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        // On a database error the dialog closes and the row stays
                                        // in the list, so the user sees the record is still there.
                                        if (databaseError != null) {
                                            progressDialog.dismiss();
                                            Toast.makeText(activity,"Something went wrong: "+databaseError.getMessage(),Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // TextUtils.isEmpty is true for both null and an empty
                                        // string, so a promo with no picture skips the Storage
                                        // delete.
                                        if(!TextUtils.isEmpty(promo.getProfilePic())){
                                            // getReferenceFromUrl turns the stored download URL
                                            // into a reference to the file in Firebase Storage.
                                            StorageReference photoRef = storage.getReferenceFromUrl(promo.getProfilePic());
                                            photoRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    // File deleted successfully
                                                    progressDialog.dismiss();
                                                    Toast.makeText(activity,"Record was deleted successfully",Toast.LENGTH_SHORT).show();
                                                    // The record is gone, so the row leaves the local
                                                    // list whether or not the image delete succeeds.
                                                    feedItems.remove(promo);
                                                    notifyDataSetChanged();
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception exception) {
                                                    // Uh-oh, an error occurred!
                                                    progressDialog.dismiss();
                                                    Toast.makeText(activity,"Something went wrong: "+exception.getMessage(),Toast.LENGTH_SHORT).show();
                                                    // The database record is already gone at this point,
                                                    // so the row is removed even though the image file
                                                    // remains.
                                                    feedItems.remove(promo);
                                                    notifyDataSetChanged();
                                                }
                                            });
                                        }else{
                                            // With no image to delete, the flow finishes right
                                            // after the database removal.
                                            progressDialog.dismiss();
                                            Toast.makeText(activity,"Record was deleted successfully",Toast.LENGTH_SHORT).show();
                                            feedItems.remove(promo);
                                            notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // The same view is returned whether it was newly inflated or reused.
        return convertView;
    }

    /**
     * method to send notifications to users
     * */
    private void pushNotifyUsers(final String promoID, final String businessID, final String businessName, final String companyPhone,
                                 final String promoPicture, final String promoExpires, final String promoTitle, final String description, final String datecreated,
                                 final String verified) {
        // Any exception while building or queuing the request is caught and dropped. The verify
        // flow then goes on to notifyDataSetChanged either way.
        try {
            // The endpoint is the api/notifyusers path added to the base_url resource.
            String endpointUrl = activity.getResources().getString(R.string.base_url).concat("api/notifyusers");

            Map<String, String> params = new HashMap<String, String>();
            // The viewpage value promodetails and the promo fields below are sent as one flat JSON
            // object, built from this string map.
            params.put("viewpage", "promodetails");
            params.put("ticker", "New Promo");
            params.put("title", "Promo Notification");
            // The message uses the business name in lower case.
            params.put("message", businessName.toLowerCase()+ " is Offering a New Promo");
            params.put("promoId",promoID);
            params.put("businessid",businessID);
            params.put("businessname",businessName);
            params.put("companyphone",companyPhone);
            params.put("promopicture",promoPicture);
            params.put("expirydate",promoExpires);
            params.put("promotitle",promoTitle);
            params.put("description",description);
            params.put("datecreated",datecreated);
            // Called only from a successful verify, after the local flag was set, so this value is
            // "1" there.
            params.put("verified",verified);

            // Making json object request
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    endpointUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The response is only printed to standard output; nothing in the UI
                            // changes.
                            System.out.println("show_error" +response.toString());

                        }
                    }, new Response.ErrorListener() {
                // Errors are ignored, so a failed notification goes unseen by the user.
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });


            // The request queue sends the POST off the main thread; the response listener runs
            // later.
            AppController.getInstance().addToRequestQueue(jsonObjReq);

        } catch (Exception e) {
        }


    }
}
