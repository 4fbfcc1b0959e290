/*
 * Wraps one private preferences file. createLoginSession writes a logged-in flag and eight user
 * fields in one commit, getUserDetails reads those eight back into a map, and updateSessionField
 * can later replace any single string. A single editor is created in the constructor and reused
 * for every write, and each write ends with a synchronous commit.
 */
package com.mirivik;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Keeps the signed-in user's details in SharedPreferences, so every screen can read them without
 * going to Firebase.
 */
public class SessionManager {

    private static final String PREF_NAME = "MirivikSession";
    private static final String IS_LOGIN = "IsLoggedIn";
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";
    // The keys of the user details, as getUserDetails returns them.
    private static final String[] USER_KEYS = {"userid", "usernames", "firstname", "keywords", "ratings",
            "totalservices", "accounttype", "phonenumber"};

    SharedPreferences pref;
    SharedPreferences.Editor editor;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    public void createLoginSession(String userid, String usernames, String firstname, String keywords,
                                   String ratings, String totalservices, String accounttype, String phonenumber) {
        // values must keep the same order as USER_KEYS, because the loop pairs them by index:
        // values[0] is stored under "userid" and values[7] under "phonenumber".
        String[] values = {userid, usernames, firstname, keywords, ratings, totalservices, accounttype, phonenumber};
        editor.putBoolean(IS_LOGIN, true);
        for (int i = 0; i < USER_KEYS.length; i++) {
            editor.putString(USER_KEYS[i], values[i]);
        }
        // commit writes to disk before returning, so a screen started right after login reads the
        // new details.
        editor.commit();
    }

    /**
     * A key never stored reads as null.
     */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        for (String key : USER_KEYS) {
            user.put(key, pref.getString(key, null));
        }
        return user;
    }

    /**
     * Any key can be written here, but getUserDetails returns it only if it is one of the eight in
     * USER_KEYS.
     */
    public void updateSessionField(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGIN, false);
    }

    /**
     * Clears everything stored, the first-launch flag included.
     */
    public void logoutUser() {
        editor.clear();
        editor.commit();
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        editor.commit();
    }

    public boolean isFirstTimeLaunch() {
        // Defaults to true, so a fresh install counts as a first launch, and so does a session
        // after logoutUser has cleared the flag.
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }
}
