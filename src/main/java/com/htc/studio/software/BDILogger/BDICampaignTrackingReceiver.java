/*
 * Receives the install-referrer broadcast and saves its action and referrer string to the
 * "BDICampaignTrackingReceiver" shared preferences, with IntentHandled set to false. Then, if a
 * ULoggerThreadImpl instance exists, it asks that instance to process the referrer. Otherwise the
 * stored values are the only record the receiver leaves.
 */
package com.htc.studio.software.BDILogger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class BDICampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        handleIntent(context, intent);
    }

    private void handleIntent(Context context, Intent intent) {
        String action = intent.getAction();
        String referrer = intent.getStringExtra("referrer");
        Log.dDebug("BDICampaignTrackingReceiver, intent action=" + action + ", referrer = " + referrer);
        // Any other action, including a missing one, is reported as a manifest misconfiguration
        // through Log.throwException.
        if (action == null || !action.equals("com.android.vending.INSTALL_REFERRER")) {
            Log.throwException("The BDICampaignTrackingReceiver can only be used to receive the intent whose action is com.android.vending.INSTALL_REFERRER. Please modify the intent-filter of BDICampaignTrackingReceiver to com.android.vending.INSTALL_REFERRER only in your AndroidManifest.xml.");
        }
        SharedPreferences preferences = context.getSharedPreferences("BDICampaignTrackingReceiver", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("IntentAction", action);
        editor.putString("IntentReferrer", referrer);
        // IntentHandled=false marks the saved referrer as not yet processed.
        editor.putBoolean("IntentHandled", false);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the values are readable before the logger is asked to handle them below.
        editor.apply();
        Log.dDebug("BDICampaignTrackingReceiver, done.");
        // getInstance() can return null. In that case only the saved preferences hold the
        // referrer.
        if (ULoggerThreadImpl.getInstance() != null) {
            ULoggerThreadImpl.getInstance().handleCampaignTrackingReferrer();
            Log.dDebug("BDICampaignTrackingReceiver, ask BDILogger to handle campaign tracking data.");
        }
    }
}
