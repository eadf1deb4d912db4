// Stand-in for the geofencing client and the device's location service behind it, which only a
// device has. It keeps the fences registered per PendingIntent, in-process, and moveDevice() plays
// the device moving: each fence whose inside/outside state changes is sent through its
// PendingIntent with the extras the location service adds.
package unnamed;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FencingClient {
    public static final Object API = new Object();

    private static final Map<PendingIntent, Map<String, ParcelableFence>> registered = new LinkedHashMap<>();
    // Where the device is; null until it first moves.
    private static Location device;

    private final Context context;

    public FencingClient(Context context, Object api, NoApiOptions options, ApiSettings settings) {
        this.context = context.getApplicationContext();
    }

    /** Runs an AddFencesCall or a RemoveFencesCall built by RemoteCallBuilder. */
    public FenceTask execute(int unused, Object call) {
        synchronized (FencingClient.class) {
            if (call instanceof RemoveFencesCall) {
                registered.remove(((RemoveFencesCall) call).intent);
                return new FenceTask(true);
            }
            AddFencesCall add = (AddFencesCall) call;
            // The location service refuses fences to an app without the location grant.
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return new FenceTask(false);
            }
            Map<String, ParcelableFence> fences = registered.computeIfAbsent(add.intent, key -> new LinkedHashMap<>());
            ArrayList<ParcelableFence> inside = new ArrayList<>();
            for (ParcelableFence fence : add.request.fences) {
                fences.put(fence.requestId, fence);
                if (add.request.initialTrigger == 1 && fence.contains(device)) {
                    inside.add(fence);
                }
            }
            send(context, add.intent, 1, inside);
            return new FenceTask(true);
        }
    }

    /** Plays the device moving to location. */
    public static void moveDevice(Context context, Location location) {
        synchronized (FencingClient.class) {
            Location from = device;
            device = location;
            for (Map.Entry<PendingIntent, Map<String, ParcelableFence>> entry : registered.entrySet()) {
                ArrayList<ParcelableFence> entered = new ArrayList<>();
                ArrayList<ParcelableFence> exited = new ArrayList<>();
                for (ParcelableFence fence : entry.getValue().values()) {
                    boolean inside = fence.contains(location);
                    if (inside != fence.contains(from)) {
                        (inside ? entered : exited).add(fence);
                    }
                }
                send(context, entry.getKey(), 1, entered);
                send(context, entry.getKey(), 2, exited);
            }
        }
    }

    // Sends the fences that asked for this transition (1 enter, 2 exit), each as a marshalled parcel.
    private static void send(Context context, PendingIntent intent, int transition, ArrayList<ParcelableFence> fences) {
        ArrayList<byte[]> list = new ArrayList<>();
        for (ParcelableFence fence : fences) {
            if ((fence.transitionTypes & transition) != 0) {
                Parcel parcel = Parcel.obtain();
                fence.writeToParcel(parcel, 0);
                list.add(parcel.marshall());
                parcel.recycle();
            }
        }
        if (list.isEmpty()) {
            return;
        }
        try {
            intent.send(context, 0, new Intent()
                    .putExtra("com.google.android.location.intent.extra.transition", transition)
                    .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                    .putExtra("com.google.android.location.intent.extra.triggering_location", device));
        } catch (PendingIntent.CanceledException ignored) {
            // A cancelled PendingIntent reaches no one.
        }
    }
}
