/*
 * Contract the stores fragment offers its child views: select a store, read the loaded stores and
 * the current location, and register for update notices.
 */
package com.talrovel.JumboApp.fragments.store;

import android.location.Location;

import com.talrovel.JumboApp.models.stores.Store;

import java.util.ArrayList;

public interface StoreInterface {

	public void onSelectStore(Store store);

	public ArrayList<Store> getStores();

	public Location getLocation();

	public void setUpdateListener(StoresFragment.StoreUpdateListener listener);

}
