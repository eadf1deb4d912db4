// Stand-in for the geofencing library's builder of a call to the fencing service.
package unnamed;

public final class RemoteCallBuilder {
    public Object remoteCall;
    public int methodKey;

    public static RemoteCallBuilder create() {
        return new RemoteCallBuilder();
    }

    public Object build() {
        ArgumentChecks.check("execute parameter required", remoteCall != null);
        return remoteCall;
    }
}
