/*
 * Gathers static helpers for Android views: hiding the soft keyboard through InputMethodManager,
 * raising it by posting a synthetic touch press and release to a view after a delay, briefly
 * blocking clicks, collecting views by tag across a view tree, reading typed values from styled
 * XML attributes, and applying a font from the app's assets. Failures in the keyboard and font
 * helpers are caught and logged under one shared tag rather than thrown. Each attribute reader
 * obtains a TypedArray, reads one index and recycles the array before returning.
 */
package com.yc.utils.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

public class WidgetUtil {

    /**
     * Built once from the application tag plus this class's simple name, and shared by every log
     * call here.
     */
    private static String TAG = Util.calculateTag(WidgetUtil.class);

    public static void hideVirtualKeyboard(Context context, View view) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // A null view or a missing service throws and is caught, so the call then only logs a
            // warning.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            Log.w(TAG, Util.desc() + "Can't hide virtual keyboard! Exception: ", e);
        }
    }

    /**
     * Touches oldView first only when it lacks focus, then newView. Both runnables use the same
     * delay and oldView's is posted first, so it is never scheduled later than newView's. Any null
     * argument logs a warning and posts nothing.
     */
    public static void showVirtualKeyboard(Handler handler, View oldView, View newView, long showDelay){
        if (handler == null) {
            Log.w(TAG, Util.descName() + "Handler must be defined!");
            return;
        }
        if (oldView == null) {
            Log.w(TAG, Util.descName() + "oldView must be defined!");
            return;
        }
        if (newView == null) {
            Log.w(TAG, Util.descName() + "newView must be defined!");
            return;
        }
        if(!oldView.isFocused()){
            showVirtualKeyboard(handler, oldView, showDelay);
        }
        showVirtualKeyboard(handler, newView, showDelay);
    }

    private static void showVirtualKeyboard(Handler handler, final View view, final long delay) {
        handler.postDelayed(new Runnable() {
            public void run() {
                // The false flag means this trace is never printed.
                Util.log(false, TAG, Util.descName() + "Dispatch new onTouch event in " + delay + "ms");
                // this will simulate a click for the view which should
                // spawn the virtual keyboard
                try {
                    // A press followed by a release at coordinates 0,0 with no meta state, stamped
                    // with the current uptime, makes the view react as if it were tapped.
                    view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_DOWN, 0, 0, 0));
                    view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_UP, 0, 0, 0));
                } catch (Exception e) {
                    Log.w(TAG, Util.desc() + "Can't dispatch new delayed onTouch event! Exception: ", e);
                }
            }
        }, delay);
    }

    public static void disableTemporarly(final View view) {
        view.setClickable(false);
        // Clickability returns 500 ms later through the view's own queue, setting true whatever
        // state was set in between.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setClickable(true);
            }
        }, 500);
    }

    /**
     * Get list of views by tag
     *
     * @param root - parent element for find childs elements with specified tag value
     * @param tag  - tag value for compare
     * @return list - result list of views by tag name
     */
    public static List<View> getViewsByTag(View root, String tag) {
        List<View> childViews = new LinkedList<View>();
        if (root instanceof ViewGroup) {
            final int childrenCount = ((ViewGroup) root).getChildCount();
            for (int i = 0; i < childrenCount; i++) {
                // Children are searched before root is tested, so matches come out in post-order:
                // deepest descendants first and the root last.
                childViews.addAll(getViewsByTag(((ViewGroup) root).getChildAt(i), tag));
            }
        }
        Object viewTag = root.getTag();
        // The identity check lets a null tag match views whose tag is null, so passing null
        // collects every untagged view. Otherwise String.equals applies, so a tag object that is
        // not a String never matches.
        if (tag == viewTag || (tag != null && tag.equals(viewTag))) {
            childViews.add(root);
        }
        return childViews;
    }

    public final static String loadAttributes(Context context, AttributeSet attrs, int[] resId, int index) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, resId);
        // getString gives null when the attribute is absent, unlike loadStringFromAttributes,
        // which substitutes a default.
        String valueResourceForIndex = typedArray.getString(index);
        // Recycling hands the array back for reuse, so the value is read first and the array is
        // not touched afterwards.
        typedArray.recycle();
        return valueResourceForIndex;
    }

    public final static int loadResourceFromAttributes(Context context, AttributeSet attrs, int[] res_id, int index) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, res_id);
        // Gives 0 when the attribute is absent or is not a resource reference.
        int valueResourceForIndex = typedArray.getResourceId(index, 0);
        typedArray.recycle();
        return valueResourceForIndex;
    }

    public final static boolean loadBoolFromAttributes(Context context, AttributeSet attrs, int[] res_id, int index, boolean defValue) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, res_id);
        boolean valueResourceForIndex = typedArray.getBoolean(index, defValue);
        typedArray.recycle();
        return valueResourceForIndex;
    }

    public final static boolean loadBoolFromAttributes(Context context, AttributeSet attrs, int[] res_id, int index) {
        return loadBoolFromAttributes(context, attrs, res_id, index, false);
    }

    public final static int loadIntegerFromAttributes(Context context, AttributeSet attrs, int[] res_id, int index) {
        return loadIntegerFromAttributes(context, attrs, res_id, index, 0);
    }

    public final static int loadIntegerFromAttributes(Context context, AttributeSet attrs, int[] res_id, int index, int defValue) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, res_id);
        int valueResourceForIndex = typedArray.getInt(index, defValue);
        typedArray.recycle();
        return valueResourceForIndex;
    }

    public final static float loadFloatFromAttributes(Context context, AttributeSet attrs, int[] res_id, int index) {
        return loadFloatFromAttributes(context, attrs, res_id, index, 0f);
    }

    public final static float loadFloatFromAttributes(Context context, AttributeSet attrs, int[] res_id, int index, float defValue) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, res_id);
        float valueResourceForIndex = typedArray.getFloat(index, defValue);
        typedArray.recycle();
        return valueResourceForIndex;
    }

    public final static String loadStringFromAttributes(Context context, AttributeSet attrs, int[] res_id, int index) {
        // An absent attribute yields the empty string.
        return loadStringFromAttributes(context, attrs, res_id, index, "");
    }

    public final static String loadStringFromAttributes(Context context, AttributeSet attrs, int[] res_id, int index, String defValue) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, res_id);
        String valueResourceForIndex = typedArray.getString(index);
        typedArray.recycle();
        if (valueResourceForIndex == null) {
            valueResourceForIndex = defValue;
        }
        return valueResourceForIndex;
    }

    public final static float loadDimensionFromAttributes(Context context, AttributeSet attrs, int[] res_id, int index) {
        return loadDimensionFromAttributes(context, attrs, res_id, index, 0f);
    }

    public final static float loadDimensionFromAttributes(Context context, AttributeSet attrs, int[] res_id, int index, float defValue) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, res_id);
        // getDimension converts the attribute's unit to pixels using the current display metrics
        // and keeps the fraction, so 2dp at density 1.5 returns 3.0.
        float dimension = typedArray.getDimension(index, defValue);
        typedArray.recycle();
        return dimension;
    }

    public static void setupFont(TextView view, String fullFontName) {
        try {
            // Fonts are looked up under the assets folder fonts, so a name such as custom.ttf
            // loads fonts/custom.ttf. A missing file throws and is logged with printing forced on.
            Typeface font = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/" + fullFontName);
            view.setTypeface(font, Typeface.NORMAL);
        } catch (Exception e) {
            Util.logw(true, TAG, "Can't set EditText font!", e);
        }
    }
    
}
