/*
 * Stand-in for the Google Maps SDK's map, which needs the Play services app: it keeps its markers
 * and camera, but draws no map. Each marker is a plain tappable row (its icon and title) in the
 * map's view; tapping one shows its info window (the InfoWindowAdapter's view) over the map, and
 * tapping that window calls the OnInfoWindowClickListener. Tapping the map hides the window.
 */
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final FrameLayout mView;
    private final LinearLayout mMarkerViews;
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM);
    private boolean mMyLocationEnabled;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private View mInfoWindow;

    GoogleMap(FrameLayout view) {
        mView = view;
        mMarkerViews = new LinearLayout(view.getContext());
        mMarkerViews.setOrientation(LinearLayout.VERTICAL);
        mView.addView(mMarkerViews);
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInfoWindow();
            }
        });
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.apply(mCameraPosition, mView.getWidth(), mView.getHeight());
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        TextView view = new TextView(mView.getContext());
        view.setText(marker.getTitle());
        view.setGravity(Gravity.CENTER_VERTICAL);
        if (options.getIcon() != null) {
            view.setCompoundDrawablesWithIntrinsicBounds(options.getIcon().getDrawable(mView.getContext()), null, null, null);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoWindow(marker);
            }
        });
        mMarkerViews.addView(view);
        return marker;
    }

    /** Removes every marker and the info window. */
    public void clear() {
        hideInfoWindow();
        mMarkerViews.removeAllViews();
    }

    // Without an adapter, or when it gives no view, the window shows the title, as the SDK's own.
    private void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        View window = null;
        if (mInfoWindowAdapter != null) {
            window = mInfoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = mInfoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null) {
            TextView title = new TextView(mView.getContext());
            title.setText(marker.getTitle());
            window = title;
        }
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnInfoWindowClickListener != null) {
                    mOnInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        mView.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mInfoWindow = window;
    }

    private void hideInfoWindow() {
        if (mInfoWindow != null) {
            mView.removeView(mInfoWindow);
            mInfoWindow = null;
        }
    }
}
