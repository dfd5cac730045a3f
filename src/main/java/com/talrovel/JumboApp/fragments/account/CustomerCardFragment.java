/*
 * Shows the loyalty card of the cached current user: a barcode built from loyalty_number and the
 * user's first and last name joined by a space.
 */
package com.talrovel.JumboApp.fragments.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.fragments.BaseFragment;
import com.talrovel.JumboApp.models.ApplicationData;
import com.talrovel.JumboApp.models.account.User;
import com.talrovel.JumboApp.widget.BarCodeView;

public class CustomerCardFragment extends BaseFragment
{
    private static final String TAG = "CustomerCardFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_customer_card, container, false);
        User user = ApplicationData.getInstance().getUserCache().getCurrentUser();
        // With no cached user the layout is returned as inflated, and the barcode and name stay
        // unset.
        if (user != null)
        {
            BarCodeView barCodeView = (BarCodeView) v.findViewById(R.id.barcode);
            barCodeView.setData(user.loyalty_number);
            ((TextView) v.findViewById(R.id.txt_name)).setText(user.first_name + " " + user.last_name);
        }
        return v;
    }
}
