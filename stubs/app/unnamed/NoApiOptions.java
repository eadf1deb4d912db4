// Stand-in for the geofencing library's "no options" marker for its client.
package unnamed;

public final class NoApiOptions {
    public static final NoApiOptions INSTANCE = new NoApiOptions();

    private NoApiOptions() {
    }
}
