/*
 * Holds one log's payload builder; code outside this package can neither make a BDILog nor read
 * its payload.
 */
package com.htc.studio.software.BDILogger;

import com.htc.studio.bdi.log.BDIPayload;

/**
 * One log, made by {@link BDILogBuilder#build()} and handed to {@link Tracker#send(BDILog)}. It
 * wraps the builder's payload, which the tracker fills further when the log is sent.
 */
public class BDILog {
    private final BDIPayload.Builder mPayload;

    BDILog(BDIPayload.Builder payload) {
        mPayload = payload;
    }

    BDIPayload.Builder getPayload() {
        return mPayload;
    }
}
