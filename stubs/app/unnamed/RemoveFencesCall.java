// Stand-in for the geofencing library's call that removes every fence of a PendingIntent.
package unnamed;

import android.app.PendingIntent;

public final class RemoveFencesCall {
    final PendingIntent intent;

    public RemoveFencesCall(int unused, PendingIntent intent) {
        this.intent = intent;
    }
}
