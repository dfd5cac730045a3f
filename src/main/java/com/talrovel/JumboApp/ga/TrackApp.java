package com.talrovel.JumboApp.ga;

import com.yc.utils.common.Util;

/**
 * Screen views and events, named with the values of TrackConstants. No analytics service is
 * connected in this build: each hit is written to the log, where it can be checked.
 */
public class TrackApp {
    private static final String TAG = Util.calculateTag(TrackApp.class);
    private static final boolean DEBUG = true;

    private static TrackApp sInstance;

    private TrackApp() {
    }

    public static synchronized TrackApp getInstance() {
        if (sInstance == null) {
            sInstance = new TrackApp();
        }
        return sInstance;
    }

    public void trackScreenView(String screenName) {
        Util.log(DEBUG, TAG, "screen view: " + screenName);
    }

    public void trackEvent(String category, String action, String label) {
        Util.log(DEBUG, TAG, "event: " + category + " / " + action + " / " + label);
    }
}
