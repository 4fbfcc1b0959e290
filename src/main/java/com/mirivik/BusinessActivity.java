/*
 * Lists the top-rated businesses for one category caption. The caption from the launching intent
 * is POSTed to the "api/topbusiness" endpoint through the app's Volley queue, each entry of the
 * reply's "results" array becomes a FeedItem, and a tap on a row opens BusinessPageActivity for
 * that business. The item list is created once and handed to SearchListAdapter, then cleared and
 * refilled in place on each reply, so notifyDataSetChanged is enough to redraw it. Every request
 * shows the progress overlay and every reply or error hides it; any failure shows the refresh
 * view, whose click hides it again and repeats the request.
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
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mirivik.adapter.SearchListAdapter;
import com.mirivik.app.AppController;
import com.mirivik.data.FeedItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessActivity extends AppCompatActivity {

    /**
     * Holds the row last tapped; it is reassigned on every click and read only to build that
     * click's intent.
     */
    FeedItem item;
    private ListView listView;
    private SearchListAdapter listAdapter;
    private List<FeedItem> feedItems;
    private TextView headerTitle;
    /**
     * Built in onCreate before the first request; getTopRatedBusinesses reads it, so it must be
     * set before that call.
     */
    private String URL_FEED;
    SessionManager session;
    private TextView refresh;
    private String caption;
    private View mProgressView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_list);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //get the caption from previous page
        Bundle params = getIntent().getExtras();
        // The caption is both shown in the header and sent as the request body, so it is read
        // before either.
        caption = params.getString("caption");

        mProgressView = findViewById(R.id.progress_overlay);
        refresh = findViewById(R.id.refresh);
        listView = findViewById(R.id.list);

        // The same list instance is given to the adapter below and refilled by the response
        // handler.
        feedItems = new ArrayList<FeedItem>();
        showProgress(true);
        setTitle("Top Rated Services");

        //switch up the header text
        ViewGroup header = (ViewGroup)getLayoutInflater().inflate(R.layout.business_list_header, listView, false);
        headerTitle = header.findViewById(R.id.search_header);
        headerTitle.setText("Tagged With ["+caption+"]");
        // Added before setAdapter, which older Android versions require for header views.
        listView.addHeaderView(header);

        listAdapter = new SearchListAdapter(BusinessActivity.this,feedItems);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // the list header occupies position 0
                int index = (position - 1);
                System.out.println("mytag1: Position: " + position);
                // Position 0 is the header and is ignored; tapping the first business gives
                // position 1 and reads feedItems.get(0).
                if (position > 0){
                    //start another activity and pass required parameters
                    item = feedItems.get(index);

                    //navigate to selected business page
                    Intent i = new Intent(
                            BusinessActivity.this, BusinessPageActivity.class);
                    // Extras come from the FeedItem fields filled in the response handler:
                    // companyPhone comes from getUrl (the "phonenumber" value), ratings from
                    // getCountHype and totalServices from getViewCount.
                    i.putExtra("picture", item.getProfilePic());
                    i.putExtra("businessID", item.getUserId());
                    i.putExtra("companyName", item.getName());
                    i.putExtra("companyPhone", item.getUrl());
                    i.putExtra("ratings", item.getCountHype());
                    i.putExtra("totalServices", item.getViewCount());
                    startActivity(i);


                }

            }
        });


        // concat adds no separator, so the base_url resource needs its trailing slash for the path
        // to join correctly.
        URL_FEED = getString(R.string.base_url).concat("api/topbusiness");

        //refresh business list for selected category
        refresh.setVisibility(View.GONE);
        // The first load runs immediately; the refresh view stays hidden until a failure shows it.
        getTopRatedBusinesses();
        refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refresh.setVisibility(View.GONE);
                //do search job all over again
                getTopRatedBusinesses();
            }
        });

    }

    //get business lists from server
    private void getTopRatedBusinesses() {
        // Building or queueing the request may throw; the outer catch then hides the overlay and
        // offers refresh, just as a network error does.
        try {
            showProgress(true);

            Map<String,Object> jsonParams = new HashMap<>();
            // The request body is {"caption": <caption>}.
            jsonParams.put("caption", caption);
            // make POST request
            JsonObjectRequest jsonObjectReq = new JsonObjectRequest(Request.Method.POST, URL_FEED, new JSONObject(jsonParams),
                    new Response.Listener<org.json.JSONObject>() {
                        @Override
                        public void onResponse(org.json.JSONObject response) {
                            // The overlay is hidden as soon as any reply arrives, before parsing.
                            showProgress(false);

                            if (response != null){
                                try{
                                    System.out.println("mytag:" + response.toString());
                                    // a retry after a failed parse lists the entries once
                                    feedItems.clear();

                                    try {
                                        // If "results" or any field read by getString is missing,
                                        // a JSONException is thrown. It skips the rest of the
                                        // array. Items added before the failing entry stay in
                                        // feedItems, and the catch shows them and the refresh.
                                        JSONArray jsondata = response.getJSONArray("results");


                                        if(jsondata.length()>0){
                                            // Parsing json
                                            for (int i = 0; i < jsondata.length(); i++) {
                                                // A non-object element throws ClassCastException,
                                                // which the catch below handles like a missing
                                                // field.
                                                JSONObject objectdata = (JSONObject) jsondata.get(i);
                                                FeedItem item = new FeedItem();
                                                item.setUserId(objectdata.getString("userid"));
                                                // Fields with no response key here, the picture and
                                                // the user interests, are set to empty strings.
                                                item.setProfilePic("");
                                                item.setName(objectdata.getString("usernames"));
                                                item.setUrl(objectdata.getString("phonenumber"));
                                                item.setStatus(objectdata.getString("keywords"));
                                                item.setDescription(objectdata.getString("activestatus"));
                                                item.setBodyContent(objectdata.getString("incentive"));
                                                item.setCountHype(objectdata.getString("ratings"));
                                                item.setViewCount(objectdata.getString("totalservices"));
                                                item.setDateJoined(objectdata.getString("datecreated"));
                                                item.setUserInterests("");
                                                // The "available" value is stored in the
                                                // show-identity field.
                                                item.setShowIdentity(objectdata.getString("available"));
                                                // Items are appended to the list cleared above.
                                                feedItems.add(item);
                                            }
                                        }
                                        else{
                                            // An empty array is not an error: the header is
                                            // replaced with this message, the cleared list stays
                                            // empty and no refresh is offered.
                                            headerTitle.setText("Sorry, no results was found at this time. Please try later.");
                                            Toast.makeText(getApplicationContext(), "Sorry no results was found at this time. Please try later.", Toast.LENGTH_LONG).show();
                                        }

                                        // notify data changes to list adapater
                                        listAdapter.notifyDataSetChanged();

                                    } catch (Exception e) {
                                        System.out.println(e.getMessage());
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
                    // Network or HTTP failures end here; the list keeps its previous contents and
                    // the refresh view allows a retry.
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


    //show progress overlay
    private void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    //handle the action bar clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes this screen and returns to the one that started it.
        if(id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
