/*
 * Holds the user's cookie id and karma in one lazily created instance, backed by a private
 * SharedPreferences file so both survive restarts. Getters return the in-memory copy and read
 * preferences only while that copy is null. Setters write memory first, then preferences through
 * apply. updateKarma also sends a KARMA_UPDATED local broadcast so listeners like KarmaActivity
 * can reload.
 */
package com.dalvonix.codingconfessional;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

public class User {
    private static String USER_PREFERENCES = "USER_PREFERENCES";
    private static String COOKIE_ID = "COOKIE_ID";

    private static String KARMA_STATUS = "KARMA_STATUS";
    private static String GOOD_KARMA = "GOOD_KARM";
    private static String BAD_KARMA = "BAD_KARMA";
    private static String NEUTRAL_KARMA = "NEUTRAL_KARMA";

    /**
     * Action of the local broadcast sent by updateKarma; receivers must filter on this exact
     * string.
     */
    public static String KARMA_UPDATED = "KARMA_UPDATED";

    /**
     * Created on first use by getInstance and shared by every static method here.
     */
    private static User userInstance = null;

    private String cookieId = null;
    private Karma karma;

    private User() { }

    public static String getCookieId(Context context) {
        User user = User.getInstance();
        // The field stays null when no cookie was ever stored, so preferences are read again on
        // every call in that case.
        if (user.cookieId == null) {
            SharedPreferences preferences = context.getSharedPreferences(User.USER_PREFERENCES, Context.MODE_PRIVATE);
            user.cookieId = preferences.getString(User.COOKIE_ID, null);
        }
        return user.cookieId;
    }

    public static void setCookieId(Context context, String cookie) {
        User user = User.getInstance();
        user.cookieId = cookie;

        SharedPreferences preferences = context.getSharedPreferences(User.USER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(User.COOKIE_ID, cookie);
        // apply writes to disk in the background, but the field set above already serves later
        // reads.
        editor.apply();
    }

    public static void updateKarma(Context context, Karma karma) {
        User user = User.getInstance();
        // The cached karma is replaced before the broadcast, so a receiver calling getKarma sees
        // this value.
        user.karma = karma;

        SharedPreferences preferences = context.getSharedPreferences(User.USER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(KARMA_STATUS, karma.status);
        editor.putLong(GOOD_KARMA, karma.good);
        editor.putLong(BAD_KARMA, karma.bad);
        editor.putLong(NEUTRAL_KARMA, karma.neutral);
        editor.apply();

        Intent intent = new Intent(KARMA_UPDATED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static Karma getKarma(Context context) {
        User user = User.getInstance();

        // Loaded once per process; on a fresh install the defaults give an empty status and zero
        // good, bad and neutral counts.
        if (user.karma == null) {
            SharedPreferences preferences = context.getSharedPreferences(User.USER_PREFERENCES, Context.MODE_PRIVATE);
            user.karma = new Karma(
                preferences.getString(KARMA_STATUS, ""),
                preferences.getLong(GOOD_KARMA, 0),
                preferences.getLong(BAD_KARMA, 0),
                preferences.getLong(NEUTRAL_KARMA, 0)
            );
        }

        return user.karma;
    }

    private static User getInstance() {
        if (userInstance == null) {
            userInstance = new User();
        }
        return userInstance;
    }
}
