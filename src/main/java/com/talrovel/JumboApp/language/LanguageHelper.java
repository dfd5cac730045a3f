package com.talrovel.JumboApp.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.yc.utils.common.SharedPrefsUtil;
import com.yc.utils.common.Util;

import java.util.Locale;

/**
 * The app language: the user's choice, stored under LANGUAGE_KEY as a shortcut, or the device
 * language until the user chooses one.
 */
public class LanguageHelper {
    private static final String TAG = Util.calculateTag(LanguageHelper.class);
    private static final boolean DEBUG = false;

    private static final String LANGUAGE_KEY = "LANGUAGE_KEY";

    public static LanguageType getAppLanguage(Context context) {
        String shortcut = SharedPrefsUtil.getString(context, LANGUAGE_KEY, "");
        LanguageType stored = getByShortcut(shortcut);
        return stored != null ? stored : getDeviceLanguage();
    }

    /**
     * The device's own language, or DE when the app has no texts in it. It is read from the
     * system resources, which setLocale leaves alone.
     */
    public static LanguageType getDeviceLanguage() {
        Locale deviceLocale = Resources.getSystem().getConfiguration().locale;
        LanguageType device = getByShortcut(deviceLocale.getLanguage());
        return device != null ? device : LanguageType.DE;
    }

    /**
     * Switches the texts of both the given context and the application, since some texts (toasts,
     * error messages) are read through the application context.
     */
    public static void setLocale(LanguageType language, Context context) {
        Util.log(DEBUG, TAG, "setLocale %s", language.getShortcut());
        Locale locale = new Locale(language.getShortcut());
        updateResources(context.getResources(), locale);
        Resources appResources = context.getApplicationContext().getResources();
        if (appResources != context.getResources()) {
            updateResources(appResources, locale);
        }
    }

    @SuppressWarnings("deprecation")
    private static void updateResources(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Position in LanguageType.values(), the order of the settings list; 0 for an unknown
     * shortcut.
     */
    public static int getPositionByShortcut(String shortcut) {
        LanguageType language = getByShortcut(shortcut);
        return language != null ? language.ordinal() : 0;
    }

    /**
     * The shortcut of the language with this native name; DE's for a name no language has.
     */
    public static String getShortcutByName(String nativeText) {
        for (LanguageType language : LanguageType.values()) {
            if (language.getNativeText().equals(nativeText)) {
                return language.getShortcut();
            }
        }
        return LanguageType.DE.getShortcut();
    }

    private static LanguageType getByShortcut(String shortcut) {
        for (LanguageType language : LanguageType.values()) {
            if (language.getShortcut().equalsIgnoreCase(shortcut)) {
                return language;
            }
        }
        return null;
    }
}
