/*
 * Exercises promotions and portfolio entries across several screens. Promos are posted from a
 * business page, listed on the offers screen, verified or deleted through confirmation dialogs,
 * pushed on verification, and opened from the resulting notification. A business owner also adds a
 * portfolio entry that the business page lists and previews. Helpers seed promos directly into the
 * Promotion node, open the offers list through the Sabi drawer, and render adapter rows on demand.
 * One test changes the default time zone, so restoreZone puts back the zone captured at class load
 * after every test.
 */
package com.mirivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import backend.BackendServer;

/** Promos posted, listed, verified, pushed and deleted; the business portfolio. */
public class PromoPortfolioTest extends AppTest {

    /**
     * Captured once when the class loads, before any test changes the default.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // Runs after every test, including failed ones, so a shifted zone never leaks into later
        // tests.
        TimeZone.setDefault(ZONE);
    }

    private static void signIn(String uid, String accounttype) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(uid.replace("_mail_com", "@mail.com"), "pw");
        new SessionManager(RuntimeEnvironment.getApplication())
                .createLoginSession(uid, "Name", "Name", "", "0", "0", accounttype, "080");
    }

    private static Intent next(Activity activity, Class<?> cls) {
        // Takes the next intent the activity recorded as started. If none was recorded, this is
        // null and getComponent throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Activity bolaPage() {
        // The extras a business page receives for Bola. Ratings and total services are passed as
        // strings, "18" and "4".
        Intent page = new Intent(RuntimeEnvironment.getApplication(), BusinessPageActivity.class)
                .putExtra("picture", "").putExtra("businessID", "bola_mail_com")
                .putExtra("companyName", "Bola Plumbing Works").putExtra("companyPhone", "08051112222")
                .putExtra("ratings", "18").putExtra("totalServices", "4");
        return Robolectric.buildActivity(BusinessPageActivity.class, page).setup().get();
    }

    private static String seedPromo(String title, String picture) {
        // push() creates a new unique child key. The key is returned so tests can read or check
        // that record later.
        String key = FirebaseDatabase.getInstance().getReference("Promotion").push().getKey();
        Map<String, Object> p = new HashMap<>();
        // Each inner array is a field name and its value. verified "0" marks the promo as
        // unverified, and datecreated is the current time in milliseconds, stored as a string.
        for (String[] f : new String[][]{{"businessid", "bola_mail_com"}, {"businessname", "Bola Plumbing Works"},
                {"companyphone", "08051112222"}, {"title", title}, {"expirydate", "31 May"}, {"description", "Any drain"},
                {"picture", picture}, {"verified", "0"}, {"datecreated", "" + System.currentTimeMillis()}}) {
            p.put(f[0], f[1]);
        }
        FirebaseDatabase.getInstance().getReference("Promotion").child(key).setValue(p);
        return key;
    }

    /** PromoActivity opened from the Sabi drawer's Offers item; its list once loaded. */
    private static ListView offers() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity sabi = Robolectric.buildActivity(SabiActivity.class).setup().get();
        NavigationView nav = sabi.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_offers, 0);
        // The drawer action only records the intent, so the test builds PromoActivity from it.
        Activity promo = Robolectric.buildActivity(PromoActivity.class, next(sabi, PromoActivity.class)).setup().get();
        ListView list = promo.findViewById(R.id.list);
        // Waits until the adapter exists and has at least one row. If no promo were stored this
        // would never hold, so every caller seeds one first.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    private static View row(ListView list, int position) {
        // Passing a null convertView inflates a fresh row on every call. This lets the verify test
        // re-render row 0 and see its state after the change.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Presses the positive button of the most recently shown dialog. The caller must have just
     * opened a confirmation dialog.
     */
    private static void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void adminPostsAPromoForABusinessAndOffersListItNewestFirst() throws Exception {
        signIn("ada_mail_com", "customer");
        // Seeded before the new promo is posted, so it has the earlier creation time.
        seedPromo("Old offer", "");
        Activity page = bolaPage();
        View postPromo = page.findViewById(R.id.postpromo);
        // The link becomes visible only after the page has loaded Ada's user record, so the test
        // waits for it. The next test shows that removing isadmin keeps it hidden.
        waitFor(() -> postPromo.getVisibility() == View.VISIBLE);
        postPromo.performClick();
        Activity form = Robolectric.buildActivity(NewPromoActivity.class, next(page, NewPromoActivity.class)).setup().get();

        form.findViewById(R.id.post_promo).performClick();
        // An empty title sets an error on the title field.
        assertNotNull(((EditText) form.findViewById(R.id.promo_title)).getError());
        // Lets pending asynchronous work run, so any stray write would show up in the count below.
        // Promotion still holds only the seeded promo.
        waitFor(() -> true);
        assertEquals(1, ((Map<?, ?>) FirebaseDatabase.read("Promotion")).size());

        ((EditText) form.findViewById(R.id.promo_title)).setText("Half price drains");
        ((EditText) form.findViewById(R.id.promo_expiry)).setText("30 June");
        form.findViewById(R.id.post_promo).performClick();
        // Saving is asynchronous, and the form finishes once it is done.
        waitFor(form::isFinishing);
        Map<?, ?> promos = (Map<?, ?>) FirebaseDatabase.read("Promotion");
        assertEquals(2, promos.size());
        Map<?, ?> posted = promos.values().stream().map(v -> (Map<?, ?>) v)
                .filter(v -> "Half price drains".equals(v.get("title"))).findFirst().get();
        assertEquals("bola_mail_com", posted.get("businessid"));
        // A newly posted promo starts unverified.
        assertEquals("0", posted.get("verified"));

        // The list's context is the PromoActivity that hosts it. The new promo's title, followed
        // by "Not Yet Verified", must appear before "Old offer", which means the newest promo is
        // listed first.
        String screen = screenText((Activity) offers().getContext());
        assertTrue(screen, screen.indexOf("Old offer") > screen.indexOf("Half price drains\nNot Yet Verified")
                && screen.contains("Offer Expires: 30 June"));
    }

    @Test
    public void visitorWithoutIsadminSeesNoPromoLinkAndClosedPageStopsListening() throws Exception {
        signIn("ada_mail_com", "customer");
        // Clearing the flag is what makes Ada an ordinary visitor in this test.
        FirebaseDatabase.getInstance().getReference("Users/ada_mail_com/isadmin").setValue(null);
        // Reuses RequestFlowTest's intent, which carries the same extras for Bola's page.
        ActivityController<BusinessPageActivity> page = Robolectric.buildActivity(BusinessPageActivity.class, RequestFlowTest.pageIntent()).setup();
        waitFor(() -> true);
        assertEquals(View.GONE, page.get().findViewById(R.id.postpromo).getVisibility());
        // Destroying the page must remove its listener on Bola's user record. listening returns
        // how many listeners remain on that path.
        page.destroy();
        assertEquals(0, FirebaseDatabase.listening("Users/bola_mail_com"));
    }

    @Test
    public void otherUsersCanNeitherVerifyNorDeleteAPromo() throws Exception {
        // Chidi is neither the owner, Bola, nor Ada.
        signIn("chidi_mail_com", "business");
        seedPromo("Half price drains", "");
        View row = row(offers(), 0);
        assertEquals(View.GONE, row.findViewById(R.id.verify).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.delete).getVisibility());
        // The call action stays visible for every viewer.
        assertEquals(View.VISIBLE, row.findViewById(R.id.call).getVisibility());
    }

    @Test
    public void adminVerifiesAPromoAndItsPushOpensTheDetails() throws Exception {
        signIn("ada_mail_com", "customer");
        String key = seedPromo("Half price drains", "");
        ListView list = offers();
        View verify = row(list, 0).findViewById(R.id.verify);
        assertEquals(View.VISIBLE, verify.getVisibility());
        verify.performClick();
        confirm();
        // Verification writes "1" and queues three pushes. Only the first one is checked, the one
        // that opens the promo details.
        waitFor(() -> "1".equals(FirebaseDatabase.read("Promotion/" + key + "/verified"))
                && BackendServer.outbox().size() == 3);
        BackendServer.Push push = BackendServer.outbox().get(0);
        assertEquals("promodetails", push.data.get("gotopage"));
        assertEquals(key, push.data.get("promoId"));
        assertEquals("1", push.data.get("verified"));
        // A freshly rendered row hides the verify action once the promo is verified.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.verify).getVisibility());

        // Hands the queued push to the app's messaging service as if it had just arrived. The
        // notification it posts holds the intent that opens the details.
        Robolectric.setupService(com.mirivik.libraries.FirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(push.data));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
        PromoDetailsActivity details = Robolectric.buildActivity(PromoDetailsActivity.class, open).setup().get();
        // Delivers an empty result for request code 101 before the screen text is read.
        details.onRequestPermissionsResult(101, new String[0], new int[0]);
        String screen = screenText(details);
        assertTrue(screen, screen.contains("Half price drains") && screen.contains("Offer By: Bola Plumbing Works")
                && screen.contains("Verified By Admin"));
    }

    @Test
    public void aRefusedVerifyShowsTheError() throws Exception {
        signIn("ada_mail_com", "customer");
        seedPromo("Half price drains", "");
        ListView list = offers();
        // Denied only after the list has loaded, so the reads succeed and the verify write fails.
        // The toast shows the error text after "Something went wrong: ".
        FirebaseDatabase.deny("Promotion");
        row(list, 0).findViewById(R.id.verify).performClick();
        confirm();
        waitFor(() -> true);
        assertEquals("Something went wrong: Permission denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adminDeletesAPromoWithItsPicture() throws Exception {
        signIn("ada_mail_com", "customer");
        File picture = new File(System.getProperty("java.io.tmpdir"), "storage-stand-in/promos/td.jpg");
        picture.getParentFile().mkdirs();
        // createNewFile returns false if an earlier run already left the file. In that case the
        // file must simply still exist as a regular file.
        assertTrue(picture.createNewFile() || picture.isFile());
        String key = seedPromo("Half price drains", "gs://mirivik/promos/td.jpg");
        ListView list = offers();
        row(list, 0).findViewById(R.id.delete).performClick();
        confirm();
        // The row disappears once the record is removed.
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertNull(FirebaseDatabase.read("Promotion/" + key));
        // Deleting a promo also removes its picture.
        assertFalse(picture.exists());
    }

    @Test
    public void ownerAddsPortfolioEntryThatTheBusinessPageShowsAndPreviews() throws Exception {
        // Saved at 15:xx local time, it must read as just uploaded, not twelve hours ago.
        int offset = Math.floorMod(15 - LocalTime.now(ZoneOffset.UTC).getHour(), 24);
        // Chooses an offset that makes the local hour 15 right now, kept within -11..+12. For
        // example, at 03 UTC: floorMod(12, 24) = 12, so UTC+12. At 20 UTC: floorMod(-5, 24) = 19,
        // which is above 12, so it becomes -5, i.e. UTC-5.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 12 ? offset - 24 : offset)));
        signIn("bola_mail_com", "business");
        Activity page = bolaPage();
        ListView pageList = page.findViewById(R.id.list);
        // Row 0 of the page list is a header that holds the portfolio link.
        View header = pageList.getAdapter().getView(0, null, pageList);
        header.findViewById(R.id.search_header).performClick();
        Activity manage = Robolectric.buildActivity(ManagePortfolioActivity.class, next(page, ManagePortfolioActivity.class)).setup().get();
        // The add form is shown because the signed-in user is the page's owner, Bola.
        assertEquals(View.VISIBLE, manage.findViewById(R.id.add_form).getVisibility());

        ((EditText) manage.findViewById(R.id.portfolio_title)).setText("Bathroom refit");
        ((EditText) manage.findViewById(R.id.portfolio_prices)).setText("50k - 200k");
        manage.findViewById(R.id.add_portfolio).performClick();
        ListView manageList = manage.findViewById(R.id.list);
        // The new entry reaches the manage list asynchronously.
        waitFor(() -> manageList.getAdapter().getCount() == 1);
        // The only key under Portfolio belongs to the entry just added.
        String key = ((Map<?, ?>) FirebaseDatabase.read("Portfolio")).keySet().iterator().next().toString();
        // The form set only a title and prices, so the picture path is written directly to give
        // the entry an image to preview.
        FirebaseDatabase.getInstance().getReference("Portfolio").child(key).child("picture")
                .setValue("gs://mirivik/portfolio/bath.jpg");

        Activity again = bolaPage();
        ListView list = again.findViewById(R.id.list);
        // Two rows: the header plus the one entry.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(screenText(again), screenText(again).contains("Bathroom refit\nPrice Range: 50k - 200k"));
        // The upload time reads as some number of seconds ago, singular or plural.
        assertTrue(screenText(again), screenText(again).matches("(?s).*Uploaded: \\d+ seconds? ago.*"));
        // Position 1 is the entry, since the header sits at position 0.
        View entry = list.getAdapter().getView(1, null, list);
        View image = entry.findViewById(R.id.feedImage1);
        assertEquals(View.VISIBLE, image.getVisibility());
        image.performClick();
        Intent preview = next(again, PortfolioPreview.class);
        // The preview receives the stored picture path and takes the entry title as its screen
        // title.
        assertEquals("gs://mirivik/portfolio/bath.jpg", preview.getStringExtra("path"));
        Activity shown = Robolectric.buildActivity(PortfolioPreview.class, preview).setup().get();
        assertEquals("Bathroom refit", shown.getTitle().toString());
    }
}
