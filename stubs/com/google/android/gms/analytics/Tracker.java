// Stand-in for Google Analytics' tracker: send writes the hit, with the tracker's id and screen
// name, to android.util.Log, which stands in for the analytics server.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final TreeMap<String, String> params = new TreeMap<>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        TreeMap<String, String> sent = new TreeMap<>(params);
        sent.putAll(hit);
        Log.i("Analytics", "hit " + sent);
    }
}
