// Stand-in for the method channel library. The app's screens on its far side are not in this
// repository: send() is their entry into the app, and invokeMethod() keeps, in order, what they
// would receive.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class BridgeChannel {
    public interface Handler {
        void onMethodCall(MethodCall call, MethodResult result);
    }

    private final Handler handler;
    public final List<MethodCall> invoked = new ArrayList<>();

    public BridgeChannel(Handler handler) {
        this.handler = handler;
    }

    /** A call from the screens, answered through result. */
    public void send(MethodCall call, MethodResult result) {
        handler.onMethodCall(call, result);
    }

    public void invokeMethod(String method, Object arguments) {
        invoked.add(new MethodCall(method, arguments));
    }
}
