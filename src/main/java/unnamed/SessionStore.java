package unnamed;

import android.content.Context;

// The signed-in employee's API token.
public final class SessionStore {
    private static final String PREF_TOKEN = "token";

    private SessionStore() {
    }

    /** Stores the token; null removes it, which signs the user out. */
    public static void saveToken(Context context, String token) {
        context.getSharedPreferences(NativeBridge.MONITOR_PREFS, Context.MODE_PRIVATE).edit()
                .putString(PREF_TOKEN, token).apply();
    }

    /** The stored token, or null when signed out. */
    public static String getToken(Context context) {
        return context.getSharedPreferences(NativeBridge.MONITOR_PREFS, Context.MODE_PRIVATE).getString(PREF_TOKEN, null);
    }
}
