/*
 * Keeps a process-wide registry of named stopwatches, one per label, each with its own
 * java.util.Timer that fires a one-shot timeout if the stopwatch is not stopped in time.
 * createAndStart validates the label and timeout, refuses a label already in use, registers the
 * new object and starts it; get looks an object up. Stopping or timing out removes the entry and
 * nulls its label, which is how a stopped object is recognised later. Logs go to the given tracker
 * or to the BDILogger default tracker: a "_Timing" stop event with the measured duration, or a
 * "_Timing" timeout event carrying the timeout value.
 */
package com.htc.studio.software.BDILogger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends timing information automtically.
 * If stop() is not called before the timeout time, a timeout error will be sent to Tracker.
 *
 * public class CustomizedActivity extends Activity {
 *      protected void onResume() {
 *          super.onResume();
 *          Timing timer = Timing.createAndStart("myTimer", 5000, null);
 *      }
 *
 *      protected void onPause() {
 *          super.onPause();
 *          Timing timer = Timing.get("myTimer");
 *          timer.stopAndSendLog();
 *      }
 * }
 */
public class Timing  {
    /**
     * Guarded by the class lock, since only the static synchronized methods touch it.
     */
    private static final Map<String, Timing> mTimingMap = new LinkedHashMap<String,Timing>();
    private long mTimestampStart;
    private TimerTask mTimerTask;
    private Timer mTimer;
    private int mErrorTimeoutInMillisecond;
    private String mLabel;
    private Tracker mTracker;

    /**
     * Inputs rejected here leave every field null; createAndStart applies the same checks before
     * constructing.
     */
    Timing(String label, int errorTimeoutInMillisecond, Tracker trackerToSendLog){
        if ((label == null) || (label.equals("")) || (errorTimeoutInMillisecond <= 0)) {
            Log.eDebug("Timing: create Timing fail!!, label=" + label + ", errorTimeout=" + errorTimeoutInMillisecond);
            return ;
        } else {
            // Without a tracker, fall back to the default tracker of BDILogger.
            if (trackerToSendLog == null) {
                BDILogger bdiLogger = BDILogger.getInstance();
                if (bdiLogger == null) {
                    Log.throwException("Please call BDILogger.getInstance(context) to create BDILogger before creating Timing objects."
                            + " Or set a non-null trackerToSendLog.");
                    // Used if Log.throwException returns, so that mTracker is still non-null.
                    trackerToSendLog = new NoopTracker();
                } else {
                    trackerToSendLog = bdiLogger.getDefaultTracker();
                }
            }
            mTracker = trackerToSendLog;
            mLabel = label;
            mErrorTimeoutInMillisecond = errorTimeoutInMillisecond;
        }
    }

    private boolean start(){
        Log.vDebug("Timing: start(). label=" + mLabel + ", timeout=" + mErrorTimeoutInMillisecond + " milliseconds.");
        mTimerTask = new TimeoutTimerTask();
        // Timer(String) starts a non-daemon thread named after the label, so each Timing owns one
        // thread until its timer is cancelled.
        mTimer = new Timer(mLabel);
        mTimer.schedule(mTimerTask, mErrorTimeoutInMillisecond);
        // Taken after scheduling, so the measured duration excludes the time spent creating the
        // timer.
        mTimestampStart = System.currentTimeMillis();
        return true;
    }

    private class TimeoutTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.throwException("Timing: Error Timeout. Please remember to stop any Timing that you started. Or use a longer timeout value."
                    + " duration label=" + mLabel + ", timeout=" + mErrorTimeoutInMillisecond);
            // Sends before removal because removeTimingFromMap nulls mLabel, which
            // sendTimeoutError reads.
            sendTimeoutError();
            removeTimingFromMap(mLabel);
            // Nothing else is scheduled on this Timing's timer, so its thread ends here.
            mTimer.cancel();
        }
    }

    public Long stop(){
        // mLabel is null once removeTimingFromMap has run, whether through an earlier stop or
        // through the timeout.
        if (mLabel == null) {
            // It was already stopped.
            Log.e("This Timing object is already stopped. Please use Timing.createAndStart() to start another Timing object.");
            return null;
        } else if (mTimer == null) {
            // Not started yet. Cannot stop.
            Log.eDebug("Timing: stop() Error. Timer and Tracker is not initialized.");
            return null;
        } else {
            // Example: started at 20000 ms and stopped at 20750 ms, this returns 750.
            long durationInMillisecond = System.currentTimeMillis() - mTimestampStart;
            // Cancelling before removal keeps the timeout task from firing later for a stopped
            // object.
            mTimer.cancel();
            Log.vDebug("Timing: stop(). label=" + mLabel + ", duration=" + durationInMillisecond + " milliseconds");
            removeTimingFromMap(mLabel);
            return Long.valueOf(durationInMillisecond);
        }
    }

    public Long stopAndSendLog() {
        // Saved first because stop nulls mLabel through removeTimingFromMap.
        String label = mLabel;
        Long durationInMillisecond = this.stop();
        if (durationInMillisecond != null) {
            sendTimingLog(durationInMillisecond, label);
        }

        return durationInMillisecond;
    }

    // Called by the timer task when the timeout expires.
    private void sendTimeoutError(){
        BDILog log = BDILogBuilder.createEvent("_Timing","timeout",mLabel, null).addTiming(mErrorTimeoutInMillisecond).build();
        mTracker.send(log);
    }

    private void sendTimingLog(long durationInMillisecond, String label){
        BDILog log = BDILogBuilder.createEvent("_Timing","stop",label, null).addTiming(durationInMillisecond).build();
        mTracker.send(log);
    }

    public static synchronized Timing createAndStart(String label, int errorTimeoutInMillisecond, Tracker trackerToSendLog){

        // Example: an empty label or a timeout of 0 returns null without touching the map.
        if (label == null || label.equals("") || errorTimeoutInMillisecond <= 0) {
            Log.e("Timing: createAndStart() parameter invalid!!, label=" + label + ", errorTimeout=" + errorTimeoutInMillisecond);
            return null;
        }

        Timing timing = mTimingMap.get(label);
        if (timing != null){
            Log.e("Timing: createAndStart() is ignored. Because this label is already exist. label="+label);
            return null;
        }

        timing = new Timing(label, errorTimeoutInMillisecond, trackerToSendLog);

        // Save the Timing object into map.
        mTimingMap.put(label, timing);
        Log.vDebug("Timing: duration map count=" + mTimingMap.size());
        // The entry is added before the timer is scheduled, so even an early timeout finds it in
        // the map when it removes it.
        timing.start();

        return timing;
    }

    public static synchronized Timing get(String label){

        Timing currentTiming = mTimingMap.get(label);

        if (currentTiming == null){
            Log.e("Timing: get() Error. label not exist. label="+label);
            return  null;
        }

        return currentTiming;
    }

    private static synchronized void removeTimingFromMap(String label) {
        Timing removeTiming = mTimingMap.remove(label);
        if (removeTiming == null) {
            Log.eDebug("Timing: removeTimingFromMap(). label not exitst. label=" + label);
        } else {
            Log.vDebug("Timing: duration log count=" + mTimingMap.size());
            removeTiming.mLabel = null; // Set to Null to indicate Timing.stop() is called.
        }
    }
}
