/*
 * Base activity that registers the app install with the backend, gets an app token, and then asks
 * for the minimum app version, reporting each outcome to an optional listener. Subclasses start
 * the flow with registerAppToBackend. A token cached in shared preferences skips registration and
 * goes straight to the version check. Otherwise a POST with a persisted GUID and device details is
 * sent, and its callback reads the token from the "App-Token" response header, stores it in the
 * field, in preferences and in ApplicationData, and then chains the version request. Creation also
 * initializes ApplicationData once, and titles are routed through MainActivity's formatter.
 */
package com.talrovel.JumboApp.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import com.talrovel.JumboApp.httpclient.AppConnection;
import com.talrovel.JumboApp.httpclient.AsyncCallback;
import com.talrovel.JumboApp.httpclient.HttpResponse;
import com.talrovel.JumboApp.httpclient.ParameterMap;
import com.talrovel.JumboApp.httpclient.RequestMethod;
import com.talrovel.JumboApp.httpclient.UrlBuilder;
import com.talrovel.JumboApp.language.LanguageHelper;
import com.talrovel.JumboApp.models.ApplicationData;
import com.talrovel.JumboApp.models.exceptions.ApplicationDataAlreadyInitializedException;
import com.yc.utils.common.ArrayUtil;
import com.yc.utils.common.SharedPrefsUtil;
import com.yc.utils.common.Util;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {
    public static final String JUMBO_APP_TOKEN = "jumbo_app_token";
    /**
     * Empty until a token is loaded from preferences or from the registration response.
     */
    private String mApplicationToken = "";
    private final boolean DEBUG = false;
    private final String TAG = Util.calculateTag(BaseActivity.class);
    private boolean isInBackground = false;
    private BaseActivityListener baseActivityListener = null;

    /**
     * Handles the app_instances POST response. A status below 400 with a non-empty "App-Token"
     * header reports true and chains the version check. A status of 400 or more, a null result, or
     * an empty header list reports false. If the header key is absent entirely, the listener is
     * not called.
     */
    private AsyncCallback mAsyncCallBackRegistration = new AsyncCallback() {

        @Override
        public void onComplete(HttpResponse result) {
            if (result != null) {
                if (result.getStatus() < HttpURLConnection.HTTP_BAD_REQUEST) {
                    Map<String, List<String>> headers = result.getHeaders();
                    if (headers.containsKey("App-Token")) {
                        List<String> applicationTokens = headers.get("App-Token");

                        if (!ArrayUtil.isEmpty(applicationTokens)) {
                            // Only the first header value is used as the token.
                            String applicationToken = applicationTokens.get(0);
                            setApplicationToken(applicationToken);
                            ApplicationData.getInstance().setAppToken(applicationToken);
                            if (baseActivityListener != null) {
                                baseActivityListener.applicationTokenLoaded(true);
                            }

                            // Chained here so the version request always carries a token that was
                            // just issued.
                            getMinimalAppVersion(applicationToken);
                        } else if (baseActivityListener != null) {
                            baseActivityListener.applicationTokenLoaded(false);
                        }
                    }
                } else if (baseActivityListener != null) {
                    baseActivityListener.applicationTokenLoaded(false);
                }

                Util.log(false, TAG, result.getBodyAsString());
            } else if (baseActivityListener != null) {
                baseActivityListener.applicationTokenLoaded(false);
            }
        }

        @Override
        public void onError(Exception e) {
            super.onError(e);
            Util.loge(TAG, e.getMessage(), e);
            if (baseActivityListener != null) {
                baseActivityListener.applicationTokenLoaded(false);
            }
        }
    };

    /**
     * Reports true for a status below 400 and false for a null result. A status of 400 or more and
     * onError reach the listener with no call.
     */
    private AsyncCallback mAsyncCallBackMinVersion = new AsyncCallback() {

        @Override
        public void onComplete(HttpResponse result) {
            if (result != null) {
                if (result.getStatus() < HttpURLConnection.HTTP_BAD_REQUEST && baseActivityListener != null) {
                    baseActivityListener.minVersionLoaded(true);
                }

                Util.log(false, TAG, result.getBodyAsString());
            } else if (baseActivityListener != null) {
                baseActivityListener.minVersionLoaded(false);
            }
        }

        @Override
        public void onError(Exception e) {
            super.onError(e);
            Util.loge(TAG, e.getMessage(), e);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Each activity calls this, so every call after the first throws the
            // already-initialized exception, which is expected and ignored.
            ApplicationData.init(this);
        } catch (ApplicationDataAlreadyInitializedException ignored) {
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        MainActivity.setActionBarFormattedTitle(this,getSupportActionBar(),title.toString());
    }

    /**
     * Sends the key, content type and token entries with a JSON body describing the app instance.
     */
    private void getMinimalAppVersion(String applicationToken) {
        String serviceURL = UrlBuilder.url("app_instances/min_version");
        ParameterMap params = new ParameterMap();
        params.add("Api-Key", "API_KEY_PLACEHOLDER");
        params.add("Content-Type", "application/json");
        params.add("App-Token", applicationToken);

        // getBytes uses the platform default charset.
        byte[] body = makeRetrieveAppMinimalVersionJSON().toString().getBytes();

        new AppConnection(this, serviceURL, params, body, mAsyncCallBackMinVersion, RequestMethod.GET, "");
    }

    protected void registerAppToBackend() {
        // An empty string is the "no token yet" marker, matching the default passed here.
        String applicationToken = SharedPrefsUtil.getString(this, JUMBO_APP_TOKEN, "");
        // check if we already have the application token
        if (!applicationToken.equals("")) {
            setApplicationToken(applicationToken);
            ApplicationData.getInstance().setAppToken(applicationToken);
            getMinimalAppVersion(applicationToken);
            return;
        }

        String serviceURL = UrlBuilder.url("app_instances");
        ParameterMap params = new ParameterMap();
        params.add("Api-Key", "API_KEY_PLACEHOLDER");
        params.add("Content-Type", "application/json");
        params.add("Accept", "*/*");
        params.add("Accept-Language", "en, us");
        params.add("Accept-Encoding", "gzip, deflate");
        byte[] body = makeRegistrationAppInstanceJSON().toString().getBytes();

        new AppConnection(this, serviceURL, params, body, mAsyncCallBackRegistration, RequestMethod.POST, "");
    }

    /**
     * Sends app_version as a string through %d, so version code 17 becomes "17", while
     * registration sends the bare int.
     */
    private JSONObject makeRetrieveAppMinimalVersionJSON() {
        JSONObject object = new JSONObject();
        try {
            JSONObject obj = new JSONObject();
            obj.put("language", LanguageHelper.getAppLanguage(this).getUrlShortcut());
            obj.put("app_version", String.format("%d", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
            obj.put("os", "android");
            obj.put("os_version", Build.VERSION.SDK_INT);

            object.put("app_instance", obj);

        } catch (Exception e) {
            Util.loge(TAG, e.getMessage(), e);
        } finally {
            // Returning from finally always yields an object; if building fails, "app_instance" is
            // never added and the body is just {}.
            return object;
        }
    }

    private JSONObject makeRegistrationAppInstanceJSON() {
        JSONObject object = new JSONObject();
        try {
            JSONObject obj = new JSONObject();
            obj.put("client_instance_key", getGUID());
            obj.put("language", LanguageHelper.getAppLanguage(this).getUrlShortcut());
            obj.put("app_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            obj.put("os", "android");
            obj.put("os_version", Build.VERSION.SDK_INT);

            object.put("app_instance", obj);

        } catch (Exception e) {
            Util.loge(TAG, e.getMessage(), e);
        } finally {
            return object;
        }
    }

    /**
     * A random UUID is generated once and stored under "app_guid", so later registrations from the
     * same install send the same client_instance_key until preferences are cleared.
     */
    private String getGUID() {
        String guid = SharedPrefsUtil.getString(this, "app_guid", "");

        if (guid.equals("")) {
            guid = UUID.randomUUID().toString();
            SharedPrefsUtil.setString(this, "app_guid", guid);
        }

        return guid;
    }

    protected void setIsInBackground(boolean inBackground) {
        isInBackground = inBackground;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public String getApplicationToken() {
        return mApplicationToken;
    }

    /**
     * Persisting under JUMBO_APP_TOKEN lets the next registerAppToBackend call skip network
     * registration.
     */
    private void setApplicationToken(String applicationToken) {
        mApplicationToken = applicationToken;

        SharedPrefsUtil.setString(this, JUMBO_APP_TOKEN, applicationToken);
    }

    public void setupAppLanguage() {
        LanguageHelper.setLocale(LanguageHelper.getAppLanguage(this), this);
    }

    /**
     * Holds only one listener, so a new one replaces the last; null is allowed because every
     * notification checks for it first.
     */
    public void setBaseActivityListener(BaseActivityListener baseActivityListener) {
        this.baseActivityListener = baseActivityListener;
    }

    public interface BaseActivityListener {
        void applicationTokenLoaded(Boolean status);

        void minVersionLoaded(Boolean status);
    }
}
