// Stand-in for the geofencing library's fence builder.
package unnamed;

/**
 * Unlike the library's builder, build() here never throws on unset fields.
 */
public final class FenceBuilder {
    public String requestId;
    public int transitionTypes;
    public long expirationDuration;
    public int loiteringDelay;
    private double latitude;
    private double longitude;
    private float radius;

    public FenceBuilder setCircularRegion(double latitude, double longitude, float radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        return this;
    }

    public ParcelableFence build() {
        return new ParcelableFence(requestId, transitionTypes, latitude, longitude, radius, expirationDuration,
                loiteringDelay);
    }
}
