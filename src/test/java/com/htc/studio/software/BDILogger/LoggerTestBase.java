/*
 * Gives every logger test a fresh logger and a running log and policy server. Before and after
 * each test, resetLogger drains the worker, interrupts it, closes the store and nulls the
 * singletons through reflection, so no state crosses tests. setUp also records the default
 * uncaught handler, which tearDown puts back. drain() waits for the worker by appending a latch
 * task to its private queue. The helpers that read counts drain first, so sends still queued are
 * included. Subclasses change the server's policy by overriding policyVersion and
 * policyLogEnabled.
 */
package com.htc.studio.software.BDILogger;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.htc.studio.bdi.log.Attribute;
import com.htc.studio.bdi.log.BDIPayload;
import com.htc.studio.software.BDILogger.stub.StandInLogServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Shared frame of the logger's tests: the stand-in log/policy server, and a fresh logger per
 * test (its singletons outlive a Robolectric test, so they are cleared before and after).
 */
abstract class LoggerTestBase {
    static final String APP_ID = "com.htc.se.visual.panomg";

    Application app;
    StandInLogServer server;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    @Before
    public void setUpLogger() throws Exception {
        // The reset also runs first, so any logger left by an earlier test is gone before this
        // test's server starts.
        resetLogger();
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        app = RuntimeEnvironment.getApplication();
        server = startServer(policyVersion(), policyLogEnabled());
    }

    @After
    public void tearDownLogger() throws Exception {
        // The logger is stopped before the server, so the work it drains can still reach a server.
        resetLogger();
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
    }

    /** The policy the test's server answers with; "0.0" is what the app has before any. */
    String policyVersion() {
        return "0.0";
    }

    boolean policyLogEnabled() {
        return true;
    }

    StandInLogServer startServer(String version, boolean logEnabled) throws Exception {
        // Port 0 lets the system pick a free port.
        return StandInLogServer.start(0, version, logEnabled, APP_ID);
    }

    /** Waits until the worker thread has done everything queued so far. */
    static void drain() throws Exception {
        ULoggerThreadImpl thread = ULoggerThreadImpl.getInstance();
        // Without a live worker there is nothing to wait for.
        if (thread == null || !thread.isAlive()) {
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        // The worker itself counts the latch down when it runs this task; a wait longer than 30 s
        // fails the test as a busy worker.
        queueOf(thread).add(done::countDown);
        assertTrue("logger thread busy", done.await(30, TimeUnit.SECONDS));
    }

    int storedHits() throws Exception {
        drain();
        return ((PersistentStore) ULoggerServiceManager.getInstance(app).getStore()).getNumStoredHits();
    }

    /** Dispatches, then waits for the server to have count events of the category. */
    List<BDIPayload> dispatchAndAwait(String category, int count) throws Exception {
        BDILogger.getInstance().dispatchLog();
        // >= means extra events of the category do not stall the wait.
        await(category + " events on the server", () -> server.getEvents(category).size() >= count);
        // Draining after the events arrive finishes the work queued after the upload before the
        // caller reads the results.
        drain();
        return server.getEvents(category);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Polls the condition for at most 15 s. */
    static void await(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Checks every 20 ms; the condition is tested before the deadline, so one that already
        // holds returns at once.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static String attr(BDIPayload payload, String label) {
        for (Attribute attribute : payload.attr) {
            if (label.equals(attribute.label)) {
                // The first matching label wins, and the result is null when no attribute has it.
                return attribute.extra;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static BlockingQueue<Runnable> queueOf(ULoggerThreadImpl thread) throws Exception {
        // mQueue is private, so it is read through reflection.
        Field queue = ULoggerThreadImpl.class.getDeclaredField("mQueue");
        queue.setAccessible(true);
        return (BlockingQueue<Runnable>) queue.get(thread);
    }

    private static void resetLogger() throws Exception {
        ULoggerThreadImpl thread = ULoggerThreadImpl.getInstance();
        if (thread != null) {
            drain();
            // Queued work is drained first, then the worker is interrupted to stop it.
            thread.interrupt();
            Field store = ULoggerServiceManager.class.getDeclaredField("mStore");
            store.setAccessible(true);
            Store current = (Store) store.get(ULoggerServiceManager.getInstance(null));
            if (current != null) {
                // The store is closed so its database is released before the next test.
                current.close();
            }
        }
        clear(BDILogger.class, "sInstance");
        clear(ULoggerThreadImpl.class, "sInstance");
        clear(ULoggerServiceManager.class, "sInstance");
        clear(BDILoggerPolicyServiceManager.class, "sInstance");
        clear(InternalStatusReport.class, "sInstance");
        Log.setErrorLogTracker(null);
        // The network is marked connected again, so a test that went offline does not leave the
        // next one offline.
        Utils.setNetworkConnected(true);
    }

    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // Setting the static sInstance field to null drops the singleton.
        f.set(null, null);
    }
}
