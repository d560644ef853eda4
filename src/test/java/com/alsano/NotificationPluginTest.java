/*
 * Runs NotificationPlugin through the started game. A notification_schedule command must set one
 * alarm about the requested delay ahead, and firing that alarm through the shadow AlarmManager
 * must post a notification tagged with the id. alarms and fire give the tests the shadow alarm
 * manager and the posted notification. Further tests check that rescheduling an id replaces its
 * alarm and that bad input sets none.
 */
package com.alsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;

import com.synonex.runandgun.GameRun;
import com.synonex.runandgun.MainActivity;
import com.synonex.runandgun.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationPluginTest {

    private static ShadowAlarmManager alarms(MainActivity activity) {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Fires the earliest scheduled alarm and settles so its broadcast is handled. It then returns
     * the notification posted with this tag and id 0, or null if none was posted.
     */
    private static Notification fire(MainActivity activity, String tag) {
        ShadowAlarmManager alarms = alarms(activity);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        GameRun.settle();
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(tag, 0);
    }

    @Test
    public void scheduledAlarmPostsTheNotification() {
        MainActivity activity = GameRun.start(null).get();
        // now is read before the command, so due must be at least 60000 ms later; the extra 10 s
        // allows for time passing during the test.
        long now = System.currentTimeMillis();

        GameRun.command("notification_schedule", "{\"id\":\"daily\",\"message\":\"Come back and run\",\"sound\":\"ding.wav\"}", 60);
        long due = alarms(activity).peekNextScheduledAlarm().triggerAtTime;
        Notification notification = fire(activity, "daily");

        assertTrue(due >= now + 60000 && due < now + 70000);
        assertEquals("Run and Gun", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and run", notification.extras.getString(Notification.EXTRA_TEXT));
        // The ding.wav sound is expected as a raw resource of the app, named without its
        // extension.
        assertEquals("android.resource://com.synonex.runandgun/raw/ding", notification.sound.toString());
        assertEquals(R.drawable.icon_notification, notification.getSmallIcon().getResId());
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void sameIdReplacesThePendingAlarm() {
        MainActivity activity = GameRun.start(null).get();

        GameRun.command("notification_schedule", "{\"id\":\"daily\",\"message\":\"first\"}", 60);
        // The same id gives the same data Uri, so the second schedule replaces the first alarm
        // instead of adding one, and its message wins.
        GameRun.command("notification_schedule", "{\"id\":\"daily\",\"message\":\"second\"}", 120);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms(activity).getScheduledAlarms();
        Notification notification = fire(activity, "daily");

        assertEquals(1, scheduled.size());
        assertEquals("second", notification.extras.getString(Notification.EXTRA_TEXT));
        // With no sound key the plugin passes a null sound, and the notification falls back to the
        // default sound.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notification.sound);
    }

    @Test
    public void invalidJsonOrMissingIdSetsNoAlarm() {
        MainActivity activity = GameRun.start(null).get();

        // An array fails the JSONObject cast, and a missing id makes getString throw. Each is
        // logged once, giving two messages that start with NotificationPlugin.
        GameRun.command("notification_schedule", "[\"daily\"]", 60);
        GameRun.command("notification_schedule", "{\"message\":\"no id\"}", 60);

        assertEquals(0, alarms(activity).getScheduledAlarms().size());
        assertEquals(2, GameRun.logs("NativeBridge").stream().filter(m -> m.startsWith("NotificationPlugin")).count());
    }
}
