/*
 * Collects non-negative long values into fixed-width count-and-sum buckets plus a running total,
 * and after a set period sends them as one event log through a Tracker, then starts over. The
 * first add of a period starts a one-shot Timer and records the start time. When the timer fires,
 * SendLogTimerTask calls genLogAndReset, which builds the log, clears every bucket and cancels the
 * timer, so the next add opens a new period. add and genLogAndReset share the object's lock, so
 * each value lands either in the log being built or in the next period. Bad constructor arguments
 * go through Log.throwException and, when that returns, are replaced by fallbacks.
 */
package com.htc.studio.software.BDILogger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

//Bucket includes two variables, count and sum.
class DistributionHistogram implements AggregateLogInterface {

    /////////////////////////////////////////////////////////////////////////
    //
    //  DistributionHistogram's Constructor
    //
    /////////////////////////////////////////////////////////////////////////
    DistributionHistogram(String name, String category, String action, String label, long max, int bucketNum, Tracker tracker, long sendLogPeriodMillisecond) {
        // Each check reports through Log.throwException, which may throw; the fallback assignment
        // runs only when it returns instead.
        if (bucketNum < 1 || bucketNum > ULoggerConstants.MAX_DISTRIBUTION_HISTOGRAM_BUCKET_NUM) {
            Log.throwException("DistributionHistogram, the bucketNum can not larger than 60 or smaller than 1. Current bucketNum="+bucketNum);
            bucketNum = 1;
        }
        if (max <= mMin) {
            Log.throwException("DistributionHistogram, the parameter max can not be smaller than "+mMin);
            max = ULoggerConstants.TIMING_HISTOGRAM_DEFAULT_MAX;
        }
        // The range must split into equal integer widths: max 1000 with 10 buckets gives width
        // 100, while 1000 with 3 leaves remainder 1 and falls back to one bucket, which always
        // divides evenly.
        if (((max-mMin)%bucketNum) != 0) {
            Log.throwException("DistributionHistogram, the (max-min)%bucketNum should be 0. current max="+max+", min="+mMin+", bucketNum="+bucketNum);
            bucketNum = 1;
        }
        if (name == null) {
            Log.throwException("DistributionHistogram, the name can not be null.");
            name = "null";
        }
        if (category == null) {
            Log.throwException("DistributionHistogram, the category can not be null.");
            category = "null";
        }
        if (action == null) {
            Log.throwException("DistributionHistogram, the action can not be null.");
            action = "null";
        }
        if (tracker == null) {
            Log.throwException("DistributionHistogram, the tracker can not be null.");
            // Falls back to the logger's internal tracker so the histogram still has somewhere to
            // send its log.
            tracker = BDILogger.getInstance().getTracker("_BDILoggerInternalUseTracker_");
        }
        if (sendLogPeriodMillisecond < 1) {
            Log.throwException("DistributionHistogram, the sendLogPeriodMillisecond can not be smaller than 1.");
            sendLogPeriodMillisecond = ULoggerConstants.TIMING_HISTOGRAM_DEFAULT_SEND_LOG_PERIOD;
        }
            
        mName = name;
        mCategory = category;
        mAction = action;
        mLabel = label;
        mMax = max;
        mBucketNum = bucketNum;
        mTracker = tracker;
        mPeriod = sendLogPeriodMillisecond;
        Log.vDebug("DistributionHistogram, name="+mName+", max="+mMax+", bucketNum="+mBucketNum+", tracker="+mTracker+", period="+mPeriod);

        // Buckets are named by their lower bound: with max 1000 and 10 buckets the interval is
        // 100, the names run "0", "100" up to "900", and the extra eleventh bucket "1000" holds
        // values at or above max.
        mBucketArray = new Bucket[mBucketNum+1];//add a bucket for values >= mMax.
        mInterval = (mMax-mMin)/mBucketNum;
        Long tempMin = mMin;
        Log.vDebug("DistributionHistogram, name="+mName+", new Bucket Array, interval="+mInterval+", length="+mBucketArray.length);
        for (int i=0; i<mBucketArray.length; i++) {
            mBucketArray[i] = new Bucket(String.valueOf(tempMin));
            tempMin += mInterval;
        }//end for

        mTotalCountAndSum = new Bucket("Total");
        // A null start time means no period is open; add uses it to decide whether to start a
        // timer.
        mStartTime = null;

    }//end constructor

    /**
     * Uses the default max, bucket count and send period.
     */
    DistributionHistogram(String name, String category, String action, String label, Tracker tracker) {
        this(name, category, action, label, ULoggerConstants.TIMING_HISTOGRAM_DEFAULT_MAX, ULoggerConstants.TIMING_HISTOGRAM_DEFAULT_BUCKET_NUM, tracker, ULoggerConstants.TIMING_HISTOGRAM_DEFAULT_SEND_LOG_PERIOD);
    }//end constructor

    /////////////////////////////////////////////////////////////////////////
    //
    //  DistributionHistogram's public function
    //
    /////////////////////////////////////////////////////////////////////////
    @Override
    public synchronized boolean add(Long newValue) {
        // Rejected values are logged and return false without touching any bucket or starting a
        // timer.
        if (newValue == null || newValue < mMin) {
            Log.eDebug("DistributionHistogram, name="+mName+". The newValue should not be null or smaller than "+mMin+". newValue="+newValue);
            return false;
        }//end if of newValue
        // Only the first accepted value of a period creates a timer; a fresh Timer is needed
        // because reset cancels the old one, and a cancelled Timer cannot be scheduled again.
        if (mStartTime == null) {
            Log.vDebug("DistributionHistogram, name="+mName+", new Timer, period="+mPeriod);
            mTimer = new Timer();
            mTimer.schedule(new SendLogTimerTask(), mPeriod);
            mStartTime = System.currentTimeMillis();
        }

        mTotalCountAndSum.addToBucket(newValue);
        mBucketArray[fallInBucketIndex(newValue)].addToBucket(newValue);

        return true;
    }//end add

    @Override
    public String getName(){
        return mName;
    }//end getName
    /////////////////////////////////////////////////////////////////////////
    //
    //  DistributionHistogram's private function
    //
    /////////////////////////////////////////////////////////////////////////
    //Returns the index of the bucket the value falls in; values >= mMax go to the last bucket.
    private int fallInBucketIndex(Long newValue) {
        int idx;
        // Relies on newValue >= mMin, which add enforces; below max the index is
        // (value-min)/interval, always under mBucketNum, so 250 with interval 100 gives index 2,
        // the "200" bucket, and 999 gives 9.
        if (newValue >= mMax) {
            idx = mBucketArray.length-1;
        }
        else {
            idx = (int) ((newValue-mMin)/mInterval);
        }
        return idx;
    }//end fallInBucketIndex

    //Generate log from the statistical information in current bucket array.
    //Then reset the value of bucket array.
    //return BDILog.
    private synchronized BDILog genLogAndReset() {
        BDILogBuilder logbuilder;
        //Category: _Category + original category.
        logbuilder = BDILogBuilder.createEvent("_"+mCategory, mAction, mLabel, null);
        // The timing is the period's length from the first add to now; only add schedules the
        // timer and sets the start time together, so the else branch reports an unexpected state.
        if (mStartTime != null) {
            logbuilder.addTiming(System.currentTimeMillis()-mStartTime);
        } else {
            Log.throwException("DistributionHistogram, name="+mName+", genLogAndReset, mStartTime == null.");
        }

        // Values are comma pairs, e.g. "10,1000" here, and "count,sum" such as "3,750" for the
        // total and each bucket.
        logbuilder.addAttribute("BucketNum,Max", String.valueOf(mBucketNum)+","+String.valueOf(mMax));
        logbuilder.addAttribute("Total", mTotalCountAndSum.toString());
        for (int i=0; i<mBucketArray.length; i++) {
            logbuilder.addAttribute(mBucketArray[i].mBucketName, mBucketArray[i].toString());
        }//end for buckets

        BDILog log = logbuilder.build();
        Log.vDebug("DistributionHistogram, name="+mName+", send log="+log.getPayload().build().toString());

        // Reset runs after build so the log keeps this period's numbers; cancelling the timer from
        // inside its own task lets the running task finish and then ends the timer thread.
        reset();
        return log;
    }//end genLog

    private void reset() {
        for (int i=0; i<mBucketArray.length; i++) {
            mBucketArray[i].reset();
        }//end for
        mTotalCountAndSum.reset();
        mStartTime = null;
        mTimer.cancel();
    }

    /////////////////////////////////////////////////////////////////////////
    //
    //  DistributionHistogram's class
    //
    /////////////////////////////////////////////////////////////////////////

    class Bucket {
        Bucket(String name) {
            mBucketName = name;
        }
        private final String mBucketName;
        private long mCount = 0;
        private long mSum = 0;

        /**
         * Called only from add, under the outer object's lock.
         */
        void addToBucket(long value) {
            mCount += 1;
            mSum += value;
            Log.vDebug("DistributionHistogram, name="+mName+", add to Bucket="+mBucketName+", value="+value+", count="+mCount+", sum="+mSum);
        }
        
        void reset() {
            mCount = 0;
            mSum = 0;
        }

        @Override
        public String toString() {
            return String.valueOf(mCount)+","+String.valueOf(mSum);
        }
    }//end class Bucket

    //Defines the task to be run when the timer has elapsed.
    class SendLogTimerTask extends TimerTask { 
        @Override
        public void run() {
            Log.vDebug("DistributionHistogram, name="+mName+", Timer run");
            BDILog log = genLogAndReset();
            mTracker.send(log);
        }//end run
    }//end class SendLogTimerTask



    //////////////////////////////////////////////////////////////////////////
    ////  Fields
    //////////////////////////////////////////////////////////////////////////
    private final Tracker mTracker;
    /**
     * Fixed lower bound of the range; the bucket widths and indexes are computed from it.
     */
    private final long mMin = 0;
    private final long mMax; 
    private final int mBucketNum;
    private final Bucket[] mBucketArray;
    private final long mInterval;
    private final String mName;
    private final String mCategory;
    private final String mAction;
    private final String mLabel;
    private Long     mStartTime = null;//log the time of 1st 'add'.
    private Timer    mTimer;//the period's one-shot timer; reset() ends its thread.
    private final long mPeriod;//The delay in milliseconds before task is to be executed.
    private Bucket mTotalCountAndSum;

    /**
     * Shared by all instances; isThisCategory is true only when a list has been set and contains
     * the category, and false for a null category.
     */
    private static List<String> sCategoryList = null;
    static void setCategoryList(List<String> categoryList) {
        sCategoryList = categoryList;
    }
    static boolean isThisCategory(String category) {
        if (category != null && sCategoryList != null && sCategoryList.contains(category)) return true;
        else return false;
    }
}//end class DistributionHistogram
