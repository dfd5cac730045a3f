/*
 * Reads and writes string, long, int, boolean and float values in one private SharedPreferences
 * file whose name comes from the R.string.preference resource. Each method looks the file up again
 * through getPreferenceName, so the class keeps no state of its own. The setters log the key and
 * value, then commit the edit before they return.
 */
package com.yc.utils.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.yc.utils.Config;
import com.yc.utils.R;

/**
 * Преднастройки приложения
 */
public class SharedPrefsUtil {
    private static final String TAG = Util.calculateTag(SharedPrefsUtil.class);
    private static final boolean debug = Config.SHOW_LOG;

    /**
     * Возвращает значение по ключу.
     */
    public static final String getString(Context ctx, String key, String defaultValue) {
        // If the key is absent, defaultValue is returned. If the key holds a value of another
        // type, SharedPreferences throws ClassCastException instead of returning the default. The
        // same holds for the other getters.
        final SharedPreferences prefs = ctx.getSharedPreferences(getPreferenceName(ctx), Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }

    /**
     * Every getter and setter gets the file name from this one method, so they all share one
     * store. Changing the resource string moves them all to a new, empty file.
     */
    private static final String getPreferenceName(Context ctx) {
        if (ctx == null)
            return "";
        return ctx.getString(R.string.preference);
    }

    public static void setString(Context ctx, String key, String value) {
        // When debug logging is on, the value is written to the log in readable form, as it is in
        // every setter.
        Util.log(debug, TAG, Util.descName() + "[key: %s, value:%s]", key, value);
        SharedPreferences prefs = ctx.getSharedPreferences(getPreferenceName(ctx), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(key, value);
        // commit writes the change to storage before it returns, so the calling thread waits for
        // the write to finish. A read right after this call sees the new value.
        ed.commit();
    }

    /**
     * The default is returned only when the key is missing. A stored value of zero is returned as
     * it is.
     */
    public static final long getLong(Context ctx, String key, long defaultValue) {
        final SharedPreferences prefs = ctx.getSharedPreferences(getPreferenceName(ctx), Context.MODE_PRIVATE);
        return prefs.getLong(key, defaultValue);
    }

    public static void setLong(Context ctx, String key, long value) {
        Util.log(debug, TAG, Util.descName() + "[key: %s, value:%s]", key, value);
        SharedPreferences prefs = ctx.getSharedPreferences(getPreferenceName(ctx), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong(key, value);
        ed.commit();
    }

    /**
     * Возвращает значение по ключу.
     */
    public static final int getInt(Context ctx, String key, int defaultValue) {
        final SharedPreferences prefs = ctx.getSharedPreferences(getPreferenceName(ctx), Context.MODE_PRIVATE);
        return prefs.getInt(key, defaultValue);
    }

    public static void setInt(Context ctx, String key, int value) {
        Util.log(debug, TAG, Util.descName() + "[key: %s, value:%s]", key, value);
        SharedPreferences prefs = ctx.getSharedPreferences(getPreferenceName(ctx), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(key, value);
        ed.commit();
    }

    public static final boolean getBoolean(Context ctx, String key, boolean defaultValue) {
        final SharedPreferences prefs = ctx.getSharedPreferences(getPreferenceName(ctx), Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context ctx, String key, boolean value) {
        Util.log(debug, TAG, Util.descName() + "[key: %s, value:%s]", key, value);
        SharedPreferences prefs = ctx.getSharedPreferences(getPreferenceName(ctx),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(key, value);
        ed.commit();
    }

    public static final float getFloat(Context ctx, String key, float defaultValue) {
        final SharedPreferences prefs = ctx.getSharedPreferences(getPreferenceName(ctx),
                Context.MODE_PRIVATE);
        return prefs.getFloat(key, defaultValue);

    }

    public static void setFloat(Context ctx, String key, float value) {
        Util.log(debug, TAG, Util.descName() + "[key: %s, value:%s]", key, "" + value);
        SharedPreferences prefs = ctx.getSharedPreferences(getPreferenceName(ctx),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putFloat(key, value);
        ed.commit();
    }

    /**
     * This tests only whether the key is present, whatever its type. It can tell a stored value
     * that equals the default apart from a missing key.
     */
    public static boolean contains(Context ctx, String key) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(
                getPreferenceName(ctx), Context.MODE_PRIVATE);
        return sharedPreferences.contains(key);
    }
}
