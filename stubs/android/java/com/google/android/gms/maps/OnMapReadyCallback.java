/* Stand-in for the Google Maps SDK's ready callback (the SDK needs the Play services app). */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
