package com.talrovel.JumboApp.configuration;

public class Constants {

    /**
     * File in the hidden ".jumbo" folder of the app's private storage that HiddenFileHandler keeps the
     * application token in.
     */
    public static final String TOKEN_FILE_NAME = "app_token";
}
