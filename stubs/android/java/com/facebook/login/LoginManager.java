/*
 * Stand-in for the Facebook SDK's LoginManager: starts the stand-in sign-in page (LoginActivity)
 * for a result and turns that result into the app's FacebookCallback calls, keeping the access
 * token it carries as the current one.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    private static final String TAG = LoginManager.class.getSimpleName();

    // The request code the real SDK uses for its sign-in.
    public static final int REQUEST_CODE = 0xface;

    private static LoginManager sInstance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /**
     * Only the current access token is cleared here, while the SDK's own logOut also clears the
     * current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                onLoginResult(resultCode, data, callback);
            }
        });
    }

    /**
     * The SDK throws a FacebookException when a publish or manage permission is passed here, but
     * this stub passes every permission on unchecked.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putStringArrayListExtra(LoginActivity.EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    private void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        Bundle extras = data != null ? data.getExtras() : null;
        if (extras != null && extras.containsKey(LoginActivity.EXTRA_ERROR)) {
            callback.onError(new FacebookException(extras.getString(LoginActivity.EXTRA_ERROR)));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (extras == null || extras.getString(LoginActivity.EXTRA_TOKEN) == null) {
            callback.onError(new FacebookException("The sign-in returned no access token"));
        } else {
            // Everything but the token is the signed-in user's profile.
            Bundle profile = new Bundle(extras);
            profile.remove(LoginActivity.EXTRA_TOKEN);
            AccessToken accessToken = new AccessToken(extras.getString(LoginActivity.EXTRA_TOKEN),
                    FacebookSdk.getApplicationId(), profile);
            AccessToken.setCurrentAccessToken(accessToken);
            if (FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.INCLUDE_ACCESS_TOKENS)) {
                Log.d(TAG, "access token " + accessToken.getToken());
            }
            callback.onSuccess(new LoginResult(accessToken));
        }
    }
}
