/*
 * Checks the business dashboard against seeded data. open() makes the seeded business the current
 * user, builds the dashboard with no extras, and waits until its pending count is drawn. Tests
 * then change the user record through set and watch the screen, the next started intent or the
 * database. This shows the dashboard follows live changes to the record, writes the availability
 * switch back, logs out a deactivated account, and detaches its listener once destroyed.
 */
package com.mirivik;

import static com.mirivik.RequestFlowTest.next;
import static com.mirivik.RequestFlowTest.set;
import static com.mirivik.RequestFlowTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.RatingBar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** A business user's dashboard, opened as SabiActivity's drawer opens it (no extras). */
public class DashboardActivityTest extends AppTest {

    static DashboardActivity open() throws Exception {
        RequestFlowTest.be("bola");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The "Pending Customers" text appears only after the user record has been read, so later
        // reads of other fields do not race the load.
        waitFor(() -> screenText(dashboard).contains("Pending Customers"));
        return dashboard;
    }

    @Test
    public void showsTheBusinessAndFollowsItsKeywords() throws Exception {
        set("Users/bola_mail_com/totalpending", 2);
        DashboardActivity dashboard = open();
        String screen = screenText(dashboard);
        for (String shown : new String[]{"Bola Plumbing Works\n", "plumber, plumbing, pipe repairs\n",
                "4 Tasks Completed, 18 Points\n", "2 Pending Customers\n", "No Active Customer\n"}) {
            assertTrue(screen, screen.contains(shown));
        }
        // The seeded 18 points over 4 tasks average to 18 / 4 = 4.5 stars.
        assertEquals(4.5f, ((RatingBar) dashboard.findViewById(R.id.ratingBar)).getRating(), 0);

        set("Users/bola_mail_com/keywords", "plumber, borehole drilling");
        waitFor(() -> text(dashboard, R.id.txtStatusMsg).equals("plumber, borehole drilling"));
        set("Users/bola_mail_com/keywords", "");
        // An empty keywords string shows the profile prompt instead of a blank line.
        waitFor(() -> text(dashboard, R.id.txtStatusMsg).equals("Complete Profile So Customers Can Find You."));
    }

    @Test
    public void linksOpenTheTaskListsAndExplore() throws Exception {
        DashboardActivity dashboard = open();
        List<String> opened = new ArrayList<>();
        for (int link : new int[]{R.id.txtPending, R.id.txtActive, R.id.txtFindService}) {
            dashboard.findViewById(link).performClick();
            // Each click starts exactly one intent. next consumes it, so the following link's
            // intent is not mixed up with it.
            Intent intent = next(dashboard);
            opened.add(intent.getComponent().getShortClassName() + " " + intent.getStringExtra("pageview") + " " + intent.getStringExtra("viewer"));
        }
        // The explore link carries no extras, hence "null null" where the task lists give pageview
        // and viewer.
        assertEquals("[.ProjectListActivity pending business, .ProjectListActivity active business, .ExploreActivity null null]",
                opened.toString());
    }

    @Test
    public void availableSwitchWritesItsField() throws Exception {
        DashboardActivity dashboard = open();
        SwitchCompat available = dashboard.findViewById(R.id.available);
        // The seed marks the business available, so the first click turns the switch off and
        // writes "0".
        assertTrue(available.isChecked());
        available.performClick();
        waitFor(() -> available.getText().toString().equals("I am Unavailable"));
        assertEquals("0", FirebaseDatabase.read("Users/bola_mail_com/available"));
        available.performClick();
        waitFor(() -> available.getText().toString().equals("I am Available"));
        assertEquals("1", FirebaseDatabase.read("Users/bola_mail_com/available"));
    }

    @Test
    public void closedDashboardStopsFollowingTheUser() throws Exception {
        RequestFlowTest.be("bola");
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        waitFor(() -> screenText(dashboard.get()).contains("Pending Customers"));
        dashboard.destroy();
        // Once the dashboard is destroyed, no listener stays on the user's record.
        assertEquals(0, FirebaseDatabase.listening("Users/bola_mail_com"));
    }

    @Test
    public void deactivatedAccountIsLoggedOut() throws Exception {
        DashboardActivity dashboard = open();
        set("Users/bola_mail_com/accountstatus", "0");
        waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() == null);
        Intent login = next(dashboard);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // CLEAR_TASK on the login intent means the back button cannot return to the dashboard.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(dashboard.isFinishing());
        SessionManager session = new SessionManager(RequestFlowTest.app());
        assertFalse(session.isLoggedIn());
        assertNull(session.getUserDetails().get("userid"));
        // Logging out also writes the user's activestatus as "0".
        assertEquals("0", FirebaseDatabase.read("Users/bola_mail_com/activestatus"));
    }
}
