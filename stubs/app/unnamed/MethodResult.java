// Stand-in for the method channel library's reply to a call: it keeps the answer that the app's
// screens would receive.
package unnamed;

public final class MethodResult {
    public boolean answered;
    public boolean notImplemented;
    public Object value;

    public void success(Object value) {
        answered = true;
        this.value = value;
    }

    public void notImplemented() {
        answered = true;
        notImplemented = true;
    }
}
