/*
 * Stand-in for Play services' fused location client, which needs the Play services app: it hands
 * on android.location.LocationManager's fixes from the GPS (high accuracy only) and network
 * providers, so a Robolectric run sets the location through its LocationManager shadow.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager mLocationManager;
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest fix any provider has, or null; without location permission the task fails. */
    public Task<Location> getLastLocation() {
        try {
            Location newest = null;
            for (String provider : providers(LocationRequest.PRIORITY_HIGH_ACCURACY)) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return Task.forResult(newest);
        } catch (SecurityException e) {
            return Task.forException(e);
        }
    }

    /**
     * Fixes come as often as the fastest interval allows, on the looper given (null: the calling
     * thread's). A second request with the same callback replaces the first.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        for (String provider : providers(request.getPriority())) {
            mLocationManager.requestLocationUpdates(provider, request.getFastestInterval(), 0, listener, looper);
        }
        mListeners.put(callback, listener);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = mListeners.remove(callback);
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
        }
    }

    private List<String> providers(int priority) {
        List<String> providers = new ArrayList<>();
        List<String> present = mLocationManager.getAllProviders();
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY && present.contains(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (present.contains(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        return providers;
    }
}
