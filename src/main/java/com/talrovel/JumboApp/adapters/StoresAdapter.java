/*
 * Builds the rows of a store list view from a fixed list of stores. update computes each store's
 * distance from a location and filters stores by city prefix. When a location is given, it also
 * sorts the stores by distance and groups them under distance-range heading strings.
 * mLocationsList holds String headings and Store objects side by side, and getItemViewType tells
 * them apart by their runtime type, which drives the layout and binding in getView. The list stays
 * empty until update runs.
 */
package com.talrovel.JumboApp.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.models.stores.Store;
import com.yc.utils.common.StringUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

public class StoresAdapter extends BaseAdapter {

	private static final String TAG = "StoresAdapter";

	public static final int ITEM_VIEW_TYPE_STORE = 0;
	public static final int ITEM_VIEW_TYPE_TITLE = 1;
	private static final int ITEM_VIEW_TYPE_COUNT = 2;
	/**
	 * Ascending section bounds: each pair of neighbours forms a range that excludes its lower end
	 * and includes its upper end, and the last value opens a final "> 100 km" range.
	 */
	private static final int[] DISTANCE_SECTIONS = new int[] { 0, 5, 10, 20, 50, 100 };
	/**
	 * Shows at most two decimals and drops trailing zeros: 3.456 becomes "3.46" and 12.0 becomes
	 * "12".
	 */
	private static final DecimalFormat DISTANCE_FORMAT = new DecimalFormat("#.##");

	private LayoutInflater mLayoutInflater;
	private ArrayList<Store> mStoresList;
	private ArrayList<Object> mLocationsList = new ArrayList<>();
	private String mDistanceLabelFormat;

	public StoresAdapter(Context context, ArrayList<Store> storesList) {
		mLayoutInflater = LayoutInflater.from(context);
		mDistanceLabelFormat = context.getResources().getString(R.string.stores_distance_format);
		mStoresList = storesList;
	}

	public void update(String filter, Location location) {
		ArrayList<Store> storesFiltered = new ArrayList<>();

		for (Store store : mStoresList) {

			if (location != null) {
				store.setDistance(location);
			} else {
				// A distance of 0 also hides the subtitle in getView.
				store.Distance = 0;
			}

			if (!StringUtil.isEmpty(filter)) {
				// The city is lowercased but the filter is not, so a filter matches only when
				// typed in lower case; "ne" matches any city whose name starts with "Ne".
				if (store.City.toLowerCase().startsWith(filter)) {
					storesFiltered.add(store);
				}
			} else {
				storesFiltered.add(store);
			}
		}

		int sectionsLength = DISTANCE_SECTIONS.length;
		if (location != null) {
			mLocationsList.clear();
			Collections.sort(storesFiltered, new Store.CompareDistance());

			// Because the stores were sorted first, each section keeps them in ascending distance.
			// A store at 7.3 goes under "5 - 10 km", one at exactly 10 also goes under "5 - 10
			// km", and one at 150 goes under "> 100 km". A store with a distance of 0 or less
			// falls into no section and is not listed.
			for (int i = 0; i < sectionsLength; i++) {
				ArrayList<Store> sectionList = new ArrayList<>();
				for (Store store : storesFiltered) {
					if (store.Distance > DISTANCE_SECTIONS[i]) {
						if (i == sectionsLength - 1) {
							sectionList.add(store);
						} else if (store.Distance <= DISTANCE_SECTIONS[i + 1]) {
							sectionList.add(store);
						}
					}
				}

				if (sectionList.size() > 0) {
					if (i < sectionsLength - 1) {
						mLocationsList.add(String.format("%d - %d km", DISTANCE_SECTIONS[i], DISTANCE_SECTIONS[i + 1]));
					} else {
						mLocationsList.add(String.format("> %d km", DISTANCE_SECTIONS[i]));
					}
					mLocationsList.addAll(sectionList);
				}
			}

		} else {
			// Without a location, the rows are the filtered stores in their original order, with
			// no headings.
			mLocationsList = new ArrayList<Object>(storesFiltered);
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mLocationsList.size();
	}

	@Override
	public Object getItem(int position) {
		return mLocationsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		ViewHolder holder;
		if (convertView == null) {
			// getViewTypeCount reports two types, so the list hands back only a convertView of the
			// same type, and its stored holder always matches the layout.
			int id = viewType == ITEM_VIEW_TYPE_TITLE ? R.layout.item_store_list_title : R.layout.item_store_list;
			convertView = mLayoutInflater.inflate(id, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (viewType == ITEM_VIEW_TYPE_TITLE) {
			holder.title.setText((String) getItem(position));
		} else {
			Store store = (Store) getItem(position);
			holder.title.setText(store.Name);

			if (store.Distance > 0) {
				holder.subtitle.setText(String.format(mDistanceLabelFormat, DISTANCE_FORMAT.format(store.Distance)));
				holder.subtitle.setVisibility(View.VISIBLE);
			} else {
				holder.subtitle.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position) instanceof String ? ITEM_VIEW_TYPE_TITLE : ITEM_VIEW_TYPE_STORE;
	}

	@Override
	public int getViewTypeCount() {
		return ITEM_VIEW_TYPE_COUNT;
	}

	private static class ViewHolder {
		public TextView title;
		public TextView subtitle;

		public ViewHolder(View view) {
			title = (TextView) view.findViewById(R.id.title);
			subtitle = (TextView)view.findViewById(R.id.subtitle);
		}
	}
}
