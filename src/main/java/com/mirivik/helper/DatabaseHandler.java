package com.mirivik.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mirivik.data.FeedItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Opens the "SABIAI" database, which holds the wordslibrary and sabichat tables. Each method below
 * gets its database handle from this helper.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
 
    // Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "SABIAI";
    // Table Names
    private static final String TABLE_WORDS_LIBRARY="wordslibrary";
    private static final String TABLE_SABICHAT="sabichat";
    
    // Common column names
    private static final String KEY_ID = "id";  
    private static final String KEY_CREATED_ON = "created_on";
    /**
     * "recordtype" is a column in both tables.
     */
    private static final String KEY_TYPE = "recordtype";   
    
    // Library Table - column names
    private static final String KEY_CAPTION = "caption";
    private static final String KEY_RESPONSE = "response";
    private static final String KEY_CATEGORY = "category";
    
    
    
    // sabichat Table - column names
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_USERID = "userid";
           
   
 // create table sql query
    private static final String CREATE_TABLE_WORDS = "CREATE TABLE "
            + TABLE_WORDS_LIBRARY + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_CAPTION
            + " TEXT," + KEY_TYPE + " TEXT," + KEY_RESPONSE + " TEXT,"+ KEY_CATEGORY +" TEXT"+" )";
    /**
     * created_on is declared DATETIME, but getDateTime fills it with text in yyyy-MM-dd HH:mm:ss
     * form.
     */
    private static final String CREATE_SABI_CHAT = "CREATE TABLE "
            + TABLE_SABICHAT + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_USERID
            + " TEXT," + KEY_TYPE + " TEXT," + KEY_LOCATION + " TEXT," + KEY_MESSAGE + " TEXT," + KEY_CREATED_ON + " DATETIME" +")";
    
    
 
    /**
     * The name and version passed here decide whether onCreate or onUpgrade runs. A null factory
     * means the default cursor is used.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    /**
     * Runs only when the database file does not exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
 
        // creating required tables
        db.execSQL(CREATE_TABLE_WORDS);
        db.execSQL(CREATE_SABI_CHAT);
        
    }
 
    /**
     * Any rise of DATABASE_VERSION drops both tables and recreates them empty, so every stored
     * keyword and chat message is discarded.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
 
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WORDS_LIBRARY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SABICHAT);

 
        // create new tables
        onCreate(db);
    }
 

   // ------------------------ "library table" methods ----------------//

    /*
     * Creating library keywords
     */
    public void addKeyword(String caption, String recordtype, String response,String category) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_CAPTION, caption);     
        values.put(KEY_TYPE, recordtype);
        values.put(KEY_RESPONSE, response);
        values.put(KEY_CATEGORY, category);
        
 
        // insert row
        db.insert(TABLE_WORDS_LIBRARY, null, values);
        // The next getWritableDatabase call on this helper reopens the database.
        db.close(); // Closing database connection
    }

    /*
     * Creating a chat message stamped with the current date and time
     */
    public void addChatMessage(String userid, String recordtype, String location, String message) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_USERID, userid);
        values.put(KEY_TYPE, recordtype);
        values.put(KEY_LOCATION, location);
        values.put(KEY_MESSAGE, message);
        // The time is set here, not by a column default.
        values.put(KEY_CREATED_ON, getDateTime());

        // insert row
        db.insert(TABLE_SABICHAT, null, values);
        db.close(); // Closing database connection
    }

    /*
     * Reading all rows of a table, using the first two columns as id and name
     */
    public List<FeedItem> getAllTableRecords(String tableName) {
        List<FeedItem> records = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + tableName;

        // Column 0 is id for both tables. Column 1 is caption for wordslibrary and userid for
        // sabichat, following the CREATE statements. An empty table gives an empty list, never
        // null.
        Cursor cursor = this.getWritableDatabase().rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                FeedItem item = new FeedItem();
                item.setId(cursor.getString(0));
                item.setName(cursor.getString(1));
                records.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return records;
    }

    /*
     * Searching library captions containing the keyword
     */
    public Cursor searchLibrary(String keyword) {
        // The % signs go inside the bound argument, so "cat" matches any caption containing "cat".
        // A % or _ inside the keyword also acts as a wildcard. The returned cursor stays open for
        // the caller.
        return this.getWritableDatabase()
                .rawQuery("SELECT  * FROM " + TABLE_WORDS_LIBRARY + " WHERE " + KEY_CAPTION + " LIKE ? ",
                new String[]{String.valueOf("%" + keyword + "%")});
    }

    /*
     * Reading library rows of a record type
     */
    public Cursor getAllTableData(String recordtype) {
        return this.getWritableDatabase()
                .rawQuery("SELECT  * FROM " + TABLE_WORDS_LIBRARY + " WHERE " + KEY_TYPE + " = ?", new String[]{String.valueOf(recordtype)});
    }

    /*
     * Reading the latest chat message
     */
    public Cursor getChatMessage() {
        // The row with the highest id is taken as the latest. The cursor holds zero or one row.
        return this.getWritableDatabase().rawQuery("SELECT  * FROM " + TABLE_SABICHAT + " ORDER  BY " + KEY_ID + " DESC LIMIT 1", null);
    }

    /*
     * Reading library rows where the given field matches the value
     */
    public Cursor getRecordByName(String field, String value) {
        // field is pasted into the SQL as a column name, so it must be a wordslibrary column. Only
        // value is bound.
        String selectQuery = "SELECT  * FROM " + TABLE_WORDS_LIBRARY + " WHERE " + field + " =  ?";
        return this.getWritableDatabase().rawQuery(selectQuery, new String[]{String.valueOf(value)});
    }

    /*
     * Updating a library field, matching rows on the old value of the same field
     */
    public int updateRecordByField(String field, String newValue, String oldValue) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(field, newValue);

        // updating rows
        return db.update(TABLE_WORDS_LIBRARY, values, field + " = ?", new String[]{String.valueOf(oldValue)});
    }

    /*
     * Deleting library rows where the given field matches the value
     */
    public void deleteRecordByField(String field, String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_WORDS_LIBRARY, field + " = ?", new String[]{String.valueOf(value)});
        db.close();
    }

    /*
     * Counting library rows
     */
    public int getRecordsCount() {
        // queryNumEntries returns a long, which the cast narrows to int.
        return (int) DatabaseUtils.queryNumEntries(this.getReadableDatabase(), TABLE_WORDS_LIBRARY);
    }

    /*
     * Deleting every row of a table
     */
    public void deleteAllRecordsFromTable(String tableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        // tableName is pasted into the SQL, so it must name an existing table. The rows go but the
        // table stays.
        db.execSQL(" DELETE FROM " + tableName);
        db.close();
    }

    /*
     * Current date and time in the stored format
     */
    private String getDateTime() {
        // Device local time on a 24-hour clock, so 9:05:03 PM is stored as 21:05:03.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date = new Date();
        return dateFormat.format(date);
    }

    // closing database
    public void closeDB() {
        // getReadableDatabase opens the database if it is closed, so this may open it only to
        // close it.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }
    
}
