package unnamed;

import android.util.Log;

// Logs a failed geofence registration; there is nothing else to do about it here.
public final class FenceTaskListener implements FenceTask.Listener {
    @Override
    public void onComplete(boolean successful) {
        if (!successful) {
            Log.w("BasmatNative", "adding geofences failed");
        }
    }
}
