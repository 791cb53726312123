/*
 * Stand-in for the analytics service's tracker (an outside service that is not rebuilt here): it
 * keeps the page views and events it is given in memory and sends nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

    private final List<String> mHits = new ArrayList<String>();

    public static GoogleAnalyticsTracker getInstance() {
        return sInstance;
    }

    /**
     * Empty here, while the real tracker starts a session that dispatches stored hits
     * periodically.
     */
    public void start(String accountId, int dispatchPeriod, Context context) {
    }

    public void stop() {
    }

    public void trackPageView(String page) {
        mHits.add("page:" + page);
    }

    public void trackEvent(String category, String action, String label, int value) {
        mHits.add("event:" + category + "/" + action + "/" + label + "/" + value);
    }

    public List<String> getHits() {
        return mHits;
    }
}
