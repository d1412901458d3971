/*
 * Delivers an install-referrer broadcast to the app and checks that the logger parses its utm
 * parameters. The parameters are reported once to the listener passed to getInstance and stored as
 * one _campaign event carrying each parameter and the raw referrer. Idling the main looper
 * delivers the broadcast. The worker is drained before and after a second
 * handleCampaignTrackingReferrer call, to show that a referrer already handled is not sent again.
 */
package com.htc.studio.software.BDILogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.htc.studio.bdi.log.BDIPayload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The install referrer broadcast is stored, sent as a campaign event and told once. */
@RunWith(RobolectricTestRunner.class)
public class CampaignReferrerTest extends LoggerTestBase {

    @Test
    public void installReferrerIsSentAndToldOnce() throws Exception {
        List<Map<String, String>> told = new ArrayList<>();
        // The listener collects each parsed parameter map.
        BDILogger.getInstance(app, told::add);
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=store&utm_medium=banner&utm_campaign=launch%20day"));
        shadowOf(Looper.getMainLooper()).idle();
        drain();
        // Asking again, as a new start of the logger would, finds it already handled.
        ULoggerThreadImpl.getInstance().handleCampaignTrackingReferrer();
        drain();

        assertEquals(1, told.size());
        // The value is URL-decoded, so %20 becomes a space.
        assertEquals("launch day", told.get(0).get("utm_campaign"));
        BDIPayload campaign = dispatchAndAwait("_campaign", 1).get(0);
        assertEquals(1, server.getEvents("_campaign").size());
        assertEquals("store", attr(campaign, "utm_source"));
        assertEquals("banner", attr(campaign, "utm_medium"));
        assertEquals("launch day", attr(campaign, "utm_campaign"));
        // A parameter that is absent from the referrer gives no attribute.
        assertNull(attr(campaign, "utm_term"));
        // The raw referrer is kept as received, still encoded.
        assertEquals("utm_source=store&utm_medium=banner&utm_campaign=launch%20day", attr(campaign, "referrer"));
    }
}
