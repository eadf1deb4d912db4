// Stand-in for the geofencing library's transition event read from the service's intent.
package unnamed;

import android.location.Location;

import java.util.List;

public final class FenceEvent {
    public final int errorCode;
    public final int transition;
    public final List<?> fences;
    public final Location triggeringLocation;

    public FenceEvent(int errorCode, int transition, List<?> fences, Location triggeringLocation) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.fences = fences;
        this.triggeringLocation = triggeringLocation;
    }
}
