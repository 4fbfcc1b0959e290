/*
 * Drives two messaging flows end to end in Robolectric: a chat message one signed-in user sends
 * and the other opens from the chat list, and feedback sent from the main drawer. Each test signs
 * in with login, builds activities from intents that start checks, clicks views, waits for
 * BackendServer's outbox to fill, and reads the written records back through
 * FirebaseDatabase.read. The chat test signs in a second user partway through, so the later
 * session replaces the first before the chat list is built.
 */
package com.mirivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.BackendServer;

/** Chat between two users and feedback to the admins. */
public class MessagingTest extends AppTest {

    static void login(String email, String name, String accounttype) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret");
        new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession(
                email.replaceAll("[^a-z0-9]", "_"), name, name.split(" ")[0], "", "0", "0", accounttype, "0800");
    }

    static <T extends Activity> T start(Intent intent, Class<T> cls) {
        // Fails early if the intent targets a different activity than the test expects.
        // getComponent must be non-null, so only explicit intents work here.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so its views exist and can be
        // clicked.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static Map<?, ?> map(String path) {
        // Unchecked cast. Callers pass only paths whose value is a map of child keys.
        return (Map<?, ?>) FirebaseDatabase.read(path);
    }

    @Test
    public void chatReachesTheOtherUserWhoOpensItFromTheChatList() throws Exception {
        login("ada@mail.com", "Ada Obi", "customer");
        // as ChatMessagesActivity puts them
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("user_id", "bola_mail_com").putExtra("user_name", "Bola Plumbing Works")
                .putExtra("current_user_id", "ada_mail_com");
        ChatActivity chat = start(intent, ChatActivity.class);
        chat.findViewById(R.id.buttonMessage).performClick();
        // An empty message produces only a toast, and nothing is written under messages.
        assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast());
        assertEquals(null, FirebaseDatabase.read("messages"));
        ((EditText) chat.findViewById(R.id.editTextMessage)).setText("Can you fix a leak today?");
        chat.findViewById(R.id.buttonMessage).performClick();
        // Sending completes asynchronously, so the test polls until exactly one push is queued.
        waitFor(() -> BackendServer.outbox().size() == 1);

        BackendServer.Push push = BackendServer.outbox().get(0);
        assertEquals("seed-token-bola", push.token);
        assertEquals("chatmessage", push.data.get("gotopage"));
        assertEquals("ada_mail_com", push.data.get("senduserid"));
        assertEquals("bola_mail_com", push.data.get("receiveruserid"));
        // The message is stored under both orderings of the two ids, so each side finds it under
        // its own id first. Each path holds a single pushed child, and the test takes its only
        // value.
        for (String path : new String[]{"messages/ada_mail_com/bola_mail_com", "messages/bola_mail_com/ada_mail_com"}) {
            Map<?, ?> message = (Map<?, ?>) map(path).values().iterator().next();
            assertEquals("Can you fix a leak today?", message.get("message"));
            assertEquals("ada_mail_com", message.get("from"));
        }
        // The receiver's chat entry starts as unseen and carries the sender's name, which the
        // receiver's chat list then shows.
        assertEquals(false, FirebaseDatabase.read("Chat/bola_mail_com/ada_mail_com/seen"));
        assertEquals("Ada Obi", FirebaseDatabase.read("Chat/bola_mail_com/ada_mail_com/usernames"));

        // This replaces Ada's session, so the chat list below loads Bola's conversations.
        login("bola@mail.com", "Bola Plumbing Works", "business");
        ChatMessagesActivity list = Robolectric.buildActivity(ChatMessagesActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.theListView);
        // The list's adapter fills asynchronously.
        waitFor(() -> rows.getAdapter().getCount() == 1);
        assertTrue(screenText(list).contains("Ada Obi"));
        rows.performItemClick(null, 0, 0);
        // The click only records the started intent; the test then builds that ChatActivity
        // itself.
        ChatActivity reply = start(shadowOf(list).getNextStartedActivity(), ChatActivity.class);
        assertEquals("Ada Obi", reply.getTitle().toString());
        waitFor(() -> screenText(reply).contains("Can you fix a leak today?"));
        // Opening the chat flips the flag the sender wrote as false.
        assertEquals(true, FirebaseDatabase.read("Chat/bola_mail_com/ada_mail_com/seen"));
    }

    @Test
    public void feedbackFromTheDrawerReachesTheAdmin() throws Exception {
        login("bola@mail.com", "Bola Plumbing Works", "business");
        SabiActivity sabi = Robolectric.buildActivity(SabiActivity.class).setup().get();
        ((NavigationView) sabi.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        FeedbackActivity feedback = start(shadowOf(sabi).getNextStartedActivity(), FeedbackActivity.class);
        EditText message = feedback.findViewById(R.id.message);
        ((EditText) feedback.findViewById(R.id.subject)).setText("Payments");
        feedback.findViewById(R.id.send_feedback).performClick();
        // With the subject filled in and the message empty, the error appears on the message
        // field.
        assertEquals(feedback.getString(R.string.error_field_required), message.getError().toString());
        message.setText("Please add bank transfer.");
        feedback.findViewById(R.id.send_feedback).performClick();
        waitFor(() -> BackendServer.outbox().size() == 1);

        BackendServer.Push push = BackendServer.outbox().get(0);
        // Feedback is pushed to Ada's seeded token, not to the sender's.
        assertEquals("seed-token-ada", push.token);
        assertEquals("feedback", push.data.get("gotopage"));
        Map<?, ?> sent = (Map<?, ?>) map("UsersFeedback").values().iterator().next();
        assertEquals("bola_mail_com", sent.get("userid"));
        assertEquals("Bola Plumbing Works", sent.get("usernames"));
        assertEquals("Payments", sent.get("subject"));
        assertEquals("Please add bank transfer.", sent.get("message"));
        // attended is stored as the string "0".
        assertEquals("0", sent.get("attended"));
        // A successful send finishes the activity.
        assertTrue(feedback.isFinishing());
    }
}
