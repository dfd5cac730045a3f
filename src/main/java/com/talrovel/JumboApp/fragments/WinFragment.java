/*
 * Shows the first coupon from a JSON payload: its discount, its barcode with the barcode text, and
 * a formatted validity date, while two elephant views spin without stopping. getInstance stores
 * the JSON in the fragment arguments, and onCreate reads it back and builds the animator.
 * onCreateView binds the views and calls setUpView, which parses the JSON and passes the first
 * coupon to setCoupon. setCoupon fills the labels, attaches the rotation listener and starts the
 * animator. onDestroyView cancels the animator and detaches its listeners before the view
 * references are dropped.
 */
package com.talrovel.JumboApp.fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.models.bonus.Coupon;
import com.talrovel.JumboApp.widget.BarCodeView;
import com.yc.utils.common.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WinFragment extends BaseFragment
{
    /**
     * Bundle key that getInstance writes the coupon JSON under and onCreate reads it from.
     */
    private static final String WIN_COUPON_JSON = "win_coupon_json";

    /**
     * Milliseconds for one full turn of the elephants. The animator runs from 0 to 1 in this time,
     * and the listener maps that range to 0 to 360 degrees.
     */
    private static final int ANIMATION_DURATION = 3000;

    private String mCouponJson;
    private BarCodeView mBarCodeView;
    private View mElephant1;
    private View mElephant2;
    private TextView mDiscountLabel;
    private TextView mValidationLabel;
    private TextView mBarcodeText;
    private ValueAnimator mElephantAnimator; // for rotating elephants
    /**
     * Parses the coupon's valid_to string. The string must be a year-month-day date and a 24-hour
     * time separated by a space, or parse throws ParseException and the validity label is left
     * unset.
     */
    private SimpleDateFormat mCouponFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Formats the parsed date for the validity label as weekday name, day, month name and year, in
     * the default locale.
     */
    private SimpleDateFormat mValidLabelFormat = new SimpleDateFormat("EEEE, d. MMMM yyyy.");

    /**
     * The JSON goes into the arguments bundle rather than a field, so the framework restores it if
     * it recreates the fragment.
     */
    public static WinFragment getInstance(String couponJson)
    {
        WinFragment fragment = new WinFragment();
        Bundle args = new Bundle();
        args.putString(WIN_COUPON_JSON, couponJson);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them. Data
     * must come through getInstance and the arguments.
     */
    public WinFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mCouponJson = getArguments().getString(WIN_COUPON_JSON);
        }

        // create elephant animator
        mElephantAnimator = ValueAnimator.ofFloat(0f, 1f);
        mElephantAnimator.setDuration(ANIMATION_DURATION);
        // The infinite repeat count and linear interpolator give a constant-speed spin that never
        // ends by itself. Only the cancel in onDestroyView stops it.
        mElephantAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mElephantAnimator.setInterpolator(new LinearInterpolator());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // create view
        View viewRoot = inflater.inflate(R.layout.voucher_detail, container, false);

        // initialize fields
        mDiscountLabel = (TextView) viewRoot.findViewById(R.id.idDiscountValue);
        mValidationLabel = (TextView) viewRoot.findViewById(R.id.idValidToLabel);
        mBarcodeText = (TextView) viewRoot.findViewById(R.id.idBarcodeText);
        mBarCodeView = (BarCodeView) viewRoot.findViewById(R.id.barcode);
        mElephant1 = viewRoot.findViewById(R.id.elephant1);
        mElephant2 = viewRoot.findViewById(R.id.elephant2);

        // init view
        setUpView();

        return viewRoot;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        mDiscountLabel = null;
        mValidationLabel = null;
        mBarCodeView = null;
        // Cancel stops the endless animation and removeAllUpdateListeners detaches
        // mAnimationListener. Otherwise the listener would call setRotationY on the elephant views
        // that are nulled just below.
        mElephantAnimator.cancel();
        mElephantAnimator.removeAllUpdateListeners();
        mElephant1 = null;
        mElephant2 = null;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        getActivity().setTitle(R.string.voucher_title);
    }

    /**
     * Reads the root object, takes its "coupons" array, serialises it back to a string and binds
     * it to a List of Coupon through a TypeReference. Only the first element is shown. An empty
     * array sets nothing. Any exception during parsing is logged, and the view keeps its layout
     * defaults with no animation started.
     */
    private void setUpView()
    {
        // get coupons
        try
        {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode rootNode = objectMapper.readValue(mCouponJson, JsonNode.class);
            // path is used rather than get, so a missing "coupons" key does not produce a null at
            // this point.
            List<Coupon> coupons = objectMapper.readValue(rootNode.path("coupons").toString(),
                                                          new TypeReference<List<Coupon>>()
                                                          {
                                                          });

            if (coupons.size() > 0)
            {
                setCoupon(coupons.get(0));
            }
        }
        catch (Exception e)
        {
            Util.loge(TAG, e.getMessage(), e);
        }

    }

    /**
     * When value_type is "percentage", the label shows the percentage followed by " %", so 15
     * becomes "15 %". Any other value type shows amount through the voucher_coupon_amount format,
     * and the (int) cast drops any fractional part.
     */
    private void setCoupon(Coupon coupon)
    {
        if ("percentage".equals(coupon.value_type))
        {
            mDiscountLabel.setText(coupon.percentage + " %");
        }
        else
        {
            mDiscountLabel.setText(String.format(getString(R.string.voucher_coupon_amount), (int) coupon.amount));
        }

        // bar code section
        mBarCodeView.setData(coupon.coupon_code, false);
        // Requests a new layout pass so the barcode view is measured again for the data it just
        // received.
        mBarCodeView.requestLayout();
        // The label text is read back from the barcode view, not taken from coupon_code directly.
        mBarcodeText.setText(mBarCodeView.getBarcodeText());

        try
        {
            // When valid_to does not match mCouponFormat, the stack trace is printed and the
            // validity label keeps its layout text. The discount and barcode set above still show.
            Date validDate = mCouponFormat.parse(coupon.valid_to);
            String validLabelFormat = getString(R.string.voucher_coupon_validation);
            String validLabel = mValidLabelFormat.format(validDate);
            mValidationLabel.setText(String.format(validLabelFormat, validLabel));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        // add listener and start animation
        mElephantAnimator.addUpdateListener(mAnimationListener);
        // The listener is attached only here, so the elephants spin only after a coupon has been
        // shown.
        mElephantAnimator.start();
    }

    /**
     * Maps the animated fraction to a Y-axis rotation, so 0.25 gives 90 degrees and 1 gives 360.
     * An angle of 360 looks the same as 0, which makes each repeat seamless. Both elephants always
     * get the same angle.
     */
    private ValueAnimator.AnimatorUpdateListener mAnimationListener = new ValueAnimator.AnimatorUpdateListener()
    {
        public void onAnimationUpdate(ValueAnimator animation)
        {
            float currentValue = (Float) animation.getAnimatedValue();
            mElephant1.setRotationY(360 * currentValue);
            mElephant2.setRotationY(360 * currentValue);
        }
    };
}
