/*
 * Stamps analytics logs with tracker, session, serial-number, user and screen-orientation data and
 * hands them to a background sender thread. Before that, it diverts logs whose event category is a
 * histogram or counting category into per-key aggregate objects. send is the single entry point:
 * it rejects logs when logging is disabled, the log is null or the tracker is closed, then either
 * aggregates the log or throttles it with a token bucket before filling the payload. Activity
 * start/stop and custom session start/stop share one lazily created Session, whose mode is fixed
 * by whichever pair is used first. Stopping an activity sends an "_activity" stop event with its
 * duration back through send.
 */
package com.htc.studio.software.BDILogger;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.htc.studio.bdi.log.BDIPayload;
import com.htc.studio.bdi.log.ClientPayload;
import com.htc.studio.bdi.log.Screen;
import com.htc.studio.bdi.log.Timestamp;
import com.htc.studio.bdi.log.User;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends BDILog to a trackingId.
 */
class SimpleTracker implements Tracker {
    /**
     * Aggregators keyed by category_action_label; they are only read or inserted while holding
     * this tracker's monitor, in sendToSpecialCategory.
     */
    private final Map<String, AggregateLogInterface> mAggLogMap;
    private final String mTrackerId;
    private final TrackerHandler mHandler;
    private final ParameterLoader mParameterFetcher;
    /**
     * Receives each filled payload in sendBDILog; it stays null when the constructor is given a
     * null argument.
     */
    private volatile ULoggerThread mThread;
    // Throttling parameters.
    private static final long MAX_TOKENS = 120000L;
    /**
     * Each send costs 500 of the millisecond tokens, and tokens refill at one per elapsed
     * millisecond, so a full bucket allows a burst of 240 sends and then one send per 500 ms.
     */
    private static final long TIME_PER_TOKEN_MILLIS = 500L;
    /**
     * Starts full, so the first tokensAvailable call skips the refill and only records
     * mLastTrackTime.
     */
    private long mTokens = MAX_TOKENS;
    private long mLastTrackTime;
    /**
     * Volatile because close and send may run on different threads; once true, send refuses every
     * log.
     */
    private volatile boolean mIsTrackerClosed = false;

    /**
     * Created on the first activityStart or customSessionStart; its isActivitySession flag then
     * locks this tracker to that kind of call.
     */
    private Session mSession = null;
    private boolean mEnableAutoActivityReports = false;
    /**
     * Static, so all trackers share one serial-number source; each constructor call with valid
     * arguments replaces and re-initializes it.
     */
    private static SerialNumber mSerialNum; // for attach SerialNum.

    /**
     * Kept as a builder and built afresh for every sent log; null means the logs carry no
     * tracker-level user info.
     */
    private User.Builder mUserInfo = null;

    /**
     * When any argument is null, the error is logged and a tracker with a null id, handler,
     * context and parameter loader is built instead of throwing.
     */
    public SimpleTracker(String trackingId, TrackerHandler handler, ULoggerThread thread, final Context context) {
        Log.dDebug("new SimpleTracker, id=" + trackingId);

        if (trackingId == null || handler == null || thread == null || context == null) {
            Log.e("Error: SimpleTracker. cannot create SimpleTracker.", new IllegalArgumentException("trackingId cannot be null"));

            mAggLogMap = new HashMap<String, AggregateLogInterface>();
            mHandler = null;
            mTrackerId = null;
            mContext = null;
            mParameterFetcher = null;

        } else {
            mAggLogMap = new HashMap<String, AggregateLogInterface>();
            mHandler = handler;
            mTrackerId = trackingId;
            mThread = thread;
            mContext = context;
            mParameterFetcher = new ParameterLoader(mContext);
            mSerialNum = new SerialNumber();
            mSerialNum.init(mContext, "BDILoggerSerailNumber");

        }
    }

    @Override
    public void close() {
        // Release the Handler's reference to this Tracker.
        mIsTrackerClosed = true;
        // The flag is set before the handler is told, so send rejects logs from this point on.
        mHandler.closeTracker(this);
    }

    @Override
    public void setUserInfo(String userId, String userName, String userEmail, String userProvider) {
        // Each call replaces any earlier info entirely. Null arguments leave that field unset, and
        // even all-null arguments store a non-null empty builder, so later logs carry an empty
        // user rather than none.
        User.Builder info = new User.Builder();

        if (userId != null) {
            info.id(userId);
        }

        if (userName != null) {
            info.name(userName);
        }

        if (userEmail != null) {
            info.email(userEmail);
        }

        if (userProvider != null) {
            info.provider(userProvider);
        }

        mUserInfo = info;
    }

    @Override
    public void clearUserInfo() {
        mUserInfo = null;
    }

    @Override
    public void activityStart(Activity activity) {
        // Uses the class's canonical name as the activity name and the Activity instance itself as
        // the key object.
        activityStart(activity.getClass().getCanonicalName(), activity);
    }

    @Override
    public void activityStop(Activity activity){
        activityStop(activity.getClass().getCanonicalName(), activity);
    }

    @Override
    public void activityStart(String activityName) {
        // With no object, the name alone becomes the map key, so two overlapping starts of the
        // same name share one entry.
        activityStart(activityName, null);
    }

    @Override
    public void activityStop(String activityName) {
        activityStop(activityName, null);
    }

    @Override
    public void activityStart(String activityName, Object activityObject) {
        if (mEnableAutoActivityReports) {
            Log.vDebug("Tracker: activityStart() is Skipped, because Auto Activity Reports is enabled. activityName=" + activityName);
        } else {
            activityStartInternal(activityName, activityObject);
        }
    }

    @Override
    public void activityStop(String activityName, Object activityObject){
        if (mEnableAutoActivityReports) {
            Log.vDebug("Tracker: activityStop() is Skipped, because Auto Activity Reports is enabled. activityName=" + activityName);
        } else {
            activityStopInternal(activityName, activityObject);
        }
    }

    /**
     * Records a start timestamp under a key and starts the session. The first call creates an
     * activity-mode Session bound to the context; later calls are refused if the tracker is
     * already in custom-session mode.
     */
    public void activityStartInternal(String activityName, Object activityObject){
        if(activityName == null) {
            Log.throwException("Error: activityStartInternal(). The activityName is NULL. It cannot be NULL.");
            return;
        } else {
            if (mSession == null) {
                mSession = new Session(true, this, mContext);
            } else {
                if (!mSession.isActivitySession()) {
                    Log.throwException("Error: activityStartInternal(). The tracker already is used to call customSessionStart/Stop, it can't be used to call activityStart/Stop. Please create another tracker to call activityStart/Stop. TrackerID=" + mTrackerId);
                    return;
                }
            }

            String mapkey;
            if (activityObject != null){
                // Keying by toString lets two objects that share one activity name be tracked
                // separately, provided their strings differ.
                mapkey = activityObject.toString();
            } else {
                mapkey = activityName;
            }

            Long startTime = mActivityMap.get(mapkey);

            // A key that is still present means start was called twice without a stop; if
            // Log.throwException returns, the put below overwrites the earlier timestamp.
            if (startTime != null) {
                Log.throwException("Error: activityStartInternal(). The activity " + activityName
                        + " is already started and not stopped yet. So it can not be start again. activityObj="+ activityObject);
            }

            Log.dDebug("Tracker: activityStartInternal(). activityName=" + activityName + ", activityObj=" + activityObject);

            // Session.start is called on every activity start, not only the first.
            mSession.start(null);
            // mActivityMap holds at most three keys; a fourth put evicts the eldest entry and
            // reports it (see LimitSizeHashMap).
            mActivityMap.put(mapkey, System.currentTimeMillis());
        }
    }

    /**
     * Mirrors activityStartInternal: it finds the start timestamp under the same key, sends a stop
     * event with the elapsed time and forgets the key.
     */
    public void activityStopInternal(String activityName, Object activityObject){
        if(activityName == null){
            Log.throwException("Error: activityStopInternal(). The activityName is NULL. It cannot be NULL.");
        } else {
            if (mSession == null) {
                Log.throwException("Error: activityStopInternal(). activityStart() is not called yet. Activity Name=" + activityName + ", activityObj=" + activityObject);
            } else {
                if (!mSession.isActivitySession()) {
                    Log.throwException("Error: activityStopInternal(). The tracker is already used to call customSessionStart/Stop, it can't be used to call activityStart/Stop. Please create another tracker to call activityStart/Stop. TrackerID=" + mTrackerId);
                } else {

                    String mapkey;
                    if (activityObject != null)
                    {
                        mapkey = activityObject.toString();
                    } else {
                        mapkey = activityName;
                    }

                    Long startTime = mActivityMap.get(mapkey);

                    if (startTime == null) {
                        Log.throwException("Error: activityStopInternal(). The activity " + activityName
                                + " never start, it can't be stopped. The other possible reason of this error is you start other more than two activities before this activities stopped. activityObj=" + activityObject);
                    } else {
                        Log.dDebug("Tracker: activityStopInternal(). activityName=" + activityName + ", activityObj=" + activityObject);
                        long stopTime = System.currentTimeMillis();
                        // Example: an activity started at 10000 ms and stopped at 13500 ms gives a
                        // 3500 ms duration on the stop event.
                        long duration = stopTime - startTime;
                        // The stop event goes through send, so it is subject to the logger switch,
                        // the closed check and throttling like any other log.
                        sendScreenStopLog(duration, activityName);
                        mActivityMap.remove(mapkey);
                        if (mActivityMap.size() == 0) {
                            // When there is no activity in the stack, the session is stopped automatically.
                            mSession.stop();
                        }
                    }
                }
            }
        }
    }

    /**
     * The first call puts the tracker into custom mode with a Session that has no context; a
     * tracker already in activity mode refuses the call.
     */
    @Override
    public void customSessionStart(String category) {
        if (mSession == null) {
            mSession = new Session(false, this, null);
        } else {
            if (mSession.isActivitySession()) {
                Log.throwException("Error: sessionStart(). The tracker already called activityStart/Stop, it can't use SessionStart/Stop. Please create another tracker to call SessionStart/Stop");
                return;
            }
        }
        Log.dDebug("Tracker: sessionStart. category=" + category);

        // The category is stored by the session and later read back by fillSessionInfo and
        // customSessionStop.
        mSession.start(category);
    }

    @Override
    public void customSessionStop() {
        if (mSession == null) {
            Log.throwException("Error: sessionStop(). sessionStart() is not called yet.");
        } else {
            if (mSession.isActivitySession()) {
                Log.throwException("Error: sessionStop(). The tracker already called activityStart/Stop, it can't use SessionStart/Stop. Please create another tracker to call SessionStart/Stop");
            } else {
                Log.dDebug("Tracker: sessionStop. category=" + mSession.getCategory());
                mSession.stop();
            }
        }
    }

    @Override
    public void send(final BDILog log) {
        // The checks run in this order: a disabled logger drops the log silently, even before the
        // null check, and only then are null logs and closed trackers reported as errors.
        if(mHandler.getEnableLogger() == false){
            Log.iDebug("Tracker.send(), BDILogger is being turned off. Log will not be sent.");
        } else if (log == null) {
            Log.throwException("Error: send(). Cannot send a null log !!!!");
        } else if (mIsTrackerClosed) {
            Log.throwException("Error: send(). This Tracker is closed. It can't be used to send log.");
        } else if (!sendToSpecialCategory(log)){
            sendBDILog(log);
        }
    }

    private void sendBDILog(final BDILog log) {
        // Read before the throttle check so that the throttling warning can name the serial number
        // too.
        long serialNum = SimpleTracker.mSerialNum.get();

        // A throttled log is dropped and only counted in the internal status report.
        if (!tokensAvailable()) {
            Log.wDebug("Too many hits sent too quickly, throttling invoked. SN=" + serialNum);
            InternalStatusReport.getInstance().saveCountTokenNotAvailable();
        } else {
            Log.dDebug("Tracker.send(), trackingId=" + mTrackerId + ", SN=" + serialNum);

            // The log's own payload builder is filled in place, in this order, and then passed to
            // the sender thread.
            BDIPayload.Builder payload = log.getPayload();
            fillRecordTimestamp(payload);
            fillTrackerInfo(payload);
            fillSessionInfo(payload);
            fillSerialNumber(payload, serialNum);
            fillUserInfo(payload);
            fillScreenOrientation(payload);

            mThread.send(payload);
        }
    }

    /**
     * Returns true when the log was consumed, either by being added to an aggregator or by being
     * dropped because a histogram-category log has no timing. It returns false for other
     * categories and for payloads without an event, so send transmits those normally.
     */
    private boolean sendToSpecialCategory(final BDILog log){
        boolean isLogSent = false;

        // Check if the BDILog need to be add into Histogram or Count Map.
        if (log != null) {
            if (log.getPayload() != null) {
                if (log.getPayload().event != null) {
                    String category = log.getPayload().event.category;
                    boolean isHistogramLog;

                    // Histogram categories are checked first, so a category that both classes
                    // accept is treated as a histogram.
                    if (DistributionHistogram.isThisCategory(category)) {
                        isHistogramLog = true; // Is a Histogram Category.
                    } else {
                        if (CountingLog.isThisCategory(category)) {
                            isHistogramLog = false; // Is a Counting Category.
                        } else {
                            return isLogSent; // return false
                        }
                    }

                    Long timing = log.getPayload().timing;
                    if (isHistogramLog && timing == null) {
                        isLogSent = true;
                        Log.eDebug("You defined the bl_timingHistogramCategory string in resource xml, and use this string as event category, " +
                                "that means you want this BDILog add to timing histogram." +
                                "So you must use addTiming(long) of BDILogBuilder to add a timing value to this BDILog." +
                                "Then BDILogger can add this timing value to Timing Histogram." +
                                "This error means you forget to call addTiming(long) of BDILogBuilder.");
                        return isLogSent;
                    }

                    // If histogram, then MUST store the timing value.
                    if (!isHistogramLog) {
                        // Counting logs always pass a null timing to add, even when the log
                        // carried one.
                        timing = null; // MUST be null to indicate this log is a CountingLog.
                    }

                    String action = log.getPayload().event.action;
                    String label = log.getPayload().event.label;
                    // Example: category "perf", action "load" and a null label give the key
                    // "perf_load_null", because Java string concatenation writes null as "null".
                    String key = category + "_" + action + "_" + label;

                    // MUST access histogram map with synchronized by this Tracker to avoid
                    // 1. multi-thread access crash.
                    // 2. multi-thread add same key twice causing missing logs in both HistogramLog object.
                    AggregateLogInterface agglog;
                    // This is the same monitor that the synchronized tokensAvailable method uses.
                    synchronized (this) {
                        agglog = mAggLogMap.get(key);
                        if (agglog == null) {
                            // First time for new category+action+label add to histogram.
                            if (isHistogramLog) {
                                agglog = new DistributionHistogram(key, category, action, label, this);
                            } else {
                                agglog = new CountingLog(key, category, action, label, this);
                            }
                            mAggLogMap.put(key,agglog);
                        }
                    }

                    // Only the lookup and insertion are locked; add is called after the monitor
                    // has been released.
                    agglog.add(timing);

                    isLogSent = true;
                }
            }
        }

        return isLogSent;
    }

    private void fillRecordTimestamp(final BDIPayload.Builder payload){
        Timestamp.Builder info = BDILogFillingHelper.fillTimestamp();
        payload.record(info.build());
    }

    private void fillTrackerInfo(final BDIPayload.Builder payload){
        payload.tracker(mTrackerId);
    }

    private void fillSessionInfo(final BDIPayload.Builder payload){
        // Do NOT fill sessionInfo if no session is started.
        Session session = mSession;
        // mSession is read once into a local so that the null check and the use see the same
        // object; logs sent before any session start carry no session info.
        if (session != null) {
            com.htc.studio.bdi.log.Session.Builder sessionInfo = BDILogFillingHelper.fillSessionInfo(session.getId(), session.getCategory());
            if (sessionInfo != null) {
                ClientPayload.Builder clientpayload = BDILogFillingHelper.appendToClientPayload(payload.client, sessionInfo, null, null, null);
                payload.client(clientpayload.build());
            }
        }
    }

    private void fillSerialNumber(final BDIPayload.Builder payload, final long serialNum){
        payload.sn(serialNum);
    }

    private void fillUserInfo(final BDIPayload.Builder payload){
        if (payload.user == null) {
            // User info set on the log itself takes precedence over the tracker's.
            if (mUserInfo != null) {
                payload.user(mUserInfo.build());
            }
        }
    }

    private void fillScreenOrientation(final BDIPayload.Builder payload){
        // Orientation is filled only when the log already carries client screen info; otherwise
        // the payload is left untouched.
        if (payload.client != null) {
            if (payload.client.screen != null) {
                // New builders are seeded from the existing client and screen, the orientation is
                // set on them, and the rebuilt client then replaces payload.client.
                ClientPayload.Builder clientInfo = new ClientPayload.Builder(payload.client);
                Screen.Builder info = new Screen.Builder(payload.client.screen);

                String oritationStr = "";
                // Get device screen orientation (landscape or portrait).
                final int orientation = this.mContext.getResources().getConfiguration().orientation;
                switch (orientation) {
                    case Configuration.ORIENTATION_LANDSCAPE :
                        oritationStr = "landscape";
                        break;
                    case Configuration.ORIENTATION_PORTRAIT :
                        oritationStr = "portrait";
                        break;
                    default:
                        break;
                }
                info.orientation(oritationStr);
                clientInfo.screen(info.build());
                payload.client(clientInfo.build());
            }
        }
    }

    /**
     * Implements eviction when tokens are not available.
     * Also tracks tokens when they are available.
     */
    synchronized boolean tokensAvailable() {
        final long timeNow = System.currentTimeMillis();

        // The refill happens only below the cap, and it is bounded by the cap, so a long idle
        // period never stores more than 120000 tokens.
        if (mTokens < MAX_TOKENS) {
            // Add tokens for the time between the last track and the current track.
            final long timeElapsed = timeNow - mLastTrackTime;
            if (timeElapsed > 0) {
                mTokens = Math.min(MAX_TOKENS, mTokens + timeElapsed);
            }
        }
        // Updated on every call, including denied ones, so each refill counts only the time since
        // the previous call.
        mLastTrackTime = timeNow;

        final boolean tokensAvailable;
        // Example: after a 240-send burst, tokens are at 0. A call 250 ms later refills to 250 and
        // is denied; a call 250 ms after that refills to 500, is allowed and leaves 0.
        if (mTokens >= TIME_PER_TOKEN_MILLIS) {
            mTokens -= TIME_PER_TOKEN_MILLIS;
            tokensAvailable = true;
        } else {
            tokensAvailable = false;
        }
        return tokensAvailable;
    }

    // Record the current started activities.
    class LimitSizeHashMap<K, V> extends LinkedHashMap<K, V> {
        /**
         * Overflow is checked after each put: inserting a fourth started activity evicts the
         * eldest entry, which is the earliest started because this LinkedHashMap keeps insertion
         * order.
         */
        private static final int MAX_MAP_SIZE = 3;
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            if (size() > MAX_MAP_SIZE) {
                String activitymap = "Current started Activities (eldest to latest):  (max size is " + MAX_MAP_SIZE + ")\n";
                // The new entry is already inserted when this runs, so the message lists four
                // keys, including the one about to be evicted.
                for (String activity : mActivityMap.keySet()) {
                    activitymap += activity + "\n";
                }
                Log.throwException("Error: You start a new activity before the eldest activity " + eldest.getKey()
                        + " is stopped. You maybe forget to call the activityStop() of " + eldest.getKey()
                        + ".Now the start timestamp of " + eldest.getKey()
                        + " is dropped.If all activity behavior is correct but you still see this error. Please contact the owner of BDILogger.\n"
                        + activitymap);
            }
            return size() > MAX_MAP_SIZE;
        }
    }

    /**
     * Maps activity object strings or names to start times in milliseconds. It is declared after
     * the inner class but is initialized with the other field initializers before the constructor
     * body runs.
     */
    private final Map<String, Long> mActivityMap = new LimitSizeHashMap<String, Long>();

    /**
     * Builds an "_activity"/"stop" event whose label is the screen name and whose timing is the
     * activity duration.
     */
    private void sendScreenStopLog(long activitydurationInMillisecond, String activityname){
        String action = "stop";
        String screenName = null;
        String category = "_activity";

        /**
         * Look up user defined screen name.
         */
        screenName = this.mParameterFetcher.getString(activityname);

        // Falls back to the raw activity name when no screen name is configured for it.
        if (screenName == null){
            screenName  = activityname;
        }

        BDILog log = BDILogBuilder.createEvent(category, action, screenName, null).addTiming(activitydurationInMillisecond).build();
        this.send(log);
    }

    @Override
    public String toString(){
        // Appends the tracker id to Object's default string, which gives the class name and
        // identity hash.
        return super.toString() + ", TrackerID=" + mTrackerId;
    }

    /**
     * Assigned in both constructor branches; fillScreenOrientation reads the current configuration
     * through it.
     */
    private final Context mContext;

    /**
     * When enabled, the public activityStart/activityStop overloads do nothing, while
     * activityStartInternal and activityStopInternal still record activities.
     */
    void setEnableAutoActivityReports(boolean enableAutoActivityReports) {
        mEnableAutoActivityReports = enableAutoActivityReports;
    }
}
