/*
 * Shows one promotion passed in through intent extras: its title, expiry, poster, verification
 * state, posting time, optional description and picture. It also offers actions to open the
 * poster's business page, view the picture full screen, chat or call. onCreate reads the signed-in
 * user from SessionManager and copies every extra into fields, because the click listeners it
 * registers read those fields later, when tapped. Chat and call each confirm in a dialog and, on
 * confirm, ask UtilityClass to raise a per-promo counter before starting the next screen. The
 * CALL_PHONE permission is requested at start and checked again at the moment of calling, and the
 * up button's behaviour depends on whether the screen was opened from a push.
 */
package com.mirivik;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.mirivik.app.AppController;

import java.util.HashMap;

public class PromoDetailsActivity extends AppCompatActivity {

    /**
     * Filled from intent extras in onCreate; the click listeners read these fields when tapped, so
     * they hold the values for the activity's lifetime.
     */
    String companyName, businessID,picture,userid,ratings,totalServices,promopictureVal,expireVal,
            titleVal,descriptionVal,datecreatedVal,verifiedVal,promoId,companyPhone,accttype;
    SessionManager session;
    /**
     * Shared image loader from AppController, handed to FeedImageView so it can fetch the promo
     * picture by URL.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    /**
     * Kept as text rather than a boolean; it becomes "true" when the launching intent carries a
     * from_push extra, and onOptionsItemSelected uses it to choose the up-button path.
     */
    String from_push = "false";
    FirebaseStorage storage;
    StorageReference storageReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        session = new SessionManager(getApplicationContext());
        final HashMap<String, String> user = session.getUserDetails();
        // userid is compared with businessID below to tell whether the viewer is the one who
        // posted this promo.
        userid = user.get("userid");
        accttype = user.get("accounttype");

        // Runtime permissions start at API 23, so the CALL_PHONE request is made only above
        // LOLLIPOP_MR1 (API 22), and it is made on every creation of the screen.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            requestForSpecificPermission();
        }

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Only the presence of the key counts, not its value.
        if(intent.hasExtra("from_push")){
            from_push = "true";
        }

        // Every extra is read as a String; verified, description and promopicture are compared
        // with string literals below, so those extras are expected to be present.
        promoId             = bundle.getString("promoId");
        picture             = bundle.getString("picture");
        businessID          = bundle.getString("businessID");
        companyName         = bundle.getString("companyName");
        companyPhone        = bundle.getString("companyPhone");
        ratings             = bundle.getString("ratings");
        totalServices       = bundle.getString("totalServices");
        promopictureVal     = bundle.getString("promopicture");
        expireVal           = bundle.getString("expire");
        titleVal            = bundle.getString("title");
        descriptionVal      = bundle.getString("description");
        datecreatedVal      = bundle.getString("datecreated");
        verifiedVal         = bundle.getString("verified");

        setTitle(companyName);

        TextView nametxt    = findViewById(R.id.name);
        TextView txtPrice   = findViewById(R.id.price);
        TextView txtDate = findViewById(R.id.timestamp);
        TextView txtDescription = findViewById(R.id.txtDescription);
        TextView txtWebsite = findViewById(R.id.website);
        TextView txtVerify  = findViewById(R.id.verify_status);
        Button delete       = findViewById(R.id.delete);
        Button verify       = findViewById(R.id.verify);
        Button call         = findViewById(R.id.call);
        Button chat         = findViewById(R.id.chat);
        FeedImageView promoImage = findViewById(R.id.feedImage1);

        //firebase storage reference
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference();

        nametxt.setText(titleVal);
        txtPrice.setText("Offer Expires: "+expireVal);
        txtWebsite.setText("Offer By: "+companyName);
        // Adds the underline flag to the existing paint flags so the poster line reads as a link
        // to the business page.
        txtWebsite.setPaintFlags(txtWebsite.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), BusinessPageActivity.class);
                // The business page gets an empty picture and "0" for ratings and total services,
                // not the ratings and totalServices extras this screen received; only the ID, name
                // and phone are forwarded as received.
                intent.putExtra("picture", "");
                intent.putExtra("businessID", businessID);
                intent.putExtra("companyName", companyName);
                intent.putExtra("companyPhone", companyPhone);
                intent.putExtra("ratings", "0");
                intent.putExtra("totalServices", "0");
                startActivity(intent);
            }
        });

        // Only the exact string "1" counts as verified; any other value, such as "0", shows the
        // not-verified label in the inactive colour.
        if(verifiedVal.equals("1")){
            txtVerify.setText("Verified By Admin");
            txtVerify.setTextColor(ContextCompat.getColor(PromoDetailsActivity.this,R.color.success_msg));
        }
        else {
            txtVerify.setText("Not Yet Verified");
            txtVerify.setTextColor(ContextCompat.getColor(PromoDetailsActivity.this,R.color.dot_inactive_screen1));
        }
        // datecreatedVal is passed as received to UtilityClass.convertTimestamp for display.
        txtDate.setText("Posted: "+UtilityClass.convertTimestamp(datecreatedVal));

        //description
        if(descriptionVal.equals("") || descriptionVal.equals("-")) {
            txtDescription.setVisibility(View.GONE);
        }
        else{
            txtDescription.setText(descriptionVal);
            txtDescription.setVisibility(View.VISIBLE);
        }

        //offer picture
        final String picturePath = promopictureVal;
        // An empty path hides the image view; otherwise FeedImageView loads the URL through the
        // shared loader.
        if(!picturePath.equals("")){
            promoImage.setVisibility(View.VISIBLE);
            promoImage.setImageUrl(picturePath, imageLoader);
        }
        else{
            promoImage.setVisibility(View.GONE);
        }

        //zoom offer picture
        promoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch full screen activity
                Intent i = new Intent(getApplicationContext(), PortfolioPreview.class);
                // The listener is attached even when the image is hidden, but a GONE view receives
                // no taps, so the full-screen preview opens only for a non-empty path.
                i.putExtra("path", picturePath);
                i.putExtra("title", titleVal);
                startActivity(i);
            }
        });

        //hide chat & calls button for business that posted the promo
        if(businessID.equals(userid)){
            call.setVisibility(View.GONE);
            chat.setVisibility(View.GONE);
        }
        else{
            call.setVisibility(View.VISIBLE);
            chat.setVisibility(View.VISIBLE);
        }

        //init chat
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PromoDetailsActivity.this);
                builder.setTitle("Initiate Chat")
                        .setMessage("Chat with "+companyName.toLowerCase()+"?")
                        .setPositiveButton("Chat", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //update chats log
                                UtilityClass.updateFirebaseFieldCount("Promotion",promoId,"totalchats", "increase");
                                // This runs after the totalchats counter for this promo under
                                // Promotion has been asked to increase. ChatActivity gets the
                                // business as the other party and the signed-in user as the
                                // current user.
                                Intent intent = new Intent(getApplicationContext(),ChatActivity.class);
                                intent.putExtra("user_id", businessID);
                                intent.putExtra("user_name", companyName);
                                intent.putExtra("current_user_id", userid);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }
        });

        //initiate phone call
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PromoDetailsActivity.this);
                builder.setTitle("Initiate Call")
                        .setMessage("Call "+companyName.toLowerCase()+"?")
                        .setPositiveButton("Call", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // The permission is checked again at tap time because the start-up
                                // request may have been refused; in that case the handler returns,
                                // no call is placed and the totalcalls counter is not raised.
                                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }
                                else{
                                    //update calls log
                                    UtilityClass.updateFirebaseFieldCount("Promotion",promoId,"totalcalls", "increase");
                                    // ACTION_CALL dials at once without showing the dialer, which
                                    // is why CALL_PHONE is needed; the number is the companyPhone
                                    // extra wrapped in a tel: URI.
                                    Intent intent = new Intent(Intent.ACTION_CALL);
                                    intent.setData(Uri.parse("tel:" + companyPhone));
                                    startActivity(intent);
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }
        });

    }

    private void requestForSpecificPermission() {
        // Request code 101 links the system's answer to the matching branch in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(PromoDetailsActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 101);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for code 101 are consumed here and not passed to the superclass; the call button
        // checks the permission itself when tapped rather than relying on this callback.
        if(requestCode==101) {
            int grantResultCall = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // When opened from a push, up starts PromoActivity with NEW_TASK and CLEAR_TASK,
                // so the existing task is cleared and the promo list becomes its root; otherwise
                // finish returns to the previous screen.
                if(from_push.equals("true")) {
                    Intent intent = new Intent(PromoDetailsActivity.this, PromoActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                else{
                    finish();
                }
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

}
