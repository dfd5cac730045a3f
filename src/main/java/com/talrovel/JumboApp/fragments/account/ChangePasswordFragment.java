/*
 * Collects the old password, a new password and a repeat of it, then sends a PATCH to
 * "users/password/change". On success it stores the X-Auth-Token returned in the response headers,
 * shows a toast, and finishes the activity with RESULT_OK and the action "password_changed". The
 * old-password field checks the length when Next is pressed. The Done action on the repeat field
 * and the submit button both call changePassword, which checks only that the new and repeated
 * passwords match before sendData runs.
 */
package com.talrovel.JumboApp.fragments.account;

import android.app.Activity;
import android.content.Intent;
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
import com.talrovel.JumboApp.models.ApplicationData;
import com.talrovel.JumboApp.models.account.User;
import com.yc.utils.common.ArrayUtil;
import com.yc.utils.common.StringUtil;
import com.yc.utils.common.Util;
import com.yc.utils.common.WidgetUtil;

import java.net.HttpURLConnection;
import java.util.List;

public class ChangePasswordFragment extends Fragment
{
    public static final String TAG = "ChangePasswordFragment";

    private EditText mOldPassword;
    private EditText mNewPassword;
    private EditText mRepeatPassword;
    private String mFormData;
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        user = ApplicationData.getInstance().getUserCache().getCurrentUser();
    }

    private TextView.OnEditorActionListener mOldPassInputListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // Only the Next action is checked here. Every other action falls through to return
            // false.
            if (actionId == EditorInfo.IME_ACTION_NEXT)
            {
                // Pressing Next with an old password under 8 characters shows the missing-fields
                // toast and stays on the field. 7 characters fail and 8 move on. Submitting does
                // not repeat this length check.
                if (mOldPassword.getText().toString().length() < 8)
                {
                    Toast.makeText(getActivity(), R.string.missing_fields, Toast.LENGTH_SHORT).show();
                    return true;
                }
                else
                {
                    return false;
                }
            }
            return false;
        }
    };
    private TextView.OnEditorActionListener mTextActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                changePassword();
            }
            // Returning false leaves Done unconsumed, so the editor's default handling still runs
            // after changePassword.
            return false;
        }
    };
    private View.OnClickListener mSubmitListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            changePassword();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        TrackApp.getInstance().trackScreenView("more/account/changepassword");
        View v = inflater.inflate(R.layout.fragment_change_password, container, false);
        mOldPassword = (EditText) v.findViewById(R.id.input_old_password);
        mNewPassword = (EditText) v.findViewById(R.id.input_new_password);
        // Each field gets different handling: the old-password field gets the length check on
        // Next, the repeat field submits on Done, and the new-password field has no listener.
        mOldPassword.setOnEditorActionListener(mOldPassInputListener);
        mRepeatPassword = (EditText) v.findViewById(R.id.input_repeat_password);
        mRepeatPassword.setOnEditorActionListener(mTextActionListener);
        v.findViewById(R.id.btn_submit).setOnClickListener(mSubmitListener);
        return v;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        mNewPassword = null;
        // Both editor listeners are detached before their fields are nulled, so the views no
        // longer hold listeners that reach back into this fragment.
        mRepeatPassword.setOnEditorActionListener(null);
        mRepeatPassword = null;
        mOldPassword.setOnEditorActionListener(null);
        mOldPassword = null;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        getActivity().setTitle(R.string.change_password_title);
    }

    /**
     * Requires a non-empty new password equal to the repeat. "abc" with "abc" passes, "" with ""
     * fails the emptiness check, and "abc" with "abd" fails the comparison. The old password is
     * not checked here.
     */
    private boolean isFormValid()
    {
        String password = mNewPassword.getText().toString();
        String repeatPassword = mRepeatPassword.getText().toString();

        return !StringUtil.isEmpty(password) && password.equals(repeatPassword);
    }

    private void changePassword()
    {
        Util.log(false, TAG, "save data");
        if (isFormValid())
        {
            // The keyboard is hidden only when the form is valid, so an invalid entry can be
            // corrected straight after the toast.
            WidgetUtil.hideVirtualKeyboard(getActivity(), mRepeatPassword);
            sendData();
        }
        else
        {
            Toast.makeText(getActivity(), R.string.missing_fields, Toast.LENGTH_SHORT).show();
        }
    }

    private void sendData()
    {
        String url = UrlBuilder.url("users/password/change");
        ParameterMap headers = ApiaryJSONHelper.createHeaders((BaseActivity) getActivity());
        mFormData = mNewPassword.getText().toString();
        // The body carries both the old and the new password, built by the helper and encoded in
        // the platform default charset.
        byte[] body = ApiaryJSONHelper.makeChangePasswordObject(mOldPassword.getText().toString(), mFormData,
                                                                getActivity()).toString().getBytes();
        new AppConnection(getActivity(), url, headers, body, mAsyncCallbackChangePassword, RequestMethod.PATCH, "");
    }

    private AsyncCallback mAsyncCallbackChangePassword = new AsyncCallback()
    {
        @Override
        public void onComplete(HttpResponse httpResponse)
        {
            if (httpResponse != null)
            {
                // Any status of 400 or above is handed to ErrorProcessor and tracked as an error.
                if (httpResponse.getStatus() >= HttpURLConnection.HTTP_BAD_REQUEST)
                {
                    // error
                    ErrorProcessor.handleError(httpResponse, getActivity());
                    TrackApp.getInstance().trackEvent("ChangePassword", "Change", "Error");
                }
                else
                {
                    // Success also needs an X-Auth-Token header with at least one value. Only the
                    // first value is stored. If the header is missing or empty, nothing happens:
                    // no token, no tracking, no toast, and the activity stays open.
                    if (httpResponse.getHeaders().containsKey("X-Auth-Token"))
                    {
                        List<String> values = httpResponse.getHeaders().get("X-Auth-Token");

                        if (!ArrayUtil.isEmpty(values))
                        {
                            String token = values.get(0);
                            ApplicationData.getInstance().setXAuthToken(token);
                            TrackApp.getInstance().trackEvent("ChangePassword", "Change", "Success");
                            Util.log(false, TAG, "onComplete success " + httpResponse.getBodyAsString());
                            // The fragment may be detached by the time the reply arrives. The
                            // toast and finish are skipped then, but the token has already been
                            // saved.
                            if (getActivity() != null)
                            {
                                Toast.makeText(getActivity(), R.string.change_password_success,
                                               Toast.LENGTH_SHORT).show();
                                // The result intent has RESULT_OK and the "password_changed"
                                // action, so the calling activity can tell that the password
                                // changed.
                                Intent intent = new Intent();
                                intent.setAction("password_changed");
                                getActivity().setResult(Activity.RESULT_OK, intent);
                                getActivity().finish();
                            }
                        }
                    }
                }
            }
            else
            {
                // A null response is only logged, and the screen stays open.
                Util.log(false, TAG, "change password response is null");
            }
        }
    };
}
