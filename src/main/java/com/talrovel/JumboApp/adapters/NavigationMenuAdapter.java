/*
 * Supplies the rows of a navigation drawer list: a logo row, section header rows and selectable
 * entries, laid out in the fixed order of buildNavigationList. The constructor, setUpNavigation,
 * login and logout each rebuild that list and notify the list view. The account entry's label
 * depends on the login state ApplicationData reports at build time, so one of these calls has to
 * follow any change to that state. getView picks a layout from the item's type, and isEnabled
 * keeps logo and header rows from being selected. findPositionByType and findItemByType search by
 * type in list order.
 */
package com.talrovel.JumboApp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.adapters.vo.NavigationMenuItem;
import com.talrovel.JumboApp.adapters.vo.NavigationMenuItem.NavigationMenuItemType;
import com.talrovel.JumboApp.models.ApplicationData;
import com.talrovel.JumboApp.utils.ViewUtils;
import com.yc.utils.common.ArrayUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class NavigationMenuAdapter extends BaseAdapter {

	/**
	 * Replaced as a whole on every rebuild, so row positions always follow the order in
	 * buildNavigationList.
	 */
	private ArrayList<NavigationMenuItem> navigationMenuItems = new ArrayList<>();
	private LayoutInflater layoutInflater;
	private Context context;

	public NavigationMenuAdapter(Context context) {
		this.context = context;
		// The context is kept both for inflating rows and for resolving label strings whenever the
		// list is rebuilt.
		layoutInflater = LayoutInflater.from(this.context);
		setUpNavigation(this.context);

	}

	public void setUpNavigation(Context context) {
		navigationMenuItems.clear();
		navigationMenuItems = buildNavigationList();
		notifyDataSetChanged();
	}

	private ArrayList<NavigationMenuItem> buildNavigationList() {
		ArrayList<NavigationMenuItem> list = new ArrayList<NavigationMenuItem>();

		// The first row gets the logo layout in getView and is disabled in isEnabled, so its empty
		// label is never shown.
		list.add(new NavigationMenuItem("", NavigationMenuItemType.LABEL));

		list.add(new NavigationMenuItem(context, R.string.ndf_bonus, NavigationMenuItemType.BONUS, R.drawable.selector_nav_item_ic_bonus));

		list.add(new NavigationMenuItem(context, R.string.ndf_wheel, NavigationMenuItemType.WHEEL, R.drawable.selector_nav_item_ic_wheel));
		
		list.add(new NavigationMenuItem(context, R.string.ndf_discount, NavigationMenuItemType.DISCOUNT, R.drawable.selector_nav_item_ic_discount));

		list.add(new NavigationMenuItem(context, R.string.ndf_store, NavigationMenuItemType.STORE, R.drawable.selector_nav_item_ic_store));

		// Header rows pass 0 as the icon, use the header layout and are disabled; each one opens
		// the group of entries that follows it.
		list.add(new NavigationMenuItem(context, R.string.ndf_header_user, NavigationMenuItemType.HEADER, 0));
		
		// Read only while the list is built, so the account label changes only after login, logout
		// or setUpNavigation rebuilds the list.
		int strId = ApplicationData.getInstance().isUserLoggedIn() ? (R.string.ndf_account_logged_in) : R.string.ndf_account_logged_out;
		list.add(new NavigationMenuItem(context, strId, NavigationMenuItemType.ACCOUNT, 0));

		list.add(new NavigationMenuItem(context, R.string.ndf_header_tips, NavigationMenuItemType.HEADER, 0));

		list.add(new NavigationMenuItem(context, R.string.ndf_green, NavigationMenuItemType.GREEN_SOLUTION, 0));

		list.add(new NavigationMenuItem(context, R.string.ndf_header_info, NavigationMenuItemType.HEADER, 0));

		list.add(new NavigationMenuItem(context, R.string.ndf_imprint, NavigationMenuItemType.IMPRINT, 0));

		list.add(new NavigationMenuItem(context, R.string.ndf_faq, NavigationMenuItemType.FAQ, 0));

		list.add(new NavigationMenuItem(context, R.string.ndf_terms, NavigationMenuItemType.TERMS, 0));

		list.add(new NavigationMenuItem(context, R.string.ndf_data_privacy, NavigationMenuItemType.DATA_PRIVACY, 0));
		
		list.add(new NavigationMenuItem(context, R.string.ndf_header_settings, NavigationMenuItemType.HEADER, 0));

		list.add(new NavigationMenuItem(context, R.string.ndf_language, NavigationMenuItemType.LANGUAGE, 0));

		return list;
	}

	/**
	 * login and logout do the same rebuild, and the result depends only on the current
	 * ApplicationData state, so both must run after that state has changed.
	 */
	public void login() {
		navigationMenuItems = buildNavigationList();
		notifyDataSetChanged();
	}

	public void logout() {
		navigationMenuItems = buildNavigationList();
		notifyDataSetChanged();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		return navigationMenuItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navigationMenuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Finds the item through its equals and returns -1 when it is not in the list.
	 */
	public long getItemId(Object item) {
		return navigationMenuItems.indexOf(item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NavigationMenuItem menuItem = navigationMenuItems.get(position);
		View view = null;

		// A fresh row is inflated on every call, so the view returned always has the layout that
		// matches this item's type.
		if (menuItem.getNavigationItemType() == NavigationMenuItemType.LABEL) {
			view = layoutInflater.inflate(R.layout.item_navigation_list_logo, parent, false);

		} else if (menuItem.getNavigationItemType() == NavigationMenuItemType.DIVIDER) {
			view = layoutInflater.inflate(R.layout.item_navigation_list_divider, parent, false);

		} else if (menuItem.getNavigationItemType() == NavigationMenuItemType.HEADER) {
			view = layoutInflater.inflate(R.layout.item_navigation_list_header, parent, false);

			TextView txtNavigationHeader = (TextView) view.findViewById(R.id.idNavigationText);
			txtNavigationHeader.setText(menuItem.getNavigationItemLabel());
		} else {
			view = layoutInflater.inflate(R.layout.item_navigation_list_label, parent, false);

			TextView txtNavigationItem = (TextView) view.findViewById(R.id.idNavigationText);
			txtNavigationItem.setText(menuItem.getNavigationItemLabel());

			TextView unreadCoupons = (TextView) view.findViewById(R.id.idUnreadCoupons);
			// The unread-coupon badge appears only on the bonus row and only for a count above 0:
			// a count of 3 shows "3", while 0 clears the text and hides the badge.
			if (menuItem.getNavigationItemType() == NavigationMenuItemType.BONUS) {
				int couponCount = ApplicationData.getInstance().unreadCoupons;
				if (couponCount > 0) {
					unreadCoupons.setText(String.valueOf(couponCount));
					unreadCoupons.setVisibility(View.VISIBLE);
				} else {
					unreadCoupons.setText("");
					unreadCoupons.setVisibility(View.GONE);
				}
			} else {
				unreadCoupons.setVisibility(View.GONE);
			}

			ImageView iconView = (ImageView) view.findViewById(R.id.idNavigationIcon);
			iconView.setImageResource(menuItem.getIconId());
			// An icon id of 0, which every row below the first four entries passes, hides the icon
			// with GONE.
			ViewUtils.setVisibilityWithGone(iconView, menuItem.getIconId() > 0);
		}
		return view;

	}

	@Override
	public boolean isEnabled(int position) {
		// Only LABEL and HEADER rows are disabled; every other type stays selectable.
		boolean enabled = true;
		NavigationMenuItemType menuItemType = navigationMenuItems.get(position).getNavigationItemType();

		if (menuItemType == NavigationMenuItemType.LABEL) {
			enabled = false;
		} else if (menuItemType == NavigationMenuItemType.HEADER) {
			enabled = false;
		}
		return enabled;
	}

	/**
	 * Returns the index of the first item of the given type, 0 for an empty list, and the list
	 * size when nothing matches. With the 16 rows built here, STORE gives 4, and a type that is
	 * never built gives 16.
	 */
	public int findPositionByType(NavigationMenuItemType type) {
		if (ArrayUtil.isEmpty(navigationMenuItems)) {
			return 0;
		}

		Iterator<NavigationMenuItem> iterator = navigationMenuItems.iterator();
		int i = 0;

		while (iterator.hasNext()) {
			NavigationMenuItem navigationMenuItem = iterator.next();
			if (navigationMenuItem.getNavigationItemType() == type) {
				break;
			}
			i++;
		}

		return i;
	}

	/**
	 * Returns the first item of the given type, or null when the list is empty or has no such
	 * item.
	 */
	public NavigationMenuItem findItemByType(NavigationMenuItemType type) {
		if (ArrayUtil.isEmpty(navigationMenuItems)) {
			return null;
		}
		NavigationMenuItem foundItem = null;

		Iterator<NavigationMenuItem> iterator = navigationMenuItems.iterator();

		while (iterator.hasNext()) {
			NavigationMenuItem navigationMenuItem = iterator.next();
			if (navigationMenuItem.getNavigationItemType() == type) {
				foundItem = navigationMenuItem;
				break;
			}
		}

		return foundItem;
	}

}
