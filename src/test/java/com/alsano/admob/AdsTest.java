/*
 * Tests the ad plugins through game commands and through direct callbacks. The interstitial must
 * show only after a prepare, then load another. The rewarded ad must reward each show and report
 * failure or cancel otherwise. The Unity Ads plugin must report success, failure, cancel and
 * error. Expected notifies use the id|str|int form of NativeBridge.Notify.
 */
package com.alsano.admob;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sydatro.unity_ads.UnityADsPlugin;
import com.synonex.runandgun.GameRun;
import com.synonex.runandgun.MainActivity;
import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The unit id that every Ads log line is expected to name.
     */
    private static final String UNIT = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";

    @Test
    public void interstitialShowsOnlyWhenPreparedAndLoadsTheNext() {
        GameRun.start(null);

        // A show before any prepare logs nothing, so the log starts with the load from prepare;
        // each show is followed by a new load.
        GameRun.command("interstitial_show", "", 0);
        GameRun.command("interstitial_prepare", "", 0);
        GameRun.command("interstitial_show", "", 0);

        assertEquals(Arrays.asList("interstitial loaded: " + UNIT, "interstitial shown: " + UNIT, "interstitial loaded: " + UNIT),
                GameRun.logs("Ads"));
    }

    @Test
    public void rewardedVideoRewardsAndLoadsTheNext() {
        GameRun.start(null);

        // Both shows reward 10 coins, so a new ad must have been loaded after the first show.
        assertEquals(Arrays.asList("admob_rewarded_ad_success|coins|10"), GameRun.command("admob_rewarded_ad_show", "", 0));
        assertEquals(Arrays.asList("admob_rewarded_ad_success|coins|10"), GameRun.command("admob_rewarded_ad_show", "", 0));
    }

    @Test
    public void rewardedVideoFailsWithoutAnAdAndCancelsWithoutAReward() {
        MainActivity activity = GameRun.start(null).get();
        // Built outside the activity's plugin list: one with an empty unit id, one closed without
        // a reward, and one created while offline.
        ADMobRewardedAdPlugin failing = new ADMobRewardedAdPlugin("");
        ADMobRewardedAdPlugin closing = new ADMobRewardedAdPlugin("unit");
        ADMobRewardedAdPlugin offline = new ADMobRewardedAdPlugin("unit");
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        failing.OnActivityCreate(activity);
        failing.OnCommand(activity, "admob_rewarded_ad_show", "", 0);
        closing.OnActivityCreate(activity);
        closing.onRewardedVideoAdClosed();
        // The network is removed only while offline is created and is restored before it is shown.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        offline.OnActivityCreate(activity);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        offline.OnCommand(activity, "admob_rewarded_ad_show", "", 0);
        offline.OnCommand(activity, "admob_rewarded_ad_show", "", 0);

        // All three plugins notify into one queue in call order; only the last entry is a reward.
        assertEquals(Arrays.asList("admob_rewarded_ad_failed||0", "admob_rewarded_ad_failed||0", "admob_rewarded_ad_failed||0",
                "admob_rewarded_ad_cancel||0", "admob_rewarded_ad_failed||0", "admob_rewarded_ad_failed||0",
                "admob_rewarded_ad_success|coins|10"), GameRun.notifies());
    }

    @Test
    public void unityAdsReportsEachOutcome() {
        GameRun.start(null);
        // Built directly so its listener callbacks can be called by hand.
        UnityADsPlugin plugin = new UnityADsPlugin("game");

        List<String> shown = GameRun.command("unity_ads_show", "video", 0);
        // An empty placement is expected to fail as not ready, while video succeeds.
        List<String> notReady = GameRun.command("unity_ads_show", "", 0);
        // A skipped finish must report cancel, and a show error must report failed.
        plugin.onUnityAdsFinish("video", UnityAds.FinishState.SKIPPED);
        plugin.onUnityAdsError(UnityAds.UnityAdsError.SHOW_ERROR, "video");

        assertEquals(Arrays.asList("unity_ads_success||0"), shown);
        assertEquals(Arrays.asList("unity_ads_failed||0"), notReady);
        assertEquals(Arrays.asList("unity_ads_cancel||0", "unity_ads_failed||0"), GameRun.notifies());
    }
}
