package com.htc.studio.software.BDILogger;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * <p>
 * A number increased by one each time you get it and sync to sharedpreference when get it.
 * You have to call init() before you get.
 * </p>
 * 
 */
class SerialNumber {
	/**
	 * DONOTEXIST means no stored value. INITIALIZED is stored on first init so that the first
	 * get() returns 0.
	 */
	static final long DONOTEXIST = -2; 
	static final long INITIALIZED = -1; 
	SharedPreferences mPreferences;	
	private long mSerialNum = DONOTEXIST;
	
	/**
	 * Init the Serial Number use the Shared Preference.
	 * @param ctx Context
	 * @param SharedPreferenceName Name of the shared preference you pass to using in get()
	 * @return long The first value from the shared preference, DONOTEXIST indicate that is the first time that preference be used.
	 */
	synchronized public long init(Context ctx, String SharedPreferenceName) {
		
		mPreferences = ctx.getSharedPreferences(SharedPreferenceName, Context.MODE_PRIVATE);
		// The stored value is returned unchanged, so DONOTEXIST tells the caller this is the first
		// use.
		long value = mPreferences.getLong("SerialNumber", DONOTEXIST);
		mSerialNum = value;
		if (mSerialNum == DONOTEXIST) {
			SharedPreferences.Editor edit = mPreferences.edit();
			edit.putLong("SerialNumber", INITIALIZED);
			edit.apply();
			mSerialNum = INITIALIZED; //mSerialNum add 1 -> 0
		}
		return value;
	}
	
	/**
	 * Get the current incremental Serial Number and write back to the shared preference.
	 * You have to call init() before you get.
	 * @return long The Serial Number, INITIALIZED if init() has not been called.
	 */
	synchronized public long get() { 
		if (mPreferences == null) {
			Log.throwException("SerialNumber, must called init(context, SharedPreferenceName) before get it.");
			return INITIALIZED;
		} else {
			// Wraps from Long.MAX_VALUE to 0 instead of to Long.MIN_VALUE, so values never turn
			// negative.
			if(mSerialNum == Long.MAX_VALUE) { //to prevent that we might overflow.
				mSerialNum = 0;
			}else {
				mSerialNum++;
			}
			
			//sync to shared preference
			SharedPreferences.Editor edit = mPreferences.edit();
			// apply() updates the in-memory preferences at once and writes to disk in the
			// background.
			edit.putLong("SerialNumber", mSerialNum);
			edit.apply();
			return mSerialNum;
		}
	}

}
