package com.htc.studio.software.BDILogger;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton that owns every tracker by ID and reads its settings from resource xml.
 * Each SimpleTracker is handed this instance as its TrackerHandler.
 */
public class BDILogger implements TrackerHandler{
	//BDILogger's singleton
	private static BDILogger sInstance = null;
	//store all Tracker created
	private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();	
	//App's ID for server side
	private static String mAppId = null;
	/** Default tracker ID defined in resource xml*/
    private String mDefaultTrackerId;
	//app's default tracker. it will be customized by setDefaultTracker() , will be created by getTracker()
	private Tracker mDefaultTracker = null;
	//context of app.	
	private final Context mContext;
	//use thread to deal with log-sending.
	private final ULoggerThread mThread;
	
	//load parameters from resource xml
	private final ParameterLoader mParameterFetcher;
	
	//Enable/disable logs.
    private boolean mEnableLogger = true;
    private boolean mEnableAutoActivityReports = false;
    
    //BDILogger has been initialized and parameters are loaded.
    private boolean mInitialized = false;
	
	/**
	 * The first caller's context and callback are the only ones used; later getInstance calls
	 * ignore their arguments.
	 */
	private BDILogger (Context context, BDICampaignTrackingCallback callback) {
		long startTime = System.currentTimeMillis();
		
		// Log.throwException may return instead of throwing. The final fields are then left null
		// and mInitialized stays false, so getTracker only hands out NoopTrackers.
		if (context == null) {
			Log.throwException("Error: BDILogger context cannot be null !!!!", new IllegalArgumentException("context cannot be null"));
			mContext = null;
			mThread = null;
			mParameterFetcher = null;
		} else {
			// get the application context to avoid leaking an Activity or BroadcastReceiver
			mContext = context.getApplicationContext();
			mParameterFetcher = new ParameterLoader(mContext);
			// Registered on the application context, so the receiver is not tied to the caller's
			// Activity.
			initializeNetworkReceiver();
			
			// get if need to show debug message parameter and set it to Log class.
			Log.setDebug(mParameterFetcher.getBoolean("bl_debug"), mParameterFetcher.getBoolean("bl_throwException"));
	        
			Log.dDebug("BDILogger is initializing...");
	        
	        // get appId from string resource and check its validation.
	        mAppId = mParameterFetcher.getString("bl_appId");
	        // mAppId is static but is set only here, so getAppId() returns null until the first
	        // getInstance(Context).
	        mAppId = BDILogFillingHelper.checkAppId(mAppId);
	        Log.vDebug("BDILogger, appId = "+ mAppId);
	        
	        // get default tracker ID from string resource and check its validation.
	        mDefaultTrackerId = mParameterFetcher.getString("bl_trackingId");
	        // Length is counted in chars. If throwException returns, the ID is cut to its first
	        // 128 chars.
	        if (mDefaultTrackerId != null && mDefaultTrackerId.length() > ULoggerConstants.MAX_USER_DEFINE_STR_LENGTH){
	        	Log.throwException("The string bl_trackingId defined in resource is too long. " +
		        		"Please make it shorter than 128 bytes.");
	        	mDefaultTrackerId = mDefaultTrackerId.substring(0,ULoggerConstants.MAX_USER_DEFINE_STR_LENGTH);
	        }
	        Log.vDebug("BDILogger, default tracker ID = "+ mDefaultTrackerId);
			
	        // get category name list of payload.
	        DistributionHistogram.setCategoryList(getSpecialCategories("bl_timingHistogramCategory"));
	        CountingLog.setCategoryList(getSpecialCategories("bl_countingCategory"));
	        
	        // Initialize serial number stored under "BDILoggerSerailNumber".
			long sn = new SerialNumber().init(mContext, "BDILoggerSerailNumber");
	        
			// get thread instance.
			mThread = ULoggerThreadImpl.getInstance(mContext, callback);
			
			//Use mThread as the data provider for the Services.
			ULoggerServiceManager.getInstance(mContext).initialize(mThread);
			
			// read the dispatch period and set it to the service manager.
			int period = mParameterFetcher.getInt("bl_dispatchPeriod" , ULoggerConstants.DEFAULT_DISPATCH_PERIOD_IN_SECONDS);
			// When bl_dispatchPeriod is not defined, 1800 is used.
			ULoggerServiceManager.getInstance(mContext).setDispatchPeriod(period);
			Log.dDebug("loadParameters(), dispatchPeriod=" + period);
			
			// initialize for internal status report.
			InternalStatusReport.getInstance(mContext);
			
			//Make sure the following initialization will be called once.
	        mInitialized = true;
	        Log.dDebug("BDILogger is initializd.");
	        
	        //Setup logger as log tracker for SDK Errors.
	        Log.setErrorLogTracker(getTracker("_BDILoggerInternalUseTracker_"));
	        
	        //Initialize auto report for exception 
	        initializeExceptionReporter(getTracker("_BDILoggerInternalUseTracker_"));
	        
	        // -2 marks a serial number generated for the first time. The internal tracker already
	        // exists at this point, so the log can be sent.
	        if(sn==-2){
	        	// first generate SN, that means new install.
	        	// send new install log.
	        	sendNewInstallLog ();
	        }
	        
	        //Initialize policy service manager after the internal tracker is set in previous lines.
	        BDILoggerPolicyServiceManager.getInstance(mContext).initialize(mThread);
	        
	        //Handle the campaign tracking referrer.
            mThread.handleCampaignTrackingReferrer();
			
			Log.iDebug("BDILogger init time = "+ (System.currentTimeMillis() - startTime) + " ms.");			
		}
	}
	
	/**
	* Get BDILogger instance.
	* At beginning,need to call <code>getInstance(Context context)</code>. After that, call <code>getInstance()</code> will be fine.
	* 
	* @param context Any context. The application context will be used.
	* @return The instance of BDILogger.
	*/
	public static BDILogger getInstance(Context context) {
		synchronized(BDILogger.class) {
			// If the constructor throws, sInstance stays null and the next call tries again.
			if (null == sInstance) {
				sInstance = new BDILogger(context, null);
			}
			return sInstance;
		}
	}
	
    /**
     * Get BDILogger instance with a callback Class which implement BDICampaignTrackingCallback to handle campaign info.
     *
     * @param context Any context. The application context will be used.
     * @param callback The instance of class which implement BDICampaignTrackingCallback.
     * @return The instance of BDILogger.
     * 
     * @see BDICampaignTrackingCallback 
     */
    public static BDILogger getInstance(Context context, BDICampaignTrackingCallback callback) {
        synchronized(BDILogger.class) {
            if (null == sInstance) {
                sInstance = new BDILogger(context, callback);
            }
            return sInstance;
        }
    }
	
	/**
	 * Get BDILogger instance.
	 * Do not call this at the first time. You can only call this after <code>getInstance(Context context)</code>.
	 * 
	 * @return The instance of BDILogger.
	 */
	public static BDILogger getInstance() {
		synchronized(BDILogger.class) {
			// Returns null until a getInstance overload taking a Context has run.
			return sInstance;
		}
	}
	
	//NetworkReceiver will receive broadcasts.  
	private void initializeNetworkReceiver() {
		// Register broadcast receiver
		NetworkReceiver receiver = new NetworkReceiver(mContext);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(receiver, filter);
	}
	
	//get category list string from string resource xml and splits it into a List
    private List<String> getSpecialCategories(String resourceName) {
         // Returns null when the resource is missing. The split keeps spaces and interior empty
         // entries and drops trailing ones: "a, b,,c," gives [a, " b", "", c]. The result is a
         // fixed-size list.
         List<String> categoryList = null;
         String categoryString = mParameterFetcher.getString(resourceName);
         if(categoryString != null){
             categoryList = Arrays.asList(categoryString.split(","));
             
             // check if some category is illegal.
             for(String s : categoryList) {
            	 // A leading "_" is reserved for SDK categories such as "_new install", "_policy"
            	 // and the "_"-prefixed CountingLog categories.
            	 if(s.startsWith("_")){
            		 Log.throwException("The prefix of " + resourceName + " strings in resource "
                         + "xml can not be _. Please remove the _ from your " + resourceName + " strings.");
            	 }
             }
         }
       
         Log.dDebug("getSpecialCategory, "+resourceName+" = "+categoryList);
         return categoryList;
    }
    
    //set exception reporter or not according to parameters in resource file.
    private void initializeExceptionReporter(Tracker tracker) {
        // get if need to report exception or not parameter
        boolean reportUncaughtExceptions = mParameterFetcher.getBoolean("bl_reportUncaughtExceptions");
        Log.dDebug("initializeExceptionReporter(), ReportUncaughtExceptionsEnabled=" + reportUncaughtExceptions);

        // The previous default handler is passed to the reporter. Running this only from the
        // singleton constructor keeps it from being wrapped more than once.
        if (reportUncaughtExceptions) {
            // lets track any uncaught throwables we catch.
            ExceptionReporter exceptionReporter =
                new ExceptionReporter(tracker,
                                      ULoggerServiceManager.getInstance(mContext),
                                      Thread.getDefaultUncaughtExceptionHandler());

            // don't forget to set the new exception reporter to defaultUncaughtExceptionHandler.
            Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);
        }

    }
	
	/**
	 * Get the Tracker of the default tracking ID defined in resource xml.
	 * If no default tracking ID is defined, a NoopTracker is returned.
	 * 
	 * @return The <code>Tracker</code> of the default tracking ID.
	 * @see #getTracker(String)
	 */
	public Tracker getTracker() {
		// A null ID falls back to bl_trackingId from resources.
		return getTracker(null);
	}
		
	/**
	 * Get Tracker instance. You should create or get a Tracker to unify the campaign info.
	 * You should get or create a Tracker for a relevant scenario or campaign, such as a new Activity life-cycle.
	 * <p>
	 * multi-Tracker creating: you can create one or more Tracker to do different campaigns together. 
	 * <p>
	 * The same Tracker id will return the same Tracker. 	
	 * <p>
	 * Note: the first Tracker you call this will be set to "default tracker".
	 * 
	 * @param trackerId A string set by user to identify different Tracker.
	 * @return Tracker instance.
	 * 
	 * @see Tracker
	 */
	public Tracker getTracker(String trackerId) {
		synchronized(this) {
			// With no default ID, an empty ID stays empty and leads to a NoopTracker.
			if (TextUtils.isEmpty(trackerId) && mDefaultTrackerId != null){
				trackerId = mDefaultTrackerId;
				Log.dDebug("Tracker.getTracker(), trackingId is empty, get default id="+ trackerId);
	        }
			
			//If not empty (default) trackerId and it is well-initialized, 
			//Try to find a existed Simple tracker, Otherwise, return a NoopTracker
			Tracker tracker;
			// NoopTrackers are never cached, so every such call returns a new one.
			if(!TextUtils.isEmpty(trackerId) && mInitialized) {
				tracker = mTrackers.get(trackerId);
				Log.dDebug("Tracker.getTracker(), trackingId="+ trackerId);
			}else{
				tracker = new NoopTracker();
				Log.dDebug("Tracker.getTracker(), trackingId is empty or BDILogger is not initialized yet, use NoopTracker.");
			}
			
			//If no existed tracker found, create a new tracker.
			if (tracker == null) {
				tracker = new SimpleTracker(trackerId, this, mThread, mContext);
				// Cached, so the same ID returns the same tracker until closeTracker removes it.
				mTrackers.put(trackerId,tracker);
				
				//set as default tracker if mDefaultTracker is null. Exclude the internal tracker.
				if (mDefaultTracker == null && !trackerId.equals("_BDILoggerInternalUseTracker_")){
					setDefaultTracker(tracker);
				}
			}
			return tracker;
		}
	}
	
	/**
	 * Get the default Tracker.
	 * The default tracker will be selected by BDILogger herself (the first tracker got by <code>getTracker()</code>)
	 * or determined if you use <code>setDefaultTracker(Tracker defaultTracker)</code> to set one.
	 * <p>
	 * @return The default <code>Tracker</code>.
	 * @see #setDefaultTracker(Tracker)
	 */
	public Tracker getDefaultTracker() {
		synchronized(this) {
			Log.dDebug("getDefaultTracker(), default tracker="+ mDefaultTracker);
			return mDefaultTracker;
		}
	}
	
	/**
	 * Manually define the default tracker for entire BDILogger.
	 * If you use this method. The BDILogger will no longer select the first used Tracker be default Tracker.
	 * 
	 * @param tracker The customized default tracker which you want to set the relevant campaign to it.
	 * @see #getTracker()
	 * @see #getTracker(String)
	 * @see #getDefaultTracker()
	 */
	public void setDefaultTracker(Tracker tracker) {
		// A null tracker is ignored, and the current default stays.
		if (tracker == null) {
			Log.e("Error: setDefaultTracker(). Can't set default tracker to null. return directly.");
		} else {
			synchronized(this) {
				Log.dDebug("setDefaultTracker(), tracker="+ tracker);
				mDefaultTracker = tracker;
			}
	    }
	}
	
	/**
	 * Dispatch log of BDILogger immediately, without waiting the dispatch period is over. 
	 */
	public void dispatchLog() {
		// mContext is null only when the instance was built with a null context.
		if (mContext == null) {
			Log.throwException("Error: dispatchLog(). Context is null.");
		} else {
			ULoggerServiceManager.getInstance(mContext).dispatch();
		}
	}
	
	/**
	* Close tracker. You have to call <code>closeTracker(tracker)</code> manually once you don't use a tracker anymore.
	* It and release the memory of the tracker.
	* 
	* @param tracker Tracker you want to close.
	*/
	@Override
	public void closeTracker(Tracker tracker) {
		synchronized(this) {
			Log.dDebug("closeTracker(), tracker="+ tracker);
			// After removal, getTracker with the same ID creates a new SimpleTracker.
			mTrackers.values().remove(tracker);
			// Once cleared, the next newly created non-internal tracker becomes the default again.
			if( tracker == mDefaultTracker ){
				mDefaultTracker = null;
				Log.wDebug("Warning!! The default tracker is closed. Now the default tracker is Null.");
			}
		}
	}
	
	/*
	 * After a new install, BDILogger will send a log
	 * with category: "_new install", action: "new install". 
	 */
	private void sendNewInstallLog () {
		// The leading "_" marks an SDK category, which app category lists are not allowed to use.
		BDILogBuilder builder = BDILogBuilder.createEvent("_new install","new install",null,null);
		BDILog log = builder.build();
		getTracker("_BDILoggerInternalUseTracker_").send(log);
	}
	
	/**
	 * Get the appId of current APP.
	 * 
	 * @return The appId of current APP.
	 */
	public static String getAppId(){
		return mAppId;
	}
	
	/**
	 * Enable or disable BDILogger. If it is disable, all the logs will not be collected and sent.
	 * The default value is true.
	 * <p>Please notice: The final enable/disable state of logger is decided by value from this method and policy from server in <code>getPolicyLogEnabled()</code>.
	 * One of them is false, the final state will be disable. Both of them are true, the final state will be enable.
	 *
	 * @param enable Enable(true) or disable(false) BDILogger.
	 * @return The real enable/disable state of logger/
	 * @see #getEnableLogger()
	 * @see #getPolicyLogEnabled()
	 */
	public boolean setEnableLogger(boolean enable ) {
		// The flag is stored even when server policy has disabled logging. The return value is the
		// effective state: this flag AND the policy.
		mEnableLogger = enable;
		if (!BDILoggerPolicyServiceManager.getInstance(mContext).getPolicyLogEnabled()) {
			Log.vDebug("setEnableLogger() return false, because policy already disabled logger. Real mEnableLogger="+ mEnableLogger);
			return false;
		}
		else {
			return mEnableLogger;
		}
	}
	
	/**
	 * Get if BDILogger is enabled. If it is disabled, all the logs will not be collected and sent.
	 * The default value is true.
	 * <p>Please notice: The final enable/disable state of logger is decided by <code>setEnableLogger(boolean)</code> and policy from server.
	 * One of them is false, the final state will be disable. Both of them are true, the final state will be enable.
	 * You can use <code>getPolicyLogEnabled()</code> to get the policy state of server.
	 * 
	 * @return The real enable/disable state of logger/
	 * 
	 * @see #getPolicyLogEnabled()
	 * @see #setEnableLogger(boolean)
	 */
	@Override
	public boolean getEnableLogger() {
		if (!BDILoggerPolicyServiceManager.getInstance(mContext).getPolicyLogEnabled()) {
			Log.vDebug("getEnableLogger() return false, because policy already disabled logger. Real mEnableLogger="+ mEnableLogger);
			return false;
		}
		else {
			return mEnableLogger;
		}
	}
	
	/**
	 * Get the logger enable/disable Policy from server.
	 * BDILogger will request policy regularly  from server. 
	 * If you want to disable logger, you should disable it on server side.
	 *
	 * @return The policy info from server for BDILogger.
	 */
	public boolean getPolicyLogEnabled () {
		return BDILoggerPolicyServiceManager.getInstance(mContext).getPolicyLogEnabled();
	}
	
	/**
     * Set flag to the tracker that it should report Auto Activity Reports (Disabled by default).
     * The tracker will send a log if the activity start or stop (Call onStart() or onStop()).
     * This method doesn't work on device which SDK version is lower than 14(Android 4.0, API level 14, ICE_CREAM_SANDWICH).
     * <p>
     * This only works for a tracker which is not NoopTracker.
     * Once enable Auto Activity Reports , you can't set it disable anymore.
     *
     * @param application The application instance.
     * @param tracker  The tracker you want to enable auto activity reports.
     * @return the result of enabling or disabling.
     */
    public boolean enableAutoActivityReports(Application application, Tracker tracker){
        //Not for the NoopTracker.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
                ||  mEnableAutoActivityReports
                || !( tracker instanceof SimpleTracker ) ) {
            // Reached when the API level is below 14, reports are already enabled, or the tracker
            // is null or not a SimpleTracker. A true result here means an earlier call succeeded.
            // Later calls, even with another tracker, change nothing.
            if (mEnableAutoActivityReports) Log.dDebug("enableAutoActivityReports(), Auto Activity Reports is already enabled.");
            //Version is too lower.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                Log.eDebug("enableAutoActivityReports(), can not enable Auto Activity Reports because Android Version must later than " +
                        "4.0 (API level 14, ICE_CREAM_SANDWICH)");
            //the tracker is null or a NoopTracker.
            if (!( tracker instanceof SimpleTracker ) )
                Log.eDebug("enableAutoActivityReports(), Fail!! The tracker is null or a NoopTracker. tracker="+ tracker);
            //return now.
            return mEnableAutoActivityReports;
        }

        // Callbacks are registered once per process and remain bound to this tracker.
        application.registerActivityLifecycleCallbacks(new AutoActivityReportsCallbacks((SimpleTracker) tracker));

        mEnableAutoActivityReports = true;
        ((SimpleTracker) tracker).setEnableAutoActivityReports(mEnableAutoActivityReports);
        Log.dDebug("enableAutoActivityReports(), Success. tracker="+ tracker);
        return mEnableAutoActivityReports;
    }

    /**
     * Forwards only start and stop, keyed by canonical class name. That name is null for anonymous
     * and local Activity classes.
     */
    class AutoActivityReportsCallbacks implements Application.ActivityLifecycleCallbacks {
        SimpleTracker mTracker = null;

        AutoActivityReportsCallbacks(SimpleTracker tracker){
            mTracker = tracker;
        }
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            //Do nothing
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            //Do nothing
        }

        @Override
        public void onActivityPaused(Activity activity) {
            //Do nothing
        }

        @Override
        public void onActivityResumed(Activity activity) {
            //Do nothing
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            //Do nothing
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (mTracker != null)
                mTracker.activityStartInternal(activity.getClass().getCanonicalName(), activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (mTracker != null)
                mTracker.activityStopInternal(activity.getClass().getCanonicalName(), activity);
        }

    }
	
}
