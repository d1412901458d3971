/*
 * Pairs a store row id with its serialized payload; the id is fixed, while the payload can be
 * replaced through setPayload.
 */
package com.htc.studio.software.BDILogger;

/**
 * A stored hit: its row id in the store and its serialized BDIPayload.
 */
class Hit {
    private byte[] mHitPayload;
    private final long mHitId;

    Hit(byte[] payload, long hitId) {
        mHitPayload = payload;
        mHitId = hitId;
    }

    long getHitId() {
        return mHitId;
    }

    byte[] getHitPayload() {
        return mHitPayload;
    }

    void setPayload(byte[] payload) {
        mHitPayload = payload;
    }
}
