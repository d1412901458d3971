/*
 * Runs the logger against a policy server that answers version "2" with logging disabled. The
 * first policy request runs when the main looper is idled, and after it the logger is off. A
 * tracked event is then not uploaded, but the policy acknowledgement event still is. Advancing the
 * looper by a week triggers the next request, which sends the version now held.
 */
package com.htc.studio.software.BDILogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.htc.studio.bdi.log.BDIPayload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The policy from the policy server turns sending off, and its ack event arrives. */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest extends LoggerTestBase {

    @Override
    String policyVersion() {
        return "2";
    }

    @Override
    boolean policyLogEnabled() {
        return false;
    }

    @Test
    public void disablingPolicyStopsSendingAndIsAcked() throws Exception {
        BDILogger logger = BDILogger.getInstance(app);
        Tracker tracker = logger.getTracker();
        // Logging stays on until the policy answer arrives.
        assertTrue(logger.getEnableLogger());
        // The first request is due at once on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        drain();
        // The first query carries the version the app starts with, 0.0.
        assertEquals("category=APP&app=" + APP_ID + "&version=0.0", server.getPolicyQueries().get(0));
        assertFalse(logger.getEnableLogger());
        assertFalse(logger.getPolicyLogEnabled());

        tracker.send(BDILogBuilder.createEvent("button", "click", "crop", null).build());
        BDIPayload ack = dispatchAndAwait("_policy", 1).get(0);
        assertEquals("policyAck", ack.event.action);
        assertEquals(APP_ID, attr(ack, "appId"));
        assertEquals("2", attr(ack, "version"));
        assertEquals("false", attr(ack, "logEnabled"));
        // The button event sent while logging is disabled never reaches the server.
        assertEquals(0, server.getEvents("button").size());

        // A week later the policy is asked again with the version now held: up to date, no new ack.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(7));
        drain();
        assertEquals(2, server.getPolicyQueries().size());
        assertTrue(server.getPolicyQueries().get(1).endsWith("&version=2"));
        // Nothing is left in the store after the second check.
        assertEquals(0, storedHits());
    }
}
