/*
 * Tests the analytics commands. Events and screen views must appear as hits in the Analytics log,
 * and a malformed event must be logged through NativeBridge and not sent.
 */
package com.alsano.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.synonex.runandgun.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsPluginTest {
    /**
     * The tracking id field expected in every hit.
     */
    private static final String TRACKER = "&tid=YOUR_ANALYTICS_TRACKING_ID";

    @Test
    public void eventAndPageAreSentAndTheScreenNameStays() {
        GameRun.start(null);

        GameRun.command("analytics_track_event", "{\"category\":\"menu\",\"action\":\"tap\",\"label\":\"play\",\"value\":\"3\"}", 0);
        GameRun.command("analytics_track_page", "main_menu", 0);
        // The screen name set by the page command carries into later event hits, and a missing
        // label and value default to empty and 0.
        GameRun.command("analytics_track_event", "{\"category\":\"menu\",\"action\":\"back\"}", 0);

        assertEquals(Arrays.asList(
                "hit {&ea=tap, &ec=menu, &el=play, &ev=3, &t=event, " + TRACKER + "}",
                "hit {&cd=main_menu, &t=screenview, " + TRACKER + "}",
                "hit {&cd=main_menu, &ea=back, &ec=menu, &el=, &ev=0, &t=event, " + TRACKER + "}"), GameRun.logs("Analytics"));
    }

    @Test
    public void eventWithoutCategoryOrObjectIsLoggedAndNotSent() {
        GameRun.start(null);

        // A missing category must produce an error that names it, and an array must fail the cast
        // with ClassCastException; they are the last two NativeBridge lines.
        GameRun.command("analytics_track_event", "{\"action\":\"tap\"}", 0);
        GameRun.command("analytics_track_event", "[\"menu\"]", 0);

        assertEquals(0, GameRun.logs("Analytics").size());
        List<String> log = GameRun.logs("NativeBridge");
        assertTrue(log.get(log.size() - 2).contains("category"));
        assertTrue(log.get(log.size() - 1).contains("ClassCastException"));
    }
}
