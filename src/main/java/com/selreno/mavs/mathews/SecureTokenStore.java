package com.selreno.mavs.mathews;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the signed-in Supabase session in the app's private SharedPreferences, so a tablet that
 * signed in once can relaunch offline.
 */
final class SecureTokenStore {
    private static final String PREFS = "mavs_supabase_session";
    private static final String KEY_ACCESS = "access_token";
    private static final String KEY_REFRESH = "refresh_token";
    private static final String KEY_EXPIRES_AT = "expires_at";
    private static final String KEY_USER_ID = "user_id";

    private final SharedPreferences prefs;

    SecureTokenStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * expiresAt is in epoch seconds. A null user id keeps the one already saved.
     */
    void save(String accessToken, String refreshToken, long expiresAt, String userId) {
        SharedPreferences.Editor editor = prefs.edit()
                .putString(KEY_ACCESS, accessToken)
                .putString(KEY_REFRESH, refreshToken)
                .putLong(KEY_EXPIRES_AT, expiresAt);
        if (userId != null && !userId.isEmpty()) editor.putString(KEY_USER_ID, userId);
        if (!editor.commit()) throw new IllegalStateException("Unable to save the signed-in session.");
    }

    void saveUserId(String userId) {
        prefs.edit().putString(KEY_USER_ID, userId).commit();
    }

    String accessToken() {
        return prefs.getString(KEY_ACCESS, "");
    }

    String refreshToken() {
        return prefs.getString(KEY_REFRESH, "");
    }

    long expiresAt() {
        return prefs.getLong(KEY_EXPIRES_AT, 0L);
    }

    String userId() {
        return prefs.getString(KEY_USER_ID, "");
    }

    void clear() {
        prefs.edit().clear().commit();
    }
}
