/*
 * Runs the listing screens (explore, search options, categories, nearby search, reviews and the
 * loans page) against seeded data, with a customer signed in and a login session saved before each
 * test. The helpers build an activity from an intent, check and consume the next started intent,
 * wait for a list adapter to reach a row count, and write a map from alternating key and value
 * arguments. Tests follow the intents one screen starts into the next, so the extras passed
 * between screens are checked as well as what each screen lists.
 */
package com.mirivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The listing screens: explore, search options, categories, nearby, reviews. */
public class ListingsTest extends AppTest {

    @Before
    public void signIn() {
        // The session below must match the signed-in user, since the screens read the user id from
        // the session.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ada@mail.com", "pw");
        new SessionManager(RuntimeEnvironment.getApplication())
                .createLoginSession("ada_mail_com", "Ada Obi", "Ada", "", "0", "0", "customer", "080");
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static Intent next(Activity activity, Class<?> cls) {
        // Asserting the target class here means a wrong screen fails at the point of navigation,
        // not at a later cast or extra.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static ListView listOf(Activity activity, int id, int rows) throws Exception {
        ListView list = activity.findViewById(id);
        // The adapter count, not laid-out children, is awaited, so rows that are not yet drawn
        // still count.
        waitFor(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    private static void put(String path, Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Arguments come as key, value, key, value. An odd count would throw on the last index.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        FirebaseDatabase.getInstance().getReference(path).setValue(map);
    }

    @Test
    public void exploreListsActiveBusinessesAndOpensTheTappedOne() throws Exception {
        // Deactivating this business leaves two rows in the explore list, and only the active
        // business is checked by name.
        FirebaseDatabase.getInstance().getReference("Users/chidi_mail_com/accountstatus").setValue("0");
        // The location permission is granted before the main activity is built, so the drawer's
        // finder item can start explore.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity sabi = open(SabiActivity.class, new Intent());
        ((NavigationView) sabi.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_finder, 0);
        Activity explore = open(ExploreActivity.class, next(sabi, ExploreActivity.class));
        ListView list = listOf(explore, R.id.list, 2);
        assertTrue(screenText(explore), screenText(explore).contains("Bola Plumbing Works"));

        list.performItemClick(null, 0, 0);
        // Tapping position 0 starts nothing; the business rows begin at position 1.
        assertNull(shadowOf(explore).getNextStartedActivity());
        list.performItemClick(null, 1, 0);
        Intent page = next(explore, BusinessPageActivity.class);
        assertEquals("bola_mail_com", page.getStringExtra("businessID"));
        assertEquals("Bola Plumbing Works", page.getStringExtra("companyName"));
        assertEquals("08051112222", page.getStringExtra("companyPhone"));
        assertEquals("18", page.getStringExtra("ratings"));
        // The business page receives the stored ratings and total services as strings.
        assertEquals("4", page.getStringExtra("totalServices"));
    }

    @Test
    public void searchOptionsOpenTheNearbyListOrTheCategories() throws Exception {
        Activity options = open(SearchOptionsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SearchOptionsActivity.class).putExtra("latitude", "6.60").putExtra("longitude", "3.35"));
        ListView list = options.findViewById(R.id.theListView);
        list.performItemClick(null, 0, 0);
        Intent nearby = next(options, BusinessListActivity.class);
        // "6.60" comes back as "6.6", so the latitude is parsed as a number and turned back into
        // text on the way.
        assertEquals("6.6", nearby.getStringExtra("latitude"));
        assertEquals("3.35", nearby.getStringExtra("longitude"));
        assertEquals("notag", nearby.getStringExtra("searchmode"));
        list.performItemClick(null, 1, 1);
        next(options, BusinessCategoryActivity.class);
    }

    @Test
    public void categoriesShowBusinessCountsAndOpenTheirTopBusinesses() throws Exception {
        // Adds a category that no business uses, so it must show a count of 0 and lead to an empty
        // result.
        put("Vocabulary/-LZsi-------------9", "type", "Category", "caption", "Carpentry", "action", "1");
        Activity categories = open(BusinessCategoryActivity.class, new Intent());
        ListView list = listOf(categories, R.id.theListView, 4);
        String screen = screenText(categories);
        // Each category row shows its name, then the number of businesses under it.
        assertTrue(screen, screen.contains("Plumbing\n1\n") && screen.contains("Carpentry\n0\n"));

        list.performItemClick(null, 1, 0);
        Intent top = next(categories, BusinessActivity.class);
        assertEquals("Plumbing", top.getStringExtra("caption"));
        Activity business = open(BusinessActivity.class, top);
        listOf(business, R.id.list, 2);
        assertTrue(screenText(business), screenText(business).contains("Bola Plumbing Works"));

        // Position 3 is the new empty category. Its business screen shows the no-results text
        // instead of rows.
        list.performItemClick(null, 3, 0);
        Activity none = open(BusinessActivity.class, next(categories, BusinessActivity.class));
        waitFor(() -> screenText(none).contains("Sorry, no results was found"));
    }

    @Test
    public void nearbySearchWidensUntilItFindsABusinessSavedWithGeoFire() throws Exception {
        put("Users/dayo_mail_com", "usernames", "Dayo Tailoring", "accounttype", "business", "accountstatus", "1",
                "phonenumber", "0809", "keywords", "tailor", "activestatus", "1", "incentive", "", "picture", "",
                "ratings", 0L, "totalservices", 0L, "datecreated", "2019-03-01 09:30:00", "available", "1");
        // The location is stored through GeoFire, so the nearby search must find it by geo query,
        // not by a plain field.
        new GeoFire(FirebaseDatabase.getInstance().getReference("BusinessAvailable"))
                .setLocation("dayo_mail_com", new GeoLocation(12.05, 8.52));
        Intent intent = new Intent().putExtra("latitude", "12.0").putExtra("longitude", "8.52")
                .putExtra("queryString", "").putExtra("placeName", "").putExtra("searchmode", "notag");
        // Records the open query count before the search, so the check after destroy shows the
        // search removed every query it added.
        int queries = GeoQuery.attached();
        ActivityController<BusinessListActivity> search = Robolectric.buildActivity(BusinessListActivity.class, intent);
        Activity nearby = search.setup().get();
        waitFor(() -> "Search Completed.".equals(ShadowToast.getTextOfLatestToast()));
        listOf(nearby, R.id.list, 2);
        String screen = screenText(nearby);
        // The search widened until it found the business, which is shown with its keyword and a
        // distance of 5.53 km.
        assertTrue(screen, screen.contains("700km Radius") && screen.contains("Dayo Tailoring\ntailor")
                && screen.contains("minutes away, 5.53km"));
        // the 350 rounds' queries stop listening once the screen is gone
        search.destroy();
        assertEquals(queries, GeoQuery.attached());

        // a tag search that matches no nearby business offers the categories instead
        Activity tagged = open(BusinessListActivity.class, intent.putExtra("searchmode", "tagsearch")
                .putExtra("queryString", "plumber").putExtra("placeName", "Kano"));
        // No nearby business matches the tag, so the list offers a second row that opens the
        // categories screen.
        listOf(tagged, R.id.list, 2).performItemClick(null, 1, 0);
        next(tagged, BusinessCategoryActivity.class);
    }

    @Test
    public void reviewsOfTheBusinessAreListed() throws Exception {
        // The review is tied to the business by the businessreview field of a service request.
        put("ServiceRequests/-Ltd1", "businessreview", "bola_mail_com", "customername", "Ada Obi",
                "customerreview", "Fixed my sink fast", "customerrating", "5", "dateacompleted", "1551430000000");
        Intent intent = new Intent().putExtra("businessID", "bola_mail_com").putExtra("businessName", "Bola");
        Activity reviews = open(CustomerReviewActivity.class, intent);
        listOf(reviews, R.id.list, 2);
        String screen = screenText(reviews);
        // The header counts the business's reviews, here 1.
        assertTrue(screen, screen.contains("Bola Has 1 Reviews") && screen.contains("Fixed my sink fast"));
    }

    @Test
    public void smeLoansShowsItsPage() {
        // Only checks that the loans screen opens and shows its title.
        assertTrue(screenText(open(SMELoansActivity.class, new Intent())).contains("SME Loans"));
    }
}
