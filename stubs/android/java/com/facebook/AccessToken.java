/*
 * Stand-in for the Facebook SDK's access token: the token a sign-in returned, with the profile the
 * stand-in sign-in service handed over with it (read back by GraphRequest.newMeRequest).
 */
package com.facebook;

import android.os.Bundle;

public final class AccessToken {
    private static AccessToken sCurrentAccessToken;

    private final String mToken;
    private final String mApplicationId;
    private final Bundle mProfile;

    public AccessToken(String token, String applicationId, Bundle profile) {
        mToken = token;
        mApplicationId = applicationId;
        mProfile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrentAccessToken = accessToken;
    }

    public String getToken() {
        return mToken;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    Bundle getProfile() {
        return mProfile;
    }
}
