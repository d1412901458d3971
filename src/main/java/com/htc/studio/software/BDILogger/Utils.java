/*
 * Static helpers of the logger: a connectivity flag kept up to date by NetworkReceiver, a
 * network-and-battery check made before server requests, quiet closing, reading of system
 * properties through reflection, and SHA-256 hex hashing. Failures in the last three are logged
 * and then ignored or returned as null.
 */
package com.htc.studio.software.BDILogger;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import java.io.Closeable;
import java.security.MessageDigest;

/**
 * Small helpers of the logger: network and battery state, closing, system properties, hashing.
 */
class Utils {

    /**
     * The connectivity last reported by a broadcast (see NetworkReceiver); assumed connected until
     * the first one arrives.
     */
    private static volatile boolean sNetworkConnected = true;

    static boolean isNetworkConnected() {
        // Asks no system service; it only reports the last broadcast, unlike
        // checkNetworkAndBattery.
        return sNetworkConnected;
    }

    static void setNetworkConnected(boolean connected) {
        sNetworkConnected = connected;
    }

    /**
     * True when a network is connected and the battery is charging or above
     * BATTERY_LEVEL_THRESHOLD percent, so a request to a server is worth making.
     */
    static boolean checkNetworkAndBattery(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            Log.dDebug("checkNetworkAndBattery(), no network connected.");
            return false;
        }
        // The battery broadcast is sticky, so registering no receiver just reads its last value.
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            // -1 marks a missing extra; the level test is then skipped, so an unknown battery
            // state never blocks a request.
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            // Example: level 30, scale 200 gives 15 percent, which fails any threshold above 15
            // unless the battery is charging or full.
            if (!charging && level >= 0 && scale > 0
                    && level * 100f / scale < ULoggerConstants.BATTERY_LEVEL_THRESHOLD) {
                Log.dDebug("checkNetworkAndBattery(), battery low: " + level + "/" + scale);
                return false;
            }
        }
        return true;
    }

    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Log.wDebug("closeQuietly(), " + e);
            }
        }
    }

    /**
     * @return the Android system property (android.os.SystemProperties), or null when it can't be
     *         read.
     */
    static String getSystemProperty(String key) {
        try {
            // Reflection, because SystemProperties is not in the public SDK; its get returns a
            // String, hence the cast.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            return (String) systemProperties.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            Log.wDebug("getSystemProperty(), can't read " + key + ": " + e);
            return null;
        }
    }

    /**
     * @return the SHA-256 of the string's UTF-8 bytes in lower-case hex, or null when it can't be
     *         computed.
     */
    static String getHashedString(String value) {
        try {
            // getBytes can throw UnsupportedEncodingException and a null value fails here; the
            // catch covers both.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff makes a negative byte print as two hex digits (-1 becomes ff),
                // so the result is always 64 chars.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.wDebug("getHashedString(), " + e);
            return null;
        }
    }
}
