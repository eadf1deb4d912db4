// Stand-in for the geofencing library's call that registers a request's fences.
package unnamed;

import android.app.PendingIntent;

public final class AddFencesCall {
    final FencingRequest request;
    final PendingIntent intent;

    public AddFencesCall(FencingRequest request, PendingIntent intent, int unused) {
        this.request = request;
        this.intent = intent;
    }
}
