/*
 * Robolectric tests of the plugin host. Host, a subclass of the game's MainActivity, registers two
 * Recorder plugins after the game's own; each test drives the activity and checks what the
 * recorders saw. Recorders append every callback to calls, and the tests index into it by
 * position, counting on create, start and resume coming first. The first and second fields are
 * rewritten on every Host creation, so each test reads the recorders of the activity it just
 * built. The last two tests use GameRun to check the NativeBridge error log and the notify queue.
 */
package com.alsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.synonex.runandgun.GameRun;
import com.synonex.runandgun.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    static class Recorder extends BasePlugin {
        final List<String> calls = new ArrayList<>();
        /**
         * Reserved in OnActivityCreate; OnChildActivityResult claims only this code, so
         * BaseActivity stops offering a result once its owner returns true.
         */
        int requestID;

        Recorder() {
            registerCommand("record");
        }

        public void OnActivityCreate(BaseActivity activity) {
            calls.add("create");
            requestID = activity.reserveRequestID();
        }

        public void OnActivityDestroy(BaseActivity activity) {
            calls.add("destroy");
        }

        public void OnActivityStart(BaseActivity activity) {
            calls.add("start");
        }

        public void OnActivityStop(BaseActivity activity) {
            calls.add("stop");
        }

        public void OnActivityPause(BaseActivity activity) {
            calls.add("pause");
        }

        public void OnActivityResume(BaseActivity activity) {
            calls.add("resume");
        }

        public void OnActivityWindowFocusChanged(BaseActivity activity, boolean hasFocus) {
            calls.add("focus " + hasFocus);
        }

        public boolean OnChildActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent intentData) {
            calls.add("result " + requestCode);
            return requestCode == requestID;
        }

        public boolean OnCommand(BaseActivity activity, String command_id, String str_value, int int_value) {
            // The on ui suffix appears only on the main looper, which is how the threading test
            // sees runOnUiThread.
            calls.add(command_id + " " + str_value + " " + int_value + (Looper.myLooper() == Looper.getMainLooper() ? " on ui" : ""));
            return true;
        }
    }

    /**
     * Static because Robolectric, not the test, creates Host; initPlugins hands the new recorders
     * back through these fields.
     */
    static Recorder first, second;

    /**
     * Public and static so Robolectric can instantiate it. super.initPlugins keeps the game's
     * plugins first, so the recorders reserve their request ids after them.
     */
    public static class Host extends MainActivity {
        @Override
        protected void initPlugins() {
            super.initPlugins();
            registerPlugin(first = new Recorder());
            registerPlugin(second = new Recorder());
        }
    }

    @Test
    public void lifecycleReachesEveryPluginAndXmApi() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        // setup already ran create, start and resume; this adds focus, pause, stop and destroy in
        // that order.
        controller.windowFocusChanged(true).pause().stop().destroy();

        List<String> expected = Arrays.asList("create", "start", "resume", "focus true", "pause", "stop", "destroy");
        assertEquals(expected, first.calls);
        assertEquals(expected, second.calls);
        // The game's own plugins follow the same life cycle; under the XmApi tag only create,
        // resume and pause are expected.
        assertEquals(Arrays.asList("onLauncherCreate", "onLauncherResume", "onLauncherPause"), GameRun.logs("XmApi"));
    }

    @Test
    public void resultReachesOnlyThePluginThatReservedItsRequestID() {
        Activity activity = Robolectric.buildActivity(Host.class).setup().get();
        // BillingPlugin reserves 1 and 2, GameServicesPlugin 3 to 5.
        assertEquals(6, first.requestID);
        // The two recorders reserve in registration order, after the game's plugins, so they get 6
        // and 7.
        assertEquals(7, second.requestID);

        // Code 7 goes first to first, which records it and returns false, then to second, which
        // claims it. Code 6 is claimed by first, so second never sees it.
        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, null);
        shadowOf(activity).callOnActivityResult(6, Activity.RESULT_OK, null);

        // Indexes 0 to 2 hold create, start and resume, so result entries start at 3.
        assertEquals(Arrays.asList("result 7", "result 6"), first.calls.subList(3, 5));
        assertEquals(Arrays.asList("result 7"), second.calls.subList(3, 4));
        assertEquals(4, second.calls.size());
    }

    @Test
    public void commandRunsOnTheUiThreadOfThePluginThatRegisteredIt() throws Exception {
        Robolectric.buildActivity(Host.class).setup();
        boolean[] sent = new boolean[1];
        // PluginCommand returns true as soon as runCommand posts the Runnable, before OnCommand
        // has run.
        Thread game = new Thread(() -> sent[0] = NativeBridge.PluginCommand("record", "x", 3));
        game.start();
        game.join();
        // The posted Runnable has to run on the main looper before the call is recorded.
        GameRun.settle();

        assertTrue(sent[0]);
        assertEquals("record x 3 on ui", first.calls.get(3));
        // Both recorders register record, but runCommand stops at the first plugin that has it.
        assertEquals(3, second.calls.size());
    }

    @Test
    public void unregisteredCommandReturnsFalseAndIsLogged() {
        ActivityController<MainActivity> controller = GameRun.start(null);

        assertFalse(NativeBridge.PluginCommand("no_such_command", "x", 0));
        controller.pause().stop().destroy();
        // After destroy, s_Running is null, so even a command that works while the game runs fails
        // and is logged.
        assertFalse(NativeBridge.PluginCommand("share_text", "x", 0));

        List<String> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeBridge"))
            if (item.type == Log.ERROR && item.msg.startsWith("PluginCommand"))
                errors.add(item.msg);
        // Each failed PluginCommand logs exactly one error that starts with PluginCommand.
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).contains("no_such_command") && errors.get(1).contains("share_text"));
    }

    @Test
    public void notifiesReachTheGameInOrder() throws Exception {
        // Drains anything already queued, so the final list holds only these two.
        GameRun.notifies();
        // A notify added on another thread comes out first once that thread is joined. The strings
        // follow Notify.toString, id|str|int.
        Thread worker = new Thread(() -> NativeBridge.PluginNotify("first", "a", 1));
        worker.start();
        worker.join();
        NativeBridge.PluginNotify("second", "b", 2);

        assertEquals(Arrays.asList("first|a|1", "second|b|2"), GameRun.notifies());
    }
}
