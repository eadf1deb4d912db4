package unnamed;

// Tells the app's screens that attendance changed, so they reload.
public final class RefreshRunnable implements Runnable {
    @Override
    public void run() {
        BridgeChannel channel = NativeBridge.channel;
        if (channel != null) {
            channel.invokeMethod("refresh", null);
        }
    }
}
