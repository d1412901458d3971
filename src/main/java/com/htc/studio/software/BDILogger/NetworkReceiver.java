/*
 * Listens for connectivity changes and passes the new connected state first to
 * ULoggerServiceManager, then to Utils, where other logger code reads it.
 */
package com.htc.studio.software.BDILogger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Receives connectivity broadcasts and tells ULoggerServiceManager, which pauses periodic dispatch
 * while there is no network and resumes it when the network is back.
 */
class NetworkReceiver extends BroadcastReceiver {
    private final Context mContext;

    NetworkReceiver(Context context) {
        mContext = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // The extra is true only when no network is left; when it is absent it defaults to
            // false, so the broadcast counts as connected.
            boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            Log.dDebug("NetworkReceiver, network connected=" + connected);
            // The service manager compares with the state known so far, so that is updated after.
            ULoggerServiceManager.getInstance(mContext).updateConnectivityStatus(connected);
            Utils.setNetworkConnected(connected);
        }
    }
}
