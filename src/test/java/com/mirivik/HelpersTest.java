/*
 * Calls the app's helper classes directly, with no screens involved. Covered are the local SQLite
 * keyword and chat tables, distance and travel time text, the rating average, SHA-1 hex output,
 * relative time strings, list height sizing and the circular image view. Each test builds its own
 * objects on the Robolectric application context and checks their results against worked values.
 */
package com.mirivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import com.mirivik.helper.DatabaseHandler;
import com.mirivik.helper.DynamicListScroll;
import com.mirivik.helper.GetTimeAgo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The app's public helpers, through their own code. */
public class HelpersTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the caption of every row into one semicolon-terminated string and closes the cursor.
     * An empty result gives "", which tests compare against to mean no rows.
     */
    private static String captions(Cursor cursor) {
        StringBuilder out = new StringBuilder();
        while (cursor.moveToNext()) {
            out.append(cursor.getString(cursor.getColumnIndex("caption"))).append(';');
        }
        cursor.close();
        return out.toString();
    }

    @Test
    public void keywordLibraryMatchesRenamesAndDeletes() {
        DatabaseHandler db = new DatabaseHandler(context);
        db.addKeyword("plumber", "Keyword", "null", "Plumbing");
        db.addKeyword("plumbing", "Category", "null", "null");
        db.addKeyword("electrician", "Keyword", "null", "Electrical");

        // "LUMB" matches both plumber and plumbing, so search is a case-insensitive substring
        // match.
        assertEquals("plumber;plumbing;", captions(db.searchLibrary("LUMB")));
        assertEquals("", captions(db.searchLibrary("carpenter")));
        Cursor row = db.getRecordByName("caption", "plumber");
        assertTrue(row.moveToFirst());
        assertEquals("Plumbing", row.getString(row.getColumnIndex("category")));
        row.close();
        // Only rows of the given record type come back, in insertion order, so the category row is
        // left out.
        assertEquals("plumber;electrician;", captions(db.getAllTableData("Keyword")));

        // Returns 1 because one row's caption changed. The old caption then finds nothing, and the
        // row is reached by its category.
        assertEquals(1, db.updateRecordByField("caption", "pipe fitter", "plumber"));
        assertEquals("", captions(db.getRecordByName("caption", "plumber")));
        assertEquals("pipe fitter;", captions(db.getRecordByName("category", "Plumbing")));

        db.deleteRecordByField("recordtype", "Keyword");
        // Deleting every keyword row leaves just the single category row.
        assertEquals(1, db.getRecordsCount());
        assertEquals("plumbing", db.getAllTableRecords("wordslibrary").get(0).getName());
    }

    @Test
    public void chatTableKeepsTheLatestMessage() {
        DatabaseHandler db = new DatabaseHandler(context);
        db.addChatMessage("ada", "user", "Ikeja", "I need a plumber");
        db.addChatMessage("sabi", "bot", "Ikeja", "Here are plumbers near you");

        // Gives a cursor of one row, the latest message, not the whole table.
        Cursor latest = db.getChatMessage();
        assertTrue(latest.moveToFirst());
        assertEquals(1, latest.getCount());
        assertEquals("Here are plumbers near you", latest.getString(latest.getColumnIndex("message")));
        // created_on is stored as "yyyy-MM-dd HH:mm:ss" text.
        assertTrue(latest.getString(latest.getColumnIndex("created_on")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        latest.close();
        List<com.mirivik.data.FeedItem> all = db.getAllTableRecords("sabichat");
        assertEquals("ada", all.get(0).getName());
        // Row ids start at 1, so the second message has id "2".
        assertEquals("2", all.get(1).getId());

        db.deleteAllRecordsFromTable("sabichat");
        Cursor none = db.getChatMessage();
        // Once the table is emptied, the result is an empty cursor rather than null.
        assertEquals(0, none.getCount());
        none.close();
    }

    @Test
    public void distanceTimeSwitchesFromMinutesToHours() {
        // Both cases move at the same rate: 10.02 km in 23.13 minutes and 111.32 km in 4.28 hours
        // are each about 26 km per hour. The second trip passes one hour, so its unit switches to
        // hours.
        assertEquals("23.13 minutes away, 10.02km", UtilityClass.getDistanceTime(0, 0, 0, 0.09));
        assertEquals("4.28 hours away, 111.32km", UtilityClass.getDistanceTime(0, 0, 0, 1));
    }

    @Test
    public void businessRatingIsTheAverageWithAZeroGuard() {
        RatingBar bar = new RatingBar(context);
        // 18 points over 4 services gives 18 / 4 = 4.5. Zero services gives a rating of 0 instead
        // of dividing by zero.
        UtilityClass.displayBusinessRatings(bar, "18", "4");
        assertEquals(4.5f, bar.getRating(), 0.001);
        UtilityClass.displayBusinessRatings(bar, "7", "0");
        assertEquals(0f, bar.getRating(), 0.001);
    }

    @Test
    public void sha1GivesLowercaseHex() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", UtilityClass.SHA1("abc"));
        // Each byte becomes two lowercase hex digits. 10 is padded to "0a", and -1 is read
        // unsigned as "ff".
        assertEquals("0aff", UtilityClass.byteArrayToString(new byte[]{10, -1}));
        assertNull(UtilityClass.SHA1(null));
    }

    @Test
    public void timesAreShownRelativeToNow() {
        long now = System.currentTimeMillis();
        // The extra 500 ms keeps the age just over five minutes, so it reads "5 minutes ago"
        // rather than "4 minutes ago".
        assertEquals("5 minutes ago", UtilityClass.convertTimestamp(Long.toString(now - 5 * 60000 - 500)).toString());
        assertEquals("just now", GetTimeAgo.getTimeAgo(now - 1000, context));
        assertEquals("a minute ago", GetTimeAgo.getTimeAgo(now - 90000, context));
        // This timestamp is in seconds, not milliseconds, and still gives 12 minutes, so the
        // helper accepts both units.
        assertEquals("12 minutes ago", GetTimeAgo.getTimeAgo((now - 12 * 60000) / 1000, context));
        assertEquals("an hour ago", GetTimeAgo.getTimeAgo(now - 60 * 60000, context));
        // The extra minute keeps the age past three whole hours. 30 hours reads "yesterday", and a
        // time in the future gives null.
        assertEquals("3 hours ago", GetTimeAgo.getTimeAgo(now - 3 * 3600000 - 60000, context));
        assertEquals("yesterday", GetTimeAgo.getTimeAgo(now - 30 * 3600000L, context));
        assertEquals("3 days ago", GetTimeAgo.getTimeAgo(now - 3 * 86400000L - 60000, context));
        assertNull(GetTimeAgo.getTimeAgo(now + 60000, context));
    }

    @Test
    public void listHeightFitsAllItemsAndDividers() {
        ListView list = new ListView(context);
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
        list.setDividerHeight(2);
        DynamicListScroll.getListViewSize(list);
        // With no adapter, the height is left at the set 10.
        assertEquals(10, list.getLayoutParams().height);

        list.setAdapter(new ArrayAdapter<String>(context, 0, new String[]{"a", "b", "c"}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View item = new View(context);
                item.setMinimumHeight(40);
                return item;
            }
        });
        DynamicListScroll.getListViewSize(list);
        // Three items of 40 px plus two dividers of 2 px between them gives 3 × 40 + 2 × 2 = 124.
        assertEquals(124, list.getLayoutParams().height);
        list.getLayoutParams().height = 10;
        DynamicListScroll.getListViewSizeBasedFromChildren(list);
        // The children-based variant reaches the same 124 from a height reset to 10.
        assertEquals(124, list.getLayoutParams().height);
    }

    @Test
    public void networkImageIsCroppedToACircle() {
        CircularNetworkImageView view = new CircularNetworkImageView(context);
        Bitmap wide = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        view.setImageBitmap(wide);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // A 300×200 bitmap is cut to a square on its shorter side, 200×200.
        assertEquals(200, shown.getWidth());
        assertEquals(200, shown.getHeight());

        Drawable before = view.getDrawable();
        view.setImageBitmap(null);
        // A null bitmap leaves the current drawable in place rather than clearing it.
        assertSame(before, view.getDrawable());
    }
}
