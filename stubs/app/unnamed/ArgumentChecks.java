// Stand-in for the geofencing library's argument checks.
package unnamed;

public final class ArgumentChecks {
    private ArgumentChecks() {
    }

    public static void check(String message, boolean ok) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }
}
