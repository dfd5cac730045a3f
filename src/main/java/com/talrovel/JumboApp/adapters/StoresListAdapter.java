/*
 * The RecyclerView counterpart of the grouped store list. update measures each store's distance,
 * keeps the stores whose city, name or address contains the filter, and, when a location is given,
 * groups them by distance under String headings in mLocationsList. onCreateViewHolder and
 * onBindViewHolder branch on getItemViewType, which tells headings from stores by their runtime
 * type. Store rows pass taps, with their position, to the listener set through
 * setOnItemClickListener; heading rows register no click handler.
 */
package com.talrovel.JumboApp.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.models.stores.Store;
import com.yc.utils.common.StringUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

public class StoresListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final String TAG = "StoresListAdapter";

	/**
	 * Returned by getItemViewType and used to choose between the two branches in
	 * onCreateViewHolder and onBindViewHolder.
	 */
	public static final int ITEM_VIEW_TYPE_STORE = 0;
	public static final int ITEM_VIEW_TYPE_TITLE = 1;
	private static final int ITEM_VIEW_TYPE_COUNT = 2;
	private static final int[] DISTANCE_SECTIONS = new int[] { 0, 5, 10, 20, 50, 100 };
	private static final DecimalFormat DISTANCE_FORMAT = new DecimalFormat("#.##");

	/**
	 * Called for taps on store rows, with the tapped holder and its position in mLocationsList,
	 * which can be passed to getItem.
	 */
	public interface OnItemClickListener {
		void onItemClick(RecyclerView.ViewHolder viewHolder, int position);
	}

	private StoresListAdapter.OnItemClickListener mOnItemClickListener;

	public OnItemClickListener getOnItemClickListener() {
		return mOnItemClickListener;
	}

	public void setOnItemClickListener(StoresListAdapter.OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	private LayoutInflater mLayoutInflater;
	private ArrayList<Store> mStoresList;
	private ArrayList<Object> mLocationsList = new ArrayList<>();
	/**
	 * Arguments are the formatted distance, then Address, House, Zip and City in that order; a
	 * distance of 2.5 gives "2.5 km - ", followed by the street and house number, a comma, then
	 * the zip and the city.
	 */
	private final String SUBTITLE_FORMAT = "%s km - %s %s, %s %s";

	public StoresListAdapter(Context context, ArrayList<Store> storesList) {
		mLayoutInflater = LayoutInflater.from(context);
		mStoresList = storesList;
	}

	/**
	 * The filter matches regardless of case. Writes Distance into the shared Store objects.
	 */
	public void update(String filter, Location location) {
		ArrayList<Store> storesFiltered = new ArrayList<>();

		for (Store store : mStoresList) {

			if (location != null) {
				store.setDistance(location);
			} else {
				store.Distance = 0;
			}

			if (!StringUtil.isEmpty(filter)) {
				if (storeMatchesSearch(filter, store)) {
					storesFiltered.add(store);
				}
			} else {
				storesFiltered.add(store);
			}
		}

		int sectionsLength = DISTANCE_SECTIONS.length;
		if (location != null) {
			mLocationsList.clear();
			// Sorting before the split keeps each section in ascending distance; stores with a
			// distance of 0 or less fall into no section.
			Collections.sort(storesFiltered, new Store.CompareDistance());

			for (int i = 0; i < sectionsLength; i++) {
				ArrayList<Store> sectionList = new ArrayList<>();
				for (Store store : storesFiltered) {
					// A range excludes its lower bound and includes its upper bound: 5.0 goes
					// under "0 - 5 km", while 5.01 goes under "5 - 10 km".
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
			// Without a location, the rows are the filtered stores in input order with no
			// headings, so every row uses the store type.
			mLocationsList = new ArrayList<Object>(storesFiltered);
		}

		notifyDataSetChanged();
	}

	/**
	 * Matches the filter anywhere in the text, not only at the start, and checks the city, the
	 * name and the address.
	 */
	private boolean storeMatchesSearch(String filter, Store store) {
		// The search field hands on what the user typed, capitals included.
		filter = filter.toLowerCase();
		return store.City.toLowerCase().contains(filter) || store.Name.toLowerCase().contains(filter)
				|| store.Address.toLowerCase().contains(filter);
	}
	
	public Object getItem(int position) {
		return mLocationsList.get(position);
	}

	@Override
	public int getItemViewType(int position) {
		// Headings are the only Strings in mLocationsList, so the item's runtime type decides the
		// row type.
		return getItem(position) instanceof String ? ITEM_VIEW_TYPE_TITLE : ITEM_VIEW_TYPE_STORE;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder = null;

		if (viewType == ITEM_VIEW_TYPE_STORE) {
			View view = mLayoutInflater.inflate(R.layout.item_store_list, parent, false);
			viewHolder = new ViewHolderStore(view, this);
		} else if (viewType == ITEM_VIEW_TYPE_TITLE) {
			View view = mLayoutInflater.inflate(R.layout.item_store_list_title, parent, false);
			viewHolder = new ViewHolderLocation(view);
		}
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		int viewType = getItemViewType(position);

		if (viewType == ITEM_VIEW_TYPE_STORE) {
			Store store = (Store) mLocationsList.get(position);
			ViewHolderStore holder = (ViewHolderStore) viewHolder;
			holder.title.setText(store.Name);
			holder.city.setText(store.City);
			// A distance of 0, which update sets when it has no location, hides the whole
			// subtitle, including the address.
			if (store.Distance > 0) {
				String info = String.format(SUBTITLE_FORMAT, DISTANCE_FORMAT.format(store.Distance), store.Address, store.House, store.Zip, store.City);
				holder.distance.setText(info);
				holder.distance.setVisibility(View.VISIBLE);
			} else {
				holder.distance.setVisibility(View.GONE);
			}

		} else if (viewType == ITEM_VIEW_TYPE_TITLE) {
			String title = (String) mLocationsList.get(position);
			ViewHolderLocation holder = (ViewHolderLocation) viewHolder;
			holder.title.setText(title);
		}

	}

	@Override
	public int getItemCount() {
		return mLocationsList.size();
	}

	private static class ViewHolderStore extends RecyclerView.ViewHolder implements View.OnClickListener {

		public TextView title, distance, city;
		private StoresListAdapter adapter;

		public ViewHolderStore(View view, StoresListAdapter adapter) {
			super(view);
			this.adapter = adapter;
			title = (TextView) view.findViewById(R.id.title);
			distance = (TextView) view.findViewById(R.id.subtitle);
			city = (TextView) view.findViewById(R.id.city);

			// Each holder is its own click listener, registered once when it is created; the
			// position is read at click time, so it stays correct after the holder is bound to
			// another row.
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			int position = getPosition();
			// A tap is ignored when the holder currently has no position.
			if (position == RecyclerView.NO_POSITION) {
				return;
			}
			// The listener is fetched from the adapter on every click, so it can be set or
			// replaced after holders already exist.
			StoresListAdapter.OnItemClickListener listener = adapter.getOnItemClickListener();
			if (listener != null) {
				listener.onItemClick(this, position);
			}
		}
	}

	private static class ViewHolderLocation extends RecyclerView.ViewHolder {

		public TextView title;

		public ViewHolderLocation(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.title);
		}
	}
}
