/*
 * Loads the store list and the user's location and feeds both to a child list or map fragment.
 * onStart asks a file thread for the cached stores. Its READ reply either downloads fresh JSON,
 * when the device is online and the cache is missing or older than a day, or shows the cache.
 * Downloaded data is parsed, timestamped, pushed to the child and written back to the file. The
 * child listener, set through setUpdateListener or restored from the container, gets onUpdate and
 * reads data through this class as StoreInterface, and onSelectStore opens the detail activity.
 */
package com.talrovel.JumboApp.fragments.store;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.core.app.ActivityCompat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.activities.StoreActivity;
import com.talrovel.JumboApp.configuration.UrlConstants;
import com.talrovel.JumboApp.fragments.BaseFragment;
import com.talrovel.JumboApp.ga.TrackApp;
import com.talrovel.JumboApp.helper.FileHandlerThread;
import com.talrovel.JumboApp.httpclient.AppConnection;
import com.talrovel.JumboApp.httpclient.AsyncCallback;
import com.talrovel.JumboApp.httpclient.HttpResponse;
import com.talrovel.JumboApp.httpclient.RequestMethod;
import com.talrovel.JumboApp.httpclient.UrlCacheAccessType;
import com.talrovel.JumboApp.language.LanguageHelper;
import com.talrovel.JumboApp.models.ApplicationData;
import com.talrovel.JumboApp.models.stores.Store;
import com.talrovel.JumboApp.models.stores.Stores;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.yc.utils.common.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class StoresFragment extends BaseFragment implements StoreInterface {
	private static final String TAG = StoresFragment.class.getSimpleName();

	/**
	 * 5000 × 6 = 30 000 ms, so location updates are wanted about every 30 seconds but accepted as
	 * often as every 5 seconds.
	 */
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5000*6;

	public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;

	/**
	 * Set only after a successful last-location lookup; onResume restarts updates only when it is
	 * true.
	 */
	private boolean isLocationUpdateAllowed = false;

	private FusedLocationProviderClient mFusedLocationProviderClient;

	private static final long ONE_MIN = 1000 * 60;

	/**
	 * 60 000 ms × 60 × 24 = 86 400 000 ms, so cached stores older than 24 hours are refetched when
	 * online.
	 */
	private static final long UPDATE_STORE_INTERVAL = ONE_MIN * 60 * 24;

	private static final LocationRequest LOCATION_REQUEST = LocationRequest.create()
			.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS)
			.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	private static final String KEY_LOCATION = "key_location";

	private static final String KEY_MAP = "key_map";

	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private static final int LOCATION_RQ = 90;

	private Location mCurrentLocation;

	private StoreUpdateListener mCurrentListener;

	private FileHandlerThread mFileThread;

	private Stores mStores;

	private ProgressBar mProgressBar;

	private boolean mIsMapView;

	/**
	 * Answers the stores download: any status below 400 counts as success, while other statuses
	 * and any exception fall back to the stores already read from the file.
	 */
	private AsyncCallback mAsyncCallBackStores = new AsyncCallback() {

		@Override
		public void onComplete(HttpResponse response) {
			Util.log(false, TAG, response.getBodyAsString());
			if (response.getStatus() < HttpURLConnection.HTTP_BAD_REQUEST) {
				saveStores(response.getBodyAsString());
			} else {
				Util.log(false, TAG, "Error: " + response.getBodyAsString());
				showSavedStores();
			}
		}

		public void onError(Exception e) {
			super.onError(e);
			Util.loge(TAG, e.getMessage(), e);
			showSavedStores();
		}
	};

	/**
	 * Bound to the looper of the thread that creates the fragment, so file thread replies are
	 * handled on that thread rather than on the file thread.
	 */
	private Handler mStoresHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message codes from the file thread: 1 = read, 2 = write, 3 = delete
			if (msg.what == FileHandlerThread.READ) {
				mStores = (Stores) msg.obj;
				// Example: a cache stamped 25 hours ago is older than now minus 24 hours and is
				// refetched; a missing cache counts as stale too.
				boolean needToUpdateStores = mStores == null || mStores.mTimeStamp < System.currentTimeMillis() - UPDATE_STORE_INTERVAL;
				if (AppConnection.isInternetConnected(getActivity()) && needToUpdateStores) {
					new AppConnection(getActivity(), UrlConstants.URL_STORES, null, mAsyncCallBackStores, RequestMethod.GET, UrlCacheAccessType.NO_CACHE);
				} else {
					// Offline or fresh: the cached stores are shown, even stale ones when there is
					// no connection.
					updateUI();
					// updateUI returns early when no stores are held, so the spinner is hidden
					// here instead.
					if(mStores == null){
						mProgressBar.setVisibility(View.GONE);
					}
				}
			} else if (msg.what == FileHandlerThread.WRITE) {
				Util.log(false, TAG, "write completed");
			} else if (msg.what == FileHandlerThread.DELETE) {
				Util.log(false, TAG, "delete completed");
			}
		}
	};

	public StoresFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The thread starts once per fragment instance and is stopped in onDestroy; its replies go
		// to mStoresHandler.
		mFileThread = new FileHandlerThread(getActivity());
		mFileThread.setCallback(mStoresHandler);
		mFileThread.start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		TrackApp.getInstance().trackScreenView("stores");

		View layout = inflater.inflate(R.layout.fragment_stores, container, false);

		mProgressBar = (ProgressBar) layout.findViewById(R.id.progress_bar);
		// Tints the indeterminate spinner with an app colour resource.
		mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.jumbo_blue), PorterDuff.Mode.SRC_IN);

		// Restores saved state before toggleStoreViews reads mIsMapView.
		updateValuesFromBundle(savedInstanceState);
		toggleStoreViews();

		mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
		fetchCurrentLocation();
		return layout;
	}

	private void fetchCurrentLocation() {
		if (!isLocationPermissionGranted()) {
			// Asks for fine and coarse location and returns; onRequestPermissionsResult calls this
			// method again once fine location is granted.
			String[] requestPermissions = new String[2];
			requestPermissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
			requestPermissions[1] = Manifest.permission.ACCESS_COARSE_LOCATION;
			requestPermissions(requestPermissions, LOCATION_RQ);
			return;
		}
		// Listeners registered with the activity are removed when it stops, and the last known
		// location may be null.
		mFusedLocationProviderClient.getLastLocation()
				.addOnSuccessListener(getActivity(), locationOnSuccessListener)
				.addOnFailureListener(getActivity(), locationOnFailureListener);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start: while no stores are held it reads the cache file, otherwise it
		// re-pushes the held stores to the child.
		setStores();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts updates only after an earlier last-location lookup succeeded and permission is
		// still held; onPause stops them again.
		if (mFusedLocationProviderClient != null && isLocationUpdateAllowed && isLocationPermissionGranted()) {
			startLocationUpdates();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mProgressBar.setVisibility(View.GONE);
		if (mFusedLocationProviderClient != null) {
			stopLocationUpdates();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_stores, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem menuItem = menu.findItem(R.id.action_view);
		// The title names the view the item switches to: the list while the map is shown, the map
		// otherwise.
		if (mIsMapView)
			menuItem.setTitle(getString(R.string.action_stores));
		else
			menuItem.setTitle(getString(R.string.action_map));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_view) {
			mIsMapView = !mIsMapView;
			if (mIsMapView)
				item.setTitle(getString(R.string.action_stores));
			else
				item.setTitle(getString(R.string.action_map));
			// invalidateOptionsMenu makes onPrepareOptionsMenu set the same title again from
			// mIsMapView.
			toggleStoreViews();
			getActivity().invalidateOptionsMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mProgressBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the file thread and drops queued replies, so none reach handleMessage after the
		// fragment is gone.
		mFileThread.stopThread();
		mStoresHandler.removeCallbacksAndMessages(null);
		mCurrentListener = null;
		mCurrentLocation = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Location and view mode survive recreation; updateValuesFromBundle reads them back.
		outState.putParcelable(KEY_LOCATION, mCurrentLocation);
		outState.putBoolean(KEY_MAP, mIsMapView);
		super.onSaveInstanceState(outState);
	}

	private void updateValuesFromBundle(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}

		if (savedInstanceState.keySet().contains(KEY_LOCATION)) {
			mCurrentLocation = savedInstanceState.getParcelable(KEY_LOCATION);
		}

		if (savedInstanceState.keySet().contains(KEY_LOCATION)) {
			mIsMapView = savedInstanceState.getBoolean(KEY_MAP, false);
		}

		// Rebinds the child fragment that the FragmentManager restored in the container, which
		// must implement StoreUpdateListener. A null result leaves updateUI doing nothing until a
		// listener is set.
		mCurrentListener = ((StoreUpdateListener) getChildFragmentManager().findFragmentById(R.id.container));
	}

	private void setStores() {
		if (mStores == null) {
			mProgressBar.setVisibility(View.VISIBLE);
			// Reads asynchronously; the result arrives as a READ message in mStoresHandler.
			mFileThread.getData("stores.txt");
		} else {
			updateUI();
		}
	}

	private void toggleStoreViews() {
		// Map mode replaces the child and records a back stack entry, so list mode can return to
		// the list by popping it.
		if (mIsMapView) {
			StoresMapFragment fragment = new StoresMapFragment();
			getChildFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
		} else {
			// An empty back stack means no map entry is waiting to be popped, so the list is added
			// fresh under its TAG.
			if (getChildFragmentManager().getBackStackEntryCount() == 0) {
				StoresListFragment fragment = new StoresListFragment();
				getChildFragmentManager().beginTransaction().add(R.id.container, fragment, StoresListFragment.TAG).commit();
			} else {
				getChildFragmentManager().popBackStack();
			}
		}
	}

	private void saveStores(String body) {
		ObjectMapper mapper = new ObjectMapper();

		try {
			// Jackson parse errors are IOExceptions, so bad JSON lands in the catch and mStores
			// keeps its earlier value.
			mStores = mapper.readValue(body, Stores.class);
			// handleMessage compares this stamp against UPDATE_STORE_INTERVAL on the next read.
			mStores.mTimeStamp = System.currentTimeMillis();
			// The list sorts the stores in place, so it runs before the file thread writes them.
			updateUI();
			mFileThread.saveData("stores.txt", mStores);
		} catch (IOException e) {
			e.printStackTrace();
			showSavedStores();
		}
	}

	/**
	 * Builds the service name to URL map for one store by matching each of its division ids
	 * against the ID of every division map. Maps without an ID or with a non-numeric one are
	 * skipped. A match uses the app language shortcut as the key for the name. Example: store
	 * division 3 and a map with ID 3 add that map's name for the language, pointing to its URL. A
	 * later match with the same name replaces the earlier URL.
	 */
	private HashMap<String, String> getServices(Store store) {
		HashMap<String, String> servicesMap = new HashMap<>();
		String shortCut = LanguageHelper.getAppLanguage(ApplicationData.getApplicationContext()).getShortcut();
		for (int id : store.Divisions) {
			for (HashMap<String, String> map : mStores.Divisions) {

				if (!map.containsKey("ID")) {
					continue;
				}

				String sID = map.get("ID");
				int serviceId;
				try {
					serviceId = Integer.parseInt(sID);
				} catch (NumberFormatException e) {
					continue;
				}

				if (id == serviceId) {
					String servValue = map.get("URL");
					String servName = map.get(shortCut);
					servicesMap.put(servName, servValue);
				}
			}
		}

		return servicesMap;
	}

	/**
	 * For a server answer that can't be used: the stores read from the file, if any, are shown,
	 * and the spinner stops.
	 */
	private void showSavedStores() {
		updateUI();
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	private void updateUI() {
		// Does nothing until both a listener and loaded stores exist; only then is the child
		// notified and the spinner hidden.
		if (mCurrentListener == null || mStores == null) {
			return;
		}
		mCurrentListener.onUpdate();
		mProgressBar.setVisibility(View.GONE);
	}

	private OnSuccessListener<Location> locationOnSuccessListener = new OnSuccessListener<Location>() {
		@Override
		@RequiresPermission(allOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
		public void onSuccess(Location location) {
			// Marks updates as allowed so onResume can restart them, then starts them right away;
			// the location passed in may be null.
			isLocationUpdateAllowed = true;
			mCurrentLocation = location;
			updateUI();
			startLocationUpdates();
		}
	};
	private OnFailureListener locationOnFailureListener = new OnFailureListener() {
		@Override
		public void onFailure(@NonNull Exception exception) {
			Util.log(false, TAG, "onConnectionFailed   " + exception.getMessage());
			// A failed lookup clears the location, and the child is notified anyway.
			mCurrentLocation = null;
			updateUI();
		}
	};

	@RequiresPermission(allOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
	private void startLocationUpdates() {
		// A null looper delivers callbacks on the calling thread's looper.
		mFusedLocationProviderClient.requestLocationUpdates(LOCATION_REQUEST, locationCallback, null);
	}

	private LocationCallback locationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			Location location = locationResult.getLastLocation();

			if (location == null) {
				return;
			}

			// Keep only fixes that are more accurate than the current one
			if (mCurrentLocation == null || location.getAccuracy() < mCurrentLocation.getAccuracy()) {
				mCurrentLocation = location;
				Util.log(false, TAG, "onLocationChanged " + mCurrentLocation.getLatitude() + "  " + mCurrentLocation.getLongitude());
				updateUI();
			}
		}
	};

	private void stopLocationUpdates() {
		mFusedLocationProviderClient.removeLocationUpdates(locationCallback);
	}

	@Override
	public void onSelectStore(Store store) {
		// StoreDetailFragment.onCreate reads key_store and key_services back, with the Store
		// passed as a Serializable.
		HashMap<String, String> servicesMap = getServices(store);

		Intent intent = new Intent(getActivity(), StoreActivity.class);
		intent.putExtra("key_store", store);
		intent.putExtra("key_services", servicesMap);
		startActivity(intent);
	}

	@Override
	public ArrayList<Store> getStores() {
		// Returns null until stores are loaded from the file or the server.
		if (mStores != null)
			return mStores.Locations;

		return null;
	}

	@Override
	public Location getLocation() {
		return mCurrentLocation;
	}

	@Override
	public void setUpdateListener(StoreUpdateListener listener) {
		mCurrentListener = listener;
	}

	/**
	 * Implemented by the child fragment in the container; onUpdate fires through updateUI whenever
	 * stores or location change.
	 */
	public interface StoreUpdateListener {
		public void onUpdate();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case LOCATION_RQ: {
				// Only the first result is checked, which is fine location given the order
				// requested in fetchCurrentLocation; a denial leaves the location unset.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					fetchCurrentLocation();
				}
				break;
			}
		}
	}

	public boolean isLocationPermissionGranted() {
		// Checks fine location only, so a grant of coarse location alone counts as not granted.
		return ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}


}
