package com.talrovel.JumboApp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Row of tabs; a click only notifies the listener, which must call setCurrentTab itself to move
 * the selection.
 */
public class TabLayout extends LinearLayout {
	private static final String TAG = "TabLayout";

	private static final int POSITION_NONE = -1;

	private int mMaxTabWidth;

	private int mSelectedTabIndex = POSITION_NONE;

	private OnTabSelectionChanged mSelectionChangedListener;

	public TabLayout(Context context) {
		super(context);
	}

	public TabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSpec = MeasureSpec.getMode(widthMeasureSpec);
		final int childCount = getChildCount();

		// Set the max width so that the tabs have a maximum width, they shouldn't take up the maximum width available.
		if (childCount > 1 && (widthSpec == MeasureSpec.EXACTLY || widthSpec == MeasureSpec.AT_MOST)) {
			// With more than two tabs, each may take at most 40% of the available width, otherwise half of it.
			if(childCount > 2) {
				// With a width of 1000 px, each of three or more tabs is capped at 400 px, and
				// each of two tabs at 500 px. A single tab or an unspecified width gives -1, which
				// means no cap.
				mMaxTabWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.4f);
			}else {
				mMaxTabWidth = MeasureSpec.getSize(widthMeasureSpec) / 2;
			}
		} else {
			mMaxTabWidth = -1;
		}

		final int oldWidth = getMeasuredWidth();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int newWidth = getMeasuredWidth();

		if (oldWidth != newWidth) {
			setCurrentTab(mSelectedTabIndex);
		}
	}

	public int getTabCount() {
		return getChildCount();
	}

	/**
	 * Return the {@link TabView} at the given index
	 *
	 * @param index Which index in the child views to return
	 *
	 * @return the tab at the specified position
	 */
	public TabView getTabAt(int index) {
		return (TabView) getChildAt(index);
	}

	/**
	 * Manually set the selected tab indicator on this TabLayout
	 *
	 * @param position
	 */
	public void setCurrentTab(int position) {
		// Out-of-range positions are ignored, including any position while there are no tabs.
		if (position < 0 || position >= getTabCount()) {
			return;
		}

		if (position != mSelectedTabIndex) {
			// POSITION_NONE means there is no earlier tab to deselect, as after removeAllViews.
			if (mSelectedTabIndex != POSITION_NONE) {
				final TabView previousTab = getTabAt(mSelectedTabIndex);
				if (previousTab != null) {
					previousTab.setSelected(false);
				}
			}
			mSelectedTabIndex = position;
			getTabAt(position).setSelected(true);
		}
	}

	/**
	 * Adds a {@link TabView} with the given {@link CharSequence} to the TabLayout
	 *
	 * @param text the text of the tab
	 */
	public void addTab(CharSequence text) {
		final TabView tabView = new TabView(getContext(), getTabCount());
		tabView.setFocusable(true);
		tabView.setClickable(true);

		tabView.setText(text);

		// Zero width with weight 1 splits the row equally; TabView.onMeasure then applies
		// mMaxTabWidth.
		final LayoutParams layoutParams = new LayoutParams(0,
		                                                   ViewGroup.LayoutParams.MATCH_PARENT,
		                                                   1);
		tabView.setLayoutParams(layoutParams);
		super.addView(tabView);
		tabView.setOnClickListener(mTabClickListener);
	}

	/**
	 * Set the tab selection change listener of this TabLayout
	 *
	 * @param listener
	 */
	public void setSelectionChangedListener(OnTabSelectionChanged listener) {
		mSelectionChangedListener = listener;
	}

	@Override
	public void removeAllViews() {
		super.removeAllViews();
		// Prevents setCurrentTab from touching a removed child at the old index.
		mSelectedTabIndex = POSITION_NONE;
	}

	private View.OnClickListener mTabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final TabView tabView = (TabView) v;
			// Clicking the already selected tab, or having no listener, does nothing.
			if (tabView.getIndex() != mSelectedTabIndex && mSelectionChangedListener != null) {
				mSelectionChangedListener.onTabSelectionChanged(tabView.getIndex(), true);
			}
		}
	};

	private class TabView extends StyledTextView {
		private int mIndex;

		public TabView(Context context, int index) {
			super(context);
			mIndex = index;
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			// The view is measured a second time, at an exact width, only when its natural width
			// exceeds the cap; narrower tabs keep their own width.
			if (mMaxTabWidth > 0 && getMeasuredWidth() > mMaxTabWidth) {
				super.onMeasure(MeasureSpec.makeMeasureSpec(mMaxTabWidth, MeasureSpec.EXACTLY),
								heightMeasureSpec);
			}
		}

		public int getIndex() {
			return mIndex;
		}
	}

	public interface OnTabSelectionChanged {
		public void onTabSelectionChanged(int tabIndex, boolean clicked);
	}
}
