/*
 * Keeps one Google Analytics tracker per TrackerName for the whole process, so every screen that
 * asks for the same name gets the same tracker object.
 */
package com.htc.se.visual.panomg;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application object. It hands out the Google Analytics tracker that the gallery and editor
 * screens send their screen views and button events through.
 */
public class AnalyticsSampleApp extends Application {

    /**
     * Google Analytics property the app reports to.
     */
    private static final String PROPERTY_ID = "UA-00000000-0";

    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
    }

    /**
     * Read and written only inside the synchronized getTracker, so two threads asking at once
     * still end up sharing one tracker per name.
     */
    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Makes the tracker on first use and returns that same one afterwards.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            Tracker t = GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }
}
