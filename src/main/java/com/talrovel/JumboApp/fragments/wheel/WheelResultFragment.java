/*
 * Shows the outcome of a wheel game from a GameData supplied through setData before the view is
 * created. A non-empty coupon list shows a voucher with a barcode and two images spinning one full
 * turn per animator cycle; otherwise a lost panel appears that offers registration to logged-out
 * users, and nothing is shown for a maintenance-mode error. stopAnimation runs before each update
 * and when the view is destroyed, and the register button selects the account entry in
 * MainActivity's navigation drawer.
 */
package com.talrovel.JumboApp.fragments.wheel;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.activities.MainActivity;
import com.talrovel.JumboApp.adapters.vo.NavigationMenuItem;
import com.talrovel.JumboApp.errors.RequestError;
import com.talrovel.JumboApp.fragments.BaseFragment;
import com.talrovel.JumboApp.ga.TrackApp;
import com.talrovel.JumboApp.models.ApplicationData;
import com.talrovel.JumboApp.models.bonus.Coupon;
import com.talrovel.JumboApp.models.wheeloffortune.GameData;
import com.talrovel.JumboApp.utils.ViewUtils;
import com.talrovel.JumboApp.widget.BarCodeView;
import com.yc.utils.common.ArrayUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WheelResultFragment extends BaseFragment {

    public final static String TAG = WheelResultFragment.class.getSimpleName();
    /**
     * Expected pattern of coupon.valid_to; mValidLabelFormat turns the parsed date into the label
     * text in the default locale.
     */
    private SimpleDateFormat mCouponFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat mValidLabelFormat = new SimpleDateFormat("d. MMMM yyyy.");
    private GameData mData;
    private View mWonView, mLostView, mElephant1, mElephant2, mSendingText;
    private TextView mVoucherTitle, mVoucherBonTitle, mVoucherFooter, mBarcodeText;
    private ValueAnimator mElephantAnimator;
    private BarCodeView mBarcode;
    private boolean mIsConfirmed;
    /**
     * Length of one full turn of the images, in milliseconds.
     */
    private static final int ANIMATION_DURATION = 3000;

    private ValueAnimator.AnimatorUpdateListener mAnimationListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The animated value runs from 0 to 1 and is scaled to degrees, so 0.25 gives 90°;
            // both images turn together around the Y axis.
            float value = ((float) animation.getAnimatedValue()) * 360;
            mElephant1.setRotationY(value);
            mElephant2.setRotationY(value);
        }
    };

    /**
     * Must be called before onCreateView, which builds the content only when the data is already
     * set, as showResult in WheelOfFortuneFragment does.
     */
    public void setData(GameData data) {
        mData = data;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        View view = inflater.inflate(R.layout.fragment_wheel_result, container, false);
        mSendingText = view.findViewById(R.id.txt_sending);
        mWonView = view.findViewById(R.id.voucherView);
        mLostView = view.findViewById(R.id.game_lost);
        mVoucherTitle = (TextView) view.findViewById(R.id.idVoucherTitle);
        mVoucherBonTitle = (TextView) view.findViewById(R.id.idVoucherBonTitle);
        getActivity().invalidateOptionsMenu();
        mVoucherFooter = (TextView) view.findViewById(R.id.idVoucherFooter);
        mBarcode = (BarCodeView) view.findViewById(R.id.barcode);
        mBarcodeText = (TextView) view.findViewById(R.id.idBarcodeText);

        mLostView.findViewById(R.id.btn_register).setOnClickListener(mRegisterListener);

        // Both panels start hidden so that only the one updateUI picks becomes visible.
        mWonView.setVisibility(View.GONE);
        mLostView.setVisibility(View.GONE);
        if (null != mData) {
            updateUI();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopAnimation();
        mWonView = null;
        mLostView = null;
        mElephant1 = null;
        mElephant2 = null;
    }

    public boolean couponsExists() {
        // True only for a non-null model with a non-empty list; an empty list shows the lost panel
        // here even though the parent treats it as not playable.
        return null != mData && !ArrayUtil.isEmpty(mData.coupons);
    }

    private void updateUI() {
        stopAnimation();
        ViewUtils.setVisibilityWithGone(mSendingText, false);
        // Without braces the else belongs to this outer if: coupons win over any error; with no
        // error and no coupons the lost panel shows; with an error and no coupons the error type
        // decides.
        if (null == mData.error_key || couponsExists())
            if (couponsExists()) {
                setWonView(mWonView);
                ViewUtils.setVisibilityWithGone(mWonView, true);
            } else {
                ViewUtils.setVisibilityWithGone(mLostView, true);
                setLostView(mLostView);
            }
        else {
            // A maintenance error keeps the lost panel hidden, so neither panel is visible.
            boolean isErrorServer = RequestError.ErrorType.isErrorType(mData.error_key, RequestError.ErrorType.MaintenanceMode);
            if (isErrorServer) {
                ViewUtils.setVisibilityWithGone(mLostView, false);
            } else {
                setLostView(mLostView);
                ViewUtils.setVisibilityWithGone(mLostView, true);
            }
        }
    }

    private void setAnimation() {
        // The animator is created once and reused; stopAnimation removes the listener and this
        // adds it back, so exactly one listener is attached per start.
        if (null == mElephantAnimator) {
            mElephantAnimator = ValueAnimator.ofFloat(0f, 1f);
            mElephantAnimator.setDuration(ANIMATION_DURATION);
            mElephantAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mElephantAnimator.setInterpolator(new LinearInterpolator());
        }
        mElephantAnimator.addUpdateListener(mAnimationListener);
        mElephantAnimator.start();
    }

    private void stopAnimation() {
        if (null != mElephantAnimator) {
            mElephantAnimator.cancel();
            mElephantAnimator.removeAllUpdateListeners();
        }
    }

    private void setWonView(View view) {
        // Only the first coupon is shown, and it needs at least one entry in resources.
        Coupon coupon = mData.coupons.get(0);
        TrackApp.getInstance().trackScreenView("wheel/wheel-voucher");
        TextView value = (TextView) view.findViewById(R.id.idDiscountValue);
        TextView validLabel = (TextView) view.findViewById(R.id.idValidToLabel);
        mElephant1 = view.findViewById(R.id.elephant1);
        mElephant2 = view.findViewById(R.id.elephant2);
        String amountType = coupon.value_type;

        if ("percentage".equals(amountType)) {
            String amount = coupon.percentage + " %";
            value.setText(amount);
        } else {
            // The cast drops any fraction, so an amount of 9.99 is shown as 9.
            int amount = (int) coupon.amount;
            value.setText(String.format(getString(R.string.voucher_coupon_amount), amount));
        }
        mBarcode.setData(coupon.coupon_code, false);
        // The barcode data is set and a layout requested before its text is read for mBarcodeText.
        mBarcode.requestLayout();
        mVoucherTitle.setText(coupon.resources.get(0).text);
        mVoucherBonTitle.setText(R.string.voucher_title);
        mVoucherFooter.setText(coupon.resources.get(0).terms);
        mBarcodeText.setText(mBarcode.getBarcodeText());

        try {
            // If valid_to fails to parse, the stack trace is printed, the validity label keeps its
            // layout text and the animation still starts.
            Date date = mCouponFormat.parse(coupon.valid_to);
            validLabel.setText(String.format(getString(R.string.voucher_coupon_validation), mValidLabelFormat.format(date)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        setAnimation();
    }

    private void setLostView(View view) {
        boolean isLoggedIn = ApplicationData.getInstance().isUserLoggedIn();
        // The register prompt and button are visible only for users who are not logged in.
        ViewUtils.setVisibilityWithGone(view.findViewById(R.id.txt_register), !isLoggedIn);
        ViewUtils.setVisibilityWithGone(view.findViewById(R.id.btn_register), !isLoggedIn);
    }

    /**
     * Looks up the ACCOUNT item's position in the drawer adapter and selects it; the host must be
     * a MainActivity.
     */
    private View.OnClickListener mRegisterListener = v -> {
        MainActivity mainActivity = (MainActivity) getActivity();
        int menuPosition = mainActivity.getNavigationDrawerFragment().getNavigationMenuAdapter()
                .findPositionByType(NavigationMenuItem.NavigationMenuItemType.ACCOUNT);
        mainActivity.getNavigationDrawerFragment().selectItemAtPosition(menuPosition);
    };
}
