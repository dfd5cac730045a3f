/*
 * Stand-in for the Google Maps SDK's SupportMapFragment, which needs the Play services app: an
 * androidx Fragment whose view holds the stand-in GoogleMap. The map is handed to each
 * getMapAsync callback in a later message on the main thread, once the view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        mMap = new GoogleMap(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : mPendingCallbacks) {
            deliver(callback);
        }
        mPendingCallbacks.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMap = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMap != null) {
            deliver(callback);
        } else {
            mPendingCallbacks.add(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap map = mMap;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
