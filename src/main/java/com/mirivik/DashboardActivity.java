/*
 * Shows a business user's dashboard: name, keywords, rating, pending and active customer counts,
 * an availability switch and a map of the device's position. onCreate fills the views from cached
 * session values, then attaches a realtime listener on the user's Users node that overwrites them
 * on every change and logs out when accountstatus is not "1". The map loads only once location
 * permission is held; onMapReady builds the location client, and onConnected starts updates that
 * GeoFire publishes for business accounts. onDestroy detaches both the database listener and the
 * location updates.
 */
package com.mirivik;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mirivik.app.AppController;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DashboardActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Base URL read from string resources in onCreate.
     */
    String APPURL;
    TextView keywords,businessName,projectCount,txtIncentive,txtPending,txtActive,txtFindService,txtWalletBalance;
    CircularNetworkImageView companyLogo;
    LinearLayout parent_holder;
    /**
     * Values copied from the session in onCreate; thisUserId is later replaced by the signed-in
     * user's uid when one exists.
     */
    String thisUserId,sKeywords,usernames,sRatings,sTotalServices,userAcctType;
    RatingBar ratingBar;
    SessionManager session;
    Location mLastLocation;
    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;
    private GoogleMap mMap;
    /**
     * Set by onLocationChanged; they stay 0.0 until the first fix arrives.
     */
    private double latitude, longitude;
    /**
     * Zoom applied once, on the first location fix.
     */
    private int zoomLevel= 15;
    /**
     * True until the first location fix has placed the marker and moved the camera.
     */
    private Boolean refreshMapMarker = true;
    private SupportMapFragment mapFragment;
    Typeface tf;
    /**
     * Taken from the application singleton; onCreate fetches it again if this initializer produced
     * null.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    /**
     * Held as a string and compared with "true" in onOptionsItemSelected to choose where Up
     * navigation goes.
     */
    String new_business = "false";
    SwitchCompat available;
    /**
     * Passed with every permission request and matched in onRequestPermissionsResult.
     */
    final int LOCATION_REQUEST_CODE = 1;
    /**
     * Kept together with userListener so onDestroy can detach exactly the listener added in
     * onCreate.
     */
    DatabaseReference userRef;
    ValueEventListener userListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        session = new SessionManager(getApplicationContext());
        Intent myIntent = this.getIntent();
        // Only the presence of the extra is checked, not its value.
        if (myIntent.hasExtra("new_business")) {
            new_business = "true";
        }

        if (imageLoader == null) {
            imageLoader = AppController.getInstance().getImageLoader();
        }

        APPURL = this.getResources().getString(R.string.base_url);
        businessName = findViewById(R.id.name);
        keywords = findViewById(R.id.txtStatusMsg);
        txtIncentive = findViewById(R.id.txtIncentive);
        projectCount = findViewById(R.id.txtServices);
        txtPending = findViewById(R.id.txtPending);
        txtActive = findViewById(R.id.txtActive);
        txtFindService = findViewById(R.id.txtFindService);
        // OR-ing the flag into the current flags adds the underline and keeps the flags already
        // set.
        txtFindService.setPaintFlags(txtFindService.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtFindService.setOnClickListener(new View.OnClickListener() {
            public void onClick(View f) {
                Intent searchIntent = new Intent(DashboardActivity.this, ExploreActivity.class);
                DashboardActivity.this.startActivity(searchIntent);
            }
        });
        txtPending.setPaintFlags(txtPending.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtActive.setPaintFlags(txtActive.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtWalletBalance = findViewById(R.id.txtWalletBalance);
        txtWalletBalance.setPaintFlags(txtWalletBalance.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtWalletBalance.setOnClickListener(new View.OnClickListener() {
            public void onClick(View f) {
                Intent searchOptions = new Intent(DashboardActivity.this, SearchOptionsActivity.class);
                // Sent as strings; before any location fix these are "0.0".
                searchOptions.putExtra("latitude", Double.toString(latitude));
                searchOptions.putExtra("longitude", Double.toString(longitude));
                DashboardActivity.this.startActivity(searchOptions);
            }
        });
        txtPending.setOnClickListener(new View.OnClickListener() {
            public void onClick(View f) {
                Intent viewActivity = new Intent(DashboardActivity.this, ProjectListActivity.class);
                // The pageview and viewer extras select which list ProjectListActivity shows; the
                // Active link below differs only in pageview.
                viewActivity.putExtra("pageview", "pending");
                viewActivity.putExtra("viewer", "business");
                DashboardActivity.this.startActivity(viewActivity);
            }
        });
        txtActive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View f) {
                Intent viewActivity = new Intent(DashboardActivity.this, ProjectListActivity.class);
                viewActivity.putExtra("pageview", "active");
                viewActivity.putExtra("viewer", "business");
                DashboardActivity.this.startActivity(viewActivity);
            }
        });
        ratingBar = findViewById(R.id.ratingBar);
        parent_holder = findViewById(R.id.parent_holder);

        // Cached session values fill the views immediately, before the database listener delivers
        // fresh data.
        HashMap<String, String> user = session.getUserDetails();
        thisUserId = user.get("userid");
        sKeywords = user.get("keywords");
        usernames = user.get("usernames");
        sRatings = user.get("ratings");
        userAcctType = user.get("accounttype");
        sTotalServices = user.get("totalservices");
        businessName.setText(usernames);
        businessName.setPaintFlags(businessName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        businessName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View f) {
                Intent viewActivity = new Intent(DashboardActivity.this, BusinessPageActivity.class);
                viewActivity.putExtra("picture", "");
                viewActivity.putExtra("businessID", thisUserId);
                viewActivity.putExtra("companyName", usernames);
                viewActivity.putExtra("ratings", sRatings);
                viewActivity.putExtra("totalServices", sTotalServices);
                DashboardActivity.this.startActivity(viewActivity);
            }
        });

        keywords.setText(sKeywords);
        // With totalservices "12" and ratings "40" this shows "12 Tasks Completed, 40 Points"; a
        // missing value is concatenated as the text "null".
        projectCount.setText(sTotalServices + " Tasks Completed, " + sRatings + " Points");
        UtilityClass.displayBusinessRatings(ratingBar, sRatings, sTotalServices);
        available = findViewById(R.id.available);
        available.setTypeface(tf);
        // Writes "1" or "0" to the user's available field; it also fires when onDataChange calls
        // setChecked with a changed state, writing the same value back.
        available.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String newValue=isChecked?"1":"0";
                UtilityClass.updateFirebaseField("available",newValue,thisUserId);
            }
        });

        // Map Services Initialization

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Map loading needs fine or coarse location; if neither is granted only fine is requested,
        // and the map is then loaded from onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
        } else {
            mapFragment.getMapAsync(this);
        }
        // Checked separately from permission: the device's location setting can be off even when
        // permission is granted.
        if (UtilityClass.isLocationEnabled(this) == false) {
            // ask the user to turn location on
            UtilityClass.showEnableLocationDialog(this);
        }

        // Without a signed-in user no listener is attached and the views keep the session values.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            thisUserId = currentUser.getUid();
            DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("Users").child(thisUserId);
            // addValueEventListener fires once with the current value and again on every later
            // change to this user's node while it stays attached, until onDestroy.
            userRef = databaseReference;
            userListener = databaseReference.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // This method is called once with the initial value and again
                    // whenever data at this location is updated.
                    if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {

                        // The node is read as a map; accountstatus, usernames, keywords,
                        // incentive, totalservices, ratings, totalpending and totalactive must all
                        // be present because each is dereferenced with toString.
                        Map<String, Object> thisUserData = (Map<String, Object>) dataSnapshot.getValue();

                        String accountstatus = thisUserData.get("accountstatus").toString();
                        // Any value other than "1" marks the session inactive and logs out; the
                        // remaining view updates still run on this pass.
                        if (!accountstatus.equals("1")) {
                            session.updateSessionField("accountstatus", "0");
                            callLogout();
                        }
                        //Set Display Names
                        businessName.setText(thisUserData.get("usernames").toString());
                        //Refresh services
                        String statusMsg = thisUserData.get("keywords").toString();
                        // An empty keywords value is replaced by a bold italic prompt to complete
                        // the profile.
                        if (statusMsg.equals("")) {
                            keywords.setText("Complete Profile So Customers Can Find You.");
                            keywords.setTypeface(null, Typeface.BOLD_ITALIC);
                        } else {
                            keywords.setText(thisUserData.get("keywords").toString());
                        }
                        // When the node has no available child, writing "1" makes this listener
                        // fire again with the child present, which then sets the switch.
                        if(dataSnapshot.hasChild("available")){
                            String availableStatus=thisUserData.get("available").toString();
                            if(availableStatus.equals("1")) {
                                available.setChecked(true);
                                available.setText("I am Available");
                                available.setTextColor(getResources().getColor(R.color.success_msg));
                            }else{
                                available.setChecked(false);
                                available.setText("I am Unavailable");
                                available.setTextColor(getResources().getColor(R.color.offline_color));
                            }
                        }else{
                            UtilityClass.updateFirebaseField("available","1",thisUserId);
                        }

                        String incentive = thisUserData.get("incentive").toString();
                        if (incentive != null && !incentive.equals("null") && !incentive.equals("")) {
                            txtIncentive.setVisibility(View.VISIBLE);
                        } else {
                            txtIncentive.setText("");
                        }
                        txtIncentive.setVisibility(View.GONE);
                        projectCount.setText(thisUserData.get("totalservices").toString() + " Tasks Completed, " + thisUserData.get("ratings").toString() + " Points");
                        String pendingmsg = thisUserData.get("totalpending").toString();
                        // "0" is shown as "No", so 0 gives "No Pending Customers" and 3 gives "3
                        // Pending Customers".
                        pendingmsg = pendingmsg.equals("0") ? "No" : pendingmsg;
                        txtPending.setText(pendingmsg + " Pending Customers");

                        String activemsg = thisUserData.get("totalactive").toString();
                        activemsg = activemsg.equals("0") ? "No" : activemsg;
                        txtActive.setText(activemsg + " Active Customer");

                        UtilityClass.displayBusinessRatings(ratingBar, thisUserData.get("ratings").toString(), thisUserData.get("totalservices").toString());
                        // Cached so the next onCreate starts from the latest ratings and totals
                        // before the database responds.
                        session.updateSessionField("ratings", thisUserData.get("ratings").toString());
                        session.updateSessionField("totalservices", thisUserData.get("totalservices").toString());
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    // Failed to read value
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // userRef is assigned together with userListener, so a non-null listener implies a
        // non-null reference.
        if (userListener != null) {
            userRef.removeEventListener(userListener);
        }
        // Updates are removed only while the client is connected; disconnect runs either way.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // A new business goes to SabiActivity in a fresh task that clears this one, passing
            // new_business on; otherwise Up simply finishes.
            if (new_business.equals("true")) {
                Intent sabiIntent = new Intent(this, SabiActivity.class);
                sabiIntent.putExtra("new_business", "true");
                sabiIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(sabiIntent);
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void callInviteFriend() {
        UtilityClass.inviteFriend(this);
    }

    /**
     * The active status is written as "0" through disconnectUserLocation before signOut, because
     * updateUserActiveStatus needs a current Firebase user; the login screen is then started as
     * the root of a restarted task.
     */
    private void callLogout() {
        session.logoutUser();
        session.setFirstTimeLaunch(false);
        disconnectUserLocation(0);
        FirebaseAuth.getInstance().signOut();
        Intent startLogin = new Intent(this, LoginActivity.class);
        startActivity(Intent.makeRestartActivityTask(startLogin.getComponent()));
        finish();
    }
    private void connectUserLocation(int userStatus) {
        if (mGoogleApiClient != null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
        updateUserActiveStatus(userStatus);
    }
    /**
     * Stops location updates when a client exists, then records the given status.
     */
    private void disconnectUserLocation(int userStatus) {
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        updateUserActiveStatus(userStatus);
    }
    /**
     * updateChildren changes only activestatus under Users/<uid>, leaving sibling fields
     * untouched; when nobody is signed in nothing is written.
     */
    private void updateUserActiveStatus(int userStatus){
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            String userId = currentUser.getUid();
            DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference()
                    .child("Users").child(userId);
            Map<String, Object> taskMap = new HashMap<>();
            taskMap.put("activestatus", Integer.toString(userStatus));
            databaseReference.updateChildren(taskMap);
        }
    }

    /**
     * connect is asynchronous; the result arrives in onConnected or onConnectionFailed, both
     * implemented by this activity.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
        }
        // A new client is built each time onMapReady runs.
        buildGoogleApiClient();
        mMap.setMyLocationEnabled(true);
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng atPoint) {
                geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
                try {
                    String streetAddress = "";
                    List<Address> addresses = geocoder.getFromLocation(atPoint.latitude, atPoint.longitude, 1);
                    if (addresses.size() > 0) {
                        streetAddress = addresses.get(0).getAddressLine(0);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    public Geocoder geocoder;

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Updates every 2000 ms, accepted as often as every 1000 ms, at high accuracy.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(2000); //2 sec
        mLocationRequest.setFastestInterval(1000); //1 sec
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
        }
        // mLocationRequest is only created here, so location updates begin only after the client
        // has connected.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        System.out.println("mytag1: onLocationChanged Called: ");
        // Stored for the search options link in onCreate.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        if (getApplicationContext() != null) {
            mLastLocation = location;
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // the marker is placed on the first fix only
            if (refreshMapMarker) {
                mMap.addMarker(new MarkerOptions().position(latLng).title("Current Location"));
                mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                // moveCamera first centres on the fix, then the zoom to zoomLevel is animated.
                mMap.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel));
                refreshMapMarker = false;
            }
            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            if (currentUser != null) {
                System.out.println("mytag1: userAcctType:" + userAcctType);
                // Only business accounts, judged by the accounttype cached in the session, publish
                // their position.
                if (userAcctType.equals("business")) {
                    String userId = currentUser.getUid();
                    //GeoFire
                    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("BusinessAvailable");
                    // GeoFire stores the position under the user's uid in BusinessAvailable so
                    // location queries can find it; each update overwrites the previous position.
                    GeoFire geoFire = new GeoFire(databaseReference);
                    geoFire.setLocation(userId, new GeoLocation(location.getLatitude(), location.getLongitude()));
                }

            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Suspension and failure are only logged; location updates are not restarted.
        System.out.println("mytag1: Suspended:");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        System.out.println("mytag1: disConnected:");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == LOCATION_REQUEST_CODE) {
            // The only request made in this activity lists a single permission, so grantResults[0]
            // is its result; granting loads the map, which leads to onMapReady.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mapFragment.getMapAsync(this);
            } else {
                Toast.makeText(getApplicationContext(),"Please provide the permission",Toast.LENGTH_LONG).show();
            }
        }
    }

}
