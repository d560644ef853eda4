/*
 * Launch activity for the game. Each lifecycle override calls the base class first and then passes
 * create, pause and resume on to XmApi; destroy only calls the base class. When the base class
 * sets up plugins, this activity adds the ad, analytics, billing, game services and notification
 * plugins.
 */
package com.synonex.runandgun;

import android.os.Bundle;

import com.alsano.BaseActivity;
import com.alsano.NotificationPlugin;
import com.alsano.admob.ADMobInterstitialPlugin;
import com.alsano.admob.ADMobRewardedAdPlugin;
import com.alsano.analytics.AnalyticsPlugin;
import com.alsano.game_services.GameServicesPlugin;
import com.sydatro.billing.BillingPlugin;
import com.sydatro.unity_ads.UnityADsPlugin;
import com.xiaomi.helper.XmApi;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        XmApi.onLauncherCreate(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        XmApi.onLauncherPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        XmApi.onLauncherResume(this);
    }
    
    @Override
    protected void initPlugins() {
        // The base setup runs before this activity adds its own plugins.
        super.initPlugins();

        // The Unity Ads plugin keeps this game ID and uses it in OnActivityCreate to initialize
        // the SDK.
        registerPlugin(new UnityADsPlugin("YOUR_UNITY_GAME_ID"));
        registerPlugin(new AnalyticsPlugin("YOUR_ANALYTICS_TRACKING_ID"));
        registerPlugin(new ADMobInterstitialPlugin("YOUR_ADMOB_INTERSTITIAL_UNIT_ID"));
        registerPlugin(new ADMobRewardedAdPlugin("YOUR_ADMOB_REWARDED_UNIT_ID"));
        registerPlugin(new BillingPlugin());
        registerPlugin(new GameServicesPlugin(true));
        // The notification plugin gets resource ids from R for its icon and the app name.
        registerPlugin(new NotificationPlugin(R.drawable.icon_notification, R.string.app_name));
    }
}
