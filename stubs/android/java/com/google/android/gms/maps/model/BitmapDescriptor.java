/* Stand-in for the Google Maps SDK's BitmapDescriptor (the SDK needs the Play services app): a marker image. */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {
    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    public Drawable getDrawable(Context context) {
        return context.getDrawable(mResourceId);
    }
}
