/*
 * Signs a user in by posting the e-mail and password to "users/sign_in" and keeping the returned
 * user and token in ApplicationData. login() checks both fields, sendData builds the body from
 * mFormData, and the reply comes back in mAsyncCallBackLogin. On success the X-Auth-Token header
 * and the body go to storeData, which caches the user, updates the bonus and selects the bonus
 * drawer entry. An unconfirmed-email error opens a dialog that offers to resend the confirmation
 * mail. The other buttons open AccountActivity forms and pass the typed address through the static
 * StaticMail.mail, which onCreateView and onResume read back and clear.
 */
package com.talrovel.JumboApp.fragments.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.activities.AccountActivity;
import com.talrovel.JumboApp.activities.BaseActivity;
import com.talrovel.JumboApp.activities.MainActivity;
import com.talrovel.JumboApp.adapters.vo.NavigationMenuItem;
import com.talrovel.JumboApp.errors.RequestError;
import com.talrovel.JumboApp.fragments.BaseFragment;
import com.talrovel.JumboApp.ga.TrackApp;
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
import com.talrovel.JumboApp.widget.StyledTextView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.yc.utils.common.ArrayUtil;
import com.yc.utils.common.EmailValidator;
import com.yc.utils.common.StringUtil;
import com.yc.utils.common.Util;
import com.yc.utils.common.WidgetUtil;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

/**
 * A fragment which allows the user to enter the login data. It shows the login button and new account button.
 * It may open the ForgetPassword form.
 */
public class LoginFragment extends BaseFragment{
	private static final String TAG = "LoginFragment";

	public static final String USER_XAUTH_TOKEN = "user_xauth_token";

	/**
	 * The field of an error body that isUnconfirmedMailError compares against the UnconfirmedEmail
	 * code.
	 */
	private static final String ERROR_KEY = "error_key";

	private EditText mEmail;
	private EditText mPassword;

	private StyledTextView facebookRemovalTitle;
	private StyledTextView facebookRemovalText;
	private StyledTextView buttonNewAccount;

	/**
	 * Shared between sendData, which fills it, and storeData, which copies its password onto the
	 * cached user when the reply arrives.
	 */
	private User mFormData = new User();

	private Context context;

	private View.OnClickListener mForgetPasswordListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			Util.log(false, TAG, "forget password");

			// Only a well-formed address is handed on. Otherwise the value is reset to "", so the
			// next form never shows an address left over from an earlier screen.
			if(mEmail != null && mEmail.getText() != null && EmailValidator.getInstance().isValid(mEmail.getText().toString())) {
				StaticMail.mail = mEmail.getText().toString();
			}else{
				StaticMail.mail = "";
			}

			Intent accountIntent = new Intent(getActivity(), AccountActivity.class);
			// The form type selects the ForgetPassword form, and the application token goes along
			// with it.
			accountIntent.putExtra("key_form_type", ForgetPassword.TAG);
			accountIntent.putExtra("App-Token", ((BaseActivity)getActivity()).getApplicationToken());
			startActivity(accountIntent);
		}
	};

	private View.OnClickListener mLoginListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			login();
		}
	};

	/**
	 * Works like the forgot-password listener but sets no "key_form_type" extra.
	 */
	private View.OnClickListener mNewAccountListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if(mEmail != null && mEmail.getText() != null && EmailValidator.getInstance().isValid(mEmail.getText().toString())) {
				StaticMail.mail = mEmail.getText().toString();
			}else{
				StaticMail.mail = "";
			}
			Intent accountIntent = new Intent(getActivity(), AccountActivity.class);
			accountIntent.putExtra("App-Token", ((BaseActivity)getActivity()).getApplicationToken());
			startActivity(accountIntent);
		}
	};

	/**
	 * Opens the confirmation-email form. Unlike the dialog button, it does not hand the typed
	 * address over.
	 */
	private View.OnClickListener mResendConfirmationEmailListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			Util.log(false, TAG, "resend confirmation");
			Intent confirmationEmailIntent = new Intent(getActivity(), AccountActivity.class);
			confirmationEmailIntent.putExtra("key_form_type", ConfirmationEmailFragment.TAG);
			confirmationEmailIntent.putExtra("App-Token", ((BaseActivity)getActivity()).getApplicationToken());
			startActivity(confirmationEmailIntent);
		}
	};

	/**
	 * Any editor action on the password field starts a login, a hardware Enter key once, on its
	 * key down. Returning false leaves the event to the default handling as well.
	 */
	private TextView.OnEditorActionListener mTextActionListener = new TextView.OnEditorActionListener(){

		@Override
		public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
			if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
				login();
			}
			return false;
		}
	};

	private AsyncCallback mAsyncCallBackLogin = new AsyncCallback() {
		@Override
		public void onComplete(final HttpResponse response) {
			if (response != null) {
				if (response.getStatus() >= HttpURLConnection.HTTP_BAD_REQUEST) {
					// The error body is checked first. When error_key equals the UnconfirmedEmail
					// code, the resend dialog replaces the generic ErrorProcessor handling.
					if(isUnconfirmedMailError(response.getBodyAsString())){
						// The dialog needs the screen, which the user may have left meanwhile.
						if(getActivity() != null){
							showResendConfirmationEmailDialog();
						}
					}
					else{
						ErrorProcessor.handleError(response, getActivity());
					}
				} else {
					// Nothing is stored unless the header is present with at least one value; only
					// the first value is used. Without the header the body is ignored as well, so
					// the user stays logged out.
					if(response.getHeaders().containsKey("X-Auth-Token")) {
						List<String> tokens = response.getHeaders().get("X-Auth-Token");
						if(!ArrayUtil.isEmpty(tokens)) {
							String xAuthToken = tokens.get(0);
							ApplicationData.getInstance().setXAuthToken(xAuthToken);
							storeData(response.getBodyAsString());
						}
					}

				}
			} else {
				Util.log(false, TAG, "login response is null");
			}
		}

		@Override
		public void onError(final Exception exception) {
			super.onError(exception);
			// Failures are only logged here, beyond what the base onError does.
			Util.loge(TAG, exception.getMessage(), exception);
		}
	};

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		TrackApp.getInstance().trackScreenView("login");
		View rootView = inflater.inflate(R.layout.fragment_login, container, false);

		mEmail = (EditText) rootView.findViewById(R.id.input_email);
		facebookRemovalTitle = rootView.findViewById(R.id.lf_facebook_removal_title);
		facebookRemovalText = rootView.findViewById(R.id.lf_facebook_removal_desc);

		// Only null is checked, so an empty value simply clears the field. Resetting the value to
		// "" makes a handed-over address apply once.
		if(StaticMail.mail != null){
			mEmail.setText(StaticMail.mail);
			StaticMail.mail ="";
		}

		mPassword = (EditText)rootView.findViewById(R.id.input_password);
		// The listener on the password field lets the keyboard action key log in.
		mPassword.setOnEditorActionListener(mTextActionListener);

		View forgetPassword = rootView.findViewById(R.id.btn_forget_password);
		forgetPassword.setOnClickListener(mForgetPasswordListener);

		View btnLogin = rootView.findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(mLoginListener);

		buttonNewAccount = rootView.findViewById(R.id.btn_new_account);
		buttonNewAccount.setOnClickListener(mNewAccountListener);

		return rootView;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		context = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		context = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mEmail = null;
		mPassword.setOnEditorActionListener(null);
		mPassword = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for request code 1 that carry a non-empty "key_user_data" string are
		// handled. That string is parsed like a sign-in reply body, and MainActivity.login runs
		// only if storing it left a logged-in user.
		if (requestCode == 1 && data != null) {
			String userData = data.getStringExtra("key_user_data");

			if (!StringUtil.isEmpty(userData)) {
				storeData(userData);
				if(ApplicationData.getInstance().isUserLoggedIn() && getActivity() != null){
					((MainActivity)getActivity()).login();
				}
			}
		}
	}

	private void sendData() {

		String url = UrlBuilder.url("users/sign_in");

		ParameterMap params = ApiaryJSONHelper.createHeaders((BaseActivity)getActivity());

		// Both fields are copied into the shared mFormData, which storeData reads later for the
		// password.
		mFormData.email = mEmail.getText().toString();
		mFormData.password = mPassword.getText().toString();
		JSONObject jsonObject = ApiaryJSONHelper.makeLoginObject(mFormData, getActivity());
		byte[] data = jsonObject.toString().getBytes();
		
		new AppConnection(getActivity(), url, params, data, mAsyncCallBackLogin, RequestMethod.POST, "");
	}

	private void login() {
		if (isValid()) {
			WidgetUtil.hideVirtualKeyboard(getActivity(), mEmail);
			sendData();
		} else {
			showErrorMessage();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Repeats the prefill, but only for a non-empty address, because returning from
		// AccountActivity resumes this fragment without calling onCreateView again.
		if(StaticMail.mail != null && ! StaticMail.mail.equals("")&& mEmail != null){
			mEmail.setText(StaticMail.mail);
			StaticMail.mail ="";
		}		
		
		// Firebase Remote Config returns false for a key with no value, so the two texts stay
		// hidden unless the flag is set.
		if(FirebaseRemoteConfig.getInstance().getBoolean("facebook_not_supported_info_enabled")){
			facebookRemovalTitle.setVisibility(View.VISIBLE);
			facebookRemovalText.setVisibility(View.VISIBLE);
		} else {
			facebookRemovalTitle.setVisibility(View.GONE);
			facebookRemovalText.setVisibility(View.GONE);
		}

		MainActivity.handleRegisterButtonVisibility(new WeakReference<>(buttonNewAccount));
	}

	/**
	 * Both checks must pass: the password must be non-empty and the e-mail well-formed. Views that
	 * are null after onDestroyView count as invalid.
	 */
	private boolean isValid() {
		boolean isValid =	mPassword != null &&
				mPassword.getText() != null &&
				!StringUtil.isEmpty(mPassword.getText().toString());

		isValid =  isValid && mEmail != null &&
				mEmail.getText() != null &&
				EmailValidator.getInstance().isValid(mEmail.getText().toString());

		return isValid;
	}

	private void showErrorMessage() {
		Toast.makeText(ApplicationData.getApplicationContext(), R.string.missing_fields, Toast.LENGTH_LONG).show();
	}

	/**
	 * Parses the body, reads its "user" node into a User and keeps the typed password on it when
	 * one exists, since the onActivityResult path can leave mFormData empty. The user is cached
	 * and the bonus is read from the whole node before the MainActivity steps. Any exception, such
	 * as malformed JSON or a host that is not a MainActivity, is caught and printed, and steps
	 * already done stay done.
	 */
	private void storeData(final String userData) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			JsonNode node = mapper.readValue(userData, JsonNode.class);
			User user = mapper.convertValue(node.get("user"), User.class);

			if(!StringUtil.isEmpty(mFormData.password)) {
				user.password = mFormData.password;
			}
			
			ApplicationData.getInstance().getUserCache().setCurrentUser(user, true);

			ApplicationData.getInstance().updateBonus(node);
			
			if(getActivity() != null){
				((MainActivity)getActivity()).updateBonus();
				NavigationMenuItem bonusItem = ((MainActivity)getActivity()).getNavigationDrawerFragment().getItemByType(NavigationMenuItem.NavigationMenuItemType.BONUS);

				if(bonusItem != null) {
					((MainActivity)getActivity()).getNavigationDrawerFragment().selectItemAtPosition(((MainActivity)getActivity()).getNavigationDrawerFragment().getPositionByType(bonusItem.getNavigationItemType()));
				}
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The positive button opens the confirmation-email form and hands the typed address over
	 * through StaticMail. "OK" only closes the dialog.
	 */
	private void showResendConfirmationEmailDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setMessage(R.string.unconfirmed_email)
				.setPositiveButton(getResources().getString(R.string.login_confirmation_email), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int whichButton){
						Intent confirmationEmailIntent = new Intent(getActivity(), AccountActivity.class);
						confirmationEmailIntent.putExtra("key_form_type", ConfirmationEmailFragment.TAG);
						confirmationEmailIntent.putExtra("App-Token", ((BaseActivity)getActivity()).getApplicationToken());
						if(mEmail != null && mEmail.getText() != null){
							StaticMail.mail = mEmail.getText().toString();
						}
						startActivity(confirmationEmailIntent);
						dialog.dismiss();
					}
				})
				.setNegativeButton("OK", null).setTitle(R.string.confirmation_title)
				.create();
		// The colour is set in onShow because AlertDialog.getButton returns null until the dialog
		// has been shown.
		dialog.setOnShowListener(new DialogInterface.OnShowListener(){
			@Override
			public void onShow(DialogInterface dialogInterface) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE)
				.setTextColor(LoginFragment.this.getResources().getColor(R.color.jumbo_blue));
			}
		});
		dialog.show();
	}

	/**
	 * Returns true only for a JSON body whose error_key equals the UnconfirmedEmail code. A body
	 * that is not JSON, or one without the key, gives false, and the caller then falls back to
	 * ErrorProcessor.
	 */
	private boolean isUnconfirmedMailError(String body){
		boolean isError = false;
		try{
			JSONObject jsonObj = new JSONObject(body);

			if(jsonObj.has(ERROR_KEY)) {
				isError = jsonObj.getString(ERROR_KEY).equals(RequestError.ErrorType.UnconfirmedEmail.getError());
			}
		}
		catch(Exception e){
			Util.loge(TAG, e.getMessage(), e);
		}

		return isError;
	}
}
