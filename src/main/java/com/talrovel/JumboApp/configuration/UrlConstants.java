package com.talrovel.JumboApp.configuration;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.models.ApplicationData;

/**
 * Addresses of the static JSON files. They are settings (res/values/config.xml), read once when
 * this class is first used, which is after ApplicationData has been initialized.
 */
public class UrlConstants {

    public static final String URL_STORES =
            ApplicationData.getApplicationContext().getString(R.string.url_stores);

    public static final String URL_DISCOUNT_SLIDER =
            ApplicationData.getApplicationContext().getString(R.string.url_discount_slider);
}
