/*
 * Measures the screen and keeps the results in static fields. init fills widthPixels, heightPixels
 * and density from the default display, then replaces the size with the raw and then the real
 * display size where those Display methods exist. It then computes the diagonal in inches and logs
 * it. The getScreenSize(Display) overload relies on init having set the pixel fields first; the
 * other two overloads compute a diagonal from sizes passed in.
 */
package com.yc.utils.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.yc.utils.Config;
import com.yc.utils.R;

import java.lang.reflect.Method;

@SuppressWarnings({"unused", "WeakerAccess"})
public class DimensionUtil {

    /** Tag */
    private static final String TAG = Util.calculateTag(DimensionUtil.class);

    // Copied from Config.SHOW_LOG when this class is initialized, so a later Config.init does not
    // change it; init's final log call reads Config.SHOW_LOG afresh instead.
    private static final boolean debug = Config.SHOW_LOG;

    /** Return the logical density of the display. */
    private static float density = 1.0f;

    /** Screen width and height in pixels. */
    public static int widthPixels, heightPixels;

    /** Screen size in inches */
    private static float screenSizeInches;

    public static void init(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        widthPixels = metrics.widthPixels;
        heightPixels = metrics.heightPixels;
        density = activity.getResources().getDisplayMetrics().density;

        // raw display size via reflection
        try {
            // Each probe that succeeds overwrites the size from the step before: metrics size,
            // then getRawWidth/getRawHeight, then getRealSize, which counts system bars. A missing
            // method or failed call leaves the previous values in place.
            Method getRawWidth = Display.class.getMethod("getRawWidth");
            Method getRawHeight = Display.class.getMethod("getRawHeight");
            widthPixels = (Integer) getRawWidth.invoke(display);
            heightPixels = (Integer) getRawHeight.invoke(display);
        } catch (Exception ignored) {
        }
        // includes window decorations (statusbar bar/menu bar)
        try {
            Point realSize = new Point();
            Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
            widthPixels = realSize.x;
            heightPixels = realSize.y;
        } catch (Exception ignored) {
        }
        // Uses the xdpi/ydpi path with the final pixel size: 1080x1920 at 480 dpi on both axes
        // gives sqrt(2.25² + 4²) ≈ 4.59 inches.
        screenSizeInches = getScreenSize(display);

        if (debug)
            Log.d(TAG, Util.descName("heightPixels:" + heightPixels + ", widthPixels:" + widthPixels));

        logDebugInfo(Config.SHOW_LOG, activity, widthPixels, heightPixels, density, screenSizeInches);
    }

    @Deprecated
    public static final float getScreenSize(int w, int h, float density) {
        // Diagonal in pixels divided by pixels per inch, taken as 160 × density: 1080x1920 at
        // density 3.0 gives about 2203 px / 480 ≈ 4.59 inches.
        double widthSquared = w * w;
        double heightSquared = h * h;
        // 'density' is the logical density of the display
        float screenSizeInInches = (float) (Math.sqrt(widthSquared + heightSquared) / (DisplayMetrics.DENSITY_DEFAULT * density));

        if (debug) {
            Log.d(TAG, Util.descName() + "screen size: " + screenSizeInInches + " inches");
        }

        return screenSizeInInches;
    }

    @Deprecated
    public static final float getScreenSize(Display display, int w, int h) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float xDpi = metrics.xdpi;
        float yDpi = metrics.ydpi;
        // Each axis is converted to inches with its own dpi before the Pythagorean sum, so unequal
        // xdpi and ydpi are accounted for.
        float screenSizeInInches = (float) Math.sqrt((w / xDpi * w / xDpi) + (h / yDpi * h / yDpi));

        if (debug) {
            Log.d(TAG, Util.descName() + "xDpi: " + xDpi + ", yDpi: " + yDpi + ", " +
                    "screen size: " + screenSizeInInches + " inches");
        }

        return screenSizeInInches;
    }

    public static final float getScreenSize(Display display) {
        // Reads the static pixel fields; before init they are 0, which yields 0 inches.
        return getScreenSize(display, widthPixels, heightPixels);
    }

    public static final void logDebugInfo(boolean debug,
                                          Context context,
                                          int width,
                                          int height,
                                          float density,
                                          float screenSizeInInches) {
        // Gated by the debug argument, not the class field; R.bool.isTablet and
        // R.string.resource_directory resolve per device configuration.
        if (debug) {
            final StringBuilder builder = new StringBuilder(Util.desc())
                    .append("screen width: ").append(width).append("px, ")
                    .append("height: ").append(height).append("px, ")
                    .append("density: ").append(density).append(", size: ").append(screenSizeInInches)
                    .append(", screen is large:").append(context.getResources().getBoolean(R.bool.isTablet))
                    .append(", resources dir: ").append(context.getString(R.string.resource_directory));
            Log.d(TAG, builder.toString());
        }
    }
}
