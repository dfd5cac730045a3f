package com.talrovel.JumboApp.httpclient;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.models.ApplicationData;

public class UrlBuilder {

    /**
     * The backend address is a setting (base_url in res/values/config.xml), so a path such as
     * "users/sign_in" becomes base_url + "users/sign_in". Query strings are appended by callers.
     */
    public static String url(String path) {
        return ApplicationData.getApplicationContext().getString(R.string.base_url) + path;
    }
}
