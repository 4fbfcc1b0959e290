/*
 * Each test drives SabiActivity under Robolectric against seeded database data, reading results
 * from the rendered screen text, the drawer menu's action views and values written back to the
 * database. The helpers chain together: open signs a user in, writes the login session and builds
 * the activity; openAdaAt adds a location fix; send types a message, clicks and advances the main
 * looper past the reply delay; waitForSearchEnd blocks until the completion toast appears. Every
 * search test sets a position through onLocationChanged before it sends a keyword.
 */
package com.mirivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.text.Spanned;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.firebase.geofire.GeoQuery;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.mirivik.view.CustomTypefaceSpan;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The chat-style finder: welcome, keyword matching, the widening GeoFire search, drawer badges. */
public class SabiActivityTest extends AppTest {

    /** Opens SabiActivity for a seeded user signed in as LoginActivity leaves them, once the keywords are synced. */
    private SabiActivity open(String email, String usernames, String accounttype) throws Exception {
        // Signing in has to come first, because the next statement reads getCurrentUser().getUid()
        // and has no user without it.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret");
        // The full name and its first word are both passed, so "Ada Obi" yields "Ada", the name
        // the greeting check in the first test looks for.
        new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession(FirebaseAuth.getInstance()
                .getCurrentUser().getUid(), usernames, usernames.split(" ")[0], "", "0", "0", accounttype, "080");
        // setup() takes the activity through its creation and resume callbacks, so the screen and
        // drawer exist before any test touches them.
        SabiActivity sabi = Robolectric.buildActivity(SabiActivity.class).setup().get();
        waitFor(() -> true);
        return sabi;
    }

    private SabiActivity openAdaAt(double latitude, double longitude) throws Exception {
        SabiActivity sabi = open("ada@mail.com", "Ada Obi", "customer");
        // The fix is fed straight into the listener method, as a location update would deliver it.
        sabi.onLocationChanged(location(latitude, longitude));
        return sabi;
    }

    private static Location location(double latitude, double longitude) {
        // Only latitude and longitude are set; "fused" is just the provider label.
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** Types a message, sends it and lets the 2 s delay pass. */
    private static void send(SabiActivity sabi, String text) {
        ((TextView) sabi.findViewById(R.id.editTextMessage)).setText(text);
        sabi.findViewById(R.id.buttonMessage).performClick();
        // Idling the main looper for 2 s runs the tasks the click scheduled within that window,
        // including the delayed reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void waitForSearchEnd() throws InterruptedException {
        // Completion is detected only through the latest toast's text, so this returns as soon as
        // any search has shown it.
        waitFor(() -> "Search Completed.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void searchFindsTheNearbyBusinessOfTheKeyword() throws Exception {
        SabiActivity sabi = openAdaAt(6.55, 3.36);
        // The (?s) flag lets the dots span newlines, so the greeting line may appear anywhere on
        // the screen.
        assertTrue(screenText(sabi).matches("(?s).*Good (Morning|Afternoon|Evening) Ada\n.*"));
        // The attached-query count is taken before the search, so the later equality shows that
        // every query opened by the widening passes was detached again.
        int queries = GeoQuery.attached();

        ((TextView) sabi.findViewById(R.id.editTextMessage)).setText("plumber");
        sabi.findViewById(R.id.buttonMessage).performClick();
        // The 2 s delay is split as 1.9 s plus 0.1 s, to check that no "Please wait" text is on
        // screen before the full delay has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(screenText(sabi).contains("Please wait"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitForSearchEnd();
        // Every widening pass's query is released.
        assertEquals(queries, GeoQuery.attached());

        // Bola is 5.8 km away, beyond the first 2 km circle; Chidi is near but an electrician.
        String screen = screenText(sabi);
        assertTrue(screen, screen.contains("Businesses Closest to You that Matches Your Search..."));
        assertTrue(screen, screen.contains("Bola Plumbing Works\nplumber, plumbing, pipe repairs"));
        assertFalse(screen, screen.contains("Chidi"));
        assertFalse(screen, screen.contains("Tap Here"));
        // This search should raise the matched keyword's stored usage count to 4.
        waitFor(() -> Long.valueOf(4).equals(FirebaseDatabase.read("Vocabulary/-LZsh0M------------1/usagecount")));
        // A customer's position is not published.
        assertNull(FirebaseDatabase.read("BusinessAvailable/ada_mail_com"));
    }

    @Test
    public void aSearchSentWhileAnotherRunsShowsOnlyItsOwnBusinesses() throws Exception {
        SabiActivity sabi = openAdaAt(6.55, 3.36);
        ((TextView) sabi.findViewById(R.id.editTextMessage)).setText("plumber");
        // The first search is started without idling, so the second message sent next overlaps it;
        // only the second keyword's businesses may show.
        sabi.findViewById(R.id.buttonMessage).performClick();
        send(sabi, "electrician");
        waitForSearchEnd();
        String screen = screenText(sabi);
        assertTrue(screen, screen.contains("Chidi Electricals"));
        assertFalse(screen, screen.contains("Bola"));
    }

    @Test
    public void greetingsUnknownWordsAndShortInputGetTheirAnswers() throws Exception {
        SabiActivity sabi = openAdaAt(6.55, 3.36);
        send(sabi, "hello there");
        assertTrue(screenText(sabi).contains("hello there\n"));
        assertTrue(screenText(sabi).contains("Hello! Which service do you need today?"));

        send(sabi, "I want a xylophone");
        assertTrue(screenText(sabi).contains("Sorry I didn't get that."));

        // A Category caption is no Keyword.
        send(sabi, "Plumbing");
        String screen = screenText(sabi);
        // Only the text after the last "Plumbing" is checked, so an earlier "Sorry" reply cannot
        // satisfy the assertion.
        assertTrue(screen, screen.substring(screen.lastIndexOf("Plumbing")).contains("Sorry I didn't get that."));
        // The row count is saved so the last assertion can show that empty and too-short input add
        // no chat rows and only raise toasts.
        int rows = sabi.<ListView>findViewById(R.id.chatlist).getCount();

        send(sabi, "");
        assertEquals("Please enter a service name", ShadowToast.getTextOfLatestToast());
        // A three-letter word is rejected with its own toast.
        send(sabi, "cat");
        assertEquals("Service name too short", ShadowToast.getTextOfLatestToast());
        assertEquals(rows, sabi.<ListView>findViewById(R.id.chatlist).getCount());
    }

    @Test
    public void searchWithNothingWithinTheMaxRadiusOffersTheList() throws Exception {
        // From Nairobi every seeded business is over 700 km away.
        SabiActivity sabi = openAdaAt(-1.29, 36.82);
        // With no business inside the largest radius, the answer becomes the link to the full
        // category list.
        send(sabi, "plumber");
        waitForSearchEnd();
        String screen = screenText(sabi);
        assertTrue(screen, screen.contains("Tap Here to See List of Available Services In All Categories"));
        assertFalse(screen, screen.contains("Bola"));
    }

    @Test
    public void drawerBadgesFollowTheDatabase() throws Exception {
        SabiActivity sabi = open("ada@mail.com", "Ada Obi", "customer");
        Menu menu = sabi.<NavigationView>findViewById(R.id.nav_view).getMenu();
        TextView requests = (TextView) menu.findItem(R.id.nav_requests).getActionView();
        TextView chat = (TextView) menu.findItem(R.id.nav_chat).getActionView();
        // With no counts stored, the requests badge starts at "0" and the chat item is hidden.
        assertEquals("0", requests.getText().toString());
        assertFalse(menu.findItem(R.id.nav_chat).isVisible());

        Map<String, Object> counts = new HashMap<>();
        counts.put("customerpending", 2L);
        counts.put("customeractive", 1L);
        // The requests badge is expected to be the sum of pending and active, so 2 + 1 gives "3".
        FirebaseDatabase.getInstance().getReference("Users/ada_mail_com").updateChildren(counts);
        Map<String, Object> unseen = new HashMap<>();
        unseen.put("seen", false);
        unseen.put("timestamp", 1L);
        // Two chats marked seen=false should give a chat badge of "2" and make the item visible.
        FirebaseDatabase.getInstance().getReference("Chat/ada_mail_com/bola_mail_com").setValue(unseen);
        FirebaseDatabase.getInstance().getReference("Chat/ada_mail_com/chidi_mail_com").setValue(unseen);
        waitFor(() -> "3".equals(requests.getText().toString()) && "2".equals(chat.getText().toString()));
        assertTrue(menu.findItem(R.id.nav_chat).isVisible());

        // Marking one chat seen lowers the badge to "1"; marking the other hides the item instead
        // of showing "0".
        FirebaseDatabase.getInstance().getReference("Chat/ada_mail_com/bola_mail_com/seen").setValue(true);
        waitFor(() -> "1".equals(chat.getText().toString()));
        FirebaseDatabase.getInstance().getReference("Chat/ada_mail_com/chidi_mail_com/seen").setValue(true);
        waitFor(() -> !menu.findItem(R.id.nav_chat).isVisible());
    }

    @Test
    public void drawerFontAndKeywordSuggestionsComeFromTheLibrary() throws Exception {
        // The first start syncs the keyword library; the second build below reads it.
        open("ada@mail.com", "Ada Obi", "customer");
        // The library is synced on the first start and read on the next.
        SabiActivity sabi = Robolectric.buildActivity(SabiActivity.class).setup().get();
        ListAdapter words = sabi.<MultiAutoCompleteTextView>findViewById(R.id.editTextMessage).getAdapter();
        // Suggestions come in library order: "plumber" first, then "electrician".
        assertEquals(2, words.getCount());
        assertEquals(Arrays.asList("plumber", "electrician"), Arrays.asList(words.getItem(0), words.getItem(1)));

        Menu menu = sabi.<NavigationView>findViewById(R.id.nav_view).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            Spanned title = (Spanned) menu.getItem(i).getTitle();
            // Every drawer title must carry exactly one typeface span.
            assertEquals(1, title.getSpans(0, title.length(), CustomTypefaceSpan.class).length);
        }
    }

    @Test
    public void businessPublishesItsLocationAndSeesItsTasks() throws Exception {
        // The pending total is written before the activity opens, so the tasks badge reads "2" as
        // soon as the drawer is bound.
        FirebaseDatabase.getInstance().getReference("Users/bola_mail_com/totalpending").setValue(2L);
        SabiActivity sabi = open("bola@mail.com", "Bola Plumbing Works", "business");
        Menu menu = sabi.<NavigationView>findViewById(R.id.nav_view).getMenu();
        assertEquals("2", ((TextView) menu.findItem(R.id.nav_tasks).getActionView()).getText().toString());
        // A business account does not see the new-business menu item.
        assertFalse(menu.findItem(R.id.new_business).isVisible());

        sabi.onLocationChanged(location(6.55, 3.36));
        // Unlike a customer, a business writes its position under BusinessAvailable/<user key>/l
        // as a [latitude, longitude] list.
        waitFor(() -> Arrays.asList(6.55, 3.36).equals(FirebaseDatabase.read("BusinessAvailable/bola_mail_com/l")));
    }
}
