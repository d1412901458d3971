package com.htc.studio.software.BDILogger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * CountingLog is aggregate log. It can count the times of event in a period and generate ONE log to send. 
 * 1) Initialize()    2) add()    3) Generate log, send log and reset. 
 */

class CountingLog implements AggregateLogInterface {
	
	//if the category is in sCategoryList, it is a CountingLog.
	private static List<String> sCategoryList;
	
	private Long mStartTime = null;
	// The window's one-shot timer; reset() ends its thread.
	private Timer mTimer;
	private final String mCategory;
	private final String mAction;
	private final String mName;
	private final String mLabel;
	private final long mPeriod;
	private final Tracker mTracker;
	private long mCount;
	
	/**
	 * If throwException returns, bad arguments are replaced: "null" strings, the internal tracker,
	 * or a period of 2000 ms.
	 */
	CountingLog(String name, String category, String action, String label, Tracker tracker, long sendLogPeriodMillisecond) {
		if (name == null){
			Log.throwException("CountingLog, the name can not be null.");
			name = "null";
		}
		if (category == null) {
			Log.throwException("CountingLog, the category can not be null.");
			category = "null";
		}
		if (action == null) {
			Log.throwException("CountingLog, the action can not be null.");
			action = "null";
		}
		if (tracker == null ){
			Log.throwException("CountingLog, the tracker can not be null.");
			tracker = BDILogger.getInstance().getTracker("_BDILoggerInternalUseTracker_");
		}
		if (sendLogPeriodMillisecond < 1) {
			Log.throwException("CountingLog, the sendLogPeriodMillisecond can not be smaller than 1.");
			sendLogPeriodMillisecond = 2000;
		}
		
		mName = name;
		mCategory = category;
		mAction = action;
		mLabel = label;
		mTracker = tracker;
		mPeriod = sendLogPeriodMillisecond;
		
		Log.vDebug("CountingLog, name="+ mName +", tracker="+ mTracker +", period="+ mPeriod);
		
		mStartTime = null;
	}
	
	CountingLog(String name, String category, String action, String label, Tracker tracker) {
		this(name, category, action, label, tracker, 2000);
	}
	
	class SendLogTimerTask extends TimerTask {
		@Override
		public void run() {
			Log.vDebug("CountingLog, name="+ mName +", Timer run");
			BDILog log = genLogAndReset();
			mTracker.send(log);
		}
	}
	
	/**
	 * newValue is ignored and only calls are counted. The first add in a window starts a one-shot
	 * Timer, and its own thread, that sends and resets after mPeriod ms.
	 */
	@Override
	public synchronized boolean add(Long newValue) {
		// if the counter is not started, start it.
		if (mStartTime == null) {
			Log.vDebug("CountingLog, name="+ mName +", new Timer, period="+ mPeriod);
			mTimer = new Timer();
			mTimer.schedule(new SendLogTimerTask(), mPeriod);
			mStartTime = System.currentTimeMillis();
		}			
		
		++mCount;

		return true;
	}
	
	/**
	 * Synchronized with add so no count is lost between building the log and resetting. The next
	 * add after the reset starts a new window.
	 */
	private synchronized BDILog genLogAndReset() {
		
		// The "_" prefix keeps the aggregate category apart from app categories. The timing is the
		// window's actual length in ms.
		BDILogBuilder logbuilder = BDILogBuilder.createEvent("_"+ mCategory, mAction, mLabel, mCount);
		if (mStartTime != null) {
			logbuilder.addTiming(System.currentTimeMillis() - mStartTime);
		} else {
			Log.throwException("CountingLog, name="+ mName +", genLogAndReset, mStartTime == null.");
		}
		
		BDILog log = logbuilder.build();		
		Log.vDebug("CountingLog, name="+ mName +", send log="+ log.getPayload().build().toString());
		
		reset();
		return log;
	}
	
	private void reset(){
		mCount = 0;
		mStartTime = null;
		mTimer.cancel();
	}
	
	@Override
	public String getName() {
		return mName;
	}
	
    //used by BDILogger to set name list to CountingLog when app start up.
    static void setCategoryList(List<String> categoryList) {
    	sCategoryList = categoryList;
    }
    
    //used by Tracker to judge a new logbuilder is a CountingLog or not.
    static boolean isThisCategory (String category) {
    	// A null category or an unset list always gives false.
    	if ( category != null && sCategoryList != null ) 
    		return sCategoryList.contains(category)? true:false;
    	return false;
    }
}
