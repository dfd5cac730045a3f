/*
 * Stand-in for the Facebook SDK, whose sign-in service is not reachable here (see
 * com.facebook.login.LoginActivity): keeps the application id from the manifest's meta-data and
 * the logging settings.
 */
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.Set;

public final class FacebookSdk {
    // The manifest meta-data that names the app to the real service.
    public static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

    private static String sApplicationId;
    private static boolean sIsDebugEnabled;
    private static final Set<LoggingBehavior> sLoggingBehaviors = new HashSet<>();

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            sApplicationId = info.metaData != null ? info.metaData.getString(APPLICATION_ID_PROPERTY) : null;
        } catch (PackageManager.NameNotFoundException e) {
            sApplicationId = null;
        }
    }

    public static String getApplicationId() {
        return sApplicationId;
    }

    public static void setIsDebugEnabled(boolean enabled) {
        sIsDebugEnabled = enabled;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        sLoggingBehaviors.add(behavior);
    }

    /** As in the real SDK, a logging behaviour takes effect only while debugging is enabled. */
    public static boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
        return sIsDebugEnabled && sLoggingBehaviors.contains(behavior);
    }
}
