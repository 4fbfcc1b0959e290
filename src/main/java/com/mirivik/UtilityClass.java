/*
 * Collects static helpers used across screens: device checks for location providers and the soft
 * keyboard, simple dialogs, date and distance formatting, and writes to the Firebase Realtime
 * Database under the Users, Vocabulary and SearchAnalytics nodes. Shared counters are changed
 * through Firebase transactions, so concurrent clients adjusting the same number do not overwrite
 * each other. Notification helpers build a JSON body from a string map and queue a Volley POST on
 * the AppController request queue, aimed at a path appended to the base_url string resource,
 * sometimes after first reading device tokens from the Users node. Background work is wrapped in
 * AsyncTask subclasses that keep their inputs in final fields set by the constructor and are
 * started with a dummy "" argument. Results and errors are at most printed, so callers get no
 * feedback from any write or request here.
 */
package com.mirivik;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mirivik.app.AppController;
import com.mirivik.helper.DatabaseHandler;
import com.mirivik.view.CustomTypefaceSpan;

import java.security.MessageDigest;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class UtilityClass {

    LocationManager locationManager;

    /**
     * Reads provider state on every call instead of caching it, so the answer reflects the
     * settings at that moment; it checks only whether providers are switched on, not whether the
     * app holds location permission.
     */
    public static boolean isLocationEnabled(Context context) {
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Location counts as enabled when either GPS or the network provider is on.
        if (!lm.isProviderEnabled( LocationManager.GPS_PROVIDER ) && !lm.isProviderEnabled( LocationManager.NETWORK_PROVIDER )) {
            return false;
        }else{
            return true;
        }
    }

    /**
     * Builds a plain-text ACTION_SEND intent with a fixed subject and body and wraps it in a
     * chooser, so the user picks which app shares it; no FLAG_ACTIVITY_NEW_TASK is set, so the
     * context should be an Activity.
     */
    public static void inviteFriend(final Context context){
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "VanityApp... the new cool");
        share.putExtra(Intent.EXTRA_TEXT, "Hello,\n\nI just downloaded Sabi App on my Android.\n\nSabi is an A.I Powered On-Demand Service Market Place, that connects you to businesses close by, where you can get any services with up to 20% discount..\n\nGet it now. https://play.google.com/store/apps/details?id=com.mirivik");
        context.startActivity(Intent.createChooser(share, "Invite Your Friends"));
    }

    /**
     * The positive button opens the system location settings screen and the negative one only
     * dismisses; nothing reports back whether the user turned location on, so a caller has to
     * check isLocationEnabled again once the user returns.
     */
    public static void showEnableLocationDialog(final Context context){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.location_not_enabled)
                .setMessage(R.string.open_location_settings).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();

            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Formats the current moment as year-month-day plus 24-hour time to the second, in the
     * device's default time zone and with no zone marker, so values written by devices in
     * different zones cannot be compared directly; saveSearchAnalytics stores this as datecreated.
     */
    public static String getCurrentDateTime(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date());
    }
    /**
     * Wrapping the current time in a Timestamp and calling getTime gives back the same epoch
     * milliseconds, so the result is that number as a decimal string; convertTimestamp parses this
     * form back.
     */
    public static String getCurrentTimeStamp(){
        return Long.toString(new Timestamp(System.currentTimeMillis()).getTime());
    }
    /**
     * Shows the average as total rating divided by number of ratings, both parsed from strings:
     * ratings "18" with counts "4" sets 4.5 stars. A zero in either sets 0 without dividing, and
     * text that is not a number makes Float.parseFloat throw.
     */
    public static void displayBusinessRatings(RatingBar v,String ratings,String counts){
        float businessratings =  Float.parseFloat(ratings);
        float businessratingscounts = Float.parseFloat(counts);
        if(businessratings == 0 || businessratingscounts == 0){
            v.setRating(0);
        }else{
            v.setRating(businessratings/businessratingscounts);
        }

    }

    /**
     * Hands the URL to Glide, which fetches, caches and sets the image asynchronously; with an
     * Activity context the request is tied to that Activity's lifecycle, so it stops when the
     * screen goes away.
     */
    public static void previewPicture(final Context context, ImageView view, String url){
        Glide.with(context).load(url).into(view);
    }

    /**
     * Reads the current messaging token from FirebaseInstanceId and passes it straight on, so both
     * the Firebase write and the optional backend post use the same value.
     */
    public static void updateFirebaseToken(Context context, boolean addlocalupdate){
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        updateFirebaseTokenMethod(refreshedToken,context,addlocalupdate);
    }

    /**
     * Does nothing unless a user is signed in. The token goes to Users/<uid>/firebasetoken through
     * updateChildren, which merges the key and leaves the user's other fields in place;
     * sendUpdateNotification and notifyAdmin later read tokens from this same field.
     */
    public static void updateFirebaseTokenMethod(String token,Context context, boolean addlocalupdate){
        FirebaseUser firebaseuser = FirebaseAuth.getInstance().getCurrentUser();
        if(firebaseuser !=null){
            String uid = firebaseuser.getUid();
            final DatabaseReference mFirebaseDatabaseRef = FirebaseDatabase.getInstance().getReference().child("Users").child(uid);
            Map<String, Object> updates = new HashMap<String,Object>();
            updates.put("firebasetoken", token);
            mFirebaseDatabaseRef.updateChildren(updates);
            if(addlocalupdate) {
                // Only when addlocalupdate is true is the token also posted to the backend; the
                // Firebase write is queued first, but neither step waits for or checks the other.
                new updateFirebaseSQLTask(uid, token, context).execute("");
            }
        }
    }

    /**
     * The signed-in check only gates the call: the written node is Users/<userid> from the
     * argument, which need not be the signed-in user. updateChildren changes just the given key
     * and keeps the user's other fields.
     */
    public static void updateFirebaseField(String key, String value,String userid){
        FirebaseUser firebaseuser = FirebaseAuth.getInstance().getCurrentUser();
        if(firebaseuser !=null){
            final DatabaseReference mFirebaseDatabaseRef = FirebaseDatabase.getInstance().getReference().child("Users").child(userid);
            Map<String, Object> updates = new HashMap<String,Object>();
            updates.put(key, value);
            mFirebaseDatabaseRef.updateChildren(updates);
        }
    }

    /**
     * Finds Vocabulary entries whose caption equals the input exactly (equalTo matches case and
     * spacing) and raises usagecount by one on each match; when several entries share a caption
     * each gets its own transaction, and no match changes nothing.
     */
    public static void incrementKeywordCounter(final String input){
        Query query = FirebaseDatabase.getInstance().getReference().child("Vocabulary").orderByChild("caption").equalTo(input);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getChildrenCount() > 0){
                    for(DataSnapshot child : dataSnapshot.getChildren()){
                        String key = child.getKey();
                        DatabaseReference usageCountRef = FirebaseDatabase.getInstance().getReference().child("Vocabulary").child(key).child("usagecount");
                        // A transaction is used so two clients counting the same word at once both
                        // land; Firebase may call doTransaction several times, each time with the
                        // latest value it knows.
                        usageCountRef.runTransaction(new Transaction.Handler() {
                            @Override
                            public Transaction.Result doTransaction(MutableData mutableData) {
                                Long value = 0L;
                                // A missing counter starts at 1, otherwise the stored number grows
                                // by one: 4 becomes 5. When the local cache has no value yet the
                                // handler may first see null, but Firebase reruns it with the
                                // server value when its first guess was stale.
                                if (mutableData.getValue() == null) {
                                    value = 1L;
                                    mutableData.setValue(value);
                                } else {
                                    // Whole numbers come back from the Realtime Database as Long,
                                    // which is why the raw value is cast to Long before adding.
                                    value = (Long) mutableData.getValue();
                                    value = value + 1;
                                    mutableData.setValue(value);
                                }
                                return Transaction.success(mutableData);
                            }

                            // The completion callback is empty, so a failed or aborted transaction
                            // is not reported anywhere.
                            @Override
                            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                            }


                        });
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Adjusts Users/<username>/<key> by one according to action inside a transaction. A missing
     * field is written as 1 whichever action is given; an action other than "increase" or
     * "decrease" leaves an existing value as it is but still commits it.
     */
    public static void updateUserProjectCount(String username,String key,final String action){
        DatabaseReference fieldRef = FirebaseDatabase.getInstance().getReference().child("Users").child(username).child(key);
        fieldRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Long value = 0L;
                if (mutableData.getValue() == null) {
                    value = 1L;
                    mutableData.setValue(value);
                } else {
                    // equals is case-sensitive, so "Increase" matches neither branch and the value
                    // stays unchanged.
                    if(action.equals("increase")){
                        value = (Long) mutableData.getValue();
                        value = value +1;
                        mutableData.setValue(value);
                    } else if(action.equals("decrease")){
                        value = (Long) mutableData.getValue();
                        value = value-1;
                        mutableData.setValue(value);
                    }
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
            }


        });
    }

    /**
     * Same transaction pattern as updateUserProjectCount but moves by a given amount: a stored 10
     * with "increase" and 5 becomes 15, and with "decrease" and 3 becomes 7. The amount is unboxed
     * from Long inside the handler.
     */
    public static void updateFieldByValue(String username,String key,final String action,Long amount){
        DatabaseReference fieldRef = FirebaseDatabase.getInstance().getReference().child("Users").child(username).child(key);
        fieldRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Long value = 0L;
                // A missing field counts as 0, so it becomes the amount, or minus it on a decrease.
                if (mutableData.getValue() == null) {
                    value = action.equals("decrease") ? -amount : amount;
                    mutableData.setValue(value);
                } else {
                    if(action.equals("increase")){
                        value = (Long) mutableData.getValue();
                        value = value +amount;
                        mutableData.setValue(value);
                    } else if(action.equals("decrease")){
                        value = (Long) mutableData.getValue();
                        value = value-amount;
                        mutableData.setValue(value);
                    }
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
            }


        });
    }

    /**
     * Generalises updateUserProjectCount to any parent/child/key path, with the same rules:
     * missing field becomes 1, then plus or minus one by action, and anything else leaves the
     * value unchanged.
     */
    public static void updateFirebaseFieldCount(String parent,String child,String key,final String action){
        DatabaseReference fieldRef = FirebaseDatabase.getInstance().getReference().child(parent).child(child).child(key);
        fieldRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Long value = 0L;
                if (mutableData.getValue() == null) {
                    value = 1L;
                    mutableData.setValue(value);
                } else {
                    if(action.equals("increase")){
                        value = (Long) mutableData.getValue();
                        value = value +1;
                        mutableData.setValue(value);
                    } else if(action.equals("decrease")){
                        value = (Long) mutableData.getValue();
                        value = value-1;
                        mutableData.setValue(value);
                    }
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
            }


        });
    }

    /**
     * Posts to api/chatnotification appended to the base_url resource, so that string must end
     * with a slash. The receiver's token comes from the caller, unlike sendUpdateNotification,
     * which looks it up first. The method returns as soon as the request is queued.
     */
    public static void sendChatNotification(final Context context, String userid, String username, String useridreceiver, final String firebasetoken,String ticker,String title,String message){
        final String POST_TASK_URL =context.getResources().getString(R.string.base_url).concat("api/chatnotification");
        try {

            Map<String,String> params = new HashMap<String,String>();
            params.put("ticker",ticker);
            params.put("title",title);
            params.put("message",message);
            params.put("senduserid",userid);
            params.put("sendusername",username);
            params.put("receiveruserid",useridreceiver);
            params.put("firebasetoken",firebasetoken);

            // Volley calls these listeners on the main thread after the POST finishes; the
            // response body is only printed, and a failed send shows up only as printed error
            // text.
            JsonObjectRequest jsonobj = new JsonObjectRequest(Request.Method.POST, POST_TASK_URL, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {

                                    try {
                                        System.out.println("mytag response:"+response.toString());

                                    } catch (Exception e) {
                                        System.out.println("mytag:"+e.getMessage());

                                    }

                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    System.out.println("mytag:"+error.getMessage());


                }
            });

            // Queuing hands the request to Volley's worker threads; the surrounding catch covers
            // only errors while building the body and request, not network failures, which go to
            // the error listener.
            AppController.getInstance().addToRequestQueue(jsonobj);
        } catch (Exception ex) {
            System.out.println("show_error"+ex.getMessage());
        }
    }

    /**
     * Needs two asynchronous hops: first a one-time read of Users/<requesterid> for its
     * firebasetoken, then a POST to api/notifyvendor. The token is taken from requesterid, while
     * receiver is only sent as a body field and sendto is sent as usertype.
     */
    public static void sendUpdateNotification(final Context context, final String requestid, final String receiver,String requesterid,String ticker,String title,String message,final String sendto){
        FirebaseDatabase.getInstance().getReference().child("Users").child(requesterid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {


                // Runs inside the database callback, so the request is built only after the token
                // has been read; if the read is cancelled nothing is sent.
                final String firebasetoken =  String.valueOf(dataSnapshot.child("firebasetoken").getValue());
                final String POST_TASK_URL =context.getResources().getString(R.string.base_url).concat("api/notifyvendor");
                try {

                    Map<String,String> params = new HashMap<String,String>();
                    params.put("ticker",ticker);
                    params.put("title",title);
                    params.put("message",message);
                    params.put("receiver",receiver);
                    params.put("requestid",requestid);
                    params.put("firebasetoken",firebasetoken);
                    params.put("usertype",sendto);

                    JsonObjectRequest jsonobj = new JsonObjectRequest(Request.Method.POST, POST_TASK_URL, new JSONObject(params),
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    if (response != null) {

                                    try {
                                        System.out.println("mytag response:"+response.toString());

                                    } catch (Exception e) {
                                        System.out.println("mytag:"+e.getMessage());

                                    }

                                    }
                                }
                            }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            System.out.println("mytag:"+error.getMessage());


                        }
                    });

                    AppController.getInstance().addToRequestQueue(jsonobj);
                } catch (Exception ex) {

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Shows a single-button dialog whose title, message and button text all come from the caller;
     * the button only dismisses, with no callback, so a caller cannot react to it being closed.
     */
    public static void showUpdateSuccess(final Context context, String title, String message, String buttontext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message).setPositiveButton(buttontext, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Writes each byte as two lowercase hex digits; Formatter treats a negative byte as unsigned,
     * so -1 becomes "ff". The output is twice as long as the input: {0x0a, 0xff} gives "0aff", and
     * an empty array gives "".
     */
    @NonNull
    public static String byteArrayToString(@NonNull byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.getDefault(), "%02x", b));
        }
        return sb.toString();
    }
    /**
     * Encodes the text as UTF-8, hashes it with SHA-1 and hex-encodes the 20-byte digest into 40
     * characters. Any exception, including a null input making getBytes throw, is caught and
     * printed and the method returns null, so callers must handle null.
     */
    @Nullable
    public static String SHA1(String strToEncode) {
        try {
            MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
            byte[] sha1Bytes = mDigest.digest(strToEncode.getBytes("UTF-8"));
            return byteArrayToString(sha1Bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads the typeface from the asset path held in the font_family string resource on every
     * call, with no caching, and spans the item's whole title with it; the title is replaced by
     * the styled copy, so it must be set before this call.
     */
    public static void applyFontToMenuItem(MenuItem mi, Context context) {
        Typeface font = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_family));
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("" , font), 0 , mNewTitle.length(),  Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }

    /**
     * Started only by updateFirebaseTokenMethod (the constructor is package-private).
     * doInBackground just builds and queues a Volley request, so the actual network call runs on
     * Volley's threads, and both the response and any error are ignored.
     */
    public static class updateFirebaseSQLTask extends AsyncTask<String,String, Void>{
        private final String mUserId;
        private final String mToken;
        private final Context mContext;

        updateFirebaseSQLTask(final String userid,final String token,final Context context) {
            mUserId = userid;
            mToken = token;
            mContext = context;
        }
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected Void doInBackground(String... arg) {

            // The token endpoint is base_url plus api/firebasetoken; the body carries the Firebase
            // uid as user_id together with the token.
            final String POST_TASK_URL =mContext.getResources().getString(R.string.base_url).concat("api/firebasetoken");
            try {

                Map<String,String> params = new HashMap<String,String>();
                params.put("user_id", mUserId);
                params.put("token", mToken);
                JsonObjectRequest jsonobj = new JsonObjectRequest(Request.Method.POST, POST_TASK_URL, new JSONObject(params),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {



                    }
                });

                AppController.getInstance().addToRequestQueue(jsonobj);
            } catch (Exception ex) {
            }
            return null;
        }
    }

    /**
     * Entry point for mirroring the Firebase Vocabulary node into the local SQLite store; it only
     * starts SyncLibraryWords and returns at once.
     */
    public static void syncKeywordsToSQLite(final Context context){
        new SyncLibraryWords(context).execute("");
    }

    /**
     * doInBackground only registers a one-time listener on the whole Vocabulary node; Firebase
     * delivers onDataChange on the main thread, so the SQLite reads and writes through
     * DatabaseHandler happen there, not on the background thread. Each child's action field
     * decides the work: "1" adds or renames, "2" deletes by caption.
     */
    public static class SyncLibraryWords extends AsyncTask<String,String, Void>{
        private final Context context;

        SyncLibraryWords(final Context context) {
            this.context = context;
        }
        @Override
        protected Void doInBackground(String... args) {
            try{
                final DatabaseHandler dbHelper = new DatabaseHandler(context);
                Query taskRef = FirebaseDatabase.getInstance().getReference().child("Vocabulary");
                taskRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot.getChildrenCount() > 0){
                            for(DataSnapshot child: dataSnapshot.getChildren()){
                                String caption = child.child("caption").getValue(String.class);
                                String captionold = child.child("captionold").getValue(String.class);
                                String category = child.child("category").getValue(String.class);
                                String type = child.child("type").getValue(String.class);
                                String response = child.child("response").getValue(String.class);
                                String action = child.child("action").getValue(String.class);
                                // The insert runs only when getRecordByName finds no local row
                                // with this caption, so replaying the same snapshot does not
                                // duplicate keywords; after that, a caption differing from
                                // captionold triggers updateRecordByField with both values.
                                if(action.equals("1")){ //Add new or update keyword
                                    Cursor localRecord = dbHelper.getRecordByName("caption",caption);
                                    if(localRecord.getCount() == 0){
                                        //item not in local sql db
                                        dbHelper.addKeyword(caption,type,response,category);
                                    }
                                    // Closing the cursor before the next loop pass keeps one open
                                    // cursor per vocabulary entry from piling up during a large
                                    // sync.
                                    localRecord.close();
                                    if(!caption.equals(captionold)){
                                        dbHelper.updateRecordByField("caption",caption,captionold);
                                    }
                                }else if(action.equals("2")){ //delete keyword
                                    // Action "2" removes local rows by caption; any action value
                                    // other than "1" or "2" is skipped.
                                    System.out.println("keyz_RESULT_FOUND_DELETED");
                                    dbHelper.deleteRecordByField("caption",caption);
                                }
                            }
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

            }catch(Exception ex){

            }
            return null;
        }
    }
    /**
     * Parses epoch milliseconds, in the form getCurrentTimeStamp produces, and returns a phrase
     * relative to now such as "30 seconds ago" or "in 2 hours"; with second resolution, recent
     * times are shown in seconds rather than collapsed to minutes. Text that is not a number
     * throws NumberFormatException.
     */
    public static CharSequence convertTimestamp(String milliSecs){
        return DateUtils.getRelativeTimeSpanString(Long.parseLong(milliSecs), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * Queries Users whose isadmin equals the string "1" (a numeric 1 would not match), joins their
     * firebasetoken values with commas and sends one POST to api/notifyadmin carrying viewpage.
     * With no matching users nothing is sent.
     */
    public static void notifyAdmin(final Context context , final String ticker, String title,String message,final String viewpage){
        FirebaseDatabase.getInstance().getReference().child("Users").orderByChild("isadmin").equalTo("1").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getChildrenCount() > 0){
                    String adminTokens ="";
                    int i = 0;
                    for(DataSnapshot child: dataSnapshot.getChildren()){
                        // A comma follows every token except the last: with 3 admins, i=0 gives
                        // 3>1, i=1 gives 2>1, and i=2 gives 1>1 false, so the result is "a,b,c".
                        adminTokens +=child.child("firebasetoken").getValue(String.class)+ (dataSnapshot.getChildrenCount() - (i) > 1 ? "," : "");
                        i++;
                    }
                    //begin send notification
                    final String POST_TASK_URL =context.getResources().getString(R.string.base_url).concat("api/notifyadmin");
                    try {

                        Map<String,String> params = new HashMap<String,String>();
                        params.put("ticker",ticker);
                        params.put("title",title);
                        params.put("message",message);
                        params.put("viewpage",viewpage);
                        params.put("firebasetoken",adminTokens);


                        JsonObjectRequest jsonobj = new JsonObjectRequest(Request.Method.POST, POST_TASK_URL, new JSONObject(params),
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        if (response != null) {

                                            try {
                                                System.out.println("mytag response:"+response.toString());

                                            } catch (Exception e) {
                                                System.out.println("mytag:"+e.getMessage());

                                            }

                                        }
                                    }
                                }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {

                                System.out.println("mytag:"+error.getMessage());


                            }
                        });

                        AppController.getInstance().addToRequestQueue(jsonobj);
                    } catch (Exception ex) {

                    }
                    //end send notification
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Convenience starter that runs the task of the same name off the main thread with the given
     * fields.
     */
    public static void saveSearchAnalytics(String userid, String usernames,String query,String location,String page){
        new saveSearchAnalytics(userid,usernames,query,location,page).execute("");
    }

    /**
     * Writes one search record only when a user is signed in; push() creates a new child under
     * SearchAnalytics with a unique, time-ordered key, so records never overwrite each other. The
     * completion listener is empty, so write failures go unreported.
     */
    public static class saveSearchAnalytics extends AsyncTask<String,String, Void>{
        private final String mUserId;
        private final String mUsernames;
        private final String mQuery;
        private final String mLocation;
        private final String mPage;

        saveSearchAnalytics(final String userid,final String usernames,final String query,final String location,final String page) {
            mUserId = userid;
            mUsernames = usernames;
            mQuery = query;
            mLocation =location;
            mPage = page;
        }
        @Override
        protected void onPreExecute() {

        }
        @Override
        protected Void doInBackground(String... arg) {
            try{
                FirebaseUser firebaseuser = FirebaseAuth.getInstance().getCurrentUser();
                if(firebaseuser != null){
                    //save
                    DatabaseReference ref =  FirebaseDatabase.getInstance().getReference().child("SearchAnalytics").push();
                    Map<String, Object> updates = new HashMap<String,Object>();
                    updates.put("userid", mUserId);
                    updates.put("usernames", mUsernames);
                    updates.put("query", mQuery);
                    updates.put("location", mLocation);
                    updates.put("page", mPage);
                    updates.put("datecreated", getCurrentDateTime());
                    // setValue writes the six fields as one node in a single operation, so a
                    // reader never sees a partly filled record.
                    ref.setValue(updates, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                        }});
                }
            }catch(Exception ex){
                System.out.println("show_error:"+ex.getMessage().toString());
            }
            return null;
        }
    }

    /**
     * Distance is the straight-line Location.distanceTo in metres, shown in km to two decimals;
     * travel time assumes a constant speed. 13,000 m gives 13.0 km and 13000/7.22/60 ≈ 30.01, so
     * "30.01 minutes away, 13.0km"; 30,000 m gives 69.25 minutes, over 60, so "1.15 hours away,
     * 30.0km".
     */
    public static String getDistanceTime(double lat1, double lng1, double lat2, double lng2) {

        Location loc1 = new Location("");
        loc1.setLatitude(lat1);
        loc1.setLongitude(lng1);

        Location loc2 = new Location("");
        loc2.setLatitude(lat2);
        loc2.setLongitude(lng2);

        float distanceInMeters = loc1.distanceTo(loc2);
        // distance in km, rounded to two decimals
        double afterComma = (double)Math.round(distanceInMeters / 1000 * 100) / 100;


        // Speed in metres per second, about 26 km/h; distance divided by it gives seconds, and the
        // further division by 60 gives minutes.
        float speed = 7.22f;

        float time = distanceInMeters / speed / 60;
        boolean inHours = time > 60;
        if (inHours) time /= 60;

        // Rounding then dividing by 100 keeps two decimals, but Double.toString drops trailing
        // zeros, so 30.00 prints as "30.0".
        double afterCommaTime = (double)Math.round(time * 100) / 100;


        return Double.toString(afterCommaTime)+(inHours? " hours":" minutes")+" away, "+ Double.toString(afterComma)+"km";
    }

    /**
     * Flag 0 asks for the keyboard to be hidden however it was opened, not only when it was shown
     * implicitly.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
