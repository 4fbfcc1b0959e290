/*
 * Reads the business id, name and phone from the launching intent, collects a title, expiry and
 * description, and writes them as one new child under Promotion. onCreate must run first, because
 * postPromo reads the business fields and the EditText references it sets. Only the title is
 * required. The write's completion callback closes the screen on success, and on failure keeps it
 * open with the error text so the user can try again.
 */
package com.mirivik;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts a new Promotion entry for the business passed in. It starts unverified and with no
 * picture; PromoActivity lists it.
 */
public class NewPromoActivity extends AppCompatActivity {

    /**
     * Copied from the intent extras in onCreate and put unchanged into each promo this screen
     * posts.
     */
    String businessID, businessName, businessPhone;
    EditText promoTitle, promoExpiry, promoDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_promo);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getExtras returns null when the intent carries no extras, so this screen must be started
        // with the three business keys.
        Bundle extras = getIntent().getExtras();
        businessID = extras.getString("businessid");
        businessName = extras.getString("businessname");
        businessPhone = extras.getString("businessphone");

        setTitle("New Promo: " + businessName);

        promoTitle = findViewById(R.id.promo_title);
        promoExpiry = findViewById(R.id.promo_expiry);
        promoDescription = findViewById(R.id.promo_description);

        Button postButton = findViewById(R.id.post_promo);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postPromo();
            }
        });
    }

    private void postPromo() {
        String title = promoTitle.getText().toString().trim();

        // Expiry and description may be blank. A title of only spaces trims to empty and is
        // rejected here: the field is marked and focused, and nothing is written.
        if (TextUtils.isEmpty(title)) {
            promoTitle.setError(getString(R.string.error_field_required));
            promoTitle.requestFocus();
            return;
        }

        // The field names are the ones PromoActivity reads back.
        Map<String, Object> promo = new HashMap<String, Object>();
        promo.put("businessid", businessID);
        promo.put("businessname", businessName);
        promo.put("companyphone", businessPhone);
        promo.put("title", title);
        promo.put("expirydate", promoExpiry.getText().toString().trim());
        promo.put("description", promoDescription.getText().toString().trim());
        promo.put("picture", "");
        promo.put("verified", "0");
        // datecreated comes from UtilityClass.getCurrentTimeStamp on the device, while
        // ServiceRequestActivity uses the server timestamp instead.
        promo.put("datecreated", UtilityClass.getCurrentTimeStamp());

        // push creates a key that sorts after earlier ones, which PromoActivity relies on when it
        // reverses its list. setValue then writes the whole map at that key in one operation.
        FirebaseDatabase.getInstance().getReference().child("Promotion").push().setValue(promo, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Toast.makeText(NewPromoActivity.this, "Promo was posted successfully.", Toast.LENGTH_SHORT).show();
                    // The screen closes only after the write is confirmed, so the typed fields
                    // survive a failed attempt.
                    finish();
                } else {
                    Toast.makeText(NewPromoActivity.this, "Something went wrong: " + databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in onCreate closes this screen and returns to whichever screen
        // started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
