/*
 * Sends events in categories set up for counting and for timing histograms, and checks that each
 * category reaches the server as one aggregate event in place of the raw events. A _Timing event
 * from Timing is checked alongside them. The category lists are set on CountingLog and
 * DistributionHistogram before any event is sent. Stored hits are awaited before dispatching
 * because the aggregates are stored only when their windows close.
 */
package com.htc.studio.software.BDILogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.htc.studio.bdi.log.BDIPayload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Counting and timing-histogram categories, and Timing. */
@RunWith(RobolectricTestRunner.class)
public class AggregateLogTest extends LoggerTestBase {

    @Test
    public void aggregatedCategoriesAreSentAsOneEventEach() throws Exception {
        Tracker tracker = BDILogger.getInstance(app).getTracker();
        // The lists bl_countingCategory and bl_timingHistogramCategory would give.
        CountingLog.setCategoryList(Arrays.asList("tap"));
        DistributionHistogram.setCategoryList(Arrays.asList("load"));
        for (int i = 0; i < 3; i++) {
            tracker.send(BDILogBuilder.createEvent("tap", "click", "shutter", null).build());
        }
        tracker.send(BDILogBuilder.createEvent("load", "open", "gallery", null).addTiming(700).build());
        tracker.send(BDILogBuilder.createEvent("load", "open", "gallery", null).addTiming(1200).build());
        // A histogram event without a timing is dropped.
        tracker.send(BDILogBuilder.createEvent("load", "open", "gallery", null).build());
        Timing timing = Timing.createAndStart("save", 5000, tracker);
        Thread.sleep(20);
        // stopAndSendLog returns the measured duration, which must equal the timing field that was
        // sent.
        Long duration = timing.stopAndSendLog();

        // new install, _Timing, then _tap and _load when their 2 s windows end
        await("4 stored hits", () -> storedHits() == 4);
        BDIPayload tap = dispatchAndAwait("_tap", 1).get(0);
        assertEquals(Long.valueOf(3), tap.event.value);
        assertEquals("shutter", tap.event.label);
        assertTrue(tap.timing >= 1900); // the 2 s window
        assertEquals(0, server.getEvents("tap").size());

        BDIPayload load = server.getEvents("_load").get(0);
        // 60 buckets up to 30000 ms give 500 ms buckets, so 700 lands in the bucket labelled 500
        // and 1200 in the one labelled 1000.
        assertEquals("60,30000", attr(load, "BucketNum,Max"));
        // Total holds count and sum: 2 timings, 700 + 1200 = 1900; the untimed third event is not
        // counted.
        assertEquals("2,1900", attr(load, "Total"));
        assertEquals("1,700", attr(load, "500"));
        assertEquals("1,1200", attr(load, "1000"));
        assertEquals("0,0", attr(load, "0"));
        assertEquals(0, server.getEvents("load").size());

        BDIPayload timed = server.getEvents("_Timing").get(0);
        assertEquals("stop", timed.event.action);
        assertEquals("save", timed.event.label);
        assertEquals(duration, timed.timing);
        assertTrue(duration >= 20);
    }
}
