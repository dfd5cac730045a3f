package com.talrovel.JumboApp.widget;

import androidx.viewpager.widget.ViewPager;

/**
 * The indicator itself receives the pager's page change events, and forwards them to the listener
 * set through setOnPageChangeListener.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

	/**
	 * Set the current page of both the ViewPager and indicator.
	 * <p>
	 * This <strong>must</strong> be used if you need to set the page before the
	 * views are drawn on screen (e.g., default start page).
	 */
	void setCurrentItem(int position);

	/**
	 * Set a page change listener which will receive forwarded events.
	 */
	void setOnPageChangeListener( ViewPager.OnPageChangeListener listener );

	/**
	 * Notify the indicator that the fragment list has changed.
	 */
	void notifyDataSetChanged();

	/**
	 * Binds without an explicit start page.
	 */
	void setViewPager(ViewPager view);

	/**
	 * Bind the indicator to a ViewPager.
	 *
	 * @param view
	 * @param initialPosition
	 */
	void setViewPager(ViewPager view, int initialPosition);
}
