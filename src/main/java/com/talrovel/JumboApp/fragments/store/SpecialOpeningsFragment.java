/*
 * Shows the special opening hours of the store held by the hosting StoreActivity as a list. The
 * store is read in onCreate, which runs before onCreateView, so mStore is set before the adapter
 * reads its special hours.
 */
package com.talrovel.JumboApp.fragments.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.activities.StoreActivity;
import com.talrovel.JumboApp.adapters.SpecialOpeningsAdapter;
import com.talrovel.JumboApp.models.stores.Store;

public class SpecialOpeningsFragment extends Fragment {
	public static final String TAG = SpecialOpeningsFragment.class.getSimpleName();

	private Store mStore;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host to be StoreActivity; any other host throws
		// ClassCastException.
		mStore = ((StoreActivity) getActivity()).getStore();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.fragment_special_openings, container, false);
		// The inflated layout must contain a ListView with the framework id android.R.id.list.
		ListView listView = (ListView) layout.findViewById(android.R.id.list);
		listView.setAdapter(new SpecialOpeningsAdapter(getActivity(), mStore.SpecialOpenHours));

		return layout;
	}
}
