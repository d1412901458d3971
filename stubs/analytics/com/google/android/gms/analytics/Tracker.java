/*
 * A stand-in for Google Analytics (com.google.android.gms.analytics), which is not rebuilt here,
 * for running under Robolectric. A hit is not sent anywhere: it is logged with its fields.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private static final String TAG = "GoogleAnalytics";
    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    /**
     * The screen that later hits are reported for.
     */
    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(params);
        // The library keys these "&tid" and "&cd", but here they lack the "&".
        hit.put("tid", mTrackingId);
        if (mScreenName != null) {
            hit.put("cd", mScreenName);
        }
        Log.i(TAG, "hit " + hit);
    }
}
