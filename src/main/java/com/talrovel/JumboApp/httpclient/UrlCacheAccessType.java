package com.talrovel.JumboApp.httpclient;

/**
 * How a request may use the HTTP response cache that MainActivity installs.
 */
public enum UrlCacheAccessType {
    /** The connection's own default: the installed cache may answer. */
    DEFAULT,
    /** Always asks the server, for data that must be current. */
    NO_CACHE
}
