// A plain stand-in for the Play-services class HitBuilders, because the analytics implementation
// library is not served; its builders make the parameter maps that Tracker.send takes.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    private static final String HIT_TYPE = "&t";

    /**
     * Unlike the library's builders, this one has no HitBuilder base class, so shared setters such
     * as set and setCustomDimension are absent.
     */
    public static class EventBuilder {

        private final Map<String, String> params = new LinkedHashMap<>();

        public EventBuilder() {
            params.put(HIT_TYPE, "event");
        }

        public EventBuilder setCategory(String category) {
            params.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            params.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            params.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(params);
        }
    }

    public static class ScreenViewBuilder {

        private final Map<String, String> params = new LinkedHashMap<>();

        public ScreenViewBuilder() {
            params.put(HIT_TYPE, "screenview");
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(params);
        }
    }
}
