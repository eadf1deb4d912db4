/*
 * Each test launches MainActivity through AppHost against a local ApiServer and drives
 * NativeBridge by sending method calls and answering permission prompts. It moves the device
 * through FencingClient, then reads the outcome from shared preferences, Robolectric's alarm and
 * notification shadows, and the geofence broadcasts. startSession signs in, signIn also grants
 * both prompts, and arrive and leave put the device on the branch or about 1.1 km north of it.
 * send, answerPrompt and moveTo each call settle, so asserts see work queued on the main thread,
 * the worker and what the worker posted back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Parcel;
import android.provider.Settings;

import com.studionasaq.basmat_nasaq.MainActivity;

import java.text.DateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

// The jobs as the app's screens and Android drive them, against the API and geofencing stand-ins,
// then the rules they rest on.
@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest extends AppHost {
    // The branch in the API stand-in's data file.
    private static final double LATITUDE = 24.6907;
    /**
     * arrive() moves to exactly this point; leave() adds 0.01° of latitude, roughly 1.1 km.
     */
    private static final double LONGITUDE = 46.6853;

    // ---- the jobs ----

    @Test
    public void setSessionStoresTheSessionThenStoresAndAppliesTheFetchedConfig() throws Exception {
        launch(ApiServer.readData());
        // setSession is answered by the time send returns, unlike enableMonitoring, which waits on
        // prompts.
        assertTrue(send("setSession", "token", "demo-token", "apiBase", server.base(), "lang", "en").answered);
        assertEquals("demo-token", send("getToken").value);
        // apiBase and lang share MONITOR_PREFS with the token that SessionStore keeps.
        assertEquals(server.base(), prefs().getString("apiBase", null));
        assertEquals("en", prefs().getString("lang", null));
        // branchName reads geofences[0].name, which ApiServer copies from the data's branches.
        assertEquals("Olaya branch", branchName(storedConfig()));
        assertFalse(alarms().isEmpty());
        // The stored shiftIds must equal the alarm ids exactly: no alarm is unrecorded and no
        // recorded id lacks an alarm.
        assertEquals(prefs().getStringSet("shiftIds", null), alarms().keySet());
    }

    @Test
    public void clearSessionSignsOutAndRemovesFencesAndReminders() throws Exception {
        signIn(ApiServer.readData());
        send("clearSession");
        assertNull(send("getToken").value);
        assertNull(storedConfig());
        assertTrue(alarms().isEmpty());
        // An arrival after sign-out must produce no geofence broadcast at all, which shows the
        // fences were removed, not merely ignored.
        arrive();
        assertTrue(fenceEvents().isEmpty());
    }

    @Test
    public void refreshConfigAndSetLangFetchTheConfigAgain() throws Exception {
        JSONObject data = ApiServer.readData();
        launch(data);
        send("setSession", "token", "demo-token", "apiBase", server.base(), "lang", "ar");
        // With lang "ar" the title must differ from the English one; the loop below then shows
        // that setLang rebuilt every alarm in English.
        assertNotEquals("Your shift has started", alarmed(alarms().values().iterator().next(), "title"));
        // ApiServer reads this same object at each request, so the change shows up in the next
        // fetch.
        data.getJSONArray("branches").getJSONObject(0).put("name", "Malqa branch");
        send("refreshConfig");
        assertEquals("Malqa branch", branchName(storedConfig()));
        send("setLang", "lang", "en");
        for (ScheduledAlarm alarm : alarms().values()) {
            assertEquals("Your shift has started", alarmed(alarm, "title"));
        }
    }

    @Test
    public void enableMonitoringAsksForLocationThenBackgroundAndRegistersTheBranches() throws Exception {
        startSession(ApiServer.readData());
        MethodResult result = send("enableMonitoring");
        // The call stays unanswered while prompts are outstanding; MainActivity settles it once
        // the last answer arrives.
        assertFalse(result.answered);
        // The first prompt asks for notifications and both location grades together.
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertEquals(7101, answerPrompt(true));
        assertFalse(result.answered);
        // Granting 7101 raises a second prompt, 7102, and granting that answers the waiting call
        // with location "always".
        assertEquals(7102, answerPrompt(true));
        assertEquals(status("always"), result.value);
        arrive();
        // Transition 1 is the geofence enter constant; fence ids are "branch-" followed by the
        // branch id.
        assertTrue(fenceEvents().contains("1 [branch-7]"));
    }

    @Test
    public void monitoringStatusOpenSettingsAndUnknownMethods() throws Exception {
        launch(ApiServer.readData());
        assertEquals(status("unknown"), send("monitoringStatus").value);
        MethodResult enable = send("enableMonitoring");
        // Refusing 7101 still goes through resumeMonitoringEnable, which here answers "denied"
        // instead of prompting again.
        answerPrompt(false);
        assertEquals(status("denied"), enable.value);
        assertEquals(Boolean.TRUE, send("openSettings").value);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // An unknown method is answered notImplemented, not with an error.
        assertTrue(send("noSuchMethod").notImplemented);
    }

    @Test
    public void leavingABranchReportsTheExitAndWarnsOfTheAutomaticCheckOut() throws Exception {
        signIn(ApiServer.readData());
        arrive();
        // Cleared so the check at the end sees only what leave() caused.
        NativeBridge.channel.invoked.clear();
        leave();
        ScheduledAlarm autoOut = alarms().get("auto-out");
        long untilDue = autoOut.triggerAtTime - System.currentTimeMillis();
        // The server puts the due time grace_minutes after left_at, so this window implies a
        // 15-minute grace, with a minute allowed for time already passed.
        assertTrue(untilDue > 14 * 60000 && untilDue <= 15 * 60000);
        assertEquals("You were checked out automatically", alarmed(autoOut, "title"));
        // Formatted the same way as IsoDates.format in English, in the company zone the data
        // gives.
        DateFormat clock = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.ENGLISH);
        clock.setTimeZone(TimeZone.getTimeZone("Asia/Riyadh"));
        assertEquals("You\u2019ll be checked out automatically at " + clock.format(new Date(autoOut.triggerAtTime))
                + " unless you return.", text(notice("exit-now")));
        // The first call back to the screens after an exit must be refresh.
        assertEquals("refresh", NativeBridge.channel.invoked.get(0).method);
    }

    @Test
    public void comingBackClearsThePendingExitAndFetchesTheConfigAgain() throws Exception {
        signIn(ApiServer.readData());
        arrive();
        leave();
        // Renaming before the return shows that coming back itself triggers a config fetch.
        server.data.getJSONArray("branches").getJSONObject(0).put("name", "Malqa branch");
        arrive();
        // Returning cancels the pending auto-out alarm and withdraws the exit notice.
        assertNull(alarms().get("auto-out"));
        assertNull(notice("exit-now"));
        assertEquals("You\u2019re back at the branch", title(notice("back")));
        assertEquals("Malqa branch", branchName(storedConfig()));
    }

    @Test
    public void arrivingBeforeCheckingInRemindsOncePerWorkDate() throws Exception {
        // Not checked in, with a shift starting about an hour from now, so the device can arrive
        // before check-in.
        signIn(shiftAtOne(false));
        arrive();
        assertEquals("You\u2019ve arrived at Olaya branch", title(notice("arrival")));
        // Cancelled so that the missing notice after the second arrival means no reminder was
        // posted, not an old one left over.
        app.getSystemService(NotificationManager.class).cancelAll();
        leave();
        arrive();
        // Same work date, so no second arrival reminder.
        assertNull(notice("arrival"));
    }

    @Test
    public void shiftRemindersAreAlarmedAtFutureStartsAndOpenTheApp() throws Exception {
        JSONObject data = shiftAtOne(false);
        startSession(data);
        // Today's reminder id is "shift-" plus the work date from the stored config.
        String today = "shift-" + storedConfig().getJSONObject("today").getString("work_date");
        long untilStart = alarms().get(today).triggerAtTime - System.currentTimeMillis();
        // Local time is 12:00 plus the current minute's seconds and the shift starts at 13:00, so
        // the alarm falls 59 to 60 minutes ahead.
        assertTrue(untilStart > 0 && untilStart <= 3600000);
        // Seven schedule days, each starting in the future, give seven reminders.
        assertEquals(7, alarms().size());
        data.put("checked_in", true);
        send("refreshConfig");
        // Once checked in, today's reminder is dropped and the six later days stay.
        assertFalse(alarms().containsKey(today));
        assertEquals(6, alarms().size());
        // Firing the PendingIntent by hand delivers the alarm the way Android would, and settle
        // lets the resulting notice be posted.
        alarms().values().iterator().next().operation.send();
        settle();
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // Newer CLDR data puts a narrow no-break space (U+202F) before PM; replacing it keeps the
        // comparison the same on any JDK.
        assertEquals("Your shift starts at 1:00 PM and you haven\u2019t checked in yet. Check in now.",
                text(shown).replace('\u202f', ' '));
        // Tapping the notice must open MainActivity.
        shown.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnauthorizedAnswerSignsTheUserOut() throws Exception {
        launch(ApiServer.readData());
        // The server answers 401 to any token but the data's own, and the app then drops its
        // stored token.
        send("setSession", "token", "expired-token", "apiBase", server.base(), "lang", "en");
        assertNull(send("getToken").value);
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void exitOutcomesWithAutomaticCheckOutOffOrAtOnce() throws Exception {
        // With auto_checkout false the server answers "disabled", and the exit notice only asks
        // the user to check out.
        JSONObject data = ApiServer.readData().put("auto_checkout", false);
        signIn(data);
        arrive();
        leave();
        assertEquals("Open the app and check out.", text(notice("exit-now")));
        // A grace of 0 makes the server check out at once, so auto-out is posted as a notice now,
        // not alarmed.
        data.put("auto_checkout", true).put("grace_minutes", 0);
        arrive();
        leave();
        assertEquals("You were checked out automatically", title(notice("auto-out")));
        assertNull(alarms().get("auto-out"));
    }

    @Test
    public void fencesHaveAtLeastOneHundredMetresAndAreCappedAtTwenty() throws Exception {
        JSONArray branches = new JSONArray();
        // Twenty-one branches one degree of latitude apart, each asking for only 60 m.
        for (int i = 0; i < 21; i++) {
            branches.put(new JSONObject().put("branch_id", i).put("name", "Branch " + i)
                    .put("latitude", 20 + i).put("longitude", 40).put("radius_m", 60));
        }
        signIn(ApiServer.readData().put("branches", branches));
        // 0.0008° of latitude is about 89 m, outside 60 m but inside 100 m, so an enter event
        // proves the radius was raised to 100 m.
        moveTo(20.0008, 40); // 89 m from branch 0's centre
        // branch-19 gets an event and branch-20 none, so only the first twenty are registered.
        moveTo(39, 40); // branch 19, the twentieth
        moveTo(40, 40); // branch 20, the twenty-first
        List<String> events = fenceEvents();
        assertTrue(events.contains("1 [branch-0]"));
        assertTrue(events.contains("1 [branch-19]"));
        assertFalse(events.toString().contains("branch-20"));
    }

    @Test
    public void noFencesWithoutBackgroundLocation() throws Exception {
        startSession(ApiServer.readData());
        MethodResult enable = send("enableMonitoring");
        answerPrompt(true);
        // Refusing 7102 leaves foreground location only: the call answers "whenInUse" and no fence
        // is registered.
        assertEquals(7102, answerPrompt(false));
        assertEquals(status("whenInUse"), enable.value);
        arrive();
        assertTrue(fenceEvents().isEmpty());
    }

    @Test
    public void isoDatesReadOffsetsZuluAndFractionsAndNotEmptyText() {
        long sixUtc = Instant.parse("2026-12-16T06:00:00Z").toEpochMilli();
        assertEquals(sixUtc, IsoDates.parse("2026-12-16T09:00:00+03:00").getTime());
        assertEquals(sixUtc, IsoDates.parse("2026-12-16T06:00:00Z").getTime());
        // ".250000" becomes "25000000", is cut to "250" for 250 ms, and is removed before
        // SimpleDateFormat reads the rest.
        assertEquals(sixUtc + 250, IsoDates.parse("2026-12-16T06:00:00.250000Z").getTime());
        assertNull(IsoDates.parse(""));
        assertNull(IsoDates.parse(null));
        // Text that does not parse in full gives null, not an exception.
        assertNull(IsoDates.parse("2026-12-16 noon"));
    }

    // ---- helpers ----

    // The app launched and signed in, in English, against the API stand-in serving data.
    private void startSession(JSONObject data) throws Exception {
        launch(data);
        // The token comes from the same data the server checks, so the session is never refused.
        send("setSession", "token", data.getString("token"), "apiBase", server.base(), "lang", "en");
    }

    // A session in English with every permission granted.
    private void signIn(JSONObject data) throws Exception {
        startSession(data);
        // Two answers are needed: 7101 for notifications and location, then 7102.
        send("enableMonitoring");
        answerPrompt(true);
        answerPrompt(true);
    }

    // The data file's branch, in a zone where it is about noon now, with a 13:00-21:00 shift.
    private static JSONObject shiftAtOne(boolean checkedIn) throws Exception {
        // utcMinute is the minute of the UTC day; offset shifts it to 12:00 local, folded into
        // -720..719. At 09:30 UTC, 570 gives floorMod(720-570+720, 1440)-720 = 150, so GMT+02:30;
        // at 23:00 UTC, 1380 gives -660, so GMT-11:00.
        int utcMinute = (int) (System.currentTimeMillis() / 60000 % 1440);
        int offset = Math.floorMod(12 * 60 - utcMinute + 720, 1440) - 720;
        // A custom "GMT+hh:mm" id, which both ZoneId and TimeZone accept.
        String zone = String.format(Locale.US, "GMT%s%02d:%02d", offset < 0 ? "-" : "+",
                Math.abs(offset) / 60, Math.abs(offset) % 60);
        JSONObject data = ApiServer.readData().put("timezone", zone).put("checked_in", checkedIn);
        data.getJSONObject("shift").put("start", "13:00").put("end", "21:00");
        return data;
    }

    private void arrive() throws Exception {
        moveTo(LATITUDE, LONGITUDE);
    }

    private void leave() throws Exception {
        moveTo(LATITUDE + 0.01, LONGITUDE);
    }

    private void moveTo(double latitude, double longitude) throws Exception {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(12.8f);
        location.setTime(System.currentTimeMillis());
        // settle lets the geofence broadcast and the receiver's worker job finish before the next
        // step.
        FencingClient.moveDevice(app, location);
        settle();
    }

    // Each geofence transition sent to the app, as "transition [fence ids]".
    private List<String> fenceEvents() {
        List<String> events = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only the app's geofence action counts; other broadcasts are skipped.
            if ("com.studionasaq.basmat.GEOFENCE".equals(intent.getAction())) {
                List<String> ids = new ArrayList<>();
                for (Object bytes : (List<?>) intent.getSerializableExtra(
                        "com.google.android.location.intent.extra.geofence_list")) {
                    // Each list entry is a marshalled ParcelableFence; the parcel must be rewound
                    // to 0 before CREATOR reads it.
                    Parcel parcel = Parcel.obtain();
                    parcel.unmarshall((byte[]) bytes, 0, ((byte[]) bytes).length);
                    parcel.setDataPosition(0);
                    ids.add(ParcelableFence.CREATOR.createFromParcel(parcel).requestId);
                    parcel.recycle();
                }
                // -1 marks a broadcast without a transition extra.
                events.add(intent.getIntExtra("com.google.android.location.intent.extra.transition", -1) + " " + ids);
            }
        }
        return events;
    }

    /**
     * The map monitoringStatus must answer; notifications is true in every case these tests reach.
     */
    private static Map<String, Object> status(String location) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("type", "monitoring");
        status.put("location", location);
        status.put("notifications", true);
        return status;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(NativeBridge.MONITOR_PREFS, Context.MODE_PRIVATE);
    }

    private JSONObject storedConfig() throws Exception {
        String raw = prefs().getString(NativeBridge.PREF_CONFIG, null);
        // null when nothing is stored, as after clearSession.
        return raw == null ? null : new JSONObject(raw);
    }

    private static String branchName(JSONObject config) throws Exception {
        return config.getJSONArray("geofences").getJSONObject(0).getString("name");
    }

    // The notice alarms by notice id.
    private Map<String, ScheduledAlarm> alarms() {
        Map<String, ScheduledAlarm> alarms = new LinkedHashMap<>();
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Keyed by the alarm intent's id extra; a later alarm with the same id replaces an
            // earlier one here.
            alarms.put(alarmed(alarm, "id"), alarm);
        }
        return alarms;
    }

    private static String alarmed(ScheduledAlarm alarm, String extra) {
        return shadowOf(alarm.operation).getSavedIntent().getStringExtra(extra);
    }

    private Notification notice(String id) {
        // Looked up under a null tag with id.hashCode() as the notification id.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(null, id.hashCode());
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
