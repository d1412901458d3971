package com.htc.studio.software.BDILogger;

import android.app.Activity;

/**
 * Sends BDILog.
 */
public interface Tracker {

    /**
     * Closes this tracker so that no more BDILogs can be sent using it.
     *
     * close() may be called anytime when trying to release the resources associated with the tracker.
     * No cleanup, like sending the user's BDILog, will happen after a connection is closed. To avoid
     * loss of any events, make sure to call {@link #send} for anything you want to send before
     * calling {@link #close()}.
     */
    void close();

    /**
     * Set the user info of this tracker when sendLog().
     * The user info will be sent to server within every BDILogs sent from this tracker.
     * If set the user info to null, no user information will be sent to server.
     * <p/>
     * The BDILogger APY will NOT do integrity check of the input.
     * The following examples are OK but not recommended. These may be NG after server add integrity check.
     * <p/>
     * OK - setUserInfo("asdf", "DO NOT SAVE THIS", null, "facebook")
     * setUserInfo("id", ".", null, null)
     *
     * @param userId The user ID.
     * @param userName The user name. This can be any string.
     * @param userEmail The user e-mail address.
     * @param userProvider The provider from which the user identity is derived.
     *                     This cannot be any arbitrary string you want. The value must be defined by server.
     */
    void setUserInfo(String userId, String userName, String userEmail, String userProvider);


    /**
     * Removes the user info set by setUserInfo(). In SimpleTracker, logs sent afterwards carry a
     * user only if the BDILog itself already sets one. A user set on the log is never overwritten
     * by the tracker, before or after this call.
     */
    void clearUserInfo();


    /**
     * Sends a {@link BDILog}.
     *
     * @param log The {@link BDILog} to be sent.
     */
    void send(BDILog log);


    /**
     * Track the activity start time and store a timestamp internally.
     * This API is for Developer who use Android Application.
     * This API MUST paired with activityStop().
     *
     * @param activityObj The {@link Activity} object to be tracked.
     */
    void activityStart(Activity activityObj);

    /**
     * Find the matched activity start timestampe.
     * Calculate the time duration of this activity.
     * Send an activity stop log.
     * This API is for Developer who use Android Application.
     * This API MUST paired with activityStart().
     *
     * @param activityObj The {@link Activity} object to be stop tracked.
     */
    void activityStop(Activity activityObj);

    /**
     * Track the activity start time and store a timestamp internally.
     * This API is for Developer who use Android Application.
     * This API MUST paired with activityStop().
     *
     * @param activityname The name of this activity. For an Android Activity, it should be
     *                     activityObj.getClass().getCanonicalName()
     */
    void activityStart(String activityname);

    /**
     * Find the matched activity start timestampe.
     * Calculate the time duration of this activity.
     * Send an activity stop log.
     * This API is for Developer who use Android Application.
     * This API MUST paired with activityStart().
     *
     * @param activityname The name of this activity. For an Android Activity, it should be
     *                     activityObj.getClass().getCanonicalName()
     */
    void activityStop(String activityname);

    /**
     * Track the activity start time user defined object.
     * This API is for Developer who use non-Android Application. It can also used Android Application
     * when a user define activity object is used.
     * This API MUST paired with activityStop().
     *
     * @param activityname The name of this activity. For an Android Activity, it should be
     *                     activityObj.getClass().getCanonicalName()
     * @param activityObj The user defined object to be tracked.
     *              activityObj.toString() is used as a KEY in a HASH MAP, so it must identify
     *              the activity. If activityObj is NULL, activityname is used as the key.
     */
    void activityStart(String activityname, Object activityObj);

    /**
     * Find the matched activity start timestampe.
     * Calculate the time duration of this activity.
     * Send an activity stop log.
     * This API is for Developer who use non-Android Application. It can also used Android Application
     * when a user define activity object is used.
     * This API MUST paired with activityStart().
     *
     * @param activityname The name of this activity. For an Android Activity, it should be
     *                     activityObj.getClass().getCanonicalName()
     * @param activityObj The user defined object to be tracked.
     *              activityObj.toString() is used as a KEY in a HASH MAP, so it must identify
     *              the activity. If activityObj is NULL, activityname is used as the key.
     */
    void activityStop(String activityname, Object activityObj);

    /**
     * Starts a custom session. MUST called in pair by customSessionStop().
     *
     * @param category The name of the custom session (arbitrarily chosen).
     */
    void customSessionStart(String category);

    /**
     * Stops a custom session. MUST paired by customSessionStart() ONLY.
     */
    void customSessionStop();
}
