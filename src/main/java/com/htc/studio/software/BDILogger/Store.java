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
     * @param serialNumber A {@code serialNumber} for {@link BDILog}.
     */
    void putHit(BDIPayload.Builder payload, long serialNumber);

    /**
     * Triggers the delivery of queued {@link BDILog}.
     */
    void dispatch();

    /**
     * Deletes the stored hits.
     */
    void clearHits();

}
