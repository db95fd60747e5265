// A plain stand-in for the Play-services class Tracker, because the analytics implementation
// library is not served; it keeps every hit it is sent instead of uploading it.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    /** The hit parameter that carries the screen name. */
    private static final String SCREEN_NAME = "&cd";

    private final List<Map<String, String>> sentHits = new ArrayList<>();
    private String screenName;

    Tracker() {
    }

    /**
     * The screen name, once set, goes with every later hit.
     */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<>();
        if (screenName != null) {
            hit.put(SCREEN_NAME, screenName);
        }
        hit.putAll(params);
        sentHits.add(hit);
    }

    /**
     * The hits sent so far, oldest first.
     */
    public List<Map<String, String>> getSentHits() {
        return sentHits;
    }
}
