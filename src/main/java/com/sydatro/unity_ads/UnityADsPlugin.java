/*
 * Connects the Unity Ads SDK to the native bridge. The constructor stores a game ID and registers
 * one show command. OnActivityCreate initializes the SDK with that ID and with this object as the
 * listener. OnCommand sends the show command to showAD. Results come back through the listener
 * callbacks: a finished ad becomes a success or cancel notification, and an SDK error, or a show
 * request made before the placement is ready, becomes a failure notification.
 */
package com.sydatro.unity_ads;

import com.alsano.BaseActivity;
import com.alsano.BasePlugin;
import com.alsano.NativeBridge;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class UnityADsPlugin extends BasePlugin implements IUnityAdsListener {

    /**
     * OnCommand compares incoming ids against this value, and the constructor passes the same
     * string to registerCommand.
     */
    private static final String AD_SHOW_COMMAND = "unity_ads_show";
    private static final String AD_FAILED_NOTIFY = "unity_ads_failed";
    private static final String AD_CANCEL_NOTIFY = "unity_ads_cancel";
    private static final String AD_SUCCESS_NOTIFY = "unity_ads_success";

    /**
     * Game ID passed to UnityAds.initialize; OnActivityCreate is the only place that reads it.
     */
    private String m_UnitID;

    public UnityADsPlugin(String unit_id) {
        m_UnitID = unit_id;

        registerCommand(AD_SHOW_COMMAND);
    }

    @Override
    public void OnActivityCreate(BaseActivity p_Activity) {
        if (DEBUG_MODE) NativeBridge.LogMessage("UnityADsPlugin preparing with ID:" + m_UnitID);

        UnityAds.initialize	(p_Activity, m_UnitID, this);

    }

    @Override
    public void OnActivityDestroy(BaseActivity p_Activity) {

    }

    @Override
    public void OnActivityStart(BaseActivity p_Activity) {

    }

    @Override
    public void OnActivityStop(BaseActivity p_Activity) {

    }

    @Override
    public void OnActivityPause(BaseActivity p_Activity) {

    }

    @Override
    public void OnActivityResume(BaseActivity p_Activity) {

    }

    @Override
    public void OnActivityWindowFocusChanged(BaseActivity p_Activity, boolean p_HasFocus) {

    }

    @Override
    public boolean OnCommand(BaseActivity p_Activity, String p_Id, String p_StringValue, int p_IntValue) {

        // Only the show command returns true; any other id returns false. For example, id
        // "unity_ads_show" with string value "video" shows placement "video" and returns true, and
        // the int value is ignored.
        boolean l_bReturn = false;

        if (p_Id.equals(AD_SHOW_COMMAND)) {

            showAD(p_Activity, p_StringValue);

            l_bReturn = true;
        }

        return l_bReturn;
    }

    private void showAD(BaseActivity p_Activity, String p_PlacementId) {

        // If the placement is not ready, nothing is shown and the failure notification is sent at
        // once, so the caller gets an answer without waiting on the SDK.
        if (UnityAds.isReady(p_PlacementId))
            UnityAds.show(p_Activity, p_PlacementId);
        else
            NativeBridge.PluginNotify(AD_FAILED_NOTIFY, "", 0);
    }


    @Override
    public void onUnityAdsReady(String placementId) {
        if (DEBUG_MODE) NativeBridge.LogMessage("UnityADsPlugin::onUnityAdsReady(" + placementId + ")");
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        if (DEBUG_MODE) NativeBridge.LogMessage("UnityADsPlugin::onUnityAdsStart(" + placementId + ")");
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        if (DEBUG_MODE) NativeBridge.LogMessage("UnityADsPlugin::onUnityAdsFinish(" + placementId + "," + finishState + ")");

        // Any finish state other than COMPLETED, such as SKIPPED or ERROR, is reported as a
        // cancel, not as a failure.
        if (finishState == UnityAds.FinishState.COMPLETED)
            NativeBridge.PluginNotify(AD_SUCCESS_NOTIFY, "", 0);
        else
            NativeBridge.PluginNotify(AD_CANCEL_NOTIFY, "", 0);

    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
        if (DEBUG_MODE) NativeBridge.LogMessage("UnityADsPlugin::onUnityAdsError(" + unityAdsError + "," + message + ")");

        // This sends the same failure notification as an unready placement, so the receiver can't
        // tell the two cases apart.
        NativeBridge.PluginNotify(AD_FAILED_NOTIFY, "", 0);
    }
}
