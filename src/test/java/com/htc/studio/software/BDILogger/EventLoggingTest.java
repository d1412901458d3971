/*
 * Sends one event through the app's default tracker and follows it from the persistent store to
 * the log server. After the send, the store holds the new-install log and the event. One dispatch
 * uploads both together with a status report, then empties the store.
 */
package com.htc.studio.software.BDILogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.htc.studio.bdi.log.BDIPayload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** An event sent through the app's tracker reaches the log server on dispatchLog(). */
@RunWith(RobolectricTestRunner.class)
public class EventLoggingTest extends LoggerTestBase {

    @Test
    public void sentEventIsStoredThenDispatchedAndDeleted() throws Exception {
        Tracker tracker = BDILogger.getInstance(app).getTracker();
        assertTrue(tracker instanceof SimpleTracker);
        long before = System.currentTimeMillis();
        tracker.send(BDILogBuilder.createEvent("button", "click", "crop", null).build());
        assertEquals("new install log and the event", 2, storedHits());

        List<BDIPayload> events = dispatchAndAwait("button", 1);
        BDIPayload event = events.get(0);
        assertEquals("click", event.event.action);
        assertEquals("crop", event.event.label);
        assertEquals("PanOMG", event.tracker);
        BDIPayload install = server.getEvents("_new install").get(0);
        // Serial numbers are consecutive: the event directly follows the new-install log.
        assertEquals(Long.valueOf(install.sn + 1), event.sn);
        // The record time lies between the moment before the send and the upload's send time.
        assertTrue(event.record.ts >= before && event.record.ts <= event.send.ts);
        assertEquals(1, server.getEvents("_StatusReport").size());
        assertEquals(0, storedHits());
    }
}
