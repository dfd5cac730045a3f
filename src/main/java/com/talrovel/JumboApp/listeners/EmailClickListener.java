package com.talrovel.JumboApp.listeners;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.talrovel.JumboApp.ga.TrackApp;
import com.talrovel.JumboApp.ga.TrackConstants;
import com.yc.utils.common.Util;

/**
 * Opens a mail app with recipients, subject and body filled in, for the support contact.
 */
public class EmailClickListener implements View.OnClickListener {
    private static final String TAG = Util.calculateTag(EmailClickListener.class);

    private final String[] mRecipients;
    private final String mSubject;
    private final String mBody;

    public EmailClickListener(String[] recipients, String subject, String body) {
        mRecipients = recipients;
        mSubject = subject;
        mBody = body;
    }

    @Override
    public void onClick(View view) {
        TrackApp.getInstance().trackEvent(TrackConstants.KCONTACT, TrackConstants.AOPENMAIL, TrackConstants.LSUPPORT);
        // "mailto:" limits the choice to mail apps; the extras fill in the message.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, mRecipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
        intent.putExtra(Intent.EXTRA_TEXT, mBody);
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Util.loge(TAG, e.getMessage(), e);
        }
    }
}
