/*
 * Draws a dot indicator bound to a ViewPager. It registers itself as the pager's page-change
 * listener, keeps the current page, scroll offset and scroll state from those callbacks, and
 * passes each callback on to an optional listener set with setOnPageChangeListener. onDraw reads
 * the page count from the pager's adapter on every draw, so an adapter change only needs a
 * re-measure and a redraw, which the data-set observer asks for. setCurrentItem needs setViewPager
 * to have been called first, and measuring sizes the row to fit every dot unless the parent fixes
 * the size.
 */
package com.talrovel.JumboApp.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talrovel.JumboApp.R;

/**
 * A row of dots, one per page of the bound ViewPager, with the current page's dot filled. In snap
 * mode the filled dot jumps once a page is selected; otherwise it slides along with the scroll.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	/**
	 * Set once in the constructor: the inside of every dot, the ring around every dot, and the
	 * current-page dot drawn over them.
	 */
	private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Dot radius in pixels; the dot spacing and the measured size are multiples of it.
	 */
	private float mRadius;

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	/**
	 * mCurrentPage follows every scroll callback and, with mPageOffset (0 to 1 toward the next
	 * page), drives the sliding dot; mSnapPage changes only on selection or setCurrentItem and
	 * drives snap mode.
	 */
	private int mCurrentPage;
	private int mSnapPage;
	private float mPageOffset;
	/**
	 * onPageSelected reads this to decide whether a selection moves the dot.
	 */
	private int mScrollState = ViewPager.SCROLL_STATE_IDLE;
	private boolean mSnap;

	/**
	 * Pages arrive after binding (the pager's adapter is filled later), so the dots are re-measured
	 * whenever the adapter changes.
	 */
	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}
	};

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaintPageFill.setStyle(Paint.Style.FILL);
		mPaintPageFill.setColor(getResources().getColor(R.color.circle_indicator_page));
		mPaintStroke.setStyle(Paint.Style.STROKE);
		mPaintStroke.setColor(getResources().getColor(R.color.circle_indicator_stroke));
		mPaintStroke.setStrokeWidth(getResources().getDimension(R.dimen.circle_indicator_stroke_width));
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(getResources().getColor(R.color.circle_indicator_fill));
		mRadius = getResources().getDimension(R.dimen.circle_indicator_radius);
	}

	public void setSnap(boolean snap) {
		mSnap = snap;
		invalidate();
	}

	/**
	 * Zero when no pager or adapter is bound; onDraw then draws nothing and measureLong asks for
	 * only the padding plus one pixel.
	 */
	private int getPageCount() {
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return 0;
		}
		return mViewPager.getAdapter().getCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final int count = getPageCount();
		if (count == 0) {
			return;
		}
		// The pages can shrink under a bound pager; the filled dot stays on the last one.
		final int currentPage = Math.min(mSnap ? mSnapPage : mCurrentPage, count - 1);

		// Dots sit 3 radii apart from centre to centre, the row centred in the view.
		final float threeRadius = mRadius * 3;
		// Example: 3 pages with radius 4 px put centres 12 px apart over a 24 px row; in a 100 px
		// content width without padding the centres fall at 38, 50 and 62.
		final float rowWidth = (count - 1) * threeRadius;
		final float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		final float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		final float left = getPaddingLeft() + (contentWidth - rowWidth) / 2f;
		final float cy = getPaddingTop() + contentHeight / 2f;

		// The stroke is drawn centred on mRadius, so shrinking the fill by half the stroke width
		// ends it at the ring's inner edge.
		float pageFillRadius = mRadius;
		if (mPaintStroke.getStrokeWidth() > 0) {
			pageFillRadius -= mPaintStroke.getStrokeWidth() / 2f;
		}

		for (int i = 0; i < count; i++) {
			final float cx = left + i * threeRadius;
			// A fully transparent page colour skips the fill.
			if (mPaintPageFill.getAlpha() > 0) {
				canvas.drawCircle(cx, cy, pageFillRadius, mPaintPageFill);
			}
			// The ring is drawn only when the stroke has a width, since only then does
			// pageFillRadius differ from mRadius.
			if (pageFillRadius != mRadius) {
				canvas.drawCircle(cx, cy, mRadius, mPaintStroke);
			}
		}

		// Example: page 1 scrolled 0.5 toward page 2 with radius 4 gives 12 + 6 = 18 px from the
		// first centre, halfway between the dots; on the last page no offset is added, so the dot
		// cannot slide past the row.
		float currentOffset = currentPage * threeRadius;
		if (!mSnap && currentPage < count - 1) {
			currentOffset += mPageOffset * threeRadius;
		}
		canvas.drawCircle(left + currentOffset, cy, mRadius, mPaintFill);
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Binding the same pager again would register this view as its listener a second time.
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(this);
		}
		mViewPager = view;
		mViewPager.addOnPageChangeListener(this);
		PagerAdapter adapter = mViewPager.getAdapter();
		if (adapter != null) {
			adapter.registerDataSetObserver(mDataSetObserver);
		}
		// Both positions start at the pager's page, so either mode draws the right dot at once.
		mCurrentPage = mViewPager.getCurrentItem();
		mSnapPage = mCurrentPage;
		// The width depends on the page count, so binding needs a new measure as well as a redraw.
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		// Both positions are set here directly, so the dot moves even in snap mode without waiting
		// for the pager's callbacks.
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		mSnapPage = item;
		invalidate();
	}

	@Override
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Each scroll step moves the sliding dot, and the outer listener gets the callback after
		// this view has updated.
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();

		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// In snap mode the filled dot moves on selection; otherwise only when no drag is driving it.
		if (mSnap || mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			mCurrentPage = position;
			mSnapPage = position;
			invalidate();
		}

		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mScrollState = state;

		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureLong(widthMeasureSpec), measureShort(heightMeasureSpec));
	}

	/**
	 * Width: all dots plus the gaps between them, unless the parent fixes it.
	 */
	private int measureLong(int measureSpec) {
		final int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			return specSize;
		}
		final int count = getPageCount();
		// Matches the drawn row: 3 radii between neighbouring centres plus one radius at each end;
		// e.g. 3 pages, radius 4, no padding: 24 + 8 + 1 = 33 px, the 1 making up for what the int
		// cast cuts off.
		int result = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + Math.max(count - 1, 0) * mRadius + 1);
		// AT_MOST caps the wanted size at the parent's limit.
		if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		return result;
	}

	/**
	 * Height: one dot, unless the parent fixes it.
	 */
	private int measureShort(int measureSpec) {
		final int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			return specSize;
		}
		// Example: radius 4 and no padding gives 8 + 1 = 9 px.
		int result = (int) (2 * mRadius + getPaddingTop() + getPaddingBottom() + 1);
		if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		return result;
	}
}
