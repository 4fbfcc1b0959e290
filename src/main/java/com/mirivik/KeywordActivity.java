/*
 * Builds a form for creating a vocabulary word of type Keyword, Category or Greeting, stores it
 * under the Firebase "Vocabulary" node, then sends a copy to a web API. onCreate reads the
 * requested action from the launching Intent and wires the two spinners. It also starts two
 * Firebase reads: a one-shot load of Category entries into the category spinner, and a live prefix
 * query that fills the caption field's suggestions. The spinner listeners keep selectedWordType
 * and selectedCategory current, and attemptUpdate reads them when the save button is pressed. For
 * the add action it pushes a new child, and once Firebase confirms the write, saveDataToSQL posts
 * the same values through the shared Volley queue.
 */
package com.mirivik;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class KeywordActivity extends AppCompatActivity {
    private View mProgressView;
    private AutoCompleteTextView mCaptionView;
    /**
     * adapter holds the caption suggestions for mCaptionView. categoryAdapter is backed by
     * categoryArray, so adding to that list and then calling notifyDataSetChanged updates the
     * category spinner.
     */
    ArrayAdapter<String> adapter, categoryAdapter;
    // Session Manager Class
    SessionManager session;
    private TextView message, categoryHeader;
    /**
     * selectedCategory and selectedWordType start empty and change only in the spinner listeners;
     * attemptUpdate reads these fields rather than asking the spinners. userid and usernames come
     * from the session and are stamped on each new record.
     */
    private String userid, usernames, selectedCategory="", selectedWordType="";
    private List<String> categoryArray;
    private Spinner category, wordtype;
    private EditText response;
    /**
     * These values go into the record's category and response fields; the literal text "null"
     * marks a field that does not apply to the chosen word type.
     */
    private String categoryVal = "null", responseVal = "null";
    /**
     * Created once in onCreate and reused for every API post made by saveDataToSQL.
     */
    RequestQueue requestQueue;
    /**
     * Set from the launching Intent's "action" extra; it picks the title text and the branch that
     * attemptUpdate runs.
     */
    String action;
    /**
     * Kept so onDestroy can detach the live suggestions listener from the same query it was added
     * to.
     */
    private Query suggestionsQuery;
    private ValueEventListener suggestionsListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyword);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // The launching Intent must carry extras with an "action" string. Any value other than
        // add, edit or delete keeps the layout's header text and the activity's default title.
        action = extras.getString("action");
        session = new SessionManager(getApplicationContext());
        requestQueue = Volley.newRequestQueue(getApplicationContext());

        mCaptionView = findViewById(R.id.caption);
        message = findViewById(R.id.message);
          //get the name of the page
        TextView textHeader = findViewById(R.id.textHeader);
        categoryHeader = findViewById(R.id.categoryHeader);
        response = findViewById(R.id.response);

        if (action.equals("add")){
            setTitle("New Library Word");
            textHeader.setText("Add New Library Word");
        }
        else if (action.equals("edit")){
            setTitle("Edit Library Word");
            textHeader.setText("Edit Library Word");
        }
        else if (action.equals("delete")){
            setTitle("Delete Library Word");
            textHeader.setText("Delete Library Word");
        }

        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        userid = user.get("userid");
        usernames = user.get("usernames");

        final Button saveButton = findViewById(R.id.send_feedback);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                attemptUpdate();
            }
        });

        mProgressView = findViewById(R.id.progress_overlay);
        // Starts the live suggestions query; it needs mCaptionView, which is looked up above.
        getAutocompleteSuggestions();

        categoryArray = new ArrayList<>();
        categoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categoryArray);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

         //getting the spinner from the layout file
        category = findViewById(R.id.category);
        // The listener stores the selected text, including the "Select A Category" placeholder at
        // position 0, which attemptUpdate rejects.
        category.setAdapter(categoryAdapter);
        category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedCategory = parent.getItemAtPosition(position).toString();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The word type spinner's entries are not set here. Its selected text must exactly match
        // "Keyword", "Category", "Greeting" or "Select Word Type" for the checks below and in
        // attemptUpdate to apply.
        wordtype = findViewById(R.id.wordtype);
        wordtype.setFocusable(true);
        wordtype.setFocusableInTouchMode(true);
        wordtype.requestFocus();
        wordtype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedWordType = parent.getItemAtPosition(position).toString();
                // Keyword needs a category and no reply, Greeting needs a reply and no category,
                // and Category needs neither; any other selection leaves visibility as it was.
                if (selectedWordType.equals("Keyword")){
                    categoryHeader.setVisibility(View.VISIBLE);
                    category.setVisibility(View.VISIBLE);
                    response.setVisibility(View.GONE);
                }
                else if (selectedWordType.equals("Category")){
                    categoryHeader.setVisibility(View.GONE);
                    category.setVisibility(View.GONE);
                    response.setVisibility(View.GONE);
                }
                else if (selectedWordType.equals("Greeting")){
                    categoryHeader.setVisibility(View.GONE);
                    category.setVisibility(View.GONE);
                    response.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

       // Runs after the category adapter and listener are attached, so the async result can
       // refresh the spinner directly.
       loadCategories();
    }



    private void loadCategories(){  //starter selection
        // Added before the fetch so it stays at position 0, ahead of every fetched caption.
        categoryArray.add("Select A Category");
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        // Matches each Vocabulary child whose type field equals "Category"; the read runs once and
        // does not follow later changes.
        Query categoriesQuery = mDatabase.child("Vocabulary").orderByChild("type").equalTo("Category");
        categoriesQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // With no matching children, the spinner keeps only the placeholder.
                if(dataSnapshot.getChildrenCount() > 0) {
                    for (DataSnapshot wordSnapshot: dataSnapshot.getChildren()) {
                        // Captions are appended in query order: children with equal type values
                        // come back sorted by key.
                        String categoryCaption = wordSnapshot.child("caption").getValue(String.class);
                        categoryArray.add(categoryCaption);
                    }
                    categoryAdapter.notifyDataSetChanged();
                    // The list was just refilled, so the current selectedCategory text is looked up
                    // again to keep the spinner on it.
                    int spinnerPosition = ((ArrayAdapter<String>) category.getAdapter()).getPosition(selectedCategory);
                    category.setSelection(spinnerPosition);
                }

                // The overlay is hidden both after a filled result and after an empty one.
                showProgress(false);
            }
            @Override
            public void onCancelled(DatabaseError firebaseError) {
                showProgress(false);
                Toast.makeText(getApplicationContext(), "Something went wrong. " + firebaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void getAutocompleteSuggestions(){
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        suggestionsQuery = mDatabase.child("Vocabulary").orderByChild("caption").startAt(mCaptionView.getText().toString()).endAt(mCaptionView.getText().toString() + "\uf8ff");

        adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
        mCaptionView.setAdapter(adapter);

        // This listener stays attached until onDestroy, so onDataChange runs again on every later
        // change to the matched entries and refills the list.
        suggestionsListener = suggestionsQuery.addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // Clearing first makes each callback replace the list instead of appending to it,
                // so repeated updates do not duplicate suggestions.
                adapter.clear();
                for (DataSnapshot wordSnapshot: dataSnapshot.getChildren())
                {
                    final String suggestion = wordSnapshot.child("caption").getValue(String.class);
                    adapter.add(suggestion);
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
            }
        });
    }


    /**
     * Validates the form, then saves. Each failing check overwrites focusView, so the last failure
     * gets focus. Example: Keyword chosen, no category and an empty caption shows the category
     * message and a caption error, and focus lands on the caption.
     */
    private void attemptUpdate() {

        // Reset errors.
        mCaptionView.setError(null);

        // Store values at the time of the post attempt.
        final String wordCaption = mCaptionView.getText().toString();
        // Read even when the response field is hidden; only the Greeting branches use it.
        String greetingResponse = response.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (selectedWordType.equals("Keyword")) {
            // Both the placeholder text and an empty string count as no category; the string is
            // empty until the spinner listener has fired.
            if (selectedCategory.equals("Select A Category") || TextUtils.isEmpty(selectedCategory)) {
                category.setFocusable(true);
                focusView = category;

                // Spinner errors go to the shared message TextView, because a Spinner has no
                // setError like an EditText.
                message.setVisibility(View.VISIBLE);
                message.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.failed_msg));
                message.setText("Please select a category");
                cancel = true;
            }
        }
        else if (selectedWordType.equals("Greeting")){
            if (TextUtils.isEmpty(greetingResponse)) {
                response.setError(getString(R.string.error_field_required));
                cancel = true;
                focusView = response;
            }
        }

        // Because of the else-if, a placeholder word type skips the caption check, so only one of
        // these two errors is shown at a time.
        if (selectedWordType.equals("Select Word Type")) {
            wordtype.setFocusable(true);
            focusView = wordtype;
            message.setVisibility(View.VISIBLE);
            message.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.failed_msg));
            message.setText("Please select a word type");
            cancel = true;
        }
        else if (TextUtils.isEmpty(wordCaption)) {
            mCaptionView.setError(getString(R.string.error_field_required));
            cancel = true;
            focusView = mCaptionView;
        }


        if (cancel){
            // focusView is non-null here, since every branch that sets cancel also sets it.
            focusView.requestFocus();
        }
        else {
            // The overlay is hidden again by the completion callback or by the signed-out branch
            // below.
            showProgress(true);
            // Writing needs a signed-in Firebase user; without one, the form is left as it is and
            // a toast asks the user to sign in.
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
                // Get a reference to the vocabulary list
                DatabaseReference ref = mDatabase.child("Vocabulary");
                // Create a reference to a new entry
                DatabaseReference newPostRef = ref.push();


                Map<String, Object> wordRecord = new HashMap<String, Object>();
                // These are fields, so they are reset on each attempt to keep one attempt's values
                // out of the next record.
                categoryVal = "null";
                responseVal = "null";
                if (selectedWordType.equals("Keyword")) {
                    categoryVal = selectedCategory;
                    responseVal = "null";
                }
                else if (selectedWordType.equals("Category")){
                    categoryVal = "null";
                    responseVal = "null";
                }
                else if (selectedWordType.equals("Greeting")){
                    categoryVal = "null";
                    responseVal =  greetingResponse;
                }


                if (action.equals("add")){
                    wordRecord.put("userid", userid);
                    wordRecord.put("usernames", usernames);
                    wordRecord.put("datecreated", UtilityClass.getCurrentDateTime());
                    // Action Code: 1 add new record
                    wordRecord.put("action", "1");
                    wordRecord.put("type", selectedWordType);
                    wordRecord.put("caption", wordCaption);
                    wordRecord.put("captionold", wordCaption);
                    wordRecord.put("category", categoryVal);
                    wordRecord.put("response", responseVal);
                    // usagecount is stored as the number 0, while the action code is stored as the
                    // string "1".
                    wordRecord.put("usagecount", 0);

                    // The completion listener runs once the server accepts or rejects the write.
                    newPostRef.setValue(wordRecord, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError firebaseError, DatabaseReference firebase) {
                            // hide the progress
                            showProgress(false);
                            if (null != firebaseError) {
                                mCaptionView.setError("Something went wrong. " + firebaseError.getMessage());
                                mCaptionView.requestFocus();
                            }
                            else {
                                // Only the caption is cleared; the chosen type, category and reply
                                // text stay for the next word.
                                mCaptionView.setText("");
                                Toast.makeText(getApplicationContext(), "New record was created successfully.", Toast.LENGTH_LONG).show();
                                // The copy to the web API is sent only after the Firebase write
                                // succeeded, using the values written in this record.
                                saveDataToSQL(userid, usernames, (String) wordRecord.get("type"), wordCaption, (String) wordRecord.get("category"), (String) wordRecord.get("response"));
                            }
                        }
                    });

                }
                else if (action.equals("edit")){

                }
                else if (action.equals("delete")){

                }


            }
            else {
                showProgress(false);
                Toast.makeText(getApplicationContext(), "Something went wrong. Please sign in again.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts one word as a JSON object with userid, usernames, wordtype, caption, category and
     * response keys. Inside this method, response is the String parameter, which hides the
     * EditText field of the same name. The request runs asynchronously: success only logs the
     * reply, failure shows a toast, and no retry is made.
     */
    private void saveDataToSQL(String userId, String userNames, String wordType, String caption, String category, String response){
        try {
            // The path is appended directly to base_url, so base_url must end with "/" for the
            // result to end in "/api/vocabulary/".
            String url = getString( R.string.base_url ).concat("api/vocabulary/");
            final Map<String, Object> json = new HashMap<>();
            json.put("userid", userId);
            json.put("usernames", userNames);
            json.put("wordtype", wordType);
            json.put("caption", caption);
            json.put("category", category);
            json.put("response", response);

            // new JSONObject(map) turns each map entry into a JSON member, so the body carries
            // exactly the six keys above.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(json),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            System.out.println("show_error" + response.toString());
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(getApplicationContext(), "The word could not be sent to the server.", Toast.LENGTH_LONG).show();
                }
            })
            {
              /** Passing some request headers* */
              @Override
              public Map<String, String> getHeaders() throws AuthFailureError {
                  HashMap<String, String> headers = new HashMap<String, String>();
                  headers.put("Content-Type", "application/json; charset=utf-8");
                  return headers;
              }
            };

            requestQueue.add(jsObjRequest);
        }
        catch(Exception ex){
            // Catches failures while building or queuing the request; network errors arrive in
            // onErrorResponse instead.
            System.out.println("show_error" + ex.getMessage().toString());
        }

    }




    /**
     * Shows the progress UI and hides the post form.
     */
    private void showProgress(final boolean show) {
        // Only the overlay is toggled; the form stays in place beneath it.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Detaches the live listener so that no further callbacks refill this activity's adapter
        // after it is destroyed.
        suggestionsQuery.removeEventListener(suggestionsListener);
        super.onDestroy();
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
