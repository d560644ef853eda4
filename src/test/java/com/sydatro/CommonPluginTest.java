/*
 * Checks the two intents the common commands start: share_text must start a chooser that wraps an
 * ACTION_SEND carrying the text, and open_link must start an ACTION_VIEW on the link.
 */
package com.sydatro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.synonex.runandgun.GameRun;
import com.synonex.runandgun.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonPluginTest {

    @Test
    public void shareTextAndOpenLinkStartTheirIntents() {
        MainActivity activity = GameRun.start(null).get();

        GameRun.command("share_text", "Hello there", 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the send intent as its EXTRA_INTENT extra, so the text is checked on
        // that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Hello there", send.getStringExtra(Intent.EXTRA_TEXT));

        // The link string must come back unchanged as the data of the view intent.
        GameRun.command("open_link", "https://example.org/", 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/", view.getDataString());
    }
}
