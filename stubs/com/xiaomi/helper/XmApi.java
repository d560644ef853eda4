// Stand-in for the Xiaomi launcher helper: the three launcher calls, logged.
package com.xiaomi.helper;

import android.app.Activity;
import android.util.Log;

public class XmApi {
    private static final String TAG = "XmApi";

    public static void onLauncherCreate(Activity activity) {
        Log.i(TAG, "onLauncherCreate");
    }

    public static void onLauncherPause(Activity activity) {
        Log.i(TAG, "onLauncherPause");
    }

    public static void onLauncherResume(Activity activity) {
        Log.i(TAG, "onLauncherResume");
    }
}
