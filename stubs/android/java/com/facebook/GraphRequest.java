/*
 * Stand-in for the Facebook SDK's Graph API request, whose service is not reachable here: the "me"
 * request answers from the profile the stand-in sign-in handed over with the access token.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private static final String FIELDS = "fields";
    // What the service answers for "me" when no fields are asked for.
    private static final String DEFAULT_FIELDS = "id,name";

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /** Like the real request, the answer comes in a later message on the main thread. */
    public void executeAsync() {
        final JSONObject object = me();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(object, new GraphResponse(object));
            }
        });
    }

    // The asked-for fields (comma separated) that the profile has; others are left out, as the
    // service leaves out what the user did not share.
    private JSONObject me() {
        Bundle profile = mAccessToken.getProfile();
        JSONObject object = new JSONObject();
        for (String field : mParameters.getString(FIELDS, DEFAULT_FIELDS).split(",")) {
            String value = profile.getString(field.trim());
            if (value != null) {
                try {
                    object.put(field.trim(), value);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return object;
    }
}
