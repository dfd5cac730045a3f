/*
 * Draws the parent's stores as markers on a Google map and reports a store whose info window is
 * tapped. Two events can trigger the first draw: the asynchronous map callback and onResume.
 * onUpdate does nothing until both the map is set up and the parent is registered. With a location
 * known, the first draw shows only the nearest stores and fits the camera to them and the user.
 * Five seconds later a rerun draws all stores. The Handler holds the rerun and the camera move,
 * and onPause drops both.
 */
package com.talrovel.JumboApp.fragments.store;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.adapters.StoresMapAdapter;
import com.talrovel.JumboApp.ga.TrackApp;
import com.talrovel.JumboApp.models.stores.Store;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StoresMapFragment extends SupportMapFragment implements StoresFragment.StoreUpdateListener {

    public static final String TAG = "StoresMapFragment";
    /**
     * Number of nearest stores drawn on the first pass when a location is known.
     */
    private static final int MAX_STORES = 3;


    private ArrayList<Store> mStoresList;
    private List<Marker>     mMarkersList = new ArrayList<>();
    private boolean          mIsInitialized;
    /**
     * Cleared after the first draw that places at least one marker; it limits the stores shown,
     * schedules the rerun and triggers the camera fit.
     */
    private boolean          isFirstPass = true;
    private Handler          mUpdateHandler;
    private StoreInterface   mStoreListener;
    private float            zoom = 0.0f;
    private GoogleMap map;
    private CameraPosition camPosition = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackApp.getInstance().trackScreenView("stores/map");
        // Created on the main thread in onCreate, so posted runnables run there, where the map may
        // be changed.
        mUpdateHandler = new Handler();
        // The map is delivered later to mReadyCallback; until then mIsInitialized stays false.
        getMapAsync(mReadyCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        mStoreListener = (StoreInterface) getParentFragment();
        mStoreListener.setUpdateListener(this);
        // Draws what a map that got ready while paused left out, and restarts the dropped rerun.
        onUpdate();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops any pending 5 s rerun or camera move. onUpdate does nothing while mStoreListener,
        // nulled below, is unset.
        mUpdateHandler.removeCallbacksAndMessages(null);
        mStoreListener.setUpdateListener(null);
        mStoreListener = null;
    }

    // UPDATE

    @Override
    public void onUpdate() {
        if (!mIsInitialized || mStoreListener == null || mStoreListener.getStores() == null) return;

        mStoresList = mStoreListener.getStores();
        setMarkers();
    }

    private void setUpMap(GoogleMap map) {
        this.map = map;
        map.setMyLocationEnabled(false);
        final UiSettings settings = map.getUiSettings();
        settings.setMyLocationButtonEnabled(true);
        settings.setZoomControlsEnabled(false);
        map.setInfoWindowAdapter(new StoresMapAdapter(getActivity()));
        map.setOnInfoWindowClickListener(mInfoClickListener);
        // Set only after the map is fully configured, so onUpdate never draws on a half-set-up
        // map.
        mIsInitialized = true;
    }

    private void setMarkers() {
        zoom = map.getCameraPosition().zoom;
        // map.clear removes every marker, so mMarkersList is emptied as well to keep it matching
        // the map.
        map.clear();
        mMarkersList.clear();

        final LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
        final Location location = mStoreListener.getLocation();

        // Without a location each distance is reset to 0, so stale distances from an earlier draw
        // are not kept.
        for (Store store : mStoresList) {
            if (location != null)
                store.setDistance(location);
            else
                store.Distance = 0.0;
        }

        int max;

        if (location != null) {
            // Sorts the parent's list in place, nearest first, so the first MAX_STORES entries are
            // the closest.
            Collections.sort(mStoresList, new Store.CompareDistance());
            // Including the user's position makes the fitted camera show the user as well as the
            // stores.
            latLngBuilder.include(new LatLng(location.getLatitude(), location.getLongitude()));
            // Example: 10 stores on the first pass give max = min(3, 10) = 3; on the rerun all 10
            // are drawn.
            max = isFirstPass ? Math.min(MAX_STORES, mStoresList.size()) : mStoresList.size();

            // show all stores after 5 sec
            final Runnable updateRunnable = new Runnable() {
                @Override
                public void run() {
                    onUpdate();
                }
            };
            // The rerun reaches this point with isFirstPass already false, so it draws every store
            // and schedules nothing more.
            if (isFirstPass) mUpdateHandler.postDelayed(updateRunnable, 5000);

        } else {
            // Without a location every store is drawn at once and no rerun is scheduled.
            max = mStoresList.size();
        }

        // Markers are added in list order from index 0, so a marker's index in mMarkersList equals
        // its store's index in mStoresList.
        for (int i = 0; i < max; i++) {
            Store store = mStoresList.get(i);
            final LatLng pos = new LatLng(store.Latitude, store.Longitude);
            latLngBuilder.include(pos);
            String title = store.Name;
            Marker marker = map.addMarker(new MarkerOptions().position(pos).title(title)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)));
            mMarkersList.add(marker);
        }

        // LatLngBounds.Builder.build throws if no point was included; a pass with no markers keeps
        // isFirstPass true so a later pass can fit the camera.
        if (mMarkersList.size() > 0 && isFirstPass) {
            isFirstPass = false;
            final LatLngBounds bounds = latLngBuilder.build();
            // Posted instead of run directly, so the move happens after this pass returns.
            mUpdateHandler.post(new CameraMoveRunnable(map, bounds));
        }
    }

    private OnMapReadyCallback mReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            setUpMap(googleMap);
            onUpdate();
        }
    };

    private GoogleMap.OnInfoWindowClickListener mInfoClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(final Marker marker) {
            // Relies on the matching indexes of markers and stores set up in setMarkers.
            int index = mMarkersList.indexOf(marker);
            Store store = mStoresList.get(index);
            if (mStoreListener != null) mStoreListener.onSelectStore(store);
        }
    };

    private static class CameraMoveRunnable implements Runnable {
        private GoogleMap        map;
        private LatLngBounds     bounds;

        public CameraMoveRunnable(GoogleMap map,LatLngBounds bounds) {
            this.map        = map;
            this.bounds     = bounds;
        }

        @Override
        public void run() {
            // Fits the camera to the bounds, leaving 150 pixels of padding at the edges.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
        }
    }

}
