/*
 * A stand-in for Google Analytics (com.google.android.gms.analytics), which is not rebuilt here,
 * for running under Robolectric. Only the builders and members the app calls exist; a built hit
 * is the map of its fields, keyed as Google Analytics' measurement protocol keys them.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * A screen view.
     */
    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            // Keys here lack the "&" prefix the library's builders use, such as "&t", "&ec", "&ea"
            // and "&el".
            hit.put("t", "appview");
            return hit;
        }
    }

    /**
     * A user event: category, action and label.
     */
    public static class EventBuilder {
        private final Map<String, String> mHit = new HashMap<String, String>();

        public EventBuilder() {
            mHit.put("t", "event");
        }

        public EventBuilder setCategory(String category) {
            mHit.put("ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mHit.put("ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mHit.put("el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mHit);
        }
    }
}
