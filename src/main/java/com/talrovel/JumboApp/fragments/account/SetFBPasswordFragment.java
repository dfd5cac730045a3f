/*
 * Lets the current user set a new password. The two fields must match and must not be empty; then
 * the new password is sent as a PATCH to the password-change endpoint. Both the submit button and
 * the keyboard's Done action on the repeat field go through changePassword, which checks the form
 * before sending. A response of 400 or more goes to ErrorProcessor. A lower status that carries an
 * X-Auth-Token header stores the first token, shows a success toast and finishes the activity with
 * RESULT_OK.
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

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.List;

public class SetFBPasswordFragment extends Fragment {

	public static final String TAG = "SetFBPasswordFragment";
	
	private EditText mNewPassword;
	private EditText mRepeatPassword;
	
	private User user;

	/**
	 * Set inside sendData to the password text that is sent in the request.
	 */
	private String mFormData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// read the current user
		user = ApplicationData.getInstance().getUserCache().getCurrentUser();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.fragment_fb_set_password, container, false);
		mNewPassword = (EditText) layout.findViewById(R.id.input_new_password);
		mRepeatPassword = (EditText) layout.findViewById(R.id.input_repeat_password);
		mRepeatPassword.setOnEditorActionListener(mTextActionListener);

		// set submit button listener
		View submit = layout.findViewById(R.id.btn_submit);
		submit.setOnClickListener(mSubmitListener);

		return layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Views are released with the layout so the fragment keeps no reference to the old view
		// tree; the editor listener is removed before its field is cleared.
		mNewPassword = null;
		mRepeatPassword.setOnEditorActionListener(null);
		mRepeatPassword = null;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Set when the fragment attaches, so the title is in place before the view is built.
		getActivity().setTitle(R.string.fb_set_pwd_title);
	}

	private TextView.OnEditorActionListener mTextActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			if (actionId == EditorInfo.IME_ACTION_DONE)
				changePassword();

			// Returning false does not consume the action, so the keyboard's default handling of
			// Done still runs after the submit.
			return false;
		}
	};

	// on submit button clicked
	private View.OnClickListener mSubmitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			changePassword();
		}
	};

	private boolean isFormValid() {

		String newPassword = mNewPassword.getText().toString();
		String repeatPassword = mRepeatPassword.getText().toString();

		// Fails on an empty new password or on any difference between the fields. The comparison
		// is exact, so "abc" and "abc " do not match.
		return !StringUtil.isEmpty(newPassword) && newPassword.equals(repeatPassword);
	}

	private void changePassword() {
		Util.log(false, TAG, "save data");
		if (isFormValid()) {
			// hide vk
			WidgetUtil.hideVirtualKeyboard(getActivity(), mRepeatPassword);
			sendData();
		} else
			Toast.makeText(getActivity(), R.string.missing_fields, Toast.LENGTH_SHORT).show();
	}

	private void sendData() {
		String targetUrl = UrlBuilder.url("users/password/change");
		ParameterMap headers = ApiaryJSONHelper.createHeaders((BaseActivity) getActivity());
		JSONObject jsonObject = ApiaryJSONHelper.makeChangePasswordObject("", 
				mFormData = mNewPassword.getText().toString(), getActivity());
		// String.getBytes() uses the platform default charset, which on Android is UTF-8.
		byte[] byteRequestBody = jsonObject.toString().getBytes();
		// The server's reply is handed to mAsyncCallbackChangePassword.
		new AppConnection(getActivity(), targetUrl, headers, byteRequestBody, mAsyncCallbackChangePassword,
				RequestMethod.PATCH, "");
	}
	
	
	private AsyncCallback mAsyncCallbackChangePassword = new AsyncCallback() {

		@Override
		public void onComplete(HttpResponse response) {

			if (response != null) {

				// A status below 400 counts as success only when the X-Auth-Token header has at
				// least one value; otherwise nothing visible happens.
				if (response.getStatus() >= HttpURLConnection.HTTP_BAD_REQUEST)
					ErrorProcessor.handleError(response, getActivity());
				else if (response.getHeaders().containsKey("X-Auth-Token")) {
					List<String> tokens = response.getHeaders().get("X-Auth-Token");
					if (!ArrayUtil.isEmpty(tokens)) {

						// If the header has several values, only the first is kept.
						String token = tokens.get(0);
						// store the new auth token
						ApplicationData.getInstance().setXAuthToken(token);
						Util.log(false, TAG, "onComplete success " + response.getBodyAsString());

						
						// The token is already stored at this point, even if the activity is gone
						// when the reply arrives; only the toast and finish need the activity.
						if (getActivity() != null) {
							Toast.makeText(getActivity(), R.string.change_password_success, Toast.LENGTH_SHORT)
									.show();
							Intent intent = new Intent();
		                    intent.setAction("password_changed");
		                    // The caller gets RESULT_OK with an intent whose action is
		                    // "password_changed".
		                    getActivity().setResult(Activity.RESULT_OK, intent);
		                    getActivity().finish();
		                 } 
					}
				}
			} else
				Util.log(false, TAG, "change password response is null");
		}

	};

	
}
