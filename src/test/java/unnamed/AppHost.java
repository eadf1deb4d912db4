package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.studionasaq.basmat_nasaq.MainActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

// The host's part around the app, for the tests and the start example: the API stand-in,
// MainActivity launched as Android launches it, calls sent through NativeBridge.channel as the
// app's screens send them, and permission prompts answered as a user.
public abstract class AppHost {
    protected Application app;
    protected ApiServer server;
    protected MainActivity activity;

    protected void launch(JSONObject data) throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ApiServer(data, 0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Signs out, so that no fence or queued work outlives the test, and leaves the device nowhere.
    @After
    public void signOutAndStop() throws Exception {
        if (server != null) {
            send("clearSession");
            settle();
            FencingClient.moveDevice(app, null);
            server.stop();
        }
    }

    /** A call from the screens, with its arguments as name, value pairs. */
    protected MethodResult send(String method, Object... arguments) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < arguments.length; i += 2) {
            map.put((String) arguments[i], arguments[i + 1]);
        }
        MethodResult result = new MethodResult();
        NativeBridge.channel.send(new MethodCall(method, map), result);
        settle();
        return result;
    }

    /** Lets queued work finish: the main thread, the worker, then what the worker posted back. */
    protected void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        NativeBridge.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the last permission prompt as a user who grants or refuses it; returns its request code. */
    protected int answerPrompt(boolean grant) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // Android answers a prompt as the result of the activity it started for it.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
        settle();
        return request.requestCode;
    }
}
