/*
 * Shows a single coupon passed in the intent: its first resource's text and terms, a discount
 * shown as a percent or an amount, a barcode of the coupon code with its readable text, and a
 * reformatted valid-to date. Two elephant views spin around their Y axis without end. The animator
 * starts in onCreate and is cancelled in onDestroy.
 */
package com.talrovel.JumboApp.activities;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.models.bonus.Coupon;
import com.talrovel.JumboApp.models.bonus.CouponDetail;
import com.talrovel.JumboApp.widget.BarCodeView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VoucherActivity extends BaseActivity {

    private static final String TAG = "VoucherActivity";
    public static final String KEY_COUPON = "key_coupon";

    private static final int ANIMATION_DURATION = 3000;

    private Coupon mCoupon;

    private TextView mBarcodeText;

    private TextView mBonTitle;
    private TextView mBonHeader;
    private TextView mBonFooter;
    /**
     * Both formats use the default locale, so the month name in the validity label follows the
     * device language.
     */
    private SimpleDateFormat mCouponFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat mValidLabelFormat = new SimpleDateFormat("d. MMMM yyyy.");

    private View mElephant1;
    private View mElephant2;
    private ValueAnimator mElephantAnimator;

    private ValueAnimator.AnimatorUpdateListener mAnimationListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The linear animator takes this value from 0 to 1 over 3000 ms, and times 360 it
            // becomes degrees. For example, 750 ms gives 0.25, which gives 90°. Each repeat jumps
            // from 360 back to 0, which looks the same, so the spin appears seamless.
            float fraction = (float) animation.getAnimatedValue();
            mElephant1.setRotationY(fraction * 360);
            mElephant2.setRotationY(fraction * 360);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voucher_detail);
        setTitle(R.string.voucher_punchcard_title);

        mCoupon = (Coupon) getIntent().getSerializableExtra(KEY_COUPON);

        mBarcodeText = (TextView) findViewById(R.id.idBarcodeText);
        mBonTitle = (TextView) findViewById(R.id.idVoucherBonTitle);
        mBonTitle.setText(R.string.voucher_punchcard_bon_title);
        mBonHeader = (TextView) findViewById(R.id.idVoucherTitle);
        mBonFooter = (TextView) findViewById(R.id.idVoucherFooter);
        // Only the first resource entry feeds the header and footer.
        CouponDetail detail = mCoupon.resources.get(0);
        if (detail != null) {
            mBonHeader.setText(detail.text);
            mBonHeader.setGravity(Gravity.CENTER);
            mBonFooter.setText(detail.terms);
        }

        TextView voucherValue = (TextView)findViewById(R.id.idDiscountValue);
        // Any value_type other than "percentage", null included since the literal is on the left,
        // is shown as an amount; the int cast cuts off decimals, so 12.9 shows as 12.
        if ("percentage".equals(mCoupon.value_type)) {
            voucherValue.setText(String.format(getString(R.string.voucher_dash_coupon_percent), (int)mCoupon.percentage));
        } else {
            voucherValue.setText(String.format(getString(R.string.voucher_dash_coupon_amount), (int)mCoupon.amount));
        }
        voucherValue.setTextSize(72);

        BarCodeView barcodeView = (BarCodeView) findViewById(R.id.barcode);
        barcodeView.setData(mCoupon.coupon_code, false);
        // The label text comes from the barcode view, so it matches what the view draws.
        mBarcodeText.setText(barcodeView.getBarcodeText());

        // If valid_to doesn't parse, the stack trace is printed and the valid-to label keeps its
        // layout text.
        try {
            Date date = mCouponFormat.parse(mCoupon.valid_to);
            String validPattern = getString(R.string.voucher_coupon_validation);
            String validString = mValidLabelFormat.format(date);
            TextView validTo = (TextView)findViewById(R.id.idValidToLabel);
            validTo.setText(String.format(validPattern, validString));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        mElephant1 = findViewById(R.id.elephant1);
        mElephant2 = findViewById(R.id.elephant2);

        // INFINITE repeats mean the animator never ends by itself, so onDestroy must cancel it.
        mElephantAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        mElephantAnimator.setDuration(ANIMATION_DURATION);
        mElephantAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mElephantAnimator.setInterpolator(new LinearInterpolator());
        mElephantAnimator.addUpdateListener(mAnimationListener);
        mElephantAnimator.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling and removing the listener stops updates that would keep rotating views of a
        // destroyed activity.
        mElephantAnimator.cancel();
        mElephantAnimator.removeAllUpdateListeners();
    }
}
