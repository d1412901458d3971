package com.htc.studio.software.BDILogger;

import com.htc.studio.bdi.log.BDIPayload;

/**
 * A collection of user {@link BDILog} objects.
 */
interface Store {

    /**
     * Closes this {@link Store}.
     */
    void close();

    /**
     * Stores the specified {@link BDIPayload.Builder}.
     *
     * @param payload      A {@link BDILog} to be stored.
     * @param logTimeInMilliseconds The time the {@link BDILog} was logged, in milliseconds.
     */
    void putHit(BDIPayload.Builder payload, long logTimeInMilliseconds);

    /**
     * Triggers the delivery of queued {@link BDILog}.
     */
    void dispatch();

    /**
     * Deletes the stored hits.
     */
    void clearHits();

}
