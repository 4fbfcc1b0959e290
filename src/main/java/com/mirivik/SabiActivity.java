/*
 * Runs a chat-style service finder: the user types a service name, the text is matched against
 * keyword and greeting rows in a local SQLite library, and replies are added as FeedItem rows to a
 * ListView. When a keyword matches, a GeoFire query around the device position reads each business
 * found under BusinessAvailable from its Users record and lists those whose keywords contain the
 * match, widening the radius pass by pass. Fused location updates keep latitude and longitude
 * current and, for business accounts, publish the position to that same node. Realtime Database
 * listeners drive the drawer badges for requests, tasks and unread chats, and the admin menu item.
 * searchCount ties each asynchronous callback to the search that started it, so an older search
 * stops changing the list once a new one begins.
 */
package com.mirivik;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.mirivik.adapter.AutoCompleteAdapter;
import com.mirivik.adapter.SabiChatAdapter;
import com.mirivik.data.FeedItem;
import com.mirivik.helper.DatabaseHandler;
import com.mirivik.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds all screen, search and location state as fields shared between lifecycle methods and
 * Firebase, GeoFire and location callbacks. All of these callbacks arrive on the main thread,
 * where the list and its adapter are changed.
 */
public class SabiActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Every row shown in the chat list, in display order. SabiChatAdapter is built on this list,
     * so a row added here appears only after notifyDataSetChanged.
     */
    private List<FeedItem> feedItems;
    /**
     * Business rows from the current search only; performSearch clears it when a new search
     * starts. A wider pass finds again the businesses inside the smaller radius, and findItemById
     * on this list keeps each one from being listed twice.
     */
    private List<FeedItem> searchResults;
    /**
     * Holds the tap-for-all-services row, at most once per search, so a repeated empty result does
     * not add it again.
     */
    private List<FeedItem> noResults;

    private MultiAutoCompleteTextView edMessage;
    private ImageView btSendMessage;
    private ListView listView;
    private SabiChatAdapter listAdapter;

    ArrayAdapter<String> adapter;

    /**
     * Filetype tags set on each FeedItem: bot replies use LEFT_MSG, the user's query RIGHT_MSG,
     * business results LEFT_MSG_IMG, the results banner HEADER_MSG and the fallback link
     * NO_RESULT_MSG.
     */
    private String LEFT_MSG = "LEFT_MSG";
    private String RIGHT_MSG = "RIGHT_MSG";
    private String LEFT_MSG_IMG = "LEFT_MSG_IMG";
    private String HEADER_MSG = "HEADER_MSG";
    private String NO_RESULT_MSG = "NO_RESULT_MSG";
    /**
     * Added after the welcome rows and after each reply that found no keyword.
     */
    private String promptHelp = "Use the auto-complete for faster search";

    /**
     * Current pass's query radius, reset to baseRadius for each search and grown by 2 km in
     * onGeoQueryReady. With 2 and 700 a search runs at most 350 passes: radii 2, 4, ..., 700,
     * stopping after the 700 pass because radius >= maxRadius.
     */
    private int radius = 2;//radius in km
    private int baseRadius = 2;//radius default in km
    private int maxRadius = 700;//radius max in km
    /**
     * Business rows added in the current search; reset to baseResultCount (0) by performSearch,
     * compared against maxResults and used to limit auto-scrolling to the first results.
     */
    private int resultCount = 0;
    private int baseResultCount = 0;
    private int searchCount = 0;//ties each query chain to the search that started it
    /**
     * maxResults and maxRadius bound the widening search in findBusinessesWithKeyword, where
     * radius grows from baseRadius by 2 km per pass.
     */
    private int maxResults = 8;
    /**
     * While true, each finished pass starts the next, wider pass; it turns false at maxResults or
     * maxRadius and is set true again by performSearch.
     */
    private boolean searchAgain = true;
    /**
     * Last fix saved by onLocationChanged. Both stay 0.0 until the first fix, and searches and the
     * search-options intent use whatever values are held at that moment.
     */
    private double latitude, longitude;

    //Search Analytics
    private String placeName = "-";

    /**
     * Filled by performSearch for one query; only the first entry longer than minSearchWord is
     * searched.
     */
    List<String> matchedKeywords = new ArrayList<>();

    /**
     * Rows from searchLibrary are read by column: index 1 holds the keyword text, index 2 the row
     * type ("Keyword" or "Greeting") and index 3 a greeting's reply.
     */
    DatabaseHandler db;

    /**
     * Input must be longer than this: a trimmed query or word of 4 or more characters passes, so
     * "taxi" is searched while "cab" is rejected or skipped.
     */
    private int minSearchWord = 3;
    private String new_business = "false";

    /**
     * Milliseconds for the LocationRequest: updates are wanted every 3 s and accepted as often as
     * every 2 s.
     */
    private long UPDATE_INTERVAL = 3000;  /* 3 secs */
    private long FASTEST_INTERVAL = 2000; /* 2 sec */
    GoogleApiClient mGoogleApiClient;
    Location mLastLocation;
    LocationRequest mLocationRequest;
    /**
     * Kept so onDestroy can remove updates; stays null when startLocationUpdates returned early
     * without a permission.
     */
    private LocationCallback locationCallback;

    /**
     * Points at the latest pass's query; each pass replaces it.
     */
    GeoQuery geoQuery;
    FeedItem item;

    /**
     * Filled from the session in onCreate; userAcctType is compared with "business" by the drawer
     * setup, the user listener and onLocationChanged.
     */
    String thisUserId,sTotalServices,sKeywords,sRatings,firstname,userAcctType,usernames;
    SessionManager session;
    FirebaseUser thisuser;

    /**
     * Must match the code checked in onRequestPermissionsResult.
     */
    final int LOCATION_REQUEST_CODE = 1;

    private FirebaseAuth mAuth;
    private DatabaseReference mUserRef;
    private DatabaseReference requestRef;
    private Query chatQuery;
    /**
     * Both are created together in onCreate only for a signed-in user, and onDestroy removes both.
     */
    private ValueEventListener userListener, chatListener;
    Typeface tf;

    private Toolbar mChatToolbar;
    private DatabaseReference mRootRef;

    private TextView mTitleView;
    private TextView mLastSeenView;
    private CircularNetworkImageView mProfileImage;

    private String mChatUser;

    private String mCurrentUserId;

    /**
     * Action views of the drawer items, cast to TextView, so the menu layout must give those items
     * a TextView action view.
     */
    TextView requestBadge,tasksBadge,chatBadge;

    MenuItem action_admin;
    /**
     * Carries the isadmin result between the user listener and onCreateOptionsMenu, whichever of
     * the two runs first.
     */
    private boolean showAdmin;

    /**
     * Task (T) and request (R) totals from the last user snapshot; 0 until it arrives.
     * onNavigationItemSelected passes them on as extras.
     */
    private int totalPendingT, totalActiveT, totalPendingR, totalActiveR;
    MenuItem nav_chat, nav_dashboard, nav_tasks, becomeBusiness;

    /**
     * Builds the screen in an order the later steps need: session values are read before the
     * drawer uses userAcctType, listeners are attached once the uid is known, and listAdapter is
     * created only near the end, so getWelcomeMessage must stay after it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sabi);

        if (!UtilityClass.isLocationEnabled(this)) {
            UtilityClass.showEnableLocationDialog(this);
        }

        // On a first start without permission this returns early; onRequestPermissionsResult calls
        // it again after a grant.
        startLocationUpdates();

        // ===== Set Action Bar Here =========
        mChatToolbar = findViewById(R.id.chat_app_bar);
        setSupportActionBar(mChatToolbar);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is non-null here because the toolbar was set as the action bar just
        // above.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View actionBarView = inflater.inflate(R.layout.chat_custom_bar, null);

        actionBar.setCustomView(actionBarView);

        mProfileImage = findViewById(R.id.custom_bar_image);
        // Builds an android.resource URI from the app_link string and the drawable named ico,
        // shown as the bar's profile image.
        String urlString = "android.resource://" + getString(R.string.app_link) + "/drawable/ico";
        Uri catUri = Uri.parse(urlString);

        mProfileImage.setImageURI(catUri);
        // ====== Bottom Layout ======
        // Intents receiver //
        Intent intent = getIntent();
        // Only the extra's presence is checked, not its value.
        if (intent.hasExtra("new_business")) {
            new_business = "true";
        }

        //checking location permissions
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Only fine location is asked for, although either fine or coarse passes the check
            // above.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
        }

        //Initiate Swipe refresh and recyclerview for messages, and hide layout
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.message_swipe_layout);
        RecyclerView recyclerView = findViewById(R.id.messageRecyclerView);
        // The message swipe layout and RecyclerView from the shared layout are hidden; this screen
        // shows its rows in listView instead.
        swipeRefreshLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        edMessage = findViewById(R.id.editTextMessage);
        edMessage.setHint("Find a service");

        //set focus on edit text, and show keyboard
        edMessage.setFocusable(true);
        edMessage.setFocusableInTouchMode(true);
        // Focus lands in the search box so typing can start at once.
        edMessage.requestFocus();

        //======= Get keywords from SQlite =========
        db = new DatabaseHandler(this);

        //======== end ===============
        btSendMessage = findViewById(R.id.buttonMessage);
        // Each tap validates the box and, if it passes, runs a search two seconds later.
        btSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewChatMessage();
            }
        });

        //====== Custom Bar =====
        ImageView btEmojiMessage = findViewById(R.id.buttonEmoji);
        mTitleView = findViewById(R.id.custom_bar_title);
        mLastSeenView = findViewById(R.id.custom_bar_seen);

        // The custom bar always shows this fixed title and status text.
        mTitleView.setText("Sabi");
        mLastSeenView.setText("Online");

        // Keys missing from the session come back null; userAcctType.equals is called directly on
        // that value below and in callbacks, so the session must hold an accounttype.
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> users = session.getUserDetails();
        thisUserId = users.get("userid");
        sKeywords = users.get("keywords");
        usernames = users.get("usernames");
        firstname = users.get("firstname");
        sRatings = users.get("ratings");
        userAcctType = users.get("accounttype");
        sTotalServices = users.get("totalservices");

        //========== Navigation Bar ==========
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's home button; syncState draws the icon in
        // the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, mChatToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // Loads the typeface from the asset path held in the font_family string.
        tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_family));
        thisuser = FirebaseAuth.getInstance().getCurrentUser();
        UtilityClass.syncKeywordsToSQLite(this);

        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu m = navigationView.getMenu();
        // Applies the font to every top-level drawer item and to each item of its submenu, one
        // level deep.
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);

            //for applying a font to subMenu ...
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    UtilityClass.applyFontToMenuItem(subMenuItem, getApplicationContext());
                }
            }

            UtilityClass.applyFontToMenuItem(mi, getApplicationContext());
        }

        //set number of task counter to menu item
        requestBadge = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().
                findItem(R.id.nav_requests));
        tasksBadge = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().
                findItem(R.id.nav_tasks));
        chatBadge = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().
                findItem(R.id.nav_chat));

        navigationView.setNavigationItemSelectedListener(this);
        Menu menu = navigationView.getMenu();
        becomeBusiness = menu.findItem(R.id.new_business);
        nav_tasks = menu.findItem(R.id.nav_tasks);
        nav_chat = menu.findItem(R.id.nav_chat);
        nav_dashboard = menu.findItem(R.id.nav_dashboard);

        // Business accounts hide the become-business entry; all other accounts hide tasks and
        // dashboard instead.
        if (userAcctType.equals("business")) {
            becomeBusiness.setVisible(false);
        } else {
            nav_tasks.setVisible(false);
            nav_dashboard.setVisible(false);
        }

        if (!UtilityClass.isLocationEnabled(this)) {
            UtilityClass.showEnableLocationDialog(this);
        }
        //=========== End : Navigation Bar ===============

        UtilityClass.updateFirebaseToken(this, true);

        //=========  Auth session  ===========
        mAuth = FirebaseAuth.getInstance();
        // mUserRef is set only when a user is signed in.
        if (mAuth.getCurrentUser() != null) {
            mUserRef = FirebaseDatabase.getInstance().getReference().child("Users").
                    child(mAuth.getCurrentUser().getUid());
        }

        // The signed-in uid replaces the session's userid for the listeners and for search
        // analytics.
        if (thisuser != null) {
            thisUserId = thisuser.getUid();

            //========= check navigation bar badge : requests
            requestRef = FirebaseDatabase.getInstance().getReference().child("Users").child(thisUserId);
            // Fires on each change to the user's record, not just once. Example: customerpending 2
            // and customeractive 1 give a requests badge of 3.
            userListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    int counterR = 0;
                    if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {
                        // Each counter key is read with toString and parseInt outside any try, so
                        // the record must hold all of them as numeric values.
                        Map<String, Object> allCounters = (Map<String, Object>) dataSnapshot.getValue();

                        String sAcctStat = allCounters.get("accountstatus").toString();
                        // Any status other than "1" writes "0" to the session; a status of "1"
                        // leaves the session untouched.
                        if(!sAcctStat.equals("1")){
                            session.updateSessionField("accountstatus","0");
                        }
                        //check if user is business, and set badge and task display in menu
                        if (userAcctType.equals("business")) {
                            // Task totals and the tasks badge are updated only for business
                            // accounts; other accounts keep 0 for them.
                            totalPendingT = Integer.parseInt(allCounters.get("totalpending").toString());
                            totalActiveT = Integer.parseInt(allCounters.get("totalactive").toString());
                            //add this number to tasks
                            counterR = totalPendingT + totalActiveT;
                            tasksBadge.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                            tasksBadge.setText(Integer.toString(counterR));
                        }

                        totalPendingR = Integer.parseInt(allCounters.get("customerpending").toString());
                        totalActiveR = Integer.parseInt(allCounters.get("customeractive").toString());
                        //add this number to requests
                        counterR = totalPendingR + totalActiveR;
                        requestBadge.setBackgroundColor(getResources().getColor(R.color.colorWarning));
                        requestBadge.setText(Integer.toString(counterR));

                        //set menu option visibility admin
                        try {
                            // If isadmin is missing, toString throws, the catch swallows it and
                            // showAdmin keeps its earlier value.
                            String isAdmin = allCounters.get("isadmin").toString();
                            // Kept for onCreateOptionsMenu when the menu is not created yet.
                            showAdmin = isAdmin.equals("1");
                            // action_admin stays null until onCreateOptionsMenu runs; in that case
                            // the stored showAdmin is applied there.
                            if (action_admin != null) {
                                action_admin.setVisible(showAdmin);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            // Stays attached until onDestroy removes it.
            requestRef.addValueEventListener(userListener);

            //========= check navigation bar badge  : Chat
            chatQuery = FirebaseDatabase.getInstance().getReference().child("Chat").
                    child(thisUserId).orderByChild("seen").
                    equalTo(false);
            // Counts children under Chat/uid whose seen is false. With 4 such children the chat
            // item is shown with badge 4; with none it is hidden.
            chatListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    long numUnreadMsg = dataSnapshot.getChildrenCount();
                    if (numUnreadMsg > 0) {
                        nav_chat.setVisible(true);
                        chatBadge.setBackgroundColor(getResources().getColor(R.color.colorWarning));
                        chatBadge.setText(Long.toString(numUnreadMsg));
                    } else {
                        nav_chat.setVisible(false);
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            chatQuery.addValueEventListener(chatListener);
        }

        //========  Initialize key values
        getAutoCompleteFromSqlite();
        //end

        //====== ListView Code ================
        listView = findViewById(R.id.chatlist);
        // Listens for the whole activity life, since there is no matching remove elsewhere than
        // onDestroy.
        listView.setVisibility(View.VISIBLE);

        feedItems = new ArrayList<>();
        searchResults = new ArrayList<>();
        noResults = new ArrayList<>();
        // The adapter holds the feedItems list itself, so later adds to that list feed it
        // directly.
        listAdapter = new SabiChatAdapter(this, feedItems);
        listView.setAdapter(listAdapter);

        // Adds the three opening bot rows; must run after listAdapter exists.
        getWelcomeMessage();
    }

    /**
     * The two Firebase listeners are created together, so checking userListener covers chatQuery
     * too; location updates are removed only if they were requested.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (userListener != null) {
            requestRef.removeEventListener(userListener);
            chatQuery.removeEventListener(chatListener);
        }
        if (locationCallback != null) {
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
        }
    }

    //=======  Location Code =========

    protected void startLocationUpdates() {

        // Create the location request
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL);
        // Check location settings
        LocationSettingsRequest.Builder locBuilder = new LocationSettingsRequest.Builder();
        // The settings check uses the same high-accuracy request with the 3 s and 2 s intervals.
        locBuilder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest locationSettingsRequest = locBuilder.build();
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        settingsClient.checkLocationSettings(locationSettingsRequest);

        // With neither location permission granted, no updates are requested and this returns
        // silently. The permission prompt in onCreate comes after this call, so on a first start
        // onRequestPermissionsResult calls this again once the user grants it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Request location updates
        LocationServices.getFusedLocationProviderClient(this)
                .requestLocationUpdates(mLocationRequest, locationCallback = new LocationCallback() {
                    // Every batch forwards only its newest fix. Looper.myLooper is the main looper
                    // when called from onCreate or the permission result, so fixes arrive on the
                    // main thread.
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        onLocationChanged(locationResult.getLastLocation());
                    }
                }, Looper.myLooper());

    }
    /**
     * Called for each update from the fused provider and for a cached fix from getLastLocation; it
     * overwrites the saved coordinates each time.
     */
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();//Save current location

        //upload location to Firebase //
        final FirebaseUser thisuser = FirebaseAuth.getInstance().getCurrentUser();
        if (thisuser != null) {
            // Debug print of the account type for each fix.
            System.out.println("mytag1: userAcctType:" + userAcctType);

            // Only business accounts publish their position, keyed by uid under BusinessAvailable.
            // That is the node findBusinessesWithKeyword queries, so other accounts never appear in
            // results. The coordinates above are still saved for every account type.
            if (userAcctType.equals("business")) {
                String userId = thisuser.getUid();
                DatabaseReference ref = FirebaseDatabase.getInstance().getReference("BusinessAvailable");

                //push location to BusinessAvailable
                GeoFire geoFire = new GeoFire(ref);
                // GeoFire stores a geohash with the coordinates under the uid, which lets
                // queryAtLocation find this business by area; each new fix overwrites the entry.
                geoFire.setLocation(userId, new GeoLocation(location.getLatitude(), location.getLongitude()));
            }
        }
    }

    /*========= Get Location and place names     =======*/
    private void displayLocationFromLatLng(double lat, double lng) {
        String strPlaceName;

        // Reverse-geocodes one address and keeps its first line as placeName for search analytics.
        // Any exception, including a null result list, is printed and leaves placeName unchanged.
        Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(lat, lng, 1);

            // An empty result keeps placeName at "-", so the next keyword search tries the lookup
            // again.
            strPlaceName = (addresses.size() > 0) ? addresses.get(0).getAddressLine(0) : null;

            if (strPlaceName != null) {
                placeName = strPlaceName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//End of method displayLocationFromLatLng

    /*========= On Permissions granted    =======*/
    public void getLastLocation() {
        // Feeds the provider's cached fix through onLocationChanged, which also publishes it for
        // business accounts; without either permission it does nothing.
        FusedLocationProviderClient mFusedLocClient = LocationServices.getFusedLocationProviderClient(this);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        mFusedLocClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // The cached fix can be null when the provider has none yet, so it is skipped
                // then.
                if (location != null) {
                    //get current location
                    onLocationChanged(location);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
            }
        });
    }

    //======== End Location Code =========

    private void getWelcomeMessage() {
        //display welcome message
        String welcomeText = getTimeOfDay() + " " + firstname;
        // Three bot rows are added: a time-of-day greeting followed by the session first name,
        // this example prompt, and promptHelp. At hour 14 the first row starts with "Good
        // Afternoon".
        String welcomeText3 = "What services can I help you find today?\n(Eg, Hair dresser, Graphic Designer, Mechanic)";

        FeedItem item = new FeedItem();
        item.setUserId("001");
        item.setFiletype(LEFT_MSG);
        item.setBodyContent(welcomeText);
        // dateJoined holds the current time in epoch milliseconds as a string, the same format
        // used for every row in this list.
        item.setDateJoined(Long.toString(Calendar.getInstance().getTime().getTime()));
        feedItems.add(item);

        FeedItem item2 = new FeedItem();
        item2.setUserId("001");
        item2.setFiletype(LEFT_MSG);
        item2.setBodyContent(welcomeText3);
        item2.setDateJoined(Long.toString(Calendar.getInstance().getTime().getTime()));
        feedItems.add(item2);

        FeedItem item3 = new FeedItem();
        item3.setUserId("001");
        item3.setFiletype(LEFT_MSG);
        item3.setBodyContent(promptHelp);
        item3.setDateJoined(Long.toString(Calendar.getInstance().getTime().getTime()));
        feedItems.add(item3);

        //refresh list
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Validates the trimmed input: empty shows one toast and a length of 3 or less another.
     * Example: " cab " trims to "cab", length 3, so it is rejected; otherwise the query is echoed
     * as a right-hand row, the box is cleared and the search runs after a delay.
     */
    private void addNewChatMessage() {
        final String sSearch = edMessage.getText().toString().trim();
        if (TextUtils.isEmpty(sSearch)) {
            Toast.makeText(getApplicationContext(), "Please enter a service name", Toast.LENGTH_LONG).show();
        } else if (sSearch.length() <= minSearchWord) {
            Toast.makeText(getApplicationContext(), "Service name too short", Toast.LENGTH_LONG).show();
        } else {

            //display search to window
            FeedItem item = new FeedItem();
            item.setUserId("111");
            item.setFiletype(RIGHT_MSG);
            item.setBodyContent(sSearch);
            item.setDateJoined(Long.toString(Calendar.getInstance().getTime().getTime()));
            feedItems.add(item);

            //refresh list
            listAdapter.notifyDataSetChanged();
            // Scrolls to the row just added so the user's query is visible.
            listView.smoothScrollToPosition(feedItems.size() - 1);//show typing text

            // Clearing the box is safe because the query was already copied into sSearch, which
            // the delayed task captures.
            edMessage.setText("");

            /** Algorithm for searching Specific Keywords **/
            new Handler().postDelayed(new Runnable() {

                // Runs on the main thread two seconds later. Sending again before then queues a
                // second search; the later one raises searchCount when it reaches the business
                // search, so callbacks of the earlier one stop adding rows.
                @Override
                public void run() {
                    performSearch(sSearch);
                }
            }, 2000);//end timed delay
            /*** end algorithm for searching specific keywords  ***/
        }
    }

    /** search method for perfoming search **/
    private void performSearch(String sSearch) {
        // Matches the whole phrase first and tries single words only when the phrase returns no
        // row at all. Example: "need a plumber urgently" with no phrase match looks up "need",
        // "plumber" and "urgently", skipping "a". A later greeting row overwrites an earlier one.
        String keyword = "";
        String greetingResponse = "";
        // Cleared so keywords from the previous search do not carry over.
        matchedKeywords.clear();

        //== Check 1 for matching keywords
        Cursor cursor = db.searchLibrary(sSearch);
        // Any row at all, keyword or greeting, suppresses the word-by-word check.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                if (cursor.getString(2).equals("Keyword")) {
                    keyword = cursor.getString(1);
                    // matchedKeywords keeps keywords in the order found, without duplicates.
                    if (!matchedKeywords.contains(keyword)) {
                        // Keeps the first-found order, which decides which keyword is searched.
                        matchedKeywords.add(keyword);
                    }
                } else if (cursor.getString(2).equals("Greeting")) {
                    greetingResponse = cursor.getString(3);
                }
            }
        } else {
            //==== Check 2 for matching words
            String[] phrase = sSearch.split("\\s+");
            for (int m = 0; m < phrase.length; m++) {

                //remove all special characters from search
                phrase[m] = phrase[m].replaceAll("[^\\w]", "");
                try {
                    // The length is checked after stripping.
                    if (phrase[m].length() > minSearchWord) {//ignore prepositions and pronouns
                        Cursor wordCursor = db.searchLibrary(phrase[m]);
                        if (wordCursor.getCount() > 0) {
                            while (wordCursor.moveToNext()) {
                                if (wordCursor.getString(2).equals("Keyword")) {
                                    keyword = wordCursor.getString(1);
                                    if (!matchedKeywords.contains(keyword)) {
                                        matchedKeywords.add(keyword);
                                    }
                                } else if (wordCursor.getString(2).equals("Greeting")) {
                                    greetingResponse = wordCursor.getString(3);
                                }
                            }
                        }//end if counter
                        // Closed inside the try; an exception in one word's lookup skips the rest
                        // of that word only.
                        wordCursor.close();
                    }
                } catch (Exception ignored) {

                }
            }//end for each word
        }
        // Closed after both branches, whichever one ran.
        cursor.close();

        /** start getting search answers here **/
        if (greetingResponse == "" && matchedKeywords.size() == 0) {
            // Neither a keyword nor a greeting matched, so the reply asks for another keyword and
            // repeats promptHelp.
            String responseText = "Sorry I didn't get that. \nTry a different keyword (Eg, Hair dresser, Graphic designer, Mechanic)";
            FeedItem item = new FeedItem();
            item.setUserId("001");
            item.setFiletype(LEFT_MSG);
            item.setBodyContent(responseText);
            item.setDateJoined(Long.toString(Calendar.getInstance().getTime().getTime()));
            feedItems.add(item);

            FeedItem item1 = new FeedItem();
            item1.setUserId("001");
            item1.setFiletype(LEFT_MSG);
            item1.setBodyContent(promptHelp);
            item1.setDateJoined(Long.toString(Calendar.getInstance().getTime().getTime()));
            feedItems.add(item1);

            listAdapter.notifyDataSetChanged();
            listView.smoothScrollToPosition(feedItems.size() - 1);//show typing text
        } else if (greetingResponse != "" && matchedKeywords.size() == 0) {
            // A greeting matched with no keyword: its stored reply is shown, then promptHelp.
            FeedItem item = new FeedItem();
            item.setUserId("001");
            item.setFiletype(LEFT_MSG);
            item.setBodyContent(greetingResponse);
            item.setDateJoined(Long.toString(Calendar.getInstance().getTime().getTime()));
            feedItems.add(item);

            FeedItem item1 = new FeedItem();
            item1.setUserId("001");
            item1.setFiletype(LEFT_MSG);
            item1.setBodyContent(promptHelp);
            item1.setDateJoined(Long.toString(Calendar.getInstance().getTime().getTime()));
            feedItems.add(item1);

            //refresh list
            listAdapter.notifyDataSetChanged();
            listView.smoothScrollToPosition(feedItems.size() - 1);//show typing text

        } else if (matchedKeywords.size() > 0) {//Displaying morefeeds
            // Any keyword match reaches here, even when a greeting also matched; the greeting is
            // then not shown. When Util.verificaConexao returns false, only the
            // connect-to-the-internet reply is added.
            if (Util.verificaConexao(this)) {

                String responseText = "Please wait, while I look for available services";
                FeedItem item = new FeedItem();
                item.setUserId("001");
                item.setFiletype(LEFT_MSG);
                item.setBodyContent(responseText);
                item.setDateJoined(Long.toString(Calendar.getInstance().getTime().getTime()));
                feedItems.add(item);

                String resTxt = "Businesses Closest to You that Matches Your Search...";
                FeedItem item1 = new FeedItem();
                item1.setUserId("001");
                // The banner row uses HEADER_MSG and precedes any business rows of this search.
                item1.setFiletype(HEADER_MSG);
                item1.setBodyContent(resTxt);
                item1.setDateJoined(Long.toString(Calendar.getInstance().getTime().getTime()));
                feedItems.add(item1);

                //refresh list
                listAdapter.notifyDataSetChanged();
                listView.smoothScrollToPosition(feedItems.size() - 1);//show typing text
                // Reset the widening-search state before a new search. Otherwise it would resume
                // from the last search's radius and count, and could stop at once. The new search
                // count ends the query chain of any earlier search.
                searchResults.clear();
                noResults.clear();
                radius = baseRadius;
                resultCount = baseResultCount;
                searchAgain = true;
                ++searchCount;

                //auto get place name
                if (placeName.equals("-")) {
                    displayLocationFromLatLng(latitude, longitude);
                    System.out.println("Location_Search__:");
                }

                //since am taking the first
                //am looping through it, just incase the first is empty
                for (String key : matchedKeywords) {
                    // Only the first keyword longer than minSearchWord is searched. Example:
                    // ["car", "mechanic"] skips "car" and searches "mechanic"; if none qualifies,
                    // no business search starts.
                    if (key != null && key.length() > minSearchWord) {
                        findBusinessesWithKeyword(key);
                        UtilityClass.incrementKeywordCounter(key);

                        System.out.println("getKword__:" + key);
                        break;
                    }
                }

                //== Save all searches for analysis
                UtilityClass.saveSearchAnalytics(thisUserId, usernames, sSearch, placeName, "1");
            } else {
                String responseText = "Please connect to the internet so I can locate available services";
                FeedItem item = new FeedItem();
                item.setUserId("001");
                item.setFiletype(LEFT_MSG);
                item.setBodyContent(responseText);
                item.setDateJoined(Long.toString(Calendar.getInstance().getTime().getTime()));
                feedItems.add(item);

                //refresh list
                listAdapter.notifyDataSetChanged();
                listView.smoothScrollToPosition(feedItems.size() - 1);//show typing text
            }
        }
    }//end method performSearch()

    /** ============ End of Search Method ===============**/

    public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {
        /**
         * Walks back from the cursor to just after the previous space, then forward past spaces.
         * Example: "hair dres" with the cursor at 9 stops at 5, so only "dres" is completed.
         */
        @Override
        public int findTokenStart(CharSequence text, int cursor) {

            int i = cursor;

            while (i > 0 && text.charAt(i - 1) != ' ') {
                i--;
            }

            while (i < cursor && text.charAt(i) == ' ') {
                i++;
            }

            return i;
        }

        /**
         * Returns the first space at or after the cursor, or the text length when none follows.
         * Example: "hair dresser" from cursor 5 returns 12.
         */
        @Override
        public int findTokenEnd(CharSequence text, int cursor) {

            int i = cursor;
            int len = text.length();

            while (i < len) {
                if (text.charAt(i) == ' ') {
                    return i;
                } else {
                    i++;
                }
            }

            return len;
        }

        /**
         * Appends one space to the chosen completion so the next word starts a new token; a
         * Spanned completion becomes a SpannableString with its spans copied across, so they
         * survive.
         */
        @Override
        public CharSequence terminateToken(CharSequence text) {

            int i = text.length();

            while (i > 0 && text.charAt(i - 1) == ' ') {
                i--;
            }

            if (i > 0 && text.charAt(i - 1) == ' ') {
                return text;
            } else {
                if (text instanceof Spanned) {
                    SpannableString sp = new SpannableString(text + " ");
                    TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                    return sp;
                } else {
                    return text + " ";
                }
            }
        }
    }

    // Get all keywords in an array and sets it into edittext as autocomplete
    private void getAutoCompleteFromSqlite() {

        // Loads column 1 of every Keyword row into the auto-complete adapter, and SpaceTokenizer
        // makes each space-separated word get its own suggestions. It runs once in onCreate, so
        // keywords added later appear only when the activity is created again; an empty table
        // leaves the box without an adapter.
        try {
            List<String> keywords = new ArrayList<String>();
            Cursor keywordCursor = db.getAllTableData("Keyword");
            if (keywordCursor.getCount() > 0) {
                while (keywordCursor.moveToNext()) {
                    System.out.println("Save_Keys:"+keywordCursor.getString(1));
                    keywords.add(keywordCursor.getString(1));
                }
                adapter = new AutoCompleteAdapter<String>(this, keywords);

                edMessage.setAdapter(adapter);
                edMessage.setTokenizer(new SpaceTokenizer());

            } else {
                System.out.println("keyz_2_count_"+"NOTHING FOUND");
            }
            // Closed only when the reads above did not throw; any exception just prints its
            // message.
            keywordCursor.close();
        } catch (Exception e) {
            System.out.println("results"+e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and leaves the screen only when the drawer is already
        // shut.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The menu may be built before or after the user snapshot, so the stored showAdmin is
        // applied here.
        action_admin = menu.findItem(R.id.action_admin);
        action_admin.setVisible(showAdmin);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent i = new Intent(SabiActivity.this, SettingsActivity.class);
            startActivity(i);
            return true;
        } else if (id == R.id.action_search_options) {
            Intent i = new Intent(SabiActivity.this, SearchOptionsActivity.class);
            //Send current location
            i.putExtra("latitude", Double.toString(latitude));
            i.putExtra("longitude", Double.toString(longitude));
            startActivity(i);
            return true;
        } else if (item.getItemId() == R.id.action_admin) {
            startActivity(new Intent(SabiActivity.this, AdminActivity.class));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //========== Navigation Bar ==========
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Offers, how-to and new business finish this activity after starting the next screen;
        // invite returns early, so the drawer stays open for it.
        if (id == R.id.nav_finder) {
            Intent i = new Intent(this, ExploreActivity.class);
            startActivity(i);
        } else if (id == R.id.nav_dashboard) {
            Intent i = new Intent(this, DashboardActivity.class);
            startActivity(i);
        } else if (id == R.id.nav_requests) {
            Intent i = new Intent(this, RequestsActivity.class);
            i.putExtra("pageview", "requests");
            // Totals come from the last user snapshot and are 0 if it has not arrived.
            i.putExtra("totalPending", Integer.toString(totalPendingR));
            i.putExtra("totalActive", Integer.toString(totalActiveR));
            startActivity(i);
        } else if (id == R.id.nav_tasks) {
            Intent i = new Intent(this, RequestsActivity.class);
            i.putExtra("pageview", "tasks");
            i.putExtra("totalPending", Integer.toString(totalPendingT));
            i.putExtra("totalActive", Integer.toString(totalActiveT));
            startActivity(i);
        } else if (id == R.id.nav_offers) {
            Intent i = new Intent(this, PromoActivity.class);
            startActivity(i);
            finish();
        } else if (id == R.id.nav_chat) {
            Intent i = new Intent(this, ChatMessagesActivity.class);
            startActivity(i);
        } else if (id == R.id.nav_howto) {
            Intent i = new Intent(this, WelcomeActivity.class);
            String welcomeType = "business";
            i.putExtra("welcome", welcomeType);
            i.putExtra("nextpage", welcomeType);
            startActivity(i);
            finish();
        } else if (id == R.id.nav_invite) {
            // Returns before the drawer is closed.
            callInviteFriend();
            return true;
        } else if (id == R.id.nav_feedback) {
            Intent i = new Intent(this, FeedbackActivity.class);
            startActivity(i);
        } else if (id == R.id.new_business) {
            Intent i = new Intent(this, WelcomeActivity.class);
            String newBIZ = "new_business";
            i.putExtra("welcome", newBIZ);
            i.putExtra("firstnames", firstname);
            i.putExtra("nextpage", newBIZ);
            startActivity(i);
            finish();
        }

        // Every other item, including unknown ones, closes the drawer.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Hands the invite flow to UtilityClass with this activity as context.
     */
    private void callInviteFriend() {
        UtilityClass.inviteFriend(SabiActivity.this);
    }


    /**
     * Only the first result is checked; fine location is the only permission asked for, so it sits
     * at index 0.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Check request code
        if (requestCode == LOCATION_REQUEST_CODE) {
            // If grantResults size is greater than 0 and the first index has the permission granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates();
            } else {
                // Permission was denied, display error.
                Toast.makeText(getApplicationContext(), "Please provide the permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    //===== Check Time and display message:
    private String getTimeOfDay() {
        // Hours 0-11 give Good Morning, 12-15 Good Afternoon and 16-23 Good Evening; hour 15 is
        // afternoon and 16 is evening. HOUR_OF_DAY is always 0-23, so one branch always applies.
        String timeOfDay = "";
        final Calendar c = Calendar.getInstance();
        int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
        if (hourOfDay >= 0 && hourOfDay < 12) {
            //between 12AM and 12PM, AM
            timeOfDay = "Good Morning";
        } else if (hourOfDay >= 12 && hourOfDay < 16) {
            //between 12PM and 4PM, PM
            timeOfDay = "Good Afternoon";
        } else if (hourOfDay >= 16 && hourOfDay < 24) {
            //between 4PM and 12AM, PM
            timeOfDay = "Good Evening";
        }

        return timeOfDay;
    }

    /**
     * Runs one pass: queries BusinessAvailable within radius km of the saved position, reads each
     * found uid's Users record, and lists matches. When the pass is ready it starts the next,
     * wider pass until maxResults or maxRadius is reached.
     */
    private void findBusinessesWithKeyword(final String queryString) {

        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("BusinessAvailable");
        GeoFire geoFire = new GeoFire(ref);

        /// need to query by location only //
        geoQuery = geoFire.queryAtLocation(new GeoLocation(latitude, longitude), radius);
        geoQuery.removeAllListeners();
        // Captured so onGeoQueryReady detaches this pass's query even after the geoQuery field
        // points at a newer pass.
        final GeoQuery passQuery = geoQuery;
        // Snapshot of searchCount; once performSearch raises the counter, this pass's callbacks
        // add nothing and start no further pass.
        final int search = searchCount;
        geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            // Called for each uid inside the radius, including those already found by a smaller
            // pass; each triggers a one-time read of that user's record.
            @Override
            public void onKeyEntered(final String key, final GeoLocation location) {

                //query to get users by their userid
                Query query = FirebaseDatabase.getInstance().getReference().child("Users").child(key);
                query.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Reads that return after a newer search started are dropped here.
                        if (search == searchCount && dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {
                            Map<String, Object> singleUser = (Map<String, Object>) dataSnapshot.getValue();
                            //retrieve all unique userids by their keys
                            String uniqueUserId = dataSnapshot.getKey();
                            // A row is added only for a uid not yet listed whose accounttype is
                            // "business" and whose accountstatus equals the string "1"; equals on
                            // the stored Object means a numeric 1 does not match.
                            if (!findItemById(uniqueUserId, searchResults) &&
                                    singleUser.get("accounttype").equals("business") &&
                                    singleUser.get("accountstatus").equals("1")) {

                                System.out.println("mytag1: Userids_All: " + key + "Qry__" + queryString.toLowerCase());

                                // Case-insensitive substring test. Example: keywords "Hair
                                // Dresser, Barber" contain "hair dresser", so the business is
                                // listed.
                                if ((singleUser.get("keywords").toString()).toLowerCase().contains(queryString.toLowerCase())) {

                                    //== Get distance between user and business
                                    String sDistanceTime = UtilityClass.getDistanceTime(latitude, longitude, location.latitude, location.longitude);

                                    //display in listview
                                    FeedItem item = new FeedItem();
                                    // Each value is read with get(...).toString(), so a listed
                                    // business must hold every one of these fields.
                                    item.setUserId(dataSnapshot.getKey());//userid
                                    item.setProfilePic(singleUser.get("picture").toString());//pic
                                    item.setName(singleUser.get("usernames").toString());//username
                                    item.setUrl(singleUser.get("phonenumber").toString());//phone
                                    item.setStatus(singleUser.get("keywords").toString());//keyword
                                    item.setDescription(singleUser.get("activestatus").toString());//activestatus
                                    item.setBodyContent(singleUser.get("incentive").toString());//incentive
                                    item.setCountHype(singleUser.get("ratings").toString());//ratings
                                    item.setViewCount(singleUser.get("totalservices").toString());//total services
                                    item.setUserInterests(sDistanceTime);//distance time
                                    //== Getting Available status ==//
                                    if(dataSnapshot.hasChild("available")){
                                        // A record without the available child gets "0".
                                        item.setShowIdentity(singleUser.get("available").toString());//available
                                    } else {
                                        item.setShowIdentity("0");//available
                                    }
                                    //== End ==//
                                    item.setFiletype(LEFT_MSG_IMG);//message type
                                    item.setDateJoined(Long.toString(Calendar.getInstance().getTime().getTime()));

                                    // The row goes to both lists: feedItems for display and
                                    // searchResults for the duplicate and empty-result checks.
                                    feedItems.add(item);
                                    searchResults.add(item);

                                    //refresh list
                                    listAdapter.notifyDataSetChanged();

                                    // Only the first two rows auto-scroll the list; from the third
                                    // on, the user's scroll position is kept.
                                    ++resultCount;
                                    if(resultCount<3) {
                                        listView.smoothScrollToPosition(feedItems.size() - 1);//show typing text
                                    }
                                }
                            }//End if!is_displayed
                        }//End exists
                    }
                    @Override
                    public void onCancelled( DatabaseError databaseError) {

                    }
                });
            }

            // Businesses leaving or moving inside the radius are ignored; rows already shown stay.
            @Override
            public void onKeyExited(String key) {

            }

            @Override
            public void onKeyMoved(String key, GeoLocation location) {

            }

            // Signals that this pass's initial keys have entered, but their Users reads may still
            // be pending. resultCount therefore counts only reads that have already returned when
            // it is checked here.
            @Override
            public void onGeoQueryReady() {
                System.out.println("Geo_On_Ready");
                // This pass's keys have all entered, so its query is released; a newer search
                // ends this chain.
                passQuery.removeAllListeners();
                // A pass from an older search stops here, so it neither hides the keyboard nor
                // starts a wider pass.
                if (search != searchCount) {
                    return;
                }
                UtilityClass.hideKeyboard(SabiActivity.this);


                // Example: once the eighth business row has been added, no further pass starts.
                if(resultCount >= maxResults){
                    searchAgain = false;
                }

                if(radius >= maxRadius){
                    searchAgain = false;
                }



                // The next pass is a new query 2 km wider; it starts from this callback, not from
                // a loop.
                if(searchAgain) {
                    radius = radius + 2; //add to the radius and search again
                    findBusinessesWithKeyword(queryString);
                }else{
                    // Shown once per finished search, whether or not anything was found.
                    Toast.makeText(getApplicationContext(),"Search Completed.",Toast.LENGTH_LONG).show();

                    //provide option to view all
                    if(searchResults.size()==0 && resultCount==0){
                        // Prevents the fallback row from being added twice for one search.
                        if(!findItemById("001", noResults)){

                            FeedItem item = new FeedItem();
                            item.setUserId("001");
                            item.setFiletype(NO_RESULT_MSG);
                            item.setBodyContent("Tap Here to See List of Available Services In All Categories");
                            item.setDateJoined(Long.toString(Calendar.getInstance().getTime().getTime()));
                            feedItems.add(item);
                            noResults.add(item);
                            //refresh list
                            listAdapter.notifyDataSetChanged();
                            listView.smoothScrollToPosition(feedItems.size() - 1);//show typing text
                        }
                    }
                }
            }

            @Override
            public void onGeoQueryError(DatabaseError error) {
                // Shows the query error's message as a short toast.
                Toast.makeText(SabiActivity.this, error.getMessage().toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Scans the whole list, with no early exit, and returns true if any item's userId equals id;
     * an empty list gives false. Each item must have a non-null userId.
     */
    private boolean findItemById(String id, List<FeedItem> searchResults) {
        boolean isHere = false;
        for(FeedItem object : searchResults) {
            String objectId = object.getUserId();
            if(objectId.equals(id)) {
                isHere = true;
            }
        }
        return isHere;
    }

}
