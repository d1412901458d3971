/*
 * Builds the DeviceInfo record for log payloads from Build constants and system properties. The
 * filled builder is cached in a static field, so later calls only call build() on it. Each
 * property-based field falls back to "unknown" when its property is empty.
 */
package com.htc.studio.software.BDILogger;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.htc.studio.pomelo.log.DeviceInfo;

/**
 * Helper class to get device info.
 */
class DeviceInfoHelper {

    static final String STR_UNKNOWN = "unknown";
    static DeviceInfo.Builder sDeviceInfoBuilder = null;

    public static DeviceInfo getDeviceInfo(Context ctx) {

        // The first call to find the cache null fills every field. After that, those values are
        // reused rather than read again.
        if (sDeviceInfoBuilder == null) {
            sDeviceInfoBuilder = new DeviceInfo.Builder();
            sDeviceInfoBuilder.model_id(getModelId());
        	sDeviceInfoBuilder.device_id(STR_UNKNOWN);
            sDeviceInfoBuilder.device_SN(getHashedDeviceSn(STR_UNKNOWN));
            sDeviceInfoBuilder.cid(getCid(STR_UNKNOWN));
            sDeviceInfoBuilder.rom_version(getRomVersion(STR_UNKNOWN));
            sDeviceInfoBuilder.sense_version(getSenseVersion(STR_UNKNOWN));
            sDeviceInfoBuilder.privacy_statement_version(STR_UNKNOWN);
        }

        return sDeviceInfoBuilder.build();
    }

    private static String getCid(String defaultValue) {
        String val = Utils.getSystemProperty("ro.cid");
        return !TextUtils.isEmpty(val) ? val : defaultValue;
    }

    private static String getRomVersion(String defaultValue) {
        String val = Utils.getSystemProperty("ro.build.description");
        return !TextUtils.isEmpty(val) ? val :  defaultValue;
    }

    private static String getSenseVersion(String defaultValue) {
        String val = Utils.getSystemProperty("ro.build.sense.version");
        return !TextUtils.isEmpty(val) ? val : defaultValue;
    }

    private static String getModelId() {
    	// The char ';' joins brand and model into a single "brand;model" string.
    	return Build.BRAND + ';' + Build.MODEL;
    }
    
    private static String getHashedDeviceSn(String defaultValue) {
        String serialNum = defaultValue;
        // The raw serial is never sent. If it is empty, or hashing returns null, the default
        // "unknown" is kept.
        if ( !TextUtils.isEmpty(Build.SERIAL) ) {
        	String deviceSn = Utils.getHashedString(Build.SERIAL);
        	if( deviceSn != null ) serialNum = deviceSn;
        }
        return serialNum;
    }
}
