package unnamed;

import android.content.Context;
import android.util.Pair;

import org.json.JSONObject;

// Fetches /me/app-config, stores it and applies it on the main thread. Without a session or on a
// failed call the stored config stays as it was.
public final class SyncRunnable implements Runnable {
    private final Context context;

    public SyncRunnable(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        Pair<Integer, JSONObject> response = NativeBridge.callApi(context, "GET", "/me/app-config", null);
        JSONObject config = response.second;
        if (response.first != 200 || config == null) {
            return;
        }
        context.getSharedPreferences(NativeBridge.MONITOR_PREFS, Context.MODE_PRIVATE).edit()
                .putString(NativeBridge.PREF_CONFIG, config.toString()).apply();
        NativeBridge.mainHandler.post(new ApplyConfigRunnable(context, config));
    }
}
