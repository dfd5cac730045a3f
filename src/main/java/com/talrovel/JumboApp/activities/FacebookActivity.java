/*
 * Runs a Facebook sign-in and then acts on the mode string the launching intent passes under
 * KEY_FB_TYPE. In register mode it fetches the user's Graph profile to prefill sign-up; in login
 * or link mode it posts the Facebook access token to the app's server. onCreate initialises the
 * SDK and builds the login callbacks, and the SDK hands the login result back through
 * onActivityResult to the shared callbackManager, so that manager must exist first. Register mode
 * maps the profile JSON to a User and starts AccountActivity. Login and link modes store the
 * returned X-Auth-Token and return the response body or a link action to the caller through
 * completeLogin. Cancel, SDK errors, server statuses of 400 or above and profile parse failures
 * show a message or handle the error, then finish.
 */
package com.talrovel.JumboApp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.talrovel.JumboApp.R;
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

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class FacebookActivity extends BaseActivity {
    public static final String TAG = FacebookActivity.class.getSimpleName();

    /**
     * Intent extra key whose value picks the mode: KEY_REGISTER, KEY_LINK or KEY_LOGIN. With any
     * other value or none, a successful Facebook login does nothing further.
     */
    public static final String KEY_FB_TYPE = "key_fb_type";
    public static final String KEY_REGISTER = "key_register";
    public static final String KEY_LINK = "key_link";
    public static final String KEY_LOGIN = "key_login";

    /**
     * Created in setUpCallbacks and fed in onActivityResult; it routes the login screen's result
     * to the callback registered on it.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.facebook);
        FacebookSdk.sdkInitialize(getApplicationContext());
        FacebookSdk.setIsDebugEnabled(false);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        // After recreation the login started before is still running: its result comes to the
        // callbacks set up again here.
        setUpCallbacks(savedInstanceState == null);
    }

    /**
     * startLogin is true only on a fresh creation. It then clears any earlier session and opens
     * the Facebook login with profile and email read permissions; when false it only re-registers
     * the callbacks.
     */
    private void setUpCallbacks(boolean startLogin) {
        callbackManager = CallbackManager.Factory.create();
        if (startLogin) {
            // Clears the current Facebook token and profile so the login below starts with no
            // session.
            LoginManager.getInstance().logOut();
        }
        // The callback is registered after callbackManager is created and before
        // logInWithReadPermissions, so the result, which arrives later through onActivityResult,
        // finds it.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Util.log(false, TAG, "onSuccess  " + loginResult.getAccessToken().getApplicationId());

                        // Register mode sends a Graph me request for only the listed fields, and
                        // its JSON object goes to registerUser.
                        if (KEY_REGISTER.equals(getIntent().getStringExtra(KEY_FB_TYPE))) {
                            GraphRequest request = GraphRequest.newMeRequest(
                                    loginResult.getAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(
                                                JSONObject object,
                                                GraphResponse response) {
                                            if (object != null) {
                                                registerUser(object);
                                            }
                                        }
                                    });
                            Bundle parameters = new Bundle();
                            parameters.putString("fields", "id, first_name, last_name, gender, email, birthday");
                            // The FBData success event is tracked when the request is sent, before
                            // its response arrives.
                            TrackApp.getInstance().trackEvent("Facebook", "FBData", "Success");
                            request.setParameters(parameters);
                            request.executeAsync();
                        } else if (KEY_LOGIN.equals(getIntent().getStringExtra(KEY_FB_TYPE)) ||
                                KEY_LINK.equals(getIntent().getStringExtra(KEY_FB_TYPE))) {
                            Util.log(false, TAG, "login with fb");
                            // Login and link share the server call, and login() picks the endpoint
                            // by mode; only link is tracked here.
                            if (KEY_LINK.equals(getIntent().getStringExtra(KEY_FB_TYPE))) {
                                TrackApp.getInstance().trackEvent("Facebook", "LinkFB", "Success");
                            }
                            login();
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling the Facebook dialog is reported with the same unreachable
                        // message as an SDK error.
                        Util.log(false, TAG, "onCancel");
                        showErrorMessage(R.string.facebook_unreachable);
                        finish();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Util.log(false, TAG, "onError");
                        // Clears the current Facebook token after an SDK error, before the
                        // mode-specific error events are tracked.
                        LoginManager.getInstance().logOut();
                        if (KEY_LINK.equals(getIntent().getStringExtra(KEY_FB_TYPE))) {
                            TrackApp.getInstance().trackEvent("Facebook", "LinkFB", "Error");
                        }
                        if (KEY_REGISTER.equals(getIntent().getStringExtra(KEY_FB_TYPE))) {
                            TrackApp.getInstance().trackEvent("Facebook", "FBData", "Error");
                        }
                        showErrorMessage(R.string.facebook_unreachable);
                        finish();
                    }
                });
        if (startLogin) {
            // Opens the Facebook login UI from this activity; its outcome returns via
            // onActivityResult to the callback above.
            LoginManager.getInstance().logInWithReadPermissions(
                    this,
                    Arrays.asList("public_profile", "email"));
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's home button acts like the back button.
                onBackPressed();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the Facebook SDK; without this the login callbacks
        // registered in setUpCallbacks would never run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void showErrorMessage(int alert) {
        // The toast uses the application context, and each caller finishes the activity right
        // after showing it.
        Toast.makeText(ApplicationData.getApplicationContext(), alert, Toast.LENGTH_LONG).show();
    }

    private void login() {
        // Login mode posts to users/sign_in/facebook and any other mode posts to users/facebook;
        // only login and link modes reach this call.
        String url = KEY_LOGIN.equals(getIntent().getStringExtra(KEY_FB_TYPE)) ? UrlBuilder.url("users/sign_in/facebook") : UrlBuilder.url("users/facebook");
        ParameterMap headers = ApiaryJSONHelper.createHeaders(this);
        // The body carries the token of the current Facebook session, which the successful login
        // has just set.
        JSONObject requestBodyJSON = ApiaryJSONHelper.makeLoginFBObject(AccessToken.getCurrentAccessToken().getToken(), this);
        byte[] requestBody = requestBodyJSON.toString().getBytes();
        // The AppConnection object is not kept; the response is delivered to mAsyncCallBackLogin.
        new AppConnection(this, url, headers, requestBody, mAsyncCallBackLogin,
                RequestMethod.POST, "");
    }

    private AsyncCallback mAsyncCallBackLogin = new AsyncCallback() {
        @Override
        public void onComplete(HttpResponse response) {
            if (response != null) {
                // Any status of 400 or above counts as failure: ErrorProcessor reports it, a Login
                // Error event is tracked and the activity closes. For example, 401 takes this
                // branch and 204 does not.
                if (response.getStatus() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    ErrorProcessor.handleError(response, FacebookActivity.this);
                    TrackApp.getInstance().trackEvent("Facebook", "Login", "Error");
                    finish();
                } else {
                    Util.log(false, TAG, "success : " + response.getBodyAsString());
                    // A success completes only when the X-Auth-Token header is present with at
                    // least one value. Its first value becomes the stored session token before
                    // completeLogin runs.
                    if (response.getHeaders().containsKey("X-Auth-Token")) {
                        List<String> tokenContainer = response.getHeaders().get("X-Auth-Token");
                        if (!ArrayUtil.isEmpty(tokenContainer)) {
                            String xAuthToken = tokenContainer.get(0);
                            ApplicationData.getInstance().setXAuthToken(xAuthToken);
                            TrackApp.getInstance().trackEvent("Facebook", "Login", "Success");
                            completeLogin(response.getBodyAsString());
                        }
                    }
                }
            } else {
                Util.log(false, TAG, "response is null");
            }
        }
    };

    /**
     * Maps the Graph JSON into a User and opens AccountActivity to finish sign-up. A parse failure
     * closes the activity with the error message, as a failed login does.
     */
    private void registerUser(JSONObject userObject) {
        // A fresh mapper is built per call. Its naming strategy maps the Graph field birthday onto
        // User.birthdate, while other fields keep their default names.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        objectMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        objectMapper.setPropertyNamingStrategy(new PropertyNamingStrategy() {
            @Override
            public String nameForField(MapperConfig<?> config, AnnotatedField field, String defaultName) {
                // getFullName is the declaring class name, '#' and the field name, so only a field
                // named birthdate in a class whose name ends in User is renamed.
                return field.getFullName().endsWith("User#birthdate") ? "birthday" : super.nameForField(config, field, defaultName);
            }
        });
        User result;
        try {
            result = objectMapper.readValue(String.valueOf(userObject), User.class);
            // Example: a Graph birthday of 07/04/1990 becomes 1990-07-04. An unparseable value
            // throws ParseException and falls to the catch below, while an empty birthdate is left
            // as it is.
            if (!StringUtil.isEmpty(result.birthdate)) {
                //date format from facebook is MM/dd/yyyy
                DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                // parsed date
                Date date = formatter.parse(result.birthdate);
                // new date format for apiary
                DateFormat newDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                result.birthdate = newDateFormatter.format(date);
            }

            Intent createAccountIntent = new Intent(this, AccountActivity.class);
            // The User goes in as an intent extra, so it must be Serializable or Parcelable.
            createAccountIntent.putExtra("key_user", result);
            createAccountIntent.putExtra("key_form_type", "key_facebook");
            createAccountIntent.putExtra("key_facebook", AccessToken.getCurrentAccessToken().getToken());
            // The App-Token extra from the launching intent is passed through unchanged.
            createAccountIntent.putExtra("App-Token", getIntent().getStringExtra("App-Token"));
            startActivity(createAccountIntent);
            finish();
        } catch (Exception e) {
            // Any failure in mapping, date parsing, the token lookup or starting AccountActivity
            // lands here.
            e.printStackTrace();
            showErrorMessage(R.string.facebook_unreachable);
            finish();
        }
    }

    private void completeLogin(String user) {
        Intent returnIntent = new Intent();
        // Link mode shows a toast and returns the facebook_added action with no data. Login mode
        // returns the server's response body under key_user_data.
        if (KEY_LINK.equals(getIntent().getStringExtra(KEY_FB_TYPE))) {
            Toast.makeText(ApplicationData.getApplicationContext(), R.string.my_account_linked_to_fb, Toast.LENGTH_LONG).show();
            returnIntent.setAction("facebook_added");
        } else if (KEY_LOGIN.equals(getIntent().getStringExtra(KEY_FB_TYPE))) {
            returnIntent.putExtra("key_user_data", user);
        }
        // The result code is RESULT_FIRST_USER (1), not RESULT_OK (-1).
        setResult(RESULT_FIRST_USER, returnIntent);
        finish();
    }
}
