/*
 * Runs the admin screens inside Robolectric. Before each test, a customer is logged in, one
 * unresolved feedback entry and one suggested keyword are written, and the admin activity is
 * built. Each test then taps an entry in the admin list, starts the screen that tap launches, and
 * checks the result through screen text, dialog buttons, database reads or the push outbox.
 * Database callbacks and network replies arrive on the main looper, so the tests poll with waitFor
 * instead of asserting straight after a click. The admin field is set in openAdmin, and option
 * depends on it.
 */
package com.mirivik;

import static com.mirivik.MessagingTest.login;
import static com.mirivik.MessagingTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import backend.BackendServer;

/** The admin screens: feedback and suggestion lists, notices to every user, the keyword library. */
public class AdminTest extends AppTest {

    /**
     * Built anew before each test. option reads its list and the activities it starts, so several
     * option calls in one test all go through this one instance.
     */
    private AdminActivity admin;

    @Before
    public void openAdmin() throws Exception {
        // The login comes first so the admin activity built below finds a signed-in session. The
        // two writes come before the build so the screens' first reads already contain them.
        login("ada@mail.com", "Ada Obi", "customer");
        // attended is the string "0", so this entry counts as unresolved. The flag test expects
        // its row to offer "Flag As Resolved" and to become "1" once confirmed.
        FirebaseDatabase.getInstance().getReference("UsersFeedback/-Fb1").setValue(Map.of("userid", "bola_mail_com",
                "usernames", "Bola Plumbing Works", "phonenumber", "08051112222", "subject", "Payments",
                "message", "Please add bank transfer.", "attended", "0"));
        FirebaseDatabase.getInstance().getReference("SuggestedKeywords/-Kw1").setValue(Map.of("userid",
                "chidi_mail_com", "usernames", "Chidi Electricals", "phonenumber", "08063334444", "keyword", "inverter"));
        admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
    }

    /** Taps the admin list's option and gives the screen it opens. */
    private Intent option(String text) {
        ListView list = admin.findViewById(R.id.theListView);
        // Clicks every item whose text equals the label, passing the position as the id too. If no
        // item matches, nothing is clicked.
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
        }
        // Gives the oldest started intent not yet consumed, or null if the click started nothing.
        // Two option calls in one test therefore each get their own intent.
        return shadowOf(admin).getNextStartedActivity();
    }

    @Test
    public void feedbacksAndSuggestedKeywordsAreListed() throws Exception {
        // The list fills asynchronously, so the test waits for the message text before it checks
        // the title and the row.
        UserNotificationActivity feedbacks = start(option("View All Feedbacks"), UserNotificationActivity.class);
        waitFor(() -> screenText(feedbacks).contains("Please add bank transfer."));
        assertEquals("User Feedbacks", feedbacks.getTitle().toString());
        // screenText joins shown texts with newlines, so this checks the row's order: sender name,
        // then subject, then the message waited for above.
        assertTrue(screenText(feedbacks).contains("Bola Plumbing Works\nPayments\n"));

        UserNotificationActivity keywords = start(option("View All Suggested Keywords"), UserNotificationActivity.class);
        waitFor(() -> screenText(keywords).contains("Chidi Electricals\nKeyword: inverter\n"));
        assertEquals("Suggested Keywords", keywords.getTitle().toString());
    }

    @Test
    public void flagAsResolvedMarksTheEntryAttended() throws Exception {
        UserNotificationActivity feedbacks = start(option("View All Feedbacks"), UserNotificationActivity.class);
        ListView list = feedbacks.findViewById(R.id.list);
        // Waiting for one laid-out child makes sure the row view exists before its status link is
        // looked up.
        waitFor(() -> list.getChildCount() == 1);
        TextView status = list.getChildAt(0).findViewById(R.id.status);
        assertEquals("Flag As Resolved", status.getText().toString());
        status.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The flag is awaited in the database first, then in the view, because the row hides its
        // link only after the update comes back.
        waitFor(() -> "1".equals(FirebaseDatabase.read("UsersFeedback/-Fb1/attended")));
        waitFor(() -> status.getVisibility() == View.GONE);
        // The message is unchanged, which shows the update touched only the attended field.
        assertEquals("Please add bank transfer.", FirebaseDatabase.read("UsersFeedback/-Fb1/message"));
    }

    @Test
    public void aResolvedRowReusedForAnUnresolvedEntryShowsItsLink() throws Exception {
        // A second unresolved entry, so the list holds two rows and one view can be handed from a
        // resolved row to an unresolved one.
        FirebaseDatabase.getInstance().getReference("UsersFeedback/-Fb2").setValue(Map.of("userid", "chidi_mail_com",
                "usernames", "Chidi Electricals", "subject", "Hours", "message", "Open on Sundays?", "attended", "0"));
        UserNotificationActivity feedbacks = start(option("View All Feedbacks"), UserNotificationActivity.class);
        ListView list = feedbacks.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 2);
        list.getChildAt(0).findViewById(R.id.status).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildAt(0).findViewById(R.id.status).getVisibility() == View.GONE);
        // Passes row 0's view, whose link is now GONE, as the convertView for position 1. The
        // VISIBLE check shows the adapter sets the link's visibility on every bind rather than
        // keeping the recycled state.
        View row = list.getAdapter().getView(1, list.getChildAt(0), list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.status).getVisibility());
    }

    @Test
    public void noticeGoesToEveryUserAndNeedsTitleAndMessage() throws Exception {
        NotificationActivity notice = start(option("Send Notification"), NotificationActivity.class);
        EditText title = notice.findViewById(R.id.title);
        EditText message = notice.findViewById(R.id.message);
        String required = notice.getString(R.string.error_field_required);
        message.setText("We are closed on Monday.");
        // The first click has an empty title, the second an empty message, so each field's
        // required error is checked on its own.
        notice.findViewById(R.id.send_notification).performClick();
        assertEquals(required, title.getError().toString());
        title.setText("Holiday");
        message.setText("");
        notice.findViewById(R.id.send_notification).performClick();
        assertEquals(required, message.getError().toString());
        // Idles the looper once, so any request the refused clicks might have queued would be
        // handled before the outbox is found empty.
        waitFor(() -> true);
        assertTrue(BackendServer.outbox().isEmpty());

        message.setText("We are closed on Monday.");
        notice.findViewById(R.id.send_notification).performClick();
        waitFor(() -> "Notification sent.".equals(ShadowToast.getTextOfLatestToast()));
        Set<String> tokens = new HashSet<>();
        // Every push must carry the same page key, title and message, whatever token it was sent
        // to.
        for (BackendServer.Push push : BackendServer.outbox()) {
            tokens.add(push.token);
            assertEquals("push_notify", push.data.get("gotopage"));
            assertEquals("Holiday", push.data.get("title"));
            assertEquals("We are closed on Monday.", push.data.get("message"));
        }
        // Comparing as a set ignores order and repeats. It requires that all three seeded tokens
        // were reached and that no other token was.
        assertEquals(Set.of("seed-token-ada", "seed-token-bola", "seed-token-chidi"), tokens);
    }

    @Test
    public void keywordActivityAddsALibraryWord() throws Exception {
        KeywordActivity keyword = start(option("Add New Library Word"), KeywordActivity.class);
        Spinner category = keyword.findViewById(R.id.category);
        // A count of 3 means the categories have loaded; position 1 is the first real category, as
        // the next asserts show.
        waitFor(() -> category.getCount() == 3);
        assertEquals(View.GONE, keyword.findViewById(R.id.progress_overlay).getVisibility());
        assertEquals("Plumbing", category.getItemAtPosition(1));
        ((Spinner) keyword.findViewById(R.id.wordtype)).setSelection(1);
        waitFor(() -> category.getVisibility() == View.VISIBLE);
        category.setSelection(1);
        ((EditText) keyword.findViewById(R.id.caption)).setText("pipe fitter");
        // Idles once so the selection and caption changes are handled before the send click reads
        // them.
        waitFor(() -> true);
        keyword.findViewById(R.id.send_feedback).performClick();
        waitFor(() -> FirebaseDatabase.read("Backend/vocabulary") != null);

        // The request is stored under a generated key, so the first (and only) child is taken. Its
        // response field holds the string "null".
        Map<?, ?> posted = (Map<?, ?>) ((Map<?, ?>) FirebaseDatabase.read("Backend/vocabulary")).values().iterator().next();
        assertEquals(Map.of("userid", "ada_mail_com", "usernames", "Ada Obi", "wordtype", "Keyword",
                "caption", "pipe fitter", "category", "Plumbing", "response", "null"), posted);
        Map<?, ?> words = (Map<?, ?>) FirebaseDatabase.read("Vocabulary");
        // The seed holds five words (the refusal test reads 5), so 6 means exactly one word was
        // added.
        assertEquals(6, words.size());
        Map<?, ?> word = null;
        // The new word's key is generated, so it is found by caption.
        for (Object w : words.values()) if ("pipe fitter".equals(((Map<?, ?>) w).get("caption"))) word = (Map<?, ?>) w;
        assertEquals("Keyword", word.get("type"));
        assertEquals("pipe fitter", word.get("captionold"));
        assertEquals("Plumbing", word.get("category"));
        assertEquals("null", word.get("response"));
        assertEquals("1", word.get("action"));
        // usagecount comes back as a Long 0, not a string, unlike the other fields.
        assertEquals(0L, word.get("usagecount"));
        assertEquals("ada_mail_com", word.get("userid"));
        assertEquals("", ((EditText) keyword.findViewById(R.id.caption)).getText().toString());
        // After sending, the caption box is cleared and its suggestions match the six stored
        // words.
        assertEquals(6, ((AutoCompleteTextView) keyword.findViewById(R.id.caption)).getAdapter().getCount());
    }

    @Test
    public void keywordActivityStopsListeningWhenClosed() throws Exception {
        ActivityController<KeywordActivity> keyword = Robolectric.buildActivity(KeywordActivity.class,
                option("Add New Library Word")).setup();
        assertEquals(1, FirebaseDatabase.listening("Vocabulary"));
        // Walks the full lifecycle in order, so the count drops to 0 whichever of these callbacks
        // detaches the Vocabulary listener.
        keyword.pause().stop().destroy();
        assertEquals(0, FirebaseDatabase.listening("Vocabulary"));
    }

    @Test
    public void keywordActivityRefusesMissingFields() throws Exception {
        KeywordActivity keyword = start(option("Add New Library Word"), KeywordActivity.class);
        Spinner wordtype = keyword.findViewById(R.id.wordtype);
        EditText caption = keyword.findViewById(R.id.caption);
        EditText response = keyword.findViewById(R.id.response);
        TextView message = keyword.findViewById(R.id.message);
        String required = keyword.getString(R.string.error_field_required);
        waitFor(() -> ((Spinner) keyword.findViewById(R.id.category)).getCount() == 3);

        keyword.findViewById(R.id.send_feedback).performClick();
        assertEquals("Please select a word type", message.getText().toString());
        // With no word type chosen, only the word type message is set and the caption gets no
        // error, so the checks stop at the first failure.
        assertNull(caption.getError());

        wordtype.setSelection(1); // Keyword, category left on "Select A Category"
        waitFor(() -> true);
        keyword.findViewById(R.id.send_feedback).performClick();
        assertEquals("Please select a category", message.getText().toString());
        // With a type chosen but no category and an empty caption, both faults are reported on one
        // click.
        assertEquals(required, caption.getError().toString());

        // Position 3 selects the greeting type, which shows the response field. The test waits for
        // that before filling only the caption.
        wordtype.setSelection(3); // Greeting without a response
        waitFor(() -> response.getVisibility() == View.VISIBLE);
        caption.setText("good morning");
        keyword.findViewById(R.id.send_feedback).performClick();
        assertEquals(required, response.getError().toString());

        waitFor(() -> true);
        // After every refused click, the vocabulary still has its five seeded words and no request
        // node exists.
        assertEquals(5, ((Map<?, ?>) FirebaseDatabase.read("Vocabulary")).size());
        assertNull(FirebaseDatabase.read("Backend"));
    }

    @Test
    public void libraryWordsShowsAFailedRead() throws Exception {
        // Makes reads of Vocabulary fail, so the screen's error path runs. It must show the error
        // text and still hide its progress overlay.
        FirebaseDatabase.deny("Vocabulary");
        LibraryWordsActivity words = start(option("Manage Library Words"), LibraryWordsActivity.class);
        waitFor(() -> "Permission denied".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, words.findViewById(R.id.progress_overlay).getVisibility());
    }

    @Test
    public void libraryWordsListsTheVocabularyNewestFirst() throws Exception {
        LibraryWordsActivity words = start(option("Manage Library Words"), LibraryWordsActivity.class);
        ListView list = words.findViewById(R.id.list);
        // Both the adapter count and laid-out children are needed, since screenText only sees rows
        // that have been drawn.
        waitFor(() -> list.getCount() == 5 && list.getChildCount() > 0);
        String screen = screenText(words);
        // Each row shows caption, type, category, response and usage count. A stored "null" is
        // shown as is. The newest seeded word, a greeting, comes first.
        assertTrue(screen, screen.startsWith("hello\nType: Greeting\nCategory: null\n"
                + "Response: Hello! Which service do you need today?\nUsed 0 Times\nelectrician\nType: Keyword\n"
                + "Category: Electrical\nResponse: null\nUsed 1 Times\n"));
    }
}
