package com.htc.studio.software.BDILogger;

import java.util.Map;

/**
 * Implemented by an app that wants the install campaign; handed to
 * {@link BDILogger#getInstance(android.content.Context, BDICampaignTrackingCallback)}.
 */
public interface BDICampaignTrackingCallback {

    /**
     * Called on the logger's worker thread once an install referrer has been handled.
     *
     * @param campaignInfo the raw referrer under "referrer" and each campaign parameter found in
     *                     it under its own key (utm_source, utm_medium, utm_campaign, utm_content,
     *                     utm_term).
     */
    void handleCampaignInfo(Map<String, String> campaignInfo);
}
