package com.htc.studio.software.BDILogger;

/**
 * SimpleTracker calls closeTracker() from close() and reads getEnableLogger() on every send().
 */
interface TrackerHandler {

    /**
     * Closes the tracker.
     * @param tracker the tracker to be removed.
     */
    void closeTracker(Tracker tracker);

    /**
     * When false, SimpleTracker.send() drops every log before any other check.
     */
    boolean getEnableLogger();

}
