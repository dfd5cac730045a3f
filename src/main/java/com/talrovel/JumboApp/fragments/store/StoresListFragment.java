/*
 * Shows the parent's stores as a searchable list and passes a tapped store back to the parent. The
 * parent fragment, used through StoreInterface, supplies the stores and the user's location. It
 * calls onUpdate whenever they change, but only between onResume and onPause, while this fragment
 * is registered. The first onUpdate for a view builds the adapter and may sort the stores by city.
 * Every onUpdate, including one fired by each search keystroke, refilters the adapter with the
 * current query and location. The query survives recreation through the saved instance state.
 */
package com.talrovel.JumboApp.fragments.store;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.adapters.StoresListAdapter;
import com.talrovel.JumboApp.ga.TrackApp;
import com.talrovel.JumboApp.models.stores.Store;
import com.yc.utils.common.ArrayUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Receives store and location changes from the parent through StoreUpdateListener.onUpdate.
 */
public class StoresListFragment extends Fragment implements StoresFragment.StoreUpdateListener {

    public static final String TAG = StoresListFragment.class.getSimpleName();

    private static final String KEY_QUERY = "key_query";

    private Menu mMenu;
    private StoresListAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private StoreInterface mStoreListener;
    /**
     * Current search text, fed to the adapter on every update; it stays null until restored from
     * saved state or typed.
     */
    private String          mQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked and the search field never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stores_list, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));

        if (savedInstanceState != null) {
            // Restores the query so the list comes back filtered, and so onCreateOptionsMenu can
            // put the text back into the search field.
            mQuery = savedInstanceState.getString(KEY_QUERY, "");
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        if (mAdapter != null) mAdapter.setOnItemClickListener(null);
        // Leaving the RecyclerView without an adapter makes the next onUpdate after the view is
        // recreated build a new one.
        mRecyclerView.setAdapter(null);
        mAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The parent must implement StoreInterface, or this cast throws ClassCastException.
        mStoreListener = (StoreInterface) getParentFragment();
        // Runs before registration so stores the parent already loaded are shown at once.
        onUpdate();
        mStoreListener.setUpdateListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Once unregistered and nulled, onUpdate returns early and item clicks are ignored until
        // the next onResume.
        mStoreListener.setUpdateListener(null);
        mStoreListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_stores_list, menu);
        mMenu = menu;

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getResources().getString(R.string.store_search_hint));
        searchView.setQuery(mQuery, false);
        searchView.setOnQueryTextListener(mQueryListener);
        // While the search field is expanded the action_view item is hidden, and the close
        // listener shows it again.
        searchView.setOnSearchClickListener(v -> mMenu.findItem(R.id.action_view).setVisible(false));
        searchView.setOnCloseListener(() -> {
            mMenu.findItem(R.id.action_view).setVisible(true);
            // Returning false lets the SearchView also run its own close handling.
            return false;
        });

        // Tint the search icon
        ImageView searchBtn = (ImageView) searchView.findViewById(R.id.search_button);
        if (searchBtn != null) {
            searchBtn.getDrawable().setColorFilter(getResources().getColor(R.color.jumbo_blue), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_QUERY, mQuery);
    }

    // UPDATE

    @Override
    public void onUpdate() {
        // Nothing can be shown until the parent is attached and has loaded its stores.
        if (mStoreListener == null || mStoreListener.getStores() == null) return;

        // The adapter is built once per view, so the optional sort happens only then and later
        // calls just refilter.
        if (mRecyclerView.getAdapter() == null) {
            ArrayList<Store> stores = mStoreListener.getStores();
            sortStoresAlphabeticallyIfNeeded(stores);
            mAdapter = new StoresListAdapter(getActivity(), stores);
            mAdapter.setOnItemClickListener(mItemSelectListener);
            mRecyclerView.setAdapter(mAdapter);
        }
        // The adapter filters and orders by the query and location; mQuery may still be null here.
        mAdapter.update(mQuery, mStoreListener.getLocation());
    }

    private void sortStoresAlphabeticallyIfNeeded(ArrayList<Store> stores){
        // Because && binds tighter than ||, this sorts when the list is non-empty and location
        // permission is denied, or whenever there is no location, even with permission granted.
        if (!ArrayUtil.isEmpty(stores) && !((StoresFragment)getParentFragment()).isLocationPermissionGranted() ||
                mStoreListener.getLocation() == null) {
            // No location permission or no location available:
            // sort stores by city
            Collections.sort(stores, new Comparator<Store>() {
                @Override
                public int compare(final Store object1, final Store object2) {
                    // String.compareTo orders cities case-sensitively, so "Zwolle" sorts before
                    // "amsterdam".
                    return object1.City.compareTo(object2.City);
                }
            });
        }
    }

    private StoresListAdapter.OnItemClickListener mItemSelectListener = new StoresListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(final RecyclerView.ViewHolder item, final int position) {
            // Positions come from the adapter, so they refer to its filtered and ordered items.
            Store store = (Store) mAdapter.getItem(position);
            if (mStoreListener != null) mStoreListener.onSelectStore(store);
        }
    };

    private SearchView.OnQueryTextListener mQueryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            TrackApp.getInstance().trackEvent("Store", "Search", query);
            // Typing has already filtered the list, so submit only records the search. Returning
            // false leaves the default submit handling to the SearchView.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            mQuery = query;
            onUpdate();
            // Every keystroke refilters at once, and returning true marks the change as handled.
            return true;
        }
    };
}
