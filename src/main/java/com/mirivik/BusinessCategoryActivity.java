/*
 * Loads the list of business categories by POSTing {"query": "keywords"} to the "api/loadkeywords"
 * endpoint through the app's Volley queue, and shows one row per entry of the reply's "results"
 * array under a header inviting a tap. Each row keeps the category caption as its name and the
 * business count as its hype count. Tapping a row starts BusinessActivity with that caption, which
 * that screen sends as its own request body. The row list is shared with CustomListAdapter and
 * refilled in place, and the progress overlay and refresh view bracket each request the same way
 * as in BusinessActivity.
 */
package com.mirivik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mirivik.adapter.CustomListAdapter;
import com.mirivik.app.AppController;
import com.mirivik.data.FeedItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessCategoryActivity extends AppCompatActivity {

    private ListView listView;
    private CustomListAdapter listAdapter;
    private List<FeedItem> feedItems;
    private TextView headerTitle;
    String URL_FEED;
    SessionManager session;
    FeedItem item;
    private TextView refresh;
    private View mProgressView;
    String thisUserId;
    String userAcctType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_category);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Available Categories");

        session = new SessionManager(getApplicationContext());


        mProgressView = findViewById(R.id.progress_overlay);
        refresh = findViewById(R.id.refresh);

        //Get logged in user details from session
        HashMap<String, String> user = session.getUserDetails();
        thisUserId  = user.get("userid");
        userAcctType = user.get("accounttype");

        listView = findViewById(R.id.theListView);

        //switch up the header text
        ViewGroup header = (ViewGroup)getLayoutInflater().inflate(R.layout.business_list_header, listView, false);
        headerTitle = header.findViewById(R.id.search_header);
        headerTitle.setText("Tap On Any Category to See Available Businesses In That Category.");
        // The header is added before setAdapter, as older Android versions require, and it shifts
        // every data row down by one position.
        listView.addHeaderView(header);


        // This list instance is shared with the adapter; the response handler clears and refills
        // it rather than replacing it.
        feedItems = new ArrayList<FeedItem>();
        listAdapter = new CustomListAdapter(BusinessCategoryActivity.this,feedItems);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // the list header occupies position 0
                int index = (position - 1);
                // Position 0 is the header; for example, tapping the third category gives position
                // 3 and reads feedItems.get(2).
                if (position > 0){
                    //start another activity and pass required parameters
                    Intent i = new Intent(
                            BusinessCategoryActivity.this,
                            BusinessActivity.class);
                    // The name set from "caption" becomes the "caption" extra that
                    // BusinessActivity reads in onCreate and posts to its endpoint.
                    i.putExtra("caption", feedItems.get(index).getName());
                    startActivity(i);
                }

            }
        });


        // concat adds no separator, so base_url must end with a slash for the path to join
        // correctly.
        URL_FEED = getString(R.string.base_url).concat("api/loadkeywords");

        //refresh category list
        refresh.setVisibility(View.GONE);
        // Runs the first load straight away; refresh stays hidden unless that load fails.
        loadAllKeywords();
        refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refresh.setVisibility(View.GONE);
                //do search job all over again
                loadAllKeywords();
            }
        });

    }


    private void loadAllKeywords() {
        // Failures while building or queueing the request fall to the outer catch, which hides the
        // overlay and shows refresh.
        try {
            showProgress(true);

            Map<String,Object> jsonParams = new HashMap<>();
            // This is a fixed request body; nothing from the user or the session is sent.
            jsonParams.put("query", "keywords");
            // make POST request
            JsonObjectRequest jsonObjectReq = new JsonObjectRequest(Request.Method.POST, URL_FEED, new JSONObject(jsonParams),
                    new Response.Listener<org.json.JSONObject>() {
                        @Override
                        public void onResponse(org.json.JSONObject response) {
                            // The overlay is hidden on any reply before parsing starts.
                            showProgress(false);

                            if (response != null){
                                try{
                                    System.out.println("mytag:" + response.toString());
                                    // a retry after a failed parse lists the entries once
                                    feedItems.clear();
                                    try {

                                        // A missing "results" array or a missing field throws. The
                                        // catch shows the entries parsed so far and the refresh.
                                        JSONArray jsondata = response.getJSONArray("results");


                                        // Parsing json
                                        for (int i = 0; i < jsondata.length(); i++) {
                                            // There is no empty-result branch here: an empty array
                                            // leaves the cleared list empty, keeps the header text
                                            // and offers no refresh. A non-object element throws
                                            // ClassCastException, which the catch below handles
                                            // like a missing field.
                                            JSONObject objectdata = (JSONObject) jsondata.get(i);
                                            FeedItem item = new FeedItem();
                                            item.setName(objectdata.getString("caption"));
                                            item.setProfilePic("");
                                            // The business count is stored as a string in the
                                            // hype-count field.
                                            item.setCountHype(objectdata.getString("countbusiness"));
                                            feedItems.add(item);
                                        }

                                        // notify data changes to list adapater
                                        listAdapter.notifyDataSetChanged();

                                    } catch (Exception e) {
                                        System.out.println(e.getMessage());
                                        // Rows parsed before the failure stay in the list and are
                                        // redrawn; refresh lets the user reload the whole list.
                                        listAdapter.notifyDataSetChanged();
                                        refresh.setVisibility(View.VISIBLE);
                                    }
                                }
                                catch (Exception e){
                                }
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or HTTP error leaves the list as it was and offers refresh.
                    showProgress(false);
                    refresh.setVisibility(View.VISIBLE);
                }
            });

            // Adding request to volley request queue
            AppController.getInstance().addToRequestQueue(jsonObjectReq);

        } catch (Exception e) {
            System.out.println("show_error"+e.getMessage());

            showProgress(false);
            refresh.setVisibility(View.VISIBLE);
        }
    }

    //handle the action bar clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes this screen.
        if(id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    //show progress hud
    private void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

}
