package com.talrovel.JumboApp.httpclient;

import com.yc.utils.common.Util;

/**
 * Result of an AppConnection, called on the main thread. A response with any status, including
 * 400 and above, goes to onComplete; onError is only for a request that got no response.
 */
public abstract class AsyncCallback {
    private static final String TAG = Util.calculateTag(AsyncCallback.class);

    public abstract void onComplete(HttpResponse response);

    /**
     * Most callers only need to know it failed, so the default just logs.
     */
    public void onError(Exception e) {
        Util.logw(true, TAG, "request failed: " + e, e);
    }
}
