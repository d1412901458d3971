/*
 * Constants shared across the logger package: store names and entry keys, campaign referrer
 * parameter names, keys for configuration resources, and default periods and size limits.
 * Everything here is a package-private static final value with no behavior. Classes in this
 * package read these values directly, for example ULoggerServiceManager for its starting dispatch
 * period.
 */
package com.htc.studio.software.BDILogger;

/**
 * Holds no instance state, so every member is used statically and only from within this package.
 */
class ULoggerConstants {

	// Preference related

	static final String PREFERENCE_NAME_SN = "BDILoggerSerailNumber";
	/**
	 * Entry key used within the store named by PREFERENCE_NAME_SN just above.
	 */
	static final String PREFERENCE_KEY_SN = "SerialNumber";

	static final String PREFERENCE_NAME_DISPATCH_REPORT_SN = "BDILoggerDispatchReportSN";
	static final String PREFERENCE_NAME_POLICY = "BDILoggerPolicy";
	static final String PREFERENCE_KEY_POLICY_VERSION = "PolicyVersion";
	static final String PREFERENCE_KEY_POLICY_LAST_REQUEST_SUCCESS_TIME = "PolicyLastRequestSuessTime";
	static final String PREFERENCE_KEY_POLICY_LOG_ENABLED = "PolicyLogEnabled";

	static final String PREFERENCE_NAME_STATUS_REPORT = "BDILoggerInternalStatusReport";
	static final String PREFERENCE_KEY_COUNT_TOKENNOTAVAILABLE = "CountTokenNotAvailable";
	static final String PREFERENCE_KEY_COUNT_DISPATCHFAIL = "CountDispatchFail";
	static final String PREFERENCE_KEY_COUNT_DELETEHITIFFULL = "CountDeleteHitIfFull";
	static final String PREFERENCE_KEY_DISPATCHREPORT = "DispatchReport";

	static final String PREFERENCE_NAME_CAMPAIGNTRACKING = "BDICampaignTrackingReceiver";
	static final String PREFERENCE_KEY_INTENT_ACTION = "IntentAction";
	static final String PREFERENCE_KEY_INTENT_REFERRER = "IntentReferrer";
	static final String PREFERENCE_KEY_INTENT_HANDLED = "IntentHandled";

	static final String CLIENT_ID_FILE = "BDILoggerClientId";

	static final String INTERNAL_USE_TRACKER_ID = "_BDILoggerInternalUseTracker_";

	/**
	 * The utm_ names are the standard campaign tracking parameters carried inside a referrer
	 * string.
	 */
	static final String CAMPAIGN_PARAMETERS_SOURCE = "utm_source";

	static final String CAMPAIGN_PARAMETERS_MEDIUM = "utm_medium";

	static final String CAMPAIGN_PARAMETERS_CAMPAIGN = "utm_campaign";

	static final String CAMPAIGN_PARAMETERS_CONTENT = "utm_content";

	static final String CAMPAIGN_PARAMETERS_TERM = "utm_term";

	static final String CAMPAIGN_REFERRER = "referrer";

	/**
	 * Android broadcasts this intent action when an app is installed, with the install referrer
	 * attached.
	 */
	static final String CAMPAIGN_INSTALL_ACTION = "com.android.vending.INSTALL_REFERRER";

	/**
	 * Counted in weeks, so 4 weeks is 28 days.
	 */
	static final int MAX_TIME_STALE_HITS_IN_WEEK = 4; // 4 weeks

	// Keys of the configuration resources
	static final String CONF_APP_ID        = "bl_appId";
	static final String CONF_TRACKING_ID = "bl_trackingId";
	static final String CONF_DISPATCH_PERIOD = "bl_dispatchPeriod";
	static final String CONF_COUNTING_CATEGORY = "bl_countingCategory";
	static final String CONF_TIMING_HISTOGRAM_CATEGORY="bl_timingHistogramCategory";
	static final String CONF_ACTIVITY_SESSION_TIMEOUT = "bl_activitySessionTimeout";
	static final String CONF_REPORT_UNCAUGHT_EXCEPTIONS = "bl_reportUncaughtExceptions";
	static final String CONF_AUTO_DEVICEINFOTRACKING = "bl_autoDeviceInfoTracking";
	static final String CONF_AUTO_PROCESSINFOTRACKING = "bl_autoProcessInfoTracking";
	static final String CONF_AUTO_USERINFOTRACKING = "bl_autoUserInfoTracking";
	static final String CONF_AUTO_NETWORKINFOTRACKING = "bl_autoNetworkInfoTracking";
	static final String CONF_AUTO_BATTERYINFOTRACKING = "bl_autoBatteryInfoTracking";
	static final String CONF_AUTO_LOCATIONINFOTRACKING = "bl_autoLocationInfoTracking";

	static final String CONF_THROWEXCEPTION = "bl_throwException";

	static final String CONF_DEBUG = "bl_debug";


	static final String STR_APP_CATEGORY="APP";



	static final int MAX_DISPATCH_RETRY = 1;

	static final int MAX_GET_POLICY_RETRY = 3;

	/**
	 * 30 * 60 = 1800 seconds. ULoggerServiceManager starts with this period, and its
	 * sendDispatchMessage turns it into a 1,800,000 ms delay.
	 */
	static final int DEFAULT_DISPATCH_PERIOD_IN_SECONDS = 30 * 60;  //default is set to 30 minutes

	/**
	 * 86400 is the number of seconds in a day, so 86400 * 7 = 604800 seconds, one week.
	 */
	static final int DEFAULT_POLICY_REQUEST_PERIOD_IN_SECONDS = 86400 * 7;

	/**
	 * One day in seconds, which is a shorter interval than the weekly default above.
	 */
	static final int RETRY_POLICY_REQUEST_PERIOD_IN_SECONDS = 86400;

	/**
	 * Measured in seconds, unlike TIMING_HISTOGRAM_DEFAULT_MAX, which is in milliseconds.
	 */
	static final int DEFAULT_ACTIVITY_SESSION_TIMEOUT = 30; //default is set to 30 seconds

	static final long TIMING_HISTOGRAM_DEFAULT_SEND_LOG_PERIOD  = 2000;

	static final int TIMING_HISTOGRAM_DEFAULT_BUCKET_NUM = 60;

	static final int MAX_DISTRIBUTION_HISTOGRAM_BUCKET_NUM = 60;

	static final float BATTERY_LEVEL_THRESHOLD = 10;

	static final float TABLET_SCREEN_SIZE_THRESHOLD = 7;

	//in milliseconds
	static final long TIMING_HISTOGRAM_DEFAULT_MAX = 1000*30;
	/*
	 * Define the maximum limit of key and vlue length.
	 */
	static final int MAX_USER_DEFINE_STR_LENGTH = 128;

	// Prefix of automatically included log entries
	static final String STR_AUTO_LOG_PREFIX="_";

	static final int MAX_NUM_STORED_HITS = 2000;

	/**
	 * 10 * 1024 evaluates to 10240.
	 */
	static final int MAX_BDILOG_SIZE = 10 * 1024;


	/**
	 * Upper bound on the number of requests sent in a single dispatch.
	 */
	static final int MAX_REQUESTS_PER_DISPATCH = 40;

}
