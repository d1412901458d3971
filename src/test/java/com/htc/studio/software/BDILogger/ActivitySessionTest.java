/*
 * Checks the stop events the logger records for an activity's lifetime and for a custom session on
 * a named tracker. The activity is set up, held 50 ms, then paused and stopped. A "custom" tracker
 * brackets a click event between customSessionStart and customSessionStop around a 30 ms wait.
 * Only the _activity category is awaited; the click and _session events are then read from the
 * server as part of the same upload.
 */
package com.htc.studio.software.BDILogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.htc.se.visual.panomg.gallery.PanFullScreenActivity;
import com.htc.studio.bdi.log.BDIPayload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Activity start/stop and custom sessions give their stop events with durations. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySessionTest extends LoggerTestBase {

    @Test
    public void activityStopAndSessionStopEvents() throws Exception {
        ActivityController<PanFullScreenActivity> screen =
                Robolectric.buildActivity(PanFullScreenActivity.class).setup();
        // This 50 ms sleep is the lower bound asserted on the stop event's timing.
        Thread.sleep(50);
        screen.pause().stop();

        Tracker custom = BDILogger.getInstance().getTracker("custom");
        custom.customSessionStart("editing");
        custom.send(BDILogBuilder.createEvent("button", "click", "crop", null).build());
        Thread.sleep(30);
        custom.customSessionStop();

        BDIPayload stop = dispatchAndAwait("_activity", 1).get(0);
        assertEquals("stop", stop.event.action);
        assertEquals(PanFullScreenActivity.class.getCanonicalName(), stop.event.label);
        assertTrue(stop.timing >= 50);
        // The activity's session goes on until no activity starts within bl_activitySessionTimeout.
        assertNotNull(stop.client.session.id);

        BDIPayload click = server.getEvents("button").get(0);
        // The click sent inside the session carries that session's category.
        assertEquals("editing", click.client.session.category);
        BDIPayload session = server.getEvents("_session").get(0);
        assertEquals("stop", session.event.action);
        assertEquals("custom", session.tracker);
        assertEquals(Long.valueOf(0), session.event.value);
        assertTrue(session.timing >= 30);
    }
}
