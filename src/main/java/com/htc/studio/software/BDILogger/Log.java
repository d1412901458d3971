/*
 * Wraps android.util.Log so every message carries the tag "BDILogger" and a prefix naming the
 * calling thread; the *Debug variants log only while debug is on. throwException reports misuse of
 * the library. It throws when that mode is enabled; otherwise it sends an error log through the
 * tracker set by setErrorLogTracker, if any, and logs at error level.
 */
package com.htc.studio.software.BDILogger;

public class Log {
    private static final String LOG_TAG = BDILogger.class.getSimpleName();

    /**
     * Debug logging starts on and exception throwing off (false by default) until setDebug changes
     * them.
     */
    private static boolean sDebug = true;
    private static boolean sThrowException;
    private static Tracker sTracker;


    public static void setDebug(boolean bDebug, boolean throwException) {
        sDebug = bDebug;
        sThrowException = throwException;
        if (sDebug) {
            android.util.Log.i(LOG_TAG, "Debug=" + sDebug);
            android.util.Log.i(LOG_TAG, "ThrowException=" + sThrowException);
        }
    }   
    //return debug state.
    public static boolean isDebugEnabled() {
        return sDebug;
    }

    /* --- D --- */
    public static int d(String msg) {
        return android.util.Log.d(LOG_TAG, formatMessage(msg));
    }

    public static int dDebug(String msg) {
        // Returns 0 without logging when debug is off, otherwise the result of android.util.Log;
        // the other *Debug methods work the same way.
        return sDebug ? d(msg) : 0;
    }

    /* --- E --- */
    public static int e(String msg) {
        return android.util.Log.e(LOG_TAG, formatMessage(msg));
    }

    /* --- E --- */
    public static int e(String msg, Throwable t) {
        return android.util.Log.e(LOG_TAG, formatMessage(msg), t);
    }

    public static int eDebug(String msg) {
        return sDebug ? e(msg) : 0;
    }

    /* --- I --- */
    public static int i(String msg) {
        return android.util.Log.i(LOG_TAG, formatMessage(msg));
    }

    public static int iDebug(String msg) {
        return sDebug ? i(msg) : 0;
    }

    /* --- V --- */
    public static int v(String msg) {
        return android.util.Log.v(LOG_TAG, formatMessage(msg));
    }

    public static int vDebug(String msg) {
        return sDebug ? v(msg) : 0;
    }

    /* --- W --- */
    public static int w(String msg) {
        return android.util.Log.w(LOG_TAG, formatMessage(msg));
    }
    public static int w(String msg, Throwable t) {
        return android.util.Log.w(LOG_TAG, formatMessage(msg), t);
    }

    public static int wDebug(String msg) {
        return sDebug ? w(msg) : 0;
    }
    public static int wDebug(String msg, Throwable t) {
        return sDebug ? w(msg, t) : 0;
    }

    public static int throwException(String msg) {//BDILoggerAPPUsageError
        return throwException(msg, new RuntimeException(msg));
    }

    public static int throwException(String msg, RuntimeException t) {//BDILoggerAPPUsageError
        // Throwing comes first, so in that mode nothing is sent or logged.
        if (sThrowException) throw t;
        if (sTracker != null) {
            BDILog log;
            if (t == null) {
                log = BDILogBuilder.createError("BDILoggerAPPUsageError", msg, null, null).build();
            } else {
                // The detail sent is the exception's class and frame 0 of its stack, the place
                // where t was constructed; for the one-argument overload that frame is inside this
                // class.
                log = BDILogBuilder.createError("BDILoggerAPPUsageError", msg,
                        t.getClass().getName(), t.getStackTrace()[0].toString()).build();
            }//end if null
            sTracker.send(log);
        }//end if sTracker
        return (t == null ? e(msg) : e(msg, t));
    }

    static void setErrorLogTracker(Tracker tracker) {
        sTracker = tracker;
    }

    ///////////////////////////////////////////////////////////////////////////////
    ///// Private function
    ///////////////////////////////////////////////////////////////////////////////
    private static String formatMessage(String msg) {
        // Produces text such as "Thread[main,5,main]: message".
        return Thread.currentThread().toString() + ": " + msg;
    }
}
