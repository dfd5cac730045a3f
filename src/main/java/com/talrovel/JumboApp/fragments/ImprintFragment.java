/*
 * Builds the contact screen. It fills in the app and OS versions, shows the loyalty card number
 * only for a logged-in user, and wires phone, email and website taps to external apps. The version
 * strings and card number collected along the way are reused in the support email body, so the
 * order matters: the body is built only after all three are set.
 */
package com.talrovel.JumboApp.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.ga.TrackApp;
import com.talrovel.JumboApp.listeners.EmailClickListener;
import com.talrovel.JumboApp.listeners.Origin;
import com.talrovel.JumboApp.listeners.PhoneClickListener;
import com.talrovel.JumboApp.models.ApplicationData;
import com.talrovel.JumboApp.widget.BarCodeView;

public class ImprintFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackApp.getInstance().trackScreenView("more/contact");
        final View rootView = inflater.inflate(R.layout.fragment_imprint, container, false);
        TextView appVersionTextView, osVersionTextView, inputEmail, inputPhone, loyaltyTextView;
        Context context = getActivity().getApplicationContext();
        PackageManager manager = context.getPackageManager();

        String strOSVersion = "";
        // app version
        String strAppVersion = "";
        // If the package lookup fails or versionName is empty, strAppVersion stays empty and the
        // mail body gets the header followed directly by a newline.
        try {
            String versionName = manager.getPackageInfo(
                    context.getPackageName(), 0).versionName;
            if (!TextUtils.isEmpty(versionName)) {
                appVersionTextView = (TextView) rootView.findViewById(R.id.app_version_txt);
                // The assignment inside the call both stores the formatted text for the mail body
                // and displays it.
                appVersionTextView.setText(
                        strAppVersion = String.format(getString(R.string.imprint_app_version),
                                versionName)
                );
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // OS version
        osVersionTextView = (TextView) rootView.findViewById(R.id.os_version_txt);
        osVersionTextView.setText(
                strOSVersion = String.format(getString(R.string.imprint_os_version),
                        Build.VERSION.RELEASE)
        );

        LinearLayout loyaltyLayout = (LinearLayout) rootView.findViewById(
                R.id.idImprintLoyaltyContainer);
        String strJumboCardNumber = "";
        // Logged-out users see no card row, and the mail's card field is then formatted with an
        // empty string.
        if (ApplicationData.getInstance().isUserLoggedIn()) {
            loyaltyTextView = (TextView) rootView.findViewById(R.id.loyalty_card_txt);
            strJumboCardNumber = BarCodeView.expandText(ApplicationData.getInstance()
                    .getUserCache().getCurrentUser().loyalty_number);
            loyaltyTextView.setText(strJumboCardNumber);
            loyaltyLayout.setVisibility(View.VISIBLE);
        } else {
            loyaltyLayout.setVisibility(View.GONE);
        }

        // Phone
        inputPhone = (TextView) rootView.findViewById(R.id.input_phone);
        // The number dialled is whatever the layout text holds, read once here.
        inputPhone.setOnClickListener(
                new PhoneClickListener(inputPhone.getText().toString(), Origin.OSupport));

        // Mail
        String mailBody;
        // The body is built from the header with the app line, then "Android " plus the formatted
        // OS line, then the card line, each ending in a newline, with two newlines at the end.
        mailBody = getString(R.string.imprint_mail_header) + strAppVersion + "\n"
                + "Android " + strOSVersion + "\n"
                + String.format(getString(R.string.imprint_mail_jumbo_code), strJumboCardNumber)
                + "\n\n";
        inputEmail = (TextView) rootView.findViewById(R.id.input_email);
        // The recipient address is likewise taken from the layout text of this view.
        inputEmail.setOnClickListener(new EmailClickListener(
                new String[]{inputEmail.getText().toString()},
                getString(R.string.imprint_mail_subject), mailBody));

        // credits link
        TextView ycTextView = (TextView) rootView.findViewById(R.id.yc_txt);
        ycTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Website
        TextView jumboSiteView;
        jumboSiteView = (TextView) rootView.findViewById(R.id.idJumboSite);
        final String jumboSiteUrl = jumboSiteView.getText().toString();
        String htmlText = "<u>" + jumboSiteView.getText() + "</u>";
        Spanned text = Html.fromHtml(htmlText);
        jumboSiteView.setText(text);
        jumboSiteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is looked up at click time, and the click is tracked before the
                // intent is sent.
                final Context context = getActivity();
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                TrackApp.getInstance().trackEvent("Contact", "OpenWebsite", "Shop");
                intent.setData(Uri.parse("http://" + jumboSiteUrl));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        return rootView;
    }
}
