/*
 * Shows one store's details as a list: a header with name, phone, fax, address and regular opening
 * hours, then the store's services, then a footer view. The store and a service-name-to-URL map
 * arrive as serializable extras on the host activity's intent. onCreate turns that map into
 * Service items, and onCreateView binds them through StoreServicesAdapter. Taps on the phone, the
 * address and the special-openings button go to a PhoneClickListener, a maps app and the host
 * StoreActivity.
 */
package com.talrovel.JumboApp.fragments.store;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.activities.StoreActivity;
import com.talrovel.JumboApp.adapters.StoreServicesAdapter;
import com.talrovel.JumboApp.ga.TrackApp;
import com.talrovel.JumboApp.listeners.Origin;
import com.talrovel.JumboApp.listeners.PhoneClickListener;
import com.talrovel.JumboApp.models.stores.OpenHour;
import com.talrovel.JumboApp.models.stores.Service;
import com.talrovel.JumboApp.models.stores.Store;
import com.yc.utils.common.ArrayUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map.Entry;

public class StoreDetailFragment extends Fragment {
	public static final String TAG = StoreDetailFragment.class.getSimpleName();

	private Store mStore;
	private ArrayList<Service> mServices;
	private ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These extra keys must match the ones written by StoresFragment.onSelectStore.
		mStore = (Store) getActivity().getIntent().getSerializableExtra("key_store");
		HashMap<String, String> serviceMap = (HashMap<String, String>) getActivity().getIntent().getSerializableExtra("key_services");
		mServices = new ArrayList<>();
		// HashMap iteration order is unspecified, so the services appear in no fixed order.
		for (Entry<String, String> entry : serviceMap.entrySet()) {
			Service service = new Service(entry.getKey(), entry.getValue());
			mServices.add(service);
		}
		// A sentinel entry with key footer and an empty value is appended after all real services.
		Service footer = new Service("footer", "");
		mServices.add(footer);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TrackApp.getInstance().trackScreenView("stores/store-detail");

		View layout = inflater.inflate(R.layout.fragment_store_detail, container, false);
		mStore = (Store) getActivity().getIntent().getSerializableExtra("key_store");
		mListView = (ListView) layout.findViewById(R.id.list);

		// Inflated without a parent, so the header's root layout params come from the ListView
		// rather than from the XML.
		View header = inflater.inflate(R.layout.store_detail_header, null);
		setUpHeader((ViewGroup) header);
		// The header is added before setAdapter, which older ListView versions require.
		mListView.addHeaderView(header);

		mListView.setAdapter(new StoreServicesAdapter(getActivity(), mServices));
		View footer = inflater.inflate(R.layout.store_detail_footer, null);
		mListView.addFooterView(footer);

		return layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the view reference once the view is torn down, since the fragment instance can
		// outlive its view.
		mListView = null;
	}

	private void setUpHeader(ViewGroup header) {
		TextView txtName = (TextView) header.findViewById(R.id.txt_name);
		txtName.setText(mStore.Name);
		TextView txtPhone = (TextView) header.findViewById(R.id.txt_phone);
		txtPhone.setText(mStore.Phone);
		txtPhone.setOnClickListener(new PhoneClickListener(mStore.Phone, Origin.OStore, mStore.Name));
		TextView txtFax = (TextView) header.findViewById(R.id.txt_fax);
		txtFax.setText(mStore.Fax);
		// Builds two lines: street and house number, then postcode and city, each pair joined by a
		// space.
		StringBuilder sbAddress = new StringBuilder(mStore.Address).append(" ").append(mStore.House).append("\n").append(mStore.Zip).append(" ").append(mStore.City);
		TextView txtAddress = (TextView) header.findViewById(R.id.txt_address);
		txtAddress.setText(sbAddress.toString());
		txtAddress.setOnClickListener(mAddressListener);

		StringBuilder sbDays = new StringBuilder();
		StringBuilder sbTimes = new StringBuilder();

		for (OpenHour openHour : mStore.OpenHours) {
			// Weekday is one-based, so weekday 1 becomes offset 0, the base day of getFullDayName,
			// and weekday 3 becomes offset 2.
			sbDays.append(getFullDayName(openHour.Weekday - 1));
			// Gives for example 08:00 - 21:00; trim strips the leading or trailing space left when
			// the start or end value is empty, so an empty start gives - 21:00.
			sbTimes.append(String.format("%s - %s", openHour.Start, openHour.End).trim());
			// Newlines go between entries but not after the last one, so the day and time columns
			// stay aligned row by row.
			if (mStore.OpenHours.indexOf(openHour) < mStore.OpenHours.size() - 1) {
				sbDays.append("\n");
				sbTimes.append("\n");
			}
		}

		TextView txtDays = (TextView) header.findViewById(R.id.txt_day_opening_times);
		txtDays.setText(sbDays.toString());
		TextView txtHours = (TextView) header.findViewById(R.id.txt_hours_opening_times);
		txtHours.setText(sbTimes.toString());

		// The button is made visible and clickable only when special hours exist; otherwise its
		// layout visibility is left as it is.
		if (!ArrayUtil.isEmpty(mStore.SpecialOpenHours)) {
			View btnSpecialOpenings = header.findViewById(R.id.btn_special_openings);
			btnSpecialOpenings.setVisibility(View.VISIBLE);
			btnSpecialOpenings.setOnClickListener(mOpeningListener);
		}
	}

	private OnClickListener mOpeningListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			TrackApp.getInstance().trackScreenView("stores/store-detail/specialhours");
			((StoreActivity) getActivity()).showSpecialOpenings();
		}
	};

	private OnClickListener mAddressListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			TrackApp.getInstance().trackEvent("Store", "OpenMaps", mStore.Name);
			// Builds a geo URI that centres on the store and labels the pin with its name, for
			// example geo:52.1,5.3?q=52.1,5.3(Name).
			StringBuilder sbMaps = new StringBuilder("geo:").append(mStore.Latitude).append(",").append(mStore.Longitude).append("?").append("q=").append(mStore.Latitude).append(",").append(mStore.Longitude).append("(").append(mStore.Name).append(")");


			Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sbMaps.toString()));
			// Pinning the intent to one maps package means startActivity throws
			// ActivityNotFoundException when that app is absent, which the catch turns into a
			// toast.
			mapsIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
			try {
				startActivity(mapsIntent);
			} catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), "Please install a maps application", Toast.LENGTH_LONG).show();
			}
		}
	};

	// Maps a zero-based offset from Monday (15 June 2015) to the localized full day name
	private String getFullDayName(int position) {
		Calendar cal = Calendar.getInstance();
		cal.set(2015, Calendar.JUNE, 15, 0, 0, 0);
		cal.add(Calendar.DATE, position);
		// %tA formats the calendar as the full weekday name in the default locale.
		return String.format("%tA", cal);
	}
}
