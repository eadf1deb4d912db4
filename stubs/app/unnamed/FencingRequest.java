// Stand-in for the geofencing library's request: the fences to add and the initial trigger
// (1: an enter for fences the device is already inside).
package unnamed;

import java.util.ArrayList;

public final class FencingRequest {
    final ArrayList<ParcelableFence> fences;
    final int initialTrigger;

    public FencingRequest(ArrayList<ParcelableFence> fences, int initialTrigger, String tag) {
        this.fences = fences;
        this.initialTrigger = initialTrigger;
    }
}
