/*
 * Carries a context and a config to the main thread: SyncRunnable posts it to
 * NativeBridge.mainHandler, so applyConfig never runs on the worker.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

// Applies a fetched config on the main thread.
public final class ApplyConfigRunnable implements Runnable {
    private final Context context;
    private final JSONObject config;

    public ApplyConfigRunnable(Context context, JSONObject config) {
        this.context = context;
        this.config = config;
    }

    @Override
    public void run() {
        NativeBridge.applyConfig(context, config);
    }
}
