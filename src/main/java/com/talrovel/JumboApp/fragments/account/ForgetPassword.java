/*
 * Collects an e-mail address, checks its format locally and posts it inside a user JSON body to
 * the "users/password" endpoint. A submit click runs resetPassword, which either shows a toast or
 * hides the keyboard and calls sendData. The server reply arrives in mAsyncCallbackForgetPassword:
 * a status of 400 or more goes to ErrorProcessor, and a lower status opens a confirmation dialog
 * whose OK button finishes the host activity. Each outcome is also sent as a "ResetPassword"
 * analytics event. An "old_mail" argument, when present, prefills the field.
 */
package com.talrovel.JumboApp.fragments.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.activities.BaseActivity;
import com.talrovel.JumboApp.fragments.common.AlertDialogFragment;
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
import com.yc.utils.common.EmailValidator;
import com.yc.utils.common.Util;
import com.yc.utils.common.WidgetUtil;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * A fragment which lets the user request a password reset. It shows the e-mail field and makes a server request.<br></br>
 * On success a confirmation dialog is shown which closes the activity.
 */
public class ForgetPassword extends Fragment{

	/**
	 * The login screen puts this value in the "key_form_type" extra to open this form.
	 */
	public static final String TAG = "ForgetPassword";

	private EditText mEmail;

	private View.OnClickListener mSubmitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			resetPassword();
		}
	};

	/**
	 * A status of 400 (HTTP_BAD_REQUEST) or more counts as failure: 422 goes to ErrorProcessor,
	 * while 200 or 204 shows the dialog. A null response is only logged. The dialog is shown only
	 * while an activity is still attached, since the reply can arrive after the user has left.
	 */
	private AsyncCallback mAsyncCallbackForgetPassword = new AsyncCallback() {
		@Override
		public void onComplete(final HttpResponse response) {
			if (response != null) {
				if (response.getStatus() >= HttpURLConnection.HTTP_BAD_REQUEST) {
					ErrorProcessor.handleError(response, getActivity());
					TrackApp.getInstance().trackEvent("ResetPassword", "Send", "Error");
				} else {
					Util.log(false, TAG, "success " + response.getBodyAsString());
					TrackApp.getInstance().trackEvent("ResetPassword", "Send", "Success");
					if(getActivity() != null){
						createConfirmationDialog().show(getActivity().getSupportFragmentManager(), AlertDialogFragment.TAG);
					}
				}
			} else {
				Util.log(false, TAG, "login response is null");
			}
		}

		@Override
		public void onError(final Exception exception) {
			super.onError(exception);
			// Records the same "Error" event as a failed status, so a network failure and a server
			// rejection look alike in analytics.
			TrackApp.getInstance().trackEvent("ResetPassword", "Send", "Error");
			Util.loge(TAG, exception.getMessage(), exception);
		}
	};

	/**
	 * The positive button closes the whole activity, which ends the reset flow. The dialog is
	 * built without a negative label, so onNegative has nothing to handle.
	 */
	private AlertDialogFragment.AlertDialogListener mAlertPositive = new AlertDialogFragment.AlertDialogListener() {

		@Override
		public void onPositive() {
			Util.log(false, TAG, "positive click");
			getActivity().finish();
		}

		@Override
		public void onNegative() {

		}
	};

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		TrackApp.getInstance().trackScreenView("login/resetpassword");
		View rootView = inflater.inflate(R.layout.fragment_forget_password, container, false);

		// The arguments may be absent, and the field then starts empty.
		Bundle intentData = getArguments();

		mEmail = (EditText) rootView.findViewById(R.id.input_email);

		if(intentData != null && intentData.containsKey("old_mail")){
			String  mailAddress = intentData.getString("old_mail");
			mEmail.setText(mailAddress);
		}

		View btnSubmit = rootView.findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(mSubmitListener);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the editor listener and the view reference so the fragment keeps no part of the
		// destroyed view.
		mEmail.setOnEditorActionListener(null);
		mEmail = null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		getActivity().setTitle(R.string.forget_password_title);
	}

	private void resetPassword() {
		if (isValid()) {
			WidgetUtil.hideVirtualKeyboard(getActivity(), mEmail);
			sendData();
		} else {
			showErrorMessage();
		}
	}

	private boolean isValid() {
		return EmailValidator.getInstance().isValid(mEmail.getText().toString());
	}

	private void showErrorMessage() {
		Toast.makeText(ApplicationData.getApplicationContext(), R.string.missing_field, Toast.LENGTH_LONG).show();
	}

	private void sendData() {
		Util.log(false, TAG, "send data");

		String url = UrlBuilder.url("users/password");

		// The cast needs the host to be a BaseActivity; any other host throws ClassCastException
		// here.
		ParameterMap params = ApiaryJSONHelper.createHeaders((BaseActivity)getActivity());

		// A fresh User that carries only the e-mail is serialised. The null second argument means
		// no further data goes into the body.
		User user = new User();
		user.email = mEmail.getText().toString();


		JSONObject jsonObject = ApiaryJSONHelper.makeUserJSON(user, null , getActivity());
		// getBytes() uses the platform default charset, which is UTF-8 on Android.
		byte[] data = jsonObject.toString().getBytes();

		// The reply is handled by mAsyncCallbackForgetPassword, passed here as the callback.
		new AppConnection(getActivity(), url, params, data, mAsyncCallbackForgetPassword, RequestMethod.POST, "");
	}

	private AlertDialogFragment createConfirmationDialog(){
		// The dialog gets a title, a message, an OK label, a null second label and mAlertPositive
		// as its listener.
		return AlertDialogFragment.newInstance(getResources().getString(R.string.forget_password_title), getResources().getString(R.string.forget_password_confirmation), getResources().getString(R.string.action_ok), null, mAlertPositive);
	}

}
