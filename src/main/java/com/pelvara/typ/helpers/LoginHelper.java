package com.pelvara.typ.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.pelvara.typ.ApplicationLoader;
import com.pelvara.typ.api.User;

/**
 * Keeps the signed-in member across restarts: the User is stored as JSON in the app's preferences().
 */
public class LoginHelper {
    private static final String PREFERENCES = "login";
    private static final String KEY_USER = "user";
    private static LoginHelper loginHelper;
    private final Gson gson = new Gson();

    public static LoginHelper getInstance() {
        // The instance is created on first use and lives for the whole process.
        if (loginHelper == null) {
            loginHelper = new LoginHelper();
        }
        return loginHelper;
    }

    /**
     * The stored member, or an empty User (memberId 0) when nobody is signed in.
     */
    public User getUserData() {
        String json = preferences().getString(KEY_USER, null);
        // When nobody is signed in, no key is stored and an empty User is returned instead of
        // null.
        return json == null ? new User() : gson.fromJson(json, User.class);
    }

    public void setUserData(User user) {
        // apply() writes to disk in the background, but the next read in this process already sees
        // the new value.
        preferences().edit().putString(KEY_USER, gson.toJson(user)).apply();
    }

    public boolean isLoggedIn() {
        // Signed in means the key is present. clearUserData removes it.
        return preferences().contains(KEY_USER);
    }

    private SharedPreferences preferences() {
        // Android caches the preferences per name, so looking them up on each call reuses one
        // instance.
        return ApplicationLoader.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void clearUserData() {
        preferences().edit().remove(KEY_USER).apply();
    }
}
