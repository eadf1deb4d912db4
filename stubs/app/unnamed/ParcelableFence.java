// Stand-in for the geofencing library's fence: a circle with its id and transitions, as the
// service hands it back in a transition intent.
package unnamed;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Marshals its fields as a plain sequence that only this CREATOR reads back, unlike the library's
 * fence, whose parcel uses its own field-tagged format.
 */
public final class ParcelableFence implements Parcelable {
    public final String requestId;
    final int transitionTypes;
    final double latitude;
    final double longitude;
    final float radius;
    final long expirationDuration;
    final int loiteringDelay;

    ParcelableFence(String requestId, int transitionTypes, double latitude, double longitude, float radius,
            long expirationDuration, int loiteringDelay) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
        this.loiteringDelay = loiteringDelay;
    }

    /** Whether location lies within the circle; an unknown location lies outside. */
    boolean contains(Location location) {
        if (location == null) {
            return false;
        }
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= radius;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(requestId);
        out.writeInt(transitionTypes);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeFloat(radius);
        out.writeLong(expirationDuration);
        out.writeInt(loiteringDelay);
    }

    public static final Creator<ParcelableFence> CREATOR = new Creator<ParcelableFence>() {
        @Override
        public ParcelableFence createFromParcel(Parcel in) {
            return new ParcelableFence(in.readString(), in.readInt(), in.readDouble(), in.readDouble(), in.readFloat(),
                    in.readLong(), in.readInt());
        }

        @Override
        public ParcelableFence[] newArray(int size) {
            return new ParcelableFence[size];
        }
    };
}
