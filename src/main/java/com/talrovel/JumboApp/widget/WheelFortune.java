/*
 * Draws a wheel-of-fortune style disc from a GameData set. setData parses each game element's
 * value as an integer, tracks the largest one, and turns every element into an equal slice whose
 * angles onDataChanged recomputes. The outer ViewGroup owns one inner WheelView child. It sizes
 * that child to the largest square that fits the padded, screen-clamped area and puts its pivot at
 * the center. The child paints the slices, labels and a center bitmap using the outer view's
 * paints, slice list and biggest value. The win accessors read the stored GameData directly, so
 * setData must first receive data with a game.
 */
package com.talrovel.JumboApp.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.models.ApplicationData;
import com.talrovel.JumboApp.models.wheeloffortune.Game;
import com.talrovel.JumboApp.models.wheeloffortune.GameData;
import com.talrovel.JumboApp.models.wheeloffortune.GameElement;
import com.talrovel.JumboApp.models.wheeloffortune.GameValuesVO;

import java.util.ArrayList;
import java.util.List;

public class WheelFortune extends ViewGroup {

    /**
     * One entry per slice, in the order the values were added; the angle math and both draw loops
     * index into it.
     */
    private List<viewItemVO> mData = new ArrayList<viewItemVO>();
    private RectF mWheelBounds = new RectF();
    private Paint mWheelPaint;
    /**
     * Label text size in pixels; the attribute constructor overwrites it, and init replaces a zero
     * with the default Paint text size.
     */
    private float mLabelSize = 50;
    private float degreesInCircle = 360;
    /**
     * Gap in pixels between a label's right end and the wheel's right edge.
     */
    private float wheelLabelOffset = 40;
    private String pathToFontFile = "fonts/Bannertype3.ttf";
    private WheelView mWheelView;
    private Paint mLabelPaint;
    private Paint mLabelPaintBiggest;
    private Context mContext;
    /**
     * Largest integer value among the current game values, or 0 when there are none or all are at
     * most 0; it picks the special paint, slice color and overlay.
     */
    private int biggestValue;
    private GameData data;
    private Bitmap elephantCircle;
    private Bitmap crossedCircle;
    private int biggestValueRotationValue = 0;

    private int mLabelColor; // Label default text Color

    public WheelFortune(Context context) {
        super(context);
        init(context);
    }

    public GameData getData() {
        return data;
    }

    public WheelFortune(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources.Theme th = context.getTheme();

        // The TypedArray is recycled in finally so it is released even if a lookup throws.
        TypedArray a = th.obtainStyledAttributes(attrs, R.styleable.WheelFortune, 0, 0);
        try {
            mLabelColor = a.getColor(R.styleable.WheelFortune_labelColor, Color.BLUE);
            // A missing labelSize yields 0, which init later swaps for the Paint default.
            mLabelSize = a.getDimension(R.styleable.WheelFortune_labelSize, 0.0f);
        } finally {
            a.recycle();
        }

        init(context);

    }

    /**
     * Left empty because the only child is positioned in onSizeChanged instead.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);

        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;

        // Sizes larger than the display are cut to the display size minus 50 px: a 1200 px width
        // on a 1080 px screen becomes 1030, while 1000 stays 1000.
        width = width > screenWidth ? screenWidth - 50 : width;
        height = height > screenHeight ? screenHeight - 50 : height;

        float xPad = getPaddingLeft() + getPaddingRight();
        float yPad = getPaddingTop() + getPaddingBottom();

        float availableWidth = width - xPad;
        float availableHeight = height - yPad;

        // Figure out how big we can make the pie.
        float diameter = Math.min(availableWidth, availableHeight);
        // The wheel is a square whose side is the smaller available dimension, placed at the
        // top-left padding corner; 1030x800 with 20 px padding on every side gives a 760 px square
        // at (20, 20).
        mWheelBounds = new RectF(0.0f, 0.0f, diameter, diameter);
        mWheelBounds.offsetTo(getPaddingLeft(), getPaddingTop());

        // Laying out the child triggers its own onSizeChanged, which builds its drawing bounds
        // from this square.
        mWheelView.layout((int) mWheelBounds.left, (int) mWheelBounds.top, (int) (mWheelBounds.right), (int) (mWheelBounds.bottom));

        // Reset center of wheel
        mWheelView.setPivotX(mWheelBounds.width() / 2);
        // Pivot coordinates are relative to the child, so half the diameter puts the point that
        // rotation and scaling turn around at the wheel's center.
        mWheelView.setPivotY(mWheelBounds.height() / 2);

        onDataChanged();

    }

    /**
     * Currently this just recalculates angels
     */
    private void onDataChanged() {
        int itemTotals = mData.size();
        // Each slice gets an equal share of 360 degrees, truncated to whole degrees: with 7 slices
        // of 51.43 degrees, slice 1 spans 51 to 102 and slice 2 spans 102 to 154, so sweeps differ
        // by a degree. With no items the loop never runs.
        float sliceDegree = degreesInCircle / itemTotals;
        float startAngle = 0.0f;
        float endAngle = 0.0f;

        for (int i = 0; i < itemTotals; i += 1) {
            viewItemVO it = mData.get(i);

            startAngle = sliceDegree * i;
            endAngle = sliceDegree * (i + 1);

            it.mStartAngle = (int) (startAngle);
            it.mEndAngle = (int) (endAngle);

        }

    }

    public float getLabelSize() {
        return mLabelSize;
    }

    /**
     * Applies the size to all three paints so every kind of label stays consistent, then requests
     * a redraw.
     */
    public void setLabelSize(float size) {
        mLabelSize = size;
        mLabelPaint.setTextSize(size);
        mLabelPaintBiggest.setTextSize(size);
        mWheelPaint.setTextSize(size);
        invalidate();
    }

    /**
     * Init and set up default values.
     */
    private void init(Context context) {

        mContext = context;

        // Both bitmaps are decoded once here and reused on every draw.
        crossedCircle = BitmapFactory.decodeResource(getResources(), R.drawable.cross_circle);
        elephantCircle = BitmapFactory.decodeResource(getResources(), R.drawable.elephant_circle);

        // This first Paint only supplies the default text size when none was configured; it is
        // replaced below.
        mLabelPaint = new Paint();

        if (mLabelSize == 0)
            mLabelSize = mLabelPaint.getTextSize();

        // Color value 0 is treated as unset, so a configured fully transparent black also becomes
        // blue.
        if (mLabelColor == 0)
            mLabelColor = Color.BLUE;

        // Text paint
        mLabelPaint = new Paint();

        mLabelPaint.setAntiAlias(true);
        mLabelPaint.setColor(mLabelColor);
        mLabelPaint.setTextSize(mLabelSize);

        // The typeface loaded from assets is given a bold style and shared by both label paints.
        Typeface bannerTypeFont = Typeface.createFromAsset(getContext().getAssets(), pathToFontFile);
        Typeface font = Typeface.create(bannerTypeFont, Typeface.BOLD);
        mLabelPaint.setTypeface(font);
        mLabelPaint.setTextAlign(Paint.Align.LEFT);

        mLabelPaint.setLinearText(false);

        // Set second paint
        mLabelPaintBiggest = new Paint();

        mLabelPaintBiggest.setAntiAlias(true);
        // Login state is read once here. Logged-out users get a fixed color whose literal has
        // alpha 0, which setAlpha(255) on the next line makes fully opaque.
        mLabelPaintBiggest.setColor(ApplicationData.getInstance().isUserLoggedIn() ? mLabelColor : 0x00FFE500);
        mLabelPaintBiggest.setAlpha(255);
        mLabelPaintBiggest.setTextSize(mLabelSize);
        mLabelPaintBiggest.setTypeface(font);
        mLabelPaintBiggest.setTextAlign(Paint.Align.LEFT);

        mLabelPaintBiggest.setLinearText(false);

        // Slice styles
        mWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mWheelPaint.setStyle(Paint.Style.FILL);

        mWheelPaint.setTextSize(mLabelSize);

        // Create and add the wheel view
        mWheelView = new WheelView(getContext());
        // The wheel is this group's only child.
        this.addView(mWheelView);

    }

    /**
     * Adds a view item to the data set
     * 
     * @param label the view title e.i Some thing cool
     * @param value =1
     * @return index
     */
    public int addViewItem(String label, float value, int bColor, Boolean enabled) {

        viewItemVO it = new viewItemVO();
        it.mLabel = label;
        it.mValue = value;
        it.mColor = bColor;
        it.enabled = enabled;

        mData.add(it);
        onDataChanged();

        // Every add recomputes the angles of all slices; the return value is the new slice's
        // position in mData.
        return mData.size() - 1;
    }

    /**
     * Sets the view data set to datas list
     * 
     * @param datas
     */
    public void setData(GameData datas) {
        // Kept so the win and game getters can read it later; after a null, those getters throw
        // NullPointerException.
        data = datas;

        mData.clear();

        // First pass finds the largest value. Integer.parseInt throws NumberFormatException on a
        // non-integer string, and starting from 0 means an all-negative set reports 0.
        biggestValue = 0;

        if (datas != null && datas.game != null) {
            for (int i = 0; i < datas.game.gameValuesVOs.length; i++) {

                int value = Integer.parseInt(datas.game.gameValuesVOs[i].element.gameElementValue);

                if (value > biggestValue) {
                    biggestValue = value;
                }
            }
            for (int i = 0; i < datas.game.gameValuesVOs.length; i++) {
                GameValuesVO gValue = datas.game.gameValuesVOs[i];

                Boolean enabled = true;
                // When logged out, every slice whose text equals the biggest value is disabled.
                // The comparison is by string, so "50" matches but "050" does not; with values 0,
                // 10 and 50, only 50 is disabled.
                if (!ApplicationData.getInstance().isUserLoggedIn() && gValue.element.gameElementValue.equals(biggestValue + "")) {
                    enabled = false;
                }

                // Every slice gets weight 1 and the same color argument; drawing chooses slice
                // colors from the value instead.
                addViewItem(gValue.element.gameElementValue, 1, 0x00FFFFFF, enabled);
            }

        }

        // Update wheel view
        mWheelView.invalidate();
        // Update view
        this.invalidate();
    }

    /**
     * Draws the wheel slices, their labels and the center image
     */
    private class WheelView extends View {

        /**
         * Bounds of the full background disc and of the slices; the slices are inset by 20 px so a
         * white rim shows around them.
         */
        private RectF lBounds;
        private RectF lInsetBounds;

        public WheelView(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            lBounds = new RectF(0, 0, w, h);
            lInsetBounds = new RectF(20, 20, w - 20, h - 20);

        }

        /**
         * draw those pretty colors!
         */
        @Override
        protected void onDraw(Canvas canvas) {

            // Skips drawing for an empty wheel, which also avoids computing a slice size from zero
            // slices.
            if (getTotalNumberOfFields() == 0)
                return;

            super.onDraw(canvas);

            mWheelPaint.setColor(Color.WHITE);
            mWheelPaint.setAlpha(255);
            float sliceSize = degreesInCircle / mData.size();

            int centerX = canvas.getWidth() / 2;
            int centerY = canvas.getHeight() / 2;

            // Draw circle background for slices
            canvas.drawArc(lBounds, 0, 360, true, mWheelPaint);

            // Draw slices
            for (int i = 0; i < mData.size(); i++) {
                viewItemVO item = mData.get(i);
                // The two translations cancel each other, so the canvas matrix is unchanged here.
                canvas.translate(centerX, centerY);
                canvas.translate(-centerX, -centerY);

                int value = Integer.parseInt(item.mLabel);

                // Slice colors: 0 is baby blue, values between 0 and the biggest are yellow, the
                // biggest is yellow when logged in, and everything else, such as the biggest when
                // logged out or a negative value, is red.
                if (value == 0) {
                    mWheelPaint.setColor(getResources().getColor(R.color.jumbo_baby_blue));
                } else if ((value > 0) && (value < biggestValue)) {
                    mWheelPaint.setColor(getResources().getColor(R.color.jumbo_yellow));
                } else if ((value == biggestValue) && ApplicationData.getInstance().isUserLoggedIn()) {
                    mWheelPaint.setColor(getResources().getColor(R.color.jumbo_yellow));
                } else {
                    mWheelPaint.setColor(getResources().getColor(R.color.jumbo_red));
                }

                // Default value
                mWheelPaint.setAlpha(255);

                // Canvas angles run clockwise from 3 o'clock. With 8 slices of 45 degrees, slice 0
                // starts at 45 - 90 + 22.5 = -22.5 and covers -22.5 to 22.5, and slice 1 covers
                // 22.5 to 67.5; in general slice i is centered at sliceSize * (i + 2) - 90.
                canvas.drawArc(lInsetBounds, item.mEndAngle - 90 + sliceSize / 2, item.mEndAngle - item.mStartAngle, true, mWheelPaint);
            }

            // Draw text labels
            for (int i = 0; i < mData.size(); i++) {

                viewItemVO item = mData.get(i);
                Rect bounds = new Rect();

                canvas.translate(centerX, centerY);
                canvas.translate(-centerX, -centerY);

                // Rotations accumulate because the canvas is never restored. The first label turns
                // back one slice and each later one turns forward one slice, so label i sits at (i
                // - 1) * sliceSize degrees clockwise from 3 o'clock: -45, 0 and 45 for labels 0, 1
                // and 2 on an 8-slice wheel.
                if (i != 0)
                    canvas.rotate(sliceSize, centerX, centerY);
                else
                    canvas.rotate(-sliceSize, centerX, centerY);

                // The biggest value uses its own paint and gets a ".-" suffix, so 50 is drawn as
                // "50.-".
                if (item.mLabel.equals(biggestValue + "")) {
                    String centString = "" + item.mLabel + "" + ".-";
                    mLabelPaintBiggest.getTextBounds(centString, 0, centString.length(), bounds);

                    // The label is placed wheelLabelOffset px from the right edge. Text bounds sit
                    // above the baseline, so with top -40 and bottom 0 the center is -20 and the
                    // baseline lands at centerY + 22, centering the text 2 px below the middle
                    // line.
                    canvas.drawText(centString, canvas.getWidth() - bounds.width() - wheelLabelOffset, centerY - (bounds.exactCenterY() - 2), mLabelPaintBiggest);

                    if (!ApplicationData.getInstance().isUserLoggedIn()) {
                        // When logged out, the crossed circle covers the biggest label, 35 px from
                        // the right edge and centered 2 px below the middle line.
                        canvas.drawBitmap(crossedCircle, canvas.getWidth() - crossedCircle.getWidth() - 35, centerY - (crossedCircle.getHeight() / 2 - 2), null);
                    }

                } else {
                    // Zero-valued labels take a separate branch and get no ".-" suffix.
                    if (item.mLabel.equals("0") || item.mLabel.equals("0.0")) {
                        String centString = "" + "" + "";
                        mLabelPaint.getTextBounds(centString, 0, centString.length(), bounds);
                        canvas.drawText("", canvas.getWidth() - bounds.width() - wheelLabelOffset, centerY - (bounds.exactCenterY() - 2), mLabelPaint);
                    } else {
                        String centString = "" + item.mLabel + "" + ".-";
                        mLabelPaint.getTextBounds(centString, 0, centString.length(), bounds);
                        canvas.drawText(centString, canvas.getWidth() - bounds.width() - wheelLabelOffset, centerY - (bounds.exactCenterY() - 2), mLabelPaint);
                    }
                }

            }

            // Elephant Circle
            float bmpDiameter = 0.0f;
            // The center bitmap keeps its size unless it exceeds half the width or height. In that
            // case it shrinks to half the smaller half-dimension, so a 400 px bitmap on a 600x600
            // canvas is drawn at 150 px.
            bmpDiameter = Math.min(elephantCircle.getWidth(), elephantCircle.getHeight());

            if ((bmpDiameter > centerX) || (bmpDiameter > centerY)) {
                bmpDiameter = Math.min(centerX, centerY) / 2;
            }

            // Drawn into a square centered on the wheel; the canvas still carries the label
            // rotation, now (n - 2) * sliceSize degrees for n slices.
            canvas.drawBitmap(elephantCircle, null, new RectF(centerX - bmpDiameter / 2, centerY - bmpDiameter / 2, centerX + bmpDiameter / 2, centerY + bmpDiameter / 2), null);

        }

    }

    /**
     * Return the position number, of the winning slot.
     * 
     * @return win position
     */
    public int getWinPosition() {
        // Returns the index of the first element flagged as winning, or 0 when none is, so no
        // winner looks the same as a winner at index 0.
        int winPos = 0;

        for (int i = 0; i < data.game.gameValuesVOs.length; i++) {
            if (data.game.gameValuesVOs[i].element.win) {
                winPos = i;
                break;
            }
        }
        return winPos;
    }

    /**
     * Return the biggest label value
     * 
     * @return biggest value
     */

    public int getBiggestValue() {
        // Only setData updates this; slices added through addViewItem leave it unchanged.
        return biggestValue;
    }

    /**
     * Holds the label and value data for each slice of view
     * 
     */
    private class viewItemVO {
        /**
         * Slice text as given; drawing parses it with Integer.parseInt to choose the color.
         */
        public String mLabel;
        public float mValue;
        /**
         * Whole-degree angles set by onDataChanged; their difference is the slice's sweep.
         */
        public int mStartAngle;
        public int mEndAngle;
        public int mColor;
        public Boolean enabled;

    }

    /**
     * Return the actual number fields on wheel.
     * 
     * @return int
     */
    public int getTotalNumberOfFields() {
        // Counts slices from both setData and addViewItem.
        return mData.size();
    }

    /**
     * Returns the game element that wins
     * 
     * @return GameElement
     */
    public GameElement getWinItem() {
        // Same scan as getWinPosition, but returns the element itself, or null when no element is
        // flagged.
        GameElement gameElement = null;
        for (int i = 0; i < data.game.gameValuesVOs.length; i++) {
            if (data.game.gameValuesVOs[i].element.win) {
                gameElement = data.game.gameValuesVOs[i].element;
                return gameElement;
            }
        }
        return gameElement;
    }

    /**
     * Returns the actual game.
     * 
     * @return Game
     */

    public Game getActualGame() {
        // Throws NullPointerException unless setData was last given non-null data.
        return data.game;
    }
}
