/*
 * Robolectric tests that drive the account screens through their real click handlers. Each next
 * screen is built by hand from the intent the one before it started. Sign-in goes through
 * FirebaseAuth and SessionManager as the app itself does. Results are checked in the session,
 * through FirebaseDatabase.read and in BackendServer.outbox. Each asynchronous step is followed by
 * waitFor on a condition before anything is asserted.
 */
package com.mirivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;
import com.mirivik.libraries.FirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import backend.BackendServer;

/** Welcome, sign-in, the drawer's welcome pages, push notices, settings and profile. */
public class AccountTest extends AppTest {

    /**
     * Every SessionManager in these tests is built on the application context, as the activities
     * build theirs.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Signs ada in as LoginActivity leaves her: FirebaseAuth user and session. */
    private void signInAda() {
        // The same credentials the first test types into LoginActivity.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ada@mail.com", "secret");
        // "ada_mail_com" is the userid that the Users/ada_mail_com paths read back later.
        new SessionManager(app).createLoginSession("ada_mail_com", "Ada Obi", "Ada", "", "0", "0", "customer", "08031234567");
    }

    private static Intent next(Activity activity) {
        // Robolectric removes the intent it returns, so a second call gives the next one, or null
        // when nothing else was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Selects a drawer item of a running SabiActivity, as a tap does, and returns the intent it starts. */
    private Intent drawer(int itemId) throws Exception {
        SabiActivity sabi = Robolectric.buildActivity(SabiActivity.class).setup().get();
        waitFor(() -> true);
        NavigationView nav = sabi.findViewById(R.id.nav_view);
        // Calls the navigation listener directly instead of tapping the drawer.
        sabi.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        return next(sabi);
    }

    @Test
    public void firstLaunchWelcomesThenSignInFillsSessionAndOpensSabi() throws Exception {
        // With no extras and no session, WelcomeActivity shows this text only if the session
        // reports a first launch.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(screenText(welcome).contains("Welcome to Sabi."));
        welcome.findViewById(R.id.btn_continue).performClick();
        Intent toLogin = next(welcome);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        type(login, R.id.email, "ada@mail.com");
        type(login, R.id.password, "secret");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // The sign-in completes asynchronously, and LoginActivity finishes once it has started
        // SabiActivity.
        waitFor(login::isFinishing);
        assertEquals(SabiActivity.class.getName(), next(login).getComponent().getClassName());
        HashMap<String, String> user = new SessionManager(app).getUserDetails();
        assertEquals("ada_mail_com", user.get("userid"));
        assertEquals("Ada Obi", user.get("usernames"));
        assertEquals("Ada", user.get("firstname"));
        assertEquals("customer", user.get("accounttype"));
        assertEquals("08031234567", user.get("phonenumber"));

        // The next launch goes straight to SabiActivity.
        Activity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Continue cleared the first-launch flag and sign-in created a session, so the logged-in
        // check forwards at once.
        assertEquals(SabiActivity.class.getName(), next(again).getComponent().getClassName());
    }

    @Test
    public void drawerHowToShowsTheGuideAndContinuesToSabi() throws Exception {
        signInAda();
        // The text checked belongs to the "business" branch, so the drawer's how-to intent carries
        // that welcome value.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, drawer(R.id.nav_howto)).setup().get();
        assertTrue(screenText(welcome).contains("Type the service you need"));
        welcome.findViewById(R.id.btn_continue).performClick();
        assertEquals(SabiActivity.class.getName(), next(welcome).getComponent().getClassName());
    }

    @Test
    public void becomingABusinessChangesTheAccountAndOpensDashboard() throws Exception {
        signInAda();
        // "Hello Ada," comes from the firstnames extra that the drawer adds to the new_business
        // intent.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, drawer(R.id.new_business)).setup().get();
        assertTrue(screenText(welcome).contains("Hello Ada,"));
        welcome.findViewById(R.id.btn_continue).performClick();
        Intent dashboard = next(welcome);
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertTrue(dashboard.hasExtra("new_business"));
        // The remote write completes asynchronously, while the session is updated in callContinue
        // before the dashboard starts.
        waitFor(() -> "business".equals(FirebaseDatabase.read("Users/ada_mail_com/accounttype")));
        assertEquals("business", new SessionManager(app).getUserDetails().get("accounttype"));
    }

    @Test
    public void pushNotifyOpensWelcomeShowingTheContent() throws Exception {
        signInAda();
        Activity notify = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        type(notify, R.id.title, "Holiday");
        type(notify, R.id.message, "Offices close on Friday");
        notify.findViewById(R.id.send_notification).performClick();
        waitFor(() -> !BackendServer.outbox().isEmpty());

        // The payload of the first outbox message is handed to the service as if it had been
        // delivered. The check below reads the notification posted with id 0 and opens its content
        // intent.
        Robolectric.setupService(FirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(BackendServer.outbox().get(0).data));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, open).setup().get();
        assertTrue(screenText(welcome).contains("Offices close on Friday"));
    }

    @Test
    public void editProfileSavesTheSixFields() throws Exception {
        signInAda();
        // Position 0 is "Edit Profile" in SettingsActivity's option order.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ListView) settings.findViewById(R.id.theListView)).performItemClick(null, 0, 0);
        Activity edit = Robolectric.buildActivity(EditProfileActivity.class, next(settings)).setup().get();
        waitFor(() -> screenText(edit).contains("Ada Obi"));
        type(edit, R.id.usernames, "Adaeze Bello");
        type(edit, R.id.phonenumber, "08039999999");
        type(edit, R.id.address, "3 Awolowo Road");
        type(edit, R.id.keywords, "tailor");
        type(edit, R.id.description, "Tailoring");
        type(edit, R.id.incentive, "5% off");
        edit.findViewById(R.id.btn_save).performClick();
        waitFor(() -> "Adaeze".equals(new SessionManager(app).getUserDetails().get("firstname")));
        assertEquals("Adaeze Bello", FirebaseDatabase.read("Users/ada_mail_com/usernames"));
        assertEquals("08039999999", FirebaseDatabase.read("Users/ada_mail_com/phonenumber"));
        assertEquals("3 Awolowo Road", FirebaseDatabase.read("Users/ada_mail_com/address"));
        assertEquals("tailor", FirebaseDatabase.read("Users/ada_mail_com/keywords"));
        assertEquals("Tailoring", FirebaseDatabase.read("Users/ada_mail_com/description"));
        assertEquals("5% off", FirebaseDatabase.read("Users/ada_mail_com/incentive"));
    }

    @Test
    public void logoutClearsTheSessionAndStartsLogin() throws Exception {
        signInAda();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ListView) settings.findViewById(R.id.theListView)).performItemClick(null, 2, 2);
        // Position 2 is "Logout".
        Intent login = next(settings);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // makeRestartActivityTask sets FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TASK.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(new SessionManager(app).getUserDetails().get("userid"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void emptyFieldsAndUnknownUsersAreRefused() throws Exception {
        // Each empty required field is flagged on its own EditText, and no sign-in happens.
        String required = app.getString(R.string.error_field_required);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.password, "secret");
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(required, ((EditText) login.findViewById(R.id.email)).getError());
        type(login, R.id.email, "ada@mail.com");
        type(login, R.id.password, "");
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(required, ((EditText) login.findViewById(R.id.password)).getError());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // Signed in, but without a Users record.
        type(login, R.id.email, "nobody@mail.com");
        // Valid credentials with no matching Users record give the toast, and no screen is
        // started.
        type(login, R.id.password, "secret");
        login.findViewById(R.id.email_sign_in_button).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No account was found for this user.", ShadowToast.getTextOfLatestToast());
        // Null because LoginActivity started no activity for this attempt.
        assertNull(next(login));

        signInAda();
        // Opened without an intent from Settings, so the profile is loaded from the signed-in
        // session.
        Activity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        waitFor(() -> screenText(edit).contains("Ada Obi"));
        type(edit, R.id.usernames, "");
        type(edit, R.id.keywords, "tailor");
        edit.findViewById(R.id.btn_save).performClick();
        assertEquals(required, ((EditText) edit.findViewById(R.id.usernames)).getError());
        // With the name empty, nothing is saved: the name stays as it was, and the typed keywords
        // are not written either.
        waitFor(() -> true);
        assertEquals("Ada Obi", FirebaseDatabase.read("Users/ada_mail_com/usernames"));
        assertEquals("", FirebaseDatabase.read("Users/ada_mail_com/keywords"));
    }
}
