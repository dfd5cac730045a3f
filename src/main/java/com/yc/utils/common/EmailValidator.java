package com.yc.utils.common;

import java.util.regex.Pattern;

/**
 * Checks the form of an e-mail address before it is sent; whether the address exists is the
 * server's business.
 */
public class EmailValidator {
    // local part, "@", then dot-separated domain labels ending in a top-level domain of 2+ letters
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
                    + "@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}$");

    private static EmailValidator sInstance;

    private EmailValidator() {
    }

    public static synchronized EmailValidator getInstance() {
        if (sInstance == null) {
            sInstance = new EmailValidator();
        }
        return sInstance;
    }

    /**
     * Surrounding spaces make the address invalid; null is invalid.
     */
    public boolean isValid(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }
}
