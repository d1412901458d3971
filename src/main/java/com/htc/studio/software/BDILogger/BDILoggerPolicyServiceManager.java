package com.htc.studio.software.BDILogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.htc.studio.software.BDILogger.Loglib.LogLib;

/*
 * Schedules periodic policy requests to the logger thread and stores the policy received from the server.
 * Concurrency: 
 *    The initialize() will be just called by BDILogger.
 */
class BDILoggerPolicyServiceManager {
	/** Message keys and codes. */
	private static final int MSG_POLICY_REQUEST = 2;
	
	private Context mContext;  //application context
	
	private Handler mPolicyRequestHandler;
	
	private volatile ULoggerThread mThread;	
	
	/**
	 * 7 days in seconds. This is also the period restored after every successful request.
	 */
	private int  mPolicyRequestPeriodInSeconds = ULoggerConstants.DEFAULT_POLICY_REQUEST_PERIOD_IN_SECONDS;
	private static BDILoggerPolicyServiceManager sInstance;
	
	private BDILoggerPolicyServiceManager(Context context) {
		if (context != null) {
			mContext = context.getApplicationContext();
		}
	}
	
	/**
	 * Get the BDILoggerPolicyServiceManager Instance. It will be created if it doesn't exist.
	 * @param context Context for init.
	 * @return Instance of BDILoggerPolicyServiceManager.
	 */
	public static synchronized BDILoggerPolicyServiceManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new BDILoggerPolicyServiceManager(context);
		}
		
		return sInstance;
	}
	
	/**
	 * Initialize the manager.
	 * Make sure this is called only once to have multi-thread safety.
	 * Priority of BDILogger: BDILogger.getInstance() should be called at beginning.
	 */
	synchronized void initialize (ULoggerThread thread) {
		// Store the thread (as data provider).
		if (mThread == null) {
			// Only the first non-null thread is kept, and later calls do nothing, so the handler
			// and its message loop are created once.
			if (thread != null) {
				mThread = thread;
				
				// Initialize the policy request handler.
	    		if(mPolicyRequestHandler == null) {
	    			initializePolicyRequestHandler();
	        	}
			}
		}
	}
	
    private void initializePolicyRequestHandler() {
    	// Runs on the main looper. Each request message queues a policy request and schedules the
    	// next one. A period of 0 or less ends the loop.
    	mPolicyRequestHandler = new Handler(mContext.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_POLICY_REQUEST:
                	addPolicyRequestToThreadQueue();
                    
                    if (mPolicyRequestPeriodInSeconds > 0) {
                        sendPolicyRequestMessage(mPolicyRequestPeriodInSeconds);
                    }
                    break;
                default:
                    break;
                }
                return true;
            }
        });
    	
    	SharedPreferences policyPreferences = mContext.getSharedPreferences("BDILoggerPolicy", Context.MODE_PRIVATE);
    	Long policyLastRequestSuessTime= policyPreferences.getLong("PolicyLastRequestSuessTime", 0);
        // Example: last success 2 days ago gives 172800 s and initPeriod 604800 - 172800 = 432000
        // s. A first run, a backward clock or an age of 7 days or more leaves initPeriod at 0,
        // which means request now.
        int lastDurationInSeconds = (int)((System.currentTimeMillis() - policyLastRequestSuessTime) / 1000);
    	int initPeriod = 0;
        if(policyLastRequestSuessTime > 0 && lastDurationInSeconds > 0 && lastDurationInSeconds < mPolicyRequestPeriodInSeconds){
        	//last period is still valid and under the limit of default period. So get policy after valid period. 
      	    initPeriod = mPolicyRequestPeriodInSeconds - lastDurationInSeconds;
      	    Log.vDebug("initializePolicyRequestHandler(), last time get policy is "+ lastDurationInSeconds + " seconds ago.");
        }else {
        	 if(policyLastRequestSuessTime == 0){
     			Log.vDebug("initializePolicyRequestHandler(), never get policy before.");
        	 }else if (lastDurationInSeconds >= mPolicyRequestPeriodInSeconds) {
     			Log.vDebug("initializePolicyRequestHandler(), didn't get policy longer than default period. so get policy now. default period=" + mPolicyRequestPeriodInSeconds + " seconds.");
        	 }
        }
        
        Log.vDebug("initializePolicyRequestHandler(), get policy after "+ initPeriod + " seconds.");
    	sendPolicyRequestMessage(initPeriod);
    }
    
    private synchronized void addPolicyRequestToThreadQueue() {
    	if (mThread != null) {
    		mThread.addPolicyRequest();
    	}
    }
    
    /**
     * Set a new policy request period value.
     * If the older value isn't the same as new, mPolicyRequestPeriodInSeconds will be updated,
     * the Handler will remove its messages and, if the new value is greater than 0,
     * send a new message.
     * 
     * @param policyRequestPeriodInSeconds New period value in seconds.
     */
    private synchronized void setPolicyRequestPeriod(int policyRequestPeriodInSeconds) {
        if (policyRequestPeriodInSeconds != mPolicyRequestPeriodInSeconds) {
            mPolicyRequestPeriodInSeconds = policyRequestPeriodInSeconds;
            
            if (mPolicyRequestHandler == null) {
            	Log.wDebug("Need to call initialize() and be in fallback mode to start policy request.");
            }
            else {
            	 mPolicyRequestHandler.removeMessages(MSG_POLICY_REQUEST);
                 if (mPolicyRequestPeriodInSeconds > 0) { 
                 	sendPolicyRequestMessage(mPolicyRequestPeriodInSeconds);
                 	Log.vDebug("setPolicyRequestPeriod(), change period to get policy="+ policyRequestPeriodInSeconds);
                 }
            }
        }
    }
    
    private void sendPolicyRequestMessage(int periodInSeconds) {
        // At most one request message is pending. setPolicyRequestPeriod removes it first so the
        // new period takes effect.
        if (!mPolicyRequestHandler.hasMessages(MSG_POLICY_REQUEST)) {
        	Log.vDebug("sendPolicyRequestMessage(), period="+ periodInSeconds);
            // 1000L keeps the multiplication in long so large periods do not overflow int.
            mPolicyRequestHandler.sendEmptyMessageDelayed(MSG_POLICY_REQUEST, 1000L * periodInSeconds);
        }
    }
    
	  /**
     * Requests the logger policy from the server and saves it.
     */
    public void requestPolicy() {	
    	// Up to 3 immediate attempts without delay. After 3 failures, or without network and
    	// battery, the next request is in 1 day.
    	LogLib logLib = new LogLib();
		int retry = 0;
		
		if (Utils.checkNetworkAndBattery(mContext)) {
			SharedPreferences policyPreferences = mContext.getSharedPreferences("BDILoggerPolicy", Context.MODE_PRIVATE);
			// "0.0" is sent as the version until a policy has been saved.
			String appPolicyVersion = policyPreferences.getString("PolicyVersion", "0.0");
	    	SharedPreferences.Editor e = policyPreferences.edit();
			
			while (retry < ULoggerConstants.MAX_GET_POLICY_RETRY) {
				// request policy. If successes, stop retying.
				LogLib.PolicyResponse response = logLib.getLoggerPolicy(BDILogger.getAppId(), "APP", appPolicyVersion);
				
				if(response.HttpStatusCode != LogLib.SendResult.SUCCESS.getValue()) {
					retry ++;
				}
				else{
					//Save Last Request Success Time.
	        		e.putLong("PolicyLastRequestSuessTime", System.currentTimeMillis());
	        		e.apply();
	        		// Any successful response resets the period to 7 days, even one that carries
	        		// an error.
	        		setPolicyRequestPeriod(ULoggerConstants.DEFAULT_POLICY_REQUEST_PERIOD_IN_SECONDS);
	        		// if there is not any ERROR and policy version in response is not used
	        		if ( !response.hasError() && !response.isUpdateToDate() ) {
	        			// The ack goes out while logging is enabled. If the new policy disables
	        			// logging, the ack is sent before saving; if it enables logging, the ack
	        			// is sent after.
	        			boolean preLogEnabled = BDILogger.getInstance(mContext).getEnableLogger();	
	        			
	        			if ( preLogEnabled ) {
		        			sendPolicyAckLog( response.policyVersion, response.policyEnableLogger );
	        			}
	        			
	        			//Save server policy and version.
	     				e.putBoolean("PolicyLogEnabled", response.policyEnableLogger);
	     				e.putString("PolicyVersion", response.policyVersion);
	     				e.apply();
	     				
	     				boolean LogEnabled = BDILogger.getInstance(mContext).getEnableLogger();
	     				if ( !preLogEnabled && LogEnabled ) {
	     					//Post ACK message now that logger is enabled.
		        			sendPolicyAckLog(response.policyVersion, response.policyEnableLogger);
	     				}
	     				Log.vDebug("[policy] policy updated, log enabled = "+ getPolicyLogEnabled());
	     			}
	        		break;
				}
			}
			if (retry >= ULoggerConstants.MAX_GET_POLICY_RETRY ){
				//Retry times reached. Do not receive policy this time. So Set policy request period to One day.
				setPolicyRequestPeriod(ULoggerConstants.RETRY_POLICY_REQUEST_PERIOD_IN_SECONDS);
			}
	    }
		else {
			setPolicyRequestPeriod(ULoggerConstants.RETRY_POLICY_REQUEST_PERIOD_IN_SECONDS);
		}
    }
	
    /**
     * Send an ack log with the appId, the policy version and whether logger is enabled.
     * @param policyUpdateVersion
     * @param enableLogger
     */
    private void sendPolicyAckLog(String policyUpdateVersion, 
    		boolean enableLogger) {
    	String action = "policyAck";
    	BDILogBuilder logBuilder = BDILogBuilder.createEvent("_policy", action, null, null);
    	logBuilder.addAttribute("appId", BDILogger.getAppId());
    	logBuilder.addAttribute("version", policyUpdateVersion);
    	logBuilder.addAttribute("logEnabled" , Boolean.toString(enableLogger));
    	
    	BDILog log = logBuilder.build();
    	BDILogger bl = BDILogger.getInstance();
    	// getInstance() returns null until BDILogger has been created with a context.
    	bl.getTracker("_BDILoggerInternalUseTracker_").send(log);
    }
    
    public boolean getPolicyLogEnabled () {
    	SharedPreferences policyPreferences = mContext.getSharedPreferences("BDILoggerPolicy", Context.MODE_PRIVATE);
    	// With no saved policy, logging counts as enabled.
    	return policyPreferences.getBoolean("PolicyLogEnabled", true);
    }
}
