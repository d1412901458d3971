/*
 * Turns an uncaught exception into an error log with a capped reason and stack trace, sends it
 * through the Tracker and asks the ServiceManager for a dispatch. Only then does it pass the
 * exception to the earlier handler, so that handler's usual work still happens afterwards.
 */
package com.htc.studio.software.BDILogger;

/**
 * The default uncaught-exception handler while bl_reportUncaughtExceptions is true: it sends the
 * exception as an error log, asks for a dispatch, then hands the exception on to the handler
 * that was there before.
 */
class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    // An error log must stay under the 10240-byte limit of BDILogBuilder.build(), so both the
    // reason (which holds the exception's message) and the stack trace are capped.
    private static final int MAX_STACKTRACE_LENGTH = 4096;
    private static final int MAX_REASON_LENGTH = 1024;

    private final Tracker mTracker;
    private final ServiceManager mServiceManager;
    /**
     * Null when no handler was set before; then nothing runs after the report.
     */
    private final Thread.UncaughtExceptionHandler mOriginalHandler;

    ExceptionReporter(Tracker tracker, ServiceManager serviceManager, Thread.UncaughtExceptionHandler originalHandler) {
        mTracker = tracker;
        mServiceManager = serviceManager;
        mOriginalHandler = originalHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String stacktrace = cap(android.util.Log.getStackTraceString(throwable), MAX_STACKTRACE_LENGTH);
        // Example: thread main with a null message gives "Thread: main, null".
        String reason = cap("Thread: " + thread.getName() + ", " + throwable.getMessage(), MAX_REASON_LENGTH);
        Log.dDebug("ExceptionReporter, uncaught exception in thread " + thread.getName() + ": " + throwable);
        // The exception's class name goes in as its own field, next to the reason and the trace.
        BDILog log = BDILogBuilder.createError("UncaughtException", reason,
                throwable.getClass().getName(), stacktrace).build();
        mTracker.send(log);
        // Requested before handing on, since the earlier handler may end the process.
        mServiceManager.dispatch();
        if (mOriginalHandler != null) {
            mOriginalHandler.uncaughtException(thread, throwable);
        }
    }

    private static String cap(String text, int maxLength) {
        // Cuts by chars: a 5000-char trace keeps its first 4096.
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }
}
