/*
 * Resends the confirmation email to the address held in StaticMail.mail. That address is prefilled
 * into a disabled field, so the user cannot edit it. Submitting validates the address and sends a
 * POST to "users/confirmation" with a user JSON that carries only the email. Once onComplete runs,
 * the activity finishes whatever the outcome. A failed request reported through onError goes to
 * ErrorProcessor and leaves the activity open.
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

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.activities.BaseActivity;
import com.talrovel.JumboApp.fragments.BaseFragment;
import com.talrovel.JumboApp.helper.ApiaryJSONHelper;
import com.talrovel.JumboApp.helper.ErrorProcessor;
import com.talrovel.JumboApp.helper.StaticMail;
import com.talrovel.JumboApp.httpclient.AppConnection;
import com.talrovel.JumboApp.httpclient.AsyncCallback;
import com.talrovel.JumboApp.httpclient.HttpResponse;
import com.talrovel.JumboApp.httpclient.ParameterMap;
import com.talrovel.JumboApp.httpclient.RequestMethod;
import com.talrovel.JumboApp.httpclient.UrlBuilder;
import com.talrovel.JumboApp.models.ApplicationData;
import com.talrovel.JumboApp.models.account.User;
import com.yc.utils.common.EmailValidator;
import com.yc.utils.common.Util;
import com.yc.utils.common.WidgetUtil;

import java.net.HttpURLConnection;

public class ConfirmationEmailFragment extends BaseFragment
{
    public static final String TAG = "ConfirmationEmailFragment";
    private EditText mEmail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_confirmation_email, container, false);

        mEmail = (EditText) v.findViewById(R.id.input_email);
        // When StaticMail.mail is null the field stays empty. Because it is disabled it cannot be
        // filled, so every submit fails validation and shows the missing-field toast.
        if (StaticMail.mail != null)
        {
            mEmail.setText(StaticMail.mail);
        }
        mEmail.setEnabled(false);
        mEmail.setOnEditorActionListener(mTextActionListener);
        v.findViewById(R.id.btn_submit).setOnClickListener(mResendConfirmationEmailListener);
        return v;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        getActivity().setTitle(R.string.confirmation_title);
    }

    private TextView.OnEditorActionListener mTextActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                submit();
            }
            return false;
        }
    };

    private View.OnClickListener mResendConfirmationEmailListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            submit();
        }
    };

    private void submit()
    {
        if (isFormValid())
        {
            WidgetUtil.hideVirtualKeyboard(getActivity(), mEmail);
            sendData();
        }
        else
        {
            // Uses the application context, so the toast still shows if the activity is finishing.
            Toast.makeText(ApplicationData.getApplicationContext(), R.string.missing_field, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isFormValid()
    {
        return EmailValidator.getInstance().isValid(mEmail.getText().toString());
    }

    private void sendData()
    {
        String url = UrlBuilder.url("users/confirmation");
        ParameterMap headers = ApiaryJSONHelper.createHeaders((BaseActivity) getActivity());
        // A fresh User with only email set is enough for makeUserJSON. The second argument is
        // passed as null.
        User user = new User();
        user.email = mEmail.getText().toString();
        byte[] body = ApiaryJSONHelper.makeUserJSON(user, null, getActivity()).toString().getBytes();
        new AppConnection(getActivity(), url, headers, body, mAsyncCallbackConfirmation, RequestMethod.POST, "");
    }

    private AsyncCallback mAsyncCallbackConfirmation = new AsyncCallback()
    {
        @Override
        public void onComplete(HttpResponse httpResponse)
        {
            if (httpResponse != null)
            {
                // Any status of 400 or above is passed to ErrorProcessor. Lower statuses show the
                // success toast. The body is logged in both cases.
                if (httpResponse.getStatus() >= HttpURLConnection.HTTP_BAD_REQUEST)
                {
                    // error
                    ErrorProcessor.handleError(httpResponse, getActivity());
                }
                else
                {
                    Toast.makeText(ApplicationData.getApplicationContext(), R.string.confirmation_email_successfull,
                                   Toast.LENGTH_LONG).show();
                }
                Util.log(false, TAG, "confirmation " + httpResponse.getBodyAsString());
            }
            else
            {
                Util.log(false, TAG, "login response is null");
            }
            // The activity finishes after success, after an error status and after a null response
            // alike, provided the fragment is still attached.
            if (getActivity() != null)
            {
                getActivity().finish();
            }
        }

        // Exceptions reach ErrorProcessor with no response object. Unlike onComplete, this path
        // does not finish the activity.
        @Override
        public void onError(Exception e)
        {
            super.onError(e);
            ErrorProcessor.handleError(null, getActivity());
        }
    };
}
