/*
 * Runs MainActivity under Robolectric through a scripted list of plugin commands and prints what
 * comes back. run fills an InAppBillingStore with two products, and start binds it, installs a
 * counting AsyncTask executor and brings the activity up. Each non-blank line of the commands file
 * then goes through command, which sends it over NativeBridge, waits with settle and drains the
 * notify queue with notifies. Activities the command started are printed; those started for a
 * result get a cancelled answer, then the queue is settled and drained again. At the end every
 * scheduled alarm is fired, posted notifications are printed and the activity is torn down.
 */
package com.synonex.runandgun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.alsano.NativeBridge;
import com.android.vending.billing.InAppBillingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start: does the host's part for the game's commands in the file named by -Dcommands
 * (command_id|str_value|int_value a line), and prints what the game and the player would see.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRun {
    /**
     * Shared by the executor that start installs and by settle: it goes up when a task is handed
     * over and down when it ends, so a non-zero value means work is still pending.
     */
    private static final AtomicInteger s_BackgroundTasks = new AtomicInteger();

    /**
     * Binds the store for the intent that BillingPlugin binds, as Android would, and starts
     * MainActivity. Notifies left from before are dropped.
     */
    public static ActivityController<MainActivity> start(InAppBillingStore store) {
        // A null store leaves the billing intent unregistered in the shadow application.
        if (store != null) {
            // This intent must match the one the app passes to bindService, or Robolectric will
            // not hand the app this store.
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            // The store itself is the binder the app receives, so
            // IInAppBillingService.Stub.asInterface finds it as a local interface.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName("com.android.vending", "InAppBillingService"), store);
        }
        // Counts the AsyncTasks in flight, so that settle can wait for them.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            s_BackgroundTasks.incrementAndGet();
            // Tasks still run one at a time on AsyncTask's serial executor; the wrapper only adds
            // the counting.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                // The finally lowers the count even when a task throws; without it the count never
                // returns to zero and settle would wait forever.
                try {
                    task.run();
                } finally {
                    s_BackgroundTasks.decrementAndGet();
                }
            });
        });
        // setup drives the activity through create, start, postCreate, resume and visible before
        // returning.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Settle first so that notifies posted during startup by worker threads or queued tasks
        // are already in the queue when it is drained.
        settle();
        notifies();
        return controller;
    }

    /** Lets the main looper and the plugins' worker threads finish. */
    public static void settle() {
        try {
            // Three rounds, because a looper task can start a thread or AsyncTask whose result
            // posts back to the looper, and each round drains one such hop; a longer chain may
            // still be pending on return.
            for (int round = 0; round < 3; round++) {
                shadowOf(Looper.getMainLooper()).idle();
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    // Only threads with Java's default Thread-N names are joined, each for at most
                    // 2000 ms, so a thread that does not end delays a round instead of blocking
                    // it.
                    if (thread.getName().startsWith("Thread-"))
                        thread.join(2000);
                }
                // Polls every 5 ms until the count kept by start's executor drops to zero.
                while (s_BackgroundTasks.get() > 0)
                    Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            // The interruption is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** Sends a command as the game does, and returns the notifies that the game then receives. */
    public static List<String> command(String command_id, String str_value, int int_value) {
        NativeBridge.PluginCommand(command_id, str_value, int_value);
        settle();
        return notifies();
    }

    public static List<String> notifies() {
        List<String> notifies = new ArrayList<>();
        // Polls until PollNotify gives null, so the queue is empty afterwards and each notify is
        // returned only once.
        for (NativeBridge.Notify notify = NativeBridge.PollNotify(); notify != null; notify = NativeBridge.PollNotify())
            notifies.add(notify.toString());
        return notifies;
    }

    /** The messages that were logged under tag. */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        // ShadowLog keeps the items, so each call returns every message under the tag so far, not
        // only new ones.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    private static void printStarted(Intent intent, int request_code) {
        // A negative request code, as a plain startActivity records, prints no request suffix.
        System.out.println("started: " + intent + " " + intent.getExtras() + (request_code >= 0 ? " for request " + request_code : ""));
    }

    @Test
    public void run() throws Exception {
        // Every log call, including the Ads and Analytics lines, goes to stdout as it happens,
        // interleaved with the printed notifies.
        ShadowLog.stream = System.out;
        InAppBillingStore store = new InAppBillingStore(RuntimeEnvironment.getApplication());
        // Prices are in micros: 990000 is 0.99 USD and 1990000 is 1.99 EUR.
        store.addProduct("coins_100", 990000, "USD");
        store.addProduct("no_ads", 1990000, "EUR");
        ActivityController<MainActivity> controller = start(store);
        ShadowActivity activity = shadowOf(controller.get());

        // The path comes from the commands system property; if it is unset, Paths.get receives
        // null and throws before any command runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
            if (line.isBlank())
                continue;
            // The limit of 3 keeps any later pipe inside the int field; "buy|coins_100" gives str
            // "coins_100" and int 0, while a non-numeric third field makes parseInt throw.
            String[] parts = line.split("\\|", 3);
            System.out.println("> " + line);
            for (String notify : command(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 0))
                System.out.println("notify: " + notify);
            for (ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult(); started != null;
                    started = activity.getNextStartedActivityForResult()) {
                printStarted(started.intent, started.requestCode);
                // Only activities started for a result are answered; RESULT_CANCELED with no data
                // is what the app sees when the user backs out of that screen.
                if (started.requestCode >= 0)
                    activity.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
            }
            // The cancelled result can start more work, so the loop settles and drains the queue
            // again.
            settle();
            for (String notify : notifies())
                System.out.println("notify: " + notify);
        }

        // Alarms scheduled by any command fire only after the whole script, so their effects are
        // printed last.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            alarms.fireAlarm(alarm);
        settle();
        NotificationManager manager = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Lists every notification posted so far, including any posted by the fired alarms.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getString(Notification.EXTRA_TEXT) + " sound=" + notification.sound);
        }
        // Takes the activity through the rest of its lifecycle, so its pause, stop and destroy
        // callbacks also run.
        controller.pause().stop().destroy();
    }
}
