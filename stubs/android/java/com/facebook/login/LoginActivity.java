/*
 * Stand-in for the Facebook sign-in page, which needs the Facebook service and is not reachable
 * here: it cancels the sign-in at once. A run that wants a sign-in hands the calling activity the
 * result this page would give: RESULT_OK with EXTRA_TOKEN and the profile fields as string extras
 * ("id", "first_name", "last_name", "gender", "email", "birthday", ...), or EXTRA_ERROR for a
 * failed sign-in. The request code is LoginManager.REQUEST_CODE.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
