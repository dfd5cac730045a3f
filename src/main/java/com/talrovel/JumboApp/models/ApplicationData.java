package com.talrovel.JumboApp.models;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrovel.JumboApp.helper.ApiaryJSONHelper;
import com.talrovel.JumboApp.models.account.UserCache;
import com.talrovel.JumboApp.models.exceptions.ApplicationDataAlreadyInitializedException;
import com.talrovel.JumboApp.models.exceptions.ApplicationDataNotInitializedException;
import com.yc.utils.common.SharedPrefsUtil;
import com.yc.utils.common.StringUtil;
import com.yc.utils.common.Util;

/**
 * App-wide state: the application context, the signed-in user (UserCache), the tokens and the
 * unread-coupon count. Made once by the first activity (BaseActivity.onCreate).
 */
public class ApplicationData {
    private static final String TAG = Util.calculateTag(ApplicationData.class);
    private static final boolean DEBUG = false;

    // ApiaryJSONHelper.createHeaders reads the token under this key when the field is empty.
    private static final String KEY_XAUTH_TOKEN = "user_xauth_token";

    private static ApplicationData sInstance;
    private static Context sApplicationContext;

    private UserCache mUserCache;
    private String mAppToken = "";
    private String mXAuthToken = "";

    /**
     * Unread coupons of the signed-in user, shown as the badge of the Bonus row.
     */
    public int unreadCoupons;

    private ApplicationData() {
    }

    /**
     * Throws on a second call for the same application. A new application object (a new
     * process) starts over with fresh data.
     */
    public static void init(Context context) throws ApplicationDataAlreadyInitializedException {
        Context applicationContext = context.getApplicationContext();
        if (sInstance != null && sApplicationContext == applicationContext) {
            throw new ApplicationDataAlreadyInitializedException();
        }
        sApplicationContext = applicationContext;
        ApplicationData data = new ApplicationData();
        sInstance = data;

        data.mXAuthToken = SharedPrefsUtil.getString(applicationContext, KEY_XAUTH_TOKEN, "");
        // UserCache reads the context set above. The saved user arrives later, through the
        // cache's callbacks.
        data.mUserCache = new UserCache();
        data.mUserCache.loadCurrentUser();
        Util.log(DEBUG, TAG, "initialized");
    }

    public static ApplicationData getInstance() {
        if (sInstance == null) {
            // Callers can't recover from this: it is a programming error, so unchecked.
            throw new IllegalStateException(new ApplicationDataNotInitializedException());
        }
        return sInstance;
    }

    /**
     * Null before init.
     */
    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    public UserCache getUserCache() {
        return mUserCache;
    }

    /**
     * Signed in means both a user and the X-Auth-Token that authorizes its requests.
     */
    public boolean isUserLoggedIn() {
        return mUserCache.getCurrentUser() != null && !StringUtil.isEmpty(mXAuthToken);
    }

    /**
     * Forgets the token and the user. UserCache then deletes the saved user and punch card and
     * tells its callbacks; the badge goes, as the count belonged to that user.
     */
    public void logout() {
        setXAuthToken("");
        unreadCoupons = 0;
        mUserCache.setCurrentUser(null, true);
    }

    public void setAppToken(String appToken) {
        mAppToken = appToken;
    }

    /**
     * Kept in the preferences too, so a restarted app is still signed in.
     */
    public void setXAuthToken(String xAuthToken) {
        mXAuthToken = xAuthToken;
        SharedPrefsUtil.setString(sApplicationContext, KEY_XAUTH_TOKEN, xAuthToken);
    }

    public String getXAuthToken() {
        return mXAuthToken;
    }

    /**
     * Takes the unread count from a body's "notifications" part, e.g.
     * {"notifications": {"unread_coupons": 2}}. A body without it leaves the count as it is.
     */
    public void updateBonus(JsonNode node) {
        if (node == null) {
            return;
        }
        JsonNode unread = node.path(ApiaryJSONHelper.NOTIFICATIONS).path(ApiaryJSONHelper.UNREAD_COUPONS);
        if (!unread.isMissingNode() && !unread.isNull()) {
            unreadCoupons = unread.asInt();
            Util.log(DEBUG, TAG, "unread coupons: %d", unreadCoupons);
        }
    }
}
