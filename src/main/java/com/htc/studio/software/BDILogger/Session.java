/*
 * Tracks one session's id, category and start time, and sends a "_session" stop event with its
 * duration to the tracker when it ends. An activity session does not end on stop; it arms a timer,
 * and a start before the timer fires cancels it and keeps the same id. A plain session ends on
 * stop at once, and a start with a different category ends the running one and opens a new one.
 * start, stop and the timer's callback are synchronized on the same object.
 */
package com.htc.studio.software.BDILogger;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

class Session {

	private  int                   mActivitySessionTimeout; //in seconds; how long to wait for an activity start before the session ends
	private final Tracker          mTracker;
	private final boolean          mIsActivitySession;
	private String                 mId;	

	private boolean                mStarted;
	private long                   mStartTime;
	private String                 mCategory;


	private Timer    mTimer;            		// started by stop(), ends the activity session unless an activity starts in time
	private TimerTask mTimerTask;

	
	//Constructor
	public Session(boolean isActivitySession, Tracker tracker, Context context) {     
		mId = null;
		mStarted = false;
		mStartTime = 0;
		mCategory = null;

		mIsActivitySession = isActivitySession;
		mTracker = tracker;

		if (mIsActivitySession == true){
			// Read only for activity sessions; a plain session keeps 0, which is also the value
			// sent in its stop event.
			mActivitySessionTimeout = new ParameterLoader(context).getInt("bl_activitySessionTimeout", ULoggerConstants.DEFAULT_ACTIVITY_SESSION_TIMEOUT);
		} else {
			mActivitySessionTimeout = 0;
		}
		
	}


	public boolean isActivitySession() {
		return mIsActivitySession;
	}

	public String getId() {
		return mId;
	}

	public String getCategory() {
		return mCategory;
	}


	public synchronized void start(String category) {
		// Cancelling first means a start that arrives during the activity timeout keeps the
		// session alive.
		clearExistingTimer();
		if (mStarted) {
			if (mIsActivitySession == true) {
				//do nothing
				return;
			}

			// keep the running session if the category hasn't changed
			if (category.equals(mCategory)) {
				return;
			} else {
				//stop old session first
				stop();
			}
		}

		mStarted = true;
		mStartTime = System.currentTimeMillis();
		// Every new session gets a fresh random id, and stopRightNow sets it back to null.
		mId = UUID.randomUUID().toString();
		mCategory = category;
		Log.dDebug("Session: start. isActivitySession=" + mIsActivitySession + ", id="
				+ mId + ", category=" + mCategory);
	}

	public synchronized void stop() {
		
		if (mStarted == true) { 
			
			Log.dDebug("Session: stop. isActivitySession=" + mIsActivitySession + ", id="
					+ mId + ", category=" + mCategory);
			restartStopTimer(); //activity sessions stop after the timeout
			if (mIsActivitySession == false) {
				stopRightNow();
			}
		}
	}

	private synchronized void stopRightNow() {
		mStarted = false;
		long stoptime = System.currentTimeMillis();
		Log.dDebug("Session: stopRightNow. isActivitySession=" + mIsActivitySession + ", id="
				+ mId + ", category=" + mCategory);

		sendSessionStopLog(stoptime - mStartTime);

		mId = null;
	}

	private void sendSessionStopLog(final long sessionDuration) {

		// The timeout in seconds goes in as the event value, and the measured duration in
		// milliseconds as the timing.
		BDILog log = BDILogBuilder.createEvent("_session", "stop", null, Long.valueOf(mActivitySessionTimeout)).addTiming(sessionDuration).build();
		mTracker.send(log);
	}


	private synchronized void restartStopTimer() {

		if(mIsActivitySession) {
			Log.dDebug("Session, restartStopTimer()");
			clearExistingTimer();
			mTimerTask = new NotInForegroundTimerTask();
			mTimer = new Timer("waitForActivityStart");
			// Seconds become milliseconds: a timeout of 30 schedules the task 30,000 ms later on a
			// new timer thread.
			mTimer.schedule(mTimerTask, mActivitySessionTimeout * 1000L);

		}
	}

	private synchronized void clearExistingTimer() {
		if(mIsActivitySession) {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
		}
	}

	//TimerTask
	private class NotInForegroundTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the timer thread, so it ends the session there and sends the stop event from
			// that thread.
			Log.dDebug("Session: TimerTask run");
			//no new activity was started before the timeout
			stopRightNow();
		}
	}
	
}
