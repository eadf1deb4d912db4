package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

// The start example that the README's start command runs: the host's part and no more. It starts
// the API stand-in, launches MainActivity, sends setSession and enableMonitoring as the app's
// screens would, grants each permission prompt, and prints what came of it.
@RunWith(RobolectricTestRunner.class)
public class StartExample extends AppHost {
    @Test
    public void start() throws Exception {
        launch(ApiServer.readData());
        System.out.println("API stand-in at " + server.base());
        MethodResult session = send("setSession", "token", server.data.getString("token"),
                "apiBase", server.base(), "lang", "en");
        System.out.println("setSession -> " + session.value);
        System.out.println("getToken -> " + send("getToken").value);
        MethodResult monitoring = send("enableMonitoring");
        for (int prompt = 0; prompt < 2 && !monitoring.answered; prompt++) {
            System.out.println("permission request " + answerPrompt(true) + " granted");
        }
        System.out.println("enableMonitoring -> " + monitoring.value);
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent notice = shadowOf(alarm.operation).getSavedIntent();
            System.out.println("reminder " + notice.getStringExtra("id") + " at " + new Date(alarm.triggerAtTime)
                    + ": " + notice.getStringExtra("title") + " / " + notice.getStringExtra("body"));
        }
        for (Notification posted : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE));
        }
    }
}
