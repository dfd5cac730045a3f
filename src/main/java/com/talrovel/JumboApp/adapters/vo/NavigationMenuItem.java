package com.talrovel.JumboApp.adapters.vo;

import android.content.Context;

/**
 * One row of the drawer menu: its label, what it opens and its icon. The label is resolved once,
 * when the item is built, so a language change needs the menu rebuilt.
 */
public class NavigationMenuItem {

	/**
	 * LABEL, HEADER and DIVIDER are layout rows; the others are entries NavigationFactory opens.
	 */
	public enum NavigationMenuItemType {
		LABEL,
		HEADER,
		DIVIDER,
		BONUS,
		WHEEL,
		DISCOUNT,
		STORE,
		ACCOUNT,
		KUNDENKARTE,
		GREEN_SOLUTION,
		IMPRINT,
		FAQ,
		TERMS,
		DATA_PRIVACY,
		LANGUAGE
	}

	private String mNavigationItemLabel;
	private NavigationMenuItemType mNavigationItemType;
	/**
	 * 0 means no icon.
	 */
	private int mIconId;

	public NavigationMenuItem(String navigationItemLabel, NavigationMenuItemType navigationItemType) {
		mNavigationItemLabel = navigationItemLabel;
		mNavigationItemType = navigationItemType;
	}

	public NavigationMenuItem(Context context, int labelStringId, NavigationMenuItemType navigationItemType, int iconId) {
		this(context.getString(labelStringId), navigationItemType);
		mIconId = iconId;
	}

	public NavigationMenuItemType getNavigationItemType() {
		return mNavigationItemType;
	}

	public String getNavigationItemLabel() {
		return mNavigationItemLabel;
	}

	public int getIconId() {
		return mIconId;
	}
}
