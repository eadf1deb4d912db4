// Stand-in for the geofencing library's task: the outcome of one call to the fencing service.
package unnamed;

import java.util.concurrent.Executor;

public final class FenceTask {
    public interface Listener {
        void onComplete(boolean successful);
    }

    private final boolean successful;

    FenceTask(boolean successful) {
        this.successful = successful;
    }

    public FenceTask addListener(Executor executor, Listener listener) {
        executor.execute(() -> listener.onComplete(successful));
        return this;
    }
}
