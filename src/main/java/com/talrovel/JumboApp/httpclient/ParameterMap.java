package com.talrovel.JumboApp.httpclient;

import java.util.LinkedHashMap;

/**
 * Request headers by name; AppConnection sends them in the order they were added.
 */
public class ParameterMap extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;

    /**
     * Adding a name again replaces its value.
     */
    public ParameterMap add(String name, String value) {
        put(name, value);
        return this;
    }
}
