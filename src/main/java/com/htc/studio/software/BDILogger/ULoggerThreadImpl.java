/*
 * Runs every logger job on a single daemon thread that takes Runnables from an unbounded queue.
 * The public methods only wrap their work and queue it, so they return at once. The thread is
 * created and started once by the two-argument getInstance and kept in a static field. Storing and
 * dispatch go through ULoggerServiceManager's store, and policy requests through
 * BDILoggerPolicyServiceManager. handleReferrer turns a stored install referrer into a "_campaign"
 * log sent through BDILogger's internal tracker.
 */
package com.htc.studio.software.BDILogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.htc.studio.bdi.log.BDIPayload;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The logger's one worker thread. Storing, dispatching, policy requests and the install referrer
 * all touch the store or the network, so callers only queue them here and they run one at a time,
 * in the order they were asked for.
 */
class ULoggerThreadImpl extends Thread implements ULoggerThread {
    /**
     * Keys looked up in the referrer, in this order, which is also the order they enter the map
     * and the event.
     */
    private static final String[] CAMPAIGN_PARAMETERS = {
            ULoggerConstants.CAMPAIGN_PARAMETERS_SOURCE,
            ULoggerConstants.CAMPAIGN_PARAMETERS_MEDIUM,
            ULoggerConstants.CAMPAIGN_PARAMETERS_CAMPAIGN,
            ULoggerConstants.CAMPAIGN_PARAMETERS_CONTENT,
            ULoggerConstants.CAMPAIGN_PARAMETERS_TERM};

    /**
     * Guarded by the class lock, since both getInstance methods are static synchronized.
     */
    private static ULoggerThreadImpl sInstance;

    /**
     * Unbounded, so queue never blocks or drops work.
     */
    private final LinkedBlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<Runnable>();
    private final Context mContext;
    private final BDICampaignTrackingCallback mCallback;

    private ULoggerThreadImpl(Context context, BDICampaignTrackingCallback callback) {
        super("ULoggerThread");
        // Application context, so a thread that lives as long as the process holds no Activity.
        mContext = context.getApplicationContext();
        mCallback = callback;
        // A daemon thread does not by itself keep the process alive.
        setDaemon(true);
    }

    /**
     * Creates and starts the thread on the first call; later calls return it and ignore their
     * arguments.
     */
    static synchronized ULoggerThreadImpl getInstance(Context context, BDICampaignTrackingCallback callback) {
        if (sInstance == null) {
            // Started inside the lock, so no caller gets an instance whose thread is not running.
            sInstance = new ULoggerThreadImpl(context, callback);
            sInstance.start();
        }
        return sInstance;
    }

    /**
     * @return the thread, or null before BDILogger has created it.
     */
    static synchronized ULoggerThreadImpl getInstance() {
        return sInstance;
    }

    @Override
    public void send(final BDIPayload.Builder payload) {
        // Taken now, not when the job runs, so time spent waiting in the queue doesn't change the
        // hit's time.
        final long logTime = System.currentTimeMillis();
        queue(new Runnable() {
            @Override
            public void run() {
                ULoggerServiceManager.getInstance(mContext).getStore().putHit(payload, logTime);
            }
        });
    }

    @Override
    public void dispatch() {
        queue(new Runnable() {
            @Override
            public void run() {
                ULoggerServiceManager.getInstance(mContext).getStore().dispatch();
            }
        });
    }

    @Override
    public void addPolicyRequest() {
        queue(new Runnable() {
            @Override
            public void run() {
                BDILoggerPolicyServiceManager.getInstance(mContext).requestPolicy();
            }
        });
    }

    @Override
    public void handleCampaignTrackingReferrer() {
        queue(new Runnable() {
            @Override
            public void run() {
                handleReferrer();
            }
        });
    }

    private void queue(Runnable work) {
        mQueue.add(work);
    }

    @Override
    public void run() {
        while (true) {
            Runnable work;
            try {
                // Blocks while the queue is empty; an interrupt is the only way out of the loop.
                work = mQueue.take();
            } catch (InterruptedException e) {
                Log.wDebug("ULoggerThread interrupted, stops.");
                return;
            }
            // One failed piece of work must not stop the thread and with it all logging.
            try {
                work.run();
            } catch (RuntimeException e) {
                Log.e("ULoggerThread, error while running " + work, e);
            }
        }
    }

    /**
     * Sends the stored install referrer once as a "_campaign" event (each campaign parameter an
     * attribute) and tells the callback, then marks it handled.
     */
    private void handleReferrer() {
        SharedPreferences preferences = mContext.getSharedPreferences(
                ULoggerConstants.PREFERENCE_NAME_CAMPAIGNTRACKING, Context.MODE_PRIVATE);
        String referrer = preferences.getString(ULoggerConstants.PREFERENCE_KEY_INTENT_REFERRER, null);
        // true when there is nothing stored: no referrer was ever received.
        boolean handled = preferences.getBoolean(ULoggerConstants.PREFERENCE_KEY_INTENT_HANDLED, true);
        // Once a referrer is handled, later requests return here, so each received referrer is
        // sent only once.
        if (handled) {
            return;
        }
        Log.dDebug("handleCampaignTrackingReferrer(), referrer=" + referrer);
        // LinkedHashMap keeps insertion order: the referrer first, then the parameters in
        // CAMPAIGN_PARAMETERS order.
        Map<String, String> campaignInfo = new LinkedHashMap<String, String>();
        BDILogBuilder builder = BDILogBuilder.createEvent("_campaign", "install referrer", null, null);
        // With no referrer stored but handled false, the event is still sent with no attributes
        // and the callback gets an empty map.
        if (referrer != null) {
            campaignInfo.put(ULoggerConstants.CAMPAIGN_REFERRER, referrer);
            // The referrer is a query string: utm_source=...&utm_medium=...
            Uri uri = Uri.parse("?" + referrer);
            for (String key : CAMPAIGN_PARAMETERS) {
                String value = uri.getQueryParameter(key);
                if (value != null) {
                    campaignInfo.put(key, value);
                }
            }
        }
        for (Map.Entry<String, String> entry : campaignInfo.entrySet()) {
            builder.addAttribute(entry.getKey(), entry.getValue());
        }
        // Null before BDILogger is created; the event is then not sent, but the referrer is still
        // marked handled below.
        BDILogger logger = BDILogger.getInstance();
        if (logger != null) {
            logger.getTracker(ULoggerConstants.INTERNAL_USE_TRACKER_ID).send(builder.build());
        }
        if (mCallback != null) {
            mCallback.handleCampaignInfo(campaignInfo);
        }
        // Marked only after the callback, so a callback that throws leaves the referrer unhandled
        // and the next request tries it again.
        preferences.edit().putBoolean(ULoggerConstants.PREFERENCE_KEY_INTENT_HANDLED, true).apply();
    }
}
