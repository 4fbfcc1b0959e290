/*
 * Finds businesses near a given point by running GeoFire queries over the "BusinessAvailable" node
 * in rounds of growing radius, then reading each found key's record under "Users" and listing the
 * ones that qualify. A round starts in getClosestBusinesses. Its onGeoQueryReady either widens the
 * radius by 2 and starts the next round or ends the search, so calls chain until enough results
 * have been counted or the radius limit is reached. Qualifying records become FeedItems appended
 * both to feedItems, the adapter's list, and to searchResults, which holds only real results and
 * is used to skip keys reported again in later rounds. If the search ends with nothing counted, a
 * placeholder row leads to the categories screen.
 */
package com.mirivik;

import android.content.Intent;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mirivik.adapter.SearchListAdapter;
import com.mirivik.data.FeedItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusinessListActivity extends AppCompatActivity {
    /**
     * feedItems is what the list shows and may hold the no-results placeholder; searchResults
     * holds only accepted businesses and backs the duplicate check.
     */
    private List<FeedItem> feedItems, searchResults;
    FeedItem item;
    private View mProgressView;
    private ListView listView;
    private SearchListAdapter listAdapter;
    private double latitude, longitude;
    private String queryString, placeName, searchmode;
    private String URL_FEED;
    private String userid, usernames;
    SessionManager session;
    public Geocoder geocoder;
    private String user_id;
    private HashMap<String, String> user;
    private String user_token;
    private TextView headerTitle;

    //for GeoFire
    GeoQuery geoQuery;
    /**
     * Query radius in kilometres, as GeoFire uses; it starts at 2 and grows by 2 per round, so
     * rounds query 2, 4, 6 and so on up to 700, at most 350 rounds.
     */
    private int radius = 2;
    private int maxRadius = 700;
    /**
     * Counts accepted businesses. It grows in the Users-read callbacks, which can answer after the
     * round's ready event, so the check there sees only the results answered so far.
     */
    private int resultCount = 0;
    /**
     * Checked only when a round is ready, so results answering late can push the final count above
     * 8.
     */
    private int maxResults = 8;
    /**
     * Once cleared it is never set back, so the round that clears it is the last.
     */
    private boolean searchAgain = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //get longitude and latitude of user from previous page
        Bundle extras = getIntent().getExtras();
        // Coordinates arrive as strings and are parsed here; a missing or non-numeric value throws
        // before the screen is built.
        latitude = Double.parseDouble(extras.getString("latitude"));
        longitude = Double.parseDouble(extras.getString("longitude"));
        queryString = extras.getString("queryString");
        placeName = extras.getString("placeName");
        // A searchmode of "tagsearch" filters by queryString and labels the header with placeName;
        // any other value lists all nearby businesses. It is compared with equals, so it must be
        // present.
        searchmode = extras.getString("searchmode");

        session = new SessionManager(getApplicationContext());
        //Get logged in user details from session
        HashMap<String, String> user = session.getUserDetails();

        // The user id and names are used only for the search analytics saved below.
        userid = user.get("userid");
        usernames = user.get("usernames");


        mProgressView = findViewById(R.id.progress_overlay);
        listView = findViewById(R.id.list);
        feedItems = new ArrayList<FeedItem>();
        searchResults = new ArrayList<FeedItem>();


        showProgress(true);

        //switch up the header text
        ViewGroup header = (ViewGroup)getLayoutInflater().inflate(R.layout.business_list_header, listView, false);
        headerTitle = header.findViewById(R.id.search_header);
        // This first header is replaced after every round by text showing the actual radius.
        if(searchmode.equals("tagsearch")){
            headerTitle.setText("Businesses Within 3km Radius Of "+placeName+", with tag ["+queryString+"].");
            setTitle("Search Results");
        }
        else{
            headerTitle.setText("Businesses Within 3km Radius Of Current Location.");
            setTitle("Services Close to You");
        }
        // Added before setAdapter, as older Android versions require; it shifts data rows down by
        // one position.
        listView.addHeaderView(header);

        listAdapter = new SearchListAdapter(BusinessListActivity.this, feedItems);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // the list header occupies position 0
                int index = (position - 1);
                System.out.println("mytag1: Position: " + position);
                if (position > 0){
                    //start another activity and pass required parameters
                    item = feedItems.get(index);
                    // The placeholder row added when nothing is found carries this id; tapping it
                    // opens the categories screen instead of a business page.
                    if(item.getUserId().equals("NO_RESULTS_ID")){

                        Intent i = new Intent(
                                BusinessListActivity.this, BusinessCategoryActivity.class);
                        startActivity(i);
                    }
                    else{
                        //navigate to selected business page
                        Intent i = new Intent(
                                BusinessListActivity.this, BusinessPageActivity.class);
                        // The extras use the same keys and fields as in BusinessActivity, so
                        // BusinessPageActivity gets one format from both lists.
                        i.putExtra("picture", item.getProfilePic());
                        i.putExtra("businessID", item.getUserId());
                        i.putExtra("companyName", item.getName());
                        i.putExtra("companyPhone", item.getUrl());
                        i.putExtra("ratings", item.getCountHype());
                        i.putExtra("totalServices", item.getViewCount());
                        startActivity(i);
                    }


                }

            }
        });

        // Starts the first round; later rounds are started from onGeoQueryReady.
        getClosestBusinesses();

        //increment keyword search count if condition is met
        UtilityClass.incrementKeywordCounter(queryString);

        //save search analytics for searches performed from tagsearch
        if (searchmode.equals("tagsearch")) {
            // save the search analytics for future use
            UtilityClass.saveSearchAnalytics(userid, usernames, queryString, placeName, "2");
        }
    }


    //show progress hud
    private void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void getClosestBusinesses() {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("BusinessAvailable");
        GeoFire geoFire = new GeoFire(ref);
        // geoQuery holds the current round's query. Removing the old query's listeners stops its
        // events; Users reads it already started are separate listeners and still answer.
        if (geoQuery != null) {
            geoQuery.removeAllListeners();
        }
        geoQuery = geoFire.queryAtLocation(new GeoLocation(latitude, longitude), radius);


        // Each round creates a new, larger query. Keys inside the smaller radius are therefore
        // reported again, which is why the duplicate check below is needed.
        geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(final String key, final GeoLocation location) {
                // A key under "BusinessAvailable" is used as a user id under "Users" and read once
                // per entered key; the GeoFire location is kept for the travel-time calculation.
                FirebaseDatabase.getInstance().getReference().child("Users").child(key)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // Absent or empty records are dropped without being counted.
                                if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {
                                    // The duplicate check runs against searchResults, not
                                    // feedItems, so the placeholder never blocks a real result;
                                    // only records with accounttype "business" and accountstatus
                                    // "1" pass.
                                    Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();

                                    //handles the detection of duplicate services
                                    if ((findItemById(dataSnapshot.getKey(), searchResults) != true &&
                                            map.get("accounttype").equals("business") &&
                                            map.get("accountstatus").equals("1"))) {

                                        //do additional checks if it's a search for tag
                                        boolean isValid = true;
                                        if (searchmode.equals("tagsearch")) {
                                            // This is a case-insensitive substring match on the
                                            // keywords text: a query of "plumb" accepts the
                                            // keywords "Plumbing, Repairs".
                                            isValid = false;
                                            //now check if the business has the actual keyword that was searched for
                                            if (map.get("keywords").toString().toLowerCase().contains(queryString.toLowerCase())) {
                                                isValid = true;
                                            }
                                        }

                                        // The text returned by getDistanceTime is stored in the
                                        // row's user-interests field.
                                        if (isValid == true) {
                                            //get time to place
                                            String time_place = UtilityClass.getDistanceTime(latitude, longitude, location.latitude, location.longitude);


                                            // save the user details first
                                            FeedItem item = new FeedItem();
                                            item.setUserId(dataSnapshot.getKey());
                                            item.setProfilePic(map.get("picture").toString());
                                            item.setName(map.get("usernames").toString());
                                            item.setUrl(map.get("phonenumber").toString());
                                            item.setStatus(map.get("keywords").toString());
                                            item.setDescription(map.get("activestatus").toString());
                                            item.setBodyContent(map.get("incentive").toString());
                                            item.setCountHype(map.get("ratings").toString());
                                            item.setViewCount(map.get("totalservices").toString());
                                            item.setDateJoined(map.get("datecreated").toString());
                                            item.setUserInterests(time_place);

                                            // The check uses the child rather than the map, so a
                                            // record lacking "available" gets "0" instead of
                                            // failing on toString.
                                            if (dataSnapshot.hasChild("available")) {
                                                item.setShowIdentity(map.get("available").toString());
                                            } else {
                                                item.setShowIdentity("0");
                                            }

                                            // a lookup answering after the last round replaces
                                            // the no-results placeholder
                                            if (searchResults.isEmpty()) {
                                                feedItems.clear();
                                            }
                                            //add to my lists
                                            feedItems.add(item);
                                            searchResults.add(item);
                                            // Reattaching the same adapter and notifying redraws
                                            // the list with the new row after each accepted
                                            // business.
                                            listView.setAdapter(listAdapter);
                                            listAdapter.notifyDataSetChanged();

                                            //increment search result counter
                                            resultCount = resultCount + 1;
                                            System.out.println("get_key: "+resultCount);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });

            }

            @Override
            public void onKeyExited(String key) {
            }

            @Override
            public void onKeyMoved(String key, GeoLocation location) {
            }

            @Override
            public void onGeoQueryReady() {

                //if maximum results is reached cancel further processing of the search radius
                if (resultCount >= maxResults) {
                    // For example, a round at radius 6 that has counted 8 or more stops here; with
                    // 3 counted, the search continues at radius 8.
                    searchAgain = false;
                }

                //if maximum search radius is reached cancel further processing of the search radius
                if (radius >= maxRadius) {
                    searchAgain = false;
                }

                //check if we should do another loop in the search radius
                if (searchAgain == true) {
                    //perform another loop in the radius to fetch additional results
                    radius = radius + 2;
                    // The recursive call removes this query's listeners and starts the next,
                    // larger round.
                    getClosestBusinesses();
                }
                else {
                    // ready
                    showProgress(false);
                    Toast.makeText(getApplicationContext(), "Search Completed.", Toast.LENGTH_LONG).show();
                    //check if we have any results to show if not give suggestion
                    if (feedItems.size() == 0 && resultCount == 0) {
                        //add a placeholder item that leads to the categories page
                        FeedItem item = new FeedItem();
                        // The click handler matches this id. The row is added only when no row has
                        // been added yet, and lookups still in flight can later replace it.
                        item.setUserId("NO_RESULTS_ID");
                        item.setProfilePic("");
                        item.setName("");
                        item.setUrl("");
                        item.setStatus("");
                        item.setDescription("");
                        item.setBodyContent("");
                        item.setCountHype("");
                        item.setViewCount("");
                        item.setDateJoined("");
                        item.setUserInterests("");
                        item.setShowIdentity("0");

                        //add to my lists
                        feedItems.add(item);
                        listView.setAdapter(listAdapter);
                        listAdapter.notifyDataSetChanged();

                    }
                }

                // update the header text
                if(searchmode.equals("tagsearch")){
                    // After a widening step the header shows the radius of the round just started;
                    // after the last round it shows the final radius.
                    headerTitle.setText("Businesses Within "+radius+"km Radius Of "+placeName+", with tag ["+queryString+"].");
                }
                else{
                    headerTitle.setText("Businesses Within "+radius+"km Radius Of Current Location.");
                }

                // With two or more results counted, the overlay is hidden early while further
                // rounds may keep running.
                if(resultCount >= 2){
                    //stop the loading dialog box
                    showProgress(false);
                }


            }

            @Override
            public void onGeoQueryError(DatabaseError error) {
                // A query error hides the overlay and starts no further round, so the search stops
                // at the current radius.
                showProgress(false);
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the current round's events so that no new round starts after the screen closes.
        geoQuery.removeAllListeners();
    }


    /**
     * Scans the whole list without stopping at the first match and returns true if any row has the
     * id; an empty list gives false.
     */
    private boolean findItemById(String id, List<FeedItem> itemList) {
        boolean gotId = false;
        for (FeedItem item : itemList) {
            if (item.getUserId().equals(id)) {
                gotId = true;
            }
        }
        return gotId;
    }


    //handle the action bar clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
