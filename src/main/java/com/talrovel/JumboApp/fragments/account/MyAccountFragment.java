/*
 * Shows the signed-in user's name and email and sends each account action either to an
 * AccountActivity form or to a server call. Every resume fetches "users/profile";
 * mAsyncCallbackGetUser stores the parsed user in the shared user cache, redraws the labels, and
 * opens the edit form if the edit button asked for it. Logout sends a DELETE to "users/sign_out"
 * and clears the session only when the status is below 400. Forms return through onActivityResult
 * with request code 1, where the Intent action decides whether to redraw, refetch or sign out.
 */
package com.talrovel.JumboApp.fragments.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.activities.AccountActivity;
import com.talrovel.JumboApp.activities.BaseActivity;
import com.talrovel.JumboApp.activities.MainActivity;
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
import com.talrovel.JumboApp.language.LanguageHelper;
import com.talrovel.JumboApp.models.ApplicationData;
import com.talrovel.JumboApp.models.account.User;
import com.yc.utils.common.Util;

import java.net.HttpURLConnection;

public class MyAccountFragment extends BaseFragment {

    /**
     * Actions are matched against the action of the Intent a form returns; ACTION_PASSWORD_CHANGED
     * is accepted with any request code, ACTION_FB_ADDED only with request code 1.
     */
    public static final String ACTION_EMAIL_CHANGED = "email_changed";

    private static final String TAG = MyAccountFragment.class.getSimpleName();

    public static final String ACTION_PASSWORD_CHANGED = "password_changed";

    public static final String ACTION_FB_ADDED = "facebook_added";

    /**
     * Set by the edit button and cleared by the first profile response with a status below 400, so
     * one click opens the edit form once; if that fetch fails, the flag stays set until a later
     * fetch succeeds.
     */
    private boolean isUserProfileEditing = false;
    private TextView mUserName;
    private TextView mUserMail;
    private TextView mChangePassView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackApp.getInstance().trackScreenView("more/account");
        View view = inflater.inflate(R.layout.fragment_my_account, container, false);

        view.findViewById(R.id.btn_change_account).setOnClickListener(mChangeAccountListener);
        view.findViewById(R.id.btn_change_email).setOnClickListener(mChangeEmailListener);
        mChangePassView = (TextView) view.findViewById(R.id.btn_change_password);
        mChangePassView.setOnClickListener(mChangePasswordListener);
        // Hidden until updateUI finds password_set on the cached user.
        mChangePassView.setVisibility(View.GONE);
        view.findViewById(R.id.btn_logout).setOnClickListener(mLogoutListener);

        mUserName = (TextView) view.findViewById(R.id.idUserName);
        mUserMail = (TextView) view.findViewById(R.id.idUserMail);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Draws from the cached user right away; the fresh profile requested in onResume redraws
        // it again when it arrives.
        updateUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume, which also covers returning from any AccountActivity form.
        getUserProfile();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Branches are checked in order. A RESULT_OK with "password_changed" only redraws from the
        // cache. Request code 1 with "facebook_added" refetches whatever the result code. Anything
        // else signs out, but only if ApplicationData no longer reports a logged-in user.
        if (resultCode == Activity.RESULT_OK && data != null && data.getAction() != null && data.getAction().equals(ACTION_PASSWORD_CHANGED)) {
            updateUI();
        } else if (requestCode == 1 && data != null && ACTION_FB_ADDED.equals(data.getAction())) {
            getUserProfile();
        } else {
            if (!ApplicationData.getInstance().isUserLoggedIn() && getActivity() != null) {
                signOut();
            }
        }
    }

    /**
     * Builds the same app_instance query as getUserProfile and sends it as a DELETE. Any exception
     * while building it is printed and no request is made.
     */
    private void signOut() {
        final String uri = UrlBuilder.url("users/sign_out");
        ParameterMap headers = ApiaryJSONHelper.createHeaders((BaseActivity) getActivity());
        try {
            // With versionCode 42, language shortcut L and release 10 this yields
            // "?app_instance[app_version]=42&app_instance[os]=android&app_instance[language]=L&app_instance[os_version]=10".
            String params = String.format("?app_instance[app_version]=%d&app_instance[os]=%s&app_instance[language]=%s&app_instance[os_version]=%s",
                    getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode,
                    "android", LanguageHelper.getAppLanguage(getActivity()).getUrlShortcut(), android.os.Build.VERSION.RELEASE);
            new AppConnection(getActivity(), uri + params, headers, mAsyncCallBackLogout, RequestMethod.DELETE, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens no form itself; it only sets the flag and requests the profile, so the form gets the
     * freshly loaded user.
     */
    private View.OnClickListener mChangeAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // the account form is opened once the fresh profile has been loaded
            isUserProfileEditing = true;
            getUserProfile();
        }
    };

    private View.OnClickListener mChangeEmailListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Util.log(false, TAG, "change email");

            Intent intent = new Intent(getActivity(), AccountActivity.class);
            // The form type extra picks the form AccountActivity shows, and every form uses
            // request code 1.
            intent.putExtra("key_form_type", ChangeEmailFragment.TAG);
            intent.putExtra("App-Token", ((BaseActivity) getActivity()).getApplicationToken());

            startActivityForResult(intent, 1);
        }
    };

    private View.OnClickListener mChangePasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            changeUsersPassword();
        }
    };

    private View.OnClickListener mLogoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Util.log(false, TAG, "logout");

            signOut();
        }
    };

    /**
     * A status of 400 or more goes to ErrorProcessor and leaves the session in place. A null
     * response or a detached fragment only logs.
     */
    private AsyncCallback mAsyncCallBackLogout = new AsyncCallback() {

        @Override
        public void onComplete(HttpResponse httpResponse) {
            if (httpResponse != null && getActivity() != null) {
                if (httpResponse.getStatus() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    ErrorProcessor.handleError(httpResponse, getActivity());
                } else {
                    // The email shown in the label is saved in StaticMail.mail before the session
                    // data is cleared.
                    StaticMail.mail = mUserMail.getText().toString();
                    // logout
                    ApplicationData.getInstance().logout();
                    ((MainActivity) getActivity()).logout();
                    TrackApp.getInstance().trackEvent("Account", "Logout", "Success");
                }
            } else {
                Util.log(false, TAG, "login response is null ");
            }
        }

        @Override
        public void onError(final Exception ex) {
            // Runs the base handling first, then logs the exception with its message.
            super.onError(ex);
            Util.loge(TAG, ex.getMessage(), ex);
        }
    };


    /**
     * Opens the SetFBPasswordFragment form, whose result returns through onActivityResult with
     * request code 1.
     */
    private void setDisconnectedPassword() {
        Util.log(false, TAG, "change password");

        Intent intent = new Intent(getActivity(), AccountActivity.class);
        intent.putExtra("key_form_type", SetFBPasswordFragment.TAG);
        intent.putExtra("App-Token", ((BaseActivity) getActivity()).getApplicationToken());

        startActivityForResult(intent, 1);
    }

    /**
     * On success it shows a toast using the application context and refetches the profile so the
     * labels and password button match the server. On a status of 400 or more it passes the error
     * to ErrorProcessor and records the failure.
     */
    private AsyncCallback mAsyncCallBackRemoveFacebook = new AsyncCallback() {

        @Override
        public void onComplete(HttpResponse httpResponse) {
            if (httpResponse != null && getActivity() != null) {
                if (httpResponse.getStatus() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    ErrorProcessor.handleError(httpResponse, getActivity());
                    TrackApp.getInstance().trackEvent("Facebook", "UnlinkFB", "Error");
                } else {
                    Toast.makeText(ApplicationData.getApplicationContext(), R.string.my_account_removed_from_fb, Toast.LENGTH_LONG).show();
                    getUserProfile();
                    TrackApp.getInstance().trackEvent("Facebook", "UnlinkFB", "Success");
                }
            } else {
                Util.log(false, TAG, "unlink from facebook failed");
            }
        }
    };

    /**
     * Sends a GET with the app_instance query. Exceptions while reading package info are printed
     * and no request goes out.
     */
    private void getUserProfile() {
        final String uri = UrlBuilder.url("users/profile");
        ParameterMap headers = ApiaryJSONHelper.createHeaders((BaseActivity) getActivity());
        try {
            String params = String.format("?app_instance[app_version]=%d&app_instance[os]=%s&app_instance[language]=%s&app_instance[os_version]=%s",
                    getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode,
                    "android", LanguageHelper.getAppLanguage(getActivity()).getUrlShortcut(), android.os.Build.VERSION.RELEASE);
            new AppConnection(getActivity(), uri + params, headers, mAsyncCallbackGetUser, RequestMethod.GET, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a status below 400 is processed; an error status is dropped without a message, and only
     * a null response is logged.
     */
    private AsyncCallback mAsyncCallbackGetUser = new AsyncCallback() {
        @Override
        public void onComplete(HttpResponse httpResponse) {
            if (httpResponse != null) {
                if (httpResponse.getStatus() < HttpURLConnection.HTTP_BAD_REQUEST) {
                    String json = httpResponse.getBodyAsString();

                    // The cache is written before updateUI and changeUserAccount run, so both read
                    // the new user.
                    updateUser(json);
                    updateUI();

                    if (isUserProfileEditing) {
                        isUserProfileEditing = false;
                        changeUserAccount();
                    }
                }
            } else {
                Util.log(false, TAG, "get user profile failed");
            }
        }
    };


    /**
     * Parses the body, takes its "user" node and maps it to a User for the cache. Any parse or
     * mapping exception is printed and leaves the cache as it was.
     */
    private void updateUser(String json) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            JsonNode root = mapper.readValue(json, JsonNode.class);

            User userDetails = mapper.convertValue(root.get("user"), User.class);
            ApplicationData.getInstance().getUserCache().setCurrentUser(userDetails, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early when the fragment is detached or its activity is finishing, because the labels
     * then belong to a view that is going away.
     */
    private void updateUI() {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        User currentUser = ApplicationData.getInstance().getUserCache().getCurrentUser();

        boolean isUserLoggedIn = ApplicationData.getInstance().isUserLoggedIn();
        if (isUserLoggedIn) {
            // For first_name "Ann" and last_name "Lee" the label reads "Ann Lee".
            mUserName.setText(currentUser.first_name + " " + currentUser.last_name);
            mUserMail.setText(currentUser.email);
            mChangePassView.setVisibility(currentUser.password_set ? View.VISIBLE : View.GONE);
        } else {
            // A logged-out state hides both labels; nothing in this method makes them visible
            // again.
            mUserMail.setVisibility(View.GONE);
            mUserName.setVisibility(View.GONE);
        }

        if (getView() == null || currentUser == null) {
            return;
        }
    }

    /**
     * Passes the cached user under "key_user" with form type "key_update" so the form starts
     * pre-filled.
     */
    private void changeUserAccount() {
        Intent intent = new Intent(getActivity(), AccountActivity.class);
        String token = ((BaseActivity) getActivity()).getApplicationToken();
        intent.putExtra("key_form_type", "key_update");
        intent.putExtra("key_user", ApplicationData.getInstance().getUserCache().getCurrentUser());
        intent.putExtra("App-Token", token);
        startActivityForResult(intent, 1);
    }

    /**
     * Opens the ChangePasswordFragment form. A RESULT_OK result with ACTION_PASSWORD_CHANGED only
     * redraws from the cache.
     */
    private void changeUsersPassword() {
        Util.log(false, TAG, "change password");

        Intent intent = new Intent(getActivity(), AccountActivity.class);
        intent.putExtra("key_form_type", ChangePasswordFragment.TAG);
        intent.putExtra("App-Token", ((BaseActivity) getActivity()).getApplicationToken());

        startActivityForResult(intent, 1);
    }
}
