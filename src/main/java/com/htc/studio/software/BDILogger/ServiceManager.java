package com.htc.studio.software.BDILogger;

/**
 * Schedules dispatches of stored hits, periodically or on demand.
 */
interface ServiceManager {

	/**
	 * Sets the period (in seconds) between dispatch() calls.
	 * @param period - the number of seconds between each dispatch() call
	 */
	void setDispatchPeriod(int period);
	
	/**
	 * send hit 
	 */
	void dispatch();

}
