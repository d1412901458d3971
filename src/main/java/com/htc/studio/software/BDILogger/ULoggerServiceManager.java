package com.htc.studio.software.BDILogger;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * ServiceManager implementation to handle periodic dispatching and listeners
 * for the Tracker.
 */
class ULoggerServiceManager implements ServiceManager {
    private static final int MSG_DISPATCH = 1;

    private Context mContext;

    private volatile ULoggerThread mThread;

    private Store mStore;

    /**
     * Starts true, so the first accepted initialize() dispatches once even if dispatch() was never
     * called.
     */
    private boolean mPendingDispatch = true;

    /**
     * Value is in seconds. A value of zero or less disables the periodic message and leaves only
     * manual dispatch.
     */
    private int mDispatchPeriodInSeconds = ULoggerConstants.DEFAULT_DISPATCH_PERIOD_IN_SECONDS;

    // Handler on the main looper that runs the periodic dispatches.
    private Handler mHandler;

    // Flag used to prevent sending unnecessary messages when service
    // is not needed.
    private boolean mStoreIsEmpty = false;

    private StoreStateListener mListener = new StoreStateListener() {

        @Override
        public void reportStoreIsEmpty(boolean storeIsEmpty) {
            updatePowerSaveMode(storeIsEmpty, Utils.isNetworkConnected());
        }

    };

    private static ULoggerServiceManager sInstance = null;

    private ULoggerServiceManager(Context context) {
        if (context != null) {
            // Holds the application context so the singleton does not keep an Activity alive.
            mContext = context.getApplicationContext();
        }
    }

    /**
     * The context only matters on the first call; later calls get the same instance. If that first
     * context is null, getStore() can never build a store.
     */
    public static synchronized ULoggerServiceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ULoggerServiceManager(context);
        }

        return sInstance;
    }

    /**
     * Called on Tracker creation. This makes changes to the Store and Thread
     * which were locked for building a Tracker instance. Tracker will now
     * operate normally.
     */
    synchronized void initialize(ULoggerThread thread) {
        // Only the first non-null thread is kept; later calls do nothing.
        if (mThread != null || thread == null) {
            return;
        }
        mThread = thread;
        // If a dispatch call was made before, do it now.
        if (mPendingDispatch) {
            mThread.dispatch();
        }
    }

    synchronized Store getStore() {
        if (mStore == null) {
            if (mContext == null) {
                Log.throwException("Error: Cant get a mStore unless we have a context", new IllegalStateException(
                        "Cant get a mStore unless we have a context"));
                return null;
            }

            mStore = new PersistentStore(mListener, mContext);
        }
        // Reached only after a store exists, which means mContext is non-null and the handler can
        // be built.
        if (mHandler == null) {
            initializeHandler();
        }
        return mStore;
    }

    // Initialize the fallback mechanism for dispatching. Our Tracker can now be
    // used.
    private void initializeHandler() {
        // Runs on the main looper. Each dispatch re-arms the next one until the store reports
        // empty or the period is disabled.
        mHandler = new Handler(mContext.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                if (MSG_DISPATCH == msg.what) {
                    dispatch();
                    // If store is not empty, send another.
                    if (mDispatchPeriodInSeconds > 0 && !mStoreIsEmpty) {
                        sendDispatchMessage(mDispatchPeriodInSeconds);
                    }
                }
                return true;
            }
        });

        if (mDispatchPeriodInSeconds > 0) {
            sendDispatchMessage(mDispatchPeriodInSeconds);
        }

    }

    private void sendDispatchMessage(int dispatchPeriodInSeconds) {
        // Keeps at most one pending dispatch message, so repeated calls neither stack messages nor
        // shorten the wait.
        if (!mHandler.hasMessages(MSG_DISPATCH)) {
            // The 1000L multiplier keeps the product a long. For example, 1800 seconds becomes
            // 1,800,000 ms.
            mHandler.sendEmptyMessageDelayed(MSG_DISPATCH, dispatchPeriodInSeconds * 1000L);
        }

    }

    /**
     * Dispatches pending local hits via the Dispatch thread. If the ULoggerThread
     * has not been set, then the request will be dispatched only after the
     * ULoggerThread is setup.
     */
    @Override
    public synchronized void dispatch() {
        if (mThread == null) {
            Log.wDebug("dispatch call queued.  Need to call ULoggerServiceManager.getInstance().initialize().");
            mPendingDispatch = true;
        } else {
            mThread.dispatch();
        }
    }

    /**
     * Set's the time interval for dispatching locally queued hits. dispatchPeriodInSeconds <= 0 indicates that only  manual dispatches will be allowed.
     *
     * @param dispatchPeriodInSeconds
     *            time interval in seconds for dispatching locally queued hits.
     */
    @Override
    public synchronized void setDispatchPeriod(int dispatchPeriodInSeconds) {
        if (mHandler == null) {
            Log.wDebug("Need to call initialize() and be in fallback mode to start dispatch.");
            // Stored only; it takes effect when getStore() creates the handler.
            mDispatchPeriodInSeconds = dispatchPeriodInSeconds;
        } else {
            // Drop the pending periodic dispatch before changing the period.
            if (!mStoreIsEmpty && Utils.isNetworkConnected() && mDispatchPeriodInSeconds > 0) {
                // The pending message must be removed first, because sendDispatchMessage() will
                // not schedule while one is queued.
                mHandler.removeMessages(MSG_DISPATCH);
            }

            mDispatchPeriodInSeconds = dispatchPeriodInSeconds;

            // If the service is already active, responds immediately to
            // reset the period.
            if (dispatchPeriodInSeconds > 0 && !mStoreIsEmpty && Utils.isNetworkConnected()) {
                sendDispatchMessage(dispatchPeriodInSeconds);
            }
        }
    }

    public synchronized void updateConnectivityStatus(boolean isNetworkConnected) {
        updatePowerSaveMode(mStoreIsEmpty, isNetworkConnected);
    }

    // Update power save mode, takes input store status and network connection status
    synchronized void updatePowerSaveMode(boolean isStoreEmpty, boolean isNetworkConnected) {
        // Acts only when the store state or the network state differs from the current one.
        if (mStoreIsEmpty != isStoreEmpty || Utils.isNetworkConnected() != isNetworkConnected) {

            // Stop periodic dispatching while the store is empty or the network is down.
            if ((isStoreEmpty || !isNetworkConnected) && mDispatchPeriodInSeconds > 0) {
                // mHandler is created in getStore(), so this path relies on getStore() having run.
                mHandler.removeMessages(MSG_DISPATCH);
            }

            // Resume periodic dispatching.
            if (!isStoreEmpty && isNetworkConnected && mDispatchPeriodInSeconds > 0) {
                sendDispatchMessage(mDispatchPeriodInSeconds);
            }

            Log.iDebug("PowerSaveMode " + (isStoreEmpty || !isNetworkConnected ? "initiated." : "terminated."));

            // Now cache current store status.
            mStoreIsEmpty = isStoreEmpty;
        }
    }

}
