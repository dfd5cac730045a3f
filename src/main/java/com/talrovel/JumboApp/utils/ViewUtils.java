package com.talrovel.JumboApp.utils;

import android.view.View;

public class ViewUtils {

    /**
     * GONE rather than INVISIBLE, so a hidden view takes no room in the layout. A null view is
     * skipped, as findViewById may not find one.
     */
    public static void setVisibilityWithGone(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
