/*
 * Holds process-wide settings that other utilities read statically: init stores the context,
 * replaces the log tag with the application_tag string resource and sets SHOW_LOG from the
 * package's debuggable flag. Until init runs, the tag is "YCUtils", logging is on and getContext
 * returns null.
 */
package com.yc.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Config {

    public static String APPLICATION_TAG = "YCUtils";

    public static boolean SHOW_LOG = true;

    private static Context mContext;

    public static void init(Context context) {
        mContext = context;
        APPLICATION_TAG = context.getResources().getString(R.string.application_tag);
        SHOW_LOG = isDebuggable(context);
    }

    public static Context getContext() {
        return mContext;
    }

    private static boolean isDebuggable(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        boolean isDebuggable;
        try {
            appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            isDebuggable = (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (PackageManager.NameNotFoundException e) {
            isDebuggable = false;
        }
        return isDebuggable;
    }
}
