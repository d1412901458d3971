package com.htc.studio.software.BDILogger;

import com.htc.studio.bdi.log.BDIPayload;

/**
 * The logger's worker: every call queues its work, which runs later on one thread, in call order.
 */
interface ULoggerThread {

    /**
     * Stores the payload, stamped with the time of this call, in the hit store.
     */
    void send(BDIPayload.Builder payload);

    /**
     * Dispatches the stored hits to the log server.
     */
    void dispatch();

    /**
     * Requests the logger policy from the policy server.
     */
    void addPolicyRequest();

    /**
     * Handles the install referrer stored by BDICampaignTrackingReceiver, if it is not handled yet.
     */
    void handleCampaignTrackingReferrer();
}
