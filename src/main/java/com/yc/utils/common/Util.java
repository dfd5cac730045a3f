/*
 * Builds short log prefixes that mark each message with a main-or-background thread flag and a
 * source line number read from the current stack trace, and wraps android.util.Log so each call
 * can be switched off with a print flag. The log methods go through the private desc(int, String),
 * passing a stack index one deeper than the public desc variants use. Any exception raised while
 * formatting or logging is caught and logged as a warning instead of escaping.
 */
package com.yc.utils.common;

import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.yc.utils.Config;

import java.util.Locale;

public class Util {

    /**
     * Stack depth used to pick the calling frame: getStackTrace puts the most recent call first,
     * so a larger index reaches further back. The public desc methods read index 3, while the log
     * methods pass 4 directly because they add a frame of their own between their caller and desc.
     */
    private final static int STACK_TRACE_ELEMENT_POSITION = 4;

    public static String calculateTag(Class<?> clazz) {
        return getApplicationTag() + " -> " + clazz.getSimpleName();
    }

    public static String desc() {
        return "[" + Thread.currentThread().getStackTrace()[STACK_TRACE_ELEMENT_POSITION - 1].getLineNumber() + "] ";
    }

    public static String desc(String msg) {
        StringBuilder string = new StringBuilder();
        string.append("[");
        if (Util.isMainThread()) {
            string.append("m ");
        } else {
            string.append("b ");
        }
        string.append(Thread.currentThread().getStackTrace()[STACK_TRACE_ELEMENT_POSITION - 1].getLineNumber());
        string.append("] ");
        // A null msg yields only the prefix, such as "[b 17] ", rather than appending the text
        // null.
        if (msg != null) {
            string.append(msg);
        }
        return string.toString();
    }

    public static String descName() {
        return "[" + Thread.currentThread().getStackTrace()[STACK_TRACE_ELEMENT_POSITION - 1].getLineNumber() + " " + Thread.currentThread().getStackTrace()[STACK_TRACE_ELEMENT_POSITION - 1].getMethodName() + "] ";
    }

    public static String descName(String msg) {
        return "[" + Thread.currentThread().getStackTrace()[STACK_TRACE_ELEMENT_POSITION - 1].getLineNumber() + " " + Thread.currentThread().getStackTrace()[STACK_TRACE_ELEMENT_POSITION - 1].getMethodName() + "] " + msg;
    }

    private static String desc(int position, String msg) {
        StringBuilder string = new StringBuilder();
        string.append("[");
        if (Util.isMainThread()) {
            string.append("m ");
        } else {
            string.append("b ");
        }
        string.append(Thread.currentThread().getStackTrace()[position].getLineNumber());
        string.append("] ");
        if (msg != null) {
            string.append(msg);
        }
        return string.toString();
    }

    /**
     * Accepts only what Integer.parseInt accepts: an optional sign and decimal digits within int
     * range. "-12" gives true, while "1.5", "", null and "3000000000" give false because the
     * thrown exception is caught.
     */
    public static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static int dpToPx(int dp) {
        float scale = Config.getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel; at density 1.5, 3 dp gives 4.5 +
        // 0.5 = 5.
        return (int) (dp * scale + 0.5);
    }

    public static void logw(boolean print, String tag, String msg) {
        if (print) {
            try {
                Log.w(tag, desc(STACK_TRACE_ELEMENT_POSITION, msg));
            } catch (Exception e) {
                Log.w(tag, "Can't log!", e);
            }
        }
    }

    public static void log(boolean print, String tag, String msg) {
        if (print) {
            try {
                Log.d(tag, desc(STACK_TRACE_ELEMENT_POSITION, msg));
            } catch (Exception e) {
                Log.w(tag, "Can't log!", e);
            }
        }
    }

    public static void log(boolean print, String tag, String msg, Object... params) {
        if (print) {
            try {
                // Formatting uses Locale.US so decimals keep a dot separator; a format string that
                // does not fit params throws, and "Can't log!" is logged instead.
                Log.d(tag, desc(STACK_TRACE_ELEMENT_POSITION, String.format(Locale.US, msg, params)));
            } catch (Exception e) {
                Log.w(tag, "Can't log!", e);
            }
        }
    }

    public static void logw(boolean print, String tag, String msg, Exception e) {
        if (print) {
            try {
                Log.w(tag, desc(STACK_TRACE_ELEMENT_POSITION, msg), e);
            } catch (Exception ee) {
                Log.w(tag, "Can't log!", ee);
            }
        }
    }

    /**
     * Unlike the other log methods, this one has no print flag and always writes at error level.
     */
    public static void loge(String tag, String msg, Exception e) {
        try {
            Log.e(tag, desc(STACK_TRACE_ELEMENT_POSITION, msg), e);
        } catch (Exception ee) {
            Log.w(tag, "Can't log!", ee);
        }
    }

    public static void logo(boolean print, String tag, String msg, Object object) {
        if (print) {
            try {
                if (object != null) {
                    Gson gson = new Gson();
                    // msg is the format string and the object's Gson JSON is its only argument, so
                    // msg should hold one %s. With a null object, msg is logged unformatted.
                    Log.d(tag, desc(STACK_TRACE_ELEMENT_POSITION, String.format(msg, gson.toJson(object))));
                } else {
                    Log.d(tag, desc(STACK_TRACE_ELEMENT_POSITION, msg));
                }
            } catch (Exception e) {
                Log.w(tag, "Can't log!", e);
            }
        }
    }

    private static String getApplicationTag() {
        return Config.APPLICATION_TAG;
    }

    /**
     * Checks, is it method running in the main thread or not.
     *
     * @return true if method call in the main thread, otherwise false.
     * @hide
     */
    public static final boolean isMainThread() {
        return (Looper.getMainLooper().getThread() == Thread.currentThread());
    }

}
