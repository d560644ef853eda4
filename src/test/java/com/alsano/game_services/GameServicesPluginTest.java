/*
 * Tests the game-services plugin: scores and leaderboards, the games screens it starts,
 * achievements, cloud saves, behaviour while the activity is stopped, and connection failures.
 * Most tests send commands to the started game and compare the notifies they produce. The last two
 * build GameServicesPlugin directly and feed it connection callbacks. started takes the next
 * activity started for result and reduces it to its action and leaderboard_id extra.
 */
package com.alsano.game_services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.alsano.NativeBridge;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.synonex.runandgun.GameRun;
import com.synonex.runandgun.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameServicesPluginTest {
    private static final String SHOW_ACHIEVEMENTS = "game_service_show_achievements";

    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A missing extra prints as null, as in the all-leaderboards and achievements cases.
        return intent.getAction() + " " + intent.getStringExtra("leaderboard_id");
    }

    @Test
    public void scoreIsReportedAndItsLeaderboardRequested() {
        GameRun.start(null);

        GameRun.command("game_service_report_score", "rng_best_players", 1500);
        // Sent for a board the game does not know, so nothing is kept and a later request for it
        // yields no notify.
        GameRun.command("game_service_report_score", "no_such_board", 99);
        List<String> scores = GameRun.command("game_service_request_leaderboard", "rng_best_players", 0);
        // The global and player entries may arrive in either order, hence the sort.
        Collections.sort(scores);

        assertEquals(Arrays.asList("game_service_leaderboard_global|rng_best_players|1500",
                "game_service_leaderboard_player|rng_best_players|1500"), scores);
        assertEquals(0, GameRun.command("game_service_request_leaderboard", "no_such_board", 0).size());
    }

    @Test
    public void leaderboardAndAchievementScreensAreStarted() {
        MainActivity activity = GameRun.start(null).get();

        GameRun.command("game_service_show_leaderboard", "rng_best_players", 0);
        // The game's board name is mapped to its configured id; an empty name opens the screen of
        // all leaderboards instead.
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD YOUR_RNG_BEST_PLAYERS_ID", started(activity));
        GameRun.command("game_service_show_leaderboard", "", 0);
        assertEquals("com.google.android.gms.games.SHOW_ALL_LEADERBOARDS null", started(activity));
        GameRun.command(SHOW_ACHIEVEMENTS, "", 0);
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS null", started(activity));
    }

    @Test
    public void achievementsAreSavedAndRequested() {
        GameRun.start(null);

        assertEquals(Arrays.asList("game_service_achievement_save|collect_coins_easy|5"),
                GameRun.command("game_service_report_achievement", "collect_coins_easy", 5));
        assertEquals(Arrays.asList("game_service_achievement_save|blockade_no_hit|100"),
                GameRun.command("game_service_unlock_achievement", "blockade_no_hit", 0));
        assertEquals(Arrays.asList("game_service_achievement_data|collect_coins_easy|5", "game_service_achievement_data|blockade_no_hit|100"),
                GameRun.command("game_service_request_achievements", "{\"achievements\":[\"collect_coins_easy\",\"blockade_no_hit\"]}", 0));
    }

    @Test
    public void cloudSaveIsLoadedBack() {
        ActivityController<MainActivity> controller = GameRun.start(null);

        // Before any save the load gives empty text and 0; after a save it gives the saved text
        // and 1.
        assertEquals(Arrays.asList("cloud_data_loaded||0"), GameRun.command("cloud_load_data", "", 0));
        assertEquals(Arrays.asList("cloud_data_saved||1"), GameRun.command("cloud_save_data", "level=3", 0));
        assertEquals(Arrays.asList("cloud_data_loaded|level=3|1"), GameRun.command("cloud_load_data", "", 0));

        // The activity stops while both workers wait for the service.
        synchronized (Games.Snapshots) {
            // While this block holds the lock, the workers for both commands cannot finish until
            // the activity has stopped; both then report 0. The sort removes any dependence on
            // which one finishes first.
            NativeBridge.PluginCommand("cloud_save_data", "level=4", 0);
            NativeBridge.PluginCommand("cloud_load_data", "", 0);
            controller.pause().stop();
        }
        GameRun.settle();
        List<String> stopped = GameRun.notifies();
        Collections.sort(stopped);
        assertEquals(Arrays.asList("cloud_data_loaded||0", "cloud_data_saved||0"), stopped);
    }

    @Test
    public void stoppedActivitySkipsOrFailsAndAchievementsAreSentOnConnect() {
        ActivityController<MainActivity> controller = GameRun.start(null);
        // Unlocked while connected, so the stored 100 is what is sent after reconnecting.
        GameRun.command("game_service_unlock_achievement", "ready_parrot", 0);
        controller.pause().stop();

        // While stopped, the achievements request yields nothing at once, the cloud save and load
        // fail at once with 0, and the achievements screen is not started.
        List<String> stopped = GameRun.command("game_service_request_achievements", "{\"achievements\":[\"ready_parrot\"]}", 0);
        stopped.addAll(GameRun.command("cloud_save_data", "level=4", 0));
        stopped.addAll(GameRun.command("cloud_load_data", "", 0));
        GameRun.command(SHOW_ACHIEVEMENTS, "", 0);
        // Restarting reconnects, and the waiting achievement data then arrives as a notify.
        controller.start();
        GameRun.settle();

        assertEquals(Arrays.asList("cloud_data_saved||0", "cloud_data_loaded||0"), stopped);
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        assertEquals(Arrays.asList("game_service_achievement_data|ready_parrot|100"), GameRun.notifies());
    }

    @Test
    public void signInFailureIsResolvedOnceAndReconnectsOnResultOk() {
        MainActivity activity = GameRun.start(null).get();
        // The next reserved code goes to the new plugin, so resolve predicts the request code of
        // its sign-in resolution.
        int resolve = activity.reserveRequestID() + 1;
        GameServicesPlugin plugin = new GameServicesPlugin(false);
        plugin.OnActivityCreate(activity);
        plugin.OnActivityStart(activity);
        PendingIntent sign_in = PendingIntent.getActivity(activity, 0, new Intent("sign_in"), PendingIntent.FLAG_IMMUTABLE);

        // A suspension is not a failure. Of the two failures only the first starts the resolution
        // screen.
        plugin.onConnectionSuspended(0);
        plugin.onConnectionFailed(new ConnectionResult(4, sign_in));
        plugin.onConnectionFailed(new ConnectionResult(4, sign_in));
        assertEquals(resolve, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        assertEquals("sign_in null", started(activity));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The screen is not started while the plugin is unconnected.
        plugin.OnCommand(activity, SHOW_ACHIEVEMENTS, "", 0);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // RESULT_OK on the resolve code is claimed by the plugin and reconnects it, so the screen
        // can start.
        assertTrue(plugin.OnChildActivityResult(activity, resolve, Activity.RESULT_OK, null));
        plugin.OnCommand(activity, SHOW_ACHIEVEMENTS, "", 0);
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS null", started(activity));
    }

    @Test
    public void playServicesErrorShowsTheDialogAndMisconfiguredGivesUp() {
        MainActivity activity = GameRun.start(null).get();
        GameServicesPlugin missing = new GameServicesPlugin(false);
        GameServicesPlugin misconfigured = new GameServicesPlugin(false);
        PendingIntent fix = PendingIntent.getActivity(activity, 0, new Intent("fix"), PendingIntent.FLAG_IMMUTABLE);
        for (GameServicesPlugin plugin : Arrays.asList(missing, misconfigured)) {
            plugin.OnActivityCreate(activity);
            plugin.OnActivityStart(activity);
        }

        // SERVICE_MISSING has no resolution, so the error dialog is shown.
        // RESULT_APP_MISCONFIGURED makes the plugin give up even though it has a resolution, so
        // neither fix nor the achievements screen is started.
        missing.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
        misconfigured.onConnectionFailed(new ConnectionResult(GamesActivityResultCodes.RESULT_APP_MISCONFIGURED, fix));
        misconfigured.OnCommand(activity, SHOW_ACHIEVEMENTS, "", 0);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
