/*
 * Callback the hit store uses to report whether it is empty.
 */
package com.htc.studio.software.BDILogger;

/**
 * Told by the store whether it holds hits, after each change.
 */
interface StoreStateListener {
    void reportStoreIsEmpty(boolean storeIsEmpty);
}
