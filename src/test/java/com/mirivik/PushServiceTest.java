/*
 * Checks how the app's messaging service turns incoming data payloads into notifications. push
 * builds a payload from a comma-separated field list plus a fixed ticker, title and message, and
 * receive hands that payload to a newly set-up service. The main test walks ROUTES, clears
 * notifications before each route, and compares the target class, CLEAR_TOP flag and string extras
 * of the posted notification's intent with that route's expected values. The other two tests show
 * that a chat push for a chat that is not unseen, and a push without gotopage, post nothing.
 */
package com.mirivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;
import com.mirivik.libraries.FirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

/** The push service: each gotopage posts a notification that opens its screen with its extras. */
public class PushServiceTest extends AppTest {

    // gotopage, the screen it opens, the pushed fields, the extras the screen gets
    private static final String[][] ROUTES = {
            {"viewrequest", "ProjectDetailsActivity", "requestid=r1,usertype=business",
                    "projectid=r1,usertype=business,from_push=true"},
            {"feedback", "UserNotificationActivity", "", "pageview=feedback,from_push=true"},
            {"keywordsuggest", "UserNotificationActivity", "", "pageview=keywordsuggest,from_push=true"},
            {"newpromo", "PromoActivity", "", ""},
            {"newaccount", "BusinessPageActivity", "userid=bola_mail_com,usernames=Bola",
                    "picture=,businessID=bola_mail_com,companyName=Bola,ratings=0,totalServices=0"},
            {"promodetails", "PromoDetailsActivity", "promoId=p1,businessid=b1,businessname=Bola,companyphone=0805,"
                    + "promopicture=x.png,expirydate=2019-05-01,promotitle=Sale,description=Half off,"
                    + "datecreated=2019-04-01,verified=1",
                    "picture=,promoId=p1,businessID=b1,companyName=Bola,companyPhone=0805,ratings=0,totalServices=0,"
                    + "promopicture=x.png,expire=2019-05-01,title=Sale,description=Half off,"
                    + "datecreated=2019-04-01,verified=1,from_push=true"},
            {"invoice", "InvoiceActivity", "", "message=Hello,viewinvoice=true,from_push=true"},
            {"chatmessage", "ChatActivity", "senduserid=ada_mail_com,sendusername=Ada Obi,receiveruserid=bola_mail_com",
                    "user_id=ada_mail_com,user_name=Ada Obi,current_user_id=bola_mail_com"},
            {"push_notify", "WelcomeActivity", "", "welcome=push_notify,nextpage=sabi,content=Hello"},
    };

    /**
     * Parses "a=b,c=d" into a map, splitting each pair at its first '=' only. Empty text, or empty
     * pieces between commas, add no entries.
     */
    private static Map<String, String> pairs(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text.split(",")) {
            if (!pair.isEmpty()) map.put(pair.split("=", 2)[0], pair.split("=", 2)[1]);
        }
        return map;
    }

    /**
     * For example, push("feedback", "") gives {ticker=New, title=Title, message=Hello,
     * gotopage=feedback}. A null gotopage leaves that key out entirely.
     */
    private static Map<String, String> push(String gotopage, String fields) {
        Map<String, String> data = pairs(fields);
        data.put("ticker", "New");
        data.put("title", "Title");
        data.put("message", "Hello");
        if (gotopage != null) data.put("gotopage", gotopage);
        return data;
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    private static void receive(Map<String, String> data) throws Exception {
        // Each call sets up a new service instance. The waitFor afterwards lets asynchronous work
        // the service started, such as a database read, finish before the test checks.
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        waitFor(() -> true);
    }

    @Test
    public void eachPageOpensItsScreenWithItsExtras() throws Exception {
        // Set first because the chat route only posts a notification while the chat is unseen.
        FirebaseDatabase.getInstance().getReference("Chat/bola_mail_com/ada_mail_com/seen").setValue(false);
        for (String[] route : ROUTES) {
            // Cleared before each route so that index 0 is always that route's notification.
            manager().cancelAll();
            receive(push(route[0], route[2]));
            waitFor(() -> notifications().size() == 1);
            Notification notification = notifications().getNotification(0);
            assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
            Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
            // The route name serves as the failure message, so a failing row identifies itself.
            assertEquals(route[0], "com.mirivik." + route[1], intent.getComponent().getClassName());
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            Map<String, String> extras = new HashMap<>();
            if (intent.getExtras() != null) {
                // Every extra is read with getStringExtra, so expected values are compared as
                // strings.
                for (String key : intent.getExtras().keySet()) extras.put(key, intent.getStringExtra(key));
            }
            // An empty expected list, such as newpromo's, means the intent carries no extras at
            // all.
            assertEquals(route[0], pairs(route[3]), extras);
        }
    }

    @Test
    public void chatPushNotifiesOnlyWhileTheChatIsUnseen() throws Exception {
        Map<String, String> chat = push("chatmessage", "senduserid=ada_mail_com,receiveruserid=bola_mail_com");
        // No seen flag is stored here, and the final count shows this push posted nothing either.
        receive(chat);
        FirebaseDatabase.getInstance().getReference("Chat/bola_mail_com/ada_mail_com/seen").setValue(true);
        receive(chat);
        // Neither a missing nor a true seen flag produces a notification. The first test shows
        // that false does.
        assertEquals(0, notifications().size());
    }

    @Test
    public void pushWithoutPagePostsNothing() throws Exception {
        // Without gotopage, the payload still carries a title and message, yet nothing is posted.
        receive(push(null, ""));
        assertEquals(0, notifications().size());
    }
}
