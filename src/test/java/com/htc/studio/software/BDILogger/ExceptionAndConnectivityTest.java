/*
 * Covers the logger's uncaught-exception reporting and its response to connectivity broadcasts.
 * crashOnAThread installs a recording default handler, starts the logger and lets an exception
 * escape a named thread. The tests then poll the server for an error payload and check that the
 * exception was still passed on. The connectivity test stores an event and broadcasts loss of
 * network, then advances the main looper by one dispatch period to show nothing is uploaded. It
 * then restores the network and advances again to see the upload.
 */
package com.htc.studio.software.BDILogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.htc.studio.bdi.log.BDIPayload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * An uncaught exception is sent as an error event, then handed on; connectivity
 * broadcasts pause and resume the periodic dispatch.
 */
@RunWith(RobolectricTestRunner.class)
public class ExceptionAndConnectivityTest extends LoggerTestBase {

    @Test
    public void uncaughtExceptionIsReportedThenPassedOn() throws Exception {
        IllegalStateException boom = new IllegalStateException("boom");
        List<Throwable> passedOn = crashOnAThread(boom);

        // Exactly one hand-off: the exception reaches the earlier handler once and is not
        // swallowed.
        assertEquals(1, passedOn.size());
        assertSame(boom, passedOn.get(0));
        // The reporter asked for the dispatch itself.
        await("the error on the server", () -> !errors().isEmpty());
        BDIPayload error = errors().get(0);
        assertEquals("UncaughtException", error.error.level);
        assertEquals(IllegalStateException.class.getName(), error.error.exception);
        // The reason carries both the thread name and the message.
        assertTrue(error.error.reason.contains("crashing") && error.error.reason.contains("boom"));
        assertTrue(error.error.stacktrace.contains("boom"));
    }

    @Test
    public void crashWithALongMessageIsStillReported() throws Exception {
        // A 7000-character message must still produce a report that reaches the server, starting
        // with the thread name and then the message.
        crashOnAThread(new IllegalStateException("x".repeat(7000)));

        await("the error on the server", () -> !errors().isEmpty());
        assertTrue(errors().get(0).error.reason.startsWith("Thread: crashing, xxx"));
    }

    @Test
    public void periodicDispatchPausesWithoutNetwork() throws Exception {
        BDILogger.getInstance(app).getTracker().send(BDILogBuilder.createEvent("button", "click", "crop", null).build());
        drain();
        connectivity(false);
        // bl_dispatchPeriod is 1800 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1800));
        drain();
        // Nothing is uploaded during the offline period, and both the event and the new-install
        // log stay stored.
        assertEquals(0, server.getPayloads().size());
        assertEquals(2, storedHits());

        connectivity(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1800));
        await("the event on the server", () -> server.getEvents("button").size() == 1);
        assertEquals(0, storedHits());
    }

    /**
     * Starts the logger over a default handler that keeps what it is handed, then lets the
     * exception escape a thread named "crashing".
     */
    private List<Throwable> crashOnAThread(RuntimeException e) throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        // Set before the logger is created, so this is the default handler in place when the
        // logger starts.
        Thread.setDefaultUncaughtExceptionHandler((thread, t) -> passedOn.add(t));
        BDILogger.getInstance(app);
        Thread crashing = new Thread(() -> {
            throw e;
        }, "crashing");
        crashing.start();
        // join() returns only after the thread has died, and that happens after its uncaught
        // handler has run, so passedOn is filled by then.
        crashing.join();
        return passedOn;
    }

    private void connectivity(boolean connected) {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<BDIPayload> errors() {
        List<BDIPayload> errors = new ArrayList<>();
        for (BDIPayload payload : server.getPayloads()) {
            // Only payloads that carry an error section are kept.
            if (payload.error != null) {
                errors.add(payload);
            }
        }
        return errors;
    }
}
