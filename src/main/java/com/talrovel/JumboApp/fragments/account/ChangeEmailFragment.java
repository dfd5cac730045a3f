/*
 * Lets the user submit a new email address. The current address, taken from the "old_mail"
 * argument, is prefilled. Both the keyboard Done action and the submit button go through
 * changeEmail, which validates the new address before sendData issues a PATCH to "users". The
 * response callback sends error statuses to ErrorProcessor and opens a confirmation dialog on
 * success, and it tracks the outcome in both cases.
 */
package com.talrovel.JumboApp.fragments.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.activities.BaseActivity;
import com.talrovel.JumboApp.ga.TrackApp;
import com.talrovel.JumboApp.helper.ApiaryJSONHelper;
import com.talrovel.JumboApp.helper.ErrorProcessor;
import com.talrovel.JumboApp.httpclient.AppConnection;
import com.talrovel.JumboApp.httpclient.AsyncCallback;
import com.talrovel.JumboApp.httpclient.HttpResponse;
import com.talrovel.JumboApp.httpclient.ParameterMap;
import com.talrovel.JumboApp.httpclient.RequestMethod;
import com.talrovel.JumboApp.httpclient.UrlBuilder;
import com.yc.utils.common.EmailValidator;
import com.yc.utils.common.Util;
import com.yc.utils.common.WidgetUtil;

import java.net.HttpURLConnection;

public class ChangeEmailFragment extends Fragment
{
    public static final String TAG = "ChangeEmailFragment";

    private EditText mNewEmail;
    private EditText mOldEmail;
    private String mOldMailContent = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        TrackApp.getInstance().trackScreenView("more/account/changemail");
        View v = inflater.inflate(R.layout.fragment_change_email, container, false);

        mNewEmail = (EditText) v.findViewById(R.id.input_new_email);
        mOldEmail = (EditText) v.findViewById(R.id.input_old_email);

        Bundle args = getArguments();
        if (args != null && args.containsKey("old_mail"))
        {
            mOldMailContent = args.getString("old_mail");
        }

        // The old address is only displayed when it is non-empty. This class never reads the
        // old-email field again, and it is not sent.
        if (!mOldMailContent.equals(""))
        {
            mOldEmail.setText(mOldMailContent);
        }

        // Pressing Done on the new-email field submits, just like the button.
        mNewEmail.setOnEditorActionListener(mTextActionListener);
        v.findViewById(R.id.btn_submit).setOnClickListener(mSubmitListener);
        return v;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The editor listener is removed before the reference is dropped, so the view no longer
        // holds the anonymous listener that calls back into this fragment.
        mNewEmail.setOnEditorActionListener(null);
        mNewEmail = null;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        getActivity().setTitle(R.string.change_email_title);
    }

    private boolean isFormValid()
    {
        // Only the new address is checked, with the shared EmailValidator. It is never compared
        // with the old address.
        return EmailValidator.getInstance().isValid(mNewEmail.getText().toString());
    }

    private TextView.OnEditorActionListener mTextActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                changeEmail();
            }
            // Returning false leaves the Done action unconsumed, so the editor's default handling
            // still runs after changeEmail.
            return false;
        }
    };

    private void changeEmail()
    {
        Util.log(false, TAG, "send data");
        if (isFormValid())
        {
            // The keyboard is hidden only for valid input, so after the toast the user can correct
            // the address at once.
            WidgetUtil.hideVirtualKeyboard(getActivity(), mNewEmail);
            sendData();
        }
        else
        {
            Toast.makeText(getActivity(), R.string.missing_fields, Toast.LENGTH_SHORT).show();
        }
    }

    private View.OnClickListener mSubmitListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            changeEmail();
        }
    };

    private void sendData()
    {
        String url = UrlBuilder.url("users");
        ParameterMap headers = ApiaryJSONHelper.createHeaders((BaseActivity) getActivity());
        // The helper builds the JSON body from the new address. It is turned into a string and
        // then into bytes in the platform default charset.
        byte[] body = ApiaryJSONHelper.makeChangeEmailObject(mNewEmail.getText().toString(), getActivity()).toString()
                                      .getBytes();
        // No reference to the connection is kept. The reply arrives in mAsyncCallbackChangeEmail.
        new AppConnection(getActivity(), url, headers, body, mAsyncCallbackChangeEmail, RequestMethod.PATCH, "");
    }

    private AsyncCallback mAsyncCallbackChangeEmail = new AsyncCallback()
    {
        @Override
        public void onComplete(HttpResponse httpResponse)
        {
            // A null response is ignored with no message or tracking event.
            if (httpResponse != null)
            {
                // Any status of 400 or above, for example 409, counts as an error. Lower statuses
                // count as success.
                if (httpResponse.getStatus() >= HttpURLConnection.HTTP_BAD_REQUEST)
                {
                    // error
                    ErrorProcessor.handleError(httpResponse, getActivity());
                    TrackApp.getInstance().trackEvent("ChangeMail", "Change", "Error");
                }
                else
                {
                    Util.log(false, TAG, "onComplete success " + httpResponse.getBodyAsString());
                    TrackApp.getInstance().trackEvent("ChangeMail", "Change", "Success");
                    onEmailChanged();
                }
            }
        }
    };

    private void onEmailChanged()
    {
        // Only shows the confirmation dialog.
        showConfirmationDialog();
    }

    private void showConfirmationDialog()
    {
        if (getActivity() != null)
        {
            // Reuses the registration confirmation dialog and passes this fragment's TAG as the
            // form type to mark the change-email flow.
            RegistrationFragment.RegistrationConfirmationDialog dialog = new RegistrationFragment.RegistrationConfirmationDialog();
            dialog.setFormType(TAG);
            dialog.show(getActivity().getSupportFragmentManager(), TAG);
        }
    }
}
