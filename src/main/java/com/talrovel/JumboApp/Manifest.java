/*
 * Holds the app's custom permission names as string constants, grouped in a nested permission
 * class.
 */
package com.talrovel.JumboApp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.talrovel.JumboApp.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.talrovel.JumboApp.permission.MAPS_RECEIVE";
    }
}
