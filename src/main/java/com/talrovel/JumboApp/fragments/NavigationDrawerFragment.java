package com.talrovel.JumboApp.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.adapters.NavigationMenuAdapter;
import com.talrovel.JumboApp.adapters.vo.NavigationMenuItem;
import com.talrovel.JumboApp.adapters.vo.NavigationMenuItem.NavigationMenuItemType;
import com.yc.utils.common.Util;

/**
 * The drawer: a list of NavigationMenuAdapter rows inside the activity's DrawerLayout, opened by
 * the toggle in the action bar. Every selection goes to the host's NavigationDrawerCallbacks,
 * which decides what the row opens.
 */
public class NavigationDrawerFragment extends Fragment {
	private static final String TAG = Util.calculateTag(NavigationDrawerFragment.class);
	private static final boolean DEBUG = false;

	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
	private static final String STATE_CURRENT_TYPE = "current_navigation_item_type";

	/**
	 * Implemented by the host activity.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(NavigationMenuItem selectedItem);
	}

	private NavigationDrawerCallbacks mCallbacks;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private View mFragmentContainerView;
	private NavigationMenuAdapter mNavigationMenuAdapter;

	private int mCurrentSelectedPosition = ListView.INVALID_POSITION;
	/**
	 * The type of the screen shown; set by the host once the screen's fragment is built, so link
	 * rows, which open no screen, leave it alone.
	 */
	private NavigationMenuItemType mCurrentType;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mCallbacks = (NavigationDrawerCallbacks) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNavigationMenuAdapter = new NavigationMenuAdapter(getActivity());

		if (savedInstanceState != null) {
			// The host's screen is restored by its fragment manager; only the row state comes back.
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, ListView.INVALID_POSITION);
			String type = savedInstanceState.getString(STATE_CURRENT_TYPE);
			if (type != null) {
				mCurrentType = NavigationMenuItemType.valueOf(type);
			}
		} else {
			// First start: open Bonus so the activity has a first screen.
			selectItemByType(NavigationMenuItemType.BONUS);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Lets this fragment receive the home button, which the drawer toggle handles.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItemAtPosition(position);
			}
		});
		mDrawerListView.setAdapter(mNavigationMenuAdapter);
		if (mCurrentSelectedPosition != ListView.INVALID_POSITION) {
			mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
		}
		return mDrawerListView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mDrawerListView = null;
	}

	/**
	 * Binds the drawer to the activity's DrawerLayout and puts the toggle into the action bar.
	 *
	 * @param fragmentId   id of this fragment in the activity layout, the drawer's sliding view
	 * @param drawerLayout the activity's DrawerLayout
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if (!isAdded()) {
					return;
				}
				// The host restores its screen title while the drawer is closed.
				getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}
				getActivity().invalidateOptionsMenu();
			}
		};

		// The toggle's indicator state must follow the restored drawer state, which is known only
		// after the layout pass.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});
		mDrawerLayout.addDrawerListener(mDrawerToggle);
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	public NavigationMenuAdapter getNavigationMenuAdapter() {
		return mNavigationMenuAdapter;
	}

	public void setCurrentType(NavigationMenuItemType type) {
		mCurrentType = type;
	}

	public NavigationMenuItemType getCurrentItemType() {
		return mCurrentType;
	}

	public NavigationMenuItem getItemByType(NavigationMenuItemType type) {
		return mNavigationMenuAdapter.findItemByType(type);
	}

	public int getPositionByType(NavigationMenuItemType type) {
		return mNavigationMenuAdapter.findPositionByType(type);
	}

	/**
	 * Checks the row, closes the drawer and hands the row's item to the host. Positions outside
	 * the list (findPositionByType gives the size for a missing type) and the logo and header
	 * rows are ignored.
	 */
	public void selectItemAtPosition(int position) {
		if (position < 0 || position >= mNavigationMenuAdapter.getCount() || !mNavigationMenuAdapter.isEnabled(position)) {
			Util.log(DEBUG, TAG, "not selectable: " + position);
			return;
		}
		mCurrentSelectedPosition = position;
		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(position, true);
		}
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected((NavigationMenuItem) mNavigationMenuAdapter.getItem(position));
		}
	}

	public void selectItemByType(NavigationMenuItemType type) {
		selectItemAtPosition(getPositionByType(type));
	}

	/**
	 * The account row's label depends on the login state, so the rows are rebuilt.
	 */
	public void login() {
		mNavigationMenuAdapter.login();
	}

	public void logout() {
		mNavigationMenuAdapter.logout();
	}

	/**
	 * Redraws the rows so the Bonus row shows the current unread coupon count.
	 */
	public void updateBonus() {
		mNavigationMenuAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
		if (mCurrentType != null) {
			outState.putString(STATE_CURRENT_TYPE, mCurrentType.name());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button opens and closes the drawer.
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private ActionBar getActionBar() {
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}
}
