/*
 * The four HTTP methods a request can be sent with.
 */
package com.talrovel.JumboApp.httpclient;

public enum RequestMethod {
    GET,
    POST,
    PATCH,
    DELETE
}
