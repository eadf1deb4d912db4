/*
 * Serves method-channel calls from the app's UI layer and runs the background attendance logic
 * behind them, keeping its state in one SharedPreferences file plus the token held by
 * SessionStore. The enableMonitoring flow is split between handleMethodCall and
 * resumeMonitoringEnable, with pendingResult carrying the caller's result across permission
 * prompts. applyConfig replaces the branch geofences and the shift-start alarms from an app-config
 * JSON object. Geofence broadcasts reach onGeofenceEvent, which reports exits and returns through
 * callApi and turns the server's answers into notices. Each notice id doubles as the notification
 * id and the alarm PendingIntent's request code, through its hashCode, so cancelNotice can
 * withdraw both.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.studionasaq.basmat.R;
import com.studionasaq.basmat_nasaq.GeofenceReceiver;
import com.studionasaq.basmat_nasaq.MainActivity;
import com.studionasaq.basmat_nasaq.NoticeReceiver;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Native side of the app's method channel: session storage, geofence
// monitoring, shift-start notices and attendance updates from geofence
// exit/return events.
public final class NativeBridge {
    public static BridgeChannel channel;

    // Activity used for permission prompts.
    public static MainActivity activity;

    // At most one permission flow can be pending, and the answer is late, so
    // the result is retained here until the user decides.
    public static MethodResult pendingResult;

    /**
     * One worker thread, so SyncRunnable tasks queued by setSession, refreshConfig and setLang run
     * one at a time in the order they were queued.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Used to post RefreshRunnable and ApplyConfigRunnable onto the main looper from whatever
     * thread onGeofenceEvent or showNotice runs on.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One file holds apiBase, lang, the stored config, the shift notice ids, the askedLocation
     * flag and the per-date arrival.<work_date> flags.
     */
    static final String MONITOR_PREFS = "basmat";
    static final String PREF_CONFIG = "config"; // raw /me/app-config JSON
    /**
     * Kept so cancelShiftNotices can cancel the alarms of an earlier config without re-reading
     * that config's schedule.
     */
    private static final String PREF_IDS = "shiftIds"; // scheduled shift notice ids
    /**
     * Alarm intents differ only by data URI and request code, because PendingIntent matching
     * ignores extras; this action is shared by all of them.
     */
    private static final String NOTICE_ACTION = "com.studionasaq.basmat.NOTIFY";
    private static final String GEOFENCE_ACTION = "com.studionasaq.basmat.GEOFENCE";

    // Set once the monitoring flow has asked for location; separates the
    // 'denied' state from 'unknown'.
    private static final String PREF_ASKED_LOCATION = "askedLocation";
    /**
     * Returned only after PREF_ASKED_LOCATION has been set and fine location is still not granted.
     */
    private static final String STATE_DENIED = "denied";

    /**
     * Channel id created in showNotice on Android 8 and later; every notice posts to it.
     */
    private static final String NOTICE_CHANNEL = "attendance";

    // Arabic is the default and the fallback; only "en" selects English.
    private static final String LANG_ENGLISH = "en";

    /**
     * Values of the "status" field in server answers, matched in onGeofenceEvent: the first three
     * come from exit-detected, cleared from returned.
     */
    private static final String STATUS_DISABLED = "disabled";
    private static final String STATUS_PENDING = "pending";
    private static final String STATUS_CHECKED_OUT = "checked_out";
    private static final String STATUS_CLEARED = "cleared";

    // ------------------------------------------------------------------
    // Notification copy, Arabic and English
    // ------------------------------------------------------------------

    private static final Map<String, String> copy = new LinkedHashMap<>();
    /**
     * Same keys as the Arabic map; a key missing here does not fall back to Arabic but to the key
     * text itself, through localizedString.
     */
    private static final Map<String, String> copyEn = new LinkedHashMap<>();

    static {
        // arrival / shift reminder
        copy.put("shiftTitle", "\u062d\u0627\u0646 \u0645\u0648\u0639\u062f \u062f\u0648\u0627\u0645\u0643");
        // Braced placeholders are filled by String.replace at the call sites: {time} in shiftBody
        // and autoBody, {due} in leftPending, {branch} in arriveTitle.
        copy.put("shiftBody",
                "\u064a\u0628\u062f\u0623 \u062f\u0648\u0627\u0645\u0643 \u0627\u0644\u0633\u0627\u0639\u0629 {time} \u0648\u0644\u0645 \u062a\u0633\u062c\u0651\u0644 \u062d\u0636\u0648\u0631\u0643 \u0628\u0639\u062f. \u0633\u062c\u0651\u0644 \u0628\u0635\u0645\u0629 \u0627\u0644\u062d\u0636\u0648\u0631.");
        copy.put("arriveTitle", "\u0648\u0635\u0644\u062a \u0625\u0644\u0649 {branch}");
        copy.put("arriveBody",
                "\u0644\u0627 \u062a\u0646\u0633\u064e \u062a\u0633\u062c\u064a\u0644 \u0628\u0635\u0645\u0629 \u0627\u0644\u062d\u0636\u0648\u0631.");
        // left-the-branch nudge
        copy.put("leftTitle",
                "\u063a\u0627\u062f\u0631\u062a \u0627\u0644\u0641\u0631\u0639 \u0648\u0644\u0645 \u062a\u0633\u062c\u0651\u0644 \u062e\u0631\u0648\u062c\u0643");
        copy.put("leftPending",
                "\u0633\u064a\u064f\u0633\u062c\u064e\u0651\u0644 \u062e\u0631\u0648\u062c\u0643 \u062a\u0644\u0642\u0627\u0626\u064a\u0627\u064b \u0627\u0644\u0633\u0627\u0639\u0629 {due} \u0625\u0646 \u0644\u0645 \u062a\u0639\u062f \u0625\u0644\u0649 \u0627\u0644\u0641\u0631\u0639.");
        copy.put("leftManual",
                "\u0627\u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0648\u0633\u062c\u0651\u0644 \u0628\u0635\u0645\u0629 \u0627\u0644\u0627\u0646\u0635\u0631\u0627\u0641.");
        // automatic exit outcomes
        copy.put("autoTitle",
                "\u062a\u0645 \u062a\u0633\u062c\u064a\u0644 \u062e\u0631\u0648\u062c\u0643 \u062a\u0644\u0642\u0627\u0626\u064a\u0627\u064b");
        copy.put("autoBody",
                "\u0633\u064f\u062c\u0651\u0644 \u062e\u0631\u0648\u062c\u0643 \u0628\u0648\u0642\u062a \u0645\u063a\u0627\u062f\u0631\u062a\u0643 \u0644\u0644\u0641\u0631\u0639 \u0627\u0644\u0633\u0627\u0639\u0629 {time}.");
        // you returned in time
        copy.put("backTitle", "\u0639\u062f\u062a \u0625\u0644\u0649 \u0627\u0644\u0641\u0631\u0639");
        copy.put("backBody",
                "\u0623\u064f\u0644\u063a\u064a \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062e\u0631\u0648\u062c \u0627\u0644\u062a\u0644\u0642\u0627\u0626\u064a.");

        copyEn.put("shiftTitle", "Your shift has started");
        copyEn.put("shiftBody", "Your shift starts at {time} and you haven\u2019t checked in yet. Check in now.");
        copyEn.put("arriveTitle", "You\u2019ve arrived at {branch}");
        copyEn.put("arriveBody", "Don\u2019t forget to check in.");
        copyEn.put("leftTitle", "You left the branch without checking out");
        copyEn.put("leftPending", "You\u2019ll be checked out automatically at {due} unless you return.");
        copyEn.put("leftManual", "Open the app and check out.");
        copyEn.put("autoTitle", "You were checked out automatically");
        copyEn.put("autoBody", "Your check-out was recorded at the time you left the branch, {time}.");
        copyEn.put("backTitle", "You\u2019re back at the branch");
        copyEn.put("backBody", "The automatic check-out was cancelled.");
    }

    /**
     * Defaults to "ar" when no language was ever stored; the null branch keeps every caller from
     * receiving null, and callers treat any value other than "en" as Arabic.
     */
    public static String getLang(Context context) {
        String lang = context.getSharedPreferences(MONITOR_PREFS, Context.MODE_PRIVATE).getString("lang", "ar");
        if (lang == null) {
            return "ar";
        }
        return lang;
    }

    /**
     * Picks the map by getLang on every call, so a setLang change applies to the next notice; an
     * unknown key comes back unchanged, e.g. "foo" yields "foo".
     */
    public static String localizedString(Context context, String key) {
        Map<String, String> map = getLang(context).equals(LANG_ENGLISH) ? copyEn : copy;
        String value = map.get(key);
        if (value == null) {
            return key;
        }
        return value;
    }

    // ------------------------------------------------------------------
    // Method channel
    // ------------------------------------------------------------------

    public static void handleMethodCall(Context context, MethodCall call, MethodResult result) {
        // Each branch settles result once before returning, except enableMonitoring when a prompt
        // is shown, which leaves it in pendingResult; unknown method names reach notImplemented.
        String method = call.method;
        switch (method) {
            // Only arguments that are present overwrite stored values, so a call without a token
            // keeps the previous token, and the same holds for apiBase and lang.
            case "setSession": {
                String token = call.argument("token");
                if (token != null) {
                    SessionStore.saveToken(context, token);
                }
                SharedPreferences.Editor editor = context.getSharedPreferences(MONITOR_PREFS, Context.MODE_PRIVATE).edit();
                String apiBase = call.argument("apiBase");
                if (apiBase != null) {
                    editor.putString("apiBase", apiBase);
                }
                String lang = call.argument("lang");
                if (lang != null) {
                    editor.putString("lang", lang);
                }
                editor.apply();
                // apply() updates the in-memory preferences at once, so the queued sync already
                // sees the new apiBase and lang; the caller is answered before that sync finishes.
                executor.execute(new SyncRunnable(context));
                result.success(null);
                return;
            }
            // Drops the token and stored config and withdraws fences and shift alarms; apiBase,
            // lang and arrival flags stay stored.
            case "clearSession":
                clearSession(context);
                result.success(null);
                return;
            case "getToken":
                result.success(SessionStore.getToken(context));
                return;
            case "refreshConfig":
                executor.execute(new SyncRunnable(context));
                result.success(null);
                return;
            case "setLang": {
                String lang = call.argument("lang");
                if (lang != null) {
                    context.getSharedPreferences(MONITOR_PREFS, Context.MODE_PRIVATE).edit().putString("lang", lang).apply();
                }
                // The sync is queued even when no lang argument was given.
                executor.execute(new SyncRunnable(context));
                result.success(null);
                return;
            }
            // Asks for notification and location permissions; background
            // location follows in resumeMonitoringEnable().
            case "enableMonitoring": {
                // Without a live activity no prompt can be shown, so the current status is
                // reported instead.
                MainActivity act = activity;
                if (act == null) {
                    result.success(monitoringStatus(context));
                    return;
                }
                // A retry must not leak the previous waiter: whoever actually
                // receives the answer has to be the only caller left to settle.
                MethodResult previous = pendingResult;
                if (previous != null) {
                    previous.success(monitoringStatus(context));
                }
                pendingResult = result;
                ArrayList<String> needed = new ArrayList<>();
                // Notification permission is a runtime grant only from Android 13; below that it
                // is not requested here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    needed.add(Manifest.permission.POST_NOTIFICATIONS);
                }
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Coarse is requested together with fine, since on Android 12 and later the
                    // system expects both in the same request before it offers precise location.
                    needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    needed.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
                // Recorded even when every permission is already granted.
                context.getSharedPreferences(MONITOR_PREFS, Context.MODE_PRIVATE).edit()
                        .putBoolean(PREF_ASKED_LOCATION, true).apply();
                // When a prompt is shown the method returns with result still pending; it is
                // settled later through resumeMonitoringEnable or a later retry.
                if (!needed.isEmpty()) {
                    ActivityCompat.requestPermissions(act, needed.toArray(new String[0]), 7101);
                    return;
                }
                // Nothing to ask for in the foreground, so the flow moves straight to the
                // background-location step.
                resumeMonitoringEnable(act);
                return;
            }
            // Opens this app's system settings page.
            case "openSettings":
                context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                result.success(Boolean.TRUE);
                return;
            case "monitoringStatus":
                result.success(monitoringStatus(context));
                return;
            default:
                break;
        }
        result.notImplemented();
    }

    /** Second step of the monitoring flow: asks for background location if
     *  only foreground location is granted, otherwise applies the stored
     *  config and settles the pending result. */
    public static void resumeMonitoringEnable(Activity act) {
        Context context = act.getApplicationContext();
        // Background location is a separate grant only from Android 10; below that, fine location
        // alone counts as "always" in getLocationPermissionState.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Asked only after fine location is held; the pending result stays unsettled and
                // this method must run again to finish. If fine was refused, the flow instead
                // falls through and reports the status.
                ActivityCompat.requestPermissions(act,
                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 7102);
                return;
            }
        }
        JSONObject config;
        // A missing or unparsable stored config is treated the same way: geofences and alarms are
        // left untouched, but the status is still reported.
        try {
            String raw = context.getSharedPreferences(MONITOR_PREFS, Context.MODE_PRIVATE).getString(PREF_CONFIG, null);
            if (raw != null) {
                config = new JSONObject(raw);
            } else {
                config = null;
            }
        } catch (Throwable t) {
            config = null;
        }
        if (config != null) {
            applyConfig(context, config);
        }
        // Cleared after settling, so a later enableMonitoring call finds no old waiter to answer
        // twice.
        MethodResult waiting = pendingResult;
        if (waiting != null) {
            waiting.success(monitoringStatus(context));
        }
        pendingResult = null;
    }

    public static void clearSession(Context context) {
        // Removing the token first means any callApi made after this returns status 0 without
        // touching the network.
        SessionStore.saveToken(context, null);
        context.getSharedPreferences(MONITOR_PREFS, Context.MODE_PRIVATE).edit().remove(PREF_CONFIG).apply();
        removeGeofences(context);
        cancelShiftNotices(context);
    }

    /** "always" with fine and (on Android 10+) background location, "whenInUse"
     *  with fine location only, otherwise "denied" once asked, else "unknown". */
    public static String getLocationPermissionState(Context context) {
        // Example: on Android 9 with fine granted, background counts as true and the answer is
        // "always"; on Android 11 with fine only it is "whenInUse".
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean background = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (fine && background) {
            return "always";
        }
        if (fine) {
            return "whenInUse";
        }
        // The flag is written when enableMonitoring starts, even if nothing was requested, so a
        // grant revoked later in settings reads as "denied", not "unknown".
        if (context.getSharedPreferences(MONITOR_PREFS, Context.MODE_PRIVATE).getBoolean(PREF_ASKED_LOCATION, false)) {
            return STATE_DENIED;
        }
        return "unknown";
    }

    /**
     * Sent to the UI as the result of enableMonitoring and monitoringStatus; "notifications"
     * reflects whether the app may currently post notifications.
     */
    public static Map<String, Object> monitoringStatus(Context context) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("type", "monitoring");
        status.put("location", getLocationPermissionState(context));
        status.put("notifications", NotificationManagerCompat.from(context).areNotificationsEnabled());
        return status;
    }

    // ------------------------------------------------------------------
    // Monitoring
    // ------------------------------------------------------------------

    public static PendingIntent geofencePendingIntent(Context context) {
        // Mutable on Android 12+ so the location service can fill in the transition extras; the
        // fixed request code and action give the same PendingIntent each time, which lets
        // removeGeofences remove fences added with it.
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
                | PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(context, 1,
                new Intent(context, GeofenceReceiver.class).setAction(GEOFENCE_ACTION), flags);
    }

    public static void applyConfig(Context context, JSONObject config) {
        try {
            // Every call replaces the whole fence set rather than merging, so fences for branches
            // dropped from the config go away.
            removeGeofences(context);

            // Fences are registered only for a signed-in employee holding the
            // background location grant.
            if (SessionStore.getToken(context) != null && getLocationPermissionState(context).equals("always")) {
                ArrayList<Object> fences = new ArrayList<>();
                JSONArray configured = config.optJSONArray("geofences");
                if (configured == null) {
                    configured = new JSONArray();
                }
                // Only the first 20 entries are looked at; invalid entries among them are skipped,
                // not replaced, so 25 entries with 3 invalid in the first 20 give 17 fences.
                int count = Math.min(configured.length(), 20);
                for (int i = 0; i < count; i++) {
                    JSONObject gf = configured.optJSONObject(i);
                    if (gf != null && gf.has("branch_id") && !gf.isNull("latitude") && !gf.isNull("longitude")) {
                        // Default 150 metres, floor 100: radius_m 50 becomes 100, a missing value
                        // 150, and 300 stays 300.
                        float radius = Math.max(gf.optInt("radius_m", 150), 100);
                        FenceBuilder builder = new FenceBuilder();
                        builder.loiteringDelay = -1;
                        // The "branch-" prefix is how onGeofenceEvent recognises these fences and
                        // how it rebuilds the id to find the branch name; a non-numeric branch_id
                        // becomes "branch-0" through optInt.
                        builder.requestId = "branch-" + gf.optInt("branch_id");
                        builder.setCircularRegion(gf.optDouble("latitude"), gf.optDouble("longitude"), radius);
                        // Enter and exit transitions, never expiring.
                        builder.transitionTypes = 3;
                        builder.expirationDuration = -1L;
                        fences.add(builder.build());
                    }
                }
                if (!fences.isEmpty()) {
                    ArrayList<ParcelableFence> checked = new ArrayList<>();
                    int size = fences.size();
                    // Each element is checked non-null before the request is built; the cast
                    // assumes build() returns a ParcelableFence.
                    for (int i = 0; i < size; i++) {
                        ParcelableFence fence = (ParcelableFence) fences.get(i);
                        ArgumentChecks.check("Geofence must be created using Geofence.Builder.", Objects.nonNull(fence));
                        checked.add(fence);
                    }
                    ArgumentChecks.check("No geofence has been added to this request.", !checked.isEmpty());
                    FencingRequest request = new FencingRequest(new ArrayList<>(checked), 1, null);
                    FencingClient client = new FencingClient(context, FencingClient.API, NoApiOptions.INSTANCE,
                            ApiSettings.DEFAULT);
                    PendingIntent intent = geofencePendingIntent(context);
                    RemoteCallBuilder call = RemoteCallBuilder.create();
                    call.remoteCall = new AddFencesCall(request, intent, 7);
                    call.methodKey = 2424;
                    FenceTask task = client.execute(1, call.build());
                    task.addListener(MainThreadExecutors.MAIN, new FenceTaskListener());
                }
            }

            // Runs whether or not fences were registered, but is skipped when anything above
            // throws, since the catch below covers both.
            scheduleShiftNotices(context, config);
        } catch (Throwable t) {
            // Failures are only logged; the caller learns nothing, and the previous fences have
            // already been removed.
            Log.w("BasmatNative", "apply config failed", t);
        }
    }

    /** Removes every geofence registered through the geofence PendingIntent. */
    public static void removeGeofences(Context context) {
        // Errors are swallowed so clearSession and applyConfig carry on to the alarm work after a
        // failed removal.
        try {
            FencingClient client = new FencingClient(context, FencingClient.API, NoApiOptions.INSTANCE,
                    ApiSettings.DEFAULT);
            PendingIntent intent = geofencePendingIntent(context);
            RemoteCallBuilder call = RemoteCallBuilder.create();
            call.remoteCall = new RemoveFencesCall(13, intent);
            call.methodKey = 2425;
            client.execute(1, call.build());
        } catch (Throwable ignored) {
        }
    }

    /** Handles a geofence transition. An exit reports the departure and shows
     *  or schedules the notices the server's answer calls for; a return
     *  reports it, cancels pending auto-checkout notices, refreshes the stored
     *  config and may show an arrival reminder once per work date. */
    public static void onGeofenceEvent(Context context, Intent intent) throws JSONException {
        // An error code other than -1 ends handling below; -1 is the only value that lets an event
        // through.
        int errorCode = intent.getIntExtra("gms_error_code", -1);
        int transition = intent.getIntExtra("com.google.android.location.intent.extra.transition", -1);
        // Values other than 1, 2 and 4 become -1; only 2 (exit path) and 1 (return path) are acted
        // on, so 4 and -1 end at the later transition check.
        if (transition != 1 && transition != 2 && transition != 4) {
            transition = -1;
        }
        ArrayList<?> serialized = (ArrayList<?>) intent.getSerializableExtra(
                "com.google.android.location.intent.extra.geofence_list");
        ArrayList<ParcelableFence> fences;
        if (serialized == null) {
            fences = null;
        } else {
            fences = new ArrayList<>(serialized.size());
            int size = serialized.size();
            for (int i = 0; i < size; i++) {
                // Each entry is a marshalled Parcel; unmarshall leaves the read position at the
                // end, so it is reset to 0 before the CREATOR reads it, then the Parcel is
                // recycled.
                byte[] bytes = (byte[]) serialized.get(i);
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(bytes, 0, bytes.length);
                parcel.setDataPosition(0);
                ParcelableFence fence = ParcelableFence.CREATOR.createFromParcel(parcel);
                parcel.recycle();
                fences.add(fence);
            }
        }
        Location triggeringLocation = intent.getParcelableExtra(
                "com.google.android.location.intent.extra.triggering_location");
        FenceEvent event;
        // No event is built only when there is neither a fence list nor an error code.
        if (fences == null && errorCode == -1) {
            event = null;
        } else {
            event = new FenceEvent(errorCode, transition, fences, triggeringLocation);
        }
        // Events are dropped while signed out, so nothing is reported without a token.
        if (event == null || event.errorCode != -1 || SessionStore.getToken(context) == null) {
            return;
        }
        List<?> triggered = event.fences;
        if (triggered == null) {
            return;
        }
        // The first triggered fence registered by this class is the one acted on.
        ParcelableFence branchFence = null;
        for (Object candidate : triggered) {
            String requestId = ((ParcelableFence) candidate).requestId;
            if (requestId.startsWith("branch-")) {
                branchFence = (ParcelableFence) candidate;
                break;
            }
        }
        if (branchFence == null) {
            return;
        }
        // The full request id, e.g. "branch-12", not the bare number; the arrival lookup compares
        // against this form.
        String branchId = branchFence.requestId;
        if (branchId == null) {
            return;
        }
        int eventTransition = event.transition;

        if (eventTransition == 2) {
            // UTC time to the second with a literal Z suffix, formatted with Locale.US so the
            // digits stay ASCII whatever the device language.
            DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String leftAt = isoFormat.format(new Date());

            JSONObject body = new JSONObject().put("left_at", leftAt);
            // Sent only when the triggering location is under ten minutes old.
            Location located = event.triggeringLocation;
            // 600000 ms is ten minutes: a fix 9 minutes old is sent, one 11 minutes old is not.
            // Accuracy is truncated to whole metres, e.g. 12.7 becomes 12.
            if (located != null && System.currentTimeMillis() - located.getTime() < 600000L) {
                body.put("latitude", located.getLatitude())
                        .put("longitude", located.getLongitude())
                        .put("accuracy", (int) located.getAccuracy());
            }
            Pair<Integer, JSONObject> response = callApi(context, "POST", "/me/attendance/exit-detected", body);
            int status = response.first;
            JSONObject data = response.second;
            // A failed request (status 0), any non-200 status or a body that is not JSON ends here
            // with no notice and no refresh.
            if (status != 200 || data == null) {
                return;
            }

            JSONObject record = data.optJSONObject("record");
            JSONObject stored;
            try {
                String raw = context.getSharedPreferences(MONITOR_PREFS, Context.MODE_PRIVATE).getString(PREF_CONFIG, null);
                if (raw != null) {
                    stored = new JSONObject(raw);
                } else {
                    stored = null;
                }
            } catch (Throwable t) {
                stored = null;
            }
            JSONObject company;
            String timezone;
            // The company timezone from the stored config, or null when there is none, is passed
            // to IsoDates.format for every time shown.
            if (stored != null && (company = stored.optJSONObject("company")) != null) {
                timezone = company.optString("timezone");
            } else {
                timezone = null;
            }
            String lang = getLang(context);

            // The time quoted in the auto-checkout text is pending_exit_at, else check_out_at,
            // else the current time.
            Date pendingAt = IsoDates.parse(record != null ? record.optString("pending_exit_at") : null);
            if (pendingAt == null) {
                pendingAt = IsoDates.parse(record != null ? record.optString("check_out_at") : null);
                if (pendingAt == null) {
                    pendingAt = new Date();
                }
            }

            String outcome = data.optString("status");
            if (outcome != null) {
                switch (outcome) {
                    // Two notices: "exit-now" shown at once with the due time, and "auto-out" set
                    // as an alarm for the due time. A due time within a second or already past, or
                    // missing (then now), makes scheduleNotice show "auto-out" at once too.
                    case STATUS_PENDING: {
                        Date due = IsoDates.parse(record != null ? record.optString("auto_checkout_due_at") : null);
                        if (due == null) {
                            due = new Date();
                        }
                        scheduleNotice(context, "exit-now",
                                localizedString(context, "leftTitle"),
                                localizedString(context, "leftPending").replace("{due}", IsoDates.format(due, timezone, lang)),
                                null);
                        scheduleNotice(context, "auto-out",
                                localizedString(context, "autoTitle"),
                                localizedString(context, "autoBody").replace("{time}", IsoDates.format(pendingAt, timezone, lang)),
                                due);
                        break;
                    }
                    // The server has already checked the user out, so only the auto-checkout
                    // notice is shown, immediately.
                    case STATUS_CHECKED_OUT:
                        scheduleNotice(context, "auto-out",
                                localizedString(context, "autoTitle"),
                                localizedString(context, "autoBody").replace("{time}", IsoDates.format(pendingAt, timezone, lang)),
                                null);
                        break;
                    // Automatic checkout is off, so the user is asked to check out in the app.
                    case STATUS_DISABLED:
                        scheduleNotice(context, "exit-now", localizedString(context, "leftTitle"),
                                localizedString(context, "leftManual"), null);
                        break;
                    default:
                        break;
                }
            }
            // Posted after every 200 answer, whatever the status value was.
            mainHandler.post(new RefreshRunnable());
            return;
        }
        if (eventTransition != 1) {
            return;
        }

        // A return is reported without a body; only a 200 with status "cleared" withdraws the
        // pending alarm and shown notices and announces the return.
        Pair<Integer, JSONObject> returned = callApi(context, "POST", "/me/attendance/returned", null);
        int status = returned.first;
        JSONObject returnedBody = returned.second;
        if (status == 200 && Objects.equals(returnedBody != null ? returnedBody.optString("status") : null, STATUS_CLEARED)) {
            cancelNotice(context, "auto-out");
            cancelNotice(context, "exit-now");
            scheduleNotice(context, "back", localizedString(context, "backTitle"),
                    localizedString(context, "backBody"), null);
        }

        // The config is fetched on every return whatever the previous call answered; if that call
        // got 401, the session is already cleared and this one returns 0 at once.
        Pair<Integer, JSONObject> configResponse = callApi(context, "GET", "/me/app-config", null);
        int confStatus = configResponse.first;
        JSONObject conf = configResponse.second;
        if (confStatus == 200 && conf != null) {
            context.getSharedPreferences(MONITOR_PREFS, Context.MODE_PRIVATE).edit()
                    .putString(PREF_CONFIG, conf.toString()).apply();
            // Stored first so later reads of PREF_CONFIG see it, then applied on the main thread,
            // which rebuilds fences and shift alarms.
            mainHandler.post(new ApplyConfigRunnable(context, conf));
            JSONObject today = conf.optJSONObject("today");
            // A missing checked_in counts as checked in here, so no reminder is shown when the
            // server omits it.
            if (today != null && !today.optBoolean("checked_in", true)) {
                String workDate = today.optString("work_date");
                if (workDate.length() != 0) {
                    JSONArray schedule = conf.optJSONArray("schedule");
                    if (schedule == null) {
                        schedule = new JSONArray();
                    }
                    // No arrival reminder when a shift of that date is more than
                    // three hours away or already over.
                    boolean outsideShift = false;
                    // 10800000 ms is three hours: for a 09:00 start, 05:30 is too early and 06:30
                    // is allowed; shifts whose start or end cannot be parsed never block, and a
                    // date with no listed shift allows the reminder.
                    int length = schedule.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject shift = schedule.optJSONObject(i);
                        if (shift != null && Objects.equals(shift.optString("work_date"), workDate)) {
                            Date start = IsoDates.parse(shift.optString("start"));
                            Date end = IsoDates.parse(shift.optString("end"));
                            long now = System.currentTimeMillis();
                            if (start != null && end != null
                                    && (now < start.getTime() - 10800000L || now > end.getTime())) {
                                outsideShift = true;
                                break;
                            }
                        }
                    }
                    if (!outsideShift) {
                        String arrivedKey = "arrival.".concat(workDate);
                        // The flag is written before the notice is shown, so each work date gets
                        // at most one reminder even if showing it fails; clearSession leaves these
                        // flags in place.
                        if (!context.getSharedPreferences(MONITOR_PREFS, Context.MODE_PRIVATE).getBoolean(arrivedKey, false)) {
                            context.getSharedPreferences(MONITOR_PREFS, Context.MODE_PRIVATE).edit()
                                    .putBoolean(arrivedKey, true).apply();
                            JSONArray geofences = conf.optJSONArray("geofences");
                            if (geofences == null) {
                                geofences = new JSONArray();
                            }
                            int fenceCount = geofences.length();
                            String branchName = "";
                            // The last fence whose rebuilt id matches wins; with no match the
                            // branch name is empty and the title shows an empty {branch}.
                            for (int i = 0; i < fenceCount; i++) {
                                JSONObject gf = geofences.optJSONObject(i);
                                if (gf != null && ("branch-" + gf.optInt("branch_id")).equals(branchId)) {
                                    branchName = gf.optString("name");
                                }
                            }
                            scheduleNotice(context, "arrival",
                                    localizedString(context, "arriveTitle").replace("{branch}", branchName),
                                    localizedString(context, "arriveBody"), null);
                        }
                    }
                }
            }
        }
        // Posted for every return event, including when both requests failed.
        mainHandler.post(new RefreshRunnable());
    }

    // ------------------------------------------------------------------
    // Shift-start reminders
    // ------------------------------------------------------------------

    public static void scheduleShiftNotices(Context context, JSONObject config) {
        // Cancels the alarms listed by the previous run first, so each call replaces the reminder
        // set rather than adding to it.
        cancelShiftNotices(context);
        JSONObject today = config.optJSONObject("today");
        String timezone = null;
        String workDate = today != null ? today.optString("work_date") : null;
        // Unlike onGeofenceEvent, a missing checked_in counts as not checked in here, so today's
        // reminder stays scheduled.
        boolean checkedIn = today != null ? today.optBoolean("checked_in", false) : false;
        JSONObject company = config.optJSONObject("company");
        if (company != null) {
            timezone = company.optString("timezone");
        }
        LinkedHashSet<String> scheduled = new LinkedHashSet<>();
        JSONArray schedule = config.optJSONArray("schedule");
        if (schedule == null) {
            schedule = new JSONArray();
        }
        int length = schedule.length();
        for (int i = 0; i < length; i++) {
            JSONObject shift = schedule.optJSONObject(i);
            if (shift != null) {
                String shiftDate = shift.optString("work_date");
                Date start = IsoDates.parse(shift.optString("start"));
                // Future shifts only, skipping today's once checked in.
                if (start != null && start.getTime() > System.currentTimeMillis()
                        && (!Objects.equals(shiftDate, workDate) || !checkedIn)) {
                    // One id per work date, so two shifts on the same date share an id and the
                    // later one's alarm replaces the earlier one.
                    String id = "shift-" + shiftDate;
                    scheduleNotice(context, id, localizedString(context, "shiftTitle"),
                            localizedString(context, "shiftBody").replace("{time}",
                                    IsoDates.format(start, timezone, getLang(context))),
                            start);
                    scheduled.add(id);
                }
            }
        }
        // Stores only the ids scheduled in this run, replacing the set that cancelShiftNotices
        // just removed.
        context.getSharedPreferences(MONITOR_PREFS, Context.MODE_PRIVATE).edit().putStringSet(PREF_IDS, scheduled).apply();
    }

    public static void cancelShiftNotices(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MONITOR_PREFS, Context.MODE_PRIVATE);
        Set<String> empty = Collections.emptySet();
        // The set returned by getStringSet is only read, never modified.
        Set<String> ids = prefs.getStringSet(PREF_IDS, empty);
        for (String id : ids != null ? ids : empty) {
            cancelNotice(context, id);
        }
        prefs.edit().remove(PREF_IDS).apply();
    }

    // ------------------------------------------------------------------
    // Notification scheduling / display
    // ------------------------------------------------------------------

    public static void scheduleNotice(Context context, String id, String title, String body, Date at) {
        try {
            // More than one second ahead sets an alarm that may fire during device idle; anything
            // nearer, past or null is shown at once, e.g. a time 500 ms ahead is shown now.
            if (at != null && at.getTime() - System.currentTimeMillis() > 1000L) {
                AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.getTime(),
                        noticePendingIntent(context, id, title, body));
                return;
            }
            showNotice(context, id, title, body);
        } catch (Throwable t) {
            Log.w("BasmatNative", "notice " + id + " failed", t);
        }
    }

    /**
     * Extras are ignored when PendingIntents are matched, so the null title and body still find
     * the alarm set by scheduleNotice; the shown notification with the same id is withdrawn too.
     */
    public static void cancelNotice(Context context, String id) {
        try {
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(noticePendingIntent(context, id, null, null));
            NotificationManagerCompat.from(context).cancel(id.hashCode());
        } catch (Throwable ignored) {
        }
    }

    public static PendingIntent noticePendingIntent(Context context, String id, String title, String body) {
        // The per-id data URI keeps two ids distinct even if their hashCodes collide, because the
        // data is part of intent matching.
        Intent intent = new Intent(context, NoticeReceiver.class)
                .setAction(NOTICE_ACTION)
                .setData(Uri.parse("basmat://notice/".concat(id)))
                .putExtra("id", id)
                .putExtra("title", title)
                .putExtra("body", body);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing match, so rescheduling an id
        // updates its title and body.
        return PendingIntent.getBroadcast(context, id.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void showNotice(Context context, String id, String title, String body) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel name follows the current language; re-creating an existing channel
                // id updates its name but leaves its importance unchanged.
                String channelName = getLang(context).equals(LANG_ENGLISH) ? "Attendance"
                        : "\u0627\u0644\u062d\u0636\u0648\u0631 \u0648\u0627\u0644\u0627\u0646\u0635\u0631\u0627\u0641";
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(new NotificationChannel(NOTICE_CHANNEL, channelName,
                        NotificationManager.IMPORTANCE_HIGH));
            }
            // When notifications are off, nothing is shown and no refresh is posted.
            if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                // Tapping opens the app.
                PendingIntent launch = PendingIntent.getActivity(context, 0,
                        context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTICE_CHANNEL);
                builder.setSmallIcon(R.drawable.ic_stat_basmat);
                builder.setColor(context.getColor(R.color.notification));
                builder.setContentTitle(title);
                builder.setContentText(body);
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(body);
                builder.setStyle(style);
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setAutoCancel(true);
                builder.setContentIntent(launch);
                Notification notification = builder.build();
                // Posting with the same id.hashCode replaces a notice already shown under that id.
                NotificationManagerCompat.from(context).notify(id.hashCode(), notification);
                // Attendance-changing notices also trigger a refresh on the main thread.
                if (Arrays.asList("auto-out", "exit-now", "back").contains(id)) {
                    mainHandler.post(new RefreshRunnable());
                }
            }
        } catch (Throwable t) {
            Log.w("BasmatNative", "show " + id + " failed", t);
        }
    }

    // ------------------------------------------------------------------
    // HTTP
    // ------------------------------------------------------------------

    /** GETs or POSTs the API; returns the status code (0 = request failed)
     *  and the JSON body of any outcome. */
    public static Pair<Integer, JSONObject> callApi(Context context, String method, String path, JSONObject body) {
        // Status 0 marks any failure before a response; callers test for 200, so 0 falls through
        // their checks.
        Integer failed = 0;
        String token = SessionStore.getToken(context);
        if (token == null) {
            return new Pair<>(failed, null);
        }
        String base = context.getSharedPreferences(MONITOR_PREFS, Context.MODE_PRIVATE).getString("apiBase", null);
        if (base == null) {
            return new Pair<>(failed, null);
        }
        HttpURLConnection conn = null;
        try {
            // Assigned to conn as soon as it is opened, so finally disconnects it
            // even when setting up or writing the body fails.
            conn = (HttpURLConnection) new URL(base + "/api/v1" + path).openConnection();
            conn.setRequestMethod(method);
            // Each timeout is 8 seconds, so a call can block its thread for about 16 seconds at
            // most before failing with status 0.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Language", getLang(context));
            conn.setRequestProperty("Authorization", "Bearer ".concat(token));
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            InputStream stream;
            // Non-2xx answers are read from the error stream so their JSON bodies still reach the
            // caller; that stream may be null, leaving text null.
            if (200 <= status && status < 300) {
                stream = conn.getInputStream();
            } else {
                stream = conn.getErrorStream();
            }
            String text = null;
            if (stream != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8), 8192)) {
                    StringWriter writer = new StringWriter();
                    char[] buffer = new char[8192];
                    for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
                        writer.write(buffer, 0, read);
                    }
                    text = writer.toString();
                }
            }
            // A 401 clears the token, stored config, fences and shift alarms before returning, so
            // later calls in the same flow return 0 without a request.
            if (status == 401) {
                clearSession(context);
            }
            JSONObject json;
            if (text != null) {
                try {
                    // A body that is not JSON, such as an HTML error page, gives a null object but
                    // keeps the real status.
                    json = new JSONObject(text);
                } catch (Throwable t) {
                    json = null;
                }
            } else {
                json = null;
            }
            return new Pair<>(status, json);
        } catch (Throwable t) {
            // Only the exception class name is logged, not its message.
            Log.w("BasmatNative", "api " + path + " failed: " + t.getClass().getSimpleName());
            return new Pair<>(failed, null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
