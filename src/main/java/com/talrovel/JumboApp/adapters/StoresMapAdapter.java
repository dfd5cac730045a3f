package com.talrovel.JumboApp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.talrovel.JumboApp.R;

/**
 * Info window of a store marker. StoresMapFragment titles each marker with its store's name and
 * opens the store when the window is tapped, so the window shows that name.
 */
public class StoresMapAdapter implements GoogleMap.InfoWindowAdapter {

	private LayoutInflater mLayoutInflater;

	public StoresMapAdapter(Context context) {
		mLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * null keeps the map's own window frame around getInfoContents.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		View view = mLayoutInflater.inflate(R.layout.item_map_info_window, null);
		TextView txtName = (TextView) view.findViewById(R.id.txt_store_name);
		txtName.setText(marker.getTitle());
		return view;
	}
}
