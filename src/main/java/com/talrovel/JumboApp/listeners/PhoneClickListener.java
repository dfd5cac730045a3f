package com.talrovel.JumboApp.listeners;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.talrovel.JumboApp.ga.TrackApp;
import com.talrovel.JumboApp.ga.TrackConstants;
import com.yc.utils.common.Util;

/**
 * Opens the dialer with the number; the user still has to start the call.
 */
public class PhoneClickListener implements View.OnClickListener {
    private static final String TAG = Util.calculateTag(PhoneClickListener.class);

    private final String mPhone;
    private final Origin mOrigin;
    private final String mLabel;

    /**
     * The support number is tracked with the label "Support".
     */
    public PhoneClickListener(String phone, Origin origin) {
        this(phone, origin, TrackConstants.LSUPPORT);
    }

    /**
     * label names the number in tracking, e.g. the store's name.
     */
    public PhoneClickListener(String phone, Origin origin, String label) {
        mPhone = phone;
        mOrigin = origin;
        mLabel = label;
    }

    @Override
    public void onClick(View view) {
        TrackApp.getInstance().trackEvent(mOrigin.getCategory(), TrackConstants.APHONECALL, mLabel);
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", mPhone, null));
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A device without a dialer (a tablet) just does nothing.
            Util.loge(TAG, e.getMessage(), e);
        }
    }
}
