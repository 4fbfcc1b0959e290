/*
 * Shows one business or user profile. The intent extras give a first view, and a live Firebase
 * listener on that user's record replaces it with current data. The same page lets the owner edit
 * their profile, lets other visitors hire the business, and shows a short portfolio list. onCreate
 * gets the page ID and visitor ID, wires every view and click target, attaches the listeners, then
 * loads the portfolio once. The live listener is detached in onDestroy. Shared fields such as
 * isBusiness, picturePath and feedItems are written by the async callbacks and read by the click
 * handlers.
 */
package com.mirivik;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mirivik.adapter.PortfolioAdapter;
import com.mirivik.app.AppController;
import com.mirivik.data.FeedItem;
import com.mirivik.helper.DynamicListScroll;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owner mode applies when the session's user ID equals the businessID extra. In that mode the FAB
 * and review link open the profile editor. Otherwise they open a service request for this
 * business.
 */
public class BusinessPageActivity extends AppCompatActivity {

    TextView customerreviews;

    private View mProgressView;


    private ListView listView;

    private List<FeedItem> feedItems;
    private PortfolioAdapter listAdapter;
    FeedItem item;
    /**
     * Holds the string "true" or "false", not a boolean. It decides whether the editor is told
     * this is a first-time setup and whether Up goes to the dashboard.
     */
    String firsttime = "false";
    /**
     * Starts false and is set to true only by the user listener, so the about switch and the hire
     * label treat the page as non-business until the first snapshot arrives.
     */
    boolean isBusiness = false;
    CircularNetworkImageView profilePic;

    SwitchCompat aboutinfo;

    CardView aboutinfoholder;

    TextView headerTitle;

    TextView portfoliolink;

    FloatingActionButton fab;

    TextView phonenumber, address, keywords, services, incentive;
    TextView projectcount, datecreated, accountstatus, activestatus;
    TextView postpromo;
    CardView card_keyword,card_service,card_incentive,card_projectcount,card_registered,card_status,portfolio;

    private String thisUserId, companyName, picture, companyPhone;

    String accttype, visitorId, APPURL, sRatings,sTotalServices;
    /**
     * Empty until a snapshot has a non-empty picture. While it is empty, tapping the profile
     * picture does nothing.
     */
    String picturePath = "";

    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private SessionManager session;

    private String userid;
    private String status;
    RatingBar ratingBar;
    /**
     * Both are kept as fields so onDestroy can detach the same listener that onCreate attached.
     */
    DatabaseReference userRef;
    ValueEventListener userListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_page);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        Intent thisBusiness = getIntent();

        /** Getting the extra intent values*/
        Bundle b = thisBusiness.getExtras();
        // These extras fill the title, the rating bar and the promo and hire intents right away,
        // before any Firebase data arrives. A missing key gives null here.
        companyName = b.getString("companyName");
        companyPhone = b.getString("companyPhone");
        picture = b.getString("picture");
        thisUserId = b.getString("businessID");
        sRatings =  b.getString("ratings");
        sTotalServices = b.getString("totalServices");

        // The default "false" stays unless the caller passed the extra, so Up navigation and
        // callEditMethod act normally for ordinary visits.
        if (thisBusiness.hasExtra("firsttime")) {
            firsttime = b.getString("firsttime");
        }
        setTitle(companyName);
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // visitorId is compared with thisUserId in several places to pick owner mode versus
        // visitor mode.
        visitorId = user.get("userid");
        accttype = user.get("accounttype");

        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();
        ratingBar = findViewById(R.id.ratingBar);
        // Draws the rating from the values passed in the intent. The listener later redraws it
        // with the stored ratings and totalservices.
        UtilityClass.displayBusinessRatings(ratingBar,sRatings,sTotalServices);

        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();
        profilePic = findViewById(R.id.picture);

        APPURL = getResources().getString(R.string.base_url);

        phonenumber =  findViewById(R.id.phonenumber);
        address = findViewById(R.id.address);
        keywords = findViewById(R.id.keywords);
        services = findViewById(R.id.services);
        incentive = findViewById(R.id.incentive);
        projectcount = findViewById(R.id.projectcount);
        datecreated = findViewById(R.id.datecreated);
        accountstatus = findViewById(R.id.accountstatus);
        activestatus = findViewById(R.id.activestatus);
        postpromo = findViewById(R.id.postpromo);
        // OR-ing the underline flag into the current flags keeps any paint flags the layout
        // already set.
        postpromo.setPaintFlags(postpromo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        postpromo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the promo screen for this business as an admin post. The link is only made
                // visible by the admin check below.
                Intent i = new Intent(BusinessPageActivity.this, NewPromoActivity.class);
                i.putExtra("postbyadmin", "true");
                i.putExtra("businessid", thisUserId);
                i.putExtra("businessname", companyName);
                i.putExtra("businessphone", companyPhone);
                startActivity(i);
            }
        });

        card_keyword = findViewById(R.id.card_keyword);
        card_service = findViewById(R.id.card_service);
        card_incentive = findViewById(R.id.card_incentive);
        card_projectcount = findViewById(R.id.card_projectcount);
        card_registered = findViewById(R.id.card_registered);
        card_status = findViewById(R.id.card_status);
        aboutinfoholder = findViewById(R.id.aboutinfoholder);
        portfolio = findViewById(R.id.portfolio);




        //include list header
        LayoutInflater inflater = getLayoutInflater();

        ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.business_list_header, listView, false);

        headerTitle = headerView.findViewById(R.id.search_header);
        // Placeholder text. getPortfolioList replaces it with either the "tap to view all" prompt
        // or the empty message.
        headerTitle.setText("Loading Business Portfolio...");

        profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only opens the full-size preview once a real picture URL has been stored by the
                // listener.
                if (!TextUtils.isEmpty(picturePath)) {
                    Intent i = new Intent(BusinessPageActivity.this, PortfolioPreview.class);
                    i.putExtra("path", picturePath);
                    i.putExtra("title", companyName);
                    startActivity(i);
                }
            }
        });

        fab = findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Owner mode goes to the editor. Any other visitor gets the service request screen
                // with this business's ID, name and phone.
                if (visitorId.equals(thisUserId)) {
                   callEditMethod();
                }else {

                    //Show send invite screen
                    Intent i = new Intent(BusinessPageActivity.this, ServiceRequestActivity.class);
                    i.putExtra("businessID", thisUserId);
                    i.putExtra("companyName", companyName);
                    i.putExtra("companyPhone", companyPhone);
                    startActivity(i);

                }
            }
        });

        customerreviews = findViewById(R.id.customerreviews);
        customerreviews.setPaintFlags(customerreviews.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        customerreviews.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Same branch as the FAB, so the text link and the button always lead to the same
                // screen.
                if (visitorId.equals(thisUserId)) {
                    callEditMethod();
                }else {

                    //Show send invite screen
                    Intent i = new Intent(BusinessPageActivity.this, ServiceRequestActivity.class);
                    i.putExtra("businessID", thisUserId);
                    i.putExtra("companyName", companyName);
                    i.putExtra("companyPhone", companyPhone);
                    startActivity(i);

                }
            }
        });

        // Sets the starting labels from the IDs alone. For a non-business page seen by someone
        // else, the listener later hides this link.
        if (visitorId.equals(thisUserId)) {
            fab.setImageResource(R.drawable.ic_action_edit);
            customerreviews.setText("Edit Your Profile");
        }else {
            //Invite busines
            fab.setImageResource(R.drawable.ic_chat_black_24dp);
            customerreviews.setText("Hire this Business");
        }

        this.portfoliolink = findViewById(R.id.portfolio_link);
        portfoliolink.setPaintFlags(portfoliolink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Tapping the portfolio card opens the customer review screen for this business. The
        // portfolio_link view itself is only underlined.
        portfolio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent i = new Intent(BusinessPageActivity.this, CustomerReviewActivity.class);
                i.putExtra("businessID", thisUserId);
                i.putExtra("businessName", companyName);
                startActivity(i);
            }
        });

        // The list header acts as a "view all" button and opens the full portfolio manager for
        // this business.
        headerTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //open portfolio view
                Intent i = new Intent(BusinessPageActivity.this, ManagePortfolioActivity.class);
                i.putExtra("businessID", thisUserId);
                i.putExtra("companyName", companyName);
                startActivity(i);

            }
        });

        this.aboutinfo = findViewById(R.id.aboutinfo);
        aboutinfo.setPaintFlags(this.aboutinfo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // A business account shows six detail cards. A plain user shows only the registration and
        // status cards, so the switch never reveals business-only fields for a user.
        aboutinfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // setChecked with the state it already has does not fire the listener again,
                    // so this call does not loop.
                    aboutinfo.setChecked(true);
                    aboutinfo.setText(R.string.hide_about);
                    if (isBusiness) {
                        card_keyword.setVisibility(View.VISIBLE);
                        card_service.setVisibility(View.VISIBLE);
                        card_incentive.setVisibility(View.VISIBLE);
                        card_projectcount.setVisibility(View.VISIBLE);
                        card_registered.setVisibility(View.VISIBLE);
                        card_status.setVisibility(View.VISIBLE);
                    }else {
                        card_registered.setVisibility(View.VISIBLE);
                        card_status.setVisibility(View.VISIBLE);
                    }

                } else {
                    aboutinfo.setChecked(false);
                    aboutinfo.setText(R.string.show_about);
                    if (isBusiness) {
                        card_keyword.setVisibility(View.GONE);
                        card_service.setVisibility(View.GONE);
                        card_incentive.setVisibility(View.GONE);
                        card_projectcount.setVisibility(View.GONE);
                        card_registered.setVisibility(View.GONE);
                        card_status.setVisibility(View.GONE);

                    }else {

                        card_registered.setVisibility(View.GONE);
                        card_status.setVisibility(View.GONE);
                    }

                }
            }
        });


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /**
         * Get the business data from Firebase Data source
         * and keep listening for changes
         */
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        // With no signed-in Firebase user, neither listener is attached and the page keeps only
        // what the intent extras supplied.
        if (currentUser != null) {


            // This listener stays attached until onDestroy, so the whole block reruns on every
            // change to this user's record. isBusiness is only ever set to true here and never
            // reset to false, so once a pass sees "business", later passes keep it.
            userRef = FirebaseDatabase.getInstance().getReference().child("Users").child(thisUserId);
            userListener = userRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot.exists()) {
                        // An existing record with no children is skipped, leaving the intent-based
                        // view in place.
                        if (dataSnapshot.getChildrenCount() > 0) {

                            String sBusinessName;
                            // The record is read as an untyped Map of field name to value, and
                            // every field is turned into text with toString.
                            Map singleUser = (Map) dataSnapshot.getValue();
                            sBusinessName = singleUser.get("usernames").toString();
                            setTitle(sBusinessName);

                            // Only the exact value "business" sets the flag. Any other account
                            // type leaves it as it was.
                            if (singleUser.get("accounttype").toString().equals("business")) {
                                isBusiness = true;
                            }

                            //Change the FAB Icon
                            if (visitorId.equals(thisUserId)) {
                                //user is viewing his/her own business page

                                fab.setImageResource(R.drawable.ic_action_edit);
                                customerreviews.setText("Edit Your Profile");
                            }else {
                                //Hire this business
                                if (isBusiness) {
                                    customerreviews.setText("Hire this Business");
                                    fab.setImageResource(R.drawable.ic_chat_black_24dp);
                                }else{

                                    customerreviews.setVisibility(View.GONE);
                                }

                            }

                            // A non-business page shows only registration and status, and hides
                            // the rating, the portfolio list, the about switch holder and the
                            // portfolio card.
                            if (!isBusiness) {
                                card_registered.setVisibility(View.VISIBLE);
                                card_status.setVisibility(View.VISIBLE);
                                ratingBar.setVisibility(View.GONE);
                                listView.setVisibility(View.GONE);
                                aboutinfoholder.setVisibility(View.GONE);
                                portfolio.setVisibility(View.GONE);

                            }

                            phonenumber.setText(singleUser.get("phonenumber").toString());
                            address.setText(singleUser.get("address").toString());
                            keywords.setText(singleUser.get("keywords").toString());
                            services.setText(singleUser.get("description").toString());
                            incentive.setText(singleUser.get("incentive").toString());
                            // With totalservices "12" and ratings "48" this line shows "12
                            // Projects / 48 Points".
                            projectcount.setText(singleUser.get("totalservices").toString() + " Projects / " + singleUser.get("ratings").toString()+" Points");



                            // Timestamp.valueOf only accepts the JDBC form yyyy-[m]m-[d]d hh:mm:ss
                            // with optional fractional seconds. Any other text throws
                            // IllegalArgumentException.
                            Timestamp stamp = Timestamp.valueOf(singleUser.get("datecreated").toString());
                            final long createdTime = stamp.getTime();
                            final long currentDate = System.currentTimeMillis();

                            // Produces relative text such as "3 days ago". SECOND_IN_MILLIS is the
                            // smallest unit shown, so a record made moments ago still gets a
                            // seconds-level phrase.
                            CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(createdTime, currentDate, DateUtils.SECOND_IN_MILLIS);

                            datecreated.setText(timeAgo.toString());


                            String activeResult = "";
                            // Only the exact string "1" counts as available. Any other stored
                            // value shows Unavailable.
                            if (dataSnapshot.hasChild("available")) {
                                if (singleUser.get("available").toString().equals("1")) {

                                    activeResult = "Available";
                                    // Passing a null typeface here uses the default family with
                                    // bold italic, while the other branches keep the current
                                    // family.
                                    activestatus.setTypeface(null, Typeface.BOLD_ITALIC);
                                    activestatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.success_msg));

                                }else {

                                    activeResult = "Unavailable";
                                    activestatus.setTypeface(activestatus.getTypeface(), Typeface.BOLD_ITALIC);
                                    activestatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.offline_color));

                                }

                            }else {


                                // The owner's record gets "available" set to "1" when the field is
                                // missing. That write changes the record, so this listener runs
                                // again and the next pass shows Available. A visitor just sees
                                // Unavailable.
                                if (visitorId.equals(thisUserId)) {
                                    UtilityClass.updateFirebaseField("available", "1",thisUserId);
                                }

                                activeResult = "Unavailable";
                                activestatus.setTypeface(activestatus.getTypeface(), Typeface.BOLD_ITALIC);
                                activestatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.offline_color));

                            }

                            activestatus.setText(activeResult);

                            String result = "";
                            // An accountstatus of "1" is shown as Active in blue, and anything
                            // else as Inactive in red.
                            if (singleUser.get("accountstatus").toString().equals("1")) {

                                result = "Active";
                                accountstatus.setTextColor(Color.BLUE);

                            }else {

                                result = "Inactive";
                                accountstatus.setTextColor(Color.RED);

                            }

                            accountstatus.setText("This User Account is "+result);
                            //Display the rating
                            UtilityClass.displayBusinessRatings(ratingBar,singleUser.get("ratings").toString(),singleUser.get("totalservices").toString());

                            // An empty picture string keeps the current image and leaves
                            // picturePath unchanged, so the preview click stays inactive.
                            if (!singleUser.get("picture").toString().equals("")) {

                                picturePath = singleUser.get("picture").toString();
                                profilePic.setImageUrl(picturePath, imageLoader);

                            }

                            // Copies the latest ratings and totalservices into the session. This
                            // runs on every listener pass, including when a visitor is looking at
                            // someone else's page.
                            session.updateSessionField("ratings", singleUser.get("ratings").toString());
                            session.updateSessionField("totalservices", singleUser.get("totalservices").toString());

                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }

            });

            // This is a one-time read of the visitor's own record. The promo link is shown only
            // when that record's isadmin field is "1"; a missing record or field is not admin.
            FirebaseDatabase.getInstance().getReference().child("Users").child(visitorId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // String.valueOf turns a missing isadmin field into the text "null", so the
                    // check below treats it as not admin and hides the link.
                    String visitorAdmin = String.valueOf(dataSnapshot.child("isadmin").getValue());

                    if(visitorAdmin.equals("1"))
                    {
                        postpromo.setVisibility(View.VISIBLE);

                    }else {
                        postpromo.setVisibility(View.GONE);
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });


        }




        // The list is found here, after the listeners are attached. Their callbacks arrive later
        // on the main thread, so the field is set by the time they use it.
        listView = findViewById(R.id.list);

        feedItems = new ArrayList<>();

        //Add Header
        listView.addHeaderView(headerView);
        // The adapter keeps a reference to feedItems, so later adds to that list show up after
        // notifyDataSetChanged.
        listAdapter = new PortfolioAdapter(this, feedItems,visitorId);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Position 0 is the header, so list position 1 maps to feedItems index 0. Header
                // taps are ignored by the check below.
                int newPosition = position-1;

                if (position > 0) {
                    item = feedItems.get(newPosition);


                }
            }

        });


        //Get the portfolio details
        getPortfolioList();


    }

    /**
     * Passes firsttime on only when it is "true", so the editor can tell a first-time setup from a
     * normal edit.
     */
    private void callEditMethod() {
        //edit profile
        Intent i = new Intent(BusinessPageActivity.this, EditProfileActivity.class);
        if (firsttime.equals("true")) {
            i.putExtra("firsttime", firsttime);
        }
        startActivity(i);
    }


    /**
     * Get the latest portfolio entries of this business from Firebase Data source
     * Called once and will not listen for changes
     */
    private void getPortfolioList() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        if (currentUser != null) {

            // Selects Portfolio entries whose businessid equals this page's ID and keeps the last
            // ten in query order. The read runs once and does not listen for changes.
            FirebaseDatabase.getInstance().getReference().child("Portfolio").orderByChild("businessid").equalTo(thisUserId).limitToLast(10).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {

                        // Replaces the loading text once at least one entry is found.
                        headerTitle.setText("Tap to View All Portfolio.");

                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                            FeedItem feedItem = new FeedItem();

                            // The entry's database key is stored in bodyContent so the adapter can
                            // refer back to that record.
                            feedItem.setBodyContent(postSnapshot.getKey());
                            feedItem.setUserId(postSnapshot.child("businessid").getValue().toString());
                            feedItem.setProfilePic(postSnapshot.child("picture").getValue().toString());
                            feedItem.setName(postSnapshot.child("businessname").getValue().toString());
                            feedItem.setPostTags(postSnapshot.child("prices").getValue().toString());
                            feedItem.setUrl(postSnapshot.child("website").getValue().toString());
                            feedItem.setStatus(postSnapshot.child("title").getValue().toString());
                            feedItem.setDescription(postSnapshot.child("description").getValue().toString());
                            feedItem.setDateJoined(postSnapshot.child("datecreated").getValue().toString());


                            // Items are appended and the list is never cleared. This read runs
                            // once from onCreate, so entries are not duplicated.
                            feedItems.add(feedItem);

                        }

                        // newest entries first
                        Collections.reverse(feedItems);
                        // notify data changes to list adapater
                        listView.setAdapter(listAdapter);
                        listAdapter.notifyDataSetChanged();

                        //Adjust listview size
                        DynamicListScroll.getListViewSize(listView);

                    }else {
                        // Shown when the query returns nothing, or when the data has no matching
                        // children.
                        headerTitle.setText("No portfolio records yet.");
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

        }
    }

    /**
     * Get the customer reviews of this business from Firebase Data source
     * Called once and will not listen for changes
     */
    private void getBusinessReviews() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        if (currentUser != null) {

            // Selects ServiceRequests whose businessreview field equals this business ID and reads
            // them once. The results go into the same feedItems list and header used by the
            // portfolio.
            FirebaseDatabase.getInstance().getReference().child("ServiceRequests").orderByChild("businessreview").equalTo(thisUserId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {

                        // The header shows the number of matched requests, for example 4 matches
                        // gives "4 Total Reviews".
                        String totalreviews = Long.toString(dataSnapshot.getChildrenCount());
                        headerTitle.setText(totalreviews + " Total Reviews");

                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                            FeedItem feedItem = new FeedItem();

                            // Here the request's key goes into userId, and the rating text is
                            // stored with setCountHype.
                            feedItem.setUserId(postSnapshot.getKey());
                            feedItem.setName(postSnapshot.child("customername").getValue().toString());
                            feedItem.setDescription(postSnapshot.child("customerreview").getValue().toString());
                            feedItem.setCountHype(postSnapshot.child("customerrating").getValue().toString());
                            feedItem.setDateJoined(postSnapshot.child("dateacompleted").getValue().toString());


                            // Entries are appended after whatever the list already holds,
                            // including any portfolio items loaded earlier.
                            feedItems.add(feedItem);

                        }

                        // newest entries first
                        Collections.reverse(feedItems);
                        // notify data changes to list adapater
                        listView.setAdapter(listAdapter);
                        listAdapter.notifyDataSetChanged();
                        //Adjust listview size
                        DynamicListScroll.getListViewSize(listView);

                    }else {
                        // Shown when no service request has a matching businessreview value.
                        headerTitle.setText("Sorry, we could not find any reviews.");
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

        }
    }

    @Override
    protected void onDestroy() {
        // userListener is only set when a Firebase user was signed in during onCreate, so this
        // check skips removal when nothing was attached.
        if (userListener != null) {
            userRef.removeEventListener(userListener);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //respond to menu item selection

        switch (id) {
            case android.R.id.home:
                // On a first-time visit, Up starts the dashboard before this page finishes, so the
                // user lands there instead of on the previous screen.
                if (firsttime.equals("true")) {
                    startActivity(new Intent(BusinessPageActivity.this, DashboardActivity.class));
                }
                finish();
                return true;
            default:
                // Menu items other than Up go to the default handling.
                return super.onOptionsItemSelected(item);
        }

    }


}
