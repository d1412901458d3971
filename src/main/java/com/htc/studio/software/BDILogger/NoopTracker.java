/*
 * Implements Tracker with every method left empty, for callers that need a Tracker which records
 * and sends nothing.
 */
package com.htc.studio.software.BDILogger;

import android.app.Activity;

class NoopTracker implements Tracker {
    @Override
    public void close() { }
    
    @Override
    public void activityStart(Activity activity) { }

    @Override
    public void activityStop(Activity activity) { }

    @Override
    public void activityStart(String activityName) { }

    @Override
    public void activityStop(String activityName) { }

    @Override
    public void activityStart(String activityName, Object activityObject) { }

    @Override
    public void activityStop(String activityName, Object activityObject) { }

    @Override
    public void customSessionStart(String category) { }

    @Override
    public void customSessionStop() { }

    @Override
    public void setUserInfo(String userId, String userName, String userEmail, String userProvider) { }

    @Override
    public void clearUserInfo() { }

    /**
     * Logs passed here are dropped: nothing is queued, stored or sent.
     */
    @Override
    public void send(BDILog log) { }
}
