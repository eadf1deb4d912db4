// Stand-in for the geofencing library's main-thread executor.
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class MainThreadExecutors {
    public static final Executor MAIN = new Handler(Looper.getMainLooper())::post;

    private MainThreadExecutors() {
    }
}
