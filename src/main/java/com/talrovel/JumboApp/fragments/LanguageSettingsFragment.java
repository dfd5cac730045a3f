/*
 * Lets the user pick the app language. A spinner lists each LanguageType by its native name and
 * preselects the stored app language, or the device language when none is stored. On a new choice
 * it saves the shortcut under LANGUAGE_KEY and refreshes the activity's language, this screen's
 * texts and the navigation. The spinner adapter and the listener share mLanguageItems, so a
 * position means the same language in both.
 */
package com.talrovel.JumboApp.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.activities.BaseActivity;
import com.talrovel.JumboApp.activities.MainActivity;
import com.talrovel.JumboApp.adapters.CustomSpinnerAdapter;
import com.talrovel.JumboApp.ga.TrackApp;
import com.talrovel.JumboApp.language.LanguageHelper;
import com.talrovel.JumboApp.language.LanguageType;
import com.yc.utils.common.SharedPrefsUtil;
import com.yc.utils.common.Util;

import java.util.ArrayList;
import java.util.List;

public class LanguageSettingsFragment extends BaseFragment {
    private final boolean DEBUG = false;
    private final String TAG = Util.calculateTag(LanguageSettingsFragment.class);

    private TextView mText;
    private BaseActivity mActivity;
    private List<String> mLanguageItems = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackApp.getInstance().trackScreenView("more/language");
        View view = inflater.inflate(R.layout.fragment_language_settings, container, false);

        Spinner spinner = (Spinner) view.findViewById(R.id.idSettingsLanguageSpinner);
        // A new drawable is made from the background's constant state, so the blue tint is set on
        // this instance only. setBackground exists from Jelly Bean on, and older releases use
        // setBackgroundDrawable.
        Drawable spinnerBackground = spinner.getBackground().getConstantState().newDrawable();
        spinnerBackground.setColorFilter(getResources().getColor(R.color.jumbo_blue), PorterDuff.Mode.SRC_ATOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            spinner.setBackground(spinnerBackground);
        else
            spinner.setBackgroundDrawable(spinnerBackground);

        mText = (TextView) view.findViewById(R.id.idSettingsText);

        mLanguageItems = buildLanguageList();
        // The host must be a BaseActivity, and a MainActivity for the navigation refresh.
        // Otherwise the casts throw ClassCastException.
        mActivity = (BaseActivity) getActivity();

        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(mActivity, mLanguageItems, R.layout.item_spinner_row);
        spinner.setAdapter(adapter);

        // Set Spinner shown according to application language
        String appLang = SharedPrefsUtil.getString(mActivity, "LANGUAGE_KEY", "");
        String deviceLang = LanguageHelper.getDeviceLanguage().getShortcut();
        // An empty stored value means no choice has been made yet, so the device language decides
        // the preselected row.
        spinner.setSelection(LanguageHelper.getPositionByShortcut(appLang.equals("") ? deviceLang : appLang));

        // The listener is attached after setSelection, and any selection event it receives is
        // still filtered by the comparison with the stored shortcut.
        spinner.setOnItemSelectedListener(mOnItemSelectedListener);
        Util.log(DEBUG, TAG, "Language settings spinner made");

        return view;
    }

    private List<String> buildLanguageList() {
        List<String> result = new ArrayList<>();
        // The list follows the enum's declaration order, which fixes the spinner position of each
        // language.
        for (LanguageType language : LanguageType.values()) {
            result.add(language.getNativeText());
        }
        return result;
    }

    // Listen for changes in dropdown menu
    private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, int position, long id) {
            String selectedLog = mLanguageItems.get(position) + " language selected";
            // When the stored value is empty, every selection differs from it and is therefore
            // saved, even one that matches the device language.
            String currLang = SharedPrefsUtil.getString(mActivity, "LANGUAGE_KEY", "");
            String shortcutToBeSet = LanguageHelper.getShortcutByName(mLanguageItems.get(position));
            String shortcutToBeSaved = LanguageHelper.getShortcutByName(mLanguageItems.get(position));

            // Only update preferences and UI if a different language has been selected
            if (!currLang.equals(shortcutToBeSet)) {
                Util.log(DEBUG, TAG, selectedLog);
                TrackApp.getInstance().trackEvent("Language", "Change", mLanguageItems.get(position));
                // Saving comes first, so setupAppLanguage runs with the new value already stored.
                // updateUI then reloads the description and title strings from resources.
                SharedPrefsUtil.setString(mActivity, "LANGUAGE_KEY", shortcutToBeSaved);

                mActivity.setupAppLanguage();
                updateUI();
                ((MainActivity) mActivity).setUpNavigation();
            }
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {/* not used */}
    };

    private void updateUI() {
        mText.setText(R.string.language_settings_description);
        setActionBarTitle();
    }

    private void setActionBarTitle() {
        getActivity().setTitle(getString(R.string.language_settings_title));
    }
}
