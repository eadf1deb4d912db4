// Stand-in for the support library's notification channel helpers.
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class NotificationChannels {
    private NotificationChannels() {
    }

    // Its one caller creates the channel right after; nothing needs preparing first.
    public static void prepare() {
    }

    /** The attendance channel NativeBridge posts to, at high importance. */
    public static NotificationChannel create(String name) {
        return new NotificationChannel("attendance", name, NotificationManager.IMPORTANCE_HIGH);
    }
}
