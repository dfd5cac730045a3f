/*
 * Shared base for the app's section fragments. A section number arrives through the arguments
 * bundle or setArgFragmentNumber, is shown in a placeholder text view, and is reported to
 * MainActivity once the host activity exists. Lifecycle order matters here: onCreate reads the
 * number, onCreateView displays it, and onActivityCreated passes it on.
 */
package com.talrovel.JumboApp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.activities.MainActivity;
import com.yc.utils.common.Util;

public class BaseFragment extends Fragment {
    public final static String TAG = Util.calculateTag(BaseFragment.class);
    public static final String ARG_FRAGMENT_NUMBER = "fragment_number";

    /**
     * -1 means no section, and onActivityCreated skips the report for any negative value.
     */
    protected int mFragmentNumber = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // This overrides a value set earlier through setArgFragmentNumber, and a bundle
            // without the key yields 0.
            mFragmentNumber = getArguments().getInt(ARG_FRAGMENT_NUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_base, container, false);
        if (rootView != null) {
            TextView dummyTextView = (TextView) rootView.findViewById(R.id.idSampleText);
            dummyTextView.setText(String.valueOf(mFragmentNumber));
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mFragmentNumber >= 0 && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onSectionAttached(
                    mFragmentNumber);
        }
    }

    public void setArgFragmentNumber(int number) {
        mFragmentNumber = number;
    }
}
