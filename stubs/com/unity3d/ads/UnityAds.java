// Stand-in for Unity Ads: initialize makes every non-empty placement ready; show plays the ad to
// the end through the listener. The log stands in for the screen.
package com.unity3d.ads;

import android.app.Activity;
import android.util.Log;

public class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { SHOW_ERROR }

    private static IUnityAdsListener s_listener;

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener) {
        s_listener = listener;
    }

    public static boolean isReady(String placementId) {
        return s_listener != null && placementId != null && !placementId.isEmpty();
    }

    public static void show(Activity activity, String placementId) {
        if (!isReady(placementId)) {
            if (s_listener != null)
                s_listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, placementId);
            return;
        }
        Log.i("UnityAds", "shown: " + placementId);
        s_listener.onUnityAdsStart(placementId);
        s_listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
    }
}
