package com.talrovel.JumboApp.language;

/**
 * The app languages, in the order the language settings list them.
 */
public enum LanguageType {
    DE("de", "Deutsch"),
    FR("fr", "Français"),
    IT("it", "Italiano");

    // The app is for Switzerland: the backend and web pages take the Swiss locale, e.g. "fr-ch",
    // as the loyalty terms page does with shortcut + "-ch".
    private static final String URL_COUNTRY = "-ch";

    private final String mShortcut;
    private final String mNativeText;

    LanguageType(String shortcut, String nativeText) {
        mShortcut = shortcut;
        mNativeText = nativeText;
    }

    /**
     * The ISO 639-1 code, e.g. "fr": the stored choice, the locale and the key of translated
     * texts in backend data.
     */
    public String getShortcut() {
        return mShortcut;
    }

    /**
     * The language as requests and web page addresses name it, e.g. "fr-ch".
     */
    public String getUrlShortcut() {
        return mShortcut + URL_COUNTRY;
    }

    /**
     * The language's name in itself, as the settings list shows it whatever the app language.
     */
    public String getNativeText() {
        return mNativeText;
    }
}
