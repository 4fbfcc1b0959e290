/*
 * Follows a service request from creation through acceptance, completion, cancellation, review and
 * invoice. Each step checks the database writes, the per-user counters, the pushes queued in
 * BackendServer's outbox, and what each screen shows. The helpers are static and package-visible
 * so that other tests reuse them: be signs in and builds a session from the user's record, start
 * builds whatever activity an intent names, seed stores a request shaped as request builds it, and
 * counts and statusOf read fields back as single strings for compact assertions. Status codes "0"
 * to "3" show as PENDING, ACTIVE, COMPLETED and CANCELED, and are mirrored in customerstatus and
 * businessstatus as the user id, "_", and the code.
 */
package com.mirivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;
import com.mirivik.libraries.FirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/** A customer hires a business, the business takes the job through to its review and invoice. */
public class RequestFlowTest extends AppTest {

    /**
     * User ids as they appear in database paths and sessions.
     */
    static final String ADA = "ada_mail_com", BOLA = "bola_mail_com";

    @Test
    public void customerHiresBusinessFromItsPage() throws Exception {
        be("ada");
        // Opens Bola's page with the same extras the explore list passes.
        Activity page = start(pageIntent());
        page.findViewById(R.id.customerreviews).performClick();
        // The next started activity is the request form whose fields are filled below.
        Activity form = start(next(page));
        form.findViewById(R.id.send_request).performClick();
        // An empty description flags an error, and no request is written.
        assertNotNull(((EditText) form.findViewById(R.id.servicedescription)).getError());
        assertNull(FirebaseDatabase.read("ServiceRequests"));

        type(form, R.id.servicedescription, "Fix the kitchen sink");
        type(form, R.id.estimatedbudget, "5000");
        type(form, R.id.timetodeliver, "2 days");
        form.findViewById(R.id.send_request).performClick();
        waitFor(() -> BackendServer.outbox().size() == 1);
        // The confirmation names the business taken from the page extras.
        assertEquals("Your Request has been sent to Bola Plumbing Works.", text(form, R.id.message));
        Map<String, Map<String, Object>> requests = (Map) FirebaseDatabase.read("ServiceRequests");
        String id = requests.keySet().iterator().next();
        Map<String, Object> saved = requests.get(id), expected = request("0", "0");
        // The saved datecreated must be a Long. Since its exact time can't be matched, it is
        // removed from both maps before they are compared.
        assertTrue(saved.remove("datecreated") instanceof Long);
        expected.remove("datecreated");
        assertEquals(expected, saved);
        // Counters come back as Longs.
        assertEquals(1L, FirebaseDatabase.read("Users/bola_mail_com/totalpending"));
        assertEquals(1L, FirebaseDatabase.read("Users/ada_mail_com/customerpending"));
        // The business is told about the request, and the push opens the request in business mode.
        assertPush(0, "seed-token-bola", id, "business");
    }

    @Test
    public void pendingRequestIsListedForBothSidesAndOpensItsDetails() throws Exception {
        // Seeds a pending request and the two counters that sending one would have set.
        String id = seed("0", "0");
        set("Users/bola_mail_com/totalpending", 1);
        set("Users/ada_mail_com/customerpending", 1);
        // Each row gives: the user to sign in as, the drawer item's id name, the viewer type, the
        // menu row label, and the text expected in the list row.
        String[][] sides = {{"bola", "nav_tasks", "business", "Pending Customers", "Customer: Ada Obi\nWants: Fix the kitchen sink"},
                {"ada", "nav_requests", "customer", "Pending Requests", "Business: Bola Plumbing Works\nRequest: Fix the kitchen sink"}};
        for (String[] side : sides) {
            be(side[0]);
            SabiActivity sabi = Robolectric.buildActivity(SabiActivity.class).setup().get();
            waitFor(() -> true);
            // The drawer item is stored only as a name, so its id is looked up at runtime.
            int item = app().getResources().getIdentifier(side[1], "id", app().getPackageName());
            sabi.onNavigationItemSelected(((NavigationView) sabi.findViewById(R.id.nav_view)).getMenu().findItem(item));
            Activity menu = start(next(sabi));
            // The menu shows the label and then the count 1 on separate lines.
            waitFor(() -> screenText(menu).contains(side[3] + "\n1\n"));
            ((ListView) menu.findViewById(R.id.theListView)).performItemClick(null, 0, 0);
            Intent listIntent = next(menu);
            // The two extras are joined into one string so a single assertion checks both.
            assertEquals("pending " + side[2], listIntent.getStringExtra("pageview") + " " + listIntent.getStringExtra("viewer"));
            Activity list = start(listIntent);
            waitFor(() -> screenText(list).contains(side[4]));
            ((ListView) list.findViewById(R.id.list)).performItemClick(null, 0, 0);
            Intent details = next(list);
            // The details intent carries the request key as projectid and the side as usertype.
            assertEquals(id + " " + side[2], details.getStringExtra("projectid") + " " + details.getStringExtra("usertype"));
        }
    }

    @Test
    public void businessAcceptsThenCompletesRequest() throws Exception {
        String id = seed("0", "0");
        set("Users/bola_mail_com/totalpending", 1);
        set("Users/ada_mail_com/customerpending", 1);
        be("bola");
        ActivityController<ProjectDetailsActivity> shown = Robolectric.buildActivity(ProjectDetailsActivity.class, detailsIntent(id, "business")).setup();
        ProjectDetailsActivity details = shown.get();
        // Delivers an empty result for request code 101 before the status is read.
        details.onRequestPermissionsResult(101, new String[0], new int[0]);
        waitFor(() -> text(details, R.id.status).equals("PENDING"));
        confirm(details, R.id.accept);
        waitFor(() -> text(details, R.id.status).equals("ACTIVE") && BackendServer.outbox().size() == 1);
        // All three status fields move to code "1".
        assertEquals("1 ada_mail_com_1 bola_mail_com_1", statusOf(id));
        // Accepting moves one request from pending to active on both sides: each pending counter
        // goes 1 to 0 and each active counter 0 to 1.
        assertEquals("[0, 1, 0, 1]", counts("bola_mail_com/totalpending", "bola_mail_com/totalactive",
                "ada_mail_com/customerpending", "ada_mail_com/customeractive"));
        assertPush(0, "seed-token-ada", id, "customer");

        confirm(details, R.id.complete);
        waitFor(() -> text(details, R.id.status).equals("COMPLETED") && BackendServer.outbox().size() == 2);
        assertEquals("2 ada_mail_com_2 bola_mail_com_2", statusOf(id));
        // Completing moves the request from active to completed on both sides in the same way.
        assertEquals("[0, 1, 0, 1]", counts("bola_mail_com/totalactive", "bola_mail_com/totalcompleted",
                "ada_mail_com/customeractive", "ada_mail_com/customercompleted"));
        // The field, named dateacompleted, changes from "" to a Long timestamp.
        assertTrue(FirebaseDatabase.read("ServiceRequests/" + id + "/dateacompleted") instanceof Long);
        assertPush(1, "seed-token-ada", id, "customer");
        // While the details are shown there is exactly one listener on the request, and destroying
        // the activity removes it.
        assertEquals(1, FirebaseDatabase.listening("ServiceRequests/" + id));
        shown.destroy();
        assertEquals(0, FirebaseDatabase.listening("ServiceRequests/" + id));
    }

    @Test
    public void customerRatesCompletedRequestAndReviewIsShown() throws Exception {
        // A completed request whose rating is still "0", so the rating action is offered.
        String id = seed("2", "0");
        be("ada");
        Activity details = start(detailsIntent(id, "customer"));
        waitFor(() -> details.findViewById(R.id.rateservice).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.rateservice).performClick();
        Activity review = start(next(details));
        review.findViewById(R.id.send_review).performClick();
        // Sending with zero stars is refused, and the stored rating stays "0".
        assertEquals("Please rate the service with at least one star", text(review, R.id.message));
        assertEquals("0", FirebaseDatabase.read("ServiceRequests/" + id + "/customerrating"));

        ((RatingBar) review.findViewById(R.id.ratingBar)).setRating(4);
        type(review, R.id.review, "Quick and tidy work");
        review.findViewById(R.id.send_review).performClick();
        waitFor(() -> text(review, R.id.message).startsWith("Thank you"));
        // Bola's stored record holds ratings 18 and totalservices 4, as the counter test's totals
        // imply (4+1+3 = 8, 18-1-7 = 10). A 4-star review adds 4 and one service: 22 and 5.
        assertEquals("[22, 5]", counts("bola_mail_com/ratings", "bola_mail_com/totalservices"));
        Activity page = start(pageIntent());
        // The portfolio view's click leads to the reviews screen checked below.
        page.findViewById(R.id.portfolio).performClick();
        Activity reviews = start(next(page));
        waitFor(() -> screenText(reviews).contains("Quick and tidy work"));
        // The heading counts the one review just sent.
        assertTrue(screenText(reviews).contains("Bola Plumbing Works Has 1 Reviews"));
    }

    @Test
    public void businessInvoiceReachesCustomerAsNotification() throws Exception {
        String id = seed("1", "0");
        be("bola");
        Activity details = start(detailsIntent(id, "business"));
        waitFor(() -> text(details, R.id.status).equals("ACTIVE"));
        details.findViewById(R.id.invoice).performClick();
        Activity form = start(next(details));
        // The form is addressed to the customer's name and number taken from the request.
        assertTrue(screenText(form).contains("To: Ada Obi 08031234567"));
        type(form, R.id.amount, "5000");
        type(form, R.id.description, "New sink trap fitted");
        form.findViewById(R.id.send_invoice).performClick();
        waitFor(() -> BackendServer.outbox().size() == 1);
        BackendServer.Push push = BackendServer.outbox().get(0);
        assertEquals("seed-token-ada invoice", push.token + " " + push.data.get("gotopage"));

        // Hands the queued push to the messaging service, then opens the intent saved in
        // notification 0.
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push.data));
        Notification shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        Activity invoice = start(shadowOf(shown.contentIntent).getSavedIntent());
        assertTrue(screenText(invoice), screenText(invoice).contains(
                "Invoice from Bola Plumbing Works\nAmount: 5000\nDescription: New sink trap fitted"));
    }

    @Test
    public void statusCodesListEachRequestUnderItsOwnPage() throws Exception {
        String[] ids = new String[4];
        for (int code = 0; code < 4; code++) {
            // Seeds one request for each code 0 to 3, so that ids[code] is the request with that
            // code.
            ids[code] = seed(Integer.toString(code), "0");
        }
        String[] pages = {"pending", "active", "completed"};
        for (String viewer : new String[]{"business", "customer"}) {
            be(viewer.equals("business") ? "bola" : "ada");
            // Codes 0 to 2 map to the three list pages. Each page must show exactly one row, so
            // the canceled request (code 3) appears on none of them.
            for (int code = 0; code < 3; code++) {
                Activity list = start(new Intent(app(), ProjectListActivity.class).putExtra("pageview", pages[code]).putExtra("viewer", viewer));
                String row = "Request ID: " + ids[code];
                waitFor(() -> screenText(list).contains(row));
                assertEquals(1, ((ListView) list.findViewById(R.id.list)).getCount());
                // The page name is shown in upper case, e.g. "ACTIVE".
                assertTrue(screenText(list).contains(pages[code].toUpperCase()));
            }
        }
        be("chidi");
        Activity none = start(new Intent(app(), ProjectListActivity.class).putExtra("pageview", "active").putExtra("viewer", "business"));
        // Chidi has no requests, so the page shows its empty-state text.
        waitFor(() -> screenText(none).contains("No active records yet."));
    }

    @Test
    public void detailsShowTheActionsOfEachStatusAndSide() throws Exception {
        // Each case gives: status code, stored rating, viewer, and then the expected text, made of
        // the status label, the name shown in customername, and the resource names of the visible
        // action views in the order they are checked. Compare the two completed customer rows:
        // once the rating is "4", rateservice is hidden.
        String[][] cases = {
                {"0", "0", "business", "PENDING Ada Obi accept cancel"},
                {"0", "0", "customer", "PENDING Bola Plumbing Works cancel"},
                {"1", "0", "business", "ACTIVE Ada Obi complete contactholder"},
                {"1", "0", "customer", "ACTIVE Bola Plumbing Works rateservice contactholder"},
                {"2", "0", "business", "COMPLETED Ada Obi cardcomplete"},
                {"2", "0", "customer", "COMPLETED Bola Plumbing Works rateservice cardcomplete"},
                {"2", "4", "customer", "COMPLETED Bola Plumbing Works cardcomplete"},
                {"3", "0", "business", "CANCELED Ada Obi"}};
        Activity details = null;
        for (String[] c : cases) {
            be(c[2].equals("business") ? "bola" : "ada");
            // Every case uses a freshly seeded request.
            Activity shown = details = start(detailsIntent(seed(c[0], c[1]), c[2]));
            // Waits until the status text has been filled in from the database.
            waitFor(() -> text(shown, R.id.status).length() > 0);
            StringBuilder seen = new StringBuilder(text(shown, R.id.status) + " " + text(shown, R.id.customername));
            for (int view : new int[]{R.id.accept, R.id.complete, R.id.rateservice, R.id.cancel, R.id.contactholder, R.id.cardcomplete}) {
                if (shown.findViewById(view).getVisibility() == View.VISIBLE) {
                    // Appends the resource's entry name, e.g. "accept" for R.id.accept.
                    seen.append(' ').append(app().getResources().getResourceEntryName(view));
                }
            }
            assertEquals(c[3], seen.toString());
        }

        // the customer cancels a pending request: the business is told
        be("ada");
        // A fresh pending request with its counters, as in the other flow tests.
        String id = seed("0", "0");
        set("Users/bola_mail_com/totalpending", 1);
        set("Users/ada_mail_com/customerpending", 1);
        Activity pending = start(detailsIntent(id, "customer"));
        waitFor(() -> text(pending, R.id.status).equals("PENDING"));
        confirm(pending, R.id.cancel);
        waitFor(() -> text(pending, R.id.status).equals("CANCELED") && BackendServer.outbox().size() == 1);
        // Canceling sets code "3" in all three status fields.
        assertEquals("3 ada_mail_com_3 bola_mail_com_3", statusOf(id));
        // Both pending counters return from 1 to 0.
        assertEquals("[0, 0]", counts("bola_mail_com/totalpending", "ada_mail_com/customerpending"));
        // The business receives the push about the cancellation.
        assertPush(0, "seed-token-bola", id, "business");
    }

    @Test
    public void projectCountersStepByOneOrByValueAndStartAtOne() throws Exception {
        // Steps by one. Together with the by-value calls below and Bola's stored values, this
        // gives totalservices 4+1+3 = 8 and ratings 18-1-7 = 10.
        UtilityClass.updateUserProjectCount(BOLA, "totalservices", "increase");
        UtilityClass.updateUserProjectCount(BOLA, "ratings", "decrease");
        // After this decrease the counter reads 1, and after "keep" on the next line totalactive
        // reads 0.
        UtilityClass.updateUserProjectCount(BOLA, "totalcompleted", "decrease");
        UtilityClass.updateUserProjectCount(BOLA, "totalactive", "keep");
        // After a decrease of 5, Ada's ratings read -5.
        UtilityClass.updateFieldByValue(ADA, "ratings", "decrease", 5L);
        UtilityClass.updateFieldByValue(BOLA, "totalservices", "increase", 3L);
        UtilityClass.updateFieldByValue(BOLA, "ratings", "decrease", 7L);
        // After an increase of 5, ewallet reads 5.
        UtilityClass.updateFieldByValue(BOLA, "ewallet", "increase", 5L);
        // Lets the asynchronous writes land before the counters are read.
        waitFor(() -> true);
        assertEquals("[8, 10, 1, 0, -5, 5]", counts("bola_mail_com/totalservices", "bola_mail_com/ratings",
                "bola_mail_com/totalcompleted", "bola_mail_com/totalactive", "ada_mail_com/ratings", "bola_mail_com/ewallet"));
    }

    /** Signs in as ada, bola or chidi and keeps the session LoginActivity would keep. */
    static void be(String name) {
        // The user's record must already hold usernames; its first word becomes the first name.
        // Ratings and totalservices go through String.valueOf, so Long values become strings and a
        // missing one becomes "null".
        FirebaseAuth.getInstance().signInWithEmailAndPassword(name + "@mail.com", "secret");
        String uid = name + "_mail_com";
        Map<String, Object> user = (Map) FirebaseDatabase.read("Users/" + uid);
        String usernames = (String) user.get("usernames");
        new SessionManager(app()).createLoginSession(uid, usernames, usernames.split(" ")[0], (String) user.get("keywords"),
                String.valueOf(user.get("ratings")), String.valueOf(user.get("totalservices")),
                (String) user.get("accounttype"), (String) user.get("phonenumber"));
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static Activity start(Intent intent) throws Exception {
        // Resolves the activity class by name from the intent's component. This works for whatever
        // screen the previous step started, and throws if the class can't be found.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    static Intent next(Activity activity) {
        // Returns null if the activity started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void set(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    /**
     * Each argument is a path below Users, such as "bola_mail_com/totalpending". The result prints
     * like "[0, 1]", with null for a missing field.
     */
    static String counts(String... users) {
        Object[] values = new Object[users.length];
        for (int i = 0; i < users.length; i++) {
            values[i] = FirebaseDatabase.read("Users/" + users[i]);
        }
        return Arrays.toString(values);
    }

    /** As ExploreActivity opens a business's page from its list. */
    static Intent pageIntent() {
        // Carries the same extras as PromoPortfolioTest's bola page.
        return new Intent(app(), BusinessPageActivity.class).putExtra("picture", "").putExtra("businessID", BOLA)
                .putExtra("companyName", "Bola Plumbing Works").putExtra("companyPhone", "08051112222")
                .putExtra("ratings", "18").putExtra("totalServices", "4");
    }

    static Intent detailsIntent(String id, String usertype) {
        return new Intent(app(), ProjectDetailsActivity.class).putExtra("projectid", id).putExtra("usertype", usertype);
    }

    /** Clicks the button and agrees in the dialog it opens. */
    static void confirm(Activity activity, int button) {
        // The click must open a dialog, because the dialog confirmed next is the most recently
        // shown one.
        activity.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static String statusOf(String id) {
        Map<String, Object> r = (Map) FirebaseDatabase.read("ServiceRequests/" + id);
        // For a pending request of Ada's, e.g. "0 ada_mail_com_0 bola_mail_com_0".
        return r.get("status") + " " + r.get("customerstatus") + " " + r.get("businessstatus");
    }

    static void assertPush(int index, String token, String id, String usertype) {
        BackendServer.Push push = BackendServer.outbox().get(index);
        // All four values are compared as one list, so a failure shows every field at once.
        assertEquals(Arrays.asList(token, "viewrequest", id, usertype),
                Arrays.asList(push.token, push.data.get("gotopage"), push.data.get("requestid"), push.data.get("usertype")));
    }

    /** ada's request to bola as ServiceRequestActivity writes it, moved on to the status code. */
    static Map<String, Object> request(String code, String rating) {
        Map<String, Object> r = new HashMap<>();
        // Alternating names and values, read in pairs below. The status fields take the given
        // code, and the dates start as "".
        List<String> fields = Arrays.asList("servicedescription", "Fix the kitchen sink",
                "estimatedbudget", "5000", "timetodeliver", "2 days", "businessid", BOLA, "businessname", "Bola Plumbing Works",
                "businessnumber", "08051112222", "customerid", ADA, "customername", "Ada Obi", "customernumber", "08031234567",
                "status", code, "customerstatus", ADA + "_" + code, "businessstatus", BOLA + "_" + code,
                "customerrating", rating, "customerreview", "", "dateacompleted", "");
        for (int i = 0; i < fields.size(); i += 2) {
            r.put(fields.get(i), fields.get(i + 1));
        }
        // datecreated is a Long in milliseconds. A completed request (code "2") also gets a Long
        // completion time in place of "".
        r.put("datecreated", System.currentTimeMillis());
        if (code.equals("2")) {
            r.put("dateacompleted", System.currentTimeMillis());
        }
        return r;
    }

    static String seed(String code, String rating) {
        // push() gives the new request a unique key, which is returned so tests can open or read
        // it.
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("ServiceRequests").push();
        ref.setValue(request(code, rating));
        return ref.getKey();
    }
}
