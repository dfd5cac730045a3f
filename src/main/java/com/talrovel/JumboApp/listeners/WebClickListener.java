package com.talrovel.JumboApp.listeners;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.talrovel.JumboApp.ga.TrackApp;
import com.talrovel.JumboApp.ga.TrackConstants;
import com.yc.utils.common.StringUtil;
import com.yc.utils.common.Util;

/**
 * Opens its URL in the browser. Made once and given the URL later, as the discount banner does
 * when its ad arrives.
 */
public class WebClickListener implements View.OnClickListener {
    private static final String TAG = Util.calculateTag(WebClickListener.class);

    private String mUrl;

    public void setUrl(String url) {
        mUrl = url;
    }

    @Override
    public void onClick(View view) {
        // Before an ad has given a URL there is nothing to open.
        if (StringUtil.isEmpty(mUrl)) {
            return;
        }
        TrackApp.getInstance().trackEvent(TrackConstants.KDISCOUNT, TrackConstants.AOPEN, TrackConstants.LBANNER);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Util.loge(TAG, e.getMessage(), e);
        }
    }
}
