/*
 * Stand-in for Firebase Remote Config, whose values come from a Google project that is not
 * reachable here: the values are read from a java.util.Properties file (UTF-8) named by the
 * system property "remoteconfig.file". No property or no file means no values. As with the real
 * service, a missing key reads as false or "".
 */
package com.google.firebase.remoteconfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    public static final String FILE_PROPERTY = "remoteconfig.file";

    // The strings the real service reads as true; everything else is false.
    private static final Pattern TRUE_VALUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private static final FirebaseRemoteConfig sInstance = new FirebaseRemoteConfig();

    private Properties mValues = new Properties();

    private FirebaseRemoteConfig() {
    }

    /**
     * The app asks for the instance before each read, so reloading here lets a run switch the
     * values by rewriting the file, as a fetch and activate would.
     */
    public static FirebaseRemoteConfig getInstance() {
        sInstance.load(System.getProperty(FILE_PROPERTY));
        return sInstance;
    }

    private void load(String path) {
        Properties values = new Properties();
        if (path != null) {
            try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
                values.load(reader);
            } catch (IOException e) {
                // No file means no values, as before the first fetch.
            }
        }
        mValues = values;
    }

    public boolean getBoolean(String key) {
        return TRUE_VALUE.matcher(getString(key).trim()).matches();
    }

    public String getString(String key) {
        return mValues.getProperty(key, "");
    }
}
